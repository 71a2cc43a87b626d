/*
 * Contract for anything that returns a ResourceResponse for a given Uri.
 */
package com.torvotro.bookshelf.services.indexing.model;

import android.net.Uri;

public interface IResourceSource {
    ResourceResponse fetch(Uri uri);
}
