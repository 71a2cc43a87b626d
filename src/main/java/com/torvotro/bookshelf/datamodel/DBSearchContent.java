/*
 * Holds one search hit as a plain mutable record: the matched text and its place in a document,
 * its chapter, verse, paragraph and book, plus the query text, search type and search scope that
 * produced it. A separate group carries book details for site search results, and an integer
 * ticket rides along with each hit. Only getters and setters exist, so every field keeps its Java
 * default of null or 0 until a setter runs, and each setter stores its value exactly as given,
 * with no checks.
 */
package com.torvotro.bookshelf.datamodel;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class DBSearchContent {

    /**
     * A long, unlike the int offset and weight fields; 0 until setId is called.
     */
    private long id;
    private String content;
    private String documentID;
    /**
     * Position inside the document named by documentID; no range check is made here.
     */
    private int documentOffset;
    private String reference;
    /**
     * Stored as given; nothing in this class orders or compares hits by it.
     */
    private int weight;
    private String blr;

    private int chapterIndex;
    private String chapterName;
    private String verse;
    /**
     * Holds the DBBook object itself, so changes made to that object later show through getBook.
     */
    private DBBook book;
    private String paragraphId;
    private String scripturesLink;

    //Search word made passed in to help display what was searched.
    private String searchText;

    //The type of search done.
    private AsyncSearchParams.SEARCH_TYPE searchType;

    // The area to search
    private AsyncSearchParams.SEARCH_SCOPE searchScope;

    // Book details for only site search results.
    private String onlySiteSearchBookTitle;
    private String onlySiteSearchBookPreview;
    private String onlySiteSearchBookCoverUrl;
    private String onlySiteSearchBookCoverThumbnailUrl;

    /**
     * These accessors sit above the field they use, which is declared further down; Java allows a
     * field to be used anywhere in its class.
     */
    public String getOnlySiteSearchBookAuthors()
    {
        return onlySiteSearchBookAuthors;
    }

    public void setOnlySiteSearchBookAuthors(String value)
    {
        onlySiteSearchBookAuthors = value;
    }

    /**
     * Belongs with the other site search book fields above and, like them, is null unless set.
     */
    private String onlySiteSearchBookAuthors;

    // Ticket number used to filter out search results from the UI.
    private int searchUIAcceptResultsTicket;

    //Gets / Sets for the content.
    public String getBlr() {
        return blr;
    }

    public void setBlr(String blr) {
        this.blr = blr;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public int getDocumentOffset() {
        return documentOffset;
    }

    public void setDocumentOffset(int documentOffset) {
        this.documentOffset = documentOffset;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Enum values from AsyncSearchParams; null when unset.
     */
    public AsyncSearchParams.SEARCH_TYPE getSearchType() {
        return searchType;
    }

    public void setSearchType(AsyncSearchParams.SEARCH_TYPE searchType) {
        this.searchType = searchType;
    }

    public AsyncSearchParams.SEARCH_SCOPE getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(AsyncSearchParams.SEARCH_SCOPE searchScope) {
        this.searchScope = searchScope;
    }

    public String getOnlySiteSearchBookTitle()
    {
        return onlySiteSearchBookTitle;
    }

    public String getOnlySiteSearchBookPreview()
    {
        return onlySiteSearchBookPreview;
    }

    public String getOnlySiteSearchBookCoverUrl()
    {
        return onlySiteSearchBookCoverUrl;
    }

    public String getOnlySiteSearchBookCoverThumbnailUrl()
    {
        return onlySiteSearchBookCoverThumbnailUrl;
    }

    public void setOnlySiteSearchBookTitle(String onlySiteSearchBookTitle)
    {
        this.onlySiteSearchBookTitle = onlySiteSearchBookTitle;
    }

    public void setOnlySiteSearchBookPreview(String onlySiteSearchBookPreview)
    {
        this.onlySiteSearchBookPreview = onlySiteSearchBookPreview;
    }

    public void setOnlySiteSearchBookCoverUrl(String onlySiteSearchBookCoverUrl)
    {
        this.onlySiteSearchBookCoverUrl = onlySiteSearchBookCoverUrl;
    }

    public void setOnlySiteSearchBookCoverThumbnailUrl(String onlySiteSearchBookCoverThumbnailUrl)
    {
        this.onlySiteSearchBookCoverThumbnailUrl = onlySiteSearchBookCoverThumbnailUrl;
    }

    public int getSearchUIAcceptResultsTicket()
    {
        return searchUIAcceptResultsTicket;
    }

    /**
     * Stored as given with no validation; defaults to 0 when never set.
     */
    public void setSearchUIAcceptResultsTicket(int searchUIAcceptResultsTicket)
    {
        this.searchUIAcceptResultsTicket = searchUIAcceptResultsTicket;
    }

    public DBBook getBook()
    {
        return book;
    }

    public void setBook(DBBook book)
    {
        this.book = book;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    /**
     * An int defaulting to 0, so an unset index reads the same as index 0.
     */
    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    /**
     * The verse is a String, not a number, and is null until setVerse runs.
     */
    public String getVerse() {
        return this.verse;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public String getScripturesLink()
    {
        return scripturesLink;
    }

    public void setScripturesLink(String scripturesLink)
    {
        this.scripturesLink = scripturesLink;
    }

    public String getParagraphId() {
        return paragraphId;
    }

    /**
     * Stored unchanged; null until set.
     */
    public void setParagraphId(String paragraphId) {
        this.paragraphId = paragraphId;
    }
}
