package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.app.Activity;
import android.view.View;

import com.torvotro.bookshelf.events.v4.EvtStudyPlansBackPressed;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public abstract class BaseStudyPlansSetter {

    public BaseStudyPlansSetter() {

    }

    public abstract int getLayoutResId();

    public abstract void onViewCreated(MainActivity4 mainActivity, View view);

    /**
     * The onConfigurationChanged method is called when there is a change to the configuration.
     * This can happen when the user rotates the device or changes their orientation.
     *
     * @param activity the currently active activity that is visible to the user
     */
    public abstract void onConfigurationChanged(Activity activity);

    public void onBackPressed() {
        EventBus.getDefault().post(new EvtStudyPlansBackPressed());
    }
}
