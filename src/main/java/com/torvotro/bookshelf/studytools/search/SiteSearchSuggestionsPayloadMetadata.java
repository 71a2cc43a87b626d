/*
 * Immutable holder for the data of one suggestion's payload, with public final fields that callers
 * read directly and that the constructor sets once in parameter order.
 */
package com.torvotro.bookshelf.studytools.search;

/**
 * The payload_metadata of a site search suggestion (the title or author it points to).
 */
public class SiteSearchSuggestionsPayloadMetadata {
    public final boolean available;
    public final String language;
    public final String publicationDate;
    public final String publisher;
    public final boolean scripture;
    public final String sku;
    public final String title;
    public final int bookId;
    public final String author;
    public final String payloadType;

    /**
     * Of the ten arguments, seven are Strings, two are booleans and one is an int, so a swapped
     * pair of Strings still compiles; callers must keep this exact order.
     */
    public SiteSearchSuggestionsPayloadMetadata(boolean available, String language, String publicationDate, String publisher,
                                                boolean scripture, String sku, String title, int bookId, String author,
                                                String payloadType) {
        this.available = available;
        this.language = language;
        this.publicationDate = publicationDate;
        this.publisher = publisher;
        this.scripture = scripture;
        this.sku = sku;
        this.title = title;
        this.bookId = bookId;
        this.author = author;
        this.payloadType = payloadType;
    }
}
