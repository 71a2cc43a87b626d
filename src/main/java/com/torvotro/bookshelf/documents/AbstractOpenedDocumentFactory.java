/*
 * Static helpers that turn stored opened-document records into ebook or audio book fragments and
 * swap fragments in the document container of MainActivity4. Records are routed by their document
 * class string, "EBookFragment" or "AudioBooksFragment"; any other value is ignored by the restore
 * paths and rejected by the sync export. showFragment4 keeps the DocumentRegistry list and current
 * document in step with its fragment transaction, while the non-document show methods only hide,
 * add or remove fragments and leave the registry alone. Each show method ends by clearing the
 * AppSettings load-in-new-tab flag.
 */
package com.torvotro.bookshelf.documents;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.documents.audio.AudioBookFragmentFactory;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentFactory;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.audioevents.EvtCloseAudioBookFragment;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Base for the factories, fragments, or controllers that are responsible for instantiating
 * the documents that are appropriate for the given information.
 * <p/>
 * Handles save/restore state so we don't have to reload everything every time we switch documents.
 */
public class AbstractOpenedDocumentFactory {

    public static void restoreOpenedTab(MainActivity4 activity, DBOpenedDocuments_v2 doc, Runnable showSharedContentView) {
        if (doc.getDocumentClass().equals("EBookFragment")) {
            // Only the current record is handed the shared-content callback; every other record
            // gets null instead.
            EBookFragmentFactory.restoreEbookFragment(activity, doc.getDocumentData(), doc.isCurrent(), doc.isCurrent() ? showSharedContentView : null);
        } else if (doc.getDocumentClass().equals("AudioBooksFragment")) {
            AudioBookFragmentFactory.restoreAudioBookFragment(activity, doc.getDocumentData(), doc.isCurrent());
        }
    }

    public static void updateAudioDocumentForRestore(int audioBookId) {
        // Stops at the first audio record for which updateAudioDocument returns true, so at most
        // one record is changed per call.
        for (DBOpenedDocuments_v2 docToAddToUIlist : com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2.getResumedDocumentsList()) {
            if (docToAddToUIlist.getDocumentClass().equals("AudioBooksFragment")) {
                if (AudioBookFragmentFactory.updateAudioDocument(docToAddToUIlist, audioBookId)) {
                    break;
                }
            }
        }
    }


    public static boolean canRestoreDocument(DBOpenedDocuments_v2 doc) {
        // A throwaway instance is built only to ask canRestoreFragment; it is never added to a
        // transaction, and an unknown class yields false.
        AbstractOpenedDocument sampleDocument = null;
        if (doc.getDocumentClass().equals("EBookFragment")) {
            sampleDocument = EBookFragment.newInstance();
        } else if (doc.getDocumentClass().equals("AudioBooksFragment")) {
            sampleDocument = new AudioBooksFragment();
        }

        if (sampleDocument != null) {
            return sampleDocument.canRestoreFragment(doc.getDocumentData());
        }
        return false;
    }

    /**
     * Hide last fragment, show the new one.
     */
    public static void showFragment4(MainActivity4 mainActivity4, AbstractOpenedDocument doc, String docClass) {
        FragmentTransaction ft = mainActivity4.getSupportFragmentManager().beginTransaction();
        // Read once before the transaction; it is cleared after commit, so only one document load
        // goes to a new tab.
        boolean isNewEbook =  AppSettings.getInstance().isShouldLoadBookInNewTab();
        try {
            Fragment startFragment = null;
            int indexPosition = -1;

            // With the new-tab flag set and an empty slot index other than -1, that slot's
            // fragment is the one replaced instead of the current document.
            int emptyIndex = com.torvotro.bookshelf.utils.Utils.getEmptyFragmentIndex();
            if (isNewEbook && emptyIndex != -1) {
                startFragment = DocumentRegistry.getInstance().getDocuments().get(emptyIndex);
                indexPosition = emptyIndex;
            } else {
                //if there's a current document, remove it (ebook or audio).
                startFragment = DocumentRegistry.getInstance().getCurrentDocument();
                // indexOf gives -1 when there is no current document or it is not in the list.
                indexPosition = DocumentRegistry.getInstance().getDocuments().indexOf(startFragment);
            }

            // The outgoing fragment gets its before-hiding hook here unless it is the registry's
            // current document; setCurrentDocument below calls the hook for that one.
            if (mainActivity4.getCurrentFragment() != null) {
                if (mainActivity4.getCurrentFragment() != DocumentRegistry.getInstance().getCurrentDocument()) {
                    DocumentRegistry.getInstance().handleFragmentBeforeHiding(mainActivity4.getCurrentFragment());
                }
                ft.hide(mainActivity4.getCurrentFragment());
            }
            // NavigationBarFragment is never removed here, and an audio fragment being replaced
            // has its playback stopped first.
            if (startFragment != null && !(startFragment instanceof NavigationBarFragment)) {
                if (startFragment instanceof AudioBooksFragment) {
                    ((AudioBooksFragment) startFragment).stopIfPlaying();
                }
                ft.remove(startFragment);
            }

            // The list entry at this index is replaced by doc: slot 1 of [a, b, c] gives [a, doc,
            // c]; with indexPosition -1 and [a, b], a is dropped, giving [doc, b]; an empty list
            // just gets doc.
            int insertEbookIndex = indexPosition == -1 ? 0 : indexPosition;

            // Keeps the fragment instance across configuration changes, so the opened document is
            // not rebuilt.
            doc.setRetainInstance(true);
            ft.add(R.id.document_container, doc, docClass);
            ft.show(doc);

            if (DocumentRegistry.getInstance().getDocuments().size() > 0) {
                DocumentRegistry.getInstance().getDocuments().remove(insertEbookIndex); //remove empty EB
            }
            DocumentRegistry.getInstance().getDocuments().add(insertEbookIndex, doc);

            // Only when doc differs from the current one, this runs the reading-stop hook on the
            // old document and the reading-start hook on doc, then posts
            // EvtCurrentDocumentChanged.
            DocumentRegistry.getInstance().setCurrentDocument(doc);

        } catch (Exception e) {
            // On failure nothing is committed and the activity, flag and counter stay unchanged,
            // but any registry edits made before the failure are kept.
            e.printStackTrace();
            return;
        }
        ft.commit();
        mainActivity4.setCurrentFragment(doc);
        AppSettings.getInstance().setShouldLoadBookInNewTab(false);
        // Posted after commit so listeners see the list size that includes doc.
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
    }


    /**
     * Hide last fragment, show the new one. The last fragment is removed unless it is an ebook or audio book.
     */
    public static void showNonDocumentFragment(MainActivity4 mainActivity4, Fragment doc, String docClass) {
        FragmentTransaction ft = mainActivity4.getSupportFragmentManager().beginTransaction();

        try {
            Fragment startFragment = null;
            if (mainActivity4.getCurrentFragment() != null) {
                startFragment = mainActivity4.getCurrentFragment();
                ft.hide(mainActivity4.getCurrentFragment());
                // Ebook and audio book fragments are only hidden so they can be shown again later;
                // any other outgoing fragment is removed.
                if (!(startFragment instanceof EBookFragment) && !(startFragment instanceof AudioBooksFragment)) {
                    ft.remove(startFragment);
                }
            }
            doc.setRetainInstance(true);
            ft.add(R.id.document_container, doc, docClass);
            ft.show(doc);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The Back button reverses this transaction, re-showing the hidden fragment.
        ft.addToBackStack(null);
        ft.commit();
        mainActivity4.setCurrentFragment(doc);
        AppSettings.getInstance().setShouldLoadBookInNewTab(false);
    }


    /**
     * Hide current fragment, show new one.
     */
    public static void showNonDocumentFragment4NEW(MainActivity4 mainActivity4, Fragment doc, String docClass) {
        FragmentTransaction ft = mainActivity4.getSupportFragmentManager().beginTransaction();

        try {
            // Unlike showNonDocumentFragment, the outgoing fragment is always kept, only hidden.
            if (mainActivity4.getCurrentFragment() != null) {
                ft.hide(mainActivity4.getCurrentFragment());
            }
            doc.setRetainInstance(true);
            ft.add(R.id.document_container, doc, docClass);
            ft.show(doc);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ft.addToBackStack(null);
        ft.commit();
        mainActivity4.setCurrentFragment(doc);
        AppSettings.getInstance().setShouldLoadBookInNewTab(false);
    }

    public static void closeNonDocumentFragment(MainActivity4 mainActivity4, Fragment doc) {
        FragmentTransaction ft = mainActivity4.getSupportFragmentManager().beginTransaction();

        if (doc != null) {
            ft.remove(doc);
        }

        // Allows the removal even after the activity has saved its state, accepting that the
        // change may be lost on restore.
        ft.commitAllowingStateLoss();
    }


    public static void removeAllOpenedDocuments(MainActivity4 mainActivity4) {
        // Locks the registry's current list object; removeAllDocuments swaps in a new Vector, so
        // later callers lock a different object.
        synchronized (DocumentRegistry.getInstance().getDocuments()) {

            FragmentManager fm = mainActivity4.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            try {
                for (Fragment doc : DocumentRegistry.getInstance().getDocuments()) {
                    if (doc != null) {
                        ft.hide(doc);
                        ft.remove(doc);

                        //stop audiobooksfragment
                        if (doc instanceof AudioBooksFragment) {
                            // The close event is posted for each audio fragment before the
                            // transaction is committed.
                            EventBus.getDefault().post(new EvtCloseAudioBookFragment(((AudioBooksFragment) doc).getMediaId()));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block commits whatever was queued before any exception, then
                // executes pending transactions at once so the fragments are gone before the
                // registry and current fragment are reset.
                ft.commit();
                fm.executePendingTransactions();
                DocumentRegistry.getInstance().removeAllDocuments();
                mainActivity4.setCurrentFragment(null);
            }

        }
    }


    /**
     * Throws for unknown document classes instead of returning null, so callers must catch.
     */
    public static JSONObject getDocumentsSyncInfo(DBOpenedDocuments_v2 openedDocument, int tab) throws Exception {
        if (openedDocument.getDocumentClass().equals("EBookFragment")) {
            return EBookFragment.getOpenedDocumentSyncJSON(openedDocument, tab);
        } else if (openedDocument.getDocumentClass().equals("AudioBooksFragment")) {
            return AudioBooksFragment.getOpenedDocumentSyncJSON(openedDocument, tab);
        }
        throw new Exception("Not supported document type");
    }

    /**
     * Records built from sync JSON are stored as not resumed and without a controls view, with the
     * given tab, workspace and session.
     */
    public static void generateOpenedDocument(JSONObject jsonObject, boolean isCurrent, int tab, int workspaceID, String uniqueSessionId) {
        DBOpenedDocuments_v2 doc = new DBOpenedDocuments_v2();
        doc.setCurrent(isCurrent);
        doc.setControlsView(false);
        doc.setResumed(false);
        doc.setTab(tab);
        doc.setWorkspaceId(workspaceID);
        doc.setUniqueSessionId(uniqueSessionId);

        // optString returns an empty string when "blr" is missing, so such records fall through to
        // the ebook branch.
        if ("bookshelf:tab:audiobook".equals(jsonObject.optString("blr"))) {
            doc.setDocumentClass("AudioBooksFragment");
            doc.setDocumentData(AudioBooksFragment.getDocumentDataFromSyncJSON(jsonObject));
        } else {
            //MOST CASES!
            doc.setDocumentClass("EBookFragment");
            doc.setDocumentData(EBookFragment.getDocumentDataFromSyncJSON(jsonObject));
        }

        try {
            // Storage failures are printed and swallowed; the caller gets no signal that the
            // record was not saved.
            doc.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
