/*
 * Shows a popup dialog listing the bookmarks of one ebook or audiobook, sized to the screen and
 * styled to the current app theme. newInstance hands it the activity and the item. onCreateView
 * then builds the views, picks the list adapter by media type, applies the theme and registers on
 * the default EventBus. Buttons in the popup post events to open the bookmarks navigation screen
 * or to create a bookmark, and an EvtCloseOpenedPopups event closes it. On dismissal or
 * destruction it clears the shared showing-popup flag in AppSettings and unregisters from the bus.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtCreateAudioBookmark;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.events.v4.EvtCreateNewBookmark;
import com.torvotro.bookshelf.events.v4.EvtOpenBookmarksNavFragmentFromBookmarksDialog;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

/***
 * Class to control the Bookmarks Popup
 * 
 */
public class BookmarksDialogFragment extends DialogFragment {

    /**
     * Set only through newInstance as plain fields rather than arguments, so this and book are
     * null if the system recreates the fragment on its own; onCreate then closes it.
     */
    private Activity activity;

    /**
     * The item whose bookmarks are listed; the type of its media holder decides the title, the
     * padding, the adapter and which event each button posts.
     */
    private BookmarkItem book;

    private TextView tvFragmentBookBookmarksTitle;

    private View view; // The View used to display the fragment. Used to apply the current UI color scheme
                        // to the dialog fragment

    DialogEBookBookmarksListAdapter bookmarksForEbooksAdapter;
    /**
     * fillBookmarksList creates only one of these two adapters per dialog, and onEditButtonClicked
     * acts on whichever is non-null, checking the ebook adapter first.
     */
    DialogAudioBookListAdapter audioBookmarksListAdapter;
    private TextView tvEdit;
    ListView lvBookmarks;
    private RelativeLayout rlBookmarksTitleBar;
    private View rlBookmarksNavigationFragmentButton;
    private View newBookmarkButton;
    private View newBookmarkButtonDelimiter;

    /**
     * Builds the dialog with its activity and item written straight into the fields; both must be
     * non-null, since onStart, onCreateView and the click handlers dereference them.
     */
    public static BookmarksDialogFragment newInstance(final Activity activity, BookmarkItem book) {

        BookmarksDialogFragment dialogFragmentInstance = new BookmarksDialogFragment();
        dialogFragmentInstance.activity = activity;
        dialogFragmentInstance.book = book;

        return dialogFragmentInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, it has no book or activity, so it closes before its views are
        // built.
        if (book == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Sizing is redone on every start and reads the display through activity, so activity must
        // already be set by newInstance.
        calculateDialogSize();
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.white);
        getDialog().getWindow().setBackgroundDrawable(new BitmapDrawable(null, ""));
        getDialog().setCancelable(true);
        // A dim amount of 0.33 darkens the screen behind the popup by about a third.
        getDialog().getWindow().setDimAmount(0.33f);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Assigns the enter and exit animation style by writing directly into the window's layout
        // attributes.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.GeneralSettingsAnimation;

    }

    /**
     * Height is the screen height less 30%; for example, 2000 px gives 2000 - 600 = 1400 px.
     * Tablets get a fixed 450 dp width placed at the top and start edges, and phones get a
     * full-width window at the top.
     */
    private void calculateDialogSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int desiredWidth, desiredHeight;
        desiredHeight = (int) (metrics.heightPixels - (metrics.heightPixels * 0.30f));

        if (AppSettings.getInstance().isTablet()) {
            desiredWidth = (int) BookshelfApp.convertDPToPixels(450);
            getDialog().getWindow().setLayout(desiredWidth, desiredHeight);
            getDialog().getWindow().setGravity(Gravity.TOP | Gravity.START);
        } else {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, desiredHeight);
            getDialog().getWindow().setGravity(Gravity.TOP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.v4_bookmarks_dialog_fragment, container, false);
        // The title feature is turned off here, before the view is returned, because Android only
        // accepts window feature requests before the content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rlBookmarksTitleBar = (RelativeLayout) view.findViewById(R.id.bookmarksDialogFragmentNavBar);
        lvBookmarks = (ListView) view.findViewById(R.id.bookmarkFragmentListView);
        tvFragmentBookBookmarksTitle = (TextView) view.findViewById(R.id.tvFragmentBookBookmarksTextView);
        //Small margin for tablets on audioBooks
        if (AppSettings.getInstance().isTablet()) {
            // All variants keep a 25 dp top inset. Only the left inset differs: 5 dp for tablet
            // audiobooks, 50 dp for tablet ebooks and none on phones.
            if (book.getMediaHolder() instanceof DBAudioBook) {
                view.setPadding((int) BookshelfApp.convertDPToPixels(5),
                        (int) BookshelfApp.convertDPToPixels(25), 0, 0);
            } else {
                view.setPadding((int) BookshelfApp.convertDPToPixels(50),
                        (int) BookshelfApp.convertDPToPixels(25), 0, 0);
            }
        } else {
            view.setPadding(0, (int) BookshelfApp.convertDPToPixels(25), 0, 0);
        }
        tvEdit = (TextView) view.findViewById(R.id.editButton);
        // Toggles delete mode on the list rows; see onEditButtonClicked.
        tvEdit.setOnClickListener(v -> onEditButtonClicked());

        if (book != null) {
            // Any holder that is not a DBAudioBook gets the ebook title.
            if (book.getMediaHolder() instanceof DBAudioBook) {

                tvFragmentBookBookmarksTitle.setText(getString(R.string.bookmarks_dialog_audioBook_title));
            } else {
                tvFragmentBookBookmarksTitle.setText(getString(R.string.bookmarks_dialog_eBook_title));
            }
        }

        rlBookmarksNavigationFragmentButton = view.findViewById(R.id.bookmarksNavFragmentButton);
        // Looks up the book record by media id and posts its book id. DBBook items use getBookID,
        // and any other holder is looked up as a DBAudioBook. The dialog closes after the event is
        // posted.
        rlBookmarksNavigationFragmentButton.setOnClickListener(v -> {
            if (book.getMediaHolder() instanceof DBBook) {
                EventBus.getDefault().post(
                        new EvtOpenBookmarksNavFragmentFromBookmarksDialog(DBBook.findBookByMediaID(book.getMedia()
                                .getMediaId()).getBookID()));
            } else {
                EventBus.getDefault().post(
                        new EvtOpenBookmarksNavFragmentFromBookmarksDialog(DBAudioBook.findBookByMediaID(book.getMedia()
                                .getMediaId()).getBookId()));
            }
            dismiss();
        });

        // New Bookmark Button
        newBookmarkButton = view.findViewById(R.id.new_bookmark_button);
        // Closes the popup first and then posts the event. Ebooks get a plain
        // EvtCreateNewBookmark, while any other holder gets an audio bookmark request that carries
        // the media id.
        newBookmarkButton.setOnClickListener(v -> {
            dismiss();
            if (book.getMediaHolder() instanceof DBBook) {
                EventBus.getDefault().post(new EvtCreateNewBookmark());
            } else {
                EventBus.getDefault().post(new EvtCreateAudioBookmark(book.getMedia().getMediaId()));
            }
        });

        // New Bookmark Button separator
        newBookmarkButtonDelimiter = view.findViewById(R.id.viewNewBookmarkDelimiter);

        // The theme is applied only after every themed view has been looked up; applyUiTheme would
        // dereference them otherwise.
        applyUiTheme();

        fillBookmarksList(book);

        // Registration is guarded, so building the view again on the same instance does not
        // register it twice.
        registerForEvents();

        return view;
    }

    /**
     * Picks the title color and backgrounds by comparing the theme name, ignoring case, against
     * white, sepia and black; any other theme keeps the layout's own colors. Tablets get shaped
     * drawables for the title bar and the bottom button, while phones get plain colors. Without an
     * activity, the white and sepia titles fall back to the grey that the black theme always uses.
     */
    void applyUiTheme() {
        if (view == null)
            return;
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            if (activity != null) {
                tvFragmentBookBookmarksTitle.setTextColor(Utils.getColor(activity, R.color.black));
            } else {
                tvFragmentBookBookmarksTitle.setTextColor(Color.parseColor("#7F7F7F"));
            }
            if (AppSettings.getInstance().isTablet()) {
                rlBookmarksTitleBar.setBackgroundResource(R.drawable.odp_title_shape);
                rlBookmarksNavigationFragmentButton
                        .setBackgroundResource(R.drawable.bookmarks_dialog_bottom_white_shape);
            } else {
                rlBookmarksTitleBar.setBackgroundResource(R.color.light_gray);
                rlBookmarksNavigationFragmentButton.setBackgroundResource(R.color.gsi_white);
            }
            newBookmarkButton.setBackgroundResource(R.color.gsi_white);
            newBookmarkButtonDelimiter.setBackgroundResource(R.color.odp_divider_color);
            lvBookmarks.setBackgroundResource(R.color.gsi_white);
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            if (activity != null) {
                tvFragmentBookBookmarksTitle.setTextColor(Utils.getColor(activity, R.color.black));
            } else {
                tvFragmentBookBookmarksTitle.setTextColor(Color.parseColor("#7F7F7F"));
            }
            if (AppSettings.getInstance().isTablet()) {
                rlBookmarksTitleBar.setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
                rlBookmarksNavigationFragmentButton.setBackgroundResource(R.drawable.bookmarks_dialog_botom_sepia_shape);
            } else {
                rlBookmarksTitleBar.setBackgroundResource(R.color.document_popup_title_sepia_background);
                rlBookmarksNavigationFragmentButton.setBackgroundResource(R.color.gsi_sepia);
            }
            newBookmarkButton.setBackgroundResource(R.color.gsi_sepia);
            newBookmarkButtonDelimiter.setBackgroundResource(R.color.odp_divider_color);
            lvBookmarks.setBackgroundResource(R.color.gsi_sepia);
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
            tvFragmentBookBookmarksTitle.setTextColor(Color.parseColor("#7F7F7F"));
            if (AppSettings.getInstance().isTablet()) {
                rlBookmarksTitleBar.setBackgroundResource(R.drawable.odp_title_library_shape);
                rlBookmarksNavigationFragmentButton.setBackgroundResource(R.drawable.bookmarks_dialog_bottom_night_shape);
            } else {
                rlBookmarksTitleBar.setBackgroundResource(R.color.document_popup_title_background);
                rlBookmarksNavigationFragmentButton.setBackgroundResource(R.color.document_popup_background);
            }
            lvBookmarks.setBackgroundResource(R.color.document_popup_background);
            newBookmarkButtonDelimiter.setBackgroundResource(R.color.gsi_white);
            newBookmarkButton.setBackgroundResource(R.color.document_popup_background);
        }
    }

    /**
     * Flips the adapter's close-button flag. While the flag is on, the label shows Done in bold;
     * while it is off, it shows Edit in normal weight. It then redraws the list so each row picks
     * up the flag, and it does nothing when neither adapter exists.
     */
    private void onEditButtonClicked() {
        if (bookmarksForEbooksAdapter != null) {
            bookmarksForEbooksAdapter.setShowCloseButton(!bookmarksForEbooksAdapter.isShowCloseButton());
            if (!bookmarksForEbooksAdapter.isShowCloseButton()) {
                tvEdit.setText(activity.getResources().getText(R.string.odp_tv_edit_text));
                tvEdit.setTypeface(null, Typeface.NORMAL);
            } else {
                tvEdit.setText(activity.getResources().getText(R.string.odp_tv_done_text));
                tvEdit.setTypeface(null, Typeface.BOLD);
            }
            bookmarksForEbooksAdapter.notifyDataSetChanged();
        } else if (audioBookmarksListAdapter != null) {
            audioBookmarksListAdapter.setShowCloseButton(!audioBookmarksListAdapter.isShowCloseButton());
            if (!audioBookmarksListAdapter.isShowCloseButton()) {
                tvEdit.setText(activity.getResources().getText(R.string.odp_tv_edit_text));
                tvEdit.setTypeface(null, Typeface.NORMAL);
            } else {
                tvEdit.setText(activity.getResources().getText(R.string.odp_tv_done_text));
                tvEdit.setTypeface(null, Typeface.BOLD);
            }
            audioBookmarksListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For a DBBook holder, bookmarks come from DBAnnotation by book id and go into the ebook
     * adapter. Any other holder loads DBAudioBookmark rows for the same book id into the audiobook
     * adapter.
     */
    private void fillBookmarksList(BookmarkItem book) {

        if (book.getMediaHolder() instanceof DBBook) {
            bookmarksForEbooksAdapter = new DialogEBookBookmarksListAdapter(this, activity,
                    DBAnnotation.findBookmarksByBookID(book.getMedia().getBookId()), book);
            lvBookmarks.setAdapter(bookmarksForEbooksAdapter);

        } else {
            audioBookmarksListAdapter = new DialogAudioBookListAdapter(activity,
                    DBAudioBookmark.findBookmarksByBookId(book.getMedia().getBookId()), book, this);
            lvBookmarks.setAdapter(audioBookmarksListAdapter);
        }
    }

    /**
     * Destruction and dismissal both reset the shared popup flag and unregister; the isRegistered
     * check makes the second call harmless.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppSettings.getInstance().setShowingPopup(false);

        unregisterForEvents();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AppSettings.getInstance().setShowingPopup(false);
        unregisterForEvents();
    }

    /**
     * EventBus calls this when popups are asked to close, and it dismisses this dialog.
     */
    public void onEvent(EvtCloseOpenedPopups evtCloseOpenedPopups) {
        this.dismiss();
    }

    private void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterForEvents() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
