package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.belvinix.bookshelf.R;

/**
 * Image for one study plan log entry. The image shows whether the entry is completed.
 */
public class StudyPlanLogEntryButtonView extends AppCompatImageView {



    /*
    *Data Members
     */
    private DBStudyPlanLog mStudyPlaLogEntry;

    public DBStudyPlanLog getmStudyPlaLogEntry() {
        return mStudyPlaLogEntry;
    }

    public void setmStudyPlaLogEntry(DBStudyPlanLog mStudyPlaLogEntry) {
        this.mStudyPlaLogEntry = mStudyPlaLogEntry;
    }


    /*
    *Constructor
     */
    public StudyPlanLogEntryButtonView(Context context, DBStudyPlanLog log)
    {
        // The log must be stored before the image is chosen, because
        // recalculateImageResourceToBeShown reads it. It must not be null.
        super(context);

        //keep reference to the StudyPlan Log
        this.setmStudyPlaLogEntry(log);

        //defines the correct image resource based on the state of the study plan log
        this.recalculateImageResourceToBeShown();

        //Define background as clear
        this.setBackgroundColor(Color.TRANSPARENT);

        //Define scale type to be CENTER_INSIDE
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    }



    /**
     * Call again after the entry's completion date changes. A null date means not completed and
     * shows the orange image.
     */
    public void recalculateImageResourceToBeShown()
    {
        //if the log entry has not been completed show the symbol in orange
        if(mStudyPlaLogEntry.getDateCompleted()==null)
        {
            this.setImageResource(R.drawable.study_plans_settings_orange);
        }
        else
        {
            //if the log entry is completed use the regular symbol.
            this.setImageResource(R.drawable.study_plans_settings);
        }
    }
}
