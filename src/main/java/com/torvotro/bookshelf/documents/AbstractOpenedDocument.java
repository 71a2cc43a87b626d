package com.torvotro.bookshelf.documents;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtAppShowLastNonDocumentFragment;
import com.torvotro.bookshelf.useractivitytracker.Tracker;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Base for all documents embedded within a MainActivity.
 * <p/>
 * Handles save/restore state so we don't have to reload everything every time we switch documents.
 */
public abstract class AbstractOpenedDocument extends Fragment {
    private boolean isOpened = false;
    private boolean isCurrent = false;


    /**
     * Only stores the flag. The caller must keep it in step with the fragment's actual visible
     * state.
     */
    public void setOpened(boolean opened) {
        this.isOpened = opened;
    }

    /**
     * @return True if this View has been created/opened and is visible to the user.
     */
    public boolean isOpened() {
        return isOpened;
    }

    public abstract boolean isAudioBook();

    public abstract String getDocumentClass();

    public abstract boolean canRestoreFragment(JSONObject dataToRestore);

    public abstract void onDocumentPressed();

    public abstract void restoreFragmentData(JSONObject dataToRestore);

    public abstract JSONObject getDocumentData();

    public abstract String getFirstLineText();

    public abstract String getSecondLineText();


    /**
     * A null or empty string both count as having no second line.
     */
    public boolean hasSecondLine() {
        String secondLine = getSecondLineText();
        return secondLine != null && secondLine.length() > 0;
    }

    public abstract int getIconContentDescriptionStringId();

    /**
     * @param large True to return a large icon (ListView), false  to return a smaller icon (navigation drawer)
     * @return Drawable resource ID; 0 for none.
     */
    public abstract int getIconResourceId(boolean large);

    /**
     * Zero means there is no icon, so only positive resource IDs count.
     */
    public boolean hasIcon(boolean large) {
        return getIconResourceId(large) > 0;
    }

    /**
     * This flag is separate from DocumentRegistry's current document, and neither one updates the
     * other.
     */
    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    protected View.OnClickListener v4StudyToolsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onStudyToolsButtonClicked();
        }
    };
    /**
     * An activity is tracked only when an ebook has a loaded book, but the verse selection view is
     * hidden in every case. The event is posted for every document type.
     */
    public void onStudyToolsButtonClicked() {
        if (this instanceof EBookFragment) {
            EBookFragment eBookFragment = (com.torvotro.bookshelf.documents.ebooks.EBookFragment) this;
            if (eBookFragment.mBook != null) {
                Tracker.getInstance().trackActivity(eBookFragment.mBook.getBookID(), Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED, "");
            }
            ((com.torvotro.bookshelf.documents.ebooks.EBookFragment) this).controller.hideVerseSelectionView();
        }
        EventBus.getDefault().post(new EvtAppShowLastNonDocumentFragment(false));            //go to my study tools
    }

}
