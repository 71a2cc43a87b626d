/*
 * Keeps the list of saved study sessions shown by StudySessionPopup and carries out its create,
 * rename, refresh, delete and restore actions. Each session is a DBStudySession holding a snapshot
 * of reading and search settings, paired with the DBOpenedDocuments_v2 rows for the documents that
 * were open when it was saved. Saving copies the current settings and every document in
 * DocumentRegistry into rows; restoring writes the settings back, closes all open documents and
 * reopens the saved ones. Sessions are saved with an ADD, EDIT or DELETE sync status code, and the
 * handler calls back into the popup after each change.
 */
package com.torvotro.bookshelf.documents.ebooks;

import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.datamodel.DBStudySession;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtRestoreStudyToolsState;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter;
import com.belvinix.bookshelf.AppRestoreHandler;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class StudySessionHandler{

    private StudySessionPopup studySessionPopup;
    /**
     * Kept in the popup's display order: loaded in query order, with new sessions inserted at
     * index 0. Positions passed in by the popup index this list.
     */
    private List<StudySessionItem> studySessions;

    StudySessionHandler(StudySessionPopup studySessionPopup) {
        this.studySessionPopup = studySessionPopup;

        studySessions = new ArrayList<>();

        // Each loaded session is paired with its document rows, looked up by unique session id.
        List<DBStudySession> temps = DBStudySession.getStudySessionsWithoutDeletedList();
        for(DBStudySession temp : temps) {
            List<DBOpenedDocuments_v2> docs = DBOpenedDocuments_v2.getOpenedDocumentsListByUniqueSessionId(temp.getUniqueSessionId());
            studySessions.add(new StudySessionItem(temp, docs));
        }
    }

    List<StudySessionItem> getStudySessions(){
        return studySessions;
    }

    /**
     * Requires position to be inside the list; negative positions and an empty list are ignored.
     */
    void deleteItem(int position){
        if(position >= 0 && studySessions.size() > 0) {

            StudySessionItem temp = studySessions.get(position);
            // First delete the session's opened documents
            for (DBOpenedDocuments_v2 doc : temp.getOpenedDocuments()) {
                doc.delete();
            }
            // Then delete the session
            temp.getSession().setGenericSyncStatusCode(GenericSyncStatusCode.DELETE);
            try {
                temp.getSession().update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removed from memory even if the update threw, and then the popup redraws.
            studySessions.remove(position);
            studySessionPopup.dataChanged();
        }
    }

    /**
     * Builds a session from the current settings with the default name and saves it. It then saves
     * one document row per open document, using the registry index as the tab.
     */
    void onAddSessionPressed(){
        DBStudySession temp = new DBStudySession();
        temp.setDateCreated(new Date());
        temp.setGenericSyncStatusCode(GenericSyncStatusCode.ADD);
        temp = getSessionData(studySessionPopup.context.getString(R.string.study_session_name), temp);
        try {
            // Saved first; each document row built below copies this session's id and unique
            // session id.
            temp.update();
            List<DBOpenedDocuments_v2> docs = new ArrayList<>();
            for(int i = 0; i < DocumentRegistry.getInstance().getDocumentCount(); i++){
                DBOpenedDocuments_v2 doc = getOpenedDocument(temp, i);
                if(doc != null)
                    doc.update();
                docs.add(doc);
            }
            // Inserted at the front so the newest session appears first. Any exception skips both
            // this insert and the popup callback.
            studySessions.add(0, new StudySessionItem(temp, docs));
            studySessionPopup.onNewSessionAdded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty name falls back to the default session name. The popup is told the name
     * changed even when the position was rejected.
     */
    void changeSessionName(int position, String name){
        if(position >= 0 && studySessions.size() > 0){
            DBStudySession studySession = studySessions.get(position).getSession();

            if(name == null || name.isEmpty())
                name = studySessionPopup.context.getString(R.string.study_session_name);

            studySession.setName(name);
            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.EDIT);
            try {
                studySession.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        studySessionPopup.onSessionNameChanged();
    }

    /**
     * Overwrites the session at position with the current settings, keeping its name, and replaces
     * its document rows. The old rows are deleted and a fresh row is written for each currently
     * open document. For example, a session saved with three books and refreshed while two are
     * open ends with two rows.
     */
    void updateSessionInfo(int position){
        DBStudySession tempNewStudy;
        DBStudySession tempOldData;
        tempOldData = studySessions.get(position).getSession();
        // getSessionData changes and returns the same object, so tempNewStudy and tempOldData are
        // one instance.
        tempNewStudy = getSessionData(tempOldData.getName(), tempOldData);
        tempNewStudy.setGenericSyncStatusCode(GenericSyncStatusCode.EDIT);
        try {
            tempNewStudy.update();
            for(DBOpenedDocuments_v2 doc : studySessions.get(position).getOpenedDocuments()){
                doc.delete();
            }
            List<DBOpenedDocuments_v2> docs = new ArrayList<>();
            for(int i = 0; i < DocumentRegistry.getInstance().getDocumentCount(); i++){
                DBOpenedDocuments_v2 doc = getOpenedDocument(tempNewStudy, i);
                if(doc != null)
                    doc.update();
                docs.add(doc);
            }
            studySessions.get(position).setOpenedDocuments(docs);
            studySessionPopup.dataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings are applied first, then every open document is removed and the flag for
     * initializing open books is set before the saved documents are reopened. The popup is
     * notified only if the reopen does not throw.
     */
    void restoreSession(int position){
        restoreSessionSettings(studySessions.get(position).getSession());
        AbstractOpenedDocumentFactory.removeAllOpenedDocuments(studySessionPopup.context);
        AppSettings.getInstance().setShouldInitializeOpenBooks(true);
        try {
            AppRestoreHandler.getInstance().restoreOpenedDocuments_v2(studySessionPopup.context, studySessions.get(position).getOpenedDocuments());
            studySessionPopup.onRestoreFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Snapshots the registry's document at index i as an unsaved row. Index i becomes its tab, and
     * it is flagged current only when it is the same instance as the registry's current document.
     * Controls view and resumed start false.
     */
    private DBOpenedDocuments_v2 getOpenedDocument(DBStudySession studySession, int i){
        DBOpenedDocuments_v2 tempDoc = new DBOpenedDocuments_v2();
        AbstractOpenedDocument tempOpenedDoc = (AbstractOpenedDocument)DocumentRegistry.getInstance().getDocuments().get(i);
        boolean currentDoc = DocumentRegistry.getInstance().getDocuments().get(i) == DocumentRegistry.getInstance().getCurrentDocument();

        tempDoc.setDocumentClass(tempOpenedDoc.getDocumentClass());
        tempDoc.setDocumentData(tempOpenedDoc.getDocumentData());
        tempDoc.setCurrent(currentDoc);
        tempDoc.setControlsView(false);
        tempDoc.setTab(i);
        tempDoc.setResumed(false);
        tempDoc.setWorkspaceId(studySession.getId());
        tempDoc.setUniqueSessionId(studySession.getUniqueSessionId());
        return tempDoc;
    }

    /**
     * Copies the current reading settings, theme, search state, study tool, book filter, device id
     * and navigation visibility onto the given session and returns that same object. It also turns
     * auto update off and stamps the update date with now.
     */
    private DBStudySession getSessionData(String name, DBStudySession newStudy){
        newStudy.setAutoUpdate(false);
        newStudy.setDateUpdated(new Date());
        newStudy.setName(name);
        AppSettings appSettings = AppSettings.getInstance();
        newStudy.setFontFace(appSettings.getEBookSettings().getFont());
        newStudy.setFontSize(appSettings.getEBookSettings().getFontSizeInt());
        newStudy.setHighlightIntensity(appSettings.getEBookSettings().getHighlightIntensity());
        newStudy.setIdentifier(appSettings.getDeviceID());
        newStudy.setJustification(appSettings.getEBookSettings().getParagraphJustification().intValue());
        newStudy.setLineSpacing(appSettings.getEBookSettings().getLineSpacing().floatValue());
        newStudy.setTheme(appSettings.getTheme());
        // The search scope is stored by ordinal and mapped back through values() on restore, so
        // reordering SEARCH_SCOPE changes what saved sessions restore to.
        newStudy.setSearchMode(appSettings.getSearchScope().ordinal());
        newStudy.setSearchPhrase(appSettings.getSearchPhrase());
        newStudy.setStudyTool(appSettings.getCurrentBottomNavigationState());
        newStudy.setBookTypeFilter(appSettings.getBookTypeFilter().getIntValue());
        newStudy.setQuotesSearchPhrase(appSettings.getQuotesSearchPhrase());
        newStudy.setRecentSearches(BookshelfApp.bookshelfAppSearchModel.recentSearches);
        newStudy.setLibrarySearchPhrase(appSettings.getLibrarySearchPhrase());
        newStudy.setIsShowingNavigation(MainActivity4.isShowingNavigation());
        return newStudy;
    }

    /**
     * Applies the values that getSessionData stored, except the device id and library search
     * phrase. It then posts EvtRestoreStudyToolsState so listeners pick up the restored state.
     */
    private void restoreSessionSettings(DBStudySession newStudy){
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.getEBookSettings().setFont(newStudy.getFontFace());
        appSettings.getEBookSettings().setFontSize(EBookSettings.FontSize.fromInteger(newStudy.getFontSize()));
        appSettings.getEBookSettings().setHighlightIntensity(newStudy.getHighlightIntensity());
        appSettings.getEBookSettings().setParagraphJustification(EBookSettings.ParagraphJustification.fromInteger(newStudy.getJustification()));
        appSettings.getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.fromFloat(newStudy.getLineSpacing()));
        appSettings.setTheme(newStudy.getTheme());
        appSettings.setCurrentBottomNavigationState(newStudy.getStudyTool());
        appSettings.setSearchPhrase(newStudy.getSearchPhrase());
        appSettings.setSearchScope(AsyncSearchParams.SEARCH_SCOPE.values()[newStudy.getSearchMode()]);
        appSettings.setBookTypeFilter(BookTypeFilter.fromInt(newStudy.getBookTypeFilter()));
        appSettings.setQuotesSearchPhrase(newStudy.getQuotesSearchPhrase());
        // Recent searches are replaced in place in the shared model list rather than by assigning
        // a new list.
        BookshelfApp.bookshelfAppSearchModel.recentSearches.clear();
        BookshelfApp.bookshelfAppSearchModel.recentSearches.addAll(newStudy.getRecentSearches());
        appSettings.setShowingNavigation(newStudy.isShowingNavigation());
        EventBus.getDefault().post(new EvtRestoreStudyToolsState());
    }


}
