/*
 * Carries what is needed to follow a link from a dialog: a book id, a document identifier, two
 * link strings, a BLR prefix, content, a document path and a target BLR. The constructor sets each
 * value once, and the only access is through getters, so the event cannot change after it is
 * posted.
 */
package com.torvotro.bookshelf.events;

public class EvtHandleScripturesLinkFromEnhancedBookDialog {

    private int bookId;
    private String newUrl;
    private String url;
    private String blrPrefix;
    private String content;
    private String documentPath;
    private String goToBlr;
    private String documentIdentifier;


    /**
     * The parameter order differs from the field order, with documentIdentifier second, before the
     * two URLs. Callers must match positions exactly, because most of the parameters are Strings.
     */
    public EvtHandleScripturesLinkFromEnhancedBookDialog(int bookId, String documentIdentifier, String newUrl,
                                                         String url, String blrPrefix, String content,
                                                         String documentPath, String goToBlr) {
        this.bookId = bookId;
        this.documentIdentifier = documentIdentifier;
        this.newUrl = newUrl;
        this.url = url;
        this.blrPrefix = blrPrefix;
        this.content = content;
        this.documentPath = documentPath;
        this.goToBlr = goToBlr;

    }

    public int getBookId() {
        return bookId;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getBlrPrefix() {
        return blrPrefix;
    }

    public String getContent() {
        return content;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public String getGoToBlr() {
        return goToBlr;
    }

    public String getDocumentIdentifier() {
        return documentIdentifier;
    }
}
