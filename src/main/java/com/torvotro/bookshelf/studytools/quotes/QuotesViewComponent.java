/*
 * A RelativeLayout that shows a two-pane quotes browser. The first pane lists topics, authors or
 * sources, and the second pane shows the quotes of the selected entry. Three static AsyncTasks
 * read the lists from the database on a shared thread pool and store them in quoteTopics,
 * quoteAuthors and quoteSources. The lists are then narrowed by selectedFilterType through the
 * determineUsed*Array methods and, while sortingOn is true, by the search text in the sort*
 * methods. The static QuotesStudyToolFragment4.quoteId picks a preselected entry (-1 means none).
 * setProperties must run before setTabToShow for its sortingOn and filter to affect the first
 * load.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.events.EvtOpenQuoteTab;
import com.torvotro.bookshelf.events.v4.EvtShowQuotesView;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.quotes.QuotesStudyToolFragment4;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class QuotesViewComponent extends RelativeLayout {

	/**
	 * Tab identifiers. They are stored in tabToShow, switched on by setTabToShow,
	 * initSearchEditText and openQuotesForId, and sent in EvtOpenQuoteTab.
	 */
	public static final int TOPICS_QUOTES = 1;
	public static final int AUTHORS_QUOTES = 2;
	public static final int SOURCES_QUOTES = 3;

	/**
	 * The queue has no capacity limit, so a ThreadPoolExecutor built on it never starts more than
	 * its core threads. Extra tasks wait here instead of raising the pool towards its maximum of
	 * 8.
	 */
	private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<Runnable>();

	/**
	 * Static, so every instance shares it. The Get*Task classes run here rather than on
	 * AsyncTask's default serial executor, so topics, authors and sources can load at the same
	 * time on up to four threads.
	 */
	public static final Executor MY_EXECUTOR = new ThreadPoolExecutor(4, 8, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);

	/**
	 * First-pane list. Its adapter is swapped between the topics, authors and sources adapters to
	 * match tabToShow.
	 */
	private final RecyclerView quoteTypesRecyclerView;
	/**
	 * Kept in a field so the load methods can post scrollToPosition to the row of the preselected
	 * entry.
	 */
	private final LinearLayoutManager quoteTypesLayoutManager;

	/**
	 * One adapter per tab. Each is created by a load* method or by openQuotesForId when still
	 * null, and is replaced outright each time the matching Get*Task finishes.
	 */
	QuotesTopicsAdapter topicsAdapter;
	QuotesAuthorsAdapter authorsAdapter;
	QuotesSourcesAdapter sourcesAdapter;
	/**
	 * Null-checked in updateQuotesListFavorite, so a favorite change made before a quotes list
	 * exists is ignored.
	 */
	QuotesAdapter quotesAdapter;

	/**
	 * Overlay shown during the first sync while the local database has no quotes. setTabToShow
	 * hides it once quotes exist.
	 */
	public RelativeLayout rlSyncProgress;
	private final ImageView imvBack;
	public RelativeLayout rlQuotesSecondScreen, rlQuotesTypes;

	FragmentActivity activity;
	SwipeRefreshLayout srlQuoteTypes;
	public RecyclerView quotesRecyclerView;
	ProgressBar pbLoader;
	public TextView tvSyncProgress;
	TextView tvQuotesHeader;
	public EditText etQuotesSearch;
	/**
	 * Full, unfiltered lists from the last finished Get*Task. They are null before the first task
	 * completes, and the load* methods start a task whenever their list is null or empty.
	 */
	public List<QuoteTopic> quoteTopics;
	public List<QuoteAuthor> quoteAuthors;
	public List<QuoteSource> quoteSources;
	/**
	 * Output of the last sort* call, rebuilt from an empty list on every search.
	 */
	public List<QuoteTopic> sortedQuotesTopics;
	public List<QuoteAuthor> sortedQuotesAuthors;
	public List<QuoteSource> sortedQuotesSources;
	/**
	 * Current tab. It decides which list the search box filters and whether a finishing task
	 * attaches its adapter to the first pane.
	 */
	public int tabToShow = TOPICS_QUOTES;
	/**
	 * When true, the load* methods and the tasks' onPostExecute re-filter by the search text
	 * instead of selecting an entry and loading its quotes.
	 */
	public boolean sortingOn = false;
	/**
	 * Holds ALL_FILTER, FAVORITE_FILTER or USER_ADDED_FILTER. Any other value makes the
	 * determineUsed*Array methods return null.
	 */
	public int selectedFilterType = 0;
	private String sortText = "";
	/**
	 * Set in each task's onPreExecute and cleared at the end of its onPostExecute. While it is
	 * true, the search TextWatcher does nothing.
	 */
	public boolean isTaskActive = false;
	private final int ALL_FILTER = 0;
	private final int FAVORITE_FILTER = 1;
	private final int USER_ADDED_FILTER = 2;
	/**
	 * Slide distance for the pane animations, in pixels.
	 */
	private final int translationX;
	// 3 pane animation directions
	final int DIRECTION_LEFT = 0;
	final int DIRECTION_RIGHT = 1;
	/**
	 * Gates the search TextWatcher. initSearchEditText sets it to true again.
	 */
	private boolean triggerTextWatcher = true;
	/**
	 * Last raw search text per tab, saved by the TextWatcher so initSearchEditText can put it back
	 * in the box when that tab is shown again.
	 */
	String quotesRecentSearchCriteria = "", authorsRecentSearchCriteria = "", sourcesRecentSearchCriteria = "";

	public QuotesViewComponent(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.quotes_component, this, true);

		rlQuotesTypes = layout.findViewById(R.id.rlQuotesFirstScreen);
		rlQuotesSecondScreen = layout.findViewById(R.id.rlQuotesSecondScreen);

		srlQuoteTypes = layout.findViewById(R.id.swipeRefreshLayout_lvQuotesTypes);
		if (srlQuoteTypes != null) {
			// Pull-to-refresh starts a server quotes request only when no quote sync is already
			// running.
			srlQuoteTypes.setOnRefreshListener(() -> {
				if (!Server.getInstance().getQuoteSyncActive()) {
					Server.getInstance().getQuotesRequest(false);

					//The getQuotesRequest doesn't tell us when the request is done to cancel the progress,
					//so a timeout cancels it as a safety net.
					final Timer srlQuoteTypesTimeoutTimer = new Timer();
					// Fires once, after 5000 ms, on the Timer's own background thread. Views may
					// only be touched on the main thread, so the spinner is stopped through a
					// main-looper Handler after a further 100 ms. The timer is then cancelled so
					// its thread ends.
					srlQuoteTypesTimeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (srlQuoteTypes != null) {
								new Handler(Looper.getMainLooper()).postDelayed(() -> {
									if (srlQuoteTypes != null) srlQuoteTypes.setRefreshing(false);
									if (srlQuoteTypesTimeoutTimer != null) srlQuoteTypesTimeoutTimer.cancel();
								}, 100);
							}
						}
					}, 5000);
				}
			});
		}

		rlSyncProgress = layout.findViewById(R.id.rlProgress);

		etQuotesSearch = layout.findViewById(R.id.actv_quotes_search);

		if (sortingOn) {
			etQuotesSearch.setText(sortText);
		}

		imvBack = layout.findViewById(R.id.imvBack);

		quoteTypesRecyclerView = layout.findViewById(R.id.quote_types_recycler_view);
		// Kept in a field so the load methods can scroll the first pane.
		quoteTypesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		quoteTypesRecyclerView.setLayoutManager(quoteTypesLayoutManager);
		// The same divider decoration instance is added to both lists. The drawable is replaced
		// only when the resource resolves.
		DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.recycler_view_divider);
		if (drawable != null) {
			divider.setDrawable(drawable);
		}
		quoteTypesRecyclerView.addItemDecoration(divider);

		quotesRecyclerView = layout.findViewById(R.id.second_page_recycler_view);
		quotesRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		quotesRecyclerView.addItemDecoration(divider);

		tvSyncProgress = layout.findViewById(R.id.tvProgressInfo);
		tvQuotesHeader = layout.findViewById(R.id.tvSecondScreenHeader);
		pbLoader = layout.findViewById(R.id.progressBar);
		// getDimension converts the resource to pixels, and the cast truncates the fraction.
		translationX = (int) getResources().getDimension(R.dimen.annotations_animation_slide_left);

		// Runs only when the device is online and the local database holds no quotes. In that case
		// the sync overlay is shown and a request is started, unless a sync is already active.
		if (Server.getInstance().isOnline() && DBQuote.findQuotesCount() == 0) {
			tvSyncProgress.setText(context.getString(R.string.syncing_quotes_text_three));
			rlSyncProgress.setVisibility(VISIBLE);

			if (!Server.getInstance().getQuoteSyncActive()) {
				Server.getInstance().getQuotesRequest();
			}
		}

		// Must come after all views are found, because initControls attaches listeners to imvBack
		// and etQuotesSearch.
		initControls();
	}

	/**
	 * Stores the host's state without reloading anything. Changes take effect on the next load* or
	 * setTabToShow call.
	 */
	public void setProperties(FragmentActivity activity, boolean sortingOn, String sortText, int selectedFilterType) {
		this.activity = activity;
		this.sortingOn = sortingOn;
		this.sortText = sortText;
		this.selectedFilterType = selectedFilterType;
	}

	/**
	 * Initializes the tab selection so the user stays on the tab they were on when they left the Quotes View.
	 *
	 * @param tab - Which tab to show (see static constants in this class)
	 * @param refresh - Whether to refresh just the quote list for the selected item or not
	 */
	public void setTabToShow(int tab, boolean refresh) {
		// If the sync overlay is still up but quotes have arrived, it is hidden and its text reset
		// before the tab loads.
		if (rlSyncProgress.getVisibility() == VISIBLE && DBQuote.findQuotesCount() > 0) {
			rlSyncProgress.setVisibility(GONE);
			tvSyncProgress.setText(R.string.syncing_quotes_text_three);
		}
		tabToShow = tab;
		// A tab value outside the three constants is stored but loads nothing.
		switch (tabToShow) {
			case TOPICS_QUOTES:
				loadTopics(refresh);
				break;
			case AUTHORS_QUOTES:
				loadAuthors(refresh);
				break;
			case SOURCES_QUOTES:
				loadSources(refresh);
				break;
		}
	}

	/**
	 * Reloads all three lists from the database in the background with shouldShowList false, so no
	 * progress bar and no pane switch. Each task attaches its new adapter only if its own tab is
	 * current, so the visible tab stays the same.
	 */
	public void reloadWithoutSwitchingTabs() {
		new GetTopicsTask(false, this).executeOnExecutor(MY_EXECUTOR);
		new GetAuthorsTask(false, this).executeOnExecutor(MY_EXECUTOR);
		new GetSourcesTask(false, this).executeOnExecutor(MY_EXECUTOR);
	}

	/**
	 * Sets the fav indicator in the quotes list without reloading the whole view
	 *
	 * @param quoteHtml - The quote as html string to use as key in the list change
	 */
	public void updateQuotesListFavorite(String quoteHtml) {
		// The HTML string is handed to the adapter as the key that identifies the quote whose
		// favorite marker changes.
		if (quotesAdapter != null) {
			quotesAdapter.quotesFavoriteChange(quoteHtml);
		}
	}

	public void loadTopics(boolean refresh) {
		etQuotesSearch.setHint(R.string.quotesTopics);
		// A non-empty cached list is reused directly. An empty or null list leads either to asking
		// the host to open the tab or to a background load with the progress bar shown.
		if (quoteTopics != null && quoteTopics.size() > 0) {
			// With an active search, the list is only re-filtered. The selection and the second
			// pane are left as they are.
			if (sortingOn) {
				sortTopics(etQuotesSearch.getText().toString().trim());
			} else {
				QuoteTopic currentTopic = null;
				// Narrowed by selectedFilterType. For the favorite and user-added filters this is
				// a new list each call.
				List<QuoteTopic> topics = determineUsedTopicsArray();

				int rvPos = -1;
				// A quoteId other than -1 is looked up as a topic primary key. If no topic
				// matches, or there is no preselection, the first entry of the filtered list is
				// selected.
				if (QuotesStudyToolFragment4.quoteId != -1) {
					DBQuoteTopic dbt = DBQuoteTopic.findTopicByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dbt != null) {
						currentTopic = new QuoteTopic(dbt);
					} else {
						if (topics.size() > 0) currentTopic = topics.get(0);
					}
				} else {
					if (topics.size() > 0) currentTopic = topics.get(0);
				}
				// An existing adapter is updated in a post, after the current layout pass. A
				// missing one is created at once so it can be attached below.
				if (topicsAdapter != null) {
					final QuoteTopic topic = currentTopic;
					quoteTypesRecyclerView.post(() -> topicsAdapter.updateView(topics, QuotesViewComponent.this, topic));
				} else {
					topicsAdapter = new QuotesTopicsAdapter(topics, this, currentTopic);
				}

				if (currentTopic != null) {
					// The row is found by comparing topic ids, because a preselected topic is a
					// new object built from the database and not an element of the list. Example:
					// ids [4, 9, 12] with current id 9 give rvPos 1.
					for (int i = 0; i < topics.size(); i++) {
						QuoteTopic qt = topics.get(i);
						if (qt.getQuoteTopic().getTopicId() == currentTopic.getQuoteTopic().getTopicId()) {
							rvPos = i;
							break;
						}
					}
				}

				quoteTypesRecyclerView.setAdapter(topicsAdapter);

				// Row 0 is already at the top, and -1 means the entry is not in the filtered list,
				// so only positive positions scroll.
				if (rvPos > 0) {
					final int fRvPos = rvPos;
					quoteTypesRecyclerView.post(() -> quoteTypesLayoutManager.scrollToPosition(fRvPos));
				}

				// Slides back to the first pane if the second pane is showing.
				showQuotesTypesView();

				// Loads the second pane for the chosen topic. When the filtered list is empty,
				// null is passed.
				if (currentTopic != null) {
					topicsAdapter.loadQuotesForTopic(currentTopic, refresh);
				} else {
					if (topics.size() > 0) {
						topicsAdapter.loadQuotesForTopic(topics.get(0), refresh);
					} else topicsAdapter.loadQuotesForTopic(null, refresh);
				}
			}
		} else {
			// This check compares quoteId with 0, unlike the -1 checks above. When the view was
			// opened from an attribute, the host is asked through EvtOpenQuoteTab to open the
			// topics tab. The flag is then cleared, so the next call with an empty list starts
			// GetTopicsTask.
			if (QuotesStudyToolFragment4.quoteId != 0 && QuotesStudyToolFragment4.isViewCalledFromAttribute) {
				EventBus.getDefault().post(new EvtOpenQuoteTab(TOPICS_QUOTES, false));
				QuotesStudyToolFragment4.isViewCalledFromAttribute = false;
			} else {
				new GetTopicsTask(true, this).executeOnExecutor(MY_EXECUTOR);
			}
		}
	}

	/**
	 * Same flow as loadTopics, applied to authors: re-filter when searching, otherwise select the
	 * preselected or first author, scroll to its row, show the first pane and load its quotes.
	 */
	public void loadAuthors(boolean refresh) {
		etQuotesSearch.setHint(R.string.quotesAuthors);
		if (quoteAuthors != null && quoteAuthors.size() > 0) {
			if (sortingOn) {
				sortAuthors(etQuotesSearch.getText().toString().trim());
			} else {
				QuoteAuthor currentAuthor = null;
				List<QuoteAuthor> authors = determineUsedAuthorsArray();

				int rvPos = -1;
				// A quoteId other than -1 is looked up as an author primary key, with the first
				// filtered author as fallback.
				if (QuotesStudyToolFragment4.quoteId != -1) {
					DBQuoteAuthor dan = DBQuoteAuthor.findAuthorByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dan != null) {
						currentAuthor = new QuoteAuthor(dan);
					} else {
						if (authors.size() > 0) currentAuthor = authors.get(0); // select the first author
					}
				} else {
					if (authors.size() > 0) currentAuthor = authors.get(0);
				}
				if (authorsAdapter != null) {
					final QuoteAuthor author = currentAuthor;
					quoteTypesRecyclerView.post(() -> authorsAdapter.updateView(authors, QuotesViewComponent.this, author));
				} else {
					authorsAdapter = new QuotesAuthorsAdapter(authors, this, currentAuthor);
				}

				if (currentAuthor != null) {
					// Rows are matched by author id. A preselected author built from the database
					// is a new object and would not be found by reference.
					for (int i = 0; i < authors.size(); i++) {
						QuoteAuthor qa = authors.get(i);
						if (qa.getQuoteAuthor().getAuthorId() == currentAuthor.getQuoteAuthor().getAuthorId()) {
							rvPos = i;
							break;
						}
					}
				}

				quoteTypesRecyclerView.setAdapter(authorsAdapter);

				if (rvPos > 0) {
					final int fRvPos = rvPos;
					quoteTypesRecyclerView.post(() -> quoteTypesLayoutManager.scrollToPosition(fRvPos));
				}

				showQuotesTypesView();

				if (currentAuthor != null) {
					authorsAdapter.loadQuotesForAuthor(currentAuthor, refresh);
				}
				else {
					if (authors.size() > 0) {
						authorsAdapter.loadQuotesForAuthor(authors.get(0), refresh);
					} else authorsAdapter.loadQuotesForAuthor(null, refresh);
				}
			}
		} else {
			// Asks the host to open the authors tab and clears the attribute flag. Without the
			// flag, the authors are loaded in the background instead.
			if (QuotesStudyToolFragment4.quoteId != 0 && QuotesStudyToolFragment4.isViewCalledFromAttribute) {
				EventBus.getDefault().post(new EvtOpenQuoteTab(AUTHORS_QUOTES, false));
				QuotesStudyToolFragment4.isViewCalledFromAttribute = false;
			} else {
				new GetAuthorsTask(true, this).executeOnExecutor(MY_EXECUTOR);
			}
		}
	}

	/**
	 * Same flow as loadTopics, applied to sources.
	 */
	public void loadSources(boolean refresh) {
		etQuotesSearch.setHint(R.string.quotesSources);

		if (quoteSources != null && quoteSources.size() > 0) {
			if (sortingOn) {
				sortSources(etQuotesSearch.getText().toString().trim());
			} else {
				QuoteSource currentSource = null;
				List<QuoteSource> sources = determineUsedSourcesArray();
				int rvPos = -1;
				// A quoteId other than -1 is looked up as a source primary key, with the first
				// filtered source as fallback.
				if (QuotesStudyToolFragment4.quoteId != -1) {
					DBQuoteSource dqs = DBQuoteSource.findSourceByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dqs != null) {
						currentSource = new QuoteSource(dqs);
					} else {
						if (sources.size() > 0) currentSource = sources.get(0);
					}
				} else {
					if (sources.size() > 0) currentSource = sources.get(0);
				}

				if (sourcesAdapter != null) {
					final QuoteSource source = currentSource;
					quoteTypesRecyclerView.post(() -> sourcesAdapter.updateView(sources, QuotesViewComponent.this, source));
				} else {
					sourcesAdapter = new QuotesSourcesAdapter(sources, this, currentSource);
				}

				if (currentSource != null) {
					// Rows are matched by source id, for the same reason as with topics and
					// authors.
					for (int i = 0; i < sources.size(); i++) {
						QuoteSource qs = sources.get(i);
						if (qs.getQuoteSource().getSourceId() == currentSource.getQuoteSource().getSourceId()) {
							rvPos = i;
							break;
						}
					}
				}

				quoteTypesRecyclerView.setAdapter(sourcesAdapter);

				if (rvPos > 0) {
					final int fRvPos = rvPos;
					quoteTypesRecyclerView.post(() -> quoteTypesLayoutManager.scrollToPosition(fRvPos));
				}

				showQuotesTypesView();

				if (currentSource != null) {
					sourcesAdapter.loadQuotesForSource(currentSource, refresh);
				} else {
					if (sources.size() > 0) {
						sourcesAdapter.loadQuotesForSource(sources.get(0), refresh);
					} else sourcesAdapter.loadQuotesForSource(null, refresh);
				}
			}
		} else {
			// Asks the host to open the sources tab when called from an attribute. Otherwise it
			// starts GetSourcesTask with the progress bar shown.
			if (QuotesStudyToolFragment4.quoteId != 0 && QuotesStudyToolFragment4.isViewCalledFromAttribute) {
				EventBus.getDefault().post(new EvtOpenQuoteTab(SOURCES_QUOTES, false));
				QuotesStudyToolFragment4.isViewCalledFromAttribute = false;
			} else {
				new GetSourcesTask(true, this).executeOnExecutor(MY_EXECUTOR);
			}
		}
	}

	/**
	 * Keeps, in their original order, the topics whose name contains the phrase regardless of
	 * case. An empty phrase matches every topic, because containsIgnoreCase treats "" as
	 * contained. The first match becomes the adapter's selection, or null when nothing matches.
	 */
	private void sortTopics(String searchPhrase) {
		List<QuoteTopic> domain = determineUsedTopicsArray();
		sortedQuotesTopics = new ArrayList<>();
		// domain is null when the filter type is unknown, or when the cache is not loaded under
		// the all filter. In that case the result stays empty and the adapter is not touched.
		if (domain != null) {
			for (QuoteTopic topic : domain) {
				if (StringUtils.containsIgnoreCase(topic.getQuoteTopic().getName(), searchPhrase)) {
					sortedQuotesTopics.add(topic);
				}
			}

			// Without an adapter, the result is only stored in sortedQuotesTopics.
			if (topicsAdapter != null) {
				QuoteTopic topic = sortedQuotesTopics != null && sortedQuotesTopics.size() > 0 ? sortedQuotesTopics.get(0) : null;
				topicsAdapter.updateView(sortedQuotesTopics, QuotesViewComponent.this, topic);
			}
		}
	}

	private void sortAuthors(String searchPhrase) {
		sortedQuotesAuthors = new ArrayList<>();
		List<QuoteAuthor> domain = determineUsedAuthorsArray();
		if (domain != null) {
			// The regex character class splits on any single whitespace, '+', ':', ';', ',' or '.'
			// character. Consecutive separators yield empty tokens, and these always match.
			// Example: "Twain, Mark" gives ["Twain", "", "Mark"].
			String[] splitSearchText = searchPhrase.split("[\\s+:;,.]");
			for (QuoteAuthor author : domain) {
				// The two parts are joined without a space, so each token is searched in, for
				// example, "MarkTwain". "twain mark" matches because every token is contained, in
				// any order.
				String first = author.getQuoteAuthor().getFirstName();
				String last = author.getQuoteAuthor().getLastName();
				String name = first + last;// User might enter first name/last name in reverse order
				boolean contains = true;// For each of the elements of the search phrase (split by whitespace, commas, colons, semicolons & periods check if contained or not
				for (String element : splitSearchText) {
					if (!StringUtils.containsIgnoreCase(name, element)) {
						contains = false;
						break;
					}
				}
				if (contains) sortedQuotesAuthors.add(author);
			}

			if (authorsAdapter != null) {
				QuoteAuthor author = sortedQuotesAuthors != null && sortedQuotesAuthors.size() > 0 ? sortedQuotesAuthors.get(0) : null;
				authorsAdapter.updateView(sortedQuotesAuthors, QuotesViewComponent.this, author);
			}
		}
	}

	/**
	 * Same substring rule as sortTopics, applied to source names.
	 */
	private void sortSources(String searchPhrase) {
		sortedQuotesSources = new ArrayList<>();
		List<QuoteSource> domain = determineUsedSourcesArray();
		if (domain != null) {
			for (QuoteSource source : domain) {
				if (StringUtils.containsIgnoreCase(source.getQuoteSource().getName(), searchPhrase)) {
					sortedQuotesSources.add(source);
				}
			}

			if (sourcesAdapter != null) {
				QuoteSource source = sortedQuotesSources != null && sortedQuotesSources.size() > 0 ? sortedQuotesSources.get(0) : null;
				sourcesAdapter.updateView(sortedQuotesSources, QuotesViewComponent.this, source);
			}
		}
	}

	/**
	 * setText fires the TextWatcher right away, while triggerTextWatcher and sortingOn still hold
	 * their old values. Afterwards sortingOn is forced to true even when the restored text is
	 * empty, and an empty phrase matches every entry.
	 */
	public void initSearchEditText(int previousTabIsHere) {
		switch (previousTabIsHere) {
			case TOPICS_QUOTES:
				etQuotesSearch.setText(quotesRecentSearchCriteria);
				break;
			case AUTHORS_QUOTES:
				etQuotesSearch.setText(authorsRecentSearchCriteria);
				break;
			case SOURCES_QUOTES:
				etQuotesSearch.setText(sourcesRecentSearchCriteria);
				break;
		}
		sortingOn = true;
		triggerTextWatcher = true;
	}

	private void initControls() {
		imvBack.setOnClickListener(v -> onBackPressed());

		// Only onTextChanged acts. It filters the current tab's list, saves the raw text for that
		// tab and stores the trimmed phrase in AppSettings, from which restoreSessionData reads it
		// back.
		etQuotesSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ignored while a load task runs. A finishing task's onPostExecute re-applies the
				// search itself when sortingOn is true.
				if (!isTaskActive) {
					if (triggerTextWatcher) {
						String searchPhrase = etQuotesSearch.getText().toString().trim();
						// An empty trimmed phrase turns sorting off, so the next load* call
						// selects an entry instead of filtering.
						sortingOn = searchPhrase.length() > 0;
						switch (tabToShow) {
							case TOPICS_QUOTES:
								// The untrimmed text is saved so the box can later be restored
								// exactly as typed.
								quotesRecentSearchCriteria = etQuotesSearch.getText().toString();
								sortTopics(searchPhrase);
								break;
							case AUTHORS_QUOTES:
								authorsRecentSearchCriteria = etQuotesSearch.getText().toString();
								sortAuthors(searchPhrase);
								break;
							case SOURCES_QUOTES:
								sourcesRecentSearchCriteria = etQuotesSearch.getText().toString();
								sortSources(searchPhrase);
								break;
						}
						AppSettings.getInstance().setQuotesSearchPhrase(searchPhrase);
					}
				}
			}
		});

		// Tapping the right compound drawable clears the search
		etQuotesSearch.setOnTouchListener((v, event) -> {
			// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
			// right-side icon. A tap counts when its raw x lies within that icon's width of the
			// view's right edge. Clearing the text also fires the TextWatcher. Returning false
			// leaves normal touch handling to the EditText.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				EditText editText = (EditText) v;
				if (editText.getCompoundDrawables()[2] != null) {
					if (event.getRawX() >= (v.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
						editText.setText("");
						sortingOn = false;
					}
				}
			}
			return false;
		});
	}

	/**
	 * Clears the preselection so later loads pick the first entry, then slides the second pane out
	 * to the right and the first pane in.
	 */
	public void onBackPressed() {
		QuotesStudyToolFragment4.quoteId = -1;
		switchViews(rlQuotesSecondScreen, rlQuotesTypes, DIRECTION_RIGHT);
	}

	/**
	 * The all filter goes through setTabToShow, which can also hide a finished sync overlay. The
	 * other two filters call the load method of the current tab directly.
	 */
	private void onFilterAllSelected() {
		selectedFilterType = ALL_FILTER;
		setTabToShow(tabToShow, false);
	}

	private void onFilterFavoriteSelected() {
		selectedFilterType = FAVORITE_FILTER;
		switch (tabToShow) {
			case TOPICS_QUOTES:
				loadTopics(false);
				break;
			case AUTHORS_QUOTES:
				loadAuthors(false);
				break;
			case SOURCES_QUOTES:
				loadSources(false);
				break;
		}
	}

	private void onFilterUserAddedSelected() {
		selectedFilterType = USER_ADDED_FILTER;
		switch (tabToShow) {
			case TOPICS_QUOTES:
				loadTopics(false);
				break;
			case AUTHORS_QUOTES:
				loadAuthors(false);
				break;
			case SOURCES_QUOTES:
				loadSources(false);
				break;
		}
	}

	/**
	 * Keeps the topics with at least one favorite quote. Returns an empty list when topics are not
	 * loaded yet.
	 */
	private List<QuoteTopic> filterFavoriteTopics() {
		List<QuoteTopic> favorites = new ArrayList<>();
		if (quoteTopics != null) {
			for (QuoteTopic qt : quoteTopics) {
				if (qt.getFavQuotesCount() > 0) favorites.add(qt);
			}
		}
		return favorites;
	}

	/**
	 * Keeps the topics with at least one user-added quote.
	 */
	private List<QuoteTopic> filterUserAddedTopics() {
		List<QuoteTopic> userAdded = new ArrayList<>();
		if (quoteTopics != null) {
			for (QuoteTopic qt : quoteTopics) {
				if (qt.getUserAddedCount() > 0) userAdded.add(qt);
			}
		}
		return userAdded;
	}

	/**
	 * Keeps the authors with at least one favorite quote.
	 */
	private List<QuoteAuthor> filterFavoriteAuthors() {
		List<QuoteAuthor> favorites = new ArrayList<>();
		if (quoteAuthors != null) {
			for (QuoteAuthor qa : quoteAuthors) {
				if (qa.getFavQuotesCount() > 0) favorites.add(qa);
			}
		}
		return favorites;
	}

	/**
	 * Keeps the authors with at least one user-added quote.
	 */
	private List<QuoteAuthor> filterUserAddedAuthors() {
		List<QuoteAuthor> userAdded = new ArrayList<>();
		if (quoteAuthors != null) {
			for (QuoteAuthor qa : quoteAuthors) {
				if (qa.getUserAddedCount() > 0) userAdded.add(qa);
			}
		}
		return userAdded;
	}

	private List<QuoteSource> filterFavoriteSources() {
		List<QuoteSource> favorites = new ArrayList<>();
		if (quoteSources != null) {
			for (QuoteSource qs : quoteSources) {
				if (qs.getFavQuotesCount() > 0) favorites.add(qs);
			}
		}
		return favorites;
	}

	/**
	 * Keeps the sources with at least one user-added quote, read through getUserAddedQuotesCount.
	 */
	private List<QuoteSource> filterUserAddedSources() {
		List<QuoteSource> userAdded = new ArrayList<>();
		if (quoteSources != null) {
			for (QuoteSource qs : quoteSources) {
				if (qs.getUserAddedQuotesCount() > 0) userAdded.add(qs);
			}
		}
		return userAdded;
	}

	/**
	 * Does nothing when the target pane is already visible. DIRECTION_LEFT moves the outgoing pane
	 * from 0 to -translationX and the incoming pane from +translationX to 0, and DIRECTION_RIGHT
	 * mirrors this. Example with translationX 300 and direction right: the incoming pane starts at
	 * -300 and the outgoing one heads to 300, both over 300 ms.
	 */
	public final void switchViews(final RelativeLayout layoutToCollapse, final RelativeLayout layoutToExpand, int direction) {
		if (layoutToExpand.getVisibility() != View.VISIBLE) {
			layoutToExpand.setVisibility(View.VISIBLE);

			if (direction == DIRECTION_LEFT) {
				layoutToCollapse.setX(0);
				layoutToExpand.setX(translationX);
				layoutToCollapse.animate().translationX(-translationX);
				layoutToCollapse.animate().setDuration(300);
				layoutToExpand.animate().translationX(0);
				layoutToExpand.animate().setDuration(300);
				layoutToExpand.animate().start();
				layoutToCollapse.animate().start();
			} else {
				layoutToCollapse.setX(0);
				layoutToExpand.setX(-translationX);
				layoutToCollapse.animate().translationX(translationX);
				layoutToCollapse.animate().setDuration(300);
				layoutToExpand.animate().translationX(0);
				layoutToExpand.animate().setDuration(300);
				layoutToExpand.animate().start();
				layoutToCollapse.animate().start();
			}
			// The outgoing pane is hidden right after its animation starts, so only the incoming
			// slide is visible.
			layoutToCollapse.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches panes only when the second pane is showing. Otherwise the call has no effect.
	 */
	private void showQuotesTypesView() {
		if (rlQuotesSecondScreen.getVisibility() == View.VISIBLE) switchViews(rlQuotesSecondScreen, rlQuotesTypes, DIRECTION_RIGHT);
	}

	/**
	 * Selects the tab, creates an empty adapter if none exists yet, and loads quotes for the given
	 * primary id with refresh true. If the id is not found, no quotes are loaded, but the lists
	 * are still reloaded.
	 */
	public void openQuotesForId(int quoteId, int quoteType) {
		tabToShow = quoteType;
		switch (quoteType) {
			case SOURCES_QUOTES:
				if (sourcesAdapter == null) {
					sourcesAdapter = new QuotesSourcesAdapter(new ArrayList<>(), this, null);
				}
				DBQuoteSource quoteSource = DBQuoteSource.findSourceByPrimaryId(quoteId);
				if (quoteSource != null) {
					// While searching, the entry's name is put in the box. The TextWatcher then
					// filters the list to it, unless a task is running.
					if (sortingOn) {
						etQuotesSearch.setText(quoteSource.getName());
					}
					sourcesAdapter.loadQuotesForSource(new QuoteSource(quoteSource), true);
				}
				break;
			case TOPICS_QUOTES:
				if (topicsAdapter == null) {
					topicsAdapter = new QuotesTopicsAdapter(new ArrayList<>(), this, null);
				}
				DBQuoteTopic topic = DBQuoteTopic.findTopicByPrimaryId(quoteId);
				if (topic != null) {
					if (sortingOn) {
						etQuotesSearch.setText(topic.getName());
					}
					topicsAdapter.loadQuotesForTopic(new QuoteTopic(topic), true);
				}
				break;
			case AUTHORS_QUOTES:
				if (authorsAdapter == null) {
					authorsAdapter = new QuotesAuthorsAdapter(new ArrayList<>(), this, null);
				}
				DBQuoteAuthor author = DBQuoteAuthor.findAuthorByPrimaryId(quoteId);
				if (author != null) {
					if (sortingOn) {
						// Written as "First, Last". The author search splits this into tokens that
						// all match the joined name.
						etQuotesSearch.setText(MessageFormat.format("{0}, {1}", author.getFirstName(), author.getLastName()));
					}
					authorsAdapter.loadQuotesForAuthor(new QuoteAuthor(author), true);
				}
				break;
		}
		// Refreshes all three lists in the background. Each task attaches its adapter only to the
		// current tab, which was set above.
		reloadWithoutSwitchingTabs();
	}

	public boolean isOnSecondPageShown() {
		// isShown is true only when the list and all its ancestors are visible and attached to a
		// window.
		return quotesRecyclerView.isShown();
	}

	/**
	 * Values other than the three filter constants are ignored.
	 */
	public void setFilter(int filter) {
		switch (filter) {
			case ALL_FILTER:
				onFilterAllSelected();
				break;
			case FAVORITE_FILTER:
				onFilterFavoriteSelected();
				break;
			case USER_ADDED_FILTER:
				onFilterUserAddedSelected();
				break;
		}
	}

	public void restoreSessionData() {
		// setText fires the TextWatcher, which re-filters the current tab and writes the trimmed
		// phrase back to AppSettings.
		etQuotesSearch.setText(AppSettings.getInstance().getQuotesSearchPhrase());
	}

	/**
	 * Under the all filter this returns the cached list itself, which is null before loading. The
	 * other filters return a new list. An unknown filter value returns null.
	 */
	public List<QuoteTopic> determineUsedTopicsArray() {
		List<QuoteTopic> used = null;
		switch (selectedFilterType) {
			case ALL_FILTER:
				used = quoteTopics;
				break;
			case FAVORITE_FILTER:
				used = filterFavoriteTopics();
				break;
			case USER_ADDED_FILTER:
				used = filterUserAddedTopics();
				break;
		}
		return used;
	}

	public List<QuoteAuthor> determineUsedAuthorsArray() {
		List<QuoteAuthor> used = null;
		switch (selectedFilterType) {
			case ALL_FILTER:
				used = quoteAuthors;
				break;
			case FAVORITE_FILTER:
				used = filterFavoriteAuthors();
				break;
			case USER_ADDED_FILTER:
				used = filterUserAddedAuthors();
				break;
		}
		return used;
	}

	public List<QuoteSource> determineUsedSourcesArray() {
		List<QuoteSource> used = null;
		switch (selectedFilterType) {
			case ALL_FILTER:
				used = quoteSources;
				break;
			case FAVORITE_FILTER:
				used = filterFavoriteSources();
				break;
			case USER_ADDED_FILTER:
				used = filterUserAddedSources();
				break;
		}
		return used;
	}

	/**
	 * Called on configuration changes such as orientation changes, if the hosting activity handles them itself.
	 *
	 * @param newConfig the new configuration
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleQuoteViewConfigurationChange();
	}

	/**
	 * Brings both panes back to center; on tablets hides the back button and shows both panes side by side
	 */
	public void handleQuoteViewConfigurationChange() {
		// Clears any translation left by switchViews so both panes sit at their layout positions.
		rlQuotesTypes.animate().translationX(0);
		rlQuotesTypes.animate().start();
		rlQuotesSecondScreen.animate().translationX(0);
		rlQuotesSecondScreen.animate().start();
		// On tablets the back button's parent is hidden and both panes are shown. On phones the
		// panes' visibility is left unchanged.
		if (AppSettings.getInstance().isTablet()) {
			((View) imvBack.getParent()).setVisibility(View.GONE);
			rlQuotesTypes.setVisibility(View.VISIBLE);
			rlQuotesSecondScreen.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Retrieve the quote types for future reference;
	 * use static class to minimize chance of leaking on most things Android
	 */
	private static class GetTopicsTask extends AsyncTask<String, List<QuoteTopic>, List<QuoteTopic>> {

		/**
		 * False for reloadWithoutSwitchingTabs. In that case the progress bar is not shown and the
		 * panes are not switched when the task finishes.
		 */
		private final boolean shouldShowList;
		/**
		 * Filled on the background thread and handed to onPostExecute as the result.
		 */
		List<QuoteTopic> topicsResult = new ArrayList<>();
		/**
		 * Weak, so a queued or running task does not keep the view alive. If the view has been
		 * collected, onPreExecute and onPostExecute do nothing.
		 */
		private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;

		GetTopicsTask(boolean shouldShowList, QuotesViewComponent quotesViewComponent) {
			this.shouldShowList = shouldShowList;
			this.quotesViewComponentWeakReference = new WeakReference<>(quotesViewComponent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				quotesViewComponent.isTaskActive = true;
				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected List<QuoteTopic> doInBackground(String... params) {
			// Runs off the main thread and only reads the database and wraps rows. No view is
			// touched here.
			List<DBQuoteTopic> dbTopics = DBQuoteTopic.getQuoteTopicsList();
			for (int i = 0; i < dbTopics.size(); i++) {
				QuoteTopic qt = new QuoteTopic(dbTopics.get(i));
				topicsResult.add(qt);
			}
			return topicsResult;
		}

		@Override
		protected void onPostExecute(List<QuoteTopic> quoteTopics) {
			super.onPostExecute(quoteTopics);
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				// The cache is replaced and the adapter rebuilt even when another tab is current.
				// The adapter is attached to the first pane only when the topics tab is shown.
				quotesViewComponent.quoteTopics = quoteTopics;
				List<QuoteTopic> topics = quotesViewComponent.determineUsedTopicsArray();

				// The preselection applies only while the topics tab is current. If the id is not
				// found, the selection is null here, whereas the load* methods fall back to the
				// first entry.
				if (QuotesStudyToolFragment4.quoteId != -1 && quotesViewComponent.tabToShow == QuotesViewComponent.TOPICS_QUOTES) {
					DBQuoteTopic dbt = DBQuoteTopic.findTopicByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dbt != null) {
						quotesViewComponent.topicsAdapter = new QuotesTopicsAdapter(topics, quotesViewComponent, new QuoteTopic(dbt));
					} else {
						quotesViewComponent.topicsAdapter = new QuotesTopicsAdapter(topics, quotesViewComponent, null);
					}
				} else {
					if (topics.size() > 0) {
						quotesViewComponent.topicsAdapter = new QuotesTopicsAdapter(topics, quotesViewComponent, topics.get(0));
					} else {
						quotesViewComponent.topicsAdapter = new QuotesTopicsAdapter(topics, quotesViewComponent, null);
					}
				}

				// Re-applies the search, because the TextWatcher was blocked while this task ran.
				if (quotesViewComponent.sortingOn) {
					quotesViewComponent.sortTopics(quotesViewComponent.etQuotesSearch.getText().toString().trim());
				}

				if (quotesViewComponent.tabToShow == QuotesViewComponent.TOPICS_QUOTES) {
					quotesViewComponent.quoteTypesRecyclerView.setAdapter(quotesViewComponent.topicsAdapter);
				}

				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.GONE);
					if (quotesViewComponent.rlQuotesSecondScreen.getVisibility() == View.VISIBLE) {
						quotesViewComponent.switchViews(quotesViewComponent.rlQuotesSecondScreen, quotesViewComponent.rlQuotesTypes, quotesViewComponent.DIRECTION_RIGHT);
					}
				}

				// Posted each time a task finishes, so reloadWithoutSwitchingTabs leads to three
				// posts.
				EventBus.getDefault().post(new EvtShowQuotesView());

				// On tablets both panes are visible, so the second pane is filled right away with
				// the preselected topic or, failing that, the first filtered topic.
				if (AppSettings.getInstance().isTablet()) {
					if (quotesViewComponent.determineUsedTopicsArray() != null && quotesViewComponent.determineUsedTopicsArray().size() > 0) {
						if (quotesViewComponent.tabToShow == QuotesViewComponent.TOPICS_QUOTES) {
							if (QuotesStudyToolFragment4.quoteId != -1) {
								DBQuoteTopic dbt = DBQuoteTopic.findTopicByPrimaryId(QuotesStudyToolFragment4.quoteId);
								if (dbt != null) {
									quotesViewComponent.topicsAdapter.loadQuotesForTopic(new QuoteTopic(dbt), true);
								} else {
									quotesViewComponent.topicsAdapter.loadQuotesForTopic(quotesViewComponent.determineUsedTopicsArray().get(0), true);
								}
							} else {
								quotesViewComponent.topicsAdapter.loadQuotesForTopic(quotesViewComponent.determineUsedTopicsArray().get(0), true);
							}
						}
					}
				}
				// Cleared last, so the TextWatcher stays blocked while the adapter is rebuilt and
				// re-filtered above.
				quotesViewComponent.isTaskActive = false;
			}
		}
	}

	/**
	 * Retrieve the quote types for future reference;
	 * use static class to minimize chance of leaking on most things Android
	 */
	private static class GetSourcesTask extends AsyncTask<String, List<QuoteSource>, List<QuoteSource>> {

		private final boolean shouldShowList;
		private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;

		GetSourcesTask(boolean shouldShowList, QuotesViewComponent quotesViewComponent) {
			this.shouldShowList = shouldShowList;
			this.quotesViewComponentWeakReference = new WeakReference<>(quotesViewComponent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				quotesViewComponent.isTaskActive = true;
				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected List<QuoteSource> doInBackground(String... params) {
			// A null result from the database yields an empty list rather than null.
			List<QuoteSource> sources = new ArrayList<>();
			List<DBQuoteSource> dbSources = DBQuoteSource.getQuoteSourcesList();
			if (dbSources != null) {
				for (DBQuoteSource dbq : dbSources) {
					sources.add(new QuoteSource(dbq));
				}
			}
			return sources;
		}

		@Override
		protected void onPostExecute(List<QuoteSource> quoteSources) {
			super.onPostExecute(quoteSources);
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				// Same steps as the topics task: replace the cache, rebuild the adapter, re-apply
				// the search, and attach the adapter only when the sources tab is current.
				quotesViewComponent.quoteSources = quoteSources;
				List<QuoteSource> sources = quotesViewComponent.determineUsedSourcesArray();

				// The preselection applies only on the sources tab, with a null selection when the
				// id is not found.
				if (QuotesStudyToolFragment4.quoteId != -1 && quotesViewComponent.tabToShow == QuotesViewComponent.SOURCES_QUOTES) {
					DBQuoteSource dbs = DBQuoteSource.findSourceByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dbs != null) {
						quotesViewComponent.sourcesAdapter = new QuotesSourcesAdapter(sources, quotesViewComponent, new QuoteSource(dbs));
					} else {
						quotesViewComponent.sourcesAdapter = new QuotesSourcesAdapter(sources, quotesViewComponent, null);
					}
				} else {
					if (sources.size() > 0) {
						quotesViewComponent.sourcesAdapter = new QuotesSourcesAdapter(sources, quotesViewComponent, sources.get(0));
					} else {
						quotesViewComponent.sourcesAdapter = new QuotesSourcesAdapter(sources, quotesViewComponent, null);
					}
				}

				if (quotesViewComponent.sortingOn) {
					quotesViewComponent.sortSources(quotesViewComponent.etQuotesSearch.getText().toString().trim());
				}

				if (quotesViewComponent.tabToShow == QuotesViewComponent.SOURCES_QUOTES) {
					quotesViewComponent.quoteTypesRecyclerView.setAdapter(quotesViewComponent.sourcesAdapter);
				}

				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.GONE);
					if (quotesViewComponent.rlQuotesSecondScreen.getVisibility() == View.VISIBLE) {
						quotesViewComponent.switchViews(quotesViewComponent.rlQuotesSecondScreen, quotesViewComponent.rlQuotesTypes, quotesViewComponent.DIRECTION_RIGHT);
					}
				}

				EventBus.getDefault().post(new EvtShowQuotesView());

				// On tablets the second pane is filled at once with the preselected or first
				// filtered source.
				if (AppSettings.getInstance().isTablet()) {
					if (quotesViewComponent.determineUsedSourcesArray() != null && quotesViewComponent.determineUsedSourcesArray().size() > 0) {
						if (quotesViewComponent.tabToShow == QuotesViewComponent.SOURCES_QUOTES) {
							if (QuotesStudyToolFragment4.quoteId != -1) {
								DBQuoteSource dbs = DBQuoteSource.findSourceByPrimaryId(QuotesStudyToolFragment4.quoteId);
								if (dbs != null) {
									quotesViewComponent.sourcesAdapter.loadQuotesForSource(new QuoteSource(dbs), true);
								} else {
									quotesViewComponent.sourcesAdapter.loadQuotesForSource(quotesViewComponent.determineUsedSourcesArray().get(0), true);
								}
							} else {
								quotesViewComponent.sourcesAdapter.loadQuotesForSource(quotesViewComponent.determineUsedSourcesArray().get(0), true);
							}
						}
					}
				}
				// Cleared after the adapter work above, which re-enables the search TextWatcher.
				quotesViewComponent.isTaskActive = false;
			}
		}
	}

	/**
	 * Retrieve the quote types for future reference;
	 * use static class to minimize chance of leaking on most things Android
	 */
	private static class GetAuthorsTask extends AsyncTask<String, List<QuoteAuthor>, List<QuoteAuthor>> {

		private final boolean shouldShowList;
		private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;

		GetAuthorsTask(boolean shouldShowList, QuotesViewComponent quotesViewComponent) {
			this.shouldShowList = shouldShowList;
			this.quotesViewComponentWeakReference = new WeakReference<>(quotesViewComponent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				quotesViewComponent.isTaskActive = true;
				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected List<QuoteAuthor> doInBackground(String... params) {
			List<QuoteAuthor> authors = new ArrayList<>();
			List<DBQuoteAuthor> dbAuthors = DBQuoteAuthor.getQuoteAuthorsList();
			// Null rows are skipped so every wrapped author has a backing record.
			for (DBQuoteAuthor dbq : dbAuthors) {
				if (dbq != null) {
					authors.add(new QuoteAuthor(dbq));
				}
			}
			return authors;
		}

		@Override
		protected void onPostExecute(List<QuoteAuthor> quoteAuthors) {
			super.onPostExecute(quoteAuthors);
			QuotesViewComponent quotesViewComponent = quotesViewComponentWeakReference.get();
			if (quotesViewComponent != null) {
				// Same steps as the topics task, applied to authors and the AUTHORS_QUOTES tab.
				quotesViewComponent.quoteAuthors = quoteAuthors;
				List<QuoteAuthor> authors = quotesViewComponent.determineUsedAuthorsArray();

				// The preselection applies only on the authors tab, with a null selection when the
				// id is not found.
				if (QuotesStudyToolFragment4.quoteId != -1 && quotesViewComponent.tabToShow == QuotesViewComponent.AUTHORS_QUOTES) {
					DBQuoteAuthor dba = DBQuoteAuthor.findAuthorByPrimaryId(QuotesStudyToolFragment4.quoteId);
					if (dba != null) {
						quotesViewComponent.authorsAdapter = new QuotesAuthorsAdapter(authors, quotesViewComponent, new QuoteAuthor(dba));
					} else {
						quotesViewComponent.authorsAdapter = new QuotesAuthorsAdapter(authors, quotesViewComponent, null);
					}
				} else {
					if (authors.size() > 0) {
						quotesViewComponent.authorsAdapter = new QuotesAuthorsAdapter(authors, quotesViewComponent, authors.get(0));
					} else {
						quotesViewComponent.authorsAdapter = new QuotesAuthorsAdapter(authors, quotesViewComponent, null);
					}
				}

				if (quotesViewComponent.sortingOn) {
					quotesViewComponent.sortAuthors(quotesViewComponent.etQuotesSearch.getText().toString().trim());
				}

				if (quotesViewComponent.tabToShow == QuotesViewComponent.AUTHORS_QUOTES) {
					quotesViewComponent.quoteTypesRecyclerView.setAdapter(quotesViewComponent.authorsAdapter);
				}

				if (shouldShowList) {
					quotesViewComponent.pbLoader.setVisibility(View.GONE);
					if (quotesViewComponent.rlQuotesSecondScreen.getVisibility() == View.VISIBLE) {
						quotesViewComponent.switchViews(quotesViewComponent.rlQuotesSecondScreen, quotesViewComponent.rlQuotesTypes, quotesViewComponent.DIRECTION_RIGHT);
					}
				}

				EventBus.getDefault().post(new EvtShowQuotesView());

				// On tablets the second pane is filled at once with the preselected or first
				// filtered author.
				if (AppSettings.getInstance().isTablet()) {
					if (quotesViewComponent.determineUsedAuthorsArray() != null && quotesViewComponent.determineUsedAuthorsArray().size() > 0) {
						if (quotesViewComponent.tabToShow == QuotesViewComponent.AUTHORS_QUOTES) {
							if (QuotesStudyToolFragment4.quoteId != -1) {
								DBQuoteAuthor dba = DBQuoteAuthor.findAuthorByPrimaryId(QuotesStudyToolFragment4.quoteId);
								if (dba != null) {
									quotesViewComponent.authorsAdapter.loadQuotesForAuthor(new QuoteAuthor(dba), true);
								} else {
									quotesViewComponent.authorsAdapter.loadQuotesForAuthor(quotesViewComponent.determineUsedAuthorsArray().get(0), true);
								}
							} else {
								quotesViewComponent.authorsAdapter.loadQuotesForAuthor(quotesViewComponent.determineUsedAuthorsArray().get(0), true);
							}
						}
					}
				}
				// Cleared after the adapter work above, which re-enables the search TextWatcher.
				quotesViewComponent.isTaskActive = false;
			}
		}
	}
}
