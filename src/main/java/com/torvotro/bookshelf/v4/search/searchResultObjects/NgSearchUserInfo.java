/*
 * Holds a per-user status block for a media item, as Gson binds it from snake_case keys such as
 * in_library and can_buy_now. SingleMediaData reaches these values through getUserInfo() on an
 * ebook or audiobook. It copies them into the favorite, library, purchase, subscription, sample
 * and buy-now fields of DBBook and DBAudioBook. Instances come from Gson through the no-args
 * constructor, or are built by hand with the ten-argument constructor. Most properties also have a
 * with* method that changes this object and returns it.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NgSearchUserInfo
{
    /**
     * The boolean flags are primitives, so a key missing from the JSON gives false, which callers
     * cannot tell apart from an explicit false.
     */
    @SerializedName("in_library")
    @Expose
    private boolean inLibrary;
    @SerializedName("purchased")
    @Expose
    private boolean purchased;
    @SerializedName("subscribed")
    @Expose
    private boolean subscribed;
    @SerializedName("subscribable")
    @Expose
    private boolean subscribable;
    /**
     * Timestamps stay as the raw strings from the reply; this class does no date parsing.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("sample")
    @Expose
    private boolean sample;
    /**
     * Kept as a string, not a number, exactly as the reply gives it.
     */
    @SerializedName("last_position")
    @Expose
    private String lastPosition;
    /**
     * SingleMediaData.getEbookData and getAudioBookData copy this into DBBook and DBAudioBook.
     */
    @SerializedName("favorite")
    @Expose
    private boolean favorite;
    /**
     * SingleMediaData reads this through isCanBuyNow to set the buy-now flag on the stored ebook
     * and audiobook.
     */
    @SerializedName("can_buy_now")
    @Expose
    private boolean canBuyNow;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgSearchUserInfo() {
    }

    /**
     * 
     * @param favorite
     * @param subscribed
     * @param sample
     * @param createdAt
     * @param subscribable
     * @param inLibrary
     * @param purchased
     * @param updatedAt
     * @param lastPosition
     * @param canBuyNow
     */
    public NgSearchUserInfo(boolean inLibrary, boolean purchased, boolean subscribed, boolean subscribable, String createdAt, String updatedAt, boolean sample, String lastPosition, boolean favorite, boolean canBuyNow) {
        // Assigns each argument to its field in the parameter order, inLibrary first and canBuyNow
        // last. That order differs from the order of the @param tags above, so callers must follow
        // the signature.
        this.inLibrary = inLibrary;
        this.purchased = purchased;
        this.subscribed = subscribed;
        this.subscribable = subscribable;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.sample = sample;
        this.lastPosition = lastPosition;
        this.favorite = favorite;
        this.canBuyNow = canBuyNow;
    }

    /**
     * 
     * @return
     *     The inLibrary
     */
    public boolean isInLibrary() {
        // SingleMediaData reads this to set inLibrary on both stored book types.
        return inLibrary;
    }

    /**
     * 
     * @param inLibrary
     *     The in_library
     */
    public void setInLibrary(boolean inLibrary) {
        this.inLibrary = inLibrary;
    }

    /**
     * Returns this same object so with* calls can be chained, e.g. new
     * NgSearchUserInfo().withInLibrary(true).withFavorite(false).
     */
    public NgSearchUserInfo withInLibrary(boolean inLibrary) {
        this.inLibrary = inLibrary;
        return this;
    }

    /**
     * 
     * @return
     *     The purchased
     */
    public boolean isPurchased() {
        return purchased;
    }

    /**
     * 
     * @param purchased
     *     The purchased
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public NgSearchUserInfo withPurchased(boolean purchased) {
        this.purchased = purchased;
        return this;
    }

    /**
     * 
     * @return
     *     The subscribed
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * 
     * @param subscribed
     *     The subscribed
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public NgSearchUserInfo withSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        return this;
    }

    /**
     * 
     * @return
     *     The subscribable
     */
    public boolean isSubscribable() {
        // Copied into the subscribable field of both DBBook and DBAudioBook.
        return subscribable;
    }

    /**
     * 
     * @param subscribable
     *     The subscribable
     */
    public void setSubscribable(boolean subscribable) {
        this.subscribable = subscribable;
    }

    public NgSearchUserInfo withSubscribable(boolean subscribable) {
        this.subscribable = subscribable;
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

    public NgSearchUserInfo withCreatedAt(String createdAt) {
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

    public NgSearchUserInfo withUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     * 
     * @return
     *     The sample
     */
    public boolean isSample() {
        // Read into the sample field of the stored books. It is separate from the
        // sample-availability flag that SingleMediaData reads from the ebook or audiobook itself.
        return sample;
    }

    /**
     * 
     * @param sample
     *     The sample
     */
    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public NgSearchUserInfo withSample(boolean sample) {
        this.sample = sample;
        return this;
    }

    /**
     * 
     * @return
     *     The lastPosition
     */
    public String getLastPosition() {
        return lastPosition;
    }

    /**
     * 
     * @param lastPosition
     *     The last_position
     */
    public void setLastPosition(String lastPosition) {
        this.lastPosition = lastPosition;
    }

    public NgSearchUserInfo withLastPosition(String lastPosition) {
        this.lastPosition = lastPosition;
        return this;
    }

    /**
     * 
     * @return
     *     The favorite
     */
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * 
     * @param favorite
     *     The favorite
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public NgSearchUserInfo withFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    /**
     * 
     * @return
     *     The canBuyNow
     */
    public boolean isCanBuyNow() {
        return canBuyNow;
    }

    /**
     * 
     * @param canBuyNow
     *     The can_buy_now
     */
    public void setCanBuyNow(boolean canBuyNow) {
        this.canBuyNow = canBuyNow;
    }
}
