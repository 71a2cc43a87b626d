/*
 * Builds QuotesFragment instances, either for a given quote id or for today's quote. It passes the
 * quote id, a quote list and a from-search flag in an arguments bundle, and shows the fragment
 * through AbstractOpenedDocumentFactory under the tag 'QuotesTag'. A fragment is closed either
 * directly through closeFragment or indirectly through deleteFragment, which only posts an
 * EvtEBookDocumentClose event. closeFragment shows the study tools again unless the caller says
 * the quote came from search.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.os.Bundle;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.events.EvtEBookDocumentClose;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class QuoteFragmentFactory {

    public static final String TAG_QUOTES = "QuotesTag";

    /**
     * Shows Quote Fragment
     */
    public static void showQuotesFragment4(MainActivity4 mainActivity, final String quoteId, final ArrayList<String> listOfQuotes, boolean isFromSearch) {

        QuotesFragment fragment = new QuotesFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromSearch", isFromSearch);
        bundle.putString("quoteId", quoteId);
        bundle.putStringArrayList("list_of_quotes", listOfQuotes);
        fragment.setArguments(bundle);
        // Retaining the instance keeps the fragment object alive across configuration changes.
        fragment.setRetainInstance(true);

        // This method shows the fragment with showNonDocumentFragment4NEW, while
        // showTodaysQuoteDocument uses showNonDocumentFragment.
        AbstractOpenedDocumentFactory.showNonDocumentFragment4NEW(mainActivity, fragment, TAG_QUOTES);
    }

    /**
     * Removes the Quote Fragment being passed
     */
    static void deleteFragment(QuotesFragment mQuotesFragment) {
        EventBus.getDefault().post(new EvtEBookDocumentClose(mQuotesFragment));
    }


    /**
     * Tries the given id first, then falls back to the quote dated today. If neither exists, the
     * method returns without showing anything or logging analytics.
     */
    public static void showTodaysQuoteDocument(MainActivity4 mainActivity, String quoteId) {
        DBQuote q = null;

        if (quoteId != null) {
            q = DBQuote.findQuoteById(quoteId);
        }

        if (q == null) {
            q = DBQuote.findQuoteByDate(new Date());
        }

        if (q == null) {
            return;
        }

        QuotesFragment fragment = new QuotesFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromSearch", false);
        bundle.putString("quoteId", q.getQuoteId());
        // An empty list is passed instead of null.
        bundle.putStringArrayList("list_of_quotes", new ArrayList<String>());
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        // send analytics that quote loaded up
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEOFTHEDAY();
        AbstractOpenedDocumentFactory.showNonDocumentFragment(mainActivity, fragment, TAG_QUOTES);
    }


    /**
     * Closes Quote Fragment
     */
    static void closeFragment(MainActivity4 mainActivity, QuotesFragment frag, boolean isFromSearch) {
        AbstractOpenedDocumentFactory.closeNonDocumentFragment(mainActivity, frag);
        if (!isFromSearch) {
            mainActivity.showStudyTools();
        }
    }
}
