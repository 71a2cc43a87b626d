/*
 * Runs the quotes study tool: a QuotesViewComponent with topics, authors and sources tabs, plus
 * buttons for today's quote and for adding a quote. Static fields such as quoteId, tabToReload and
 * selectedFilter hold navigation state shared across instances. onSaveInstanceState copies the
 * sorting flag, search text, filter and tab out of the view, and onCreateView passes sorting, text
 * and filter back in. Most updates arrive over EventBus. onResume posts an EvtOpenQuotesStudyTool
 * that this fragment receives itself, and that reopens a stored quote item through the
 * EvtOpenQuoteTab handler. Sync events show progress, reload the lists or reveal the view. Tab
 * changes go through displayTab, which is skipped while the view has a task running.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.documents.quotes.AddEditQuoteDialogFragment;
import com.torvotro.bookshelf.events.EvtDeleteQuote;
import com.torvotro.bookshelf.events.EvtFavoriteQuote;
import com.torvotro.bookshelf.events.EvtOpenQuoteFragment;
import com.torvotro.bookshelf.events.EvtOpenQuoteTab;
import com.torvotro.bookshelf.events.EvtOpenQuotesStudyTool;
import com.torvotro.bookshelf.events.EvtQuoteFilter;
import com.torvotro.bookshelf.events.EvtQuoteInfoChanged;
import com.torvotro.bookshelf.events.EvtQuotesProgressChange;
import com.torvotro.bookshelf.events.EvtQuotesSyncComplete;
import com.torvotro.bookshelf.events.EvtRestoreStudyToolsState;
import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtRefreshQuotesDB;
import com.torvotro.bookshelf.events.v4.EvtShowQuotesView;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.quotes.QuotesViewComponent;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class QuotesStudyToolFragment4 extends BaseStudytoolsNavigationFragment {
    public static final String TAG = "QuotesStudyToolFragment4";

    /**
     * Tab ids run from 1 to 3. tabToReload also uses -1, meaning no tab is chosen yet; the
     * sync-complete handler resolves it from QuotesVaultStudyToolsFragment.selectedTab.
     */
    public static final int TOPICS_TAB = 1;
    public static final int AUTHORS_TAB = 2;
    public static final int SOURCES_TAB = 3;

    static int selectedFilter;
    /**
     * -1 means no topic, author or source item is stored to reopen. displayTab resets it to -1
     * whenever it actually changes the tab.
     */
    public static int quoteId = -1;
    public static int quotesTab = TOPICS_TAB;
    public static int tabToReload = TOPICS_TAB;
    public static boolean isViewCalledFromAttribute;
    private QuotesViewComponent quotesView;
    private RelativeLayout rlNoQuotes;
    /**
     * Holds the highest percentage reported during the current sync. It is reset to 0 when the
     * sync completes, so the next sync counts from the start.
     */
    private int maxSyncProgress = 0;
    boolean sortingOn = false;
    String sortingText = "";

    public static QuotesStudyToolFragment4 newInstance() {
        QuotesStudyToolFragment4 f = new QuotesStudyToolFragment4();
        // Because the instance is retained, the sortingOn and sortingText fields survive rotation
        // and reach setProperties in the next onCreateView.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_quotes_study_tools, container, false);

        quotesView = (QuotesViewComponent) v.findViewById(R.id.quotesView);
        quotesView.setProperties(getActivity(), sortingOn, sortingText, selectedFilter);
        rlNoQuotes = (RelativeLayout) v.findViewById(R.id.rlNoQuotes);
        // The empty-state panel appears only when the device is offline and the database holds no
        // quotes. For example, offline with 0 quotes shows rlNoQuotes and hides the list, while
        // online with 0 quotes leaves the layout as inflated.
        if (Server.getInstance().isOnline() || DBQuote.findQuotesCount() > 0) {
        } else {
            rlNoQuotes.setVisibility(View.VISIBLE);
            quotesView.setVisibility(View.GONE);
        }

        v.findViewById(R.id.rl_todays_quote).setOnClickListener(clickOpenTodaysQuote);
        v.findViewById(R.id.rl_add_a_quote).setOnClickListener(clickAddQuote);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // State is copied into fields, not into outState. The next onCreateView feeds it back into
        // the view.
        if (quotesView != null) {
            sortingOn = quotesView.sortingOn;
            sortingText = quotesView.etQuotesSearch.getText().toString();
            selectedFilter = quotesView.selectedFilterType;
            tabToReload = quotesView.tabToShow;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clear the cached lists of quotesView once the fragment is hidden.
        if (hidden) {
            // We can't be sure which of these lists has been filled,
            // so we clear all of them.
            if (quotesView.quoteAuthors != null) {
                quotesView.quoteAuthors.clear();
            }

            if (quotesView.quoteTopics != null) {
                quotesView.quoteTopics.clear();
            }

            if (quotesView.quoteSources != null) {
                quotesView.quoteSources.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration must come before the post below, or this fragment would miss its own
        // EvtOpenQuotesStudyTool event.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        boolean _sortingOn = false;
        if (quotesView != null)
            _sortingOn = this.quotesView.sortingOn;
        this.quotesView.handleQuoteViewConfigurationChange();
        // The sorting flag read above is sent with quoteId and quotesTab. The event comes back
        // through onEventMainThread(EvtOpenQuotesStudyTool), which acts only when the stored id is
        // not -1.
        EventBus.getDefault().post(new EvtOpenQuotesStudyTool(quoteId, quotesTab,
                false, false, _sortingOn));

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private View.OnClickListener clickOpenTodaysQuote = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Looks up the quote for today's date. If there is none, the click does nothing and no
            // analytics event is logged.
            DBQuote quote = DBQuote.findQuoteByDate(new Date());
            if (quote != null) {
                EventBus.getDefault().post(new EvtOpenQuoteFragment(quote, new ArrayList<>(), false));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEOFTHEDAY();
            }
        }
    };

    private View.OnClickListener clickAddQuote = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the add/edit dialog with all four data arguments null.
            AddEditQuoteDialogFragment.newInstance(getActivity(), null, null,
                    null, null).show(getFragmentManager(), "QuoteDialog");
        }
    };

    public void onEventMainThread(EvtQuotesSyncComplete event) {
        maxSyncProgress = 0;
        // Only the response "reload" is handled as success. Any other response shows a toast and
        // still reveals the list in place of the empty-state panel.
        if (event.response.equals("reload")) {

            // A -1 left by activate*Tab is resolved from the vault's selected button. If no button
            // id matches, it stays -1 and is passed to tabToShow as -1.
            if (tabToReload == -1) {
                if (QuotesVaultStudyToolsFragment.selectedTab == R.id.btnTopics) {
                    tabToReload = TOPICS_TAB;
                } else if (QuotesVaultStudyToolsFragment.selectedTab == R.id.btnAuthors) {
                    tabToReload = AUTHORS_TAB;
                } else if (QuotesVaultStudyToolsFragment.selectedTab == R.id.btnSources) {
                    tabToReload = SOURCES_TAB;
                }
            }
            quotesView.reloadWithoutSwitchingTabs();
            quotesView.tabToShow = tabToReload;
            quotesView.tvSyncProgress.setText(getResources().getString(R.string.
                    loading_data));
        } else {
            Toast.makeText(BookshelfApp.getAppContext(), R.string.unable_to_sync_quotes, Toast.LENGTH_LONG).show();

            rlNoQuotes.setVisibility(View.GONE);
            quotesView.setVisibility(View.VISIBLE);
        }

    }

    public void onEventMainThread(EvtRefreshQuotesDB event) {
        quotesView.rlSyncProgress.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(EvtShowQuotesView event) {
        quotesView.rlSyncProgress.setVisibility(View.GONE);
        rlNoQuotes.setVisibility(View.GONE);
        quotesView.setVisibility(View.VISIBLE);
    }

    public void onEvent(EvtFavoriteQuote event) {
        quotesView.updateQuotesListFavorite(event.quoteId);
    }

    public void onEvent(EvtQuotesProgressChange event) {
        // Progress only moves forward. Events of 10, 40 and 30 show 10, then 40, and the 30 is
        // ignored. The text is built as label, a space, the number, then the percent string with
        // no space between them.
        if (event.progress > maxSyncProgress) {
            maxSyncProgress = event.progress;
            quotesView.rlSyncProgress.setVisibility(View.VISIBLE);
            quotesView.tvSyncProgress.setText(MessageFormat.format("{0} {1}{2}", getActivity().getString(R.string.syncing_quotes_text_one), maxSyncProgress, getActivity().getString(R.string.percent_complete)));
        }
        // The first progress event also swaps the empty-state panel for the list.
        if (quotesView.getVisibility() != View.VISIBLE) {
            rlNoQuotes.setVisibility(View.GONE);
            quotesView.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(EvtOpenQuoteTab event) {
        // With a stored quote id, that item is opened in the given tab. Sorting can be turned on
        // here but is never turned off. Without a stored id, only the tab changes, with no
        // animation.
        tabToReload = event.tab;
        if (quoteId != -1) {
            if (event.shouldSwitchsortingOn) {
                quotesView.sortingOn = true;
            }
            quotesView.openQuotesForId(quoteId, tabToReload);
        } else {
            quotesView.setTabToShow(tabToReload, false);
        }
        // The empty-state panel is hidden only when the device is online and quotes exist.
        // Otherwise the visibility is left as it was.
        if (Server.getInstance().isOnline() && DBQuote.findQuotesCount() > 0) {
            rlNoQuotes.setVisibility(View.GONE);
            quotesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reopens the stored topic, author or source (event.id) in its tab. With no stored id (-1) the
     * tab on show stays as it is.
     */
    public void onEventMainThread(EvtOpenQuotesStudyTool event) {
        if (event.id != -1) {
            quoteId = event.id;
            onEventMainThread(new EvtOpenQuoteTab(event.tab, event.turnOnSorting));
        }
    }

    public void onEventMainThread(EvtQuoteFilter event) {
        quotesView.setFilter(event.chosenFilter);
    }

    public void onEvent(EvtRestoreStudyToolsState event) {
        quotesView.restoreSessionData();
    }

    public void onEventMainThread(EvtQuoteInfoChanged event) {
        quotesView.reloadWithoutSwitchingTabs();
    }

    public void onEventMainThread(EvtDeleteQuote event) {
        quotesView.reloadWithoutSwitchingTabs();
    }

    /**
     * The early return leaves tabToReload unchanged, so a -1 set by activate*Tab stays until the
     * sync-complete handler resolves it. sortingOn is cleared even when the tab does not change.
     */
    private void displayTab(int tabId, boolean animate) {
        // Check to make sure the current task
        // finishes before changing tabs
        if (quotesView == null || quotesView.isTaskActive) {
            return;
        }
        quotesView.sortingOn = false;
        switch (tabId) {
            case TOPICS_TAB:
                // The switch happens only if the tab differs from tabToReload. activate*Tab sets
                // -1 first, so those calls always switch; for example activateAuthorsTab gives -1
                // != 2, which switches. Clearing quoteId stops the next resume from reopening the
                // old item.
                if (tabToReload != TOPICS_TAB) {
                    tabToReload = TOPICS_TAB;
                    quotesView.setTabToShow(TOPICS_TAB, animate);
                    quotesView.initSearchEditText(TOPICS_TAB);
                    quoteId = -1;
                }
                break;
            case AUTHORS_TAB:
                if (tabToReload != AUTHORS_TAB) {
                    tabToReload = AUTHORS_TAB;
                    quotesView.setTabToShow(AUTHORS_TAB, animate);
                    quotesView.initSearchEditText(AUTHORS_TAB);
                    quoteId = -1;
                }
                break;
            case SOURCES_TAB:
                if (tabToReload != SOURCES_TAB) {
                    tabToReload = SOURCES_TAB;
                    quotesView.setTabToShow(SOURCES_TAB, animate);
                    quotesView.initSearchEditText(SOURCES_TAB);
                    quoteId = -1;
                }
                break;

        }

    }

    public void activateTopicsTab(boolean animate) {
        // Setting -1 forces displayTab past its same-tab check.
        tabToReload = -1;
        displayTab(TOPICS_TAB, animate);
    }

    public void activateAuthorsTab(boolean animate) {
        tabToReload = -1;
        displayTab(AUTHORS_TAB, animate);
    }

    public void activateSourcesTab(boolean animate) {
        tabToReload = -1;
        displayTab(SOURCES_TAB, animate);
    }

    public QuotesViewComponent getQuotesView() {
        return quotesView;
    }

    @Override
    public void onBackButtonPressed() {
        // On tablets back always closes the app. On phones it first leaves the view's second page
        // and closes only from the first page.
        if (AppSettings.getInstance().isTablet()) {
            EventBus.getDefault().post(new EvtCloseApp());

        } else {
            if (quotesView.isOnSecondPageShown()) {
                quotesView.onBackPressed();

            } else {
                EventBus.getDefault().post(new EvtCloseApp());
            }
        }
    }

    /**
     * Left empty; hasFilters returns false for this screen.
     */
    @Override
    public void onFiltersClicked(View v) {
    }

    @Override
    public boolean hasShoppingCartIcon() {
        return false;
    }

    @Override
    public boolean hasWishListIcon() {
        return false;
    }

    @Override
    public String getDocumentClass() {
        return "QuotesStudyToolFragment4";
    }

    @Override
    public int getNavigationFragmentName() {
        return 0;
    }

    @Override
    public boolean hasFilters() {
        return false;
    }
}
