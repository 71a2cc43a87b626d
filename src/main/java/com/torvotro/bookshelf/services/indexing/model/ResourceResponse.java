package com.torvotro.bookshelf.services.indexing.model;

import java.io.InputStream;

/**
 * A fetched resource: its bytes as a stream (null when the resource does not exist).
 */
public class ResourceResponse {
    private final InputStream mData;

    public ResourceResponse(InputStream data) {
        mData = data;
    }

    public InputStream getData() {
        return mData;
    }
}
