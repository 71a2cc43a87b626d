/*
 * Callback that receives a JSON object on success or an exception on failure.
 */
package com.torvotro.bookshelf.server;

import org.json.JSONObject;

public interface ServerResponse {

    void onSuccess(JSONObject response);
    void onFailed(Exception exception);
}
