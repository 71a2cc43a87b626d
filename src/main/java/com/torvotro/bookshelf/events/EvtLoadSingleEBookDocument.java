/*
 * Describes one document to load: the book id, the document id, a starting BLR, whether it should
 * become current and whether it opens in a new tab. Every field has both a getter and a setter, so
 * a receiver may adjust the request before acting on it.
 */
package com.torvotro.bookshelf.events;

public class EvtLoadSingleEBookDocument {
    private int bookId;
    private String documentId;
    private String initialBlr;
    private boolean isCurrent;
    private boolean openInNewTab;

    /**
     * The two booleans are independent, so isCurrent and openInNewTab may be set in any
     * combination.
     */
    public EvtLoadSingleEBookDocument(int bookId, String documentId, String initialBlr, boolean isCurrent, boolean openInNewTab) {
        this.bookId = bookId;
        this.documentId = documentId;
        this.initialBlr = initialBlr;
        this.isCurrent = isCurrent;
        this.openInNewTab = openInNewTab;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getInitialBlr() {
        return initialBlr;
    }

    public void setInitialBlr(String initialBlr) {
        this.initialBlr = initialBlr;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public boolean isOpenInNewTab() {
        return openInNewTab;
    }

    public void setOpenInNewTab(boolean openInNewTab) {
        this.openInNewTab = openInNewTab;
    }
}
