/*
 * A popup that lets the reader rename or delete an existing bookmark annotation, placed at given
 * screen coordinates over a host reader fragment. The constructor builds the view. show() places
 * the popup, adds a layout listener that lifts it when the keyboard covers it, and opens the
 * keyboard after a short timer. A changeOccured flag, set by edits, decides whether Save or the
 * Done key writes the trimmed name through update() before EvtShowBookmarks is posted. Delete asks
 * for confirmation in an AlertDialog. Dismissal cancels the timer, removes the listener and hides
 * the keyboard.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * This is the popup for opening a created bookmark
 *
 */
public class OpenBookmarkPopup extends BookshelfPopup {

    private Context mContext;
    private ViewGroup mViewRoot;
    private DBAnnotation dbAnnotation;
    private EditText etBookmarkName;
    private int xLocation, yLocation;
    /**
     * True once the name has been edited, and cleared only by a successful save. The handlers use
     * it to tell a failed save from a good one.
     */
    private boolean changeOccured;
    private DBBook dbBook;
    private InputMethodManager imm;
    private Timer mTimer;
    private View mAnchor;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private EBookFragment host;

    public OpenBookmarkPopup(EBookFragment host, ViewGroup viewRoot, DBBook book, DBAnnotation annotation, int xLocation, int yLocation) {
        super(null);
        this.host = host;
        this.mContext = host.getActivity();
        this.mViewRoot =viewRoot;
        this.dbAnnotation = annotation;
        this.xLocation = xLocation;
        this.yLocation = yLocation;
        this.dbBook = book;
        changeOccured = false;

        initUI();
    }

    private void initUI(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View popupView = inflater.inflate(R.layout.open_bookmark_popup, mViewRoot, false);
        setContentView(popupView);
        etBookmarkName = (EditText) popupView.findViewById(R.id.etPopupBookmarkName);
        // The black theme swaps in night backgrounds for the popup body and the name field.
        if (AppSettings.getInstance().getTheme().equals(AppSettings.AppThemes.THEME_BLACK.getValue())) {
            View v = popupView.findViewById(R.id.rlOpenedBookmark);
            v.setBackgroundResource(R.drawable.bookmark_popup_background_night);

            etBookmarkName.setBackgroundColor(Utils.getColor(host.getActivity(),R.color.gsi_night_1));
        }

        // get the name from the annotation object and set it into the bookmark name text view
        etBookmarkName.setText(Utils.fromHtml(dbAnnotation.getBookmarkName()));

        etBookmarkName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
                // Done saves only if something changed. If the save failed, the flag stays set and
                // returning true keeps the popup open. Any other editor action only marks a
                // change.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (changeOccured) {
                        createBookmarkAndFireEvent();
                        if (changeOccured) {
                            return true;
                        }
                    }
                    EventBus.getDefault().post(new EvtShowBookmarks());
                    dismiss();
                } else {
                    changeOccured = true;
                }
                return false;
            }
        });
        etBookmarkName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                changeOccured = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        TextView tvBookmarkBook = (TextView) popupView.findViewById(R.id.tvPopupBookmarkBook);
        // StringUtils.abbreviate caps the title at 30 characters including the ellipsis. A
        // 40-character title shows its first 27 characters followed by three dots.
        tvBookmarkBook .setText(StringUtils.abbreviate(dbBook.getTitle(),30));

        // set the keyboard
        etBookmarkName.requestFocus();
        View btnSaveBookmark = popupView.findViewById(R.id.btnPopupSaveBookmark);
        btnSaveBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the Done key. An unchanged name simply returns to the bookmark
                // list. A changed one must save successfully before EvtShowBookmarks and dismiss()
                // run.
                if(changeOccured){
                    createBookmarkAndFireEvent();
                    if (changeOccured) {
                        return;
                    }
                }
                EventBus.getDefault().post(new EvtShowBookmarks());
                dismiss();
            }
        });

        View btnDeleteBookmark = popupView.findViewById(R.id.btnPopupDeleteBookmark);
        btnDeleteBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeletionDialog();
            }
        });

        // Focusable, so the name field inside the popup can take typing.
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable(null,""));
        setOutsideTouchable(true);
    }

    /**
     * This is called when the bookmark is saved. It stores the new bookmark name in the database and dismisses the popup
     */
    private void createBookmarkAndFireEvent() {
        try {
            // The name is trimmed before saving. The popup is dismissed here only when update()
            // succeeds, and callers keep it open when the save fails.
            dbAnnotation.setBookmarkName(etBookmarkName.getText().toString().trim());
            dbAnnotation.setDateChanged(new Date());
            dbAnnotation.update();
            changeOccured = false;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show(final View anchor){
        setAnimationStyle(-1);
        mAnchor = anchor;
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                anchor.getWindowVisibleDisplayFrame(r);

                int screenHeight = anchor.getRootView().getHeight();
                // The keyboard height is taken as root height minus the visible frame. Example:
                // 2000 and a visible 1200 give 800, which is above 150. If the popup sat below
                // 1000, it moves to y = 2000 / 2.5 = 800, keeping its x and fixed size.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if(keypadHeight > 150 && yLocation > screenHeight/2){
                    update(xLocation, (int)(screenHeight/2.5), (int) mContext.getResources().getDimension(R.dimen.bookmarks_popup_width), (int)mContext.getResources().getDimension(R.dimen.bookmarks_popup_hiehgt));
                }
            }
        };
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        // Gravity 0 places the popup by the raw x and y given to the constructor. The update()
        // after it then sets the size from dimension resources.
        showAtLocation(anchor, 0, xLocation, yLocation);
        update((int) mContext.getResources().getDimension(R.dimen.bookmarks_popup_width), (int)mContext.getResources().getDimension(R.dimen.bookmarks_popup_hiehgt));

        final Timer timer = new Timer();
        mTimer = timer;
        // After 200 ms the keyboard is forced open from the timer's thread. imm is assigned only
        // here, so closeKeyboard() does nothing if the popup closes before the timer fires.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                timer.cancel();
            }
        }, 200); //Allowing time for dialog render
    }

    public EditText getBookMarkEditText(){
        return etBookmarkName;
    }

    public void closeKeyboard(){
        if(imm != null){
            // This hides the keyboard opened by show().
            imm.hideSoftInputFromWindow(etBookmarkName.getWindowToken(), 0);
        }
    }

    // The keyboard is hidden while the name field is still in its window; once the popup is
    // gone the field has no window token left to hide it by.
    @Override
    public void dismiss() {
        closeKeyboard();
        super.dismiss();
    }

    @Override
    public void onDismissCalled() {
        // Undoes what show() set up. The pending keyboard timer is cancelled and the layout
        // listener removed, and both fields are cleared so a second call skips them.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mAnchor != null && mLayoutListener != null) {
            mAnchor.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
            mLayoutListener = null;
            mAnchor = null;
        }
        closeKeyboard();
    }

    private void showDeletionDialog() {
        // The confirmation is posted to the main looper, so it is built on the UI thread whichever
        // thread calls this.
        Handler mainThread = new Handler(mContext.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Show the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.bookmark_popup_title);
                builder.setMessage(R.string.bookmark_popup_desc);
                // Not cancelable, so only Yes or No closes it.
                builder.setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // Analytics are logged before deleteBookmarkInfo, while the annotation
                            // still holds its bookmark data. If any step throws, the remaining
                            // events are skipped, but the dialog and popup still close.
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("EBookView", dbAnnotation);
                            dbAnnotation.deleteBookmarkInfo();
                            EventBus.getDefault().post(new EvtAnnotationRemoved(dbAnnotation));
                            EventBus.getDefault().post(new EvtShowBookmarks());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                        dismiss();
                    }
                })
                .setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
}
