/*
 * Shows a quick-search popup over the open ebook and lists in-book matches as the user types. Once
 * the field holds at least three characters, the text is filtered and an AsyncSearchTask runs
 * against the current EBookFragment's book. Its onSearchEnded callback puts scripture reference
 * suggestions at the front of the list, caps the list, tidies each row through an Rx pipeline and
 * then installs a QuickSearchResultsAdapter. A tapped row is passed to the positioning callback or
 * opens a scripture book or link. showInFullHeight resizes the popup as focus and results change,
 * and show() must run before onDismissCalled because it creates the screen-dimming popup that
 * onDismissCalled closes.
 */
package com.torvotro.bookshelf.studytools.search.quick_search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.events.v4.EvtOpenSearchFragmentV4;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.searching.AsyncSearchTask;
import com.torvotro.bookshelf.services.searching.SearchResultsOwnerIntf;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.BookshelfAppSearchModel;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class QuickSearchPopup extends BookshelfPopup implements View.OnClickListener
{
	/**
	 * Caps both the count shown in the info bar and the rows given to the adapter; for example, 73
	 * results are reported and listed as 50.
	 */
	private static final int MAX_NUMBER_OF_SEARCH_RESULTS_VISIBLE = 50; // Limits amount of search results fed to the adapter
	/**
	 * onTextChanged compares this with the raw text length, before filtering, so "ab!" passes the
	 * check but the search runs for "ab".
	 */
	private static final int MIN_SEARCH_PHRASE_LEN = 3; // minimum characters required to perform a search
	/**
	 * Milliseconds before a search is logged to analytics; a newer search inside this window
	 * cancels the pending log.
	 */
	private static final int SENDING_ANALYTICS_EVENT_DELAY = 2500;
	/**
	 * Weight given to the scripture suggestion rows made in onSearchEnded; the decoration step and
	 * the item click handler test for it to tell suggestions from real matches.
	 */
	public static final int SUGGESTIONS_WEIGHT_INDICATOR = -2;

	private Activity activity;
	private View parent; // Stored view reference used to check changes in width/height in 'showInFullHeight' function.
	private AutoCompleteTextView searchView;
	private TextView tvMyLibrary;
	private TextView tvSearchResultsCount;
	private View popupMainView;
	private ListView searchResultsListView;
	private RelativeLayout rlSearchInfo;
	private Timer timer;
	/**
	 * Passed to setSelection in show(); every text change resets it to -1.
	 */
	int selectedResultIndex = -1; // store current selected QS result's index
	private PopupWindow dimTheScreenPopup;
	/**
	 * Static, so each constructor call overwrites it and all instances share it; createInstance
	 * compares the requested book against it.
	 */
	private static int currentBookId;
	/**
	 * Receives a JSONObject holding "index" and "result" when a regular result row is tapped.
	 */
	private ValueCallback ebookPositioningOnSearchResultCallback;
	private ScriptureSuggestionComponent scriptureSuggestionsComponent;
	/**
	 * Kept from the latest search so that a tapped suggestion without a colon can be matched back
	 * to its SuggestionData entry.
	 */
	private List<Map.Entry<String, SuggestionData>> suggestionsSearchResult;
	/**
	 * Reused across searches and cleared before each refill, so it only ever holds the latest
	 * search's suggestion rows.
	 */
	private final List<DBSearchContent> suggestionsFound = new ArrayList<>();

	/**
	 * Set to CURRENT_BOOK by the keyboard Search action and to ALL_BOOKS by the My Library link.
	 */
	private AsyncSearchParams.SEARCH_SCOPE searchScope;

	/**
	 * Builds a popup for the given book and parent view; the constructor records the book id in
	 * the shared static field.
	 */
	public static QuickSearchPopup createInstance(final Activity activity, final ViewGroup rootView,
												  final View parentForActivity,
												  final int bookId, final ValueCallback callback)
	{
		QuickSearchPopup qs = new QuickSearchPopup(activity, rootView, parentForActivity, bookId, callback);

		if (currentBookId != bookId || qs.parent != parentForActivity)
			qs = new QuickSearchPopup(activity, rootView, parentForActivity, bookId, callback);

		return qs;
	}
	/**
	 * Constructor for the Quick Search popup.
	 *
	 * @param parentToDimScreen is the view reference that is used to monitor
	 *                        the change in width and height when
	 *                        the 'update()' function is called.
	 */
	private QuickSearchPopup(final Activity activity, final ViewGroup rootView, final View parentToDimScreen,
							 final int bookId, final ValueCallback ebookPositioningOnSearchResultCallback)
	{
		// The base popup is constructed before any field is set, and createView below needs
		// activity and parent to be assigned already.
		super(activity);

		this.activity = activity;
		this.parent = parentToDimScreen;
		currentBookId = bookId;
		this.ebookPositioningOnSearchResultCallback = ebookPositioningOnSearchResultCallback;

		scriptureSuggestionsComponent = new ScriptureSuggestionComponent();
		// Shortcuts are parsed once per instance, before any search can ask for reference
		// suggestions.
		scriptureSuggestionsComponent.parseScripturesShortcuts();

		this.timer = new Timer();
		this.setAnimationStyle(R.style.GeneralSettingsAnimation);
		// Runs last because inflation uses activity and the listeners it installs read parent.
		createView(rootView);
	}

	/*
		Inflates the root view of the popup and sets up its views and listeners
	 */
	private void createView(ViewGroup rootView)
	{
		// With a non-null rootView, inflate attaches the layout to it and returns rootView itself,
		// so the popup's content is that group.
		popupMainView = activity.getLayoutInflater().inflate(R.layout.quick_search_popup, rootView);
		this.setContentView(popupMainView);

		this.rlSearchInfo = (RelativeLayout) this.popupMainView.findViewById(R.id.rl_search_info);

		TextView tvGoToBookshelfSearch = (TextView) this.popupMainView.findViewById(R.id.tv_goto_bookshelf_search);
		tvGoToBookshelfSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the full search screen with the unfiltered text, then dismisses this popup
				// 300 ms later on the main thread.
				EventBus.getDefault().post(new EvtOpenSearchFragmentV4(searchView.getText().toString(), true, false));
				(new Handler(Looper.getMainLooper())).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						dismiss();
					}
				}, 300);
			}
		});

		this.searchView = (AutoCompleteTextView) this.popupMainView.findViewById(R.id.actv_quick_search);
		// Posted through the view so the keyboard request runs on the UI thread after the field is
		// attached, not during construction.
		this.searchView.post(new Runnable()
		{
			@Override
			public void run()
			{
				openKeyboard();
			}
		});

		this.tvMyLibrary = this.popupMainView.findViewById(R.id.tvMyLibrary);
		// Handled by onClick below, which acts only on this view's id.
		this.tvMyLibrary.setOnClickListener(QuickSearchPopup.this);

		this.tvSearchResultsCount = (TextView) this.popupMainView.findViewById(R.id.tv_search_results_count);

		this.searchResultsListView = this.popupMainView.findViewById(R.id.lvScriptureSuggestions);

		this.searchView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				// Gaining focus restores the default height only while no results are listed;
				// losing focus always switches to the larger height.
				if (focused)
				{
					if (searchResultsListView.getVisibility() != View.VISIBLE)
						showInFullHeight(parent, false, false);
				}
				else
					showInFullHeight(parent, true, false);
			}
		});

		this.searchView.setOnEditorActionListener(editorActionListener);

		this.searchView.addTextChangedListener(textWatcher);

		this.searchView.setOnTouchListener(onTouchListener);

		applyUiTheme();

		// On older platform versions a PopupWindow only reacts to outside touches when it has a
		// background, so one is set before outside-touch and focus are enabled; focus lets the
		// field receive keyboard input.
		this.setBackgroundDrawable(new BitmapDrawable(null, ""));
		this.setOutsideTouchable(true);
		this.setFocusable(true);
	}

	public void show(View targetView)
	{
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fadePopupView = layoutInflater.inflate(R.layout.fade_popup, (ViewGroup) this.getContentView().findViewById(R.id.fadePopup));

		// A non-focusable full-screen window that dims the screen, shown 50 px down before the
		// popup itself so it sits beneath it.
		dimTheScreenPopup = new PopupWindow(fadePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		BookshelfApp.startDimScreenAnimation(fadePopupView, 1000);
		dimTheScreenPopup.showAtLocation(fadePopupView, Gravity.NO_GRAVITY, 0, 50);

		applyUiTheme(); // theme applies to subviews

		// On API 24 and later the x offset is half the parent width, for example 540 for a 1080 px
		// parent; older versions use 0.
		this.showAtLocation(targetView, Gravity.TOP, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? parent.getWidth() / 2 : 0,
				(int) activity.getResources().getDimension(R.dimen.qsp_margin_top));

		// If results were listed before the popup was last hidden, it reopens at the larger height
		// with the info bar visible.
		if (this.searchResultsListView != null && this.searchResultsListView.getVisibility() == View.VISIBLE)
		{
			showInFullHeight(parent, true, false);

			this.rlSearchInfo.setVisibility(View.VISIBLE);
		}
		else
			showInFullHeight(parent, false, false);

		// Restores the stored row; after any text change the value is -1.
		this.searchResultsListView.setSelection(selectedResultIndex);
	}

	/**
	 * Picks backgrounds and text colours for the white, sepia or black theme: rounded drawables on
	 * tablets and flat colours plus a green info bar on phones. Any other theme value leaves the
	 * views unchanged.
	 */
	void applyUiTheme()
	{
		// Returns early when called before the layout has been inflated.
		if (popupMainView == null)
			return;

		if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue()))
		{
			 if (AppSettings.getInstance().isTablet())
			 {
				 popupMainView.setBackgroundResource(R.drawable.shape_quick_search);
				 this.searchView.setBackgroundResource(R.drawable.shape_quick_search);
				 rlSearchInfo.setBackgroundResource(R.drawable.search_popup_bottom_shape);
			 }
			 else
			 {
				 popupMainView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_white));
				 this.searchView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_white));
				 rlSearchInfo.setBackgroundColor(Utils.getColor(activity, R.color.db_green));
			 }

			this.searchView.setTextColor(Utils.getColor(activity, R.color.black));
			this.tvMyLibrary.setTextColor(Utils.getColor(activity, R.color.black));

			// Sets only the left magnifier; the right-hand clear icon is added back by
			// applyUiThemeII when the field holds text.
			this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,0,0);
		}
		else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue()))
		{
			if (AppSettings.getInstance().isTablet())
			{
				popupMainView.setBackgroundResource(R.drawable.shape_quick_search_sepia);
				this.searchView.setBackgroundResource(R.drawable.shape_quick_search_sepia);
				rlSearchInfo.setBackgroundResource(R.drawable.search_popup_bottom_shape);
			}
			else
			{
				popupMainView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_sepia));
				this.searchView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_sepia));
				rlSearchInfo.setBackgroundColor(Utils.getColor(activity, R.color.db_green));
			}

			this.searchView.setTextColor(Utils.getColor(activity, R.color.black));
			this.tvMyLibrary.setTextColor(Utils.getColor(activity, R.color.black));

			this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,0,0);
		}
		else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue()))
		{
			if (AppSettings.getInstance().isTablet())
			{
				popupMainView.setBackgroundResource(R.drawable.shape_quick_search_night);
				this.searchView.setBackgroundResource(R.drawable.shape_quick_search_night);
				rlSearchInfo.setBackgroundResource(R.drawable.search_popup_bottom_shape);
			}
			else
			{
				popupMainView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_night_1));
				this.searchView.setBackgroundColor(Utils.getColor(activity, R.color.gsi_night_1));
				rlSearchInfo.setBackgroundColor(Utils.getColor(activity, R.color.db_green));
			}

			this.searchView.setTextColor(Utils.getColor(activity, R.color.white));
			this.tvMyLibrary.setTextColor(Utils.getColor(activity, R.color.white));

			this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_white,0,0,0);
		}

		// Runs last so that a non-empty field gets its clear icon back after the plain magnifier
		// was set above.
		applyUiThemeII();
	}

	/**
	 * Adds remove_text_icon as the right compound drawable whenever the text is not blank;
	 * onTouchListener finds that icon at index 2.
	 */
	void applyUiThemeII()
	{
		if (searchView != null && searchView.getText() != null && !searchView.getText().toString().trim().equals(""))
		{
			if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue()))
				this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,R.drawable.remove_text_icon,0);
			else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue()))
				this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,R.drawable.remove_text_icon,0);
			else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue()))
				this.searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_white,0,R.drawable.remove_text_icon,0);
		}
	}

	/**
	 * Resizes the popup relative to the given parent view.
	 *
	 * @param parent is the parent view of where the popup menu should appear in.
	 */
	void showInFullHeight(View parent, boolean moreThanEditText, boolean hideKeyboard)
	{
		// Without a parent there is nothing to measure, so the size is left as is.
		if (parent == null)
			return;

		if (AppSettings.getInstance().isTablet())
		{
			if (moreThanEditText)
			{
				if (searchView.isFocused())
					this.update(parent.getWidth()/2, parent.getHeight()/2);
                else
					this.update(parent.getWidth()/2, (int)(parent.getHeight() * 0.8));
			}
			else // show popup in its default height
				update(parent.getWidth()/2, (int)activity.getResources().getDimension(R.dimen.qsp_height));
		}
		else
		{
			if (moreThanEditText)
			{
				/***
				 *  Popup height in full screen
				 * for portrait mode for non-tablet devices is defined as a half of the screen height
				 */
				if (searchView.isFocused())
				{
					if (hideKeyboard)
						update(parent.getWidth(), rlSearchInfo.getHeight() + searchView.getHeight()); // Popup height in non-full screen
					else
					{
						// Measures the whole display rather than the parent, so a 1920 px tall
						// screen gives a 960 px popup.
						WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						int height = size.y;

						update(parent.getWidth(), height / 2);
					}
				}
				else
					update(parent.getWidth(), parent.getHeight() - (int) BookshelfApp.convertDPToPixels(50));
			}
			else // show popup in its default height
				update(parent.getWidth(), (int)activity.getResources().getDimension(R.dimen.qsp_height));
		}
	}

	/*
		When dismiss is called, there is another popup that needs to be dismissed as well. This function handles that transition between two popups.
	 */
	@Override
	public void onDismissCalled()
	{
		// Hides the info bar, closes this popup and the dim popup, and hides the keyboard about
		// 550 ms later, since hideKeyboard adds its own 200 ms to this 350 ms delay.
		rlSearchInfo.setVisibility(View.GONE);
		(new Handler()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideKeyboard();
			}
		}, 350);
		dismiss();
		dimTheScreenPopup.dismiss();
	}

	private AutoCompleteTextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Only the Search key triggers a search; for a blank field it returns false so the
			// keyboard's default handling continues.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				if (searchView.getText() == null || searchView.getText().toString().trim().equals(""))
					return false;

				searchScope = AsyncSearchParams.SEARCH_SCOPE.CURRENT_BOOK;
				callQuickSearch(searchScope);
				hideKeyboard();
				return true;
			}
			return false;
		}
	};

	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
		{
			// Any edit invalidates the stored selection and updates the clear icon.
			selectedResultIndex = -1;
			applyUiThemeII();

			if (searchView != null && searchView.getText() != null && !searchView.getText().toString().trim().equals(""))
			{
				// launching search
				if (searchView.getText().length() >= MIN_SEARCH_PHRASE_LEN)
				{
					// Keeps only letters, digits, commas, colons, hyphens, double quotes and
					// whitespace, so "John 3:16!" becomes "John 3:16".
					String searchPhrase = searchView.getText().toString().replaceAll("[^A-Za-z0-9\\,\\:\\-\"\\s\"]", "").trim();

					doSearchInCurrentBook(searchPhrase);
				}
			}
			else
			{
				// showing default state of the view
				// showing the loupe in the search input field if it is empty
				if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue()))
					searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,0,0);
				else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue()))
					searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_gray,0,0,0);
				else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue()))
					searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.magifying_glass_white,0,0,0);

				// An empty field returns the popup to its default height and hides the list, the
				// info bar and the library link.
				showInFullHeight(parent, false, false);
				searchResultsListView.setVisibility(View.GONE);
				rlSearchInfo.setVisibility(View.GONE);
				tvMyLibrary.setVisibility(View.GONE);
				tvMyLibrary.setText("");
			}
		}

		public void afterTextChanged(Editable editable) {}
	};

	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				// Only when the clear icon is present: a lift at x of at least width minus icon
				// width (552 for a 600 px field with a 48 px icon) clears the text and consumes
				// the event. Other lifts just reopen the keyboard and let normal handling
				// continue.
				if (searchView.getCompoundDrawables()[2] != null)
				{
					if ((int) motionEvent.getX() >= (searchView.getWidth() - searchView.getCompoundDrawables()[2].getBounds().width()))
					{
						searchView.setText("");
						openKeyboard();
						return true;
					}
					else
						openKeyboard();
				}
			}

			return false;
		}
	};

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.tvMyLibrary)
		{
			// My Library hands the search to the full search screen through callQuickSearch and
			// closes the popup.
			searchScope = AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS;
			callQuickSearch(searchScope);
			dismiss();
		}
	}

	/**
	 * Filters the text in the same way as the text watcher; ALL_BOOKS posts the open-search event,
	 * and any other scope searches the current book.
	 */
	private void callQuickSearch(AsyncSearchParams.SEARCH_SCOPE searchScope)
	{
		if (searchView.getText() != null && !searchView.getText().toString().trim().equals(""))
		{
			final String searchPhrase = searchView.getText().toString().replaceAll("[^A-Za-z0-9\\,\\:\\-\"\\s\"]", "").trim();

			// All books are searched on the full search screen, as the bookshelf search link does.
			if (searchScope == AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS)
				EventBus.getDefault().post(new EvtOpenSearchFragmentV4(searchPhrase, true, false));
			else
				doSearchInCurrentBook(searchPhrase);
		}
	}

	public List<Map.Entry<String, SuggestionData>> getSearchSuggestionsShortcuts(String value, BookshelfAppSearchModel.SHORTCUT_SEARCH_TYPE shortcutSearchType)
	{
		// Returns scripture shortcut suggestions for the value from the component parsed in the
		// constructor.
		return scriptureSuggestionsComponent.createSearchSuggestionShortcutsList(value, shortcutSearchType);
	}

	/**
	 * Does nothing unless the current document is an EBookFragment. While the popup is showing it
	 * clears the old adapter, shrinks to the field plus the info bar and shows a searching message
	 * before the task starts.
	 */
	protected void doSearchInCurrentBook(final String searchPhrase)
	{
		if (DocumentRegistry.getInstance().getCurrentDocument() == null)
			return;

		if (!(DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment))
			return;

		if (isShowing()) // pop-up can be dismissed during working in the background on async search task / speed optimisation
		{
			searchResultsListView.setAdapter(null); // before starting a new search,clear the previous adapter

			showInFullHeight(parent, true, true);

			tvSearchResultsCount.setText(activity.getResources().getString(R.string.search_component_notifying_message));

			rlSearchInfo.setVisibility(View.VISIBLE);
		}

		final DBBook searchInBook = ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook;

		// The callback reads the phrase back from this shared model rather than from the
		// searchPhrase parameter.
		BookshelfApp.bookshelfAppSearchModel.searchPhrase = searchPhrase;
		BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.PHRASE;
		BookshelfApp.bookshelfAppSearchModel.searchScope = AsyncSearchParams.SEARCH_SCOPE.CURRENT_BOOK;
		AsyncSearchTask asyncSearchTask = new AsyncSearchTask();
		// shutdown() below stops the pool from taking new work but lets the search already
		// submitted finish.
		ExecutorService threadPool = Executors.newFixedThreadPool(2);

		asyncSearchTask.executeOnExecutor(threadPool, new AsyncSearchParams(activity.getApplicationContext(), searchInBook, BookshelfApp.bookshelfAppSearchModel.searchPhrase, new SearchResultsOwnerIntf()
				{
					@Override
					public void onSearchEnded(List<DBSearchContent> searchResult)
					{
						// Reference suggestions are computed from the phrase each time results
						// arrive and kept for the click handler.
						suggestionsSearchResult = getSearchSuggestionsShortcuts(BookshelfApp.bookshelfAppSearchModel.searchPhrase, BookshelfAppSearchModel.SHORTCUT_SEARCH_TYPE.REFERENCES);

						if (suggestionsSearchResult != null && suggestionsSearchResult.size() > 0)
						{
							suggestionsFound.clear();

							// With no scheduler, Observable.just and subscribe run synchronously,
							// so suggestionsFound is filled before the addAll below reads it.
							Observable.just(suggestionsSearchResult).flatMapIterable(new Func1<List<Map.Entry<String, SuggestionData>>, Iterable<?>>()
							{
								@Override
								public Iterable<?> call(List<Map.Entry<String, SuggestionData>> entries)
								{
									for (Map.Entry<String, SuggestionData> entry : entries)
									{
										DBSearchContent dbSearchContent = new DBSearchContent();
										dbSearchContent.setContent(entry.getKey());
										dbSearchContent.setReference("");
										dbSearchContent.setBlr("");
										// Each suggestion becomes a row with its key as content,
										// empty reference and blr, and the marker weight.
										dbSearchContent.setWeight(SUGGESTIONS_WEIGHT_INDICATOR);
										suggestionsFound.add(dbSearchContent);
									}

									return suggestionsFound;
								}
							}).subscribe();

							if (searchResult == null)
								searchResult = new ArrayList<DBSearchContent>();

							// Suggestions go to the front; two suggestions and ten matches give
							// twelve rows with the suggestions first.
							searchResult.addAll(0, suggestionsFound);
						}

						if (searchResult == null || searchResult.size() == 0)
						{
							String str = "'" + BookshelfApp.bookshelfAppSearchModel.searchPhrase + "' not found.";
							// Shows, for example, "'xyz' not found." even when the popup has been
							// dismissed.
							tvSearchResultsCount.setText(str);
						}
						else // there are some search results
						{
							// A popup dismissed during the search skips building an adapter.
							if (!isShowing())
								return;

							final int realLimitedSearchResultLength = (searchResult.size() > MAX_NUMBER_OF_SEARCH_RESULTS_VISIBLE) ? MAX_NUMBER_OF_SEARCH_RESULTS_VISIBLE : searchResult.size();

                            String message = activity.getResources().getQuantityString(R.plurals.results, realLimitedSearchResultLength, realLimitedSearchResultLength);

							tvSearchResultsCount.setText(message);

							final List<DBSearchContent> searchResultC = searchResult;
							// Iterates over a copy, so rows removed from searchResultC in doOnNext
							// do not disturb the iteration. take limits the work to the first 50
							// rows, and every row passes doOnNext before the completion action
							// builds the adapter.
							Observable.from(new ArrayList<DBSearchContent>(searchResult)).take(realLimitedSearchResultLength).doOnCompleted(new Action0()
							{
								@Override
								public void call()
								{
									if (searchResultC.size() > 0)
									{
										// The min guards against removals; if two of 50 rows are
										// dropped, the adapter gets the 48 that remain.
										QuickSearchResultsAdapter qsResultsAdapter = new QuickSearchResultsAdapter(activity, R.layout.quick_search_list_item, searchResultC.subList(0, Math.min(realLimitedSearchResultLength, searchResultC.size())), QuickSearchPopup.this, new QuickSearchResultsAdapter.IItemClickHandler()
										{
											@Override
											public void handleItemClick(int index)
											{
												hideKeyboard();
												// The index refers to searchResultC, the same list
												// that backs the adapter.
												final DBSearchContent searchResult = searchResultC.get(index);

												// A regular match is sent to the ebook as JSON with
												// its index and row, and any exception is printed.
												if (searchResult.getWeight() != SUGGESTIONS_WEIGHT_INDICATOR) // it is a 'regular' search content item
												{
													JSONObject json = new JSONObject();
													try
													{
														json.put("index", index);
														json.put("result", searchResult);
														ebookPositioningOnSearchResultCallback.onReceiveValue(json);
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
												}
												else // item is a suggestion of a scripture reference
												{
													// A suggestion without a colon is matched
													// case-insensitively to its entry and opens that
													// book; one with a colon is posted as a link, for
													// example "scriptures:/John 3:16".
													if (!searchResult.getContent().contains(":"))
														for (Map.Entry<String, SuggestionData> entry : suggestionsSearchResult)
														{
															if (entry.getKey().equalsIgnoreCase(searchResult.getContent()))
															{
																ScriptureSuggestionComponent.openBookByScriptureSuggestion(entry);
																return;
															}
														}
													else
													{
														// open Scriptures Shortcut
														EventBus.getDefault().post(new EvtOpenScripturesLinkFromSearch("scriptures:/" + searchResult.getContent()));
													}
												}
											}
										});

										// The results are installed only if the popup is still
										// open.
										if (isShowing())
										{
											showInFullHeight(parent, true, false);
											searchResultsListView.setAdapter(qsResultsAdapter);
											searchResultsListView.setVisibility(View.VISIBLE);
											rlSearchInfo.setVisibility(View.VISIBLE);
										}
									}
									else // no results
									{
										// Reached when every row was removed: the list is hidden
										// and the popup is sized to the field plus the info bar.
										if (isShowing())
										{
											showInFullHeight(parent, false, false);
											searchResultsListView.setVisibility(View.GONE);
											update(getWidth(), rlSearchInfo.getHeight() + searchView.getHeight());
											rlSearchInfo.setVisibility(View.VISIBLE);
										}
									}

									// Cancelling the previous timer drops its pending log, so only
									// the last search within 2.5 s is logged with the book title,
									// the field text at the moment the timer fires, and the row
									// count after removals.
									if (timer != null)
										timer.cancel();

									timer = new Timer();
									timer.schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHINDOCUMENT(searchInBook.getTitle(),
													searchView.getText().toString(), searchResultC.size());
										}
									}, SENDING_ANALYTICS_EVENT_DELAY);
								}
							}).doOnNext(new Action1<DBSearchContent>()
							{
								@Override
								public void call(DBSearchContent searchContent)
								{
									if (searchContent != null)
									{
										// Rows whose blr is "~" are removed from the list that
										// backs the adapter.
										if (searchContent.getBlr().equals("~"))
											searchResultC.remove(searchContent);

										searchContent.setSearchText(searchPhrase);

										// The reference keeps only the text after " - " when
										// present, otherwise after the first hyphen: "Genesis -
										// 1:1" and "Gen-1:1" both become "1:1".
										if (searchContent.getReference() != null && searchContent.getReference().indexOf("-") != -1)
										{
											String cutReference = (searchContent.getReference().contains(" - "))
													? searchContent.getReference().substring(searchContent.getReference().indexOf(" - ") + 3) // substring and remove book title before dash
													: searchContent.getReference().substring(searchContent.getReference().indexOf("-") + 1);  // substring and remove book title before dash

											searchContent.setReference(cutReference);
										}

										if (searchContent.getContent() != null)
										{
											// Suggestion rows keep their plain text; only real
											// matches go through decorateFoundPhrase with the
											// model's phrase.
											if (searchContent.getWeight() != SUGGESTIONS_WEIGHT_INDICATOR)
												searchContent.setContent(Utils.decorateFoundPhrase(searchContent.getContent(),
														BookshelfApp.bookshelfAppSearchModel.searchPhrase));
										}

									}
								}
							}).subscribe();
						}
					}

					@Override
					public AsyncTask onSearchResults(List<DBSearchContent> searchResults, DBBook searchInBook)
					{
						return null;
					}

					@Override
					public List<DBSearchContent> getSearchResults()
					{
						return null;
					}
				},
				BookshelfApp.bookshelfAppSearchModel.searchType,
				BookshelfApp.bookshelfAppSearchModel.searchScope,
				-1));
		threadPool.shutdown();
	}

	private void openKeyboard()
	{
		// Flag 2 is InputMethodManager.SHOW_FORCED, so the keyboard is requested even without an
		// explicit user tap.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(searchView, 2, new ResultReceiver(new Handler(Looper.getMainLooper()))
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				super.onReceiveResult(resultCode, resultData);
			}
		});
	}

	/**
	 * Waits 200 ms, then hides the keyboard using the parent's window token; it skips this when
	 * the activity is null or the parent has no window token.
	 */
	public void hideKeyboard()
	{
		if (parent == null)
			return;

		(new Handler()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity != null && parent.getWindowToken() != null)
				{
					InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0, new ResultReceiver(new Handler(Looper.getMainLooper()))
					{
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData)
						{
							super.onReceiveResult(resultCode, resultData);
						}
					});
				}
			}
		}, 200);
	}
}
