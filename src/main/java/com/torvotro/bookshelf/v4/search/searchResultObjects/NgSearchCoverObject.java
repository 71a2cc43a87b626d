/*
 * Holds the image URLs for one cover in a search response, with each URL bound to its JSON key by
 * @SerializedName and filled by Gson through the no-args constructor. The four strings are stored
 * as given, with no check that they are well formed or present.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NgSearchCoverObject {

    /**
     * Null when the response omits full_url; the four URLs are independent, so any subset of them
     * may be null.
     */
    @SerializedName("full_url")
    @Expose
    private String fullUrl;
    @SerializedName("thumbnail_url")
    @Expose
    private String thumbnailUrl;
    @SerializedName("detail_url")
    @Expose
    private String detailUrl;
    @SerializedName("listing_url")
    @Expose
    private String listingUrl;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgSearchCoverObject() {
    }

    /**
     * Argument order is full, thumbnail, detail, listing; all four are Strings, so swapping two
     * still compiles and stores them under the wrong keys.
     */
    public NgSearchCoverObject(String fullUrl, String thumbnailUrl, String detailUrl, String listingUrl) {
        this.fullUrl = fullUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.detailUrl = detailUrl;
        this.listingUrl = listingUrl;
    }

    /**
     * 
     * @return
     *     The fullUrl
     */
    public String getFullUrl() {
        return fullUrl;
    }

    /**
     * 
     * @param fullUrl
     *     The full_url
     */
    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Returns this after the assignment so calls chain, e.g. new
     * NgSearchCoverObject().withFullUrl(a).withThumbnailUrl(b).
     */
    public NgSearchCoverObject withFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
        return this;
    }

    /**
     * 
     * @return
     *     The thumbnailUrl
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * 
     * @param thumbnailUrl
     *     The thumbnail_url
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public NgSearchCoverObject withThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    /**
     * 
     * @return
     *     The detailUrl
     */
    public String getDetailUrl() {
        return detailUrl;
    }

    /**
     * 
     * @param detailUrl
     *     The detail_url
     */
    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    /**
     * 
     * @return
     *     The listingUrl
     */
    public String getListingUrl() {
        return listingUrl;
    }

    /**
     * 
     * @param listingUrl
     *     The listing_url
     */
    public void setListingUrl(String listingUrl) {
        this.listingUrl = listingUrl;
    }

}
