package com.torvotro.bookshelf.services.indexing.model;

/**
 * One item of an OPF manifest: id, href (relative to the OPF) and media type.
 */
public class ManifestItem {
    private final String mId;
    private final String mHref;
    private final String mMediaType;

    public ManifestItem(String id, String href, String mediaType) {
        mId = id;
        mHref = href;
        mMediaType = mediaType;
    }

    public String getID() {
        return mId;
    }

    public String getHref() {
        return mHref;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
