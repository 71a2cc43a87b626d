/*
 * Holds one eBook entry from a search response as a Gson-bound data object whose fields mirror the
 * JSON keys named in @SerializedName. Gson builds it through the no-args constructor, so the
 * subscription plan list starts empty, and primitives start at zero or false until a key
 * overwrites them. The ids and the version are long here, so larger values parse than in the audio
 * book class, while price is still a float beside its preformatted string. Every with method
 * assigns its field and returns this, so callers can chain edits on one instance.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bookshelf eBook returned from search.
 *
 */
public class NgSearchEbook {

    /**
     * Starts empty so that JSON without subscription_plan_ids still gives a non-null list; the
     * full constructor and both list setters replace it wholesale.
     */
    @SerializedName("subscription_plan_ids")
    @Expose
    private List<String> subscriptionPlanIds = new ArrayList<>();
    /**
     * A long that is 0 when the JSON lacks book_id, so an id of 0 may mean the key was missing.
     */
    @SerializedName("book_id")
    @Expose
    private long bookId;
    @SerializedName("sku")
    @Expose
    private String sku;
    /**
     * A long here, so a value such as 3000000000, which would not fit in an int, still parses.
     */
    @SerializedName("media_id")
    @Expose
    private long mediaId;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * False when the key is absent, the same as an explicit false in the JSON.
     */
    @SerializedName("scriptures")
    @Expose
    private boolean scriptures;
    /**
     * A long, defaulting to 0 when the key is missing; nothing here compares versions.
     */
    @SerializedName("version")
    @Expose
    private long version;
    /**
     * A float, so a JSON value such as 9.99 is kept as about 9.9899998; prettyPrice holds the text
     * form separately, and the two are never reconciled here.
     */
    @SerializedName("price")
    @Expose
    private float price;
    @SerializedName("pretty_price")
    @Expose
    private String prettyPrice;
    @SerializedName("sample_available")
    @Expose
    private boolean sampleAvailable;
    @SerializedName("product_url")
    @Expose
    private String productUrl;
    /**
     * Stored separately from fileUrl; nothing here derives one from the other or checks that they
     * agree.
     */
    @SerializedName("file_name")
    @Expose
    private String fileName;
    @SerializedName("file_url")
    @Expose
    private String fileUrl;
    /**
     * Free-form string; no set of allowed values is enforced, so any text from the response is
     * accepted.
     */
    @SerializedName("view_mode")
    @Expose
    private String viewMode;
    /**
     * Nested user info with no initializer, so it is null when the key is absent.
     */
    @SerializedName("user_info")
    @Expose
    private NgSearchUserInfo userInfo;

    /**
     * No args constructor for use in serialization
     *
     */
    public NgSearchEbook() {
    }

    /**
     * Takes sixteen values in an order that differs from the field declarations, with
     * subscriptionPlanIds and userInfo last. The list argument is stored by reference and replaces
     * the empty default, so a null stays null and later edits to the caller's list are visible
     * here.
     */
    public NgSearchEbook(long bookId, String sku, long mediaId, String createdAt, String updatedAt, boolean scriptures, long version, float price, String prettyPrice, boolean sampleAvailable, String productUrl, String fileName, String fileUrl, String viewMode, List<String> subscriptionPlanIds, NgSearchUserInfo userInfo) {
        this.bookId = bookId;
        this.sku = sku;
        this.mediaId = mediaId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.scriptures = scriptures;
        this.version = version;
        this.price = price;
        this.prettyPrice = prettyPrice;
        this.sampleAvailable = sampleAvailable;
        this.productUrl = productUrl;
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.viewMode = viewMode;
        this.subscriptionPlanIds = subscriptionPlanIds;
        this.userInfo = userInfo;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    /**
     * Assigns and returns this, e.g. new NgSearchEbook().withBookId(42L).withSku(s) yields one
     * instance with both fields set.
     */
    public NgSearchEbook withBookId(long bookId) {
        this.bookId = bookId;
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

    public NgSearchEbook withSku(String sku) {
        this.sku = sku;
        return this;
    }

    /**
     *
     * @return
     *     The mediaId
     */
    public long getMediaId() {
        return mediaId;
    }

    /**
     *
     * @param mediaId
     *     The media_id
     */
    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public NgSearchEbook withMediaId(long mediaId) {
        this.mediaId = mediaId;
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

    public NgSearchEbook withCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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

    public NgSearchEbook withUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     *
     * @return
     *     The scriptures
     */
    public boolean isScriptures() {
        return scriptures;
    }

    /**
     *
     * @param scriptures
     *     The scriptures
     */
    public void setScriptures(boolean scriptures) {
        this.scriptures = scriptures;
    }

    public NgSearchEbook withScriptures(boolean scriptures) {
        this.scriptures = scriptures;
        return this;
    }

    /**
     *
     * @return
     *     The version
     */
    public long getVersion() {
        return version;
    }

    /**
     *
     * @param version
     *     The version
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public NgSearchEbook withVersion(long version) {
        this.version = version;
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

    public NgSearchEbook withPrice(float price) {
        this.price = price;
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

    public NgSearchEbook withPrettyPrice(String prettyPrice) {
        this.prettyPrice = prettyPrice;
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

    public NgSearchEbook withSampleAvailable(boolean sampleAvailable) {
        this.sampleAvailable = sampleAvailable;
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

    public NgSearchEbook withProductUrl(String productUrl) {
        this.productUrl = productUrl;
        return this;
    }

    /**
     *
     * @return
     *     The fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     *
     * @param fileName
     *     The file_name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public NgSearchEbook withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     *
     * @return
     *     The fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     *
     * @param fileUrl
     *     The file_url
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public NgSearchEbook withFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    /**
     *
     * @return
     *     The viewMode
     */
    public String getViewMode() {
        return viewMode;
    }

    /**
     *
     * @param viewMode
     *     The view_mode
     */
    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    public NgSearchEbook withViewMode(String viewMode) {
        this.viewMode = viewMode;
        return this;
    }

    /**
     *
     * @return
     *     The subscriptionPlanIds
     */
    public List<String> getSubscriptionPlanIds() {
        // Returns the stored list itself, not a copy, so changes made through it alter this entry.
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

    /**
     * Replaces the list reference, dropping the empty default; a null argument is stored as null,
     * and getSubscriptionPlanIds then returns null.
     */
    public NgSearchEbook withSubscriptionPlanIds(List<String> subscriptionPlanIds) {
        this.subscriptionPlanIds = subscriptionPlanIds;
        return this;
    }

    public NgSearchUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(NgSearchUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Stores the passed NgSearchUserInfo by reference, so the same user info object can back
     * several entries, and changes to it show in each of them.
     */
    public NgSearchEbook withUserInfo(NgSearchUserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

}
