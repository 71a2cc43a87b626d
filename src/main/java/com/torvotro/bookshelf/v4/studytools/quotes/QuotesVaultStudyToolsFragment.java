/*
 * Hosts the quotes screen: a three-button header (topics, authors, sources) sits above a child
 * QuotesStudyToolFragment4 in a container, and each selection reaches the child's activate*Tab
 * methods after a 200 ms delay. The chosen tab is kept in the static selectedTab as a button id,
 * and selectCorrectQuoteTab reapplies it at the end of onCreateView. An optional
 * EvtOpenQuotesTabFragment given to newInstance is applied once in onViewCreated. Applying it
 * writes the quote id and tab number into static fields of the child before a button is checked.
 * The filters action opens a QuoteFilterPopup seeded with the child's current filter type, guarded
 * by a showing-popup flag in AppSettings.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.events.v4.EvtOpenQuotesTabFragment;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.quotes.QuoteFilterPopup;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class QuotesVaultStudyToolsFragment extends BaseStudytoolsNavigationFragment {
    public static final String TAG = QuotesVaultStudyToolsFragment.class.getSimpleName();
    /**
     * Holds R.id.btnTopics, R.id.btnAuthors or R.id.btnSources, or -1 when nothing was chosen,
     * which selectCorrectQuoteTab treats as topics; being static, it outlives each fragment
     * instance.
     */
    public static int selectedTab = -1;
    private RadioButton btnTopics;
    private RadioButton btnAuthors;
    private RadioButton btnSources;
    private QuoteFilterPopup quoteFilterPopup;
    private EvtOpenQuotesTabFragment evtOpenQuotesTabFragment;
    private QuotesStudyToolFragment4 quotes;
    private int topicsClickedTimes = 0; // counter for the "topics" button, needed for validation

    /**
     * A null event leaves the field unset, so onViewCreated skips it and the tab comes from
     * selectedTab alone.
     */
    public static QuotesVaultStudyToolsFragment newInstance(EvtOpenQuotesTabFragment evtOpenQuotesTabFragment) {
        QuotesVaultStudyToolsFragment quotesVaultFragment = new QuotesVaultStudyToolsFragment();
        if (evtOpenQuotesTabFragment != null) {
            quotesVaultFragment.evtOpenQuotesTabFragment = evtOpenQuotesTabFragment;
        }
        // this will preserve the fragment state during orientation changes
        quotesVaultFragment.setRetainInstance(true);
        return quotesVaultFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_fragment_quotes_vault, container, false);
        // reuse an already opened quotes fragment instead of opening a second one
        Fragment f = openExistingFragmentInContainer(this, QuotesStudyToolFragment4.TAG, R.id.selected_quotes_vault_fragment);
        if (f == null) {
            // switch to the quotes fragment
            quotes = QuotesStudyToolFragment4.newInstance();
            // Clears any tab number an earlier onOpenQuoteTabFragment call left in the child's
            // static tabToReload before the new child is shown.
            QuotesStudyToolFragment4.tabToReload = -1;
            openNewFragmentInContainer(this, quotes, QuotesStudyToolFragment4.TAG, R.id.selected_quotes_vault_fragment);
        } else {
            quotes = (QuotesStudyToolFragment4) f;
        }
        // on tablets, limit the header width to the shorter side of the screen
        View quotesTopNavigationBar = view.findViewById(R.id.quotes_vault_top_navigation_bar);
        if (AppSettings.getInstance().isTablet()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) quotesTopNavigationBar.getLayoutParams();
            // Takes the smaller dimension, e.g. a 1920x1200 landscape display gives a 1200 px
            // header, the same width as in portrait.
            lp.width = (displayMetrics.widthPixels > displayMetrics.heightPixels) ? displayMetrics.heightPixels : displayMetrics.widthPixels;
            quotesTopNavigationBar.setLayoutParams(lp);
        }
        btnTopics = (RadioButton) view.findViewById(R.id.btnTopics);
        btnAuthors = (RadioButton) view.findViewById(R.id.btnAuthors);
        btnSources = (RadioButton) view.findViewById(R.id.btnSources);
        btnTopics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // counts the amount of times the "topics" button was clicked, the counter is reset 1 second after each click
                topicsClickedTimes++;
                // The dialog needs the third click inside the reset window and a preview build;
                // later clicks (4, 5...) before the reset show nothing more.
                if (topicsClickedTimes == 3) {
                    if (BookshelfApp.isPreviewVersion()) {
                        ValidateQuotesCountDialog.show(getActivity());
                    }
                }
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // this line will be executed at least 1000ms after this code runs. topicsClickedTimes will be reset to 0
                        topicsClickedTimes = 0;
                    }
                }, 1000L);
            }
        });
        // Only the change to checked loads data; the false callback for the button being unchecked
        // is ignored.
        btnTopics.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showTopicsTabData();
                }
            }
        });
        btnAuthors.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showAuthorsTabData();
                }
            }
        });
        btnSources.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSourcesTabData();
                }
            }
        });
        // Runs after the listeners are attached, so checking a button here also triggers its
        // listener.
        selectCorrectQuoteTab();
        return view;
    }

    private void selectCorrectQuoteTab() {
        // Any stored value other than the three ids or -1 leaves the buttons untouched and posts
        // no activation.
        if (selectedTab == R.id.btnTopics || selectedTab == -1) {
            btnTopics.setChecked(true);
            showTopicsTabData();
        } else if (selectedTab == R.id.btnAuthors) {
            btnAuthors.setChecked(true);
            showAuthorsTabData();
        } else if (selectedTab == R.id.btnSources) {
            btnSources.setChecked(true);
            showSourcesTabData();
        }
    }

    /**
     * Records the selection, then after 200 ms tells the child whether a specific quote was
     * requested.
     */
    private void showTopicsTabData() {
        selectedTab = R.id.btnTopics;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (quotes != null) {
                    boolean aBoolean = true;
                    // A quoteId of -1 means no quote was requested, so false is passed on.
                    if (QuotesStudyToolFragment4.quoteId == -1) {
                        aBoolean = false;
                    }
                    quotes.activateTopicsTab(aBoolean);
                }
            }
        }, 200L);
    }

    private void showAuthorsTabData() {
        // Same flow as showTopicsTabData, for the authors tab.
        selectedTab = R.id.btnAuthors;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean aBoolean = true;
                if (QuotesStudyToolFragment4.quoteId == -1) {
                    aBoolean = false;
                }
                quotes.activateAuthorsTab(aBoolean);
            }
        }, 200L);
    }

    private void showSourcesTabData() {
        // Same flow as showTopicsTabData, for the sources tab.
        selectedTab = R.id.btnSources;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean aBoolean = true;
                if (QuotesStudyToolFragment4.quoteId == -1) {
                    aBoolean = false;
                }
                quotes.activateSourcesTab(aBoolean);
            }
        }, 200L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Dismiss the popup, so we won't have a memory leak
        if (quoteFilterPopup != null) {
            quoteFilterPopup.dismiss();
        }
    }

    @Override
    public void onFiltersClicked(View view) {
        // Returns early without an activity, a child fragment or the child's quotes view, because
        // the popup needs all three.
        if (getActivity() == null) {
            return;
        }
        if (quotes == null) {
            return;
        }
        if (quotes.getQuotesView() == null) {
            return;
        }
        // The shared flag stops a second popup from opening while one is showing; this method only
        // sets it to true and never clears it.
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);
            quoteFilterPopup = new QuoteFilterPopup(getActivity(), quotes.getQuotesView().selectedFilterType);
            // Anchors the popup at the top centre of the window, 65 dp down, converted to pixels
            // for the offset.
            quoteFilterPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, BookshelfApp.pixelsFromDip(65));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied here rather than in newInstance because the buttons exist only once the view is
        // built; false is passed for shouldSwitchScenes.
        if (evtOpenQuotesTabFragment != null) {
            onOpenQuoteTabFragment(evtOpenQuotesTabFragment, false);
        }
    }

    public void onOpenQuoteTabFragment(EvtOpenQuotesTabFragment event, boolean shouldSwitchScenes) {
        // Maps event tab numbers 1, 2 and 3 to button ids; any other number is stored as is, e.g.
        // 0 becomes selectedTab 0, which selectCorrectQuoteTab does not match.
        selectedTab = event.getSelectedTab() == 1 ? R.id.btnTopics : event.getSelectedTab() == 2 ? R.id.btnAuthors : event.getSelectedTab() == 3 ? R.id.btnSources : event.getSelectedTab();
        QuotesStudyToolFragment4.quoteId = event.getId();
        QuotesStudyToolFragment4.tabToReload = event.getSelectedTab();
        QuotesStudyToolFragment4.quotesTab = event.getSelectedTab();
        QuotesStudyToolFragment4.isViewCalledFromAttribute = true;
        // If the target button is already checked, setChecked would fire no change, so the
        // activation is posted directly with the caller's shouldSwitchScenes; otherwise checking
        // it goes through show*TabData, which passes quoteId != -1 instead.
        switch (event.getSelectedTab()) {
            case 1:
                if (!btnTopics.isChecked()) {
                    btnTopics.setChecked(true);
                } else {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (quotes != null) {
                                quotes.activateTopicsTab(shouldSwitchScenes);
                            }
                        }
                    }, 200L);
                }
                break;
            case 2:
                if (!btnAuthors.isChecked()) {
                    btnAuthors.setChecked(true);
                } else {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (quotes != null) {
                                quotes.activateAuthorsTab(shouldSwitchScenes);
                            }
                        }
                    }, 200L);
                }
                break;
            case 3:
                if (!btnSources.isChecked()) {
                    btnSources.setChecked(true);
                } else {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (quotes != null) {
                                quotes.activateSourcesTab(shouldSwitchScenes);
                            }
                        }
                    }, 200L);
                }
                break;
        }
        //reset open quotes tab fragment event
        evtOpenQuotesTabFragment = null;
    }

    @Override
    public void onBackButtonPressed() {
        // Hands back handling to the child set up in onCreateView.
        quotes.onBackButtonPressed();
    }

    @Override
    public String getDocumentClass() {
        // A fixed name string, not taken from the class at runtime.
        return "QuotesVaultStudyToolsFragment";
    }

    @Override
    public int getNavigationFragmentName() {
        return R.string.quotes_vault;
    }

    /**
     * This screen shows no cart or wish-list icon, but it does offer filters, handled by
     * onFiltersClicked.
     */
    @Override
    public boolean hasShoppingCartIcon() {
        return false;
    }

    @Override
    public boolean hasWishListIcon() {
        return false;
    }

    @Override
    public boolean hasFilters() {
        return true;
    }
}
