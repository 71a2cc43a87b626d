/*
 * Holds one audio book entry from a search response as a Gson data object, with each field bound
 * to a snake_case JSON key by @SerializedName. Gson creates it through the no-args constructor and
 * fills the fields by reflection, and callers read the values back through the getters. Code that
 * builds or edits an entry can use either a setter or a with method: both assign the same field,
 * and the with method also returns this so calls can be chained. Nothing is validated or
 * converted, so dates, URLs and prices keep the form the JSON gave them.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NgSearchAudioBook {

    /**
     * Nested object read from the user_info key; it has no initializer, so it stays null when the
     * key is missing and callers must check it before use.
     */
    @SerializedName("user_info")
    @Expose
    private NgSearchUserInfo userInfo;
    /**
     * Preformatted display price, held apart from the numeric price; nothing here checks that the
     * two agree.
     */
    @SerializedName("pretty_price")
    @Expose
    private String prettyPrice;
    /**
     * Parsed as a float, so a JSON value such as 9.99 is stored as the nearest float, about
     * 9.9899998, and sums of such prices can drift by small amounts.
     */
    @SerializedName("price")
    @Expose
    private float price;
    /**
     * Timestamp kept as the raw JSON string; no date parsing happens here, so every reader of this
     * field handles its format itself.
     */
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * Stored as received with no URL parsing, so a malformed value only fails where some caller
     * actually uses it.
     */
    @SerializedName("manifest_url")
    @Expose
    private String manifestUrl;
    @SerializedName("sample_available")
    @Expose
    private boolean sampleAvailable;
    /**
     * Held as an int, so a media_id above 2147483647 or with a fractional part makes Gson throw a
     * JsonSyntaxException, which fails the whole fromJson call rather than just this field.
     */
    @SerializedName("media_id")
    @Expose
    private int mediaId;
    /**
     * Starts as an empty list, so an entry parsed from JSON without subscription_plan_ids still
     * returns a usable list. The full constructor and the setter replace this list, and a null
     * passed to either is kept as null.
     */
    @SerializedName("subscription_plan_ids")
    @Expose
    private List<String> subscriptionPlanIds = new ArrayList<String>();
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("product_url")
    @Expose
    private String productUrl;
    @SerializedName("sku")
    @Expose
    private String sku;
    /**
     * An int like mediaId, with the same overflow behaviour, and 0 when the key is absent.
     */
    @SerializedName("version")
    @Expose
    private int version;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgSearchAudioBook() {
    }

    /**
     * Builds a fully populated entry without Gson, assigning each argument as given;
     * subscriptionPlanIds keeps the caller's list object itself, so later changes to that list
     * show through getSubscriptionPlanIds.
     */
    public NgSearchAudioBook(NgSearchUserInfo userInfo, String prettyPrice, float price, String updatedAt, String manifestUrl, boolean sampleAvailable, int mediaId, List<String> subscriptionPlanIds, String createdAt, String productUrl, String sku, int version) {
        this.userInfo = userInfo;
        this.prettyPrice = prettyPrice;
        this.price = price;
        this.updatedAt = updatedAt;
        this.manifestUrl = manifestUrl;
        this.sampleAvailable = sampleAvailable;
        this.mediaId = mediaId;
        this.subscriptionPlanIds = subscriptionPlanIds;
        this.createdAt = createdAt;
        this.productUrl = productUrl;
        this.sku = sku;
        this.version = version;
    }

    /**
     * 
     * @return
     *     The userInfo
     */
    public NgSearchUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 
     * @param userInfo
     *     The user_info
     */
    public void setUserInfo(NgSearchUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Assigns the field in place and returns this same instance rather than a copy, which lets
     * calls chain, e.g. new NgSearchAudioBook().withSku(s).withPrice(2.5f); every with method in
     * this class follows that pattern.
     */
    public NgSearchAudioBook withUserInfo(NgSearchUserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    /**
     * 
     * @return
     *     The prettyPrice
     */
    public String getPrettyPrice() {
        return prettyPrice;
    }

    /**
     * 
     * @param prettyPrice
     *     The pretty_price
     */
    public void setPrettyPrice(String prettyPrice) {
        this.prettyPrice = prettyPrice;
    }

    public NgSearchAudioBook withPrettyPrice(String prettyPrice) {
        this.prettyPrice = prettyPrice;
        return this;
    }

    /**
     * 
     * @return
     *     The price
     */
    public float getPrice() {
        return price;
    }

    /**
     * 
     * @param price
     *     The price
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public NgSearchAudioBook withPrice(float price) {
        this.price = price;
        return this;
    }

    /**
     * 
     * @return
     *     The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * 
     * @param updatedAt
     *     The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public NgSearchAudioBook withUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     * 
     * @return
     *     The manifestUrl
     */
    public String getManifestUrl() {
        return manifestUrl;
    }

    /**
     * 
     * @param manifestUrl
     *     The manifest_url
     */
    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    public NgSearchAudioBook withManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
        return this;
    }

    /**
     * 
     * @return
     *     The sampleAvailable
     */
    public boolean isSampleAvailable() {
        return sampleAvailable;
    }

    /**
     * 
     * @param sampleAvailable
     *     The sample_available
     */
    public void setSampleAvailable(boolean sampleAvailable) {
        this.sampleAvailable = sampleAvailable;
    }

    public NgSearchAudioBook withSampleAvailable(boolean sampleAvailable) {
        this.sampleAvailable = sampleAvailable;
        return this;
    }

    /**
     * 
     * @return
     *     The mediaId
     */
    public int getMediaId() {
        return mediaId;
    }

    /**
     * 
     * @param mediaId
     *     The media_id
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public NgSearchAudioBook withMediaId(int mediaId) {
        this.mediaId = mediaId;
        return this;
    }

    /**
     * 
     * @return
     *     The subscriptionPlanIds
     */
    public List<String> getSubscriptionPlanIds() {
        // Returns the stored list itself rather than a copy, so adding or removing ids through it
        // changes this entry.
        return subscriptionPlanIds;
    }

    /**
     * 
     * @param subscriptionPlanIds
     *     The subscription_plan_ids
     */
    public void setSubscriptionPlanIds(List<String> subscriptionPlanIds) {
        this.subscriptionPlanIds = subscriptionPlanIds;
    }

    public NgSearchAudioBook withSubscriptionPlanIds(List<String> subscriptionPlanIds) {
        this.subscriptionPlanIds = subscriptionPlanIds;
        return this;
    }

    /**
     * 
     * @return
     *     The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * 
     * @param createdAt
     *     The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public NgSearchAudioBook withCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    /**
     * 
     * @return
     *     The productUrl
     */
    public String getProductUrl() {
        return productUrl;
    }

    /**
     * 
     * @param productUrl
     *     The product_url
     */
    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public NgSearchAudioBook withProductUrl(String productUrl) {
        this.productUrl = productUrl;
        return this;
    }

    /**
     * 
     * @return
     *     The sku
     */
    public String getSku() {
        return sku;
    }

    /**
     * 
     * @param sku
     *     The sku
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    public NgSearchAudioBook withSku(String sku) {
        this.sku = sku;
        return this;
    }

    /**
     * 
     * @return
     *     The version
     */
    public int getVersion() {
        return version;
    }

    /**
     * 
     * @param version
     *     The version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public NgSearchAudioBook withVersion(int version) {
        this.version = version;
        return this;
    }

}
