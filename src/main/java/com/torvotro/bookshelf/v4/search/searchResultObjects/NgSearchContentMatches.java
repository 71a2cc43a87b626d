/*
 * Holds one matching passage from a search response, bound field by field to the JSON keys of a
 * match object through Gson's @SerializedName. Besides the passage text, it records where the
 * match sits, through chapter, page, verse and paragraph fields, and a numeric score. Gson creates
 * instances through the no-args constructor and fills the fields by reflection. Code can also
 * build one with the full constructor or with the chaining with methods, which change this object
 * and return it. No value is checked or derived here.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A search result object.
 *
 */
public class NgSearchContentMatches {

    /**
     * Passage text exactly as sent; no trimming or other processing is applied.
     */
    @SerializedName("content")
    @Expose
    private String content;
    /**
     * Kept as an opaque string and passed through unchanged.
     */
    @SerializedName("blr")
    @Expose
    private String blr;
    /**
     * A long, so any whole JSON number up to 9223372036854775807 fits; a missing chapter key
     * leaves 0, which cannot be told apart from a real chapter 0.
     */
    @SerializedName("chapter")
    @Expose
    private long chapter;
    /**
     * Kept as a String, so a verse sent as a JSON number is still read, as its text, and is
     * returned exactly as the response wrote it.
     */
    @SerializedName("verse")
    @Expose
    private String verse;
    @SerializedName("source")
    @Expose
    private String source;
    @SerializedName("page")
    @Expose
    private long page;
    /**
     * False whenever the response omits the scripture key.
     */
    @SerializedName("scripture")
    @Expose
    private boolean scripture;
    /**
     * A double with no range enforced; nothing in this class sorts or compares matches by it.
     */
    @SerializedName("score")
    @Expose
    private double score;
    @SerializedName("chapter_name")
    @Expose
    private String chapterName;
    @SerializedName("reference")
    @Expose
    private String reference;
    @SerializedName("chapter_paragraph")
    @Expose
    private long chapterParagraph;
    @SerializedName("paragraph_id")
    @Expose
    private String paragraphId;

    /**
     * No args constructor for use in serialization
     *
     */
    public NgSearchContentMatches() {
    }

    /**
     * Sets all twelve fields in the order given. Several parameters share a type, such as the
     * three longs chapter, page and chapterParagraph, so swapping two of them still compiles and
     * silently stores the wrong values.
     */
    public NgSearchContentMatches(String content, String blr, long chapter, String verse, String source, long page, boolean scripture, double score, String chapterName, String reference, long chapterParagraph, String paragraphId) {
        this.content = content;
        this.blr = blr;
        this.chapter = chapter;
        this.verse = verse;
        this.source = source;
        this.page = page;
        this.scripture = scripture;
        this.score = score;
        this.chapterName = chapterName;
        this.reference = reference;
        this.chapterParagraph = chapterParagraph;
        this.paragraphId = paragraphId;
    }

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
     * Assigns the field and returns this, allowing chained building such as new
     * NgSearchContentMatches().withContent(c).withScore(0.5).
     */
    public NgSearchContentMatches withContent(String content) {
        this.content = content;
        return this;
    }

    /**
     *
     * @return
     *     The blr
     */
    public String getBlr() {
        return blr;
    }

    /**
     *
     * @param blr
     *     The blr
     */
    public void setBlr(String blr) {
        this.blr = blr;
    }

    public NgSearchContentMatches withBlr(String blr) {
        this.blr = blr;
        return this;
    }

    /**
     *
     * @return
     *     The chapter
     */
    public long getChapter() {
        return chapter;
    }

    /**
     *
     * @param chapter
     *     The chapter
     */
    public void setChapter(long chapter) {
        this.chapter = chapter;
    }

    public NgSearchContentMatches withChapter(long chapter) {
        this.chapter = chapter;
        return this;
    }

    /**
     *
     * @return
     *     The verse
     */
    public String getVerse() {
        return verse;
    }

    /**
     *
     * @param verse
     *     The verse
     */
    public void setVerse(String verse) {
        this.verse = verse;
    }

    public NgSearchContentMatches withVerse(String verse) {
        this.verse = verse;
        return this;
    }

    /**
     *
     * @return
     *     The source
     */
    public String getSource() {
        return source;
    }

    /**
     *
     * @param source
     *     The source
     */
    public void setSource(String source) {
        this.source = source;
    }

    public NgSearchContentMatches withSource(String source) {
        this.source = source;
        return this;
    }

    /**
     *
     * @return
     *     The page
     */
    public long getPage() {
        return page;
    }

    /**
     *
     * @param page
     *     The page
     */
    public void setPage(long page) {
        this.page = page;
    }

    public NgSearchContentMatches withPage(long page) {
        this.page = page;
        return this;
    }

    /**
     *
     * @return
     *     The scripture
     */
    public boolean isScripture() {
        return scripture;
    }

    /**
     *
     * @param scripture
     *     The scripture
     */
    public void setScripture(boolean scripture) {
        this.scripture = scripture;
    }

    public NgSearchContentMatches withScripture(boolean scripture) {
        this.scripture = scripture;
        return this;
    }

    /**
     *
     * @return
     *     The score
     */
    public double getScore() {
        return score;
    }

    /**
     *
     * @param score
     *     The score
     */
    public void setScore(double score) {
        this.score = score;
    }

    public NgSearchContentMatches withScore(double score) {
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

    public NgSearchContentMatches withChapterName(String chapterName) {
        this.chapterName = chapterName;
        return this;
    }

    /**
     *
     * @return
     *     The reference
     */
    public Object getReference() {
        // Returns the String field under the static type Object, so a caller that needs String
        // methods must cast; the value is the stored String or null.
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

    public NgSearchContentMatches withReference(String reference) {
        this.reference = reference;
        return this;
    }

    /**
     *
     * @return
     *     The chapterParagraph
     */
    public long getChapterParagraph() {
        return chapterParagraph;
    }

    /**
     *
     * @param chapterParagraph
     *     The chapter_paragraph
     */
    public void setChapterParagraph(long chapterParagraph) {
        this.chapterParagraph = chapterParagraph;
    }

    public NgSearchContentMatches withChapterParagraph(long chapterParagraph) {
        this.chapterParagraph = chapterParagraph;
        return this;
    }

    /**
     *
     * @return
     *     The paragraphId
     */
    public String getParagraphId() {
        return paragraphId;
    }

    /**
     *
     * @param paragraphId
     *     The paragraph_id
     */
    public void setParagraphId(String paragraphId) {
        this.paragraphId = paragraphId;
    }
}
