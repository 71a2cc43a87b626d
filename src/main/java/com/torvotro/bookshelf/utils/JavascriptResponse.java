/*
 * Callback receiving a JavaScript result and the caller's user object.
 */
package com.torvotro.bookshelf.utils;

public interface JavascriptResponse {
    public void onJavascriptCall(String returnValue, Object userObject);
}
