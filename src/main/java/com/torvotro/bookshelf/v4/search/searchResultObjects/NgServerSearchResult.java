/*
 * Models the reply of the full search call as Gson maps it. The reply holds a success flag and
 * request metadata, an echo of the request as NgSearchOriginalRequest, and four result lists for
 * title, content, topic and author matches. Gson creates it through the no-args constructor, so
 * the four lists start empty and only keys present in the reply overwrite them. Unlike
 * NgSearchSuggestionResult, the log id and execution time are longs, and the request echo uses
 * NgSearchOriginalRequest instead of OriginalRequest. Every property has a setter and a chaining
 * with* method, and both write to this same instance.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NgServerSearchResult
{
    /**
     * Primitive boolean, so a missing key means false.
     */
    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * A long, wider than the int used for the same key in NgSearchSuggestionResult.
     */
    @SerializedName("api_log_id")
    @Expose
    private long apiLogId;
    @SerializedName("request_uuid")
    @Expose
    private String requestUuid;
    @SerializedName("generated")
    @Expose
    private String generated;
    /**
     * Typed as NgSearchOriginalRequest, which is a different type from the OriginalRequest held by
     * the suggestion and title-match replies.
     */
    @SerializedName("original_request")
    @Expose
    private NgSearchOriginalRequest originalRequest;
    /**
     * Primitive long, which is 0 when the key is missing.
     */
    @SerializedName("execution_time")
    @Expose
    private long executionTime;
    /**
     * Uses the same element type that NgTitleMatchesForAuthor.getMedia returns and that
     * SingleMediaData holds as its single media.
     */
    @SerializedName("media_title_matches")
    @Expose
    private List<NgSearchMediaTitleMatch> mediaTitleMatches = new ArrayList<>();
    @SerializedName("media_content_matches")
    @Expose
    private List<NgSearchMediaContentMatches> mediaContentMatches = new ArrayList<>();
    /**
     * Declared as List<Object>, so Gson fills it with its generic values (maps for JSON objects,
     * plus strings, doubles or lists) instead of a typed class. Callers must inspect or convert
     * each element before use.
     */
    @SerializedName("topic_matches")
    @Expose
    private List<Object> topicMatches = new ArrayList<>();
    /**
     * Author hits use NgSearchResultAuthor, the same type SingleMediaData iterates when it builds
     * DBMediaAuthors rows.
     */
    @SerializedName("author_matches")
    @Expose
    private List<NgSearchResultAuthor> authorMatches = new ArrayList<>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgServerSearchResult() {
    }

    /**
     * 
     * @param originalRequest
     * @param apiLogId
     * @param requestUuid
     * @param generated
     * @param executionTime
     * @param mediaTitleMatches
     * @param mediaContentMatches
     * @param authorMatches
     * @param topicMatches
     * @param success
     */
    public NgServerSearchResult(boolean success, long apiLogId, String requestUuid, String generated, NgSearchOriginalRequest originalRequest, long executionTime, List<NgSearchMediaTitleMatch> mediaTitleMatches, List<NgSearchMediaContentMatches> mediaContentMatches, List<Object> topicMatches, List<NgSearchResultAuthor> authorMatches) {
        // Stores each argument as given. Passing null for a list replaces the empty default with
        // null, and list references stay shared with the caller.
        this.success = success;
        this.apiLogId = apiLogId;
        this.requestUuid = requestUuid;
        this.generated = generated;
        this.originalRequest = originalRequest;
        this.executionTime = executionTime;
        this.mediaTitleMatches = mediaTitleMatches;
        this.mediaContentMatches = mediaContentMatches;
        this.topicMatches = topicMatches;
        this.authorMatches = authorMatches;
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
     * Changes this instance and returns it, so chained calls act on one object and build no
     * copies.
     */
    public NgServerSearchResult withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * 
     * @return
     *     The apiLogId
     */
    public long getApiLogId() {
        return apiLogId;
    }

    /**
     * 
     * @param apiLogId
     *     The api_log_id
     */
    public void setApiLogId(long apiLogId) {
        this.apiLogId = apiLogId;
    }

    public NgServerSearchResult withApiLogId(long apiLogId) {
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

    public NgServerSearchResult withRequestUuid(String requestUuid) {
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

    public NgServerSearchResult withGenerated(String generated) {
        this.generated = generated;
        return this;
    }

    /**
     * 
     * @return
     *     The originalRequest
     */
    public NgSearchOriginalRequest getOriginalRequest() {
        return originalRequest;
    }

    /**
     * 
     * @param originalRequest
     *     The original_request
     */
    public void setOriginalRequest(NgSearchOriginalRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public NgServerSearchResult withOriginalRequest(NgSearchOriginalRequest originalRequest) {
        this.originalRequest = originalRequest;
        return this;
    }

    /**
     * 
     * @return
     *     The executionTime
     */
    public long getExecutionTime() {
        return executionTime;
    }

    /**
     * 
     * @param executionTime
     *     The execution_time
     */
    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public NgServerSearchResult withExecutionTime(long executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    /**
     * 
     * @return
     *     The mediaTitleMatches
     */
    public List<NgSearchMediaTitleMatch> getMediaTitleMatches() {
        // Returns the live list; changes made through it alter this result.
        return mediaTitleMatches;
    }

    /**
     * 
     * @param mediaTitleMatches
     *     The media_title_matches
     */
    public void setMediaTitleMatches(List<NgSearchMediaTitleMatch> mediaTitleMatches) {
        this.mediaTitleMatches = mediaTitleMatches;
    }

    public NgServerSearchResult withMediaTitleMatches(List<NgSearchMediaTitleMatch> mediaTitleMatches) {
        this.mediaTitleMatches = mediaTitleMatches;
        return this;
    }

    /**
     * 
     * @return
     *     The mediaContentMatches
     */
    public List<NgSearchMediaContentMatches> getMediaContentMatches() {
        return mediaContentMatches;
    }

    /**
     * 
     * @param mediaContentMatches
     *     The media_content_matches
     */
    public void setMediaContentMatches(List<NgSearchMediaContentMatches> mediaContentMatches) {
        this.mediaContentMatches = mediaContentMatches;
    }

    public NgServerSearchResult withMediaContentMatches(List<NgSearchMediaContentMatches> mediaContentMatches) {
        this.mediaContentMatches = mediaContentMatches;
        return this;
    }

    /**
     * 
     * @return
     *     The topicMatches
     */
    public List<Object> getTopicMatches() {
        return topicMatches;
    }

    /**
     * 
     * @param topicMatches
     *     The topic_matches
     */
    public void setTopicMatches(List<Object> topicMatches) {
        this.topicMatches = topicMatches;
    }

    public NgServerSearchResult withTopicMatches(List<Object> topicMatches) {
        this.topicMatches = topicMatches;
        return this;
    }

    /**
     * 
     * @return
     *     The authorMatches
     */
    public List<NgSearchResultAuthor> getAuthorMatches() {
        return authorMatches;
    }

    /**
     * 
     * @param authorMatches
     *     The author_matches
     */
    public void setAuthorMatches(List<NgSearchResultAuthor> authorMatches) {
        this.authorMatches = authorMatches;
    }

    /**
     * Like the other with* methods, it assigns the list reference and returns this.
     */
    public NgServerSearchResult withAuthorMatches(List<NgSearchResultAuthor> authorMatches) {
        this.authorMatches = authorMatches;
        return this;
    }
}
