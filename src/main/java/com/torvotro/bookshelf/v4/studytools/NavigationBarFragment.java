/*
 * Runs a study-tools screen with a radio-group tab bar and a top bar, and switches between five
 * tab fragments kept in this fragment's child fragment manager under fixed tags, hiding and
 * showing them rather than recreating them. A check change, from a tap or from
 * setCurrentCheckedStudyTools (which reads the remembered tab from AppSettings), stores the chosen
 * tab, reuses or adds that tab's fragment, and lets updateTopBar set the title and icons from it.
 * EventBus events, received while a view exists, switch tabs, update the open-documents counter
 * and forward back presses. The isCheckedAlready flag, cleared 100 ms later, drops selections that
 * arrive in quick succession.
 */
package com.torvotro.bookshelf.v4.studytools;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtOpenLibrary;
import com.torvotro.bookshelf.events.EvtRestoreStudyToolsState;
import com.torvotro.bookshelf.events.EvtShowOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtBackButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtCallBaseStudytoolsNavigationFragmentOnFiltersClicked;
import com.torvotro.bookshelf.events.v4.EvtDiscoveryBackButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtDisplayLastSerializedSearchV4;
import com.torvotro.bookshelf.events.v4.EvtHideKeyboard;
import com.torvotro.bookshelf.events.v4.EvtMarkCurrentNavigationFragment;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowStudyPlans;
import com.torvotro.bookshelf.events.v4.EvtOpenLibraryFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenQuotesTabFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenSearchFragmentV4;
import com.torvotro.bookshelf.events.v4.EvtPerformSearchV4;
import com.torvotro.bookshelf.events.v4.EvtShowAllStudyPlans;
import com.torvotro.bookshelf.events.v4.EvtShowLAstSearchResults;
import com.torvotro.bookshelf.events.v4.EvtShowSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtStudyToolsShown;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.info.LoadProductPageWithCredentialsTask;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoverStudyToolsFragment;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryStudyToolsFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.EvtUpdateStudyPlansCount;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWishListTask;
import com.torvotro.bookshelf.v4.studytools.myAccount.MyAccountStudyToolsFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.WishListLoadInterface;
import com.torvotro.bookshelf.v4.studytools.myMarkups.MyMarkupsStudyToolsFragment;
import com.torvotro.bookshelf.v4.studytools.quotes.QuotesStudyToolFragment4;
import com.torvotro.bookshelf.v4.studytools.quotes.QuotesVaultStudyToolsFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.belvinix.bookshelf.v4.MainActivity4Controller;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NavigationBarFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, WishListLoadInterface {

    public static final String TAG = "NavigationBarFragment";
    private RadioGroup radioGroup;
    private RadioButton discoveryRadioButton;
    private RadioButton myLibraryRadioButton;
    private RadioButton markupsRadioButton;
    private RadioButton quotesVaultRadioButton;
    private RadioButton myAccountRadioButton;
    private ImageButton btnShoppingCart;
    private ImageButton btnWishList;
    private ImageButton btnFilterSelector;
    private View openDocumentsButton;
    private TextView openDocumentsCount;
    /**
     * The tab fragment shown now. Both open methods hide it in the same transaction that shows or
     * adds the next one, then replace it, so only one tab is visible at a time.
     */
    private BaseStudytoolsNavigationFragment currentFragment;
    private TextView fragmentTitle;
    /**
     * Counts taps on the discover button while it is checked. Every other tab resets it to 0, and
     * a value above 1 turns a tap into a discovery back event.
     */
    private int timesDiscoverButtonClicked = 0;
    /**
     * Set when a tab selection starts and cleared by a Handler 100 ms later. Any selection
     * arriving in between is ignored, although its radio button stays checked.
     */
    private boolean isCheckedAlready = false;
    /**
     * Lives on the retained instance, so it survives view recreation. A value above 0 means a view
     * was built before, which decides whether old child fragments are removed or the tab is
     * re-selected.
     */
    private int countOfOnCreateViewCalled;


    /**
     * The int values are what AppSettings stores as the current bottom navigation state.
     * setCurrentCheckedStudyTools maps them back to radio button ids, and any value it does not
     * match falls back to discover.
     */
    public enum StudyToolsState {
        DISCOVER(0),
        MY_LIBRARY(1),
        MY_MARKUPS(2),
        QUOTES(3),
        MY_ACCOUNT(4);

        private int value;

        StudyToolsState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    public static NavigationBarFragment newInstance() {
        NavigationBarFragment fragment = new NavigationBarFragment();
        // A retained instance keeps its fields, including currentFragment and the counters, across
        // activity recreation, so only the view is rebuilt.
        fragment.setRetainInstance(true);
        fragment.countOfOnCreateViewCalled = 0;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean wasCreatedBefore = countOfOnCreateViewCalled > 0;
        View view = inflater.inflate(R.layout.v4_fragment_nav_study_tools, container, false);

        // On the first view creation, any child fragments already registered under the five tab
        // tags are removed so each tab is added anew. On later creations they are kept and reused
        // by openExistingStudyToolsFragment.
        if(!wasCreatedBefore)
            removeOldFragments();

        radioGroup = ((RadioGroup) view.findViewById(R.id.radioGroup1));
        radioGroup.setOnCheckedChangeListener(this);

        // Sizes the radio group to the shorter side of the screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        // Example: 1920x1080 in landscape gives 1080, and 1080x1920 in portrait also gives 1080,
        // so the bar keeps the same width in both orientations.
        int width = 0;

        // Decide what to use for our maximum width
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            // Landscape, so use the height to set the maximum width
            width = displayMetrics.heightPixels;
        } else {
            // Portrait, so use the width to set the maximum width
            width = displayMetrics.widthPixels;
        }

        // Apply the width to the requested view
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) radioGroup.getLayoutParams();
        lp.width = width;
        radioGroup.setLayoutParams(lp);


        discoveryRadioButton = ((RadioButton) view.findViewById(R.id.btnDiscover));
        // Only taps on the discover button while it is checked count. Coming from another tab the
        // count is 0, so the first tap makes it 1 and does nothing more. A second tap makes it 2
        // and posts EvtDiscoveryBackButtonPressed, as does every tap after that.
        discoveryRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click opens the discover fragment; later clicks act as back presses.
                if(discoveryRadioButton.isChecked()){
                    timesDiscoverButtonClicked++;
                    if(timesDiscoverButtonClicked > 1){
                        EventBus.getDefault().post(new EvtDiscoveryBackButtonPressed());
                    }
                }
            }
        });
        myLibraryRadioButton = ((RadioButton) view.findViewById(R.id.btnMyLibrary));
        markupsRadioButton = ((RadioButton) view.findViewById(R.id.btnMyMarkups));
        quotesVaultRadioButton = ((RadioButton) view.findViewById(R.id.btnQuotes));
        myAccountRadioButton = ((RadioButton) view.findViewById(R.id.btnMyAccount));


        fragmentTitle = (TextView) view.findViewById(R.id.fragmentTitle);

        btnShoppingCart = (ImageButton) view.findViewById(R.id.shoppingCartBtn);
        btnShoppingCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page in a background task on the shared thread-pool executor,
                // then logs a go-to-store analytics event.
                LoadProductPageWithCredentialsTask loadProductPageWithCredentialsTask = new LoadProductPageWithCredentialsTask((MainActivity4) getActivity(), "https://shop.example/t/ebooks");
                loadProductPageWithCredentialsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOSTORE();


            }
        });
        btnWishList = (ImageButton) view.findViewById(R.id.wishListBtn);
        btnWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is passed as the WishListLoadInterface callback, so the fetched
                // items arrive in onLoadFinished.
                LoadWishListTask loadWishListTask = new LoadWishListTask((MainActivity4) getActivity(),NavigationBarFragment.this);
                loadWishListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
        btnFilterSelector = (ImageButton) view.findViewById(R.id.filterSelectorBtn);
        btnFilterSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default action only. updateTopBar replaces this listener with one that calls the
                // current tab's onFiltersClicked.
                EventBus.getDefault().post(new EvtCallBaseStudytoolsNavigationFragmentOnFiltersClicked());
            }
        });


        openDocumentsCount = (TextView) view.findViewById(R.id.nav_doc_counter);
        // Seeded from the document registry. Later changes arrive through
        // EvtEBookUpdateOpenDocumentsCounter.
        openDocumentsCount.setText("" + DocumentRegistry.getInstance().getDocumentCount()); // initial value of counter should always be shown


        openDocumentsButton = view.findViewById(R.id.openDocumentLayout);

        // The accessibility description formats the same registry count into a string resource, so
        // screen readers announce the number of open documents.
        openDocumentsButton.setContentDescription(String.format(getString(R.string.open_documents_content_description), DocumentRegistry.getInstance().getDocumentCount()));


        openDocumentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventBus.getDefault().post(new EvtHideKeyboard());
                // The keyboard is hidden before the popup is requested. The tapped view is passed
                // along with the popup event.
                EventBus.getDefault().post(new EvtShowOpenDocumentsPopup(v, true));
            }
        });


        View searchButton = view.findViewById(R.id.searchBtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library sync progress dialog is disabled before search opens.
                // onCheckedChanged does the same first, and only the library branch turns it back
                // on.
                EventBus.getDefault().post(new MainActivity4Controller.EvtEnableShowLibrarySyncProgressDialog(false));
                EventBus.getDefault().post(new EvtShowSearchFragment());
            }
        });
        View topNavigationBar = view.findViewById(R.id.top_navigation_bar);


        // The color of the top navigation bar differs when a non-production server is selected.
        if (AppSettings.getInstance().isProductionServerSelected()) {
        } else {
            topNavigationBar.setBackgroundResource(R.color.search_title_color);
        }

        // The instance outlives its views, so registration is checked first to avoid registering
        // twice. It pairs with the unregister in onDestroyView, so events are handled only while a
        // view exists.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        boolean shouldClearCheck = false;
        // isInMultiWindowMode exists only from API 24 (N), hence the version check before calling
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode())
            shouldClearCheck=true;
        // clearCheck reports id -1, which matches no branch of onCheckedChanged. It makes the
        // following check a real change, so the remembered tab's fragment is shown and the top bar
        // updated.
        if(wasCreatedBefore || shouldClearCheck){
            radioGroup.clearCheck();
            setCurrentCheckedStudyTools();
        }

        countOfOnCreateViewCalled++;

        return view;
    }

    /**
     * Shows the server's login call count in a toast. Returning false leaves a long click
     * unconsumed.
     */
    private boolean onTimesLoginCalledLongClick(View view){
        Toast.makeText(getActivity(), "Times login called: " + Server.getInstance().getTimesLoginCalled(), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-selects the remembered tab. RadioGroup.check with the id already checked reports no
        // change, so this only switches tabs when the stored state differs from the checked
        // button.
        setCurrentCheckedStudyTools();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * radioGroup is null until the first onCreateView, and then nothing happens. Each branch reads
     * the stored state again. The discover fallback runs for DISCOVER(0) and for any unmatched
     * value.
     */
    private void setCurrentCheckedStudyTools() {
        if(radioGroup != null) {
            if(AppSettings.getInstance().getCurrentBottomNavigationState() == StudyToolsState.MY_LIBRARY.value){
                radioGroup.check(R.id.btnMyLibrary);
            }else if(AppSettings.getInstance().getCurrentBottomNavigationState() == StudyToolsState.MY_MARKUPS.value) {
                radioGroup.check(R.id.btnMyMarkups);
            }else if(AppSettings.getInstance().getCurrentBottomNavigationState() == StudyToolsState.MY_ACCOUNT.value){
                radioGroup.check(R.id.btnMyAccount);
            }else if(AppSettings.getInstance().getCurrentBottomNavigationState() == StudyToolsState.QUOTES.value){
                radioGroup.check(R.id.btnQuotes);
            }else {
                // Counts this selection as the first click on the discover button.
                timesDiscoverButtonClicked++;
                radioGroup.check(R.id.btnDiscover);
            }
        }
    }

    /**
     * Returns null when the activity is gone or finishing, and also when no fragment is registered
     * under the tag. Callers read null as "add a new one", and openNewStudyToolsFragment applies
     * the same activity check. The found fragment is cast, so anything registered under these tags
     * must be a BaseStudytoolsNavigationFragment.
     */
    public Fragment openExistingStudyToolsFragment(String tag) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            final BaseStudytoolsNavigationFragment fragment = (BaseStudytoolsNavigationFragment) getCorrectFragmentManager().findFragmentByTag(tag);
            if (null != fragment) {
                FragmentTransaction transaction = getCorrectFragmentManager().beginTransaction();
                if(currentFragment != null)
                    transaction.hide(currentFragment);

                transaction.show(fragment);
                currentFragment = fragment;

                // commit is asynchronous, but currentFragment is already updated, so the next
                // switch hides the right fragment even before this transaction runs.
                transaction.commit();
                // The filter click is bound to this fragment, so the filter button always acts on
                // the tab just shown.
                updateTopBar(fragment.getNavigationFragmentName(), fragment.hasShoppingCartIcon(), fragment.hasWishListIcon(), fragment.hasFilters(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onFiltersClicked(v);
                    }
                });
            }

            return fragment;
        }
        return null;
    }


    /**
     * Adds the fragment to the selected_study_tools_fragment container under the tag, which later
     * lets openExistingStudyToolsFragment find and reuse it. It does nothing while the activity is
     * missing or finishing.
     */
    public void openNewStudyToolsFragment(final BaseStudytoolsNavigationFragment fragment, String tag) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentTransaction transaction = getCorrectFragmentManager().beginTransaction();
            if(currentFragment != null)
                transaction.hide(currentFragment);
            transaction.add(R.id.selected_study_tools_fragment, fragment, tag);
            currentFragment = fragment;

            transaction.commit();
            updateTopBar(fragment.getNavigationFragmentName(), fragment.hasShoppingCartIcon(), fragment.hasWishListIcon(), fragment.hasFilters(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onFiltersClicked(v);
                }
            });
        }
    }

    /**
     * A title of 0 leaves the previous title in place. For example, a tab whose
     * getNavigationFragmentName returns 0 keeps the last tab's title.
     */
    public void updateTopBar(int title, boolean showShoppingCart, boolean showWishList, boolean showFilters, View.OnClickListener filtersClickListener) {
        if (title != 0)
            fragmentTitle.setText(title);

        setShoppingCartIcon(showShoppingCart);
        setWishListIcon(showWishList);

        // Each button is shown and hidden with its frame, which holds its word. The filter button
        // is GONE while cart and wish list use INVISIBLE, which keeps their space in the bar.
        int filterVisibilty = showFilters ? View.VISIBLE : View.GONE;
        ((View) btnFilterSelector.getParent()).setVisibility(filterVisibilty);
        btnFilterSelector.setOnClickListener(filtersClickListener);
    }

    /**
     * The cart and wish list setters toggle the button's parent between VISIBLE and INVISIBLE,
     * never GONE, so the bar layout does not shift.
     */
    private void setShoppingCartIcon(boolean show) {
        if (show)
            ((View) btnShoppingCart.getParent()).setVisibility(View.VISIBLE);
        else
            ((View) btnShoppingCart.getParent()).setVisibility(View.INVISIBLE);
    }

    private void setWishListIcon(boolean show) {
        if (show)
            ((View) btnWishList.getParent()).setVisibility(View.VISIBLE);
        else
            ((View) btnWishList.getParent()).setVisibility(View.INVISIBLE);
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        EventBus.getDefault().post(new MainActivity4Controller.EvtEnableShowLibrarySyncProgressDialog(false));
        if (checkedId == R.id.btnDiscover) {
            if(discoveryRadioButton.isChecked()){
                if(isCheckedAlready == false) {
                    isCheckedAlready = true;

                    AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.DISCOVER.value);//remember the selected tab.

                    Fragment discoverStudyToolsFragment = openExistingStudyToolsFragment(DiscoverStudyToolsFragment.TAG);
                    if (discoverStudyToolsFragment == null)
                        openNewStudyToolsFragment(DiscoverStudyToolsFragment.newInstance(), DiscoverStudyToolsFragment.TAG);
                    else
                        ((DiscoverStudyToolsFragment) discoverStudyToolsFragment).refreshData();

                    // new Handler() binds to the calling thread's looper, here the UI thread, so
                    // the flag is cleared on that thread after 100 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCheckedAlready = false;
                        }
                    }, 100);

                }
            }
        } else if (checkedId == R.id.btnMyLibrary) {
            if(myLibraryRadioButton.isChecked()){
                // Leaving discover resets its tap count, so the next discover tap is again treated
                // as a first tap.
                timesDiscoverButtonClicked = 0;
                if(isCheckedAlready == false) {
                    isCheckedAlready = true;

                    AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.MY_LIBRARY.value);//remember the selected tab.

                    Fragment libraryStudyToolsFragment = openExistingStudyToolsFragment(LibraryStudyToolsFragment.TAG);
                    if (libraryStudyToolsFragment == null)
                        openNewStudyToolsFragment(LibraryStudyToolsFragment.newInstance(), LibraryStudyToolsFragment.TAG);
                    else
                        ((LibraryStudyToolsFragment) libraryStudyToolsFragment).refreshData();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCheckedAlready = false;
                        }
                    }, 100);

                    // Re-enables the sync progress dialog that the start of this method disabled,
                    // so it can show only while the library tab is selected.
                    EventBus.getDefault().post(new MainActivity4Controller.EvtEnableShowLibrarySyncProgressDialog(true));

                }
            }


        } else if (checkedId == R.id.btnMyMarkups) {
            if(markupsRadioButton.isChecked()){
                timesDiscoverButtonClicked = 0;
                if(isCheckedAlready == false){
                    isCheckedAlready = true;

                    AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.MY_MARKUPS.value);//remember the selected tab.

                    Fragment myMarkupsStudyToolsfragment = openExistingStudyToolsFragment(MyMarkupsStudyToolsFragment.TAG);
                    if (myMarkupsStudyToolsfragment == null)
                        openNewStudyToolsFragment(MyMarkupsStudyToolsFragment.newInstance(), MyMarkupsStudyToolsFragment.TAG);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCheckedAlready = false;
                        }
                    }, 100);

                }
            }
        } else if (checkedId == R.id.btnQuotes) {
            if(quotesVaultRadioButton.isChecked()){
                timesDiscoverButtonClicked = 0;
                if(isCheckedAlready == false){
                    isCheckedAlready = true;

                    AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.QUOTES.value);//remember the selected tab.

                    Fragment quotesVaultFragment = openExistingStudyToolsFragment(QuotesVaultStudyToolsFragment.TAG);
                    if (quotesVaultFragment == null) {
                        // This static field is set to 1 only when a new vault fragment is created.
                        // Reusing the existing one leaves it unchanged.
                        QuotesStudyToolFragment4.tabToReload = 1;
                        openNewStudyToolsFragment(QuotesVaultStudyToolsFragment.newInstance(null), QuotesVaultStudyToolsFragment.TAG);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCheckedAlready = false;
                        }
                    }, 100);

                }
            }
        } else if (checkedId == R.id.btnMyAccount) {
            // Shares its work with the EvtShowAllStudyPlans handler through
            // myAccountRadioButtonClicked.
            timesDiscoverButtonClicked = 0;
            myAccountRadioButtonClicked();
        }
    }

    //gets called from wishlist when the wishlist is fetched.
    @Override
    public void onLoadFinished(List<DiscoveryItem> discoveryItems) {
        // Shows the popup only if none is already showing.
        if(!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);
            WishListPopup wishListPopup = new WishListPopup((MainActivity4) getActivity(), discoveryItems);
            wishListPopup.show(btnWishList);
        }
    }

    /**
     * onEventMainThread makes EventBus deliver on the UI thread, so views can be updated here. The
     * counter text comes from the event, while the description reads the registry count.
     */
    public void onEventMainThread(EvtEBookUpdateOpenDocumentsCounter event) {
        openDocumentsCount.setText(String.valueOf(event.getNewCounter()));
        openDocumentsButton.setContentDescription(String.format(getString(R.string.open_documents_content_description), DocumentRegistry.getInstance().getDocumentCount()));

    }

    /*
    Opens the quote vault fragment on the quote tab requested by the event.
     */
    public void onEvent(EvtOpenQuotesTabFragment evtOpenQuotesTabFragment) {
        // The quotes tab is stored and its button selected, which may already add the vault
        // fragment through onCheckedChanged. executePendingTransactions runs that add first, so
        // the lookup below finds it instead of adding a second fragment under the same tag.
        AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.QUOTES.getValue());

        setCurrentCheckedStudyTools();
        getCorrectFragmentManager().executePendingTransactions();

        QuotesVaultStudyToolsFragment quotesVaultStudyToolsFragment = (QuotesVaultStudyToolsFragment) openExistingStudyToolsFragment(QuotesVaultStudyToolsFragment.TAG);
        if (quotesVaultStudyToolsFragment == null)
            openNewStudyToolsFragment(QuotesVaultStudyToolsFragment.newInstance(evtOpenQuotesTabFragment), QuotesVaultStudyToolsFragment.TAG);
        else
            quotesVaultStudyToolsFragment.onOpenQuoteTabFragment(evtOpenQuotesTabFragment, true);
    }

    /*
     * Switches to the library tab.
     */
    public void onEvent(EvtOpenLibrary evtOpenLibrary) {
        // Stores the library tab and selects its button, which opens the library through
        // onCheckedChanged unless it is already checked.
        AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.MY_LIBRARY.getValue());
        setCurrentCheckedStudyTools();
    }
    public void onEvent(EvtOpenLibraryFragment event) {
        // Only stores the tab. The button changes the next time setCurrentCheckedStudyTools runs,
        // for example in onResume.
        AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.MY_LIBRARY.getValue());
    }

    /**
     * After asking the activity to show search, at most one follow-up event is posted 300 ms later
     * on the main looper. A requested search comes first, then the last serialized results, then
     * the last online results if any exist; otherwise nothing is posted.
     */
    public void onEvent(final EvtOpenSearchFragmentV4 evt) {
        ((MainActivity4) getActivity()).showSearchFragment();
        if (evt.isShouldPerformSearch()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EvtPerformSearchV4(evt.getSearchPhrase()));

                }

            }, 300);

        } else if (evt.isShouldShowLastSerializedSearchResults()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EvtDisplayLastSerializedSearchV4());

                }

            }, 300);
        } else if (BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EvtShowLAstSearchResults());

                }

            }, 300);
        }
    }

    /**
     * Re-syncs the checked button with the stored tab. The same holds for
     * EvtRestoreStudyToolsState below.
     */
    public void onEvent(EvtMarkCurrentNavigationFragment evtMarkCurrentNavigationFragment) {
        setCurrentCheckedStudyTools();
    }

    /**
     * Only the markups tab reacts: it returns to its main annotations view each time study tools
     * are shown.
     */
    public void onEvent(EvtStudyToolsShown evtStudyToolsShown){
        if (currentFragment instanceof MyMarkupsStudyToolsFragment) {
            ((MyMarkupsStudyToolsFragment) currentFragment).showMainAnnotationsView();
        }
    }


    public void onEvent(EvtRestoreStudyToolsState event) {
        setCurrentCheckedStudyTools();
    }

    /**
     * Every tab transaction goes through the child fragment manager, so the tabs belong to this
     * fragment and not to the activity.
     */
    private FragmentManager getCorrectFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Each tag is removed in its own committed transaction. Tags with no fragment are skipped.
     */
    private void removeOldFragments() {
        removeFragment(DiscoverStudyToolsFragment.TAG);
        removeFragment(LibraryStudyToolsFragment.TAG);
        removeFragment(MyMarkupsStudyToolsFragment.TAG);
        removeFragment(QuotesVaultStudyToolsFragment.TAG);
        removeFragment(MyAccountStudyToolsFragment.TAG);
    }

    private void removeFragment(String tag) {
        Fragment fragment = getCorrectFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
            getCorrectFragmentManager().beginTransaction().remove(fragment).commit();
    }

    public void onEvent(EvtBackButtonPressed evtBackButtonPressed){
        // Forwards the back press to whichever tab is currently shown.
        currentFragment.onBackButtonPressed();
    }

    public void onEventMainThread(EvtShowAllStudyPlans evtShowAllStudyPlans) {
        // Acts only when the current document is an EBookFragment. If the my-account button was
        // not checked, setChecked fires onCheckedChanged, which already opens the tab and sets
        // isCheckedAlready, so the direct call after it returns early. If the button was already
        // checked, setChecked fires nothing and the direct call does the work.
        if (DocumentRegistry.getInstance().getCurrentDocument() != null && DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment) {
            ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).onStudyToolsButtonClicked();

            myAccountRadioButton.setChecked(true);
            myAccountRadioButtonClicked();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted sticky, so a subscriber that registers after this 200 ms delay still
                    // receives it.
                    EventBus.getDefault().postSticky(new EvtMyAccountShowStudyPlans());

                }

            }, 200);
        }
    }

    /**
     * Unlike discover and library, an existing account fragment is not refreshed. Instead, a
     * sticky EvtUpdateStudyPlansCount is posted on every accepted selection.
     */
    public void myAccountRadioButtonClicked(){
        if(myAccountRadioButton.isChecked()) {
            if(isCheckedAlready == false) {

                isCheckedAlready = true;

                AppSettings.getInstance().setCurrentBottomNavigationState(StudyToolsState.MY_ACCOUNT.value);//remember the selected tab.

                Fragment myAccountStudyToolsFragment = openExistingStudyToolsFragment(MyAccountStudyToolsFragment.TAG);
                if (myAccountStudyToolsFragment == null)
                    openNewStudyToolsFragment(MyAccountStudyToolsFragment.newInstance(), MyAccountStudyToolsFragment.TAG);

                EventBus.getDefault().postSticky(new EvtUpdateStudyPlansCount());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCheckedAlready = false;
                    }
                }, 100);

            }
        }
    }

    /**
     * Returns a fixed name for this class.
     */
    public String getDocumentClass() {
        return "NavigationBarFragment";
    }

}
