/*
 * Opens and closes the create-study-plan screen as a non-document fragment on MainActivity4. On
 * closing, the study plans controller's shown-from value decides where to return. When it is 1 and
 * the current document is an EBookFragment, that document is brought back; otherwise study tools
 * are shown. The two close methods differ only in how the document comes back: a direct
 * onDocumentPressed call, or an event asking to make it current without reloading it.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.CreateStudyPlansFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class AddStudyPlanFragmentFactory {

    /**
     * Tag under which the fragment is shown.
     */
    public static final String TAG_STUDY_PLAN = "StudyPlanTag";

    /**
     * Creates the Create Study Plan Fragment view.
     */
    public static void showAddStudyPlanFragment(MainActivity4 mainActivity) {

        CreateStudyPlansFragment newFragment = new CreateStudyPlansFragment();
        // Retained across configuration changes, so the same fragment instance survives activity
        // recreation.
        newFragment.setRetainInstance(true);

        AbstractOpenedDocumentFactory.showNonDocumentFragment(mainActivity, newFragment, TAG_STUDY_PLAN);

    }

    public static void closeFragment(MainActivity4 mainActivity, CreateStudyPlansFragment fragment) {

        // Close the study plan fragment
        AbstractOpenedDocumentFactory.closeNonDocumentFragment(mainActivity, fragment);

        // The fragment is closed first and the return target chosen after. With a current document
        // that is not an EBookFragment, nothing else is shown.
        if ( StudyPlansController.getInstance().getShownFrom() == 1 ) {
            // Make the current document visible
            if ( DocumentRegistry.getInstance().getCurrentDocument() != null ) {
                if ( DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment) {
                    ( (AbstractOpenedDocument) DocumentRegistry.getInstance().getCurrentDocument() ).onDocumentPressed();
                }
            }
        }else {
            mainActivity.showStudyToolsFromBackInDocument();
        }

    }

    public static void closeFragmentWithoutReloadingEBookFragment(MainActivity4 mainActivity, CreateStudyPlansFragment fragment) {

        AbstractOpenedDocumentFactory.closeNonDocumentFragment(mainActivity, fragment);

        if ( StudyPlansController.getInstance().getShownFrom() == 1 ) {
            // Make the current document visible
            if ( DocumentRegistry.getInstance().getCurrentDocument() != null ) {
                if ( DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment) {
                    // Posts an event carrying the current document instead of calling
                    // onDocumentPressed on it.
                    EventBus.getDefault().post(new EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument(DocumentRegistry.getInstance().getCurrentDocument()));
                }
            }
        } else {

            mainActivity.showStudyToolsFromBackInDocument();
        }
    }
}
