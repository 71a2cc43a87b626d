/*
 * Holds one document's saved state: an open-document number, three identifying strings, a selected
 * value and a current page. Every field is set once by the constructor and read through getters.
 * Only selected can change afterwards, through setSelected, so every holder of the same instance
 * sees that update.
 */
package com.torvotro.bookshelf.settings;

public class SavedDocumentState {
    private int openDocumentNumber;
    private String documentBLR;
    private String documentClass;
    private String documentId;
    private int selected;
    private int currentPage;

    public SavedDocumentState(int openDocumentNumber, String documentBLR, String documentClass, String documentId, int selected, int currentPage) {
        this.openDocumentNumber = openDocumentNumber;
        this.documentBLR = documentBLR;
        this.documentClass = documentClass;
        this.documentId = documentId;
        this.selected = selected;
        this.currentPage = currentPage;
    }

    public int getOpenDocumentNumber() {
        return openDocumentNumber;
    }

    public String getDocumentBLR() {
        return documentBLR;
    }

    public String getDocumentClass() {
        return documentClass;
    }

    public String getDocumentId() {
        return documentId;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * The only mutator; the other fields stay as the constructor set them.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
