/*
 * Models a paged list of media title matches as Gson binds it. It holds request metadata, the
 * OriginalRequest echo, the paging values from, size and total, and the media list of
 * NgSearchMediaTitleMatch. The scalar fields use boxed types, so any key missing from the reply
 * stays null instead of falling back to false or 0. The class has only the implicit no-args
 * constructor and plain getter and setter pairs, with no chaining methods.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NgTitleMatchesForAuthor {

    /**
     * A boxed Boolean, so it is null when the key is missing, and unboxing it in a condition would
     * then throw NullPointerException.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("api_log_id")
    @Expose
    private Integer apiLogId;
    @SerializedName("request_uuid")
    @Expose
    private String requestUuid;
    @SerializedName("generated")
    @Expose
    private String generated;
    @SerializedName("original_request")
    @Expose
    private OriginalRequest originalRequest;
    @SerializedName("execution_time")
    @Expose
    private Integer executionTime;
    /**
     * The values of from, size and total are kept exactly as sent; no relation between them is
     * enforced here.
     */
    @SerializedName("from")
    @Expose
    private Integer from;
    @SerializedName("size")
    @Expose
    private Integer size;
    @SerializedName("total")
    @Expose
    private Integer total;
    /**
     * Starts empty, so a reply without media iterates as zero items; a JSON null sets it to null.
     */
    @SerializedName("media")
    @Expose
    private List<NgSearchMediaTitleMatch> media = new ArrayList<>();

    /**
     * 
     * @return
     *     The success
     */
    public Boolean getSuccess() {
        // May return null, because the field is boxed and Gson leaves missing keys untouched.
        return success;
    }

    /**
     * 
     * @param success
     *     The success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * 
     * @return
     *     The apiLogId
     */
    public Integer getApiLogId() {
        return apiLogId;
    }

    /**
     * 
     * @param apiLogId
     *     The api_log_id
     */
    public void setApiLogId(Integer apiLogId) {
        this.apiLogId = apiLogId;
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

    /**
     * 
     * @return
     *     The executionTime
     */
    public Integer getExecutionTime() {
        return executionTime;
    }

    /**
     * 
     * @param executionTime
     *     The execution_time
     */
    public void setExecutionTime(Integer executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * 
     * @return
     *     The from
     */
    public Integer getFrom() {
        return from;
    }

    /**
     * 
     * @param from
     *     The from
     */
    public void setFrom(Integer from) {
        this.from = from;
    }

    /**
     * 
     * @return
     *     The size
     */
    public Integer getSize() {
        return size;
    }

    /**
     * 
     * @param size
     *     The size
     */
    public void setSize(Integer size) {
        this.size = size;
    }

    /**
     * 
     * @return
     *     The total
     */
    public Integer getTotal() {
        return total;
    }

    /**
     * 
     * @param total
     *     The total
     */
    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * 
     * @return
     *     The media
     */
    public List<NgSearchMediaTitleMatch> getMedia() {
        // Returns the internal list, not a copy.
        return media;
    }

    /**
     * 
     * @param media
     *     The media
     */
    public void setMedia(List<NgSearchMediaTitleMatch> media) {
        // Replaces the list reference outright, so a null argument makes getMedia return null.
        this.media = media;
    }

}
