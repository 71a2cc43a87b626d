/*
 * Hosts a two-page ViewPager for creating study plans. Page 0 shows AddStudyPlanFragment with the
 * plan options, and page 1 shows a StudyPlansHolderFragment that displays the chosen setter.
 * EventBus events move between the pages or close the screen, and each handler posts its work to
 * the main looper so the ViewPager is changed on the UI thread. A close request first steps back
 * from the details page to the options page, and only closes the fragment when already on the
 * options page.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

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

import com.torvotro.bookshelf.events.v4.EvtShowStudyPlansSetter;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansBackPressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCLosePressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCloseButtonPressed;
import com.torvotro.bookshelf.v4.studytools.myAccount.AddStudyPlanFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.AddStudyPlanFragmentFactory;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CreateStudyPlansFragment extends Fragment {
    /**
     * These positions must match the order in which getFragments adds the fragments.
     */
    public static final int STUDY_PLANS_OPTIONS_POSITION = 0;
    public static final int STUDY_PLANS_DETAILS_POSITION = 1;

    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the discover layout, of which only the pager view is used here.
        View rootView = inflater.inflate(R.layout.v4_fragment_discover,
                                         container,
                                         false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), getFragments());
        viewPager.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard avoids registering the same subscriber twice, since onResume runs after every
        // pause. Unregistering happens only in onDestroy, so events still arrive while the
        // fragment is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private ArrayList<Fragment> getFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();

        AddStudyPlanFragment studyPlanFragment = new AddStudyPlanFragment();
        studyPlanFragment.setRetainInstance(true);
        fragments.add(studyPlanFragment);

        StudyPlansHolderFragment studyPlansHolderFragment = new StudyPlansHolderFragment();
        studyPlansHolderFragment.setRetainInstance(true);
        fragments.add(studyPlansHolderFragment);

        return fragments;
    }

    /**
     * Moves to the details page with animation; StudyPlansHolderFragment handles the same event
     * itself to inflate the setter view.
     */
    public void onEvent(EvtShowStudyPlansSetter event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(STUDY_PLANS_DETAILS_POSITION, true);
            }
        });
    }

    public void onEvent(EvtStudyPlansBackPressed event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(STUDY_PLANS_OPTIONS_POSITION, true);
            }
        });
    }

    /**
     * On the options page this closes with closeFragmentWithoutReloadingEBookFragment, whereas
     * onClosedPressed uses closeFragment.
     */
    public void onEvent(EvtStudyPlansCloseButtonPressed event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null && viewPager.getCurrentItem() > STUDY_PLANS_OPTIONS_POSITION) {
                    viewPager.setCurrentItem(STUDY_PLANS_OPTIONS_POSITION);
                } else {
                    if (getActivity() != null )
                        AddStudyPlanFragmentFactory.closeFragmentWithoutReloadingEBookFragment((MainActivity4) getActivity(), CreateStudyPlansFragment.this);
                }

            }
        });
    }

    /**
     * Runs onClosedPressed on the main thread; a direct call to onClosedPressed must already be on
     * the UI thread.
     */
    public void onEvent(EvtStudyPlansCLosePressed event) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                onClosedPressed();
            }
        });
    }

    /**
     * From the details page this only returns to the options page. From the options page it closes
     * the whole fragment through AddStudyPlanFragmentFactory.closeFragment, which needs the host
     * activity to be a MainActivity4.
     */
    public void onClosedPressed() {
        if (viewPager != null && viewPager.getCurrentItem() > STUDY_PLANS_OPTIONS_POSITION) {
            viewPager.setCurrentItem(STUDY_PLANS_OPTIONS_POSITION);
        } else {
            if (getActivity() != null)
                AddStudyPlanFragmentFactory.closeFragment((MainActivity4) getActivity(), CreateStudyPlansFragment.this);
        }
    }

    /**
     * Serves the prebuilt fragment list, with each page taking the full width.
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

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }
    }
}
