/*
 * Shows a book's table of contents as a dialog, one level at a time: the list holds the children
 * of mTOCItem, and reload() rebuilds that list, the title and the back button from mTOCItem.
 * Tapping an item with children moves down a level, the back button moves up to the parent, and
 * tapping a leaf posts the matching document on the EventBus and dismisses the dialog. When the
 * view is created, updateTocItemAndPosition opens the level that holds the reader's current
 * document and rebuilds previousItems as the path from the root. Callers pass the book, document
 * and title source through setTOCDialogFragmentData before the view is built; the ViewPager gets
 * one more inflated page on every step up or down.
 */
package com.torvotro.bookshelf.studytools.toc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.events.audioevents.EvtPlayNextChapterOnPlaybackEnd;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPageAdapter;
import com.torvotro.bookshelf.utils.BookshelfPageChangeListener;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

/**
 * Dialog fragment whose visible list is always the child level of mTOCItem, kept in mTOCItems and
 * shown through TOCListAdapter.
 */
public class TOCStudyToolFragment extends DialogFragment {

    private ListView tocListView;

    private TOCListAdapter mAdapter;

    private DBBook mBook;
    private DBDocument mDocument;
    /**
     * Parent of the level on screen; reload lists the items whose parent id is this item's id, and
     * a parent id of 0 marks a root-level item.
     */
    private DBTOCItem mTOCItem;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads, so the book and level
     * can be looked up again by id after recreation.
     */
    private static final String KEY_BOOK_ID = "bookID";
    private static final String KEY_TOC_ITEM_ID = "tocitemid";
    /**
     * Children currently listed; the adapter reads this field directly, so reload replaces it and
     * then notifies the adapter.
     */
    private ArrayList<DBTOCItem> mTOCItems;
    /**
     * Set by setTOCDialogFragmentData or, failing that, by onStart; reload does nothing while it
     * is null.
     */
    private Activity activity;
    private RelativeLayout rlEbookToc;
    private LayoutInflater mInflater;
    private ViewPager mPager;
    private ImageButton mBackButton;
    private String bookTitle;
    /**
     * Pages handed to the ViewPager; each navigation step appends one more inflated page and gives
     * the pager a new adapter.
     */
    private List<View> listViews;
    private TextView tvTocTitle;
    /**
     * Path of TOC items from the root toward the active item: updateTocItemAndPosition rebuilds
     * it, addToStack and the back button change its tail, and the adapter only checks that it is
     * not empty.
     */
    private Deque<DBTOCItem> previousItems;
    /**
     * Audio manifest entries that onEventMainThread updates; it is only read when non-null.
     */
    List<DBAudioManifestItem> items;

    /**
     * Arguments stay empty; book, document and activity come later through
     * setTOCDialogFragmentData.
     */
    public static TOCStudyToolFragment newInstance() {
        final TOCStudyToolFragment frag = new TOCStudyToolFragment();
        final Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Starts the page list with one page at index 0 and attaches a page listener that gets the
     * container view, the start index and false. Nothing is set up, mInflater included, while the
     * fragment has no activity.
     */
    private void initViewPager(View v) {
        mPager = (ViewPager) v.findViewById(R.id.v_pager);
        listViews = new ArrayList<View>();
        if (getActivity() != null) {
            mInflater = getActivity().getLayoutInflater();
            //add list view
            listViews.add(mInflater.inflate(R.layout.fragment_tocstudy_tool, null));
            mPager.setAdapter(new BookshelfPageAdapter(listViews));
            mPager.setCurrentItem(0);
            mPager.addOnPageChangeListener(new BookshelfPageChangeListener(v, mPager.getCurrentItem(), false));
        }
    }

    /**
     * Stores what the dialog shows and picks its root title: the media title for the book, or the
     * TOCF_Title string when no media row exists. The fallback reads fragment resources, so it
     * needs the fragment attached. A null book leaves bookTitle unchanged.
     */
    public void setTOCDialogFragmentData(DBBook book, DBDocument doc, DBTOCItem mTOCItem, final Activity activity) {
        this.mBook = book;
        this.mTOCItem = mTOCItem;
        this.activity = activity;
        this.mDocument = doc;
        if (book != null) {
            DBMedia m = DBMedia.findMediaByBookId(book.getBookID());
            if (m != null) {
                bookTitle = m.getTitle();
            } else {
                bookTitle = this.getResources().getString(R.string.TOCF_Title);
            }
        }
    }

    /**
     * Needs mBook, mTOCItem and the views from onCreateView. The title is the current item's label
     * shortened by StringUtils.abbreviate to at most 30 characters, including its "...", so a
     * 40-character label shows as its first 27 characters plus "...". At the root, where the
     * parent lookup finds nothing, the title is bookTitle.
     */
    public void reload() {
        if (activity == null) return;
        if (mBook == null || mTOCItem == null) return;
        DBTOCItem toc = DBTOCItem.findById(mTOCItem.getParentID());
        if (toc != null) {
            tvTocTitle.setText(StringUtils.abbreviate(mTOCItem.getLabel(), 30));
        } else {
            tvTocTitle.setText(bookTitle);
        }
        mTOCItems = (ArrayList<DBTOCItem>) DBTOCItem.tocItemsForBookParent(mBook.getBookID(), mTOCItem.getId());
        //Decode html chars in label, if still containing entities
        if (mTOCItems != null & mTOCItems.size() > 0) {
            for (DBTOCItem item : mTOCItems) {
                if (item.getLabel().contains("&") && item.getLabel().contains(";")) {
                    item.setLabel(StringEscapeUtils.unescapeHtml(item.getLabel()));
                }
            }
        }

        // INVISIBLE rather than GONE keeps the navigation bar's layout steady while the back
        // control is hidden at the root level.
        if (mTOCItem.getParentID() == 0) {
            ((View) mBackButton.getParent()).setVisibility(View.INVISIBLE);
        } else {
            ((View) mBackButton.getParent()).setVisibility(View.VISIBLE);
        }
        // The adapter exists only if onCreateView ran while attached, so the notify is skipped
        // otherwise.
        if (isAdded()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty collections let the adapter and the stack code run before any TOC data has loaded.
        mTOCItems = new ArrayList<DBTOCItem>();
        previousItems = new ArrayDeque<DBTOCItem>();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is 70% of the screen height; for example, 2000 px gives 1400 px. Tablets get
        // a 450dp-wide panel anchored top-start, and phones use full width anchored at the top.
        // activity falls back to the host activity when setTOCDialogFragmentData has not set it.
        if (activity == null) activity = getActivity();
        if (AppSettings.getInstance().isTablet()) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = (int) BookshelfApp.convertDPToPixels(450);
            int height = (int) (metrics.heightPixels - (metrics.heightPixels * 0.3f));
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setGravity(Gravity.START | Gravity.TOP);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = (int) (metrics.heightPixels - (metrics.heightPixels * 0.3f));
            getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height);
            getDialog().getWindow().setGravity(Gravity.TOP);
        }
        // The transparent window background lets the layout's own theme shapes show, and the area
        // behind the dialog is dimmed to a third.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setDimAmount(0.33f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tocstudy_tool, container, false);
        DialogFragment df = this;
        Dialog dialog = df.getDialog();
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (AppSettings.getInstance().isTablet()) {
            // Tablets get 15dp of left inset and both layouts get 25dp at the top.
            view.setPadding((int) BookshelfApp.convertDPToPixels(15), (int) BookshelfApp.convertDPToPixels(25), 0, 0);

        } else {
            view.setPadding(0, (int) BookshelfApp.convertDPToPixels(25), 0, 0);
        }
        rlEbookToc = (RelativeLayout) view.findViewById(R.id.rlEbookToc);

        // Restores the book and level from saved ids before updateTocItemAndPosition reads mBook
        // below.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_BOOK_ID)) {
                mBook = DBBook.findBookByBookID(savedInstanceState.getInt(KEY_BOOK_ID));
            }
            if (savedInstanceState.containsKey(KEY_TOC_ITEM_ID)) {
                mTOCItem = DBTOCItem.findById(savedInstanceState.getInt(KEY_TOC_ITEM_ID));
            }
        }
        // Adapter, pager and list listeners are only wired while attached; the lines after this
        // block expect them to exist.
        if (isAdded()) {
            mAdapter = new TOCListAdapter();
            initViewPager(rlEbookToc);
            tocListView = (ListView) view.findViewById(R.id.tocFragmentListView);
            tocListView.setOnItemClickListener(onEbookTocItemClick);
            tocListView.setAdapter(mAdapter);
        }
        mBackButton = (ImageButton) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(onBackButtonClick);
        // A second page is added and the pager is moved to index 1, which the back button treats
        // as its lowest page index.
        listViews.add(mInflater.inflate(R.layout.fragment_tocstudy_tool, null));
        mPager.setAdapter(new BookshelfPageAdapter(listViews));
        mPager.setCurrentItem(1);

        // Registered here and removed in onDismiss and onDestroyView; the bus delivers
        // EvtCloseOpenedPopups and playback events to this fragment.
        registerForEvents();

        tvTocTitle = (TextView) view.findViewById(R.id.tocFragmentBookTOCTextView);
        // Passing true opens at the level of the reader's document, or at the root items when
        // there is no document.
        updateTocItemAndPosition(mBook, mDocument, true);
        final View mainLayout = view.findViewById(R.id.tocDialogFragmentMainLayout);
        final View navBar = view.findViewById(R.id.tocDialogFragmentNavBar);
        final View docInfoButton = view.findViewById(R.id.doc_bookinfo);
        // The dialog is dismissed first, and the book info screen event and analytics log are
        // posted 50 ms later on the main thread's handler.
        docInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBook != null) {
                    dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, mBook.getMediaId()));
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("EBookView", DBMedia.findMediaById(mBook.getMediaId()), true);
                        }
                    }, 50);
                }
            }
        });
        // Tablets use shaped drawables and phones use flat colors. Only the black theme also
        // changes the title color, and the white theme on tablets leaves the navigation bar's
        // background unchanged.
        if (AppSettings.getInstance().isTablet()) {
            if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
                mainLayout.setBackgroundResource(R.drawable.toc_dialog_night_shape);
                navBar.setBackgroundResource(R.drawable.odp_title_library_shape);
                tvTocTitle.setTextColor(Utils.getColor(this.getActivity(), R.color.v4_primary_text_color));

            } else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
                mainLayout.setBackgroundResource(R.drawable.toc_dialog_sepia_shape);
                navBar.setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
            } else {
                mainLayout.setBackgroundResource(R.drawable.toc_dialog_white_shape);
            }
        } else {
            if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
                mainLayout.setBackgroundResource(R.color.document_popup_background);
                navBar.setBackgroundResource(R.color.document_popup_title_background);
                tvTocTitle.setTextColor(Utils.getColor(this.getActivity(), R.color.v4_sub_details_text_color));
            } else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
                mainLayout.setBackgroundResource(R.color.gsi_sepia);
                navBar.setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
            } else {
                mainLayout.setBackgroundResource(R.color.gsi_white);
                navBar.setBackgroundResource(R.color.light_gray);
            }
        }
        return view;
    }

    /**
     * Moves up one level; it does nothing with no item or at the root, where the parent id is 0.
     */
    private View.OnClickListener onBackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTOCItem == null) return;
            if (mTOCItem.getParentID() == 0) return;
            mTOCItem = DBTOCItem.findById(mTOCItem.getParentID());
            // A page is appended and the pager steps back one index, but never below 1; for
            // example, at index 2 with three pages, the list grows to four and the pager moves to
            // 1. The listener gets true for this backward step.
            listViews.add(mInflater.inflate(R.layout.fragment_tocstudy_tool, null));
            mPager.setAdapter(new BookshelfPageAdapter(listViews));
            if (mPager.getCurrentItem() <= 1) {
                mPager.setCurrentItem(1);
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
            mPager.addOnPageChangeListener(new BookshelfPageChangeListener(rlEbookToc, mPager.getCurrentItem(), true));
            // Drops the deepest entry so the path matches the new level.
            if (!previousItems.isEmpty()) {
                previousItems.removeLast();
            }
            reload();
        }
    };

    /**
     * A leaf with a matching document opens that document, and a leaf with no document in a sample
     * book opens the book info screen. A leaf with no document in any other book does nothing, and
     * an item with children opens its level.
     */
    private AdapterView.OnItemClickListener onEbookTocItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DBTOCItem selectedTocItem = mTOCItems.get(position);
            // The document is looked up by the item's content href inside its own book.
            DBDocument docInTocItemPosition = DBDocument.findDocumentByHRefInBook(selectedTocItem.getBookID(), selectedTocItem.getContent());
            if (selectedTocItem.childCount() == 0) {
                if (docInTocItemPosition != null) {
                    // The dismiss runs as the callback handed to the waiting-screenshot builder
                    // along with the document's file size, and the selection event carries the
                    // item's label for the reader.
                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenChangingDocumentFromTOCConsideringDocSize(
                            DBBook.inspectDocumentFileSize(mBook.rootPath(), docInTocItemPosition), new Runnable() {
                        @Override
                        public void run() {
                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }
                        }
                    });
                    EventBus.getDefault().post(new EvtEBookDocumentSelected(docInTocItemPosition, selectedTocItem.getLabel()));
                    addToStack(selectedTocItem);
                    return;
                } else {
                    if (mBook.isSample()) {
                        getDialog().dismiss();
                        Handler h = new Handler();
                        // Book info opens 150 ms after the dismiss, on the main thread.
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, mBook.getMediaId()));
                            }
                        }, 150);
                        return;
                    }

                }
            } else {
                // Moving down: the tapped item becomes the parent level, a page is appended, and
                // setCurrentItem(current + 2) is clamped by ViewPager to the last index, so it
                // lands on the new page. For example, from index 1 with three pages it lands on 2.
                mTOCItem = selectedTocItem;
                addToStack(selectedTocItem);
                listViews.add(mInflater.inflate(R.layout.fragment_tocstudy_tool, null));
                mPager.setAdapter(new BookshelfPageAdapter(listViews));
                mPager.setCurrentItem(mPager.getCurrentItem() + 2);
                mPager.addOnPageChangeListener(new BookshelfPageChangeListener(rlEbookToc, mPager.getCurrentItem(), false));
                reload();
            }
        }
    };

    /**
     * Replaces the path's last entry with the chosen item, then appends the first item of the list
     * still on screen. For example, [A, B] with C chosen becomes [A, C, X], where X is
     * mTOCItems.get(0); a click guarantees the list is non-empty.
     */
    public void addToStack(DBTOCItem item) {
        if (!previousItems.isEmpty()) {
            previousItems.removeLast();
        }
        previousItems.add(item);
        previousItems.add(mTOCItems.get(0));
        // The per-book recent selection is later used as a fallback by updateTocItemAndPosition
        // and for highlighting in the adapter.
        DBTOCItem.recentUserSelectedTocItemPerBook.put(item.getBookID(), item);
    }


    /**
     * Only ids are saved; onCreateView looks the rows up again from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mBook != null) {
            outState.putInt(KEY_BOOK_ID, mBook.getBookID());
        }
        if (mTOCItem != null) {
            outState.putInt(KEY_TOC_ITEM_ID, mTOCItem.getId());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the app-wide popup flag so other popups can show once this dialog is gone.
        AppSettings.getInstance().setShowingPopup(false);
        unregisterForEvents();
        Timber.d("DISMISSED...");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the enter and exit animation style on the dialog window's attributes once the
        // dialog exists.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.TOCDialogAnimation;
    }

    /**
     * EventBus calls this on the posting thread whenever any code asks open popups to close.
     */
    public void onEvent(EvtCloseOpenedPopups event) {
        this.dismiss();
    }

    private void registerForEvents() {
        // EventBus rejects a second registration of the same subscriber, so registration is
        // checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterForEvents() {
        // Matches the register guard so repeated dismissals do not unregister twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Sets mBook, then chooses an active item in this order: the TOC item for the document's href,
     * then the book's recent user selection, then the first root item, which is stored as the
     * recent selection. With no root items at all, it falls back to loadRootItems.
     */
    public void updateTocItemAndPosition(DBBook book, DBDocument doc, boolean isActiveInReader) {
        rlEbookToc.setVisibility(View.VISIBLE);
        mBook = book;
        if (isActiveInReader && doc != null) {
            DBTOCItem activeItem;
            DBTOCItem actualTocItem = DBTOCItem.findTOCItemByContentInBook(mBook.getBookID(), doc.getHref());
            if (actualTocItem != null) {
                activeItem = DBTOCItem.findById(DBTOCItem.findTOCItemByContentInBook(mBook.getBookID(), doc.getHref()).getId());
            } else {
                actualTocItem = DBTOCItem.recentUserSelectedTocItemPerBook.get(mBook.getBookID());
                if (actualTocItem == null) {
                    List<?> rootTocItems = DBTOCItem.findTocItemsForRoot(mBook.getBookID());
                    if (rootTocItems.isEmpty()) {
                        loadRootItems();
                        return;
                    }
                    actualTocItem = (DBTOCItem) rootTocItems.get(0);
                    DBTOCItem.recentUserSelectedTocItemPerBook.put(mBook.getBookID(), actualTocItem);
                }
                activeItem = actualTocItem;
            }
            // The shown level is the active item's parent, or the active item itself when it has
            // no parent row; if a lookup throws, the method logs and returns, leaving the old
            // level.
            try {
                if (DBTOCItem.findById(activeItem.getParentID()) == null) {
                    mTOCItem = activeItem;
                } else mTOCItem = DBTOCItem.findById(activeItem.getParentID());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            if (previousItems != null) {
                previousItems.clear();
            } else {
                previousItems = new ArrayDeque<DBTOCItem>();
            }

            //generate the stack of previous levels, and put their name into stack
            DBTOCItem tempTocItem = activeItem;
            // Walks parent ids upward and pushes each item on the front, so for C under B under A
            // the path becomes [A, B, C].
            do {
                if (tempTocItem != null) {
                    previousItems.addFirst(tempTocItem);
                }
                tempTocItem = DBTOCItem.findById(tempTocItem.getParentID());
            } while (tempTocItem != null);

            reload();
            //Now we know the depth of the toc item, so we can scroll to the right position
            if (isAdded() && (mAdapter != null) && mAdapter.getCount() > 0) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mTOCItems.get(i).getId() == activeItem.getId()) {
                        tocListView.setSelection(i);
                        break;
                    }
                }
            } else {
                return;
            }

        } else {
            // Without an active document in the reader, the dialog starts at the book's root.
            loadRootItems();
        }
    }

    /**
     * Root items have parent id 0; the first one becomes mTOCItem, so the list shows its children
     * under bookTitle and scrolls back to the top. With no root items, mTOCItem becomes null and
     * the list is left as it was.
     */
    public void loadRootItems() {
        if (mBook != null) {
            ArrayList<DBTOCItem> rootItems = (ArrayList<DBTOCItem>) DBTOCItem.tocItemsForBookParent(mBook.getBookID(), 0);
            if (rootItems != null && rootItems.size() != 0) {
                mTOCItem = rootItems.get(0);
                reload();
                rlEbookToc.setVisibility(View.VISIBLE);
                if (tocListView != null) tocListView.setSelectionFromTop(0, 0);
            } else {
                mTOCItem = null;
            }
        }

    }

    /**
     * Reads mTOCItems from the enclosing fragment, so changes are only shown after
     * notifyDataSetChanged.
     */
    private class TOCListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTOCItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mTOCItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Shared across getView calls and reassigned at the start of every call before use.
         */
        ViewHolder vHolder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                //nothing to reuse so inflate a new view
                LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Views are inflated with the application context, and each new row starts with
                // the theme's base text color.
                convertView = inflater.inflate(R.layout.toc_fragment_list_item, null);
                //setup view holder for this item view.
                vHolder = new ViewHolder();
                vHolder.tv = (TextView) convertView.findViewById(R.id.tocFragmentListItemTextView);
                vHolder.imvBack = (ImageView) convertView.findViewById(R.id.tocFragmentListItemMore);
                setTocItemTextColorAccordingSelectedTheme(vHolder);
                convertView.setTag(vHolder);

            } else {
                //recycled view (non-null), so get the view holder for this item view.
                vHolder = (ViewHolder) convertView.getTag();
            }
            DBTOCItem currentTocItem = mTOCItems.get(position);
            // True when the document the dialog was given maps to a TOC item of the book.
            boolean isDocContainedInBook = mBook != null && mDocument != null
                    && (DBTOCItem.findTOCItemByContentInBook(mBook.getBookID(), mDocument.getHref()) != null);
            // highlight the current document's item and its ancestors
            if (previousItems != null && currentTocItem != null && mBook != null && mDocument != null && isDocContainedInBook) {
                DBTOCItem currentDocTocItem = DBTOCItem.findTOCItemByContentInBook(mBook.getBookID(), mDocument.getHref());
                // A row with children turns teal when it is the parent, grandparent or
                // great-grandparent of the document's TOC item, or the book's recent user
                // selection. For example, with document item D under C under B, rows C and B are
                // teal.
                if (currentTocItem.childCount() > 0 && previousItems.size() > 0) {
                    if (currentTocItem.getId() == currentDocTocItem.getParentID()
                            || (DBTOCItem.findById(currentDocTocItem.getParentID()) != null && currentTocItem.getId() == DBTOCItem.findById(currentDocTocItem.getParentID()).getParentID())
                            || (DBTOCItem.findById(currentDocTocItem.getParentID()) != null && DBTOCItem.findById(DBTOCItem.findById(currentDocTocItem.getParentID()).getParentID()) != null && currentTocItem.getId() == DBTOCItem.findById(DBTOCItem.findById(currentDocTocItem.getParentID()).getParentID()).getParentID())
                            || (DBTOCItem.recentUserSelectedTocItemPerBook.get(currentTocItem.getBookID()) != null && currentTocItem.getId() == DBTOCItem.recentUserSelectedTocItemPerBook.get(currentTocItem.getBookID()).getId())) {
                        //An ancestor of the current document's item
                        vHolder.tv.setTextColor(Utils.getColor(BookshelfApp.getAppContext(), R.color.v4_db_teal));
                    } else if (isAdded()) {
                        setTocItemTextColorAccordingSelectedTheme(vHolder);
                    }
                } else {
                    // A leaf row is teal only when it is the document's own TOC item.
                    if (currentTocItem.childCount() == 0 && currentTocItem.getId() == currentDocTocItem.getId()) {
                        vHolder.tv.setTextColor(Utils.getColor(TOCStudyToolFragment.this.getActivity(), R.color.v4_db_teal));
                    } else {
                        setTocItemTextColorAccordingSelectedTheme(vHolder);
                    }
                }
            }
            int childCount = currentTocItem.childCount();
            // Removes double-quote and newline characters, so a label of "Intro" followed by a
            // newline and Part shows as IntroPart.
            String label = currentTocItem.getLabel().replaceAll("[\"\\n\"]", "");
            vHolder.tv.setText(label);
            // The arrow marks rows that have children; INVISIBLE keeps the text width the same on
            // every row, and rows with an arrow get 15dp of right padding.
            vHolder.imvBack.setVisibility(childCount > 0 ? View.VISIBLE : View.INVISIBLE);
            if (childCount > 0)
                vHolder.tv.setPadding(0, 0, BookshelfApp.pixelsFromDip(15), 0);

            return convertView;
        }

        /**
         * The black theme uses the white TOC item color and every other theme uses the default
         * one.
         */
        private void setTocItemTextColorAccordingSelectedTheme(ViewHolder vHolder) {
            if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
                vHolder.tv.setTextColor(Utils.getColor(BookshelfApp.getAppContext(), R.color.toc_item_color_white));
            } else {
                vHolder.tv.setTextColor(Utils.getColor(BookshelfApp.getAppContext(), R.color.toc_item_color));
            }
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout, so there is one view type, numbered 0.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Caches a row's label and arrow views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tv;
        ImageView imvBack;
    }

    /**
     * Delivered on the main thread; it copies the listened seconds from the event's item to the
     * equal entry in items, found with indexOf.
     */
    public void onEventMainThread(EvtPlayNextChapterOnPlaybackEnd event) {
        if (items != null) {
            int positiontoPlay = items.indexOf(event.currentItem);
            DBAudioManifestItem item = items.get(positiontoPlay);
            item.setListenedToSeconds(event.currentItem.getListenedToSeconds());
        }

    }


}
