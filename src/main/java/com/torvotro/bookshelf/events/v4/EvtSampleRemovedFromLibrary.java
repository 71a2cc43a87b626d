/*
 * Carries a success result, a sku String and a RemoveSampleFromLibrary.RemoveMode, all set once at
 * construction.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.info.RemoveSampleFromLibrary;

public class EvtSampleRemovedFromLibrary {

    /**
     * A boxed Boolean, so it can be null; a caller testing isSuccess() directly in a condition
     * unboxes it and gets NullPointerException for null.
     */
    private Boolean isSuccess;
    private String sku;
    private RemoveSampleFromLibrary.RemoveMode removeMode;

    public EvtSampleRemovedFromLibrary(Boolean isSuccess, String sku, RemoveSampleFromLibrary.RemoveMode removeMode) {
        this.isSuccess = isSuccess;
        this.sku = sku;
        this.removeMode = removeMode;
    }

    public Boolean isSuccess() {
        return isSuccess;
    }

    public String getSku() {
        return sku;
    }

    public RemoveSampleFromLibrary.RemoveMode getRemoveMode() {
        return removeMode;
    }
}
