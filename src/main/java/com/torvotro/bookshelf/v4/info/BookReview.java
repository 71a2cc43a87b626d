/*
 * Holds one user review of a media item. It is either created empty for a new review and filled
 * through setters, or parsed from a server JSON object. getAsJSONForPost turns it back into the
 * request body for posting or updating.
 */
package com.torvotro.bookshelf.v4.info;

import org.json.JSONException;
import org.json.JSONObject;

public class BookReview {
    private int id;
    private int mediaId;
    private int userId;
    private String name;
    private int rating;
    private String title;
    private String review;
    @SuppressWarnings("unused")
    private boolean approved;
    private String locale;
    private boolean showIdentifier;

    /**
     * -1 marks ids that are not set yet; text fields start empty rather than null.
     */
    BookReview() {
        id = -1;
        mediaId = -1;
        userId = -1;
        name = "";
        rating = 0;
        title = "";
        review = "";
        approved = false;
        locale = "";
        showIdentifier = false;
    }

    private BookReview(int id, int mediaId, int userId, String name, int rating, String title, String review, boolean approved, String locale, boolean showIdentifier) {
        this.id = id;
        this.mediaId = mediaId;
        this.userId = userId;
        this.name = name;
        this.rating = rating;
        this.title = title;
        this.review = review;
        this.approved = approved;
        this.locale = locale;
        this.showIdentifier = showIdentifier;
    }

    public static BookReview parseFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        // Stays null if parsing throws, so callers get null both for null input and for errors.
        BookReview returnReview = null;

        try {
            // The opt getters do not throw on missing keys: an absent number reads as 0, a string
            // as empty and a boolean as false. A parsed review with no id therefore gets 0, not
            // the -1 of the empty constructor.
            int id = jsonObject.optInt("id");
            int mediaId = jsonObject.optInt("media_id");
            int userId = jsonObject.optInt("user_id");
            String name = jsonObject.optString("name");
            int rating = jsonObject.optInt("rating");
            String title = jsonObject.optString("title");
            String review = jsonObject.optString("review");
            boolean approved = jsonObject.optBoolean("approved");
            String locale = jsonObject.optString("locale");
            boolean showIdentifier = jsonObject.optBoolean("show_identifier");

            returnReview = new BookReview(id, mediaId, userId, name, rating, title, review, approved, locale, showIdentifier);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnReview;
    }

    /**
     * Get the JSONObject to post a new review or update an existing review.
     */
    JSONObject getAsJSONForPost() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Fields are nested under a top-level "review" key, e.g. {"review": {"rating": "4",
            // ...}}; id, userId and approved are not sent.
            JSONObject reviewObject = new JSONObject();
            reviewObject.put("locale", locale);
            reviewObject.put("media_id", mediaId);
            reviewObject.put("name", name);
            reviewObject.put("rating", "" + rating); // sent as a string
            reviewObject.put("review", review);
            reviewObject.put("show_identifier", showIdentifier);
            reviewObject.put("title", title);

            jsonObject.put("review", reviewObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setShowIdentifier(boolean showIdentifier) {
        this.showIdentifier = showIdentifier;
    }

    public int getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getTitle() {
        return title;
    }

    public String getReview() {
        return review;
    }

    public String getName() {
        return name;
    }

    public int getUserId() {
        return userId;
    }
}
