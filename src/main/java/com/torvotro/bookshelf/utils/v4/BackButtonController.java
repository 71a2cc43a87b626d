/*
 * Routes a back press on the main activity to whichever overlay screen is showing and closes it
 * through that screen's own handler. If no overlay is showing, it posts a back-press event on the
 * default EventBus for other listeners. Each candidate fragment is looked up by tag and checked
 * for visibility in a fixed priority order, and only the first match acts.
 */
package com.torvotro.bookshelf.utils.v4;

import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.messages.MessageFragment;
import com.torvotro.bookshelf.documents.quotes.QuotesFragment;
import com.torvotro.bookshelf.documents.tips.TipsAndQuestionsFragment;
import com.torvotro.bookshelf.events.v4.EvtBackButtonPressed;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.CreateStudyPlansFragment;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class BackButtonController {

    public static void backButtonHandler(MainActivity4 activity) {
        // Each tag must belong to a fragment of the cast type, or the cast throws
        // ClassCastException; a missing tag gives null, and the null checks below skip it.
        MessageFragment messageFragment = (MessageFragment) activity
                .getSupportFragmentManager().findFragmentByTag("Message");
        QuotesFragment quotesFragment = (QuotesFragment) activity
                .getSupportFragmentManager().findFragmentByTag("QuotesTag");
        SearchFragment searchFragment = (SearchFragment) activity
                .getSupportFragmentManager().findFragmentByTag("SearchFragment");
        TipsAndQuestionsFragment tipsAndQuestionsFragment = (TipsAndQuestionsFragment) activity
                .getSupportFragmentManager().findFragmentByTag("tipsAndQuestions");

        CreateStudyPlansFragment studyPlanFragment = (CreateStudyPlansFragment) activity
                .getSupportFragmentManager().findFragmentByTag("StudyPlanTag");
        // The document stays null unless the registry's current document is an
        // AbstractOpenedDocument, so null or any other type skips its branch.
        AbstractOpenedDocument openedDocument = null;
        if (DocumentRegistry.getInstance().getCurrentDocument() instanceof AbstractOpenedDocument) {
            openedDocument = (AbstractOpenedDocument) DocumentRegistry
                    .getInstance().getCurrentDocument();
        }
        // The branch order sets the priority: if a message and a quotes fragment are both visible,
        // only the message one closes, and a visible document is handled before search.
        if (messageFragment != null && messageFragment.isVisible()) {
            messageFragment.onCloseButtonPressed();
        } else if (quotesFragment != null && quotesFragment.isVisible()) {
            quotesFragment.onCloseClicked();
        } else if (tipsAndQuestionsFragment != null && tipsAndQuestionsFragment.isVisible()) {
            tipsAndQuestionsFragment.onCloseButtonPressed();
        } else if (openedDocument != null && openedDocument.isVisible()) {
            // For an open document, back goes to its study tools button handler rather than to a
            // close method.
            openedDocument.onStudyToolsButtonClicked();

        } else if (searchFragment != null && searchFragment.isVisible()) {
            searchFragment.onBackPressed();
        } else if (studyPlanFragment != null && studyPlanFragment.isVisible()) {
            studyPlanFragment.onClosedPressed();
        } else {
            // Reached when no tagged fragment is both present and visible.
            EventBus.getDefault().post(new EvtBackButtonPressed());
        }

    }

}
