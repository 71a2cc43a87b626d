package com.torvotro.bookshelf.documents;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps track of the documents/fragments opened within MainActivity.
 */
public class DocumentRegistry {

    /**
     * Lazily created single instance, shared by all callers.
     */
    private static DocumentRegistry mInstance;

    public static DocumentRegistry getInstance() {
        if (mInstance == null) {
            mInstance = new DocumentRegistry();
        }
        return mInstance;
    }

    private Vector<Fragment> mDocuments;
    private Fragment mCurrentDocument;

    private DocumentRegistry() {
        resetAll();
    }

    public class EvtCurrentDocumentChanged {
        private Fragment newCurrentDocument;

        public EvtCurrentDocumentChanged(final Fragment newCurrentDocument) {
            this.newCurrentDocument = newCurrentDocument;
        }

        public Fragment getNewCurrentDocument() {
            return newCurrentDocument;
        }
    }

    /**
     * The added document always becomes current, but no change event is posted and no study plan
     * hooks run.
     */
    public void addDocument(final Fragment doc) {
        mDocuments.add(doc);
        mCurrentDocument = doc;
    }

    public void replaceCurrentDocument(final Fragment doc) {
        if (mCurrentDocument == null) {
            addDocument(doc);
        } else {
            // The current document must be in the list. The new document takes over its position.
            final int ix = mDocuments.indexOf(mCurrentDocument);
            mDocuments.remove(ix);
            mDocuments.insertElementAt(doc, ix);
            mCurrentDocument = doc;
        }
    }

    /**
     * Get the Fragment currently being shown.
     */
    public Fragment getCurrentDocument() {
        return mCurrentDocument;
    }

    /**
     * List of the opened document fragments.
     */
    public Vector<Fragment> getDocuments() {
        // Returns the live list, not a copy, so changes made by callers change the registry.
        return mDocuments;
    }

    /**
     * If you ever need the number.
     *
     * @return The number of open documents.
     */
    public int getDocumentCount() {
        return mDocuments.size();
    }

    /**
     * Returns true if the current document is an EBook.
     *
     * @return True if the current document is an EBook.
     */
    public boolean isCurrentDocumentEBook() {
        // Exact class match: a subclass of EBookFragment counts as not an ebook.
        if (mCurrentDocument == null) {
            return false;
        } else {
            return mCurrentDocument.getClass().equals(EBookFragment.class);
        }
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must null-check.
     */
    public List<AudioBooksFragment> getOpenAudioFragmentsForMediaId(int mediaId) {
        List<AudioBooksFragment> audioBookFragmentsForGivenMediaId = null;
        for(Fragment doc : mDocuments){
            if(doc instanceof AudioBooksFragment) {
                AudioBooksFragment audioBooksFragment = ((AudioBooksFragment) doc);
                if (audioBooksFragment.getMediaId() == mediaId) {
                    if(audioBookFragmentsForGivenMediaId == null) audioBookFragmentsForGivenMediaId = new ArrayList<>();
                    audioBookFragmentsForGivenMediaId.add(audioBooksFragment);
                }
            }
        }
        return audioBookFragmentsForGivenMediaId;
    }

    /**
     * Returns null when no ebook is open, never an empty list.
     */
    public List<EBookFragment> getAllDocumentsWithClassEBookFragment() {
        List<EBookFragment> ebookFragments = null;
        for (Fragment doc : mDocuments) {
            if (doc instanceof EBookFragment) {
                if (ebookFragments == null) ebookFragments = new ArrayList<>();
                ebookFragments.add((EBookFragment) doc);
            }
        }
        return ebookFragments;
    }

    /**
     * Returns the opened ebook fragments showing the given book, or null if there are none.
     */
    public List<EBookFragment> getAllDocumentsWithClassEBookFragmentForGivenBookId(int bookId) {
        List<EBookFragment> ebookFragments =  getAllDocumentsWithClassEBookFragment();
        if (ebookFragments == null) {
            return ebookFragments;
        }
        List<EBookFragment> ebookFragmentsForGivenBookId = null;
        for (EBookFragment ebookFragment : ebookFragments) {
            if (ebookFragment != null && ebookFragment.getFragmentBookId() == bookId) {
                if (ebookFragmentsForGivenBookId == null) ebookFragmentsForGivenBookId = new ArrayList<>();
                ebookFragmentsForGivenBookId.add(ebookFragment);
            }
        }
        return ebookFragmentsForGivenBookId;
    }


    /**
     * Returns the document at the given index if it is an EBookFragment, else null.
     */
    public EBookFragment getAsEbookFragment(int i) {
        // Uses an exact class match, so a subclass yields null. An index outside the list throws.
        return getInstance().getDocuments().get(i).getClass().equals(EBookFragment.class) ? ((EBookFragment)getInstance().getDocuments().get(i)) : null;
    }

    /**
     * Set the fragment currently being shown.
     */
    public void setCurrentDocument(final Fragment doc) {
        // Setting the same document again does nothing: no hooks run and no event is posted.
        if (mCurrentDocument != doc) {  //AS LONG AS it's a new Doc, else we could get 2 similar fragments in docs vector.
            // Study plan reading is finished for the outgoing book before it is started for the
            // incoming one. A null doc on either side skips that side.
            handleFragmentBeforeHiding(mCurrentDocument);
            mCurrentDocument = doc;
            handleFragmentAfterShowing(mCurrentDocument);
            EventBus.getDefault().post(new EvtCurrentDocumentChanged(doc));
        }
    }

    /**
     * Removes all documents in the datastructure and the currently shown document.
     */
    public void removeAllDocuments() {
        resetAll();

    }

    /**
     * Replaces the list rather than clearing it, so a reference taken earlier from getDocuments()
     * keeps its old contents.
     */
    private void resetAll() {
        mDocuments = new Vector<Fragment>();
        mCurrentDocument = null;
    }


    /**
     * Look through the registry for an already opened Ebook fragment
     *
     * @param bid - BookID of an ebook to inspect for opened state.
     * @return True if the book is currently opened in the registry.
     */
    public boolean isEbookOpened(final int bid) {
        for (Fragment f : mDocuments) {
            if (f instanceof EBookFragment) {
                EBookFragment efrag = (EBookFragment) f;
                // Matches either the loaded book or the resumed book, so a book counts as open
                // while it is still being resumed.
                boolean openereg = efrag.mBook != null && efrag.mBook.getBookID() == bid;
                boolean openedres = efrag.mBookResumed != null && efrag.mBookResumed.getBookID() == bid;
                if (openereg || openedres) {
                    return true;
                }
            }
        }
        return false;
    }

    public void handleFragmentBeforeHiding(Fragment f) {

        // Only ebooks with a loaded book have study plans to finish. Other fragments and null are
        // ignored.
        if (f instanceof EBookFragment && ((EBookFragment) f).mBook != null) {
            ((EBookFragment) f).getController().getStudyPlanControllerOrCreateIfNull().finishReadingForAllWeeklyStudyPlansForOpenBook();
        }
    }


    public void handleFragmentAfterShowing(Fragment f) {

        if (f instanceof EBookFragment && ((EBookFragment) f).mBook != null) {
            ((EBookFragment) f).getController().getStudyPlanControllerOrCreateIfNull().startReadingForAllWeeklyStudyPlansForOpenBook();
        }
    }

}
