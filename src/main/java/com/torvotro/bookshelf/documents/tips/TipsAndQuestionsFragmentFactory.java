/*
 * Opens and closes the tips-and-questions fragment as a non-document fragment through
 * AbstractOpenedDocumentFactory. Opening stores the question id under
 * TipsAndQuestionsFragment.QUESTION_ID, the key the fragment reads back. Closing removes the
 * fragment and then posts EvtShowStudyTools on the default EventBus.
 */
package com.torvotro.bookshelf.documents.tips;

import android.os.Bundle;

import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class TipsAndQuestionsFragmentFactory {

    public static final String TAG_TIPS_AND_QUESTIONS = "tipsAndQuestions";

    public static void showTipsAndQuestionsFragment(MainActivity4 mainActivity, int questionId) {
        TipsAndQuestionsFragment fragment = new TipsAndQuestionsFragment();
        Bundle sentBundle = new Bundle();
        sentBundle.putInt(TipsAndQuestionsFragment.QUESTION_ID, questionId);
        fragment.setArguments(sentBundle);
        // Keeps the same fragment instance, with its arguments, across configuration changes.
        fragment.setRetainInstance(true);
        
        // The tag constant identifies this fragment to the shared show helper.
        AbstractOpenedDocumentFactory.showNonDocumentFragment(mainActivity, fragment, TipsAndQuestionsFragmentFactory.TAG_TIPS_AND_QUESTIONS);
    }

    public static void closeTipsAndQuestionsFragment(MainActivity4 mainActivity,
            TipsAndQuestionsFragment tipsAndQuestionsFragment) {
        AbstractOpenedDocumentFactory.closeNonDocumentFragment(mainActivity, tipsAndQuestionsFragment);
        // Posted only after the close call returns.
        EventBus.getDefault().post(new EvtShowStudyTools());
    }

}
