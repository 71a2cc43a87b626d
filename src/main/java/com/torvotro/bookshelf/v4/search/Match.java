/*
 * Gson-mapped record for one content hit in a search response: the matched text, its chapter
 * number and name, segment id, location, two reference strings and a score. Each field has a
 * getter, a setter, and a with-method that sets the value and returns this, so several can be
 * chained on one instance. The class is package-private, so only code in this package can build or
 * read it.
 */
package com.torvotro.bookshelf.v4.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Match {

    /**
     * SerializedName binds each field to its JSON key. Renaming a Java field keeps parsing
     * working, but changing the key string breaks it. Expose only matters when Gson is built to
     * exclude unexposed fields.
     */
    @SerializedName("content")
    @Expose
    private String content;
    /**
     * Numeric fields use boxed types, so a key missing from the JSON leaves null rather than zero;
     * callers that unbox must check for null.
     */
    @SerializedName("chapter")
    @Expose
    private Integer chapter;
    @SerializedName("segment_id")
    @Expose
    private String segmentId;
    @SerializedName("location")
    @Expose
    private Integer location;
    @SerializedName("reference_blr")
    @Expose
    private String referenceBlr;
    @SerializedName("score")
    @Expose
    private Double score;
    @SerializedName("chapter_name")
    @Expose
    private String chapterName;
    @SerializedName("reference")
    @Expose
    private String reference;

    /**
     * 
     * @return
     *     The content
     */
    public String getContent() {
        return content;
    }

    /**
     * 
     * @param content
     *     The content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Chained form of setContent: new Match().withContent(text).withChapter(3) sets both fields
     * and yields the same object.
     */
    public Match withContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * 
     * @return
     *     The chapter
     */
    public Integer getChapter() {
        return chapter;
    }

    /**
     * 
     * @param chapter
     *     The chapter
     */
    public void setChapter(Integer chapter) {
        this.chapter = chapter;
    }

    public Match withChapter(Integer chapter) {
        this.chapter = chapter;
        return this;
    }

    /**
     * 
     * @return
     *     The segmentId
     */
    public String getSegmentId() {
        return segmentId;
    }

    /**
     * 
     * @param segmentId
     *     The segment_id
     */
    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public Match withSegmentId(String segmentId) {
        this.segmentId = segmentId;
        return this;
    }

    /**
     * 
     * @return
     *     The location
     */
    public Integer getLocation() {
        return location;
    }

    /**
     * 
     * @param location
     *     The location
     */
    public void setLocation(Integer location) {
        this.location = location;
    }

    /**
     * location is stored exactly as given; this class does no range checking on it.
     */
    public Match withLocation(Integer location) {
        this.location = location;
        return this;
    }

    /**
     * 
     * @return
     *     The referenceBlr
     */
    public String getReferenceBlr() {
        return referenceBlr;
    }

    /**
     * 
     * @param referenceBlr
     *     The reference_blr
     */
    public void setReferenceBlr(String referenceBlr) {
        this.referenceBlr = referenceBlr;
    }

    public Match withReferenceBlr(String referenceBlr) {
        this.referenceBlr = referenceBlr;
        return this;
    }

    /**
     * 
     * @return
     *     The score
     */
    public Double getScore() {
        return score;
    }

    /**
     * 
     * @param score
     *     The score
     */
    public void setScore(Double score) {
        this.score = score;
    }

    /**
     * Sets the score and returns this, like the other with-methods, so it changes the receiver
     * instead of making a copy.
     */
    public Match withScore(Double score) {
        this.score = score;
        return this;
    }

    /**
     * 
     * @return
     *     The chapterName
     */
    public String getChapterName() {
        return chapterName;
    }

    /**
     * 
     * @param chapterName
     *     The chapter_name
     */
    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    /**
     * chapterName is stored separately from the numeric chapter, and nothing here keeps the two
     * consistent.
     */
    public Match withChapterName(String chapterName) {
        this.chapterName = chapterName;
        return this;
    }

    /**
     * 
     * @return
     *     The reference
     */
    public String getReference() {
        return reference;
    }

    /**
     * 
     * @param reference
     *     The reference
     */
    public void setReference(String reference) {
        this.reference = reference;
    }

    public Match withReference(String reference) {
        this.reference = reference;
        return this;
    }

}
