/*
 * Shows the discovery screen as a ViewPager that acts as a back stack of pages. The list
 * `fragments` starts with one main channel page and is shared with the adapter. Each
 * EvtShowDiscoverySubChannelInfo event appends a secondary channel page and scrolls to it. Each
 * back press scrolls one page left, then removes the last page 200 ms later; on the first page it
 * posts EvtCloseApp instead. The fragment subscribes to EventBus in onResume and unsubscribes in
 * onDestroy.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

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
import com.torvotro.bookshelf.events.v4.EvtDiscoveryBackButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtShowDiscoverySubChannelInfo;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DiscoverStudyToolsFragment extends BaseStudytoolsNavigationFragment{

    public static final String TAG = "DiscoverStudyToolsFragment";
    private List<BaseDiscoverFragment> fragments;
    private int selectedPosition = 0;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    // Pages a back press has scheduled for removal.
    private final List<BaseDiscoverFragment> removingFragments = new ArrayList<>();


    /**
     * Retaining the instance keeps `fragments` and `selectedPosition` across configuration
     * changes, so onCreateView reuses the existing page stack instead of rebuilding it.
     */
    public static DiscoverStudyToolsFragment newInstance(){
        DiscoverStudyToolsFragment fragment = new DiscoverStudyToolsFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v4_fragment_discover, container, false);
        // The stack is seeded only when it is empty, so a retained instance keeps the pages the
        // user had opened.
        if(fragments == null || fragments.size() == 0){
            fragments = new ArrayList<>();
            fragments.add(DiscoveryMainChannelFragment.Companion.newInstance());
        }
        mPager = rootView.findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so recently visited pages
        // in the stack keep their state while paging.
        mPager.setOffscreenPageLimit(3);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPager.setAdapter(mPagerAdapter);
        // Restores the page that onPageSelected last recorded, for example after the view is
        // recreated.
        mPager.setCurrentItem(selectedPosition);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run many times, and the guard stops the same subscriber from being
        // registered twice.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus finds onEvent methods by their parameter type, so this runs for each posted
     * EvtDiscoveryBackButtonPressed.
     */
    public void onEvent(EvtDiscoveryBackButtonPressed event){
        onBackNavigationPressed();
    }

    @Override
    public void onBackButtonPressed() {
        // A current item above 0 means a secondary channel is showing, so back goes one page left
        // rather than closing the app.
        if(mPager.getCurrentItem() > 0) {
            onBackNavigationPressed();
        }else {
            EventBus.getDefault().post(new EvtCloseApp());
        }
    }

    private void onBackNavigationPressed(){
        // Pages an earlier back press is still removing are skipped, so each press removes one
        // page. With one page left nothing happens, so the main channel is never removed.
        int last = fragments.size() - 1;
        while (last > 0 && removingFragments.contains(fragments.get(last))) last--;
        // Example: with pages [main, A, B] and no removal pending, last is 2 and B is scheduled. A
        // second press within 200 ms skips B, so last is 1 and A is chosen.
        if(last > 0){
            final BaseDiscoverFragment lastFragment = fragments.get(last);
            removingFragments.add(lastFragment);
            //scroll to the n-2nd fragment
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The target index is read when the runnable runs; with [main, A] it is 0, the
                    // main channel.
                    mPager.setCurrentItem(fragments.size() - 2, true);
                }
            });
            //after the animation has progressed, remove the nth fragment
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page chosen at the time of the back press is removed, even if another
                    // page was opened since.
                    fragments.remove(lastFragment);
                    removingFragments.remove(lastFragment);
                    // Makes the adapter call getItemPosition for each page; the removed page
                    // reports POSITION_NONE and is destroyed, while the others report their new
                    // index.
                    mPagerAdapter.notifyDataSetChanged();
                }
            }, 200);
        }
    }

    /**
     * Reads pages straight from the shared `fragments` list, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragment equality is identity, so only a page object still in the list keeps a
            // position.
            int index = fragments.indexOf(object);

            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }
    }

    /**
     * EventBus calls onEvent on the posting thread, so the page is built here but added to the
     * list on the main thread.
     */
    public void onEvent(EvtShowDiscoverySubChannelInfo event){
        //create and add fragment to list
        final DiscoverySecondaryChannel channelFragment = DiscoverySecondaryChannel.Companion.newInstance();
        Bundle args = new Bundle();
        args.putString("channelId", event.getChannelId());
        channelFragment.setArguments(args);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragments.add(channelFragment);
                mPagerAdapter.notifyDataSetChanged();
                // Scrolls to the page just appended, which is the new last index.
                mPager.setCurrentItem(fragments.size() - 1, true);
            }
        });

    }

    public void refreshData(){
        // Returns before the view exists, or when the current index is outside the list, so get
        // cannot go out of range.
        if(mPager == null || fragments == null || fragments.size() <= mPager.getCurrentItem()) return;
        BaseDiscoverFragment baseDiscoverFragment = fragments.get(mPager.getCurrentItem());
        if(baseDiscoverFragment != null){
            baseDiscoverFragment.refreshData();
        }
    }

    @Override
    public String getDocumentClass() {
        // TAG doubles as the document class name.
        return TAG;
    }

    @Override
    public int getNavigationFragmentName() {
        return R.string.discover;
    }

    @Override
    public boolean hasFilters() {
        return false;
    }

    @Override
    public boolean hasWishListIcon() {
        return true;
    }

    @Override
    public boolean hasShoppingCartIcon() {
        return true;
    }

    @Override
    public void onFiltersClicked(View v) {

    }
}
