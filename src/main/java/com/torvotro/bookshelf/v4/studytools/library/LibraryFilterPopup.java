/*
 * Builds and runs a popup where the user picks a library category filter, a sort order and whether
 * archived books are hidden. It switches between an options panel, a categories list and a sort
 * list inside one inflated layout. The constructor builds the category list and the
 * locale-dependent sort labels. Then createView sizes the window, marks the current choices in
 * both list adapters and wires every listener. Each choice is written to AppSettings where
 * applicable, announced on the default EventBus and logged to analytics; a category tap also
 * closes the popup, while a sort tap returns to the options panel.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.events.EvtChangeBookFilters;
import com.torvotro.bookshelf.events.EvtChangeBooksSortOrder;
import com.torvotro.bookshelf.events.v4.EvtOnHideArchivedBooksClicked;
import com.torvotro.bookshelf.events.v4.EvtSetNotificationType;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.FilterListAdapter;
import com.torvotro.bookshelf.utils.SortListAdapter;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for its own buttons and for the archived toggle, so onClick and
 * onCheckedChanged dispatch on the view id.
 */
class LibraryFilterPopup extends BookshelfPopup implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private LinearLayout llFilterOptions, llCategoriesSort, llSortOrder;
	private FilterListAdapter filterAdapter;
	private SortListAdapter sortAdapter;
	private TextView filterText, sortText;

	/**
	 * Supplies resources and the inflater, and owns the dialogs shown from onDownloadAllPressed.
	 */
	private Activity activity;
	private List<DBCategory> categories;
    /**
     * The category currently applied; it is replaced by each category tap and by the
     * downloaded-only override in createView.
     */
    private DBCategory currentCategoryFilter;
	/**
	 * Label of the current sort; it is replaced by the first label when the given value is not in
	 * sortOptionsArr.
	 */
	private String sortingOptions;
	private List<String> sortOptionsArr;

	/**
	 * Both lists are built before createView, because it reads them to fill the adapters and mark
	 * the current selection.
	 */
	LibraryFilterPopup(Activity activity, DBCategory currentCategoryFilter, String sortingOptions) {
		super(activity);

		this.activity = activity;
		this.currentCategoryFilter = currentCategoryFilter;
		this.sortingOptions = sortingOptions;
		this.categories = createFiltersArray();
        this.sortOptionsArr = createSortOrderArray(activity);

		createView();
	}

	private void createView(){
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.v4_library_filter_settings_popup, null);

		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Portrait phones get a full-width popup with an opaque background; portrait tablets and
		// every landscape device get the fixed library_filter_popup_width with a transparent
		// background.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (AppSettings.getInstance().isTablet()) {
				setWidth(activity.getResources().getDimensionPixelSize(R.dimen.library_filter_popup_width));
				view.setBackgroundResource(android.R.color.transparent);
			} else {
				setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				view.setBackgroundResource(R.color.document_popup_background);
			}
		} else {
			setWidth(activity.getResources().getDimensionPixelSize(R.dimen.library_filter_popup_width));
			view.setBackgroundResource(android.R.color.transparent);
		}

		setContentView(view);

		llFilterOptions = (LinearLayout) view.findViewById(R.id.llFilterOptions);
		llCategoriesSort = (LinearLayout) view.findViewById(R.id.llCategoriesSort);
		llSortOrder = (LinearLayout) view.findViewById(R.id.llSortOrder);

		// The popup opens directly on the categories list rather than on the options panel.
		llFilterOptions.setVisibility(View.GONE);
		llCategoriesSort.setVisibility(View.VISIBLE);

		view.findViewById(R.id.llCategoriesFilterBtn).setOnClickListener(this);
		view.findViewById(R.id.llSortOrderBtn).setOnClickListener(this);
		view.findViewById(R.id.imvCategoriesBack).setOnClickListener(this);
		view.findViewById(R.id.imvSortOrderBack).setOnClickListener(this);

		ListView lvSortOrder = (ListView) view.findViewById(R.id.lvSortOrder);
		ListView lvCategories = (ListView) view.findViewById(R.id.lvCategories);
		
		// When archived books are hidden, the selection is forced to the downloaded-only entry, so
		// the list marks position 2 whatever filter was passed in.
		if (AppSettings.getInstance().hideArchivedBooks()) {
			currentCategoryFilter = new DBCategory();
			currentCategoryFilter.setId(DBCategory.DOWNLOADED_ONLY_ID);
		}
        filterAdapter = new FilterListAdapter(activity, R.layout.library_filter_item, categories);
		
		// ids of the fixed filters added in createFiltersArray()
		int position = -1;
		// createFiltersArray puts All Books at 0, Favorites at 1, downloaded-only at 2, purchased
		// at 3 and study plans at 4, with database categories from 5 on. Study plans and database
		// categories are found by name instead. If no name matches, position stays -1 and is
		// passed unchanged to the adapter and the scroll.
		if (currentCategoryFilter.getId() == DBCategory.ALL_BOOKS_CATEGORY_ID) 
			position = 0;
		else if (currentCategoryFilter.getId() == DBCategory.FAVORITE_CATEGORY_ID)
			position = 1;
		else if (currentCategoryFilter.getId() == DBCategory.DOWNLOADED_ONLY_ID)
			position = 2;
		else if (currentCategoryFilter.getId() == DBCategory.PURCHASED_CATEGORY_ID) {
            position = 3;
        } else {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).getName().equals(currentCategoryFilter.getName())) {
					position = categories.indexOf(categories.get(i));
					break;
				}
			}
		}
        filterAdapter.setSelectedIndex(position);
        lvCategories.setAdapter(filterAdapter);
		lvCategories.setOnItemClickListener(onCategoriesItemClick);
		lvCategories.smoothScrollToPosition(position);

        sortAdapter = new SortListAdapter(activity, R.layout.library_filter_item, sortOptionsArr);
		// Matching is by label text, and the label lists differ by locale. A value absent from the
		// current list, such as "Title" while the Portuguese list is active, falls back to the
		// first label at position 0.
		position = sortOptionsArr.indexOf(sortingOptions);
		if (position < 0) { 
			sortingOptions = sortOptionsArr.get(0);
			position = 0;
		}
		sortAdapter.setSelectedIndex(position);
        lvSortOrder.setAdapter(sortAdapter);
        lvSortOrder.setOnItemClickListener(onSortOrderItemClick);
        lvSortOrder.smoothScrollToPosition(position);
		
		filterText = (TextView) view.findViewById(R.id.tvCategoriesFilter);
		filterText.setText(currentCategoryFilter.getName());

		sortText = (TextView) view.findViewById(R.id.tvOrderFilter);
		sortText.setText(sortingOptions);
		
		View btnDownloadAll = view.findViewById(R.id.download_all_button);
		btnDownloadAll.setOnClickListener(this);

		ToggleButton toggleButtonShowArchivedBooks = (ToggleButton) view.findViewById(R.id.tbtn_show_archived_books);
		// The checked state mirrors the hide-archived setting. It is set before the listener is
		// attached, so restoring it posts no event.
		toggleButtonShowArchivedBooks.setChecked(AppSettings.getInstance().hideArchivedBooks());
		toggleButtonShowArchivedBooks.setOnCheckedChangeListener(this);

		setAnimationStyle(R.style.ZoomableDialogAnim);
		setBackgroundDrawable(new BitmapDrawable(null, ""));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Applies the tapped category and closes the popup. Downloaded-only (position 2) is not posted
	 * as a filter: it switches hide-archived on and posts All Books (position 0) instead, while
	 * every other choice switches hide-archived off.
	 */
	private AdapterView.OnItemClickListener onCategoriesItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            filterAdapter.setSelectedIndex(position);
			llCategoriesSort.setVisibility(View.GONE);
			filterText.setText(categories.get(position).getName());

            currentCategoryFilter = categories.get(position);

            if (currentCategoryFilter.getId() == DBCategory.DOWNLOADED_ONLY_ID) {
                AppSettings.getInstance().setHideArchivedBooks(true);
                currentCategoryFilter = categories.get(0);
            } else {
                AppSettings.getInstance().setHideArchivedBooks(false);
            }

			EventBus.getDefault().post(new EvtChangeBookFilters(currentCategoryFilter));
			
			// The logged name is that of the posted filter, so a downloaded-only tap logs the All
			// Books name.
			AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYFILTER(currentCategoryFilter.getName());

			dismiss();
        }
    };
    
    /**
     * Unlike a category tap, a sort tap keeps the popup open and returns to the options panel. The
     * label itself, not its index, is stored and posted, because label order differs between the
     * two locale lists.
     */
    private AdapterView.OnItemClickListener onSortOrderItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			sortAdapter.setSelectedIndex(position);
			llSortOrder.setVisibility(View.GONE);
			llFilterOptions.setVisibility(View.VISIBLE);

			sortText.setText(sortOptionsArr.get(position));
			sortingOptions = sortOptionsArr.get(position);

			AppSettings.getInstance().setBookSortFilter(sortingOptions);
			EventBus.getDefault().post(new EvtChangeBooksSortOrder(sortingOptions));
			
			AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYSORT(sortOptionsArr.get(position));
		}
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the archived toggle is wired to this listener; other ids are ignored.
        if (buttonView.getId() == R.id.tbtn_show_archived_books) {
            onHideArchivedBooksClicked(isChecked);
        }
    }

    /**
     * The setting is written before posting, and the event carries no value, so listeners can get
     * the new state only through AppSettings.
     */
    private void onHideArchivedBooksClicked(boolean isChecked) {
        AppSettings.getInstance().setHideArchivedBooks(isChecked);
        EventBus.getDefault().post(new EvtOnHideArchivedBooksClicked());
    }

    /**
     * Nothing is saved on dismissal, since each choice is written and posted when it is made.
     */
    @Override
	public void onDismissCalled() {

	}
	
	/**
	 * Starts from the database categories and prepends five fixed entries. Each add(0, ...) pushes
	 * earlier entries right, so the last one inserted (All Books) ends at index 0. createView
	 * relies on this order for positions 0 to 3, and onCategoriesItemClick relies on All Books
	 * being at 0.
	 */
	private List<DBCategory>  createFiltersArray() {
		List<DBCategory> resultArr = DBCategory.getAllCategoryName();
		
		DBCategory allBooks = new DBCategory();
		allBooks.setId(DBCategory.ALL_BOOKS_CATEGORY_ID);
		allBooks.setName(activity.getResources().getString(R.string.all_books));
		
		DBCategory favorites = new DBCategory();
		favorites.setId(DBCategory.FAVORITE_CATEGORY_ID);
		favorites.setName(activity.getResources().getString(R.string.favorites));

		DBCategory purchasedBooks = new DBCategory();
		purchasedBooks.setId(DBCategory.PURCHASED_CATEGORY_ID);
		purchasedBooks.setName(activity.getString(R.string.purchased_filter));
        DBCategory studyPlans = new DBCategory();
        studyPlans.setId(DBCategory.STUDY_PLAN_CATEGORY_ID);
        studyPlans.setName(activity.getString(R.string.study_plans_filter));
		DBCategory archivedBooks = new DBCategory();
		archivedBooks.setId(DBCategory.DOWNLOADED_ONLY_ID);
		archivedBooks.setName(activity.getString(R.string.downloaded_only_filter));
		resultArr.add(0, studyPlans);
		resultArr.add(0, purchasedBooks);
		resultArr.add(0, archivedBooks);
		resultArr.add(0, favorites);
		resultArr.add(0, allBooks);
		
		return resultArr;
	}
	
	/**
	 * Picks the labels by comparing the default locale's language code with the
	 * portuguese_abbreviation string; any other language gets the English list. Both lists hold
	 * five sorts but in different orders (Favorites is third in one and last in the other), so
	 * indexes are not comparable across locales.
	 */
	public static List<String> createSortOrderArray(Activity activity) {
		List<String> resultArr = new ArrayList<String>();

		String language = Locale.getDefault().getLanguage();
		if (language.equals(activity.getResources().getString(R.string.portuguese_abbreviation))) {
			resultArr.add("Adicionado Recentemente");
			resultArr.add("Lidos Recentemente");
			resultArr.add("Favoritos");
			resultArr.add("T\u00edtulo");
			resultArr.add("Autores");
		} else {
			resultArr.add("Recently Added");
			resultArr.add("Recently Read");
			resultArr.add("Title");
			resultArr.add("Author");
			resultArr.add("Favorites");
		}

		return resultArr;
	}

	@Override
	public void onClick(View v) {
		// Switches panels: the two open buttons hide the options panel and show a list, and each
		// back arrow does the reverse.
		int viewId = v.getId();
		if (viewId == R.id.llCategoriesFilterBtn) {
			llFilterOptions.setVisibility(View.GONE);
			llCategoriesSort.setVisibility(View.VISIBLE);
		} else if (viewId == R.id.imvCategoriesBack) {
			llCategoriesSort.setVisibility(View.GONE);
			llFilterOptions.setVisibility(View.VISIBLE);
		} else if (viewId == R.id.llSortOrderBtn) {
			llFilterOptions.setVisibility(View.GONE);
			llSortOrder.setVisibility(View.VISIBLE);
		} else if (viewId == R.id.imvSortOrderBack) {
			llSortOrder.setVisibility(View.GONE);
			llFilterOptions.setVisibility(View.VISIBLE);
		} else if (viewId == R.id.download_all_button) {
            onDownloadAllPressed();
		}
	}

	private void onDownloadAllPressed() {
		// Without a network only the cannot-download dialog is shown, and no notification-type
		// event is posted.
		if (BookshelfApp.isNetworkAvailable()) {
			LibraryDialogs.showDownloadAllBooksDialogv4(activity, null);
			EventBus.getDefault().post(new EvtSetNotificationType("downloadAll"));
		} else //Display cannot download books dialog
			LibraryDialogs.showCantDownloadBookDialog(activity, true);
	}

	/**
	 * Builds a sort listener that works like onSortOrderItemClick but takes its views and list as
	 * arguments, so it does not depend on a popup instance. sortText may be null. The optional
	 * callback receives the chosen label, which is the only way this static listener reports the
	 * choice back.
	 */
	public static AdapterView.OnItemClickListener buildOnItemClickListener(final SortListAdapter sortAdapter, final LinearLayout llSortOrder, final LinearLayout llFilterOptions, final TextView sortText, final List<String> sortOptionsArr,
																		   final BookshelfApp.IObjectCallbackRunnable localVarsUpdater) {
		AdapterView.OnItemClickListener onSortOrderItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sortAdapter.setSelectedIndex(position);
				llSortOrder.setVisibility(View.GONE);
				llFilterOptions.setVisibility(View.VISIBLE);

				if (sortText != null) {
					sortText.setText(sortOptionsArr.get(position));
				}
				String sortKey = sortOptionsArr.get(position);

				AppSettings.getInstance().setBookSortFilter(sortKey);
				EventBus.getDefault().post(new EvtChangeBooksSortOrder(sortKey));

				AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYSORT(sortOptionsArr.get(position));

				if (localVarsUpdater != null) {
					localVarsUpdater.runWithParameter(sortKey);
				}
			}
		};
		return onSortOrderItemClick;
	}

}
