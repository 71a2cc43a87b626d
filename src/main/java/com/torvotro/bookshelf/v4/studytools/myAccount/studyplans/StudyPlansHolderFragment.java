package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.events.v4.EvtShowStudyPlansSetter;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class StudyPlansHolderFragment extends Fragment {
    private FrameLayout viewContainer;
    private BaseStudyPlansSetter displayedStudyPlanView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.study_plans_holder, container, false);

        // We need to handle the ShowStudyPlansSetter event that would bring the another view.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        viewContainer = (FrameLayout) view;
        return view;
    }

    // Clean up our event bus and remove any callbacks
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (displayedStudyPlanView != null) {
            if (EventBus.getDefault().isRegistered(displayedStudyPlanView)) {
                EventBus.getDefault().unregister(displayedStudyPlanView);
            }
        }
    }

    // When an EvtShowStudyPlansSetter event is delievered lets load the view and tell is we are about to do so.
    public void onEventMainThread(EvtShowStudyPlansSetter event) {
        // lets first wipe out any views we have
        viewContainer.removeAllViews();

        // lets unregister the last view if need be
        if (displayedStudyPlanView != null) {
            if (EventBus.getDefault().isRegistered(displayedStudyPlanView)) {
                EventBus.getDefault().unregister(displayedStudyPlanView);
            }
        }

        // now we will set our displayed view to the new one, create the view and add it.
        displayedStudyPlanView = event.getBaseStudyPlansSetter();
        View view = getActivity().getLayoutInflater().inflate(displayedStudyPlanView.getLayoutResId(), viewContainer, false);
        viewContainer.addView(view);

        // we will also tell the new view we are about to display it!
        event.getBaseStudyPlansSetter().onViewCreated((MainActivity4) getActivity(), view);
    }

    // When we have a config change lets inform the displayedView..
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets inform our last displayed view so that they also handle the change
        if (displayedStudyPlanView != null) {
            displayedStudyPlanView.onConfigurationChanged(getActivity());
        }
    }
}
