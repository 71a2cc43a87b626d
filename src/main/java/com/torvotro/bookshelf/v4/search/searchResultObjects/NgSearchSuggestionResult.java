/*
 * Models the JSON reply of a search-suggestion call for Gson, binding each field to its snake_case
 * key with @SerializedName. The list of NgSearchSuggestion entries is the payload, and the other
 * fields echo request metadata. Gson fills an instance through the no-args constructor, so field
 * initializers run first and any key missing from the reply keeps its default. The
 * original_request block uses the package-private OriginalRequest type, which
 * NgTitleMatchesForAuthor also uses. Each property has a plain setter and a with* variant that
 * changes this same object and returns it for chaining.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NgSearchSuggestionResult
{
    /**
     * Primitive, so a reply without this key reads as false rather than null.
     */
    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * Held as an int here, while NgServerSearchResult declares the same key as a long.
     */
    @SerializedName("api_log_id")
    @Expose
    private int apiLogId;
    @SerializedName("request_uuid")
    @Expose
    private String requestUuid;
    /**
     * Kept as the raw JSON string; nothing in this class parses it.
     */
    @SerializedName("generated")
    @Expose
    private String generated;
    @SerializedName("original_request")
    @Expose
    private OriginalRequest originalRequest;
    /**
     * Primitive int, which is 0 when the key is missing.
     */
    @SerializedName("execution_time")
    @Expose
    private int executionTime;
    /**
     * Starts as an empty ArrayList, so a reply without the key still gives callers a list to
     * iterate. A JSON null, or a null passed to the constructor or setter, replaces it with null.
     */
    @SerializedName("suggestions")
    @Expose
    private List<NgSearchSuggestion> suggestions = new ArrayList<>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgSearchSuggestionResult() {
    }

    /**
     * 
     * @param originalRequest
     * @param apiLogId
     * @param suggestions
     * @param requestUuid
     * @param generated
     * @param executionTime
     * @param success
     */
    public NgSearchSuggestionResult(boolean success, int apiLogId, String requestUuid, String generated, OriginalRequest originalRequest, int executionTime, List<NgSearchSuggestion> suggestions) {
        // Stores every argument as given, including the list reference, so later changes to the
        // caller's list show through getSuggestions.
        this.success = success;
        this.apiLogId = apiLogId;
        this.requestUuid = requestUuid;
        this.generated = generated;
        this.originalRequest = originalRequest;
        this.executionTime = executionTime;
        this.suggestions = suggestions;
    }

    /**
     * 
     * @return
     *     The success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 
     * @param success
     *     The success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Sets the flag and returns this instance, so calls such as new
     * NgSearchSuggestionResult().withSuccess(true).withApiLogId(7) all act on one object.
     */
    public NgSearchSuggestionResult withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * 
     * @return
     *     The apiLogId
     */
    public int getApiLogId() {
        return apiLogId;
    }

    /**
     * 
     * @param apiLogId
     *     The api_log_id
     */
    public void setApiLogId(int apiLogId) {
        this.apiLogId = apiLogId;
    }

    public NgSearchSuggestionResult withApiLogId(int apiLogId) {
        this.apiLogId = apiLogId;
        return this;
    }

    /**
     * 
     * @return
     *     The requestUuid
     */
    public String getRequestUuid() {
        return requestUuid;
    }

    /**
     * 
     * @param requestUuid
     *     The request_uuid
     */
    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public NgSearchSuggestionResult withRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
        return this;
    }

    /**
     * 
     * @return
     *     The generated
     */
    public String getGenerated() {
        return generated;
    }

    /**
     * 
     * @param generated
     *     The generated
     */
    public void setGenerated(String generated) {
        this.generated = generated;
    }

    public NgSearchSuggestionResult withGenerated(String generated) {
        this.generated = generated;
        return this;
    }

    /**
     * 
     * @return
     *     The originalRequest
     */
    public OriginalRequest getOriginalRequest() {
        return originalRequest;
    }

    /**
     * 
     * @param originalRequest
     *     The original_request
     */
    public void setOriginalRequest(OriginalRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public NgSearchSuggestionResult withOriginalRequest(OriginalRequest originalRequest) {
        this.originalRequest = originalRequest;
        return this;
    }

    /**
     * 
     * @return
     *     The executionTime
     */
    public int getExecutionTime() {
        return executionTime;
    }

    /**
     * 
     * @param executionTime
     *     The execution_time
     */
    public void setExecutionTime(int executionTime) {
        this.executionTime = executionTime;
    }

    public NgSearchSuggestionResult withExecutionTime(int executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    /**
     * 
     * @return
     *     The suggestions
     */
    public List<NgSearchSuggestion> getSuggestions() {
        // Returns the internal list itself, so adding to it or clearing it changes this result.
        return suggestions;
    }

    /**
     * 
     * @param suggestions
     *     The suggestions
     */
    public void setSuggestions(List<NgSearchSuggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public NgSearchSuggestionResult withSuggestions(List<NgSearchSuggestion> suggestions) {
        this.suggestions = suggestions;
        return this;
    }
}
