/*
 * Shows a book's annotations in one of three panels (tags, notes or highlights), chosen by the
 * static TAB_SHOW in AnnotationsStudyToolFragment4. Each panel pairs a master list with a detail
 * list. The selection lives in that fragment's static fields (selected tag, notes-book and
 * highlights-book ids, with -1 meaning none), and this view both reads and writes them. Master
 * lists come from DBAnnotationQuery and DBTagQuery queries. Detail lists mostly load in AsyncTasks
 * on a shared pool and reach their adapters on the UI thread. Tablets show both panes together,
 * while phones slide between them with switchViews. setActivity must precede any load, because the
 * adapters and runOnUiThread use the activity.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAnnotationQuery;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.v4.EvtFilterBooksWithAnnotations;
import com.torvotro.bookshelf.events.v4.EvtOpenHighlightsForBook;
import com.torvotro.bookshelf.events.v4.EvtOpenNotesForBook;
import com.torvotro.bookshelf.events.v4.EvtSetCorrectHeaderTagImage;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.v4.AnnotationSortObject;
import com.torvotro.bookshelf.studytools.annotations.v4.AnnotationsStudyToolFragment4;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registers with the greenrobot EventBus in its constructor. Under that library's naming
 * convention, the onEventMainThread methods are delivered on the main thread and onEvent on the
 * posting thread. All instances share the static executor and the tag colour filter.
 */
public class AnnotationsViewComponent extends RelativeLayout {

    /**
     * Set through setActivity. Every adapter, every runOnUiThread call and both keyboard helpers
     * use it, and the keyboard helpers do nothing while it is null.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private RelativeLayout rlNoAnnotations;
    private ImageView ivTagCover;
    /**
     * Highlights of the currently selected book. GetHighlightsForBookTask replaces the whole list,
     * and removeHighlightAnnotation edits it in place.
     */
    public List<DBAnnotation> highlightsArray;
    private HighlightsAdapter highlightsAdapter;
    public TagsTypesAdapter tagsTypesAdapter;
    /**
     * Tags that match the current colour filter, or null when no colour filter applies. Whenever
     * this is non-null, applySortChange sorts it instead of tagsTypesArray.
     */
    public List<DBTagQuery> tagsColorFilteredArray;
    /**
     * Every tag for the current downloaded-or-all-books setting. GetAllTagsTask replaces this
     * reference from its background thread.
     */
    public List<DBTagQuery> tagsTypesArray;
    /**
     * Master lists of books that have notes or highlights. loadNotes, loadHighlights and
     * onSortChanged replace these references and then build a new adapter on the new list.
     */
    public List<DBAnnotationQuery> booksWithNotesArray;
    public List<DBAnnotationQuery> booksWithHighlightsArray;

    //TAGS
    public LinearLayout rlTags;
    public View rlTagsTypes;
    public ListView lvTagsTypes;
    public RelativeLayout rlAnnotationsForTag;
    public ListView lvAnnotationsForTag;
    private ImageView imvBackTags;
    private EditText actvTagsSearch;
    //NOTES
    private NotesAdapter notesAdapter;
    /**
     * Notes of the selected book. GetNotesForBookTask fills it and removeNoteAnnotation edits it.
     */
    public List<DBAnnotation> notesArray;
    private ImageView ivNotesBookCover;
    public LinearLayout rlNotes;
    public View rlBooksWithNotes;
    public ListView lvBooksWithNotes;
    public RelativeLayout rlNotesForBook;
    public ListView lvNotesForBook;
    private ImageView imvBackNotes;
    public EditText actvNotesSearch;
    private BooksWithNotesAdapter booksWithNotesAdapter;
    /**
     * Download progress pie for the selected book in the notes panel. The per-book tasks and the
     * open-book events set its visibility.
     */
    public ProgressPieView ppvBookNotesProgress;
    private TextView tvNotesForBookHeader;
    //HIGHLIGHTS
    private BooksWithHighlightsAdapter booksWithHighlightsAdapter;
    public View rlBooksWithHighlights;
    public ProgressPieView ppvBookHighlightsProgress;
    public LinearLayout rlHighLights;
    public ListView lvBooksWithHighlights;
    public RelativeLayout rlHighlightsForBook;
    public ListView lvHighlightsForBook;
    private ImageView imvBackHighlights;
    public EditText actvHighlightsSearch;
    private ImageView ivHighlightsCover;
    /**
     * Titles of the books whose highlights and notes are shown. When one per-book task preloads
     * the sibling list, it copies its own title into the other field.
     */
    private String highlightsViewTitle;
    private TextView tvHIghlightsForBookHeader;
    private String noteViewTitle;

    /**
     * Static, so the colour filter carries over between instances. -1 means no colour filter; any
     * other value is compared by its low 24 RGB bits.
     */
    private static int currentTagFilterColor = -1;

    /**
     * With an unbounded queue, a ThreadPoolExecutor never grows past its 3 core threads. At most
     * three tasks therefore run at once, and the rest wait in submission order. The maximum of 6
     * threads and the one-minute keep-alive never come into play.
     */
    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<>();
    public static final Executor MY_EXECUTOR = new ThreadPoolExecutor(3, 6, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);

    private final Context ctx;
    /**
     * Slide distance in pixels, read from a dimension resource and truncated to an int.
     */
    private int translationX;
    /**
     * Debounce delay, in milliseconds, before the detail pane follows a search.
     */
    private static final int LOAD_DETAILS_DELAY = 300;

    /**
     * Directions accepted by switchViews. Any other value, such as the -1 used by
     * showMainTagsView, swaps the panels without animation.
     */
    public final int DIRECTION_LEFT = 0;
    public final int DIRECTION_RIGHT = 1;

    /**
     * A single flag shared by both per-book task types. It is set on the pool thread when a task
     * starts and cleared in that task's onPostExecute. While it is true, loadNotesForBook and
     * loadHighlightsForBook do not start another task, so a request made mid-load is dropped
     * rather than queued.
     */
    private boolean taskInProgress = false;
    private RelativeLayout rlFilterButtons;
    private InputMethodManager imm;
    /**
     * Set true only around the optional refresh call in findBookWith...ByTitleOrAuthor. While
     * true, it tells showNotes and showHighlights not to reload their list, and not to swap in the
     * empty view for an empty search result.
     */
    private boolean isSearchedPerformed = false;
    /**
     * Shared touch listener that hides the keyboard whenever one of the lists is touched.
     */
    View.OnTouchListener tlClearActvSearchFieldsFocus = null;
    /**
     * hideKeyboardTimer runs for 3000 ms in 1000 ms ticks; only its finish does any work.
     */
    private static final int COUNT_DOWN_INTERVAL = 1000;
    private static final int HIDE_KEYBOARD_AFTER = 3000;

    /**
     * Inflates the layout straight into this RelativeLayout (attachToRoot is true). It creates the
     * empty master lists and the debounce runnables before initView wires up the listeners, then
     * registers for events.
     */
    public AnnotationsViewComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.v4_annotations_component, this, true);
        tagsTypesArray = new ArrayList<>();
        booksWithNotesArray = new ArrayList<>();
        booksWithHighlightsArray = new ArrayList<>();
        // A main-looper handler, so the debounced detail loads run on the UI thread no matter
        // which thread posts them.
        detailsLoadingHandler = new Handler(Looper.getMainLooper());
        // Once a highlights search settles, and on tablets only, opens the first book still shown
        // by the filtered adapter; that item must be non-null.
        loadHighlightsDetailsRunnable = () -> {
            DBAnnotationQuery item = (DBAnnotationQuery) booksWithHighlightsAdapter.getItem(0);
            if (AppSettings.getInstance().isTablet() && item != null) {
                List<DBAnnotation> highlightsForBookArray = DBAnnotation.findHighlightsByBookID(item.getBookID());
                fillHighlightsForBookList(item.getTitle(), highlightsForBookArray);
            }
        };
        // Same as the highlights runnable above, using the filtered notes-book adapter.
        loadNotesDetailsRunnable = () -> {
            DBAnnotationQuery item = (DBAnnotationQuery) booksWithNotesAdapter.getItem(0);
            if (AppSettings.getInstance().isTablet() && item != null) {
                List<DBAnnotation> notesForBookArray = DBAnnotation.findNotesByBookID(item.getBookID());
                fillNotesForBookList(item.getTitle(), notesForBookArray);
            }
        };

        EventBus.getDefault().register(this);
        initView(view);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void initView(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        //rlTags
        rlTags = view.findViewById(R.id.rlTags);
        rlTagsTypes = view.findViewById(R.id.rlTagsTypes);
        lvTagsTypes = view.findViewById(R.id.lvTagsTypes);
        rlAnnotationsForTag = view.findViewById(R.id.rlAnnotationsForTag);
        lvAnnotationsForTag = view.findViewById(R.id.lvAnnotationsForTag);
        imvBackTags = view.findViewById(R.id.imvBackTag);
        actvTagsSearch = view.findViewById(R.id.actv_tags_search);
        //rlNotes
        rlNotes = view.findViewById(R.id.rlNotes);
        rlBooksWithNotes = view.findViewById(R.id.rlBookWithNotes);
        rlNotesForBook = view.findViewById(R.id.rlNotesForBook);
        lvBooksWithNotes = view.findViewById(R.id.lvBooksWithNotes);
        lvNotesForBook = view.findViewById(R.id.lvNotesForBook);
        imvBackNotes = view.findViewById(R.id.imvBackNotes);
        actvNotesSearch = view.findViewById(R.id.actv_notes_search);
        tvNotesForBookHeader = view.findViewById(R.id.tvNotesForBookHeader);
        //rlHighlights
        rlHighLights = view.findViewById(R.id.rlHighlights);
        rlBooksWithHighlights = view.findViewById(R.id.rlBookWithHighlights);
        rlHighlightsForBook = view.findViewById(R.id.rlHighlightsForBook);
        lvBooksWithHighlights = view.findViewById(R.id.lvBooksWithHighlights);
        lvHighlightsForBook = view.findViewById(R.id.lvHighlightsForBook);
        imvBackHighlights = view.findViewById(R.id.imvBackHighlights);
        tvHIghlightsForBookHeader = view.findViewById(R.id.tvHighlightsForBookHeader);
        actvHighlightsSearch = view.findViewById(R.id.actv_Highlights_search);

        rlNoAnnotations = view.findViewById(R.id.rlNoAnnotations);
        // getDimension returns a float in pixels for the current density, and the cast truncates
        // it.
        translationX = (int) getResources().getDimension(R.dimen.annotations_animation_slide_left);

        //TAGS FILTER
        rlFilterButtons = view.findViewById(R.id.rlFilterButtons);

        //check what tab we show and get correct layout to show
        switch(AnnotationsStudyToolFragment4.TAB_SHOW){
            // The starting panel follows TAB_SHOW, and only the tag tab hides the filter buttons.
            // For any other TAB_SHOW value rlVisible stays null, and showView then does nothing.
            case AnnotationsStudyToolFragment4.TYPE_NOTE: rlVisible = rlNotes; break;
            case AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT: rlVisible = rlHighLights; break;
            case AnnotationsStudyToolFragment4.TYPE_TAG:
                rlVisible = rlTags;
                rlFilterButtons.setVisibility(GONE);
                break;
        }

        // The same InputMethodManager serves both showKeyboard and hideKeyboard.
        imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        ppvBookNotesProgress = view.findViewById(R.id.downloadNotesProgress);
        ppvBookHighlightsProgress = view.findViewById(R.id.downloadHighlightsProgress);
        ivTagCover = view.findViewById(R.id.tagCover);
        ivNotesBookCover = view.findViewById(R.id.notesBookCover);
        ivHighlightsCover = view.findViewById(R.id.highlightsBookCover);

        // Listeners are attached only after every view above has been looked up, because they
        // reference these fields.
        initControls();
    }

    private void initControls() {
        initTagsControls();
        initNotesControls();
        initHighlightsControls();
        //hide keyboard when the lists are touched
        tlClearActvSearchFieldsFocus = (v, event) -> {
            hideKeyboard();
            return false;
        };
        rlHighlightsForBook.setOnTouchListener(tlClearActvSearchFieldsFocus);
        lvBooksWithHighlights.setOnTouchListener(tlClearActvSearchFieldsFocus);
        lvHighlightsForBook.setOnTouchListener(tlClearActvSearchFieldsFocus);
        lvBooksWithNotes.setOnTouchListener(tlClearActvSearchFieldsFocus);
        lvNotesForBook.setOnTouchListener(tlClearActvSearchFieldsFocus);
    }

    private void initTagsControls() {
        // searchTouch handles taps on the clear icon. The watcher below refilters on every
        // keystroke with no debounce, unlike the notes and highlights fields. The text is trimmed
        // first, so "  red " filters as "red".
        actvTagsSearch.setOnTouchListener(searchTouch);
        actvTagsSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                filterTagsByWord(sequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        imvBackTags.setOnClickListener(view -> {
            tagsBackButtonClicked();
        });
    }

    public void tagsBackButtonClicked(){
        // -1 marks that no tag is selected, so showTags and filterTagsByColor stop restoring the
        // detail pane.
        AnnotationsStudyToolFragment4.selectedTagId = -1;
        // The detail pane slides out to the right while the tag list slides in from the left.
        switchViews(rlAnnotationsForTag, rlTagsTypes, DIRECTION_RIGHT);
        hideKeyboard();
    }

    private void initNotesControls() {
        notesArray = new ArrayList<>();
        imvBackNotes.setOnClickListener(view -> {
            notesBackButtonClicked();
        });
        actvNotesSearch.setOnTouchListener(searchTouch);
        actvNotesSearch.addTextChangedListener(searchTextWatcherNotes);
    }

    public void notesBackButtonClicked(){
        // -1 clears the selection, so showNotes no longer reopens this book's notes.
        AnnotationsStudyToolFragment4.selectedNotesBookId = -1;
        switchViews(rlNotesForBook, rlBooksWithNotes, DIRECTION_RIGHT);
        hideKeyboard();
        // An empty list is pushed into the notes adapter, so the next book opened does not first
        // show this book's notes. The notesArray field itself is untouched, because the local
        // variable of the same name shadows it.
        if (notesAdapter != null) {
            //clear existing data for notes
            ArrayList<DBAnnotation> notesArray = new ArrayList<>();
            notesAdapter.refreshData(notesArray);
        }
    }

    private void initHighlightsControls() {
        highlightsArray = new ArrayList<>();
        imvBackHighlights.setOnClickListener(view -> {
            highlightsBackButtonClicked();
        });
        actvHighlightsSearch.setOnTouchListener(searchTouch);
        actvHighlightsSearch.addTextChangedListener(searchTextWatcherHighlights);
    }

    public void highlightsBackButtonClicked(){
        // -1 clears the selection, so showHighlights no longer reopens this book's highlights.
        AnnotationsStudyToolFragment4.selectedHighlightsBookId = -1;
        switchViews(rlHighlightsForBook, rlBooksWithHighlights, DIRECTION_RIGHT);
        hideKeyboard();
        // Only the adapter is emptied; the highlightsArray field is left as it is.
        if (highlightsAdapter != null) {
            //clear existing data for highlights
            ArrayList<DBAnnotation> highlightssArray = new ArrayList<>();
            highlightsAdapter.refreshData(highlightssArray);
        }
    }

    private final TextWatcher searchTextWatcherNotes = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            // Typing cancels any pending automatic hiding of the keyboard.
            hideKeyboardTimer.cancel();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Acts only while notes is the shown tab. The adapter's Filter runs asynchronously.
            // The detail load is debounced by removing any pending runnable before posting a new
            // one. For example, typing "abc" quickly leaves only the runnable posted after "c",
            // which runs 300 ms later.
            if(AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_NOTE) {
                if (booksWithNotesAdapter != null) {
                    booksWithNotesAdapter.getFilter().filter(editable);
                    booksWithNotesAdapter.notifyDataSetChanged();
                    detailsLoadingHandler.removeCallbacks(loadNotesDetailsRunnable);
                    detailsLoadingHandler.postDelayed(loadNotesDetailsRunnable, LOAD_DETAILS_DELAY);
                }
            }
        }
    };

    private final TextWatcher searchTextWatcherHighlights = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            hideKeyboardTimer.cancel();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Mirrors the notes watcher, acting on the highlights field, adapter and runnable.
            if(AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT) {
                if (booksWithHighlightsAdapter != null) {
                    booksWithHighlightsAdapter.getFilter().filter(editable);
                    booksWithHighlightsAdapter.notifyDataSetChanged();
                    detailsLoadingHandler.removeCallbacks(loadHighlightsDetailsRunnable);
                    detailsLoadingHandler.postDelayed(loadHighlightsDetailsRunnable, LOAD_DETAILS_DELAY);
                }
            }
        }
    };

    /**
     * Handles touches on all three search fields; each branch checks which field was touched.
     */
    private final View.OnTouchListener searchTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger-up event counts, so one tap triggers one action.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                EditText editText = ((EditText)v);
                // Index 2 of getCompoundDrawables is the right-hand drawable. Without one, the
                // touch is left entirely to the EditText.
                if(editText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                // A tap counts as a clear tap when its raw X lies within the right drawable's
                // width of the field's right edge. With getRight() at 600 and a 48-pixel icon, any
                // raw X of 552 or more clears the field.
                if(event.getRawX() >= (v.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
                    // setText("") also fires the field's TextWatcher, so each field refilters
                    // before the reloads below run.
                    editText.setText("");
                    isSearchedPerformed = false;
                    if(v.equals(actvTagsSearch)){
                        // Dropping the colour-filtered list makes later sorts work on the full tag
                        // list.
                        tagsColorFilteredArray = null;
                        filterTagsByWord("");
                    }
                    if(v.equals(actvHighlightsSearch)){
                        // The reloads rebuild the master lists using the now-empty search text.
                        loadHighlights();
                    }
                    if(v.equals(actvNotesSearch)){
                        loadNotes();
                    }
                    //show keyboard
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showKeyboard(), 400);
                } else {
                	// set focus on EditText
                    v.requestFocus();
                    // A tap anywhere else focuses the field before the keyboard is shown, so
                    // showSoftInput has a focused view to target.
                    showKeyboard();
                }
            }
            // Always false, so the EditText still receives the touch and places its cursor.
            return false;
        }
    };

    /**
     * The top-level panel currently shown (rlTags, rlNotes or rlHighLights). The show methods set
     * it, and showView dispatches on it.
     */
    public View rlVisible;

    /**
     * After 3 s it hides the keyboard, but only when all three search fields are empty, so an
     * active search keeps the keyboard open. The notes and highlights watchers cancel it on every
     * keystroke.
     */
    CountDownTimer hideKeyboardTimer = new CountDownTimer(HIDE_KEYBOARD_AFTER, COUNT_DOWN_INTERVAL) {

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if(actvTagsSearch.getText().length() == 0 && actvHighlightsSearch.getText().length() == 0 && actvNotesSearch.getText().length() == 0) {
                hideKeyboard();
            }
        }
    };

    /**
     * Any non-null rlVisible other than rlTags or rlNotes is treated as the highlights panel.
     */
    public final void showView(){
        if (rlVisible != null){
            if(rlVisible == rlTags){
                rlTags.setVisibility(VISIBLE);
                showTags();
            } else if(rlVisible == rlNotes){
                rlNotes.setVisibility(VISIBLE);
                showNotes();
            } else {
                rlHighLights.setVisibility(VISIBLE);
                showHighlights();
            }
        }
    }

    /**
     * Resets to the plain tag list. It clears the selected tag and swaps the panes with direction
     * -1, which repositions them without animating.
     */
    public final void showMainTagsView(){
        rlFilterButtons.setVisibility(GONE);
        rlNoAnnotations.setVisibility(GONE);
        rlHighLights.setVisibility(GONE);
        rlNotes.setVisibility(GONE);
        rlTags.setVisibility(VISIBLE);
        rlVisible = rlTags;
        AnnotationsStudyToolFragment4.selectedTagId = -1;
        switchViews(rlAnnotationsForTag, rlTagsTypes, -1);
    }

    /**
     * Loads tags asynchronously. GetAllTagsTask later rebuilds the adapter through
     * onColorFilterChanged.
     */
    public final void showTags() {
        rlFilterButtons.setVisibility(GONE);
        rlNoAnnotations.setVisibility(GONE);
        rlHighLights.setVisibility(GONE);
        rlNotes.setVisibility(GONE);
        rlTags.setVisibility(VISIBLE);
        rlVisible = rlTags;
        loadTags();
        // While a tag is selected, the tag list is hidden so the detail pane stays in front. On
        // tablets, the call below shows both panes again.
        if (AnnotationsStudyToolFragment4.selectedTagId != -1) {
            rlTagsTypes.setVisibility(GONE);
        }
        handleAnnotationViewForCurrentConfiguration();
    }

    /**
     * The order matters. The list reloads unless a search refresh is running, and the empty view
     * replaces the panel only when that full list is empty. After that, a remembered selection
     * reopens its book; otherwise the first book is marked as selected.
     */
    public void showNotes() {
        rlNoAnnotations.setVisibility(GONE);
        rlHighLights.setVisibility(GONE);
        rlTags.setVisibility(GONE);
        rlNotes.setVisibility(VISIBLE);
        rlVisible = rlNotes;

        if (!isSearchedPerformed) {
            loadNotes();
        }

        // Skipped during a search refresh, so an empty search result keeps the panel and its
        // search field visible instead of the empty view.
        if (booksWithNotesArray.size() == 0 && !isSearchedPerformed) {
            rlNotes.setVisibility(GONE);
            rlNoAnnotations.setVisibility(VISIBLE);
        }

        // A remembered book reopens: on phones the view slides to the detail pane, then its notes
        // load and the book is marked as selected in the list.
        if (AnnotationsStudyToolFragment4.selectedNotesBookId != -1) {
            if (!AppSettings.getInstance().isTablet()) {
                switchViews(rlBooksWithNotes, rlNotesForBook, DIRECTION_LEFT);
            }
            DBBook book = DBBook.findBookByBookID(AnnotationsStudyToolFragment4.selectedNotesBookId);
            // The download progress pie is hidden for books that are not archived.
            if (!book.isArchived()) {
                if (ppvBookNotesProgress != null) {
                    ppvBookNotesProgress.setVisibility(INVISIBLE);
                }
            }
            DBBook currentBook = DBBook.findBookByBookID(AnnotationsStudyToolFragment4.selectedNotesBookId);
            loadNotesForBook(currentBook);
            if (booksWithNotesAdapter != null) {
                booksWithNotesAdapter.setSelectedBook(book);
            }
        } else {
            // Without a remembered book, the first listed book is only marked as selected in the
            // list; its notes are not loaded here.
            if (booksWithNotesArray != null && booksWithNotesArray.size() > 0) {
                DBAnnotationQuery firstBook = booksWithNotesArray.get(0);
                if (firstBook != null) {
                    DBBook currentBook = DBBook.findBookByBookID(firstBook.getBookID());
                    if (currentBook != null) {
                        if (booksWithNotesAdapter != null) {
                            booksWithNotesAdapter.setSelectedBook(currentBook);
                        }
                    }
                }
            }
        }
        if (AppSettings.getInstance().isTablet()) {
            handleAnnotationViewForCurrentConfiguration();
        }
    }

    /**
     * Same flow as showNotes, but for highlights. Here the list loads before the panel visibility
     * changes, and rlVisible is set after the empty-state check.
     */
    public void showHighlights() {
        if (!isSearchedPerformed) {
            loadHighlights();
        }
        rlNoAnnotations.setVisibility(GONE);
        rlNotes.setVisibility(GONE);
        rlTags.setVisibility(GONE);
        rlHighLights.setVisibility(VISIBLE);

        if (booksWithHighlightsArray.size() == 0 && !isSearchedPerformed) {
            rlHighLights.setVisibility(GONE);
            rlNoAnnotations.setVisibility(VISIBLE);
        }
        rlVisible = rlHighLights;

        // A remembered highlights book reopens on the detail pane, with its cover and selection
        // restored.
        if (AnnotationsStudyToolFragment4.selectedHighlightsBookId != -1) {
            if (!AppSettings.getInstance().isTablet()) {
                switchViews(rlBooksWithHighlights, rlHighlightsForBook, DIRECTION_LEFT);
            }
            DBBook highlightsBook = DBBook.findBookByBookID(AnnotationsStudyToolFragment4.selectedHighlightsBookId);
            if (!highlightsBook.isArchived()) {
                if (ppvBookHighlightsProgress != null) {
                    ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                }
            }
            loadHighlightsForBook(highlightsBook);
            if (booksWithHighlightsAdapter != null) {
                booksWithHighlightsAdapter.setSelectedBook(highlightsBook);
            }
        } else {
            if (booksWithHighlightsArray.size() > 0) {
                if (booksWithHighlightsAdapter != null) {
                    booksWithHighlightsAdapter.setSelectedBook(DBBook.findBookByBookID(booksWithHighlightsArray.get(0).getBookID()));
                }
            }
        }
        if (AppSettings.getInstance().isTablet()) {
            handleAnnotationViewForCurrentConfiguration();
        }
    }

    /**
     * The debounce handler and runnables are created in the constructor before any listener can
     * post them.
     */
    private final Handler detailsLoadingHandler;
    private final Runnable loadHighlightsDetailsRunnable;
    private final Runnable loadNotesDetailsRunnable;

    /**
     * Loads every tag off the UI thread. It holds the component through a weak reference, so each
     * callback rechecks for null, and an otherwise unreachable component can be collected while
     * the query runs.
     */
    private static class GetAllTagsTask extends AsyncTask<Integer, Integer, List<DBTagQuery>> {
        private final WeakReference<AnnotationsViewComponent> annotationViewComponent;

        GetAllTagsTask(AnnotationsViewComponent annotationViewComponent) {
            this.annotationViewComponent = new WeakReference<>(annotationViewComponent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the query: it hides the empty view, shows the spinner
            // and empties the current tag list.
            AnnotationsViewComponent component = annotationViewComponent.get();
            if (component != null) {
                component.rlNoAnnotations.setVisibility(GONE);
                if (component.progressBar != null) {
                    component.progressBar.setVisibility(VISIBLE);
                }
                component.tagsTypesArray.clear();
            }
        }

        @Override
        protected List<DBTagQuery> doInBackground(Integer... params) {
            // Queries with page 0 and 0 tags per page. The result replaces the component's list
            // reference from the pool thread, and that same list is returned.
            AnnotationsViewComponent component = annotationViewComponent.get();
            if (component != null) {
                //in this case no paging
                int page = 0;
                int numberOfTagsPerPage = 0;
                if (AppSettings.getInstance().isDownloadedFilterChoosed()) {
                    component.tagsTypesArray = DBTagQuery.allTagsForDownloadedBooks(page, numberOfTagsPerPage);
                } else {
                    component.tagsTypesArray = DBTagQuery.allTagsForAllBooks(page, numberOfTagsPerPage);
                }
                return component.tagsTypesArray;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DBTagQuery> result) {
            super.onPostExecute(result);
            AnnotationsViewComponent component = annotationViewComponent.get();
            if (component != null) {
                // Rebuilds the adapter with the saved filter colour before the visibility checks
                // read tagsTypesArray.
                component.onColorFilterChanged(AppSettings.getInstance().getTagCurrentFilterColor());
                if (component.progressBar != null) {
                    component.progressBar.setVisibility(GONE);
                }
                component.rlNoAnnotations.setVisibility(GONE);
                // An empty tag list swaps in the empty view. Otherwise the tag panel is shown,
                // unless the detail pane is already visible.
                if (component.tagsTypesArray.size() == 0) {
                    component.rlTags.setVisibility(GONE);
                    component.rlNoAnnotations.setVisibility(VISIBLE);
                } else if (component.rlAnnotationsForTag.getVisibility() != VISIBLE) {
                    component.rlTags.setVisibility(VISIBLE);
                }
            }
        }

    }

    /**
     * The old list is emptied here and again in onPreExecute, and the task then replaces the
     * reference. A null tagsTypesArray skips the load entirely.
     */
    public final void loadTags() {
        if (tagsTypesArray != null) {
            tagsTypesArray.clear();
            new GetAllTagsTask(this).executeOnExecutor(MY_EXECUTOR);
            hideKeyboard();
        }
    }

    /**
     * Rebuilds the tag adapter from the current colour filter and restores a selected tag. It then
     * reapplies the search text and, on tablets, fills the detail pane after 400 ms.
     */
    private void filterTagsByColor() {
        final List<DBTagQuery> allTagsList = tagsTypesArray;
        // With no colour filter, the full list is sorted by the saved preference and a new adapter
        // wraps it.
        if (currentTagFilterColor == -1) {
            if (AppSettings.getInstance().isAnnotationFilterTypeAlphabetic()) {
                applySortChange(new TagNameComparator());
            } else {
                applySortChange(new TagUsesComparator());
            }
            tagsColorFilteredArray = null;
            tagsTypesAdapter = new TagsTypesAdapter(activity, allTagsList, rlTagsTypes, rlAnnotationsForTag, progressBar,
                    lvAnnotationsForTag, AppSettings.getInstance().isDownloadedFilterChoosed());
        } else {
            tagsColorFilteredArray = new ArrayList<>();
            for (int i = 0; i < allTagsList.size(); i++) {
                // The filter colour is masked to its low 24 bits. With a filter of 0xFFFF0000 the
                // mask gives 0xFF0000, so a tag whose getColor() is 0xFF0000 matches.
                int colorRGB = 0xffffff;
                if (allTagsList.get(i).getColor() == (colorRGB & currentTagFilterColor)) {
                    tagsColorFilteredArray.add(allTagsList.get(i));
                }
            }
            // applySortChange sorts the freshly built filtered list, and the new adapter is then
            // built from that sorted list.
            if (AppSettings.getInstance().isAnnotationFilterTypeAlphabetic()) {
                applySortChange(new TagNameComparator());
            } else {
                applySortChange(new TagUsesComparator());
            }
            tagsTypesAdapter = new TagsTypesAdapter(activity, tagsColorFilteredArray, rlTagsTypes, rlAnnotationsForTag, progressBar,
                    lvAnnotationsForTag, AppSettings.getInstance().isDownloadedFilterChoosed());
        }
        // A remembered tag has its annotations loaded into the new adapter.
        if (AnnotationsStudyToolFragment4.selectedTagId != -1) {
            tagsTypesAdapter.loadAnnotationsForTag(AnnotationsStudyToolFragment4.selectedTagId);
        }
        // Reapplies the current search text so the new adapter matches the field.
        tagsTypesAdapter.getFilter().filter(actvTagsSearch.getText().toString().trim());
        lvTagsTypes.setAdapter(tagsTypesAdapter);
        if (AppSettings.getInstance().isTablet()) {
            // On tablets, 400 ms later, chooses what the detail pane shows. The choices are the
            // first colour-filtered tag, the first visible tag when no colour filter applies, or
            // nothing (id -1) with a header tinted in the filter colour. Each choice also sets the
            // tag header image by calling onEventMainThread directly.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (tagsColorFilteredArray != null && tagsColorFilteredArray.size() > 0) {
                    if (tagsTypesAdapter.getCount() > 0) {
                        if (AppSettings.getInstance().isAnnotationFilterTypeAlphabetic()) {
                            // The filtered list is sorted again so its first entry follows the
                            // chosen order.
                            Collections.sort(tagsColorFilteredArray, new TagNameComparator());
                        } else {
                            Collections.sort(tagsColorFilteredArray, new TagUsesComparator());
                        }
                        tagsTypesAdapter.loadAnnotationsForTag(tagsColorFilteredArray.get(0).getId());
                        onEventMainThread(new EvtSetCorrectHeaderTagImage(createCurrentDrawableForTagHighlighsList(
                                activity, tagsColorFilteredArray.get(0).getColor())));
                    } else {
                        if (tagsTypesAdapter.getTvTagsHeader() != null) {
                            tagsTypesAdapter.getTvTagsHeader().setText("");
                        }
                        tagsTypesAdapter.loadAnnotationsForTag(-1);
                        onEventMainThread(new EvtSetCorrectHeaderTagImage(createCurrentDrawableForTagHighlighsList(
                                activity, currentTagFilterColor)));
                    }
                } else {
                    if (tagsTypesAdapter.getTvTagsHeader() != null) {
                        tagsTypesAdapter.getTvTagsHeader().setText("");
                    }
                    if (currentTagFilterColor == -1 && tagsTypesAdapter.getCount() > 0) {
                        DBTagQuery item = (DBTagQuery) tagsTypesAdapter.getItem(0);
                        tagsTypesAdapter.loadAnnotationsForTag(item.getId());
                        onEventMainThread(new EvtSetCorrectHeaderTagImage(createCurrentDrawableForTagHighlighsList(
                                activity, item.getColor())));
                    } else {
                        tagsTypesAdapter.loadAnnotationsForTag(-1);
                        onEventMainThread(new EvtSetCorrectHeaderTagImage(createCurrentDrawableForTagHighlighsList(
                                activity, currentTagFilterColor)));
                    }
                    // When no colour-filtered tags exist, this adapter's tag list loses its
                    // adapter and shows nothing.
                    tagsTypesAdapter.getLvTagsForType().setAdapter(null);
                }
            }, 400);
        }
    }

    /**
     * Filters the current adapter by text. The listener runs once filtering finishes and, on
     * tablets, opens the first remaining tag and sets the header image to its colour. Nothing
     * happens when there is no adapter yet.
     */
    private void filterTagsByWord(String word) {
        if (tagsTypesAdapter != null) {
            tagsTypesAdapter.getFilter().filter(word, count -> {
                Object item = tagsTypesAdapter.getItem(0);
                if (AppSettings.getInstance().isTablet() && item != null) {
                    tagsTypesAdapter.loadAnnotationsForTag(((DBTagQuery) item).getId());
                    onEventMainThread(new EvtSetCorrectHeaderTagImage(createCurrentDrawableForTagHighlighsList(
                            activity, ((DBTagQuery) item).getColor())));
                }
            });
            tagsTypesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one book's notes off the UI thread, then preloads the same book's highlights.
     */
    private static class GetNotesForBookTask extends AsyncTask<Integer, List<DBAnnotation>, List<DBAnnotation>> {
        String title;
        /**
         * bookId is written in doInBackground and read in onPostExecute, and AsyncTask runs those
         * two steps in that order.
         */
        int bookId;
        private final WeakReference<AnnotationsViewComponent> annotationsViewComponentWeakReference;

        GetNotesForBookTask(String title, AnnotationsViewComponent annotationsViewComponent) {
            this.title = title;
            annotationsViewComponentWeakReference = new WeakReference<>(annotationsViewComponent);
        }

        @Override
        protected List<DBAnnotation> doInBackground(Integer... params) {
            final AnnotationsViewComponent component = annotationsViewComponentWeakReference.get();
            Cursor cursor = null;
            if (component != null) {
                // Sets the shared flag before querying, so loadNotesForBook and
                // loadHighlightsForBook hold back new tasks.
                component.taskInProgress = true;
                List<DBAnnotation> loadedNotes = new ArrayList<>();
                bookId = params[0];
                try {
                    cursor = DBAnnotation.findCursorNotesByBookID(bookId);
                    if (cursor != null) {
                        DBAnnotation annotation;
                        // Each cursor row becomes one DBAnnotation. On an exception, the notes
                        // read so far are returned, and the cursor is closed in every case.
                        while (cursor.moveToNext()) {
                            annotation = new DBAnnotation(true);
                            annotation.getValues(cursor);
                            loadedNotes.add(annotation);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return loadedNotes;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DBAnnotation> result) {
            super.onPostExecute(result);
            AnnotationsViewComponent component = annotationsViewComponentWeakReference.get();
            if (component != null) {
                // Replaces notesArray with this task's list, which removeNoteAnnotation later
                // edits.
                component.notesArray = result;
                component.fillNotesForBookList(title, result);
                DBBook currentBook = DBBook.findBookByBookID(bookId);
                if (currentBook != null) {
                    // For an archived book that is still downloading on a non-tablet, only the
                    // notes pie shows. Every other case leaves both pies hidden.
                    if (currentBook.isArchived()) {
                        component.ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                        component.ppvBookNotesProgress.setVisibility(INVISIBLE);
                        if (DownloadEBookExecutorService.getInstance().isBookDownloading(currentBook) && !AppSettings.getInstance().isTablet()) {
                            component.ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                            component.ppvBookNotesProgress.setVisibility(VISIBLE);
                        }
                    } else {
                        component.ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                        component.ppvBookNotesProgress.setVisibility(INVISIBLE);
                    }
                }

                // On a plain thread, looks up this book's highlights. If any exist, the highlights
                // selection and title copy the notes ones, and the highlights pane is filled;
                // fillHighlightsForBookList switches back to the UI thread. The lambda holds the
                // component strongly.
                new Thread(() -> {
                    List<DBAnnotation> allHighlightsForBook = DBAnnotation.findHighlightsByBookID(bookId);
                    if (allHighlightsForBook.size() > 0) {
                        AnnotationsStudyToolFragment4.selectedHighlightsBookId = AnnotationsStudyToolFragment4.selectedNotesBookId;
                        component.highlightsViewTitle = component.noteViewTitle;
                        component.fillHighlightsForBookList(component.highlightsViewTitle, allHighlightsForBook);
                    }
                }).start();
            }
            // Clears the flag set in doInBackground, so the next request can start a task.
            if (component != null) {
                component.taskInProgress = false;
            }
        }

    }

    /**
     * Rebuilds the notes master list from the current search text. refresh is false, so there is
     * no call back into showNotes. onSortChanged then replaces the list and adapter again, but
     * only while notes is the shown tab.
     */
    final void loadNotes() {
        if (booksWithNotesArray != null) {
            booksWithNotesArray.clear();
            findBookWithNotesByTitleOrAuthor(actvNotesSearch.getText().toString().trim(), false);
            booksWithNotesAdapter = new BooksWithNotesAdapter(activity, booksWithNotesArray);
            lvBooksWithNotes.setAdapter(booksWithNotesAdapter);
            onSortChanged(AppSettings.getInstance().isAnnotationFilterTypeAlphabetic());
        }
    }

    final void loadHighlights() {
        if (booksWithHighlightsArray != null) {
            booksWithHighlightsArray.clear();
            findBookWithHighlightsByTitleOrAuthor(actvHighlightsSearch.getText().toString().trim(), false);
            booksWithHighlightsAdapter = new BooksWithHighlightsAdapter(activity, booksWithHighlightsArray);
            lvBooksWithHighlights.setAdapter(booksWithHighlightsAdapter);
            onSortChanged(AppSettings.getInstance().isAnnotationFilterTypeAlphabetic());
        }
    }

    /**
     * Records the book as selected before starting the task. If a task is already running, no new
     * one starts, but the cover still loads. item must not be null.
     */
    public final void loadNotesForBook(DBBook item) {
        AnnotationsStudyToolFragment4.selectedNotesBookId = item.getBookID();
        noteViewTitle = item.getTitle();
        if (!taskInProgress) {
            new GetNotesForBookTask(noteViewTitle, this).executeOnExecutor(MY_EXECUTOR, AnnotationsStudyToolFragment4.selectedNotesBookId);
        }
        loadBookCover(item);
    }

    /**
     * May be called from a plain thread, so all view work is posted to the UI thread. The adapter
     * is created on first use and refreshed after that; the header then shows the title and the
     * spinner is hidden.
     */
    private void fillNotesForBookList(final String title, final List<DBAnnotation> allNotesForBook) {
        activity.runOnUiThread(() -> {
            if (notesAdapter == null) {
                notesAdapter = new NotesAdapter(activity, allNotesForBook, title);
                lvNotesForBook.setAdapter(notesAdapter);
            } else {
                //refresh data
                notesAdapter.refreshData(allNotesForBook);
            }
            tvNotesForBookHeader.setText(title);
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
        });
    }

    /**
     * Highlights counterpart of GetNotesForBookTask. A null cursor yields an empty list, and the
     * cursor is closed after reading.
     */
    private static class GetHighlightsForBookTask extends AsyncTask<Integer, List<DBAnnotation>, List<DBAnnotation>> {
        String title;
        int bookId;

        private final WeakReference<AnnotationsViewComponent> annotationsViewComponentWeakReference;

        GetHighlightsForBookTask(String title, AnnotationsViewComponent annotationsViewComponent) {
            this.title = title;
            annotationsViewComponentWeakReference = new WeakReference<>(annotationsViewComponent);
        }

        @Override
        protected List<DBAnnotation> doInBackground(Integer... params) {
            final AnnotationsViewComponent component = annotationsViewComponentWeakReference.get();
            if (component != null) {
                component.taskInProgress = true;
                List<DBAnnotation> loadedHighlights = new ArrayList<>();
                bookId = params[0];
                Cursor cursor = DBAnnotation.findCursorHighlightsByBookID(bookId);
                if (cursor != null) {
                    try {
                        DBAnnotation annotation;
                        while (cursor.moveToNext()) {
                            annotation = new DBAnnotation(true);
                            annotation.getValues(cursor);
                            loadedHighlights.add(annotation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                return loadedHighlights;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DBAnnotation> result) {
            super.onPostExecute(result);
            AnnotationsViewComponent component = annotationsViewComponentWeakReference.get();
            if (component != null) {
                component.highlightsArray = result;
                component.fillHighlightsForBookList(title, result);

                DBBook view = DBBook.findBookByBookID(bookId);
                if (view != null) {
                    if (view.isArchived()) {
                        component.ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                        component.ppvBookNotesProgress.setVisibility(INVISIBLE);
                        // For an archived book that is still downloading on a non-tablet, only the
                        // highlights pie shows.
                        if (DownloadEBookExecutorService.getInstance().isBookDownloading(view) && !AppSettings.getInstance().isTablet()) {
                            component.ppvBookNotesProgress.setVisibility(INVISIBLE);
                            component.ppvBookHighlightsProgress.setVisibility(VISIBLE);
                        }
                    } else {
                        component.ppvBookHighlightsProgress.setVisibility(INVISIBLE);
                        component.ppvBookNotesProgress.setVisibility(INVISIBLE);
                    }
                }

                // Preloads the same book's notes in the same way, copying the highlights selection
                // and title into the notes ones.
                new Thread(() -> {
                    List<DBAnnotation> allNotesForBook = DBAnnotation.findNotesByBookID(bookId);
                    if (allNotesForBook.size() > 0) {
                        AnnotationsStudyToolFragment4.selectedNotesBookId = AnnotationsStudyToolFragment4.selectedHighlightsBookId;
                        component.noteViewTitle = component.highlightsViewTitle;
                        component.fillNotesForBookList(component.noteViewTitle, allNotesForBook);
                    }
                }).start();
            }
            if (component != null) {
                component.taskInProgress = false;
            }
        }

    }

    /**
     * Highlights counterpart of loadNotesForBook, with the same skip-while-busy rule.
     */
    public final void loadHighlightsForBook(DBBook item) {
        highlightsViewTitle = item.getTitle();
        AnnotationsStudyToolFragment4.selectedHighlightsBookId = item.getBookID();
        if (!taskInProgress) {
            new GetHighlightsForBookTask(highlightsViewTitle, this).executeOnExecutor(MY_EXECUTOR, item.getBookID());
        }
        loadBookCover(item);
    }

    /**
     * Highlights counterpart of fillNotesForBookList. The adapter is created once with false as
     * its third argument and refreshed after that.
     */
    private void fillHighlightsForBookList(final String title, final List<DBAnnotation> allHighlightsForBook) {
        activity.runOnUiThread(() -> {
            if (highlightsAdapter == null) {
                highlightsAdapter = new HighlightsAdapter(activity, allHighlightsForBook, false);
                lvHighlightsForBook.setAdapter(highlightsAdapter);
            } else {
                //refresh data
                highlightsAdapter.refreshData(allHighlightsForBook);
            }
            tvHIghlightsForBookHeader.setText(title);
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
        });
    }

    /**
     * switchViews
     *
     * @param mInvisiblePanel - view to have set visibility to View.GONE
     * @param mVisiblePanel   - view to have set visibility to View.VISIBLE
     * @param direction       - direction to animate +-
     *                        translationX
     */
    public final void switchViews(final View mInvisiblePanel, final View mVisiblePanel, int direction) {
        // Both panels must be non-null, otherwise nothing changes. The incoming panel is made
        // visible first.
        if ((mInvisiblePanel != null) && (mVisiblePanel != null)) {
            mVisiblePanel.setVisibility(VISIBLE);
            // With translationX at 400, DIRECTION_LEFT starts the incoming panel at x 400 and
            // slides it to 0 over 300 ms, while the outgoing panel heads to -400. DIRECTION_RIGHT
            // uses the opposite signs.
            if (direction == DIRECTION_LEFT) {
                mInvisiblePanel.setX(0);
                mVisiblePanel.setX(translationX);
                mInvisiblePanel.animate().translationX(-translationX);
                mInvisiblePanel.animate().setDuration(300);
                mVisiblePanel.animate().translationX(0);
                mVisiblePanel.animate().setDuration(300);
                mVisiblePanel.animate().start();
                mInvisiblePanel.animate().start();
            } else if(direction == DIRECTION_RIGHT){
                mInvisiblePanel.setX(0);
                mVisiblePanel.setX(-translationX);
                mInvisiblePanel.animate().translationX(translationX);
                mInvisiblePanel.animate().setDuration(300);
                mVisiblePanel.animate().translationX(0);
                mVisiblePanel.animate().setDuration(300);
                mVisiblePanel.animate().start();
                mInvisiblePanel.animate().start();
            } else {
                mVisiblePanel.setX(0);
                mInvisiblePanel.setX(0);
            }
            // Runs right after the animations start, so the outgoing panel disappears at once
            // instead of being seen sliding away.
            mInvisiblePanel.setVisibility(GONE);
        }
    }

    /**
     * The boolean passed to the query is true when the downloaded filter is off and false when it
     * is on. isSearchedPerformed stays true only during the optional showNotes refresh.
     */
    private void findBookWithNotesByTitleOrAuthor(final String title, final boolean refresh) {
        if (!AppSettings.getInstance().isDownloadedFilterChoosed()) {
            booksWithNotesArray = DBAnnotationQuery.listBooksWithNotesByTitleOrAuthor(title, true);
        } else {
            booksWithNotesArray = DBAnnotationQuery.listBooksWithNotesByTitleOrAuthor(title, false);
        }
        isSearchedPerformed = true;
        if (refresh) {
            showNotes();
        }
        isSearchedPerformed = false;
    }

    /**
     * Highlights counterpart of the notes search above, with the same flag handling around
     * showHighlights.
     */
    private void findBookWithHighlightsByTitleOrAuthor(final String title, final boolean refresh) {
        if (!AppSettings.getInstance().isDownloadedFilterChoosed()) {
            booksWithHighlightsArray = DBAnnotationQuery.listBooksWithHighlightsByTitleOrAuthor(title, true);
        } else {
            booksWithHighlightsArray = DBAnnotationQuery.listBooksWithHighlightsByTitleOrAuthor(title, false);
        }
        isSearchedPerformed = true;
        if (refresh) {
            showHighlights();
        }
        isSearchedPerformed = false;
    }

    /**
     * Removes the first note with the given id; bookId stays -1 when none matches. If notes
     * remain, the master list refreshes; otherwise the book leaves the master list. For example,
     * deleting a book's only note removes that book; if two books remain, the first becomes
     * selected and, on tablets, its notes load.
     */
    public void removeNoteAnnotation(final int noteId) {
        int bookId = -1;
        for (int i = 0; i < notesArray.size(); i++) {
            if (notesArray.get(i).getId() == noteId) {
                bookId = notesArray.get(i).getBookID();
                notesArray.remove(i);
                break;
            }
        }
        if (notesArray.size() > 0) {
            booksWithNotesAdapter.notifyDataSetChanged();
        } else {
            //no notes left for this book, go back to the book list
            if (AppSettings.getInstance().isPhone()) {
                // On phones, the view slides back to the book list once the last note is gone.
                switchViews(rlNotesForBook, rlBooksWithNotes, DIRECTION_RIGHT);
            }
            DBAnnotationQuery bookToRemove = null;
            for (DBAnnotationQuery book : booksWithNotesArray) {
                if (book.getBookID() == bookId) {
                    bookToRemove = book;
                    break;
                }
            }
            if (bookToRemove != null) {
                booksWithNotesArray.remove(bookToRemove);
                booksWithNotesAdapter.removeItem(bookToRemove);
            }
            if (booksWithNotesArray.size() > 0) {
                DBBook currentBook = DBBook.findBookByBookID(booksWithNotesArray.get(0).getBookID());
                if (AppSettings.getInstance().isTablet()) {
                    loadNotesForBook(currentBook);
                }
                booksWithNotesAdapter.setSelectedBook(currentBook);
                booksWithNotesAdapter.notifyDataSetChanged();
            } else {
                // With no books left, the empty view replaces all three panels.
                rlNoAnnotations.setVisibility(VISIBLE);
                rlHighLights.setVisibility(GONE);
                rlTags.setVisibility(GONE);
                rlNotes.setVisibility(GONE);
            }
        }
    }

    /**
     * Highlights counterpart of removeNoteAnnotation; noteId here holds a highlight id.
     */
    public void removeHighlightAnnotation(final int noteId) {
        int bookId = -1;
        for (int i = 0; i < highlightsArray.size(); i++) {
            if (highlightsArray.get(i).getId() == noteId) {
                bookId = highlightsArray.get(i).getBookID();
                highlightsArray.remove(i);
                break;
            }
        }
        if (highlightsArray.size() > 0) {
            booksWithHighlightsAdapter.notifyDataSetChanged();
        } else {
            //no highlights left for this book, go back to the book list
            if (AppSettings.getInstance().isPhone()) {
                switchViews(rlHighlightsForBook, rlBooksWithHighlights, DIRECTION_RIGHT);
            }
            DBAnnotationQuery bookToRemove = null;
            for (DBAnnotationQuery book : booksWithHighlightsArray) {
                if (book.getBookID() == bookId) {
                    bookToRemove = book;
                    break;
                }
            }
            if (bookToRemove != null) {
                booksWithHighlightsArray.remove(bookToRemove);
                booksWithHighlightsAdapter.removeItem(bookToRemove);
            }
            if (booksWithHighlightsArray.size() > 0) {
                DBBook currentBook = DBBook.findBookByBookID(booksWithHighlightsArray.get(0).getBookID());
                if (AppSettings.getInstance().isTablet()) {
                    loadHighlightsForBook(currentBook);
                }
                booksWithHighlightsAdapter.setSelectedBook(currentBook);
                booksWithHighlightsAdapter.notifyDataSetChanged();
            } else {
                rlNoAnnotations.setVisibility(VISIBLE);
                rlHighLights.setVisibility(GONE);
                rlTags.setVisibility(GONE);
                rlNotes.setVisibility(GONE);
            }
        }
    }

    /**
     * Does nothing without an activity. With no focused view the keyboard is toggled forcibly;
     * otherwise it is shown for the focused view.
     */
    private void showKeyboard() {
        if (activity != null) {
            if (activity.getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                imm.showSoftInput(activity.getCurrentFocus(), 0);
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a looper
     * thread such as the UI thread. After 300 ms it hides the keyboard for the focused view and
     * cancels the auto-hide timer.
     */
    private void hideKeyboard() {
        new Handler().postDelayed(() -> {
            if (activity != null) {
                if (activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    hideKeyboardTimer.cancel();
                }
            }
        }, 300);
    }

    /**
     * Re-sorts only the list for the shown tab and rebuilds its adapter every time. Alphabetical
     * order sorts a copy by title. Usage order counts each book's annotations and puts the most
     * first.
     */
    public void onSortChanged(boolean sortAlphabetically) {
        if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_TAG) {
            if (sortAlphabetically) {
                applySortChange(new TagNameComparator());
            } else {
                applySortChange(new TagUsesComparator());
            }
        } else if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_NOTE) {
            if (sortAlphabetically) {
                ArrayList<DBAnnotationQuery> sortedBooksListNotes = new ArrayList<>(booksWithNotesArray);
                sortBooksListByTitle(sortedBooksListNotes);
                // The sorted copy is wrapped in a CopyOnWriteArrayList, whereas the usage branches
                // wrap their result in an ArrayList.
                booksWithNotesArray = new CopyOnWriteArrayList<>(sortedBooksListNotes);
                booksWithNotesAdapter = new BooksWithNotesAdapter(activity, booksWithNotesArray);
                lvBooksWithNotes.setAdapter(booksWithNotesAdapter);
            } else {
                // sortBooksListByUsage sorts its argument in place and returns it, and the wrapper
                // copies that result into a new list.
                booksWithNotesArray = new ArrayList<>(sortBooksListByUsage(booksWithNotesArray));
                booksWithNotesAdapter = new BooksWithNotesAdapter(activity, booksWithNotesArray);
                lvBooksWithNotes.setAdapter(booksWithNotesAdapter);
            }
        } else {
            if (sortAlphabetically) {
                ArrayList<DBAnnotationQuery> sortedBooksListHighlights = new ArrayList<>(booksWithHighlightsArray);
                sortBooksListByTitle(sortedBooksListHighlights);
                booksWithHighlightsArray = new CopyOnWriteArrayList<>(sortedBooksListHighlights);
                booksWithHighlightsAdapter = new BooksWithHighlightsAdapter(activity, booksWithHighlightsArray);
                lvBooksWithHighlights.setAdapter(booksWithHighlightsAdapter);
            } else {
                List<DBAnnotationQuery> sortedList;
                // In this branch TAB_SHOW is neither tag nor note. Only the highlight value counts
                // highlights; any other value falls back to counting notes.
                if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT) {
                    sortedList = sortBooksListByHighlightsUsage(booksWithHighlightsArray);
                } else {
                    sortedList = sortBooksListByUsage(booksWithHighlightsArray);
                }
                booksWithHighlightsArray = new ArrayList<>(sortedList);
                booksWithHighlightsAdapter = new BooksWithHighlightsAdapter(activity, booksWithHighlightsArray);
                lvBooksWithHighlights.setAdapter(booksWithHighlightsAdapter);
            }
        }
    }

    /**
     * The tag adapter, once it exists, is reloaded with the sorted list. It sorts the
     * colour-filtered list when one is set, and the full list otherwise.
     */
    private void applySortChange(Comparator<DBTagQuery> comparator) {
        // When filterTagsByColor calls this, tagsTypesAdapter may still be the previous adapter,
        // and the new adapter is then built from the list sorted here.
        if (tagsColorFilteredArray != null) {
            Collections.sort(tagsColorFilteredArray, comparator);
            if (tagsTypesAdapter != null) {
                tagsTypesAdapter.reload(tagsColorFilteredArray);
            }
        } else {
            Collections.sort(tagsTypesArray, comparator);
            if (tagsTypesAdapter != null) {
                tagsTypesAdapter.reload(tagsTypesArray);
            }
        }
    }

    /**
     * Stores the colour statically and rebuilds the tag adapter; -1 clears the colour filter.
     */
    public void onColorFilterChanged(int color) {
        currentTagFilterColor = color;
        filterTagsByColor();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the tablet two-pane layout after a configuration change such as rotation.
        handleAnnotationViewForCurrentConfiguration();
    }

    /**
     * Does nothing on phones. On tablets, both panes of the shown tab become visible and the back
     * button's parent container is hidden. Missing data loads synchronously on the calling thread:
     * tags when the tag list is empty, or the first book's notes or highlights when the detail
     * list has no adapter. The highlights branch changes nothing when there are no books.
     */
    public void handleAnnotationViewForCurrentConfiguration() {
        if (AppSettings.getInstance().isTablet()) {
            if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_TAG) {
                if (lvAnnotationsForTag.getAdapter() == null) {
                    if (tagsTypesArray == null || tagsTypesArray.size() == 0) {
                        if (AppSettings.getInstance().isDownloadedFilterChoosed()) {
                            tagsTypesArray = DBTagQuery.allTagsForDownloadedBooks(0, 0);
                        } else {
                            tagsTypesArray = DBTagQuery.allTagsForAllBooks(0, 0);
                        }
                    }
                }
                progressBar.setVisibility(GONE);
                ((View) imvBackTags.getParent()).setVisibility(GONE);
                rlTagsTypes.setVisibility(VISIBLE);
                rlAnnotationsForTag.setVisibility(VISIBLE);
            } else if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_NOTE) {
                if (lvNotesForBook.getAdapter() == null) {
                    if (booksWithNotesArray != null && booksWithNotesArray.size() > 0) {
                        List<DBAnnotation> allNotesForBook = DBAnnotation.findNotesByBookID(booksWithNotesArray.get(0).getBookID());
                        fillNotesForBookList(booksWithNotesArray.get(0).getTitle(), allNotesForBook);
                    }
                }
                ((View) imvBackNotes.getParent()).setVisibility(GONE);
                ivNotesBookCover.setVisibility(GONE);
                rlFilterButtons.setVisibility(GONE);
                rlBooksWithNotes.setVisibility(VISIBLE);
                rlNotesForBook.setVisibility(VISIBLE);
            } else if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT) {
                if (booksWithHighlightsArray != null && booksWithHighlightsArray.size() > 0) {
                    if (lvHighlightsForBook.getAdapter() == null) {
                        List<DBAnnotation> allHighlightsForBook = DBAnnotation.findHighlightsByBookID(booksWithHighlightsArray.get(0).getBookID());
                        fillHighlightsForBookList(booksWithHighlightsArray.get(0).getTitle(), allHighlightsForBook);
                    }
                    ((View) imvBackHighlights.getParent()).setVisibility(GONE);
                    ivHighlightsCover.setVisibility(GONE);
                    rlFilterButtons.setVisibility(GONE);
                    rlBooksWithHighlights.setVisibility(VISIBLE);
                    rlHighlightsForBook.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Tints a tag icon with an RGB colour. Adding 0xFF000000 sets the alpha byte of a colour that
     * has none, so 0x00FF00 becomes 0xFF00FF00 (opaque green). For a colour whose alpha is already
     * 0xFF the addition wraps, so -1 becomes 0xFEFFFFFF. SRC_IN fills the icon's shape with the
     * resulting colour.
     */
    public static Drawable createCurrentDrawableForTagHighlighsList(Context context, int color) {
        Drawable drawable = Utils.getDrawable(context, R.drawable.tag_black).mutate();
        // The colour filter is set on a new drawable created from the mutated drawable's constant
        // state.
        Drawable d = drawable.getConstantState().newDrawable();
        d.setColorFilter(color + 0xFF000000, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * A placeholder cover and an empty header show until the data arrives. On phones the view
     * slides to the detail pane, and the load waits 700 ms, longer than the 300 ms slide.
     */
    public void onEventMainThread(EvtOpenNotesForBook e) {
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
        if (!e.getCurrentBook().isArchived()) {
            ppvBookHighlightsProgress.setVisibility(INVISIBLE);
            ppvBookNotesProgress.setVisibility(INVISIBLE);
        }
        ivNotesBookCover.setImageResource(R.drawable.cover);
        tvNotesForBookHeader.setText("");
        if (AppSettings.getInstance().isTablet()) {
            handleAnnotationViewForCurrentConfiguration();
        } else {
            switchViews(rlBooksWithNotes, rlNotesForBook, DIRECTION_LEFT);
        }

        new Handler().postDelayed(() -> loadNotesForBook(e.getCurrentBook()), 700);
    }

    public void onEventMainThread(EvtOpenHighlightsForBook e) {
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
        // The highlights master list is loaded first when it is empty.
        if (booksWithHighlightsArray == null || booksWithHighlightsArray.size() == 0) {
            loadHighlights();
        }
        if (!e.getCurrentBook().isArchived()) {
            ppvBookHighlightsProgress.setVisibility(INVISIBLE);
            ppvBookNotesProgress.setVisibility(INVISIBLE);
        }
        ivHighlightsCover.setImageResource(R.drawable.cover);
        tvHIghlightsForBookHeader.setText("");
        if (AppSettings.getInstance().isTablet()) {
            handleAnnotationViewForCurrentConfiguration();
        } else {
            switchViews(rlBooksWithHighlights, rlHighlightsForBook, DIRECTION_LEFT);
        }

        new Handler().postDelayed(() -> loadHighlightsForBook(e.getCurrentBook()), 700);
    }

    /**
     * Looks up the cover URL in the book's media record and loads it through MediaCoverProvider.
     * The bitmap goes to whichever cover view matches TAB_SHOW when it arrives, and a failed load
     * leaves the placeholder in place.
     */
    private void loadBookCover(DBBook book) {
        DBMedia media = DBMedia.findMediaById(book.getMediaId());
        String coverGridUrl = media.getCoverGridURL();
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if(AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_NOTE){
                    ivNotesBookCover.setImageBitmap(bitmap);
                } else if(AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT){
                    ivHighlightsCover.setImageBitmap(bitmap);
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        MediaCoverProvider.getCover(activity, coverGridUrl, target);
    }

    /**
     * Called through the bus and also directly by the tag filtering code.
     */
    public void onEventMainThread(EvtSetCorrectHeaderTagImage e){
        ivTagCover.setImageDrawable(e.getDrawable());
    }

    /**
     * Refreshes whichever tab TAB_SHOW names, treating any value other than highlight or note as
     * tags.
     */
    public void onEvent(EvtFilterBooksWithAnnotations e){
        if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT) {
            showHighlights();
        } else if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_NOTE) {
            showNotes();
        } else {
            showTags();
        }
    }

    /**
     * String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because uppercase
     * letters have lower code points.
     */
    public void sortBooksListByTitle(List<DBAnnotationQuery> listToSort){
        Collections.sort(listToSort, (item1, item2) -> item1.getTitle().compareTo(item2.getTitle()));
    }

    /**
     * Puts the most-used tag first, so a tag with 5 uses sorts before one with 2.
     */
    private static class TagUsesComparator implements Comparator<DBTagQuery> {
        @Override
        public int compare(DBTagQuery object1, DBTagQuery object2) {
            Integer uses1 = object1.getUses();
            Integer uses2 = object2.getUses();
            return uses2.compareTo(uses1);
        }
    }

    /**
     * Case-insensitive, so "apple" and "Apple" compare equal and keep their previous order.
     */
    private static class TagNameComparator implements Comparator<DBTagQuery> {
        @Override
        public int compare(DBTagQuery object1, DBTagQuery object2) {
            String name1 = object1.getName();
            String name2 = object2.getName();
            return name1.compareToIgnoreCase(name2);
        }
    }

    /**
     * Runs one notes query per book to count its notes. It then rewrites the given list in place
     * in descending order of count and returns that same list.
     */
    public List<DBAnnotationQuery> sortBooksListByUsage(List<DBAnnotationQuery> booksListToSort) {
        List<AnnotationSortObject> sortList = new ArrayList<>();

        for (DBAnnotationQuery bookInList : booksListToSort){
            List<DBAnnotation> allNotesForBook = DBAnnotation.findNotesByBookID(bookInList.getBookID());
            int numberofNotesForBook = allNotesForBook.size();
            AnnotationSortObject objectToAdd = new AnnotationSortObject(bookInList, numberofNotesForBook);
            sortList.add(objectToAdd);
        }

        booksListToSort.clear();
        sortBooksListByNumberOfBookmarks(sortList);
        for(AnnotationSortObject object : sortList){
            booksListToSort.add(object.getBookItem());
        }
        return booksListToSort;
    }

    /**
     * Same as sortBooksListByUsage, but counting highlights instead of notes.
     */
    public List<DBAnnotationQuery> sortBooksListByHighlightsUsage(List<DBAnnotationQuery> booksListToSort) {
        List<AnnotationSortObject> sortList = new ArrayList<>();

        for (DBAnnotationQuery bookInList : booksListToSort){
            List<DBAnnotation> allNotesForBook = DBAnnotation.findHighlightsByBookID(bookInList.getBookID());
            int numberofNotesForBook = allNotesForBook.size();
            AnnotationSortObject objectToAdd = new AnnotationSortObject(bookInList, numberofNotesForBook);
            sortList.add(objectToAdd);
        }

        booksListToSort.clear();
        sortBooksListByNumberOfBookmarks(sortList);
        for(AnnotationSortObject object : sortList){
            booksListToSort.add(object.getBookItem());
        }
        return booksListToSort;
    }

    /**
     * Sorts by count, highest first. Collections.sort is stable, so counts 2, 7, 7 come out as 7,
     * 7, 2 with the two sevens in their original order.
     */
    private void sortBooksListByNumberOfBookmarks(List<AnnotationSortObject> objectList){
        Collections.sort(objectList, (object1, object2) -> Integer.compare(object2.getNumberOfAnnotations(),object1.getNumberOfAnnotations()));
    }
}
