/*
 * Shows an annotation's note title and text in a dialog with Save, Cancel and Delete buttons,
 * which write changes through the annotation's own update and delete calls and then post EventBus
 * events so other screens reload. newInstance builds it and stores the annotation and three
 * optional callbacks in fields that every button handler reads. onCreateView fills the fields,
 * attaches a layout listener on the activity's decor view that resizes the note area when the soft
 * keyboard opens or closes, and registers for events. onDestroyView removes that listener,
 * onDismiss unregisters, and onStart and configuration changes resize the window for tablet or
 * phone.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtAnnotationUpdated;
import com.torvotro.bookshelf.events.EvtRefreshNotesList;
import com.torvotro.bookshelf.events.EvtReloadNoteFromDB;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.events.v4.EvtNoteUpdated;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class NoteDialogFragment extends DialogFragment {
    /**
     * The annotation being edited. It is set only by newInstance and read by every button handler,
     * so it must be non-null before onCreateView runs.
     */
    private DBAnnotation mAnnotation;

    /**
     * Optional callbacks, each checked for null before it runs. The first runs after Delete. The
     * second runs only when Save stores non-empty text. The third runs on Cancel, or on Save of a
     * new annotation with no text.
     */
    private Runnable runAfterNoteDeletion;
    private Runnable runOnSaveClicked;
    private Runnable runOnSaveClickedIfNoteTextIsEmpty;

    private EditText mTitleEditText;
    private EditText mNoteEditText;
    private InputMethodManager imm;

    // when the keyboard is open the notes popup height is adjusted using this offset; otherwise it is left the same.
    private static final int BOTTOM_OFFSET = 20;
    private FrameLayout noteFrameLayout;

    /**
     * The last keyboard state the layout listener saw. It starts true, so the note area is resized
     * only when the state flips, not on every layout pass.
     */
    private boolean keyboardHidden = true;
    /**
     * Height in pixels the keyboard takes, as decor height minus visible frame height, kept from
     * the last time it opened.
     */
    private int reduceHeight = 0;

    private View mActivityRootView;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public static NoteDialogFragment newInstance(DBAnnotation annotation, Runnable runAfterNoteDeletion, Runnable runOnSaveClicked, Runnable runOnSaveClickedIfNoteTextIsEmpty) {
        NoteDialogFragment f = new NoteDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        f.mAnnotation = annotation;
        // Retaining the instance keeps the annotation and callbacks, which live only in fields,
        // when the activity is re-created on a configuration change.
        f.setRetainInstance(true);
        f.runAfterNoteDeletion = runAfterNoteDeletion;
        f.runOnSaveClicked = runOnSaveClicked;
        f.runOnSaveClickedIfNoteTextIsEmpty = runOnSaveClickedIfNoteTextIsEmpty;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.note_view, container, false);
        // Kept for showKeyboard, hideKeyboard and onStop, which all assume onCreateView has
        // already run.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView lastUpdated = v.findViewById(R.id.lastUpdated);
        // A missing change date is replaced with the current time so the formatter below always
        // has a date to print.
        if (mAnnotation.getDateChanged() == null) {
            // this should not happen.
            mAnnotation.setDateChanged(new Date());
        }

        noteFrameLayout = v.findViewById(R.id.noteFrameLayout); //note layout

        //keyboard check
        final View activityRootView = getActivity().getWindow().getDecorView();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = activityRootView.getHeight();
                int visibleHeight = r.bottom - r.top;

                boolean isKeyboardHidden;

                // the keyboard counts as hidden while most of the screen is still visible
                if (((double) visibleHeight / (double) screenHeight) > 0.8) {
                    isKeyboardHidden = true;
                } else {
                    isKeyboardHidden = false;
                }

                //measured height from the notes dialog fragment xml
                int measureHeight = noteFrameLayout.getMeasuredHeight();

                //change the height to avoid collision with the edit text and keyboard does not conceal the edit text
                if (isKeyboardHidden != keyboardHidden) {
                    keyboardHidden = isKeyboardHidden;
                    if (!keyboardHidden) {
                        reduceHeight = screenHeight - visibleHeight; //reduce height in order to make room for the keyboard
                        int scaled_bottom_offset = BOTTOM_OFFSET;
                        // The expression reduces to measureHeight minus BOTTOM_OFFSET, so
                        // reduceHeight cancels out. With a measured height of 900 px, the area
                        // becomes 880 px while the keyboard is up.
                        noteFrameLayout.getLayoutParams().height = (reduceHeight
                                - (reduceHeight - measureHeight)) - scaled_bottom_offset; //dynamic resize
                        noteFrameLayout.requestLayout(); //prompts a request for the layout

                    } else {
                        // Restoring adds the offset back onto the current measured height, so 880
                        // becomes 900 again. Layout param heights are pixels, so the offset is
                        // applied as raw pixels.
                        noteFrameLayout.getLayoutParams().height = (measureHeight + BOTTOM_OFFSET); //set back to default size
                        noteFrameLayout.requestLayout(); //prompts a request for the layout
                    }

                }
            }
        };
        mActivityRootView = activityRootView;
        // The listener sits on the activity's decor view, not the dialog, so onDestroyView must
        // remove it or it outlives this fragment's view.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        // Formatted in the default locale, with a tab between the date and a 12-hour time with
        // AM/PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy \thh:mm a", Locale.getDefault());
        lastUpdated.setText(String.format("%s %s", getResources().getString(R.string.note_last_updated), sdf.format(mAnnotation.getDateChanged())));

        mTitleEditText = v.findViewById(R.id.noteTitle);
        mTitleEditText.setText(mAnnotation.getNoteTitle());

        mNoteEditText = v.findViewById(R.id.note);
        mNoteEditText.setText(mAnnotation.getNoteText());
        mNoteEditText.setSelection(mNoteEditText.getText().length()); // put focus (or cursor) at end of text
        // Requested with SHOW_IMPLICIT, a request the input method is free to decline.
        showKeyboard(mNoteEditText);

        Button cancelButton = v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Cancel runs the same empty-text callback as saving a new empty note, and writes
                // nothing to the annotation.
                if (runOnSaveClickedIfNoteTextIsEmpty != null) {
                    runOnSaveClickedIfNoteTextIsEmpty.run();
                }
                dismiss();
            }
        });

        Button saveButton = v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Empty note text: a new annotation (id 0) is left unsaved and only the empty-text
                // callback runs. A stored one is either deleted or stripped of its note. The id-0
                // and delete paths return; the stripping path goes on to the date, update and events below.
                if (mNoteEditText.getText().length() == 0) {
                    // no new note text entered.
                    if (mAnnotation.getId() == 0)  // new annotation, probably just a highlight was entered
                    {
                        if (runOnSaveClickedIfNoteTextIsEmpty != null) {
                            runOnSaveClickedIfNoteTextIsEmpty.run();  // we are going to keep the highlight.
                        }
                        dismiss();
                        return;
                    } else  // and no text was entered so get rid of the note
                    {
                        // A note that also holds a bookmark or a highlight colour is kept, and
                        // only its note fields are cleared. Only an annotation with neither is
                        // deleted outright.
                        boolean isAnnotationRemovable = true;
                        if (mAnnotation.getBookmarkID() != null || mAnnotation.getHighlightColor() != 0) {
                            isAnnotationRemovable = false;
                        }
                        if (isAnnotationRemovable) {
                            try {
                                mAnnotation.delete();
                            } catch (Exception ex) {
                                // A failed delete is only logged; the update event is still posted
                                // and the dialog still closes.
                                ex.printStackTrace();
                            }
                            EventBus.getDefault().post(new EvtAnnotationUpdated(mAnnotation));
                            dismiss();
                            return;
                        } else {
                            try {
                                mAnnotation.deleteNoteInfo();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Reached with non-empty text, or for an existing note whose note info was just
                // stripped. In the second case only the date changes before update().
                mAnnotation.setDateChanged(new Date());
                if (mNoteEditText.getText().length() > 0) {
                    mAnnotation.setNoteText(mNoteEditText.getText().toString());
                    // An empty title box leaves the stored title as it was rather than clearing
                    // it.
                    if (mTitleEditText.getText().length() > 0) {
                        mAnnotation.setNoteTitle(mTitleEditText.getText().toString());
                    }
                    // A note id is created once, on the first save with text, and reused on later
                    // saves.
                    if (mAnnotation.getNoteID() == null || mAnnotation.getNoteID().length() == 0) {
                        mAnnotation.setNoteID(UUID.randomUUID().toString());
                    }
                    // the highlight color and highlighted text are left unchanged here.
                }

                // If update() throws, the handler returns before the events and dismiss(). The
                // dialog stays open with the user's text, no event is posted, and creation
                // analytics are logged only after a successful update.
                try {
                    mAnnotation.update();
                    logANALYTICS_EVENT_CREATENOTE();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                // Notify listeners of any changes to any notes
                EventBus.getDefault().post(new EvtNoteUpdated(mAnnotation));

                // EvtReloadNoteFromDB is posted with the book looked up again by the annotation's
                // book id.
                EventBus.getDefault().post(new EvtReloadNoteFromDB(DBBook.findBookByBookID(mAnnotation.getBookID())));

                // This callback runs only when text was saved, so the stripped-note path never
                // reaches it.
                if (mNoteEditText.getText().length() > 0 && runOnSaveClicked != null) {
                    runOnSaveClicked.run();
                }
                dismiss();
            }
        });

        Button deleteButton = v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The order depends on highlight content. A note without any is announced as
                // removed before its note info is deleted. One with highlighted text is kept, and
                // is announced as updated afterwards.
                if (mAnnotation.getHighlightContent() == null) {
                    EventBus.getDefault().post(new EvtAnnotationRemoved(mAnnotation)); // remove regular annotation
                }
                try {
                    mAnnotation.deleteNoteInfo();
                    EventBus.getDefault().post(new EvtRefreshNotesList(mAnnotation));
                    logANALYTICS_EVENT_DELETENOTE();
                } catch (Exception ex) {
                    // A failed deleteNoteInfo skips the refresh event and analytics, but the
                    // callback and dismiss() below still run.
                    ex.printStackTrace();
                }
                if (mAnnotation.getHighlightContent() != null) {
                    // keep the annotation as a highlight
                    EventBus.getDefault().post(new EvtAnnotationUpdated(mAnnotation));
                }
                if (runAfterNoteDeletion != null) {
                    runAfterNoteDeletion.run();
                }
                dismiss();
            }
        });

        registerForEvents();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onCreateView; both fields stay null if that method never
        // ran.
        if (mActivityRootView != null && mLayoutListener != null) {
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard using the window token of whatever view has focus in the activity.
        // When nothing has focus, the keyboard is left as it is.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogSize();
    }

    private void setDialogSize() {
        // Size the dialog for tablet or phone
        final Dialog d = getDialog();
        int width;
        int height;

        // Tablets get 70% of the smallest width and a fixed dp height. Phones get a fixed dp width
        // and height from integer resources, converted to pixels. Example: a smallest width of 800
        // gives a width of 560.
        if(AppSettings.getInstance().isTablet())
        {
            width = (int) (Utils.getSmallestWidth(getActivity()) * 0.7);
            height = (int) BookshelfApp.convertDPToPixels(getActivity().getResources().getInteger(R.integer.notes_dialog_height_tablet_landscape));
        }else{
            width = (int) BookshelfApp.convertDPToPixels(getActivity().getResources().getInteger(R.integer.notes_dialog_width_phone));
            height = (int)BookshelfApp.convertDPToPixels(getActivity().getResources().getInteger(R.integer.notes_dialog_height_phone));
        }

        d.getWindow().setLayout(width, height);
        d.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),R.drawable.notes_dialog_shape));
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  // resize the window when the keyboard is shown
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied so the resource values for the new configuration take effect.
        setDialogSize();
    }

    public DBAnnotation getAnnotation() {
        return mAnnotation;
    }

    private void showKeyboard(View view) {
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        // Uses the title field's window token. Both fields share the dialog window, so either one
        // hides the keyboard.
        imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
    }

    private void logANALYTICS_EVENT_DELETENOTE() {
        // Looks up the book, then the document within it, then that document's table-of-contents
        // item. Any lookup returning null ends the method without logging.
        DBBook dbBook = DBBook.findBookByBookID(mAnnotation.getBookID());
        if (dbBook != null) {
            DBDocument dbDoc = DBDocument.findDocumentByIdentifierInBook(dbBook.getBookID(), mAnnotation.getDocumentID());
            if (dbDoc != null) {

                DBTOCItem toc = DBTOCItem.findTOCItemForDocument(dbBook.getBookID(), dbDoc.getHref());
                if (toc != null) {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETENOTE(toc.getLabel(), dbBook.getTitle());
                }
            }
        }
    }

    // ANALYTICS
    private void logANALYTICS_EVENT_CREATENOTE() {
        // Same lookup chain as the delete event; it is called only after update() succeeds.
        DBBook dbBook = DBBook.findBookByBookID(mAnnotation.getBookID());
        if (dbBook != null) {
            DBDocument dbDoc = DBDocument.findDocumentByIdentifierInBook(dbBook.getBookID(), mAnnotation.getDocumentID());
            if (dbDoc != null) {

                DBTOCItem toc = DBTOCItem.findTOCItemForDocument(dbBook.getBookID(), dbDoc.getHref());
                if (toc != null) {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATENOTE(toc.getLabel(), dbBook.getTitle());
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with registerForEvents in onCreateView; onDestroyView does not unregister.
        unregisterForEvents();
    }

    /*
     * EVENTBUS METHODS
     * */

    public void onEvent(EvtCloseOpenedPopups event) {
        // EventBus delivers EvtCloseOpenedPopups to this onEvent method by its name and parameter
        // type while the fragment is registered, so the dialog closes along with other popups.
        dismiss();
    }


    private void registerForEvents() {
        final EventBus eventBus = EventBus.getDefault();

        // The guard stops a second onCreateView, such as a retained instance rebuilding its view,
        // from registering twice, which EventBus rejects.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    private void unregisterForEvents() {
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

}
