/*
 * Pairs a saved study session with the opened-document rows stored for it, as the handler's list
 * items. The document list is swapped when the session is refreshed with the currently open
 * documents.
 */
package com.torvotro.bookshelf.documents.ebooks;

import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.datamodel.DBStudySession;

import java.util.List;

public class StudySessionItem {
    private DBStudySession session;
    private List<DBOpenedDocuments_v2> openedDocuments;

    public StudySessionItem(DBStudySession session, List<DBOpenedDocuments_v2> openedDocuments) {
        this.session = session;
        this.openedDocuments = openedDocuments;
    }

    public DBStudySession getSession() {
        return session;
    }

    public List<DBOpenedDocuments_v2> getOpenedDocuments() {
        return openedDocuments;
    }

    public void setOpenedDocuments(List<DBOpenedDocuments_v2> openedDocuments){
        this.openedDocuments = openedDocuments;
    }
}
