/*
 * Hosts the My Account screen as a two-page ViewPager, with the options list at position 0 and the
 * details panel at position 1. EvtMyAccountShowDetails slides the pager to the details page, while
 * EvtMyAccountBackPressed, or a phone back press on the details page, slides it back. Any other
 * back press posts EvtCloseApp. On tablets each page takes half the pager width, so both pages are
 * visible together. Returning to page 0 posts EvtUpdateStudyPlansCount.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtMyAccountBackPressed;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowDetails;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyAccountStudyToolsFragment extends BaseStudytoolsNavigationFragment {
    public static final String TAG = "MyAccountStudyToolsFragment";

    /**
     * These indices must match the order in which getFragments adds the options and details
     * fragments.
     */
    public static final int MY_ACCOUNT_OPTIONS_POSITION = 0;
    public static final int MY_ACCOUNT_DETAILS_POSITION = 1;

    private ViewPager mPager;

    public static MyAccountStudyToolsFragment newInstance() {
        MyAccountStudyToolsFragment fragment = new MyAccountStudyToolsFragment();
        // Retained so that the fragment instance and its pager state survive configuration
        // changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_fragment_discover, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        ScreenSlidePagerAdapter mPagerAdapter =
                new ScreenSlidePagerAdapter(getChildFragmentManager(), getFragments());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each time the options page becomes selected, for example after sliding back from
                // details, it asks listeners to refresh the study plans count.
                if (position == 0){
                    EventBus.getDefault().post(new EvtUpdateStudyPlansCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because onResume repeats, and EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mPager is null if the view was never created, so the check avoids touching it before
        // clearing its listeners.
        if (mPager != null){
            mPager.clearOnPageChangeListeners();
        }
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(EvtMyAccountBackPressed event){
        onBackPressed();
    }

    @Override
    public void onBackButtonPressed(){
        // tablet or no back button from right fragment
        if (AppSettings.getInstance().isTablet()){
            EventBus.getDefault().post(new EvtCloseApp());
        }else{ // phone
            // On a phone, back from details returns to options, and back from options closes the
            // app.
            if (mPager.getCurrentItem() == MY_ACCOUNT_DETAILS_POSITION){
                onBackPressed();
            }else{
                EventBus.getDefault().post(new EvtCloseApp());
            }
        }
    }

    /**
     * Events arrive on the posting thread, so the page change is posted to the main looper, which
     * owns the ViewPager; the true argument animates the slide.
     */
    private void onBackPressed(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(MY_ACCOUNT_OPTIONS_POSITION, true);
            }
        });
    }

    /**
     * Reached when a details page is requested, typically alongside the
     * EvtShowMyAccountDetailsInformation that fills it.
     */
    public void onEvent(EvtMyAccountShowDetails event){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(MY_ACCOUNT_DETAILS_POSITION, true);
            }
        });
    }

    /**
     * Builds a new options fragment and a new details fragment each time the view is created, both
     * retained, in the order given by the position constants.
     */
    private ArrayList<Fragment> getFragments(){
        ArrayList<Fragment> mySharingFragments = new ArrayList<>();
        MyAccountOptionsFragment optionsFragment = new MyAccountOptionsFragment();
        optionsFragment.setRetainInstance(true);
        mySharingFragments.add(optionsFragment);

        MyAccountDetailsFragment detailsFragment = new MyAccountDetailsFragment();
        detailsFragment.setRetainInstance(true);
        mySharingFragments.add(detailsFragment);

        return mySharingFragments;
    }

    @Override
    public String getDocumentClass() {
        return TAG;
    }

    @Override
    public int getNavigationFragmentName() {
        return R.string.my_account;
    }

    @Override
    public boolean hasFilters() {
        return false;
    }

    @Override
    public void onFiltersClicked(View anchor) {

    }

    @Override
    public boolean hasWishListIcon() {
        return false;
    }

    @Override
    public boolean hasShoppingCartIcon() {
        return false;
    }

    /**
     * Returns the pre-built fragments from the list rather than creating pages on demand, so
     * getItem hands back the same instances each time.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;
        ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * A width of 0.5 on tablets makes two pages fill the pager side by side; phones use 1.0,
         * so one page fills the screen.
         */
        @Override
        public float getPageWidth(int position) {
            if(AppSettings.getInstance().isTablet()){
                return 0.5f;
            }else{
                return 1.0f;
            }
        }
    }
}
