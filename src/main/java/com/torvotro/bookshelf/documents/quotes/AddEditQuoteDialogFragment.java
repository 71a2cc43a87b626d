/*
 * Edits or creates a quote: its text, its authors, one source and its topics. An overview pane
 * shows one summary row per attribute. Tapping a row slides in an edit pane, loads every stored
 * item of that kind on a shared executor, and shows them as a filterable suggestion list, with a
 * horizontal row of chips for the items already attached. The fields authorsForQuote, quoteSource
 * and topicsForQuote hold the picks, and selectedCategory tells the shared methods which of them
 * to act on. Going back copies the chip text into the summary row, and saving checks those rows
 * before a background task writes the quote and its links.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.events.EvtQuoteInfoChanged;
import com.torvotro.bookshelf.events.EvtQuoteInfoViewSelected;
import com.torvotro.bookshelf.events.EvtRefreshQuotesFragment;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Receives clicks from the summary rows and header buttons through onClick, and taps on suggestion
 * rows through onItemClick from IQuoteAttributeItemClickListener.
 */
public class AddEditQuoteDialogFragment extends DialogFragment implements View.OnClickListener, IQuoteAttributeItemClickListener {
    
    /**
     * The queue has no capacity bound, so ThreadPoolExecutor never needs more than its two core
     * threads: extra tasks wait here and the pool never grows toward the maximum of four.
     */
    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Static and shared by every instance. The load and save tasks are started with
     * executeOnExecutor on it rather than with execute(), so up to two of them can run at once
     * instead of one at a time.
     */
    public static final Executor MY_EXECUTOR = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);
    
    /**
     * Set to false in newInstance and to true only in linkInfoToQuote. When it is true,
     * onCancelClick asks for confirmation before closing.
     */
    boolean changeOccurred;
    /**
     * Holds SELECTED_AUTHORS, SELECTED_SOURCE or SELECTED_TOPICS while the edit pane is open, and
     * -1 after onBackClick. Its default of 0 means authors until a row is tapped or
     * setDefaultValues sets it.
     */
    int selectedCategory;
    /**
     * Slide distance for switchViews, read from a dimension resource in onCreateView.
     */
    private int translationX;
    final int  DIRECTION_LEFT = 0;
    final int  DIRECTION_RIGHT = 1;
    
    /**
     * These are final fields with constant initializers, so Java treats them as constant variables
     * and the switch statements below can use them as case labels.
     */
    final int SELECTED_AUTHORS = 0;
    final int SELECTED_SOURCE = 1;
    final int SELECTED_TOPICS = 2;
    
    /**
     * Sentinel returned by createQuoteInfo when storing throws. addQuoteInfoItem compares against
     * it with equals, so any value equal to this string is handled as a failure.
     */
    final String RESULT_FAILED =  "fail";
    /**
     * Joins chip or item names into a summary row. For example, authors A and B give "A & B", and
     * topics A and B give "A, B".
     */
    final String AUTHORS_SEPARATOR = " & ";
    final String TOPICS_SEPARATOR = ", ";
    
    /**
     * First set in newInstance so the input method manager can be fetched there, then replaced
     * with getActivity() in onCreateView.
     */
    private Activity activity;
    /**
     * rlQuoteOverview and rlEditQuote are the two panes that switchViews slides between.
     */
    private RelativeLayout rlEditQuote, rlParent, rlQuoteOverview;
    /**
     * Fetched once in newInstance and used by hideKeyboard and showKeyboard.
     */
    private InputMethodManager imm;
    /**
     * Inflated on its own and added to lvAddQuoteInfo as a list header in fillLists. It holds the
     * "add new" row, which contains tvNewItem and tvAddNewItemBtn.
     */
    private View addQuoteHeaderView;
    
    /**
     * quoteAuthorsList holds every stored author and stays null until GetAuthorsTask delivers it.
     * authorsForQuote holds the authors attached to this quote.
     */
    private List<DBQuoteAuthor> quoteAuthorsList, authorsForQuote;
    /**
     * quoteTopicsList stays null until GetTopicsTask delivers it. topicsForQuote holds the topics
     * attached to this quote.
     */
    private List<DBQuoteTopic> quoteTopicsList,   topicsForQuote;
    /**
     * Stays null until GetSourcesTask delivers it. createQuoteInfo appends newly created sources
     * to it.
     */
    private List<DBQuoteSource> quoteSourcesList;
    /**
     * The single attached source. newInstance overwrites this initial object, possibly with null,
     * and removing the source chip sets it to null.
     */
    private DBQuoteSource quoteSource = new DBQuoteSource();
    /**
     * Null when a new quote is being created. SaveQuoteAsyncTask then builds one and stores it
     * back here.
     */
    private DBQuote editedQuote;
    
    /**
     * addQuotesInfoList holds the names of the current category that are not yet attached.
     * sortedQuotesInfoList holds the subset matching the typed text, and it is null when the input
     * is empty; removeQuoteViewFromHorizontalList uses that null to decide which list gets a
     * removed name back.
     */
    private List<String> addQuotesInfoList, sortedQuotesInfoList;
    
    private LinearLayout llQuoteInfoItems;
    private ListView lvAddQuoteInfo;
    private EditText etNewInfoItem, etQuoteText;
    private TextView tvSelectedCategory, tvAuthorsValues, tvAddNewItemBtn,
            tvSourceValues, tvTopicsValues, tvNewItem;
    /**
     * The "add new" row inside the header. It is shown only when the typed text does not exactly
     * match, ignoring case, any existing name of the category.
     */
    private LinearLayout lvFooterView;
    private AddQuoteInfoAdapter addQuoteInfoAdapter;
    private ImageButton btnRemoveTag;
    /**
     * Text of the chip chosen through EvtQuoteInfoViewSelected, or empty when no chip is selected.
     * While it is set, delete removes that chip instead of the last one.
     */
    private String selectedQuoteInfo = "";
    private HorizontalScrollView horizontalScrollView;
    
    private int reduceHeight = 0;
    
    
    /**
     * Builds the dialog for a new quote (quote null) or an existing one. The topic and author
     * lists are copied, so adding and removing here does not touch the caller's lists. Null lists
     * become empty lists, so fillLists and the save task can loop over them without checks. The
     * activity is needed here already because the input method manager is fetched at this point.
     */
    public static AddEditQuoteDialogFragment newInstance(Activity activity, DBQuote quote,
       List<DBQuoteTopic> topicsForQuote, List<DBQuoteAuthor> authorsForQuote, DBQuoteSource source) {
        
        AddEditQuoteDialogFragment frag = new AddEditQuoteDialogFragment();
        frag.activity = activity;
        // None of these fields is stored in the arguments Bundle. Retaining the instance keeps the
        // fragment object, and so the fields, across configuration changes instead of recreating
        // it empty.
        frag.setRetainInstance(true);
        frag.editedQuote = quote;
        frag.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        frag.addQuotesInfoList = new ArrayList<>();
        
        if (topicsForQuote != null) {
            frag.topicsForQuote = new ArrayList<>(topicsForQuote);
        } else {
            frag.topicsForQuote = new ArrayList<>();
        }
        
        if (authorsForQuote != null) {
            frag.authorsForQuote = new ArrayList<>(authorsForQuote);
        } else {
            frag.authorsForQuote = new ArrayList<>();
        }
        
        frag.quoteSource = source;
        frag.changeOccurred = false;
        
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On phones the dialog is full screen with no frame. Tablets keep the default dialog frame
        // and are sized in onResume.
        if (!AppSettings.getInstance().isTablet()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullscreen_dialog);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null && AppSettings.getInstance().isTablet()) {
            // The tablet width is 70% of the smallest screen width, truncated. For example, 800
            // gives 560, and the height fills the screen.
            int width = (int) (Utils.getSmallestWidth(getActivity()) * 0.7);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which
        // DialogFragment does only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = getActivity();
        View view = inflater.inflate(R.layout.add_edit_quote_view, container, false);
        
        translationX = (int) getResources().getDimension(R.dimen.annotations_animation_slide_left);
        addQuoteHeaderView = inflater.inflate(R.layout.add_new_quote_header_view, container, false);
        lvFooterView = (LinearLayout) addQuoteHeaderView.findViewById(R.id.footerView);
        
        tvNewItem = (TextView) addQuoteHeaderView.findViewById(R.id.tvNewAttribute);
        tvNewItem.setTextColor(Utils.getColor(activity, R.color.v4_db_teal));
        
        tvAddNewItemBtn = (TextView) addQuoteHeaderView.findViewById(R.id.addAuthorButton);
        // Creates an item from the typed text. Blank text is ignored, and couldBeNew is true, so
        // createQuoteInfo stores a new item.
        tvAddNewItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvNewItem mirrors the trimmed input, written by onTextChanged.
                if (tvNewItem.getText() != null && !tvNewItem.getText().toString().trim().equals("")) {
                    addQuoteInfoItem(tvNewItem.getText().toString(), true);
                }
            }
        });
        
        rlParent = (RelativeLayout) view.findViewById(R.id.rlParent);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        btnRemoveTag = (ImageButton) view.findViewById(R.id.btnRemoveTag);
        
        rlQuoteOverview = (RelativeLayout) view.findViewById(R.id.rlQuoteOverview);
        // The three summary rows open the edit pane for their category through onClick.
        view.findViewById(R.id.rlAuthors).setOnClickListener(AddEditQuoteDialogFragment.this);
        view.findViewById(R.id.rlSource).setOnClickListener(AddEditQuoteDialogFragment.this);
        view.findViewById(R.id.rlTopics).setOnClickListener(AddEditQuoteDialogFragment.this);
        llQuoteInfoItems = (LinearLayout) view.findViewById(R.id.llTagItems);
        lvAddQuoteInfo = (ListView) view.findViewById(R.id.lvAddQuoteInfo);
        
        rlEditQuote = (RelativeLayout) view.findViewById(R.id.rlEditQuote);
        view.findViewById(R.id.tvBack).setOnClickListener(AddEditQuoteDialogFragment.this);
        tvSelectedCategory = (TextView) view.findViewById(R.id.tvSelectedCategory);
        view.findViewById(R.id.tvCancel).setOnClickListener(AddEditQuoteDialogFragment.this);
        view.findViewById(R.id.tvSave).setOnClickListener(AddEditQuoteDialogFragment.this);
        etNewInfoItem = (EditText) view.findViewById(R.id.etNewInfoItem);
        etQuoteText = (EditText) view.findViewById(R.id.etQuoteText);
        // Prefills the text when editing. setDefaultValues may overwrite it later.
        if (editedQuote != null && editedQuote.getQuoteText() != null) {
            etQuoteText.setText(editedQuote.getQuoteText());
        }
        
        // The row shows getFullName, while chips and the row written by onBackClick use
        // getFullReverseName. The separator goes after every name except the last, so three
        // authors give "A & B & C".
        StringBuilder sb = new StringBuilder();
        tvAuthorsValues = (TextView) view.findViewById(R.id.tvAuthorsValues);
        // When there are no authors the row keeps the text set by the layout, because
        // setTextViewAppropriateColor is not called.
        if (authorsForQuote != null && authorsForQuote.size() > 0) {
            for (int i = 0; i < authorsForQuote.size(); i++) {
                sb.append(authorsForQuote.get(i).getFullName());
                
                if (i < authorsForQuote.size() - 1) {
                    sb.append(AUTHORS_SEPARATOR);
                }
            }
            tvAuthorsValues.setText(sb.toString());
            setTextViewAppropriateColor(tvAuthorsValues);
        }
        
        tvSourceValues = (TextView) view.findViewById(R.id.tvSourceValues);
        if (quoteSource != null) {
            // setTextViewAppropriateColor decides the final color anyway. A null or empty name
            // turns into the gray placeholder there.
            tvSourceValues.setTextColor(Color.BLACK);
            tvSourceValues.setText(quoteSource.getName());
            setTextViewAppropriateColor(tvSourceValues);
        }
        
        sb = new StringBuilder();
        tvTopicsValues = (TextView) view.findViewById(R.id.tvTopicsValues);
        if (topicsForQuote != null && topicsForQuote.size() > 0) {
            for (int i = 0; i < topicsForQuote.size(); i++) {
                sb.append(topicsForQuote.get(i).getName());
                
                if (i < topicsForQuote.size() - 1) {
                    sb.append(TOPICS_SEPARATOR);
                }
            }
            tvTopicsValues.setText(sb.toString());
            setTextViewAppropriateColor(tvTopicsValues);
        }
        
        // Listeners are wired only after every view is found. Registration lets chip selections
        // and close requests reach the onEvent methods; onDismiss and onDestroy undo it.
        initControls();
        registerForEvents();
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        // Runs even when onDismiss has already unregistered, since unregisterForEvents checks
        // first. hideKeyboard posts its work 300 ms later.
        unregisterForEvents();
        hideKeyboard();
        super.onDestroy();
    }
    
    /**
     * Wires the input box: typing filters the suggestions, Done creates or picks an item, the
     * delete key removes a character or a chip, and back leaves the edit pane.
     */
    private void initControls() {
        etNewInfoItem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the chip selection and hides the "add new" row until the checks
                // below decide whether to show it again.
                unselectQuoteView();
                selectedQuoteInfo = "";
                lvFooterView.setVisibility(View.GONE);
                // Mirrors the input into the "add new" row, so the add button uses the same
                // trimmed text.
                tvNewItem.setText(s.toString().trim());
                
                if (s.toString().trim().length() > 0) {
                    String input = s.toString().trim();
                    boolean itemExistsInList = false;
                    if (selectedCategory == SELECTED_AUTHORS) {
                        tvAddNewItemBtn.setText(R.string.add_new_author);
                        // The split uses a character class of whitespace and + : ; , . and a name
                        // matches only if every piece appears in it, ignoring case. For example,
                        // "jan do" matches "Doe, Jane". Two adjacent separators produce an empty
                        // piece, which containsIgnoreCase treats as a match.
                        String[] searchWords = input.split("[\\s+:;,.]");
                        sortedQuotesInfoList = new ArrayList<>();
                        for (String itemName : addQuotesInfoList) {
                            boolean wordFound = true;
                            for (String searchWord : searchWords) {
                                if (!StringUtils.containsIgnoreCase(itemName, searchWord)) {
                                    wordFound = false;
                                    break;
                                }
                            }
                            
                            if (wordFound) {
                                sortedQuotesInfoList.add(itemName);
                            }
                            // The "add new" row depends on an exact, case-insensitive match of the
                            // whole input, not on the word match above.
                            if (StringUtils.equalsIgnoreCase(itemName, input)) {
                                itemExistsInList = true;
                            }
                        }
                        addQuoteInfoAdapter.refreshList(sortedQuotesInfoList);
                        
                        if (!itemExistsInList) {
                            lvFooterView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (selectedCategory == SELECTED_TOPICS) {
                            tvAddNewItemBtn.setText(R.string.add_new_topic);
                        } else {
                            tvAddNewItemBtn.setText(R.string.add_new_source);
                        }
                        
                        // Topics and sources match the whole input as a single substring, ignoring
                        // case.
                        sortedQuotesInfoList = new ArrayList<>();
                        for (String itemName : addQuotesInfoList) {
                            if (StringUtils.containsIgnoreCase(itemName, input)) {
                                sortedQuotesInfoList.add(itemName);
                            }
                            if (StringUtils.equalsIgnoreCase(itemName, input)) {
                                itemExistsInList = true;
                            }
                        }
                        
                        addQuoteInfoAdapter.refreshList(sortedQuotesInfoList);
                        
                        if (!itemExistsInList) {
                            lvFooterView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // With empty input the full list returns. Setting the filtered list to null
                    // tells removeQuoteViewFromHorizontalList to put removed names back into the
                    // full list.
                    if (addQuoteInfoAdapter != null && addQuotesInfoList != null) {
                        addQuoteInfoAdapter.refreshList(addQuotesInfoList);
                        sortedQuotesInfoList = null;
                    }
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            
            }
        });
        
        etNewInfoItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action goes through createNewQuoteInfo, which may reuse a
                // single matching name instead of creating a new one.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createNewQuoteInfo();
                    return true;
                }
                return false;
            }
        });
        
        etNewInfoItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // DEL is handled on ACTION_UP and consumed on both actions; onDeleteButtonPressed
                // decides between text and tag deletion.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onDeleteButtonPressed();
                    }
                    return true;
                } else
                if (keyCode == KeyEvent.KEYCODE_BACK && rlEditQuote.getVisibility() == View.VISIBLE) {
                    onBackClick();
                    return true;
                }
                return false;
            }
        });
        
        // The remove button behaves exactly like the delete key.
        btnRemoveTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteButtonPressed();
            }
        });
    }
    
    
    /**
     * Prefills author, source and quote text, and returns this so it can be chained after
     * newInstance. The work is posted 300 ms later on the main looper so the views from
     * onCreateView exist by then. A missing author or source is created through addQuoteInfoItem,
     * with selectedCategory forced to that category, and then looked up again.
     */
    public AddEditQuoteDialogFragment setDefaultValues(final String authorFirstName, final String authorLastName,
                                                           final String source, final String quoteText) {
        // Wait for the layout to be done, then set the values for the default fields
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                DBQuoteAuthor foundAuthor = null;
                // This is the static lookup on DBQuoteAuthor, not the fragment's own
                // findAuthorByName, and both name parts are trimmed first.
                foundAuthor = DBQuoteAuthor.findAuthorByName(authorFirstName.trim(), authorLastName.trim());
                
                if(foundAuthor == null) {
                    selectedCategory = SELECTED_AUTHORS;
                    // The comma form makes createQuoteInfo treat the first part as the last name
                    // and the rest as the first name. For example, "Last,First" stores last name
                    // "Last" and first name "First".
                    addQuoteInfoItem(authorLastName+","+ authorFirstName, true);
                    foundAuthor = DBQuoteAuthor.findAuthorByName(authorFirstName.trim(), authorLastName.trim());
                }
                if(foundAuthor != null) {
                    tvAuthorsValues.setText(foundAuthor.getFullReverseName());
                    setTextViewAppropriateColor(tvAuthorsValues);
                    
                    if (authorsForQuote == null) {
                        authorsForQuote = new ArrayList<>();
                    }
                    
                    // Appended without checking whether the author is already in the list.
                    authorsForQuote.add(foundAuthor);
                }
                
                DBQuoteSource foundSource = null;
                // The source is looked up by its untrimmed name.
                foundSource = DBQuoteSource.findSourceByName(source);
                if (foundSource == null) {
                    selectedCategory = SELECTED_SOURCE;
                    addQuoteInfoItem(source, true);
                    foundSource = DBQuoteSource.findSourceByName(source);
                }
                
                if (foundSource != null) {
                    quoteSource = foundSource;
                    // A null name shows as empty, which setTextViewAppropriateColor then turns
                    // into the placeholder.
                    if (quoteSource.getName() != null) {
                        tvSourceValues.setText(quoteSource.getName());
                        setTextViewAppropriateColor(tvSourceValues);
                    } else {
                        tvSourceValues.setText("");
                        setTextViewAppropriateColor(tvSourceValues);
                    }
                }
                
                etQuoteText.setText(quoteText);
            }
        }, 300);
        
        return this;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvCancel) {
            onCancelClick();
        } else if (id == R.id.tvSave) {
            onSaveChangesClick();
        } else if (id == R.id.rlAuthors) {
            onAuthorsClick();
        } else if (id == R.id.rlSource) {
            onSourceClick();
        } else if (id == R.id.rlTopics) {
            onTopicsClick();
        } else if (id == R.id.tvBack) {
            onBackClick();
        }
    }
    
    /**
     * Attaches the named item to the current category by finding it in the loaded list of all
     * items. A name that is not found is skipped, but changeOccurred is still set. A source pick
     * also closes the edit pane, because a quote has one source. onBackClick sets selectedCategory
     * to -1, but the case has already been chosen, so the lookup below still runs.
     */
    private void linkInfoToQuote(String quoteInfoValue) {
        
        switch (selectedCategory) {
            case SELECTED_AUTHORS:
                // Matches on the trimmed reverse name, the same form used by suggestions, chips
                // and createQuoteInfo.
                DBQuoteAuthor author = findAuthorByName(quoteInfoValue, quoteAuthorsList);
                if (author != null) {
                    authorsForQuote.add(author);
                }
                break;
                
            case SELECTED_SOURCE:
                onBackClick();
                DBQuoteSource source = findSourceName(quoteInfoValue, quoteSourcesList);
                if (source != null) {
                    quoteSource = source;
                }
                break;
                
            case SELECTED_TOPICS:
                DBQuoteTopic topic = findTopicyName(quoteInfoValue, quoteTopicsList);
                if (topic != null) {
                    topicsForQuote.add(topic);
                }
                break;
        }
        
        changeOccurred = true;
    }
    
    /**
     * Linear search with exact case on the trimmed getFullReverseName. It returns null when no
     * author matches, and it is used on both the full list and the attached list.
     */
    private DBQuoteAuthor findAuthorByName(String authorName, List<DBQuoteAuthor> authorsList) {
        for (int i = 0; i < authorsList.size(); i++) {
            if (authorsList.get(i).getFullReverseName().trim().equals(authorName.trim())) {
                return authorsList.get(i);
            }
        }
        
        return null;
    }
    
    /**
     * Compares names exactly, untrimmed and case-sensitive, and returns the first match or null.
     */
    private DBQuoteTopic findTopicyName(String topicName, List<DBQuoteTopic> topicsList) {
        for (int i = 0; i < topicsList.size(); i++) {
            if (topicsList.get(i).getName().equals(topicName)) {
                return topicsList.get(i);
            }
        }
        
        return null;
    }
    
    /**
     * Same exact, untrimmed comparison as findTopicyName.
     */
    private DBQuoteSource findSourceName(String sourceName, List<DBQuoteSource> sourcesList) {
        for (int i = 0; i < sourcesList.size(); i++) {
            if (sourcesList.get(i).getName().equals(sourceName)) {
                return sourcesList.get(i);
            }
        }
        
        return null;
    }
    
    /**
     * Empty text becomes the gray tap_to_add placeholder. onSaveChangesClick detects missing
     * fields by comparing against that same string, so the two must use the same resource.
     */
    public void setTextViewAppropriateColor(TextView tv) {
        if (tv.getText().length() > 0) {
            tv.setTextColor(Color.BLACK);
        } else {
            tv.setTextColor(Utils.getColor(activity, R.color.db_light_gray));
            tv.setText(getString(R.string.tap_to_add));
        }
    }
    
    /**
     * Joins the chip texts for the summary row. The last child of llQuoteInfoItems is not a chip,
     * so only the first count-1 children are read. For example, children [A, B, trailing] give "A
     * & B". With only the trailing child the result is empty.
     */
    private String setTextToQuoteCategory(String separator) {
        StringBuilder sb = new StringBuilder();
        if (llQuoteInfoItems.getChildCount() > 1) {
            if (selectedCategory == SELECTED_SOURCE) {
                // addQuoteViewToHorizontalList puts the source chip at index 0, so the first child
                // is the source.
                return ((QuoteInfoView) llQuoteInfoItems.getChildAt(0)).getText();
            }
            for (int i = 0; i < llQuoteInfoItems.getChildCount() - 1; i++) {
                sb.append(((QuoteInfoView) llQuoteInfoItems.getChildAt(i)).getText());
                
                if (i < llQuoteInfoItems.getChildCount() - 2) {
                    sb.append(separator);
                }
            }
        }
        
        return sb.toString();
    }
    
    private void onAuthorsClick() {
        // The category is set before the load starts, because GetAuthorsTask.onPostExecute
        // rebuilds the suggestions only if it still matches.
        selectedCategory = SELECTED_AUTHORS;
        
        tvSelectedCategory.setText(R.string.quotesAuthors);
        switchViews(rlQuoteOverview, rlEditQuote, DIRECTION_LEFT);
        new GetAuthorsTask(this).executeOnExecutor(MY_EXECUTOR);
    }
    private void onSourceClick() {
        selectedCategory = SELECTED_SOURCE;
        
        tvSelectedCategory.setText(R.string.quotesSources);
        switchViews(rlQuoteOverview, rlEditQuote, DIRECTION_LEFT);
        new GetSourcesTask(this).executeOnExecutor(MY_EXECUTOR);
    }
    private void onTopicsClick() {
        selectedCategory = SELECTED_TOPICS;
        
        tvSelectedCategory.setText(R.string.quotesTopics);
        switchViews(rlQuoteOverview, rlEditQuote, DIRECTION_LEFT);
        new GetTopicsTask(this).executeOnExecutor(MY_EXECUTOR);
    }
    
    /**
     * Writes the chips into the matching summary row and slides back to the overview. Clearing the
     * input restores the full suggestion list through onTextChanged. The reset to -1 makes any
     * load task that finishes later skip its rebuild.
     */
    private void onBackClick() {

        switch (selectedCategory) {
            case SELECTED_AUTHORS:
                tvAuthorsValues.setText(setTextToQuoteCategory(AUTHORS_SEPARATOR));
                setTextViewAppropriateColor(tvAuthorsValues);
                break;
                
            case SELECTED_SOURCE:
                tvSourceValues.setText(setTextToQuoteCategory(""));
                setTextViewAppropriateColor(tvSourceValues);
                break;
                
            case SELECTED_TOPICS:
                tvTopicsValues.setText(setTextToQuoteCategory(TOPICS_SEPARATOR));
                setTextViewAppropriateColor(tvTopicsValues);
                break;
        }
        
        etNewInfoItem.setText("");
        etNewInfoItem.clearFocus();
        selectedCategory = -1;
        hideKeyboard();
        
        switchViews(rlEditQuote, rlQuoteOverview, DIRECTION_RIGHT);
    }
    
    /**
     * With no chip selected and text in the box, one character before the cursor is deleted.
     * Otherwise a chip is removed: the selected one, or the last one when the box is empty.
     */
    public void onDeleteButtonPressed() {
        if (selectedQuoteInfo.isEmpty() && etNewInfoItem.getText().length() != 0) {
            // Uses the selection end, so with a range selected only the one character before its
            // end is removed.
            removeCharacterAtIndex(etNewInfoItem.getSelectionEnd());
            
        } else {
            removeQuoteViewFromHorizontalList();
        }
    }
    
    /**
     * Inserts the chip just before the trailing non-chip child, so that child stays last. For
     * example, [A, trailing] has count 2, giving position 1 and [A, new, trailing]. An empty
     * layout gives position 0.
     */
    private void addQuoteViewToHorizontalList(String tagName) {
        
        QuoteInfoView tagView = new QuoteInfoView(activity);
        tagView.setViewProperties(activity, tagName);
        
        int position = (llQuoteInfoItems.getChildCount() - 1) >= 0 ? (llQuoteInfoItems.getChildCount() - 1) : 0;
        
        if (selectedCategory == SELECTED_SOURCE) {
            llQuoteInfoItems.addView(tagView, 0);
            
        } else {
            llQuoteInfoItems.addView(tagView, position);
        }
    }
    
    /**
     * Chooses the selected chip by its text, or else the chip just before the trailing child. Its
     * name goes back to the suggestions: into the filtered list when filtering is active, or into
     * the full list, sorted, otherwise. It is then detached from the quote.
     */
    private void removeQuoteViewFromHorizontalList() {
        
        QuoteInfoView lastView = null;
        if (!selectedQuoteInfo.isEmpty()) {
            for (int i = 0; i < llQuoteInfoItems.getChildCount() - 1; i++) {
                if (((QuoteInfoView) llQuoteInfoItems.getChildAt(i)).getText().equals(selectedQuoteInfo)) {
                    lastView = (QuoteInfoView) llQuoteInfoItems.getChildAt(i);
                    // The selection is cleared as soon as its chip is found, so the next delete
                    // falls back to the last chip.
                    selectedQuoteInfo = "";
                    break;
                }
            }
        } else {
            if (llQuoteInfoItems.getChildCount() > 1) {
                lastView = (QuoteInfoView) llQuoteInfoItems.getChildAt(llQuoteInfoItems.getChildCount() - 2);
            }
        }
        
        if (lastView != null) {
            if (sortedQuotesInfoList != null) {
                if (!sortedQuotesInfoList.contains(lastView.getText().trim())) {
                    sortedQuotesInfoList.add(lastView.getText());
                    addQuoteInfoAdapter.refreshList(sortedQuotesInfoList);
                }
            } else {
                if (!addQuotesInfoList.contains(lastView.getText().trim())) {
                    addQuotesInfoList.add(lastView.getText().trim());
                    Collections.sort(addQuotesInfoList);
                    addQuoteInfoAdapter.refreshList(addQuotesInfoList);
                }
            }
            llQuoteInfoItems.removeView(lastView);
            
            switch (selectedCategory) {
                case SELECTED_AUTHORS:
                    // Returns null if no attached author has that name. contains(null) is then
                    // false, so nothing is removed.
                    DBQuoteAuthor author = findAuthorByName(lastView.getText(), authorsForQuote);
                    if (authorsForQuote != null && authorsForQuote.contains(author)) {
                        authorsForQuote.remove(author);
                    }
                    break;
                    
                case SELECTED_SOURCE:
                    // A quote has one source, so removing its chip clears it without any name
                    // lookup.
                    quoteSource = null;
                    break;
                    
                case SELECTED_TOPICS:
                    DBQuoteTopic topic = findTopicyName(lastView.getText(), topicsForQuote);
                    if (topicsForQuote != null && topicsForQuote.contains(topic)) {
                        topicsForQuote.remove(topic);
                    }
                    break;
            }
        }
    }
    
    /**
     * Shows the suggestions for the current category and rebuilds its chips. The adapter and the
     * list header are created on the first call only; later calls refresh the adapter with
     * addQuotesInfoList.
     */
    private void fillLists() {
        if (addQuoteInfoAdapter == null) {
            addQuoteInfoAdapter =
                    new AddQuoteInfoAdapter(activity, addQuotesInfoList, this);
            
            lvAddQuoteInfo.setAdapter(addQuoteInfoAdapter);
            // The "add new" row stays hidden until typing leaves no exact match.
            lvFooterView.setVisibility(View.GONE);
            lvAddQuoteInfo.addHeaderView(addQuoteHeaderView);
        } else {
            addQuoteInfoAdapter.refreshList(addQuotesInfoList);
        }
        
        lvAddQuoteInfo.smoothScrollToPosition(0);
        lvAddQuoteInfo.scrollTo(0, 0);
        
        // Old chips from another category are removed first; the trailing child stays.
        cleatHorizontalView(llQuoteInfoItems.getChildCount());
        
        switch (selectedCategory) {
            case SELECTED_AUTHORS:
                for (int i = 0; i < authorsForQuote.size(); i++) {
                    addQuoteViewToHorizontalList(authorsForQuote.get(i).getFullReverseName());
                }
                break;
                
            case SELECTED_SOURCE:
                if (quoteSource != null) {
                    addQuoteViewToHorizontalList(quoteSource.getName());
                }
                break;
                
            case SELECTED_TOPICS:
                for (int i = 0; i < topicsForQuote.size(); i++) {
                    addQuoteViewToHorizontalList(topicsForQuote.get(i).getName());
                }
                break;
        }
    }
    
    /**
     * Removes child 0 until only one child, the trailing one, is left. It recurses once per chip,
     * so a count of 3 removes two views.
     */
    private void cleatHorizontalView(int childrenCount){
        if (childrenCount > 1) {
            llQuoteInfoItems.removeViewAt(0);
            cleatHorizontalView(llQuoteInfoItems.getChildCount());
        }
    }
    
    /**
     * With unconfirmed changes, OK closes both alerts and the dialog, while Cancel only resets the
     * popup flag in AppSettings and keeps the editor open.
     */
    private void onCancelClick() {
        if (changeOccurred) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.library_book_download_popup_title);
            alertDialogBuilder.setMessage(R.string.quote_dialog_warning);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismiss();
                        }
                    });
            
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getInstance().setShowingPopup(false);
                    dialog.dismiss();
                }
            });
            
            alertDialogBuilder.show();
            
        } else {
            dismiss();
        }
    }
    
    /**
     * Checks authors, topics, source and text, in that order, and reports only the first one
     * missing. Fields count as missing when their summary row still shows the tap_to_add
     * placeholder.
     */
    private void onSaveChangesClick() {
        String notAddedFieldsInfo = "";
        if (tvAuthorsValues.getText().toString().equals(getString(R.string.tap_to_add))) {
            notAddedFieldsInfo = getString(R.string.quote_missing_author);
            
        } else if (tvTopicsValues.getText().toString().equals(getString(R.string.tap_to_add))) {
            notAddedFieldsInfo = getString(R.string.quote_missing_topic);
   
        } else if (tvSourceValues.getText().toString().equals(getString(R.string.tap_to_add))) {
            notAddedFieldsInfo = getString(R.string.quote_missing_source);
            
        } else if (etQuoteText.getText().length() == 0) {
            notAddedFieldsInfo = getString(R.string.quote_missing_text);
        }
        
        if (notAddedFieldsInfo.isEmpty()) {
            new SaveQuoteAsyncTask(AddEditQuoteDialogFragment.this).executeOnExecutor(MY_EXECUTOR);
            
            // The quotes refresh is scheduled as soon as the save task is queued, not after it
            // finishes. nextInt(2000) gives 0 to 1999, so the delay is 3000 to 4999 ms, and it
            // runs on the Timer's own thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Server.getInstance().getQuotesRequest(false);
                }
            }, new Random().nextInt(2000) + 3000);
        } else {
            // The alert names only the first missing field, and the dialog stays open.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.library_book_download_popup_title);
            alertDialogBuilder.setMessage(notAddedFieldsInfo);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.show();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering here stops close and selection events as soon as the dialog goes away.
        super.onDismiss(dialog);
        unregisterForEvents();
    }
    
    /**
     * Deletes the character just before index. For example, "abc" with the cursor at 2 becomes
     * "ac" with the cursor at 1.
     */
    private void removeCharacterAtIndex(int index) {
        String text = etNewInfoItem.getText().toString();
        
        // Nothing to delete when the cursor is at the start of the text
        if (text.length() > 0 && index > 0) {
            StringBuilder myStringBuilder = new StringBuilder(text);
            myStringBuilder.deleteCharAt(index - 1);
            // setText moves the cursor to the start and triggers onTextChanged, which filters the
            // suggestions again.
            etNewInfoItem.setText(myStringBuilder.toString());
            
            // When index-1 is 0 the cursor is already at the start after setText, so no selection
            // call is needed.
            if (index - 1 > 0) {
                etNewInfoItem.setSelection(index - 1);
            }
        }
    }
    
    /**
     * Runs 300 ms later, using whichever view holds focus at that time. If nothing is focused,
     * nothing is hidden. new Handler() binds to the calling thread's looper, so this must be
     * called on a thread that has one.
     */
    private void hideKeyboard() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (activity != null && activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }, 300);
    }
    
    /**
     * Same 300 ms delay as hideKeyboard. The focused view is read when the runnable runs and may
     * be null.
     */
    private void showKeyboard() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (activity != null ) {
                    imm.showSoftInput(activity.getCurrentFocus(), 0);
                }
            }
        }, 300);
    }
    
    /**
     * A chip was tapped. The previous chip is deselected before selectedQuoteInfo is overwritten,
     * because unselectQuoteView finds that chip by its old text. The keyboard is shown so the
     * delete key can remove the newly selected chip.
     */
    public void onEvent(EvtQuoteInfoViewSelected evt) {
        unselectQuoteView();
        selectedQuoteInfo = evt.text;
        scrollToSelectedView();
        showKeyboard();
    }
    
    /**
     * Clears the selected state of every chip whose text equals the current selection, skipping
     * the trailing child.
     */
    private void unselectQuoteView() {
        if (!selectedQuoteInfo.isEmpty()) {
            for (int i = 0; i < llQuoteInfoItems.getChildCount() - 1; i++) {
                if (((QuoteInfoView) llQuoteInfoItems.getChildAt(i)).getText().equals(selectedQuoteInfo)) {
                    llQuoteInfoItems.getChildAt(i).setSelected(false);
                }
            }
        }
    }
    
    private void scrollToSelectedView() {
        etNewInfoItem.clearFocus();
        if (!selectedQuoteInfo.isEmpty()) {
            for (int i = 0; i < llQuoteInfoItems.getChildCount() - 1; i++) {
                View vChild = llQuoteInfoItems.getChildAt(i);
                if (((QuoteInfoView) vChild).getText().equals(selectedQuoteInfo)) {
                    // Scrolls the strip so a chip with the selected text starts at the left edge.
                    // If several chips share that text, the last one wins.
                    horizontalScrollView.smoothScrollTo((int) vChild.getX(), (int) vChild.getY());
                }
            }
        }
    }
    
    /**
     * Called on Done. If filtering left exactly one suggestion and it matches the typed value,
     * that existing item is attached. Otherwise a new item is created. Empty input does nothing.
     */
    private void createNewQuoteInfo() {
        
        String quoteInfoValue = etNewInfoItem.getText().toString().trim();
        
        if (quoteInfoValue.length() > 0) {
            
            if (sortedQuotesInfoList != null && sortedQuotesInfoList.size() == 1) {
                String similarQuoteInfoValue = sortedQuotesInfoList.get(0);
                
                if (selectedCategory == SELECTED_AUTHORS) {
                    // Typed author text is split on a comma if it has one, otherwise on spaces,
                    // and only the first two parts are used. "a b c" therefore compares "a" and
                    // "b".
                    String[] name = quoteInfoValue.split( quoteInfoValue.contains(",") ? "," : " ");
                    String firstName = name[0];
                    String lastName = name.length > 1 ? name[1] : "" ;
                    
                    // Parts of the suggestion after the first are concatenated without a
                    // separator, and are trimmed only in the comparisons below.
                    String[] similarName = similarQuoteInfoValue.split(",");
                    String similarFirstName = similarName[0];
                    String similarLastName = "";
                    if (similarName.length > 1) {
                        for (int i = 1; i < similarName.length; i++) {
                            similarLastName += similarName[i];
                        }
                    }
                    // Accepts the two parts in either order, ignoring case. For example, typed "b
                    // a" against suggestion "A, B" fails the first test but passes the swapped
                    // one, so "A, B" is attached.
                    if (similarLastName.trim().equalsIgnoreCase(lastName.trim()) &&
                            similarFirstName.equalsIgnoreCase(firstName.trim())) {
                        addQuoteInfoItem(similarQuoteInfoValue, false);
                    } else
                    if (
                            similarLastName.trim().equalsIgnoreCase(firstName.trim()) &&
                            similarFirstName.equalsIgnoreCase(lastName.trim())
                    ) {
                        addQuoteInfoItem(similarQuoteInfoValue, false);
                    } else {
                        addQuoteInfoItem(quoteInfoValue, true);
                    }
                    
                } else {
                    // Sources and topics match on the whole trimmed value, ignoring case.
                    if (similarQuoteInfoValue.trim().equalsIgnoreCase(quoteInfoValue.trim())) {
                        addQuoteInfoItem(similarQuoteInfoValue, false);
                        
                    } else {
                        addQuoteInfoItem(quoteInfoValue, true);
                    }
                }
            } else {
                addQuoteInfoItem(quoteInfoValue, true);
            }
        }
    }
    
    /**
     * Attaches an item and shows its chip. With couldBeNew the item is first stored and its stored
     * display name used. Otherwise it already exists and is removed from the suggestions. When the
     * input held text, clearing it refreshes the list without that name. linkInfoToQuote runs
     * last, after the chip is added, because a source pick reads that chip in onBackClick.
     */
    public void addQuoteInfoItem(String quoteInfoValue, boolean couldBeNew) {
        
        if (couldBeNew) {
            quoteInfoValue = createQuoteInfo(quoteInfoValue);
        } else {
            // Suggestions are stored trimmed, so the lookup trims as well.
            addQuotesInfoList.remove(quoteInfoValue.trim());
        }
        
        if (!quoteInfoValue.equals(RESULT_FAILED)) {
            addQuoteViewToHorizontalList(quoteInfoValue);
            etNewInfoItem.setText("");
            hideKeyboard();
            unselectQuoteView();
            selectedQuoteInfo = "";
            
            linkInfoToQuote(quoteInfoValue);
        }
    }
    
    /**
     * Stores a new author, source or topic with a random local ID and the user-added flag. The new
     * item is appended to the loaded list so linkInfoToQuote can find it, and its display name is
     * returned. Any exception gives RESULT_FAILED.
     */
    private String createQuoteInfo(String quoteInfoValue) {
        
        String newQuoteInfoValue = "";
        try {
            
            switch (selectedCategory) {
                case SELECTED_AUTHORS:
                    DBQuoteAuthor newAuthor = new DBQuoteAuthor();
                    String firstName = "";
                    // With a comma the text splits on commas, otherwise on spaces. The first part
                    // becomes the last name and the rest, joined by spaces, the first name. For
                    // example, "Last First Middle" gives last name "Last" and first name "First
                    // Middle".
                    String quoteInfoElements[] = quoteInfoValue.split(!quoteInfoValue.contains(",") ? " " : ",");
                    String lastName = quoteInfoElements[0];
                    
                    if (quoteInfoElements.length > 1) {
                        for (int i = 1; i < quoteInfoElements.length; i++) {
                            firstName += " " + quoteInfoElements[i];
                        }
                    }
                    
                    newAuthor.setFirstName(firstName.trim());
                    newAuthor.setLastName(lastName.trim());
                    newAuthor.setLocalID(UUID.randomUUID().toString());
                    newAuthor.setUserAdded(true);
                    newAuthor.update();
                    quoteAuthorsList.add(newAuthor);
                    // Returns the reverse name so the chip and the lookup in linkInfoToQuote use
                    // the same form.
                    newQuoteInfoValue = newAuthor.getFullReverseName();
                    break;
                    
                case SELECTED_SOURCE:
                    DBQuoteSource newSource = new DBQuoteSource();
                    newSource.setLocalID(UUID.randomUUID().toString());
                    newSource.setName(quoteInfoValue);
                    newSource.setUserAdded(true);
                    newSource.update();
                    quoteSourcesList.add(newSource);
                    newQuoteInfoValue = newSource.getName();
                break;
                    
                case SELECTED_TOPICS:
                    DBQuoteTopic newTopic = new DBQuoteTopic();
                    newTopic.setLocalID(UUID.randomUUID().toString());
                    newTopic.setName(quoteInfoValue);
                    newTopic.setUserAdded(true);
                    newTopic.update();
                    quoteTopicsList.add(newTopic);
                    newQuoteInfoValue = newTopic.getName();
                break;
            }
        } catch (Exception e) {
            newQuoteInfoValue = RESULT_FAILED;
        }
        
        return newQuoteInfoValue;
    }
    
    /**
     * Tapping a suggestion attaches that existing item without creating one.
     */
    @Override
    public void onItemClick(String item) {
        addQuoteInfoItem(item, false);
    }
    
    /**
     * Loads every author off the main thread. It holds the fragment through a weak reference, so a
     * pending load does not keep a closed dialog alive.
     */
    private static class GetAuthorsTask extends AsyncTask<Void, Void, List<DBQuoteAuthor>> {
        
        private final WeakReference<AddEditQuoteDialogFragment> fragmentWeakReference;
        
        GetAuthorsTask(AddEditQuoteDialogFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
        
        @Override
        protected List<DBQuoteAuthor> doInBackground(Void... params) {
            // Only the database read runs on a background thread; the fragment's lists are
            // replaced in onPostExecute, on the main thread, before fillLists.
            return DBQuoteAuthor.getQuoteAuthorsList();
        }
        
        @Override
        protected void onPostExecute(List<DBQuoteAuthor> authorsList) {
            super.onPostExecute(authorsList);
            AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // The list is stored even if the user has moved on, because createQuoteInfo and
                // linkInfoToQuote need it whenever authors are edited.
                fragment.quoteAuthorsList = authorsList;
                if (fragment.selectedCategory != fragment.SELECTED_AUTHORS) {
                    return;
                }
                
                // Suggestions are all author names minus the attached ones. remove drops only the
                // first equal name, so two stored authors with the same name leave one entry
                // behind.
                fragment.addQuotesInfoList.clear();
                for (DBQuoteAuthor author : fragment.quoteAuthorsList ) {
                    fragment.addQuotesInfoList.add(author.getFullReverseName().trim());
                }
                
                for (DBQuoteAuthor author : fragment.authorsForQuote ) {
                    fragment.addQuotesInfoList.remove(author.getFullReverseName());
                }
                fragment.fillLists();
            }
        }
    }
    
    /**
     * Same pattern as GetAuthorsTask, for sources.
     */
    private static class GetSourcesTask extends AsyncTask<Void, Void, List<DBQuoteSource>> {
        
        private final WeakReference<AddEditQuoteDialogFragment> fragmentWeakReference;
        
        GetSourcesTask(AddEditQuoteDialogFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
        
        @Override
        protected List<DBQuoteSource> doInBackground(Void... params) {
            // The list is loaded even if the fragment is gone; quoteSourcesList and the
            // suggestions are assigned only in onPostExecute, on the main thread.
            return DBQuoteSource.getQuoteSourcesList();
        }
        
        @Override
        protected void onPostExecute(List<DBQuoteSource> sourcesList) {
            super.onPostExecute(sourcesList);
            
            AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.quoteSourcesList = sourcesList;
                if (fragment.selectedCategory != fragment.SELECTED_SOURCE) {
                    return;
                }
                fragment.addQuotesInfoList.clear();
                for (DBQuoteSource source : sourcesList ) {
                    fragment.addQuotesInfoList.add(source.getName().trim());
                }
                
                // Only the attached source's name is removed, because a quote has one source.
                if (fragment.quoteSource != null) {
                    fragment.addQuotesInfoList.remove(fragment.quoteSource.getName());
                }
                fragment.fillLists();
            }
        }
    }
    
    /**
     * Same pattern as GetAuthorsTask, for topics. Names are trimmed when added and when removed.
     */
    private static class GetTopicsTask extends AsyncTask<Void, Void, List<DBQuoteTopic>> {
        
        private final WeakReference<AddEditQuoteDialogFragment> fragmentWeakReference;
        
        GetTopicsTask(AddEditQuoteDialogFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
        
        @Override
        protected List<DBQuoteTopic> doInBackground(Void... params) {
            // Only the database read runs on a background thread; the fragment's lists are
            // replaced in onPostExecute, on the main thread, before fillLists.
            return DBQuoteTopic.getQuoteTopicsList();
        }
        
        @Override
        protected void onPostExecute(List<DBQuoteTopic> topicsList) {
            super.onPostExecute(topicsList);
            AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.quoteTopicsList = topicsList;
                if (fragment.selectedCategory != fragment.SELECTED_TOPICS) {
                    return;
                }
    
                fragment.addQuotesInfoList.clear();
                for (DBQuoteTopic topic : fragment.quoteTopicsList ) {
                    fragment.addQuotesInfoList.add(topic.getName().trim());
                }
    
                for (DBQuoteTopic topic : fragment.topicsForQuote ) {
                    fragment.addQuotesInfoList.remove(topic.getName().trim());
                }
                fragment.fillLists();
            }
        }
    }
    
    /**
     * Slides to in from one side while from heads the other way, over 300 ms. LEFT starts to
     * translationX pixels to the right; RIGHT starts it that far to the left. Nothing happens if
     * to is already visible, so repeated taps do not restart the slide.
     */
    public final void switchViews(RelativeLayout from, RelativeLayout to, int direction) {
        
        if (to.getVisibility() != View.VISIBLE) {
            to.setVisibility(View.VISIBLE);
            
            if (direction == DIRECTION_LEFT) {
                from.setX(0);
                to.setX(translationX);
                
                from.animate().translationX(-translationX);
                from.animate().setDuration(300);
                to.animate().translationX(0);
                to.animate().setDuration(300);
                to.animate().start();
                from.animate().start();
                
            } else {
                from.setX(0);
                to.setX(-translationX);
                
                from.animate().translationX(translationX);
                from.animate().setDuration(300);
                to.animate().translationX(0);
                to.animate().setDuration(300);
                to.animate().start();
                from.animate().start();
            }
            
            // from goes GONE right after the animations start, so it is hidden at once and only
            // the incoming pane is seen moving.
            from.setVisibility(View.GONE);
        }
    }
    
    private void registerForEvents() {
        // EventBus throws if an object registers twice. The check lets this run again when a
        // retained fragment builds its view anew.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    
    private void unregisterForEvents() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    
    
    /**
     * Closes this dialog whenever another part of the app posts a request to close open popups.
     */
    public void onEvent(EvtCloseOpenedPopups evt) {
        dismiss();
    }
    
    /**
     * Writes the quote on MY_EXECUTOR. saved is set only when every step completes, and only then
     * does onPostExecute post the refresh events and dismiss the dialog.
     */
    private static class SaveQuoteAsyncTask extends AsyncTask<Void, Void, Void> {
        
        private final WeakReference<AddEditQuoteDialogFragment> fragmentWeakReference;
        String quoteText = "";
        boolean saved;
    
        SaveQuoteAsyncTask(AddEditQuoteDialogFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // The text is read here, on the main thread, because views are not touched from
                // doInBackground. The lists and the source are read later in the background.
                quoteText = fragment.etQuoteText.getText().toString();
            }
        }
    
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
            if (fragment != null && saved) {
                // The event carries the stored quote, which for a new quote is the object created
                // in doInBackground.
                EventBus.getDefault().post(new EvtRefreshQuotesFragment(fragment.editedQuote));
                EventBus.getDefault().post(new EvtQuoteInfoChanged());
                fragment.dismiss();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            try {
                AddEditQuoteDialogFragment fragment = fragmentWeakReference.get();
                if (fragment != null) {
                    // A new quote gets a random quote ID, the device's default locale and the
                    // user-added flag. Storing it in the fragment field means a retry after a
                    // failed save reuses the same object.
                    if (fragment.editedQuote == null) {
                        fragment.editedQuote = new DBQuote();
                        fragment.editedQuote.setUserAdded(true);
                        fragment.editedQuote.setQuoteId(UUID.randomUUID().toString());
                        fragment.editedQuote.setLocale(Locale.getDefault().toString());
                    }
    
                    fragment.editedQuote.setQuoteText(quoteText.trim());
                    // A null quoteSource throws here; the catch only prints it, and onPostExecute
                    // then keeps the dialog open.
                    fragment.editedQuote.setSourceId(fragment.quoteSource.getId());
                    fragment.editedQuote.update();
    
                    // All existing links are deleted first, so the links end up matching exactly
                    // the attached authors and topics.
                    DBLinkAuthorToQuote.removeAuthorsForQuote(fragment.editedQuote.getId());
                    DBLinkTopicToQuote.removeTopicsForQuote(fragment.editedQuote.getId());
    
                    for (DBQuoteAuthor author : fragment.authorsForQuote) {
                        // The links were just cleared, so a link found here can only come from
                        // this loop, which happens when the same author is listed twice.
                        if (DBLinkAuthorToQuote.findLinkByAuthorAndQuoteID(author.getId(), fragment.editedQuote.getId()) == null) {
                            DBLinkAuthorToQuote link = new DBLinkAuthorToQuote();
                            link.setAuthorId(author.getId());
                            link.setQuoteId(fragment.editedQuote.getId());
                            link.update();
                        }
                    }
    
                    for (DBQuoteTopic topic : fragment.topicsForQuote) {
                        if (DBLinkTopicToQuote.findLinkByTopicAndQuoteID(topic.getId(), fragment.editedQuote.getId()) == null) {
                            DBLinkTopicToQuote link = new DBLinkTopicToQuote();
                            link.setTopicId(topic.getId());
                            link.setQuoteId(fragment.editedQuote.getId());
                            link.update();
                        }
                    }
    
                    // Records the quote ID in the sync log with code 1, then in the list of user
                    // quote IDs kept in AppSettings.
                    DBQuoteSyncLog.updateSyncLogWithCode(fragment.editedQuote.getQuoteId(), 1);
                    addQuoteToValidationCount(fragment.editedQuote.getQuoteId());
                    saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
    
        /**
         * Appends the ID only if it is not already in the list, and writes the list back to
         * AppSettings only in that case.
         */
        private void addQuoteToValidationCount(String quoteId) {
            List<String> ids = AppSettings.getInstance().getQuoteUserIdsList();
            if (!ids.contains(quoteId)) {
                ids.add(quoteId);
                AppSettings.getInstance().setQuoteUserIds(ids);
            }
        }
    }
}
