/*
 * A fragment that lists the e-books and audiobooks that have bookmarks and shows the bookmarks of
 * one selected book, using two panes that slide between each other on phones and sit side by side
 * on tablets. EventBus events drive it: after a refresh event, onEvent(EvtShowBookmarks) rebuilds
 * and sorts the list from the database, finds the previously selected book again and posts
 * EvtOpenBookmarksForBook, whose handler fills the bookmark pane. Archived audiobooks first go
 * through an EvtCheckIfAudioBookCanBeOpened round trip, and EvtShowAudioBookmarks finishes opening
 * them. Handlers share the booksWithBookmarksOnly list, its adapter and selectedItem. Plain
 * onEvent handlers run on the posting thread, so they push view work to the UI thread, while
 * onEventMainThread handlers already run there.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.EvtAnnotationSyncComplete;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtAudioBookmarkDeleted;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtMarkupsSortFilter;
import com.torvotro.bookshelf.events.EvtSetVisibilityOfBookmarksCloudImages;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.audioevents.EvtShowAudioBookmarks;
import com.torvotro.bookshelf.events.v4.EvtAudioBookContentChanged;
import com.torvotro.bookshelf.events.v4.EvtBookmarkRemoved;
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtFilterBooksWithBookmarks;
import com.torvotro.bookshelf.events.v4.EvtOpenBookmarksForBook;
import com.torvotro.bookshelf.events.v4.EvtShowBookmarksForAudioBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

public class BookmarksStudyToolFragment4 extends Fragment {
	public static final String TAG = "BookmarksStudyToolFragment4";

	/**
	 * Left pane list of books that have bookmarks, backed by booksWithBookmarksListAdapter.
	 */
	ListView lvBooks;

	AudioBookmarksListAdapter4 audioBookmarksListAdapter;
	
	EbookBookmarksListAdapter4 bookmarksForEbooksAdapter;
	
	BooksWithBookmarksListAdapter booksWithBookmarksListAdapter;
	
	RelativeLayout bookmarkBooksRelativeLayout;
	RelativeLayout bookmarksManageRelativeLayout;
	RelativeLayout bookmarksTopBarRelativeLayout;
	
	RelativeLayout rlNoBookmarks;
	
	TextView tvBookmarksManageHeader;
	ImageView imvBackButton;
	
	/**
	 * Current list of books with bookmarks. Each reload or re-sort replaces this reference with a
	 * new list instead of editing the old one, so adapters must be handed the new reference
	 * through setBooks or a new adapter.
	 */
	CopyOnWriteArrayList<AnnotationsItem> booksWithBookmarksOnly;
	
	ListView lvBookmarksManager;

	ProgressPieView bar;
	
	ImageView ivBookCover;
	
	/**
	 * Slide distance in pixels for the pane animations, used both as the off-screen start offset
	 * and as the exit offset.
	 */
	int translationX;
	
	/**
	 * Book whose bookmarks are open. It is set by EvtOpenBookmarksForBook and
	 * EvtSetVisibilityOfBookmarksCloudImages and cleared once EvtShowAudioBookmarks has used it.
	 */
	LibraryItem selectedItem;

	private EditText actvBooksWithBookmarksSearch;

	private InputMethodManager imm ;

	public static BookmarksStudyToolFragment4 newInstance(){
		BookmarksStudyToolFragment4 fragment = new BookmarksStudyToolFragment4();
        // Retaining the instance keeps the list, adapters and selection across configuration
        // changes, which onConfigurationChanged relies on.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v4_fragment_bookmark_study_tools, container, false);
		bookmarkBooksRelativeLayout = (RelativeLayout)view.findViewById(R.id.bookmarksFragmentBooksRealtiveLayout);
		bookmarksManageRelativeLayout = (RelativeLayout)view.findViewById(R.id.bookmarksFragmentManagementRelativeLayout);
		lvBooks = (ListView)view.findViewById(R.id.bookmarkFragmentListView);
		rlNoBookmarks = (RelativeLayout) view.findViewById(R.id.rlNoBookmarks);
		bookmarksTopBarRelativeLayout = (RelativeLayout) view.findViewById(R.id.rlBookWithBookmarks);
		tvBookmarksManageHeader = (TextView)view.findViewById(R.id.bookmarksFragmentManageSubTitleTextView);
		imvBackButton = (ImageView)view.findViewById(R.id.bookmarksBackButton);
		
		bookmarksTopBarRelativeLayout.setVisibility(View.VISIBLE);
		tvBookmarksManageHeader.setVisibility(View.GONE);

		lvBookmarksManager = (ListView)view.findViewById(R.id.bookmarkFragmentManageListView);

		// The dimension resource is converted to pixels, and the fixed extra offset is added so
		// the sliding pane starts fully off screen.
		translationX = (int) getResources().getDimension(R.dimen.bookmarks_animation_slide_left) + 140;
		bar = (ProgressPieView)view.findViewById(R.id.progressPieBookmarks);
		ivBookCover = (ImageView)view.findViewById(R.id.bookmarksBookCover);

		actvBooksWithBookmarksSearch = (EditText)view.findViewById(R.id.actv_bookmarks_search);		
		actvBooksWithBookmarksSearch.setOnTouchListener(searchTouch);	
		actvBooksWithBookmarksSearch.addTextChangedListener(searchTextWatcherBookmarks);
		
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The list is still null here, so on tablets this only sets up pane visibility; the
		// bookmark pane is filled after the first reload.
		handleBookmarksViewForCurrentConfiguration(null);

		imvBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				changeUIToShowBooksWithBookmarks();
			}
		});
		
		return view;
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtAnnotationSyncComplete event){
		// Called directly instead of posted, so the reload runs synchronously on the main thread.
		onEvent(new EvtShowBookmarks());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtBookmarkRemoved event){
		// Only the first entry matching both item type and media id is decremented, because an
		// e-book and an audiobook can share a media id.
		if(booksWithBookmarksOnly != null && !booksWithBookmarksOnly.isEmpty()){
			for(AnnotationsItem item :  booksWithBookmarksOnly){
				if(item.getItemType() == event.getSelectedItem().getItemType() && item.getMedia().getMediaId() == event.getSelectedItem().getMedia().getMediaId()){
					item.decreaseAnnotationCountWithOne();
					break;
				}
			}	
		}
		
		if(booksWithBookmarksListAdapter != null)
			booksWithBookmarksListAdapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(EvtAudioBookmarkDeleted event){
		if(booksWithBookmarksOnly != null && !booksWithBookmarksOnly.isEmpty()){
			for(AnnotationsItem item :  booksWithBookmarksOnly){
				if(item.getItemType() == LibraryItem.ItemType.AUDIOBOOK && item.getMedia().getMediaId() == event.getMediaId()){					
					item.decreaseAnnotationCountWithOne();
					break;
				}
			}	
		}
		
		if(booksWithBookmarksListAdapter != null)
			booksWithBookmarksListAdapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("unused")
	public void onEvent(EvtEBookDownloaded event){		
		// Dropping the progress entry makes the book row stop drawing a download indicator.
		BooksWithBookmarksListAdapter.booksDownloadProgressMap.remove(event.getBook().getBookID());
		
		for(int i = 0; booksWithBookmarksOnly != null && i < booksWithBookmarksOnly.size(); i++){
			AnnotationsItem item = booksWithBookmarksOnly.get(i);
			if(item.getItemType() == LibraryItem.ItemType.E_BOOK && item.getMedia().getBookId() == event.getBook().getBookID()){
				item.setArchived(false);
			}
		}

		// Plain onEvent runs on the posting thread, which may be a download worker, so adapter
		// refreshes are moved to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(bookmarksForEbooksAdapter != null)
					bookmarksForEbooksAdapter.notifyDataSetChanged();
				
				if(booksWithBookmarksListAdapter != null)
					booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@SuppressWarnings("unused")
	public void onEvent(EvtAudioBookManifestDownloaded event){

		// Only the archived flag changes here; counts and order stay as they are until the next
		// full reload.
		for(int i = 0; booksWithBookmarksOnly != null && i < booksWithBookmarksOnly.size(); i++){
			AnnotationsItem item = booksWithBookmarksOnly.get(i);
			if(item.getItemType() == LibraryItem.ItemType.AUDIOBOOK && item.getMedia().getMediaId() == event.getMediaId()){
				item.setArchived(false);
			}
		}
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(bookmarksForEbooksAdapter != null)
					bookmarksForEbooksAdapter.notifyDataSetChanged();
				
				if(booksWithBookmarksListAdapter != null)				
					booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(EvtArchivedSuccess event){
		if(booksWithBookmarksListAdapter != null) {
			if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0 ) {
				// The selection is reset to the first book in the current list before the reload.
				// The reload captures that selection and looks it up again by type and media id,
				// so the archived book does not stay selected.
				booksWithBookmarksListAdapter.setSelectedBook(booksWithBookmarksOnly.get(0));
				if(AppSettings.getInstance().isPhone())
					changeUIToShowBooksWithBookmarks();
			}
		}
		onEvent(new EvtShowBookmarks());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtAudioBookArchived event){
		if(booksWithBookmarksListAdapter != null) {
			if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0 ) {
				booksWithBookmarksListAdapter.setSelectedBook(booksWithBookmarksOnly.get(0));
				if(AppSettings.getInstance().isPhone())
					changeUIToShowBooksWithBookmarks();
			}
		}
		onEvent(new EvtShowBookmarks());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtBooksRemovedFromLibraryFinished event){
		onEvent(new EvtShowBookmarks());
	}
	
	@SuppressWarnings("unused")
	public void onEvent(EvtShowBookmarks event){
		// When the annotation table is empty nothing is reloaded, and the views keep what they
		// last showed.
		if(DBAnnotation.getTableCount() > 0){
			// The selection is captured before loadDBData rebuilds the list, so the same book can
			// be found again in the new order.
			LibraryItem selectedItem = null;
			if(booksWithBookmarksListAdapter != null)
				selectedItem = booksWithBookmarksListAdapter.getSelectedBook();
	
			loadDBData();
			
			final LibraryItem selectedItem2 = selectedItem;
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					int itemIndex = 0;
					
					// For example, if the selected audiobook has media id 7 and now sits at
					// position 3 after re-sorting, itemIndex becomes 3. If it is no longer listed,
					// itemIndex stays 0 and the first book opens.
					if(selectedItem2 != null) {
						if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0)
							for(int i = 0; i < booksWithBookmarksOnly.size(); i++) {
								AnnotationsItem item = booksWithBookmarksOnly.get(i);
								if(item.getItemType() == selectedItem2.getItemType() && item.getMedia().getMediaId() == selectedItem2.getMedia().getMediaId()) {
									itemIndex = i;
									break;
								}
							}
					}
	
					prepareForDisplayingBookmarksForCurrentDocument(itemIndex);
				}
			});
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(final EvtShowBookmarksForAudioBook event){
		if(DBAnnotation.getTableCount() > 0){
			loadDBData();
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					int itemIndex = 0;
					
					if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0)
						for(int i = 0; i < booksWithBookmarksOnly.size(); i++) {
							AnnotationsItem item = booksWithBookmarksOnly.get(i);
							if(item.getItemType() == LibraryItem.ItemType.AUDIOBOOK && item.getMedia().getMediaId() == event.getMediaId()) {
								itemIndex = i;
								break;
							}
						}
	
					prepareForDisplayingBookmarksForCurrentDocument(itemIndex);
				}
			});
		}
	}

	/**
	 * The index must be within the list; callers pass 0 or an index found by searching the same
	 * list. An empty list leaves the views untouched.
	 */
	public void prepareForDisplayingBookmarksForCurrentDocument(int selectedAnotationIndex){
		if(booksWithBookmarksOnly == null || booksWithBookmarksOnly.size() == 0)
			return;

		AnnotationsItem item = booksWithBookmarksOnly.get(selectedAnotationIndex);

		handleBookmarksViewForCurrentConfiguration(item);
		
		// A new adapter is created on every call, so row state held by the old adapter is not
		// carried over.
		booksWithBookmarksListAdapter = new BooksWithBookmarksListAdapter(booksWithBookmarksOnly, getActivity());
		booksWithBookmarksListAdapter.setSelectedBook(item);
		lvBooks.setAdapter(booksWithBookmarksListAdapter);
		// Passing false for switching views keeps a phone on the books pane while the bookmark
		// pane is filled in the background.
		EventBus.getDefault().post(new EvtOpenBookmarksForBook(item, false));
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtShowAudioBookmarks event){
		// Completes opening an archived audiobook after the availability check. selectedItem is
		// cleared so a later event of this type does nothing.
		if(selectedItem != null) {
			fillBookmarksList(selectedItem, true);
			selectedItem = null;
		}
	}
	
	/**
	 * The database reads and sorting run on the calling thread, and only the visibility changes
	 * are moved to the UI thread.
	 */
	private void loadDBData() {
		fillBooksWithBookmarksCollection();
		applySortOption(AppSettings.getInstance().isAnnotationFilterTypeAlphabetic());

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0){
					rlNoBookmarks.setVisibility(View.GONE);
					if(AppSettings.getInstance().isTablet()) {
						bookmarkBooksRelativeLayout.setVisibility(View.VISIBLE);
					} else {
						// phone
						if(bookmarksManageRelativeLayout.getVisibility() != View.VISIBLE)
							bookmarkBooksRelativeLayout.setVisibility(View.VISIBLE);
					}
				}
				else{
					bookmarkBooksRelativeLayout.setVisibility(View.GONE);
					rlNoBookmarks.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void fillBooksWithBookmarksCollection(){
		// A fresh list is built on every call: e-books first, then audiobooks, in query order
		// until applySortOption re-sorts them.
		booksWithBookmarksOnly = new CopyOnWriteArrayList<AnnotationsItem>();
		
		List<DBBook> books = null;
		List<DBMedia> audioBooks = null;
		
		// The downloaded-only setting selects queries that return just downloaded e-books and
		// audiobooks.
		if(AppSettings.getInstance().isDownloadedFilterChoosed()) {
			books = DBBook.getDownloadedBooksWithBookmarks();
			audioBooks = DBMedia.getDownloadedMediaWithAudioBookmarks();
		} else {
			books = DBBook.getAllBooksWithBookmarks();
			audioBooks = DBMedia.getAllMediaWithAudioBookmarks();
		}
		
		for(DBBook book : books){
			DBMedia media = DBMedia.findMediaById(book.getMediaId());
			// E-books without a media row are skipped, and so are audiobooks without an audiobook
			// row, so the list can hold fewer entries than the queries return.
			if(media != null) {
				// The bookmark count is stored on the item for the row display and is later
				// lowered by the bookmark-removal events without a reload.
				int annotationsFordocumentCount = DBAnnotation.findBookmarksByBookID(book.getBookID()).size();
				AnnotationsItem item = new AnnotationsItem(media, DBMediaAuthors.findAuthorsByMediaId(book.getMediaId()), book, book.isArchived(), book.isFavorite(), false, book.isSubscribable(), -1, true, annotationsFordocumentCount, book.getSku(), book.isPurchased(), book.isSample(), book.isSampleAvailable(), book.getPrice(), book.canBuyNow());
				booksWithBookmarksOnly.add(item);
			}
		}
		
		for(DBMedia media : audioBooks) {
			boolean isArchived = DBAudioBook.isArchived(media.getMediaId());
			DBAudioBook book = DBAudioBook.findBookByMediaID(media.getMediaId());
			if(book != null) {
				int bookmarksCount = DBAudioBookmark.findBookmarksByBookId(media.getBookId()).size();
				AnnotationsItem item = new AnnotationsItem(media, DBMediaAuthors.findAuthorsByMediaId(media.getMediaId()), book, isArchived, book.isFavorite(), true, book.isSubscribable(), -1, true, bookmarksCount, book.getSku(), book.isPurchased(), book.isSample(), book.isSampleAvailable(), book.getPrice(), book.canBuyNow());
				booksWithBookmarksOnly.add(item);
			}
		}
	}

	/**
	 * A null item clears the bookmark pane with an empty e-book adapter. Otherwise the media
	 * holder type chooses between the e-book and audiobook adapters, and switchView only has an
	 * effect on phones.
	 */
	private void fillBookmarksList(LibraryItem item, boolean switchView){

		if(item != null){
			booksWithBookmarksListAdapter.notifyDataSetChanged();
			// StringUtils.abbreviate limits the header to 50 characters including the ellipsis, so
			// an 80-character title shows its first 47 characters followed by "...".
			tvBookmarksManageHeader.setText(StringUtils.abbreviate(item.getMedia().getTitle(), 50));
			
			if(AppSettings.getInstance().isPhone() && switchView)
				changeUIToShowToBookmarksForBook();

			if(item.getMediaHolder() instanceof DBBook){
				List<DBAnnotation> tempItemAnnotations = DBAnnotation.findBookmarksByBookID(item.getMedia().getBookId());
				if(tempItemAnnotations == null || tempItemAnnotations.size() == 0)
					rlNoBookmarks.setVisibility(View.GONE);

				bookmarksForEbooksAdapter = new EbookBookmarksListAdapter4(getActivity(), tempItemAnnotations, item);
				lvBookmarksManager.setAdapter(bookmarksForEbooksAdapter);
			}
			else{
				audioBookmarksListAdapter = new AudioBookmarksListAdapter4(getActivity(), DBAudioBookmark.findBookmarksByBookId(item.getMedia().getBookId()), item);
				lvBookmarksManager.setAdapter(audioBookmarksListAdapter);
			}

			loadBookCover(item);
		} else {
			tvBookmarksManageHeader.setText("");
			rlNoBookmarks.setVisibility(View.GONE);

			bookmarksForEbooksAdapter = new EbookBookmarksListAdapter4(getActivity(), new ArrayList<DBAnnotation>(), null);
			lvBookmarksManager.setAdapter(bookmarksForEbooksAdapter);
		}
	}
	
	private void sortBooksListByTitle(List<AnnotationsItem> itemsToSort){
		// String.compareTo is case-sensitive, so every upper-case initial sorts before every
		// lower-case one: "Zoo" comes before "apple".
		Collections.sort(itemsToSort, new Comparator<LibraryItem>() {
			@Override
			public int compare(LibraryItem item1, LibraryItem item2) {
				return item1.getMedia().getTitle().compareTo(item2.getMedia().getTitle());
			}
		});
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// The subscriber for this event runs on the posting thread, so showing the fragment
		// reloads the list synchronously on the main thread.
		if(!hidden)
			EventBus.getDefault().post(new EvtShowBookmarks());
	}

	public void changeUIToShowBooksWithBookmarks(){
		bookmarksTopBarRelativeLayout.setVisibility(View.VISIBLE);
		tvBookmarksManageHeader.setVisibility(View.GONE);
		if(booksWithBookmarksListAdapter != null)
			booksWithBookmarksListAdapter.notifyDataSetChanged();
		
		// The empty-state view slides in from the left together with the books pane only when the
		// loaded list is empty. A null list skips this step.
		if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() == 0){
			rlNoBookmarks.setX(-translationX);
			rlNoBookmarks.setVisibility(View.VISIBLE);
			rlNoBookmarks.animate().translationX(0);
			rlNoBookmarks.animate().setDuration(300);
			rlNoBookmarks.animate().start();
		}
		
		// The books pane is placed one slide distance to the left and animated back to translation
		// 0 over 300 ms.
		bookmarkBooksRelativeLayout.setX(-translationX);
		bookmarkBooksRelativeLayout.setVisibility(View.VISIBLE);
		bookmarkBooksRelativeLayout.animate().translationX(0);
		bookmarkBooksRelativeLayout.animate().setDuration(300);
		bookmarkBooksRelativeLayout.animate().start();

		
		// The bookmark pane is animated to the right and then hidden, and its translation is set
		// back to 0 for the next time it is shown.
		bookmarksManageRelativeLayout.animate().translationX(translationX);
		bookmarksManageRelativeLayout.animate().setDuration(300);
		bookmarksManageRelativeLayout.animate().start();
		
		bookmarksManageRelativeLayout.setVisibility(View.GONE);
		bookmarksManageRelativeLayout.animate().translationX(0);
		bookmarksManageRelativeLayout.animate().start();
	}
	
	/**
	 * Mirror of changeUIToShowBooksWithBookmarks: the books pane slides out to the left and the
	 * bookmark pane slides in from the right, each over 300 ms.
	 */
	private void changeUIToShowToBookmarksForBook(){
		bookmarksTopBarRelativeLayout.setVisibility(View.GONE);
		tvBookmarksManageHeader.setVisibility(View.VISIBLE);

		rlNoBookmarks.setVisibility(View.GONE);
		bookmarkBooksRelativeLayout.animate().translationX(-translationX);
		bookmarkBooksRelativeLayout.animate().setDuration(300);
		bookmarkBooksRelativeLayout.animate().start();
		
		bookmarkBooksRelativeLayout.setVisibility(View.GONE);
		bookmarkBooksRelativeLayout.animate().translationX(0);
		bookmarkBooksRelativeLayout.animate().start();

		bookmarksManageRelativeLayout.setVisibility(View.VISIBLE);
		
		bookmarksManageRelativeLayout.setX(translationX);		
		bookmarksManageRelativeLayout.animate().translationX(0);
		bookmarksManageRelativeLayout.animate().setDuration(300);
		bookmarksManageRelativeLayout.animate().start();
	}
	
	@Override
    public void onResume() {
        super.onResume();
		try {
			// The check keeps a second onResume from registering twice, which EventBus rejects
			// with an exception.
			if (!EventBus.getDefault().isRegistered(this)){
				EventBus.getDefault().register(this);
			}
			// Each resume reloads the list directly. Any failure during registration or reload is
			// passed to the application so that state is not restored on the next launch.
			onEvent(new EvtShowBookmarks());
		} catch (Exception e){
			BookshelfApp.preventRestoringStateOnNextApplicationLaunch(getActivity(), e);
		}
    }
    
    @SuppressWarnings("unused")
	public void onEventMainThread(EvtSetVisibilityOfBookmarksCloudImages event) {
		// A LibraryItem is built for the event's e-book and becomes the selection, so later
		// EvtEBookDownload events for that book update the progress pie.
		selectedItem = new LibraryItem(DBMedia.findMediaById(event.getBook().getMediaId()), DBMediaAuthors.findAuthorsByMediaId(event.getBook().getMediaId()), event.getBook(), event.getBook().isArchived(), event.getBook().isFavorite(), false, event.getBook().isSubscribable(), -1, true , event.getBook().getSku(), event.getBook().isPurchased(), event.getBook().isSample(), event.getBook().isSampleAvailable(), event.getBook().getPrice(), event.getBook().canBuyNow());
    	// The pie is shown only when the book is archived and the download mediator already tracks
    	// a download for it.
    	if(event.getBook().isArchived()) {
			if(DownloadMediator.booksDownloadProgressMap.containsKey(event.getBook().getBookID()))
			{
				bar.setVisibility(View.VISIBLE);
			}
			else {
				bar.setVisibility(View.INVISIBLE);
			}
		} else {
			bar.setVisibility(View.INVISIBLE);
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Unregistering here, rather than in onPause, keeps the fragment receiving events while it
		// is hidden or paused.
		EventBus.getDefault().unregister(this);
    }

    private Date lastDateOfCall = new Date();
    
    @SuppressWarnings("unused")
	public void onEventMainThread(EvtEBookDownload event){
		// Only download events for the currently selected e-book move the progress pie. The E_BOOK
		// type check comes before the cast of the media holder to DBBook.
		if(selectedItem != null && selectedItem.getItemType() == LibraryItem.ItemType.E_BOOK && event.book.getBookID() == ((DBBook)selectedItem.getMediaHolder()).getBookID() ) {
			if(bar != null && bar.getProgress() < 100) {
				// Progress arrives as a fraction below 1 while downloading: 0.42 becomes 42%.
				// Smaller values than the current progress are ignored, so events arriving out of
				// order never move the pie backward.
				if(event.progress < 1) {
					if(AppSettings.getInstance().isPhone()) {
						bar.setVisibility(View.VISIBLE);
					}
					if(((int) (event.progress * 100) >= bar.getProgress())) {
						bar.setProgress((int) (event.progress * 100));
						BooksWithBookmarksListAdapter.booksDownloadProgressMap.put(event.book.getBookID(), (int) (event.progress * 100));
						((BooksWithBookmarksListAdapter)lvBooks.getAdapter()).notifyDataSetChanged();
						}
				}
				else {
					// At completion the pie is set to 100, hidden, and reset to 0 so the next
					// download starts from an empty pie.
					bar.setProgress(100);
					bar.setVisibility(View.INVISIBLE);
					bar.setProgress(0);
				}
			}
		}
			
		// The timestamp advances only when at least two seconds have passed since it was last
		// recorded.
		Date now = new Date();
		long diff = now.getTime() - lastDateOfCall.getTime();
		long seconds = diff / 1000;
		if(seconds < 2){
			return;
		}
		lastDateOfCall = now;
	}
    
	@SuppressWarnings("unused")
	public void onEvent(EvtOpenBookmarksForBook event){
		bar.setVisibility(View.INVISIBLE);
		
		// Archived audiobooks are not opened directly. An availability check is posted first, and
		// EvtShowAudioBookmarks later fills the list with this saved selection.
		selectedItem = event.getItemToOpen();
		
		if(booksWithBookmarksListAdapter != null)
			booksWithBookmarksListAdapter.notifyDataSetChanged();
		
		if(selectedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK && selectedItem.isArchived()) {
			EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(selectedItem.getMedia().getMediaId(), null, false));
		} else {
			fillBookmarksList(selectedItem, event.shouldSwitchViews());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the tablet layout after rotation using the retained selection.
		handleBookmarksViewForCurrentConfiguration(selectedItem);
	}

	/**
	 * Has an effect only on tablets. Both panes stay visible, the cover and back-button container
	 * are hidden, and the bookmark pane shows the given book, or the first listed book when none
	 * is given.
	 */
	public void handleBookmarksViewForCurrentConfiguration(LibraryItem selectedBook) {
		if(AppSettings.getInstance().isTablet()) {
			if(booksWithBookmarksOnly != null && booksWithBookmarksOnly.size() > 0) {
				if(selectedBook == null)
					fillBookmarksList(booksWithBookmarksOnly.get(0), true);
				else
					fillBookmarksList(selectedBook, true);
			}
			ivBookCover.setVisibility(View.GONE);
			((View) imvBackButton.getParent()).setVisibility(View.GONE);
			
			tvBookmarksManageHeader.setVisibility(View.VISIBLE);

			lvBookmarksManager.setVisibility(View.VISIBLE);
			bookmarksManageRelativeLayout.setVisibility(View.VISIBLE);
		}
	}

	private void loadBookCover(LibraryItem item) {
		// The cover loads asynchronously through a Picasso Target. Only a successful load changes
		// the image; a failed load keeps the previous cover.
		MediaCoverProvider.getCover(getActivity(), item.getMedia().getCoverGridURL(), new Target() {
			
			@Override
			public void onPrepareLoad(Drawable placeholder) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				ivBookCover.setImageBitmap(bitmap);
			}
			
			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}
		});
	}

	@SuppressWarnings("unused")
	public void onEvent(EvtFilterBooksWithBookmarks event){
		applyBooksStateFilter();
	}
	
	@SuppressWarnings("unused")
	public void onEvent(EvtMarkupsSortFilter event){
		applySortOption(event.isAlphabeticalSearch());
	}
	
	/**
	 * On tablets the list is reloaded, given a new adapter and re-filtered with the current search
	 * text. Filter.filter runs asynchronously, so the first filtered book is opened once the
	 * filter has published its results. If no book matches, the manage pane is
	 * cleared.
	 */
	private void applyBooksStateFilter() {
		if(AppSettings.getInstance().isTablet()) {
			loadDBData();
			
			booksWithBookmarksListAdapter = new BooksWithBookmarksListAdapter(booksWithBookmarksOnly, getActivity());
			lvBooks.setAdapter(booksWithBookmarksListAdapter);
			
			booksWithBookmarksListAdapter.getFilter().filter(actvBooksWithBookmarksSearch.getText().toString().trim(), new Filter.FilterListener() {
				public void onFilterComplete(int count) {
					if(booksWithBookmarksListAdapter.getFilteredBooks().size() > 0)
						fillBookmarksList((LibraryItem) booksWithBookmarksListAdapter.getFilteredBooks().get(0), true);
					else
						fillBookmarksList(null, true);
				}
			});
		} else {
			// On phones a full refresh takes the place of the filter-and-open sequence used on
			// tablets.
			onEvent(new EvtShowBookmarks());
		}
	}
	
	/**
	 * Both branches replace booksWithBookmarksOnly with a newly sorted list and hand it to the
	 * adapter. The current trimmed search text is applied again, so the filtered rows follow the
	 * new order.
	 */
	private void applySortOption(boolean sortByAlphabet){
		if(sortByAlphabet){
			// The alphabetical sort works on a plain ArrayList copy, and the result is then
			// wrapped in a new concurrent list.
			List<AnnotationsItem> books = new ArrayList<AnnotationsItem>(booksWithBookmarksOnly);
			sortBooksListByTitle(books);
			booksWithBookmarksOnly = new CopyOnWriteArrayList<AnnotationsItem>(books);
			
			if(booksWithBookmarksListAdapter != null){
				booksWithBookmarksListAdapter.setBooks(booksWithBookmarksOnly);
				booksWithBookmarksListAdapter.getFilter().filter(actvBooksWithBookmarksSearch.getText().toString().trim());
				booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
			else {
				booksWithBookmarksListAdapter = new BooksWithBookmarksListAdapter(booksWithBookmarksOnly, getActivity());
				lvBooks.setAdapter(booksWithBookmarksListAdapter);
				booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
		}
		else{
			// sortBooksListByUsage empties and refills the current list in place before the result
			// is copied into a new list.
			List<AnnotationsItem> books = sortBooksListByUsage(booksWithBookmarksOnly);
			booksWithBookmarksOnly = new CopyOnWriteArrayList<AnnotationsItem>(books);
			
			if(booksWithBookmarksListAdapter != null){
				booksWithBookmarksListAdapter.setBooks(booksWithBookmarksOnly);
				booksWithBookmarksListAdapter.getFilter().filter(actvBooksWithBookmarksSearch.getText().toString().trim());
				booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
			else {
				booksWithBookmarksListAdapter = new BooksWithBookmarksListAdapter(booksWithBookmarksOnly, getActivity());
				lvBooks.setAdapter(booksWithBookmarksListAdapter);
				booksWithBookmarksListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Bookmark counts are queried from the database again instead of read from the items. The
	 * media holder type chooses between the e-book and audiobook bookmark tables.
	 */
	private List<AnnotationsItem> sortBooksListByUsage(List<AnnotationsItem> itemsToSort) {
		List<BookmarksSortObject> bookToSortCopy = new ArrayList<BookmarksSortObject>();
		for(AnnotationsItem item : itemsToSort) {
			BookmarksSortObject sortObj;
			if(item.getMediaHolder() instanceof DBBook) { // eBook
				sortObj = new BookmarksSortObject(item, DBAnnotation.findBookmarksByBookID(item.getMedia().getBookId()).size());
				bookToSortCopy.add(sortObj);
			}
			else { //audioBook
				sortObj = new BookmarksSortObject(item, DBAudioBookmark.findBookmarksByBookId(item.getMedia().getBookId()).size());
				bookToSortCopy.add(sortObj);
			}
		}

		itemsToSort.clear();

		// Collections.sort is stable, so books with equal counts keep their earlier relative
		// order. For example, counts 2, 5, 5 become 5, 5, 2 with the two fives in their original
		// order.
		bookToSortCopy = sortBooksListByNumberOfBookmarks(bookToSortCopy);

		for(BookmarksSortObject item : bookToSortCopy) {
			itemsToSort.add(item.getItem());
		}

		return itemsToSort;
	}
	
	// Sorts by bookmark count, highest first
	private List<BookmarksSortObject> sortBooksListByNumberOfBookmarks(List<BookmarksSortObject> bookmarksCollection){
		Collections.sort(bookmarksCollection, new Comparator<BookmarksSortObject>() {
			@Override
			public int compare(BookmarksSortObject item1, BookmarksSortObject itemm2) {
				// The operands are swapped in the comparison to give descending order.
				return ((Integer)(itemm2.getAmountOfBookmarks())).compareTo(item1.getAmountOfBookmarks());
			}			
		});
		
		return bookmarksCollection;		
	}
	
	private View.OnTouchListener searchTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On release, compound drawable index 2 is the drawable at the right edge. A touch
			// within that drawable's width from the view's right edge clears the text; any other
			// touch focuses the field and opens the keyboard. For example, with a right edge at
			// 600 and a 48-pixel icon, touches from 552 onward clear the field.
			if(event.getAction() == MotionEvent.ACTION_UP) {
		        if (((EditText)v).getCompoundDrawables()[2] != null) {
		            if (event.getRawX() >= (v.getRight() - ((EditText)v).getCompoundDrawables()[2].getBounds().width())) {
		                ((TextView)v).setText("");
		            }
		            else {
		            	v.requestFocus();
		            	showKeyboard();
		            }
		        }
			}
	        
			// Every touch is consumed, so the field's default touch handling, such as cursor
			// placement, does not run, and nothing happens without a right-hand drawable.
			return true;
		}
	};

	private TextWatcher searchTextWatcherBookmarks = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// Each text change filters the books list with the trimmed text. Before the first
			// adapter exists, typing has no effect.
			if(booksWithBookmarksListAdapter != null && booksWithBookmarksListAdapter.getFilter() != null)
				booksWithBookmarksListAdapter.getFilter().filter(text.toString().trim());
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable editable) { }
	};
	
	private void showKeyboard() {
	    // The keyboard is requested for whichever view currently has focus in the activity, with
	    // no extra flags.
	    imm.showSoftInput(getActivity().getCurrentFocus(), 0);
	}
	
	public RelativeLayout getBookmarkBooksRelativeLayout(){
		return bookmarkBooksRelativeLayout;
	}
	
	public void showBookmarksListFromDialog() {
		// A hidden top bar means the bookmark pane is showing, so only then does a phone slide
		// back to the books list.
		boolean shouldChangeView = bookmarksTopBarRelativeLayout.getVisibility() != View.VISIBLE;
		
		if(AppSettings.getInstance().isPhone() && shouldChangeView) {
			changeUIToShowBooksWithBookmarks();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EvtAudioBookContentChanged event) {
		// A full reload happens only when the changed audiobook is in the current list.
		boolean notify = false;
		if(booksWithBookmarksOnly != null)
		for(AnnotationsItem item :  booksWithBookmarksOnly) {
			if(item.getItemType() == LibraryItem.ItemType.AUDIOBOOK && item.getMedia().getMediaId() == event.getMediaId()){					
				notify = true;
				break;
			}
		}
		
		if (notify) {
			onEvent(new EvtShowBookmarks());
		}
	}
}
