/*
 * Creates, shows, hides and restores e-book fragments in the activity's document container,
 * keeping the DocumentRegistry list, the registry's current document and the activity's current
 * fragment in step. Most paths begin a FragmentManager transaction, add or show an EBookFragment
 * tagged "EBook" and kept across configuration changes with setRetainInstance, register it, and
 * then commit. Paths that open a document post the registry's document count on the EventBus so
 * the open-documents counter can refresh. Scripture books find documents by identifier and other
 * books by href.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class EBookFragmentFactory {

    /**
     * Looks up the document, shows a new fragment through AbstractOpenedDocumentFactory and then
     * loads the document into it. When makeCurrent is true, an event asks listeners to make this
     * fragment current.
     */
    public static EBookFragment loadSingleEbookDocumentFromLibraryOrInfoPage4(int p_bookID, String p_documentIdentifier, boolean makeCurrent, MainActivity4 activity) {
        //create a new e-book fragment and load the document into it
        DBDocument doc = findDocumentForLoad(p_bookID, p_documentIdentifier);
        EBookFragment eBookFragment = EBookFragment.newInstance();
        AbstractOpenedDocumentFactory.showFragment4(activity, eBookFragment, "EBook");
        eBookFragment.setRetainInstance(true);
        eBookFragment.resetHistory();
        // getView returns null before the fragment's view has been created, and in that case the
        // bring-to-front step is skipped.
        final View view = eBookFragment.getView();
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                view.bringToFront();
            }
        }
        eBookFragment.controller.loadDocumentFromLibraryOrInfoPage(doc, false);
        if(makeCurrent)
            EventBus.getDefault().post(new EvtEBookDocumentMakeCurrent(eBookFragment));
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        return eBookFragment;
    }

    //Creates an Ebook fragment invisible
    public static EBookFragment createEmptyEbookFragment(int p_bookID, String p_documentIdentifier, String p_initialBLR,
                                                        MainActivity4 activity, int p_scrollOffsetAfterLoad) {
        ///Load a saved document
        DBBook book = DBBook.findBookByBookID(p_bookID);
        // This uses the same lookup rule as findDocumentForLoad, written inline.
        DBDocument doc = null;
        if (p_bookID == DBBook.SCRIPTURES_ID_EN){
            doc = DBDocument.findDocumentByIdentifierInBook(p_bookID, p_documentIdentifier);
        }else{
            doc = DBDocument.findDocumentByHRefInBook(p_bookID, p_documentIdentifier);
        }
        //create new fragment for saved or resumed document
        FragmentManager fragMgr = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        EBookFragment frag =  EBookFragment.newInstance();
        frag.setRetainInstance(true);
        // The fragment is added and hidden in one transaction, so it sits in the container and the
        // registry but is not visible.
        transaction.add(R.id.document_container, frag, "EBook");
        DocumentRegistry.getInstance().addDocument(frag);
        transaction.hide(frag);
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change can be lost if that state is later restored.
        transaction.commitAllowingStateLoss();
        // This runs the commit now, so the fragment is attached before the lines below set its
        // fields.
        fragMgr.executePendingTransactions();
        // The registry's current document stays the activity's visible fragment, not this hidden
        // one.
        DocumentRegistry.getInstance().setCurrentDocument(activity.getCurrentFragment());
        // Nothing is loaded here; the fragment only keeps the book, document, starting BLR and
        // scroll offset.
        frag.mBookResumed = book;
        frag.mDocumentResumed = doc;
        frag.setInitialBLR(p_initialBLR);
        frag.setmScrollOffsetAFterLoad(p_scrollOffsetAfterLoad);
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        return frag;
    }

    /**
     * Only SCRIPTURES_ID_EN is searched by identifier. Any other book id, for example one that
     * differs from that constant, sends p_documentIdentifier to findDocumentByHRefInBook.
     */
    public static DBDocument findDocumentForLoad(int p_bookID, String p_documentIdentifier){
        if (p_bookID == DBBook.SCRIPTURES_ID_EN){
            return DBDocument.findDocumentByIdentifierInBook(p_bookID, p_documentIdentifier);
        }else{
            return DBDocument.findDocumentByHRefInBook(p_bookID, p_documentIdentifier);
        }
    }


    /**
     * Reuses the fragment found under the "EBook" tag, or creates one if none is found.
     */
    public static Fragment createNewFragment(MainActivity4 activity) {
        FragmentManager fragMgr = activity.getSupportFragmentManager();
        Fragment ebookFrag = fragMgr.findFragmentByTag("EBook");

        // The transaction is skipped when the tagged fragment is already current. A null current
        // fragment always enters the block.
        if (activity.getCurrentFragment() == null || ebookFrag != activity.getCurrentFragment()){
            FragmentTransaction transaction = fragMgr.beginTransaction();
            if (activity.getCurrentFragment() != null)
                transaction.hide(activity.getCurrentFragment());
            if (ebookFrag == null) {
                ebookFrag = EBookFragment.newInstance();
                ebookFrag.setRetainInstance(true);
                transaction.add(R.id.document_container, ebookFrag, "EBook");
                DocumentRegistry.getInstance().addDocument(ebookFrag);
            }else {
                transaction.show(ebookFrag);
            }
            // commit, unlike the commitAllowingStateLoss paths, throws if it is called after the
            // activity has saved its state.
            transaction.commit();
            // commit is asynchronous, so the current fragment is recorded before the transaction
            // has run.
            activity.setCurrentFragment(ebookFrag);
            DocumentRegistry.getInstance().setCurrentDocument(ebookFrag);
        }
        return ebookFrag;
    }

    /**
     * Always creates a new fragment, and hides the current one in a separate transaction.
     */
    public static Fragment createEBookFragmentInstaceFromSearchScripureLinkSuggestion(MainActivity4 activity) {
        EBookFragment eBookFragment;

        FragmentManager fragMgr = activity.getSupportFragmentManager();

        if(activity.getCurrentFragment() !=  null)
            fragMgr.beginTransaction().hide(activity.getCurrentFragment()).commit();

        //recreate the ebook
        eBookFragment = EBookFragment.newInstance();
        eBookFragment.setRetainInstance(true);
        fragMgr.beginTransaction().add(R.id.document_container, eBookFragment, "EBook").commit();
        //present ebook fragment
        if (DocumentRegistry.getInstance().getDocumentCount() >= BookshelfApp.MAX_OPEN_DOCUMENTS_COUNT) {
            DocumentRegistry.getInstance().replaceCurrentDocument(eBookFragment);
        } else {
            DocumentRegistry.getInstance().addDocument(eBookFragment);
        }
        activity.setCurrentFragment(eBookFragment);
        DocumentRegistry.getInstance().setCurrentDocument(eBookFragment);
        return eBookFragment;
    }

    /**
     * When the registry already holds MAX_OPEN_DOCUMENTS_COUNT documents, this shows a short toast
     * and opens nothing.
     */
    static void loadDocumentInNewTab4(DBDocument document, MainActivity4 activity, String[] finalVersesParts) {
        if (DocumentRegistry.getInstance().getDocumentCount() >= BookshelfApp.MAX_OPEN_DOCUMENTS_COUNT){
            Toast.makeText(activity, R.string.open_books_limit_text, Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentManager fragMgr = activity.getSupportFragmentManager();
        EBookFragment eBookFragment;
        FragmentTransaction transaction = fragMgr.beginTransaction();
        if (activity.getCurrentFragment() != null) {
            transaction.hide(activity.getCurrentFragment());
        }
            newfetchTab:{
                // A return of -1 means there is no empty tab. Any other index reuses and shows the
                // registry's document at that index, and the cast throws if that entry is not an
                // EBookFragment.
                int emptyTabIndex = Utils.getEmptyFragmentIndex();
                if (emptyTabIndex != -1) {
                    eBookFragment = (EBookFragment) DocumentRegistry.getInstance().getDocuments().get(emptyTabIndex);
                    DocumentRegistry.getInstance().setCurrentDocument(eBookFragment);
                    transaction.show(eBookFragment);
                } else {
                    eBookFragment = EBookFragment.newInstance();
                    eBookFragment.setRetainInstance(true);
                    transaction.add(R.id.document_container, eBookFragment, "EBook");
                    DocumentRegistry.getInstance().addDocument(eBookFragment);
                }
            }


        transaction.commitAllowingStateLoss();
        // This runs the transaction at once, so the fragment is attached before its controller
        // loads the document.
        fragMgr.executePendingTransactions();


        DocumentRegistry.getInstance().setCurrentDocument(eBookFragment);
        activity.setCurrentFragment(eBookFragment);
        // A non-null verse array sets mGotoVerse, and postLoad then goes to those verses. A null
        // array clears any earlier request left on a reused tab.
        if (finalVersesParts != null){
            eBookFragment.mGotoVerse = true;
            eBookFragment.finalVersesParts = finalVersesParts;
        }else {
            eBookFragment.mGotoVerse = false;
        }
        eBookFragment.controller.loadDocument(document);
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
    }

    /**
     * Rebuilds one saved fragment from JSON. It is added hidden unless it is the current document,
     * and onRestoreFinished, if given, runs synchronously at the end.
     */
    public static void restoreEbookFragment(MainActivity4 activity, JSONObject info, boolean isCurrentDoc, Runnable onRestoreFinished){
        FragmentManager fragMgr = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        final EBookFragment eBookFragment = EBookFragment.newInstance();
        eBookFragment.setRetainInstance(true);
        transaction.add(R.id.document_container, eBookFragment, "EBook");
        DocumentRegistry.getInstance().addDocument( eBookFragment);
        if (!isCurrentDoc) {
            transaction.hide(eBookFragment);
        }else {
            transaction.show(eBookFragment);
        }
        transaction.commitAllowingStateLoss();
        // The commit above is asynchronous, so restoreFragmentData runs before the transaction
        // executes.
        eBookFragment.restoreFragmentData(info);
        if (isCurrentDoc){
            activity.setCurrentFragment(eBookFragment);
            // Only the current document is prepared from its resumed data; the others keep only
            // the restored fields.
            eBookFragment.prepareFromResumed();
            DocumentRegistry.getInstance().setCurrentDocument(eBookFragment);
        }
        if (onRestoreFinished != null)
            onRestoreFinished.run();
    }

    /**
     * Despite its name, this always creates a new fragment by delegating.
     */
    public static Fragment getEBookFragmentOrCreateNewForScriptureLinkSuggestion(MainActivity4 activity) {
        return EBookFragmentFactory.createEBookFragmentInstaceFromSearchScripureLinkSuggestion(activity);
    }

    /**
     * Only hides the fragment; it stays added and registered.
     */
    public static void hideEbookFragment(MainActivity4 activity, Fragment ebookFrag){
        activity.getSupportFragmentManager().beginTransaction().hide(ebookFrag).commit();
    }
}
