/*
 * Carries the values an enhanced-content dialog works with: a BLR to go to, a BLR prefix, content,
 * a document path, a book id and a document identifier. All six fields are private and set only in
 * the constructor, with getters and no setters, so an instance does not change after creation.
 */
package com.torvotro.bookshelf.documents.ebooks.enhancedcontent;

public class EnhancedDialogSubController {
    private String goToBlr;
    private String enhancedDialogBlrPrefix;
    private String enhancedDialogContent;
    private String enhancedDialogDocumentPath;
    private int bookId;
    private String documentIdentifier;

    /**
     * Stores each argument exactly as given with no checks, so null strings pass straight through
     * to the getters.
     */
    public EnhancedDialogSubController(String goToBlr, String enhancedDialogBlrPrefix,
                                       String enhancedDialogContent, String enhancedDialogDocumentPath,
                                       int bookId, String documentIdentifier){
        this.goToBlr = goToBlr;
        this.enhancedDialogBlrPrefix = enhancedDialogBlrPrefix;
        this.enhancedDialogContent = enhancedDialogContent;
        this.enhancedDialogDocumentPath = enhancedDialogDocumentPath;
        this.bookId = bookId;
        this.documentIdentifier = documentIdentifier;
    }

    public String getGoToBlr() {
        return goToBlr;
    }

    public String getEnhancedDialogBlrPrefix() {
        return enhancedDialogBlrPrefix;
    }

    public String getEnhancedDialogContent() {
        return enhancedDialogContent;
    }

    public String getEnhancedDialogDocumentPath() {
        return enhancedDialogDocumentPath;
    }

    public int getBookId() {
        return bookId;
    }

    public String getDocumentIdentifier() {
        return documentIdentifier;
    }
}
