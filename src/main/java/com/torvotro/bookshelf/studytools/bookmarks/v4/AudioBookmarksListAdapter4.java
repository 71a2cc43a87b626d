/*
 * Binds the audio bookmarks of one library item to recycled list rows, showing the chapter name,
 * the date, the time position and whether the book is archived. Tapping a row stores it as the
 * selected bookmark, stores the bookmark time as the chapter's listened position and opens the
 * audio book. When no chapters are stored locally, the tap instead posts an event asking whether
 * the book can be opened. Tapping delete flags the bookmark with the DELETE sync status, posts
 * events and removes it from the list shared with the caller. On every bind, the selected bookmark
 * is compared by id to decide which row is highlighted.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBookFragmentFactory;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.events.EvtAudioBookmarkDeleted;
import com.torvotro.bookshelf.events.EvtGoToAudioBookmark;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class AudioBookmarksListAdapter4 extends BaseAdapter {

	private Activity activity;
	private LibraryItem selectedItem;
	/**
	 * The caller's list, used without a copy, so deletes made here change it too. If it is null,
	 * getCount returns zero and no rows are bound.
	 */
	private List<DBAudioBookmark> bookmarkList;
	/**
	 * The last tapped bookmark. Rows whose bookmark id equals its id are highlighted on bind.
	 */
	private DBAudioBookmark selectedAnnotation;
	/**
	 * Used both to show dates and, by comparing two formatted strings, to test whether a date
	 * falls on the current day.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
	private final int selectionColor;
	private final int normalColor;

	/**
	 * Caches the row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView tvBookmarkTitle;
		TextView tvBookmarkDate;
		TextView tvBookmarkLocation;
		RelativeLayout rlMovableLayout;
		ImageView removeImage;
		ImageView cloudImage;
		View wrapper;
	}

	AudioBookmarksListAdapter4(Activity activity, List<DBAudioBookmark> bookmarkList, LibraryItem selectedItem){
		this.activity = activity;
		this.bookmarkList = bookmarkList;
		this.selectedItem = selectedItem;
		// Resolved once here and reused by markSelectedItem and unMarkSelectedItem on every bind.
		selectionColor = Utils.getColor(activity, R.color.v4_db_teal);
		normalColor = Utils.getColor(activity, R.color.v4_primary_text_color);
	}

	@Override
	public int getCount() {
		if(bookmarkList != null ){
			return bookmarkList.size();

		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return bookmarkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a delete.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// Only new rows are inflated. A recycled convertView already carries its ViewHolder in its
		// tag.
		if(rowView == null){
			LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.bookmark_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.wrapper = rowView;
			viewHolder.rlMovableLayout = (RelativeLayout) rowView.findViewById(R.id.bookmarkFragmentMoveableRelativeLayout);
			viewHolder.cloudImage = (ImageView) rowView.findViewById(R.id.downloadImageView);
			viewHolder.removeImage = (ImageView) rowView.findViewById(R.id.deleteButton);
			viewHolder.tvBookmarkTitle = (TextView) rowView.findViewById(R.id.bookmarkTitleTextView);
			viewHolder.tvBookmarkLocation = (TextView) rowView.findViewById(R.id.tvBookmarkLocation);
			viewHolder.tvBookmarkDate = (TextView) rowView.findViewById(R.id.bookmarkDateTextView);
			rowView.setTag(viewHolder);
		}
		viewHolder = (ViewHolder) rowView.getTag();
		
		//Highlight the selected bookmark.
		if (selectedAnnotation != null
				&& selectedAnnotation.getId() == bookmarkList.get(position).getId()) {
			markSelectedItem(viewHolder);
		} else {
			unMarkSelectedItem(viewHolder);
		}
		
		// Loaded from the database on every bind and captured by the click listener. A null or
		// empty result sends the click to the can-be-opened event path.
		final List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(selectedItem.getMedia().getMediaId());
		//Click Listener
		viewHolder.rlMovableLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set this selected to change the background color
				selectedAnnotation = bookmarkList.get(position);

				//Is the audio book local
				if(chapters != null && chapters.size() > 0) {
					DBAudioBookmark bookmark = bookmarkList.get(position);

					// The toc index picks a chapter only in the range 0 to size-1. For example,
					// index 3 with 3 chapters gives null, and the click then stops after storing
					// the selection.
					DBAudioManifestItem item = bookmark.getTocindex() >= 0 && bookmark.getTocindex() < chapters.size() ? chapters.get(bookmark.getTocindex()) : null;
					if(item != null) {
						// The bookmark location, in seconds, becomes the chapter's listened-to
						// position. It is saved by item.update below.
						item.setListenedToSeconds(bookmark.getBookmarkLocation());
						DBAudioBook audioBook = DBAudioBook.findBookByMediaID(item.getMediaId());
						if(audioBook != null) {
							audioBook.setOpenedDate(new Date());
							try {
								// The book is saved before the chapter, and both are saved before
								// the fragment opens. If either update throws, the fragment is not
								// shown and the exception is only printed.
								audioBook.update();
								item.update();
								// The cast requires the hosting activity to be a MainActivity4.
								// The go-to event carries the bookmark to the opened fragment.
								AudioBookFragmentFactory.showAudioBookFragment4((MainActivity4)activity, audioBook.getMediaId(), new EvtGoToAudioBookmark(bookmark, audioBook.getMediaId()));

								//Delayed notification so the audio book is opened before the bookmark list is refreshed.
                                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {
									public void run() {
										// After 2000 ms, the list is refreshed and the event
										// logged only if an audio book fragment is the current
										// document and the item still has media.
										if (DocumentRegistry.getInstance().getCurrentDocument() instanceof AudioBooksFragment
												&& selectedItem != null && selectedItem.getMedia() != null) {
											notifyDataSetChanged();
											AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOBOOKMARK("MarkupsView", audioBook);
										}
									}
								}, 2000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else  {
					// The selected bookmark is still stored, but the list is not refreshed on this
					// path.
					EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(selectedItem.getMedia().getMediaId(), null, false));
				}
				
			}
		});
		
		viewHolder.removeImage.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				//Mark the bookmark as deleted
				DBAudioBookmark bookmark = new DBAudioBookmark();
				try{
					// Uses the position captured at bind time. If this lookup or the update
					// throws, the bookmark stays in the list and nothing is logged or posted.
					bookmark = bookmarkList.get(position);
					// Flags the record with the DELETE sync status and saves it. The list removal
					// happens only after this succeeds.
					bookmark.setMetadataUpdated(GenericSyncStatusCode.DELETE);
					bookmark.update();
				}catch(Exception e){
					e.printStackTrace();
					return;
				}

				AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("AudioBookView", bookmark);				
				// Posted before the row leaves the list, with the media id of this adapter's item.
				EventBus.getDefault().post(new EvtAudioBookmarkDeleted(selectedItem.getMedia().getMediaId(), true));

				//Remove bookmark from the list 
				bookmarkList.remove(position);
				notifyDataSetChanged();

				//When there are no bookmarks left, post EvtShowBookmarks
				if(bookmarkList.size() == 0) {
					EventBus.getDefault().post(new EvtShowBookmarks());
				}
			}
		});
		
		//Show local or archive image depending if the book was downloaded or not
		if (DBAudioBook.isArchived(selectedItem.getMedia().getMediaId())) {
			((View) viewHolder.removeImage.getParent()).setVisibility(View.INVISIBLE);
			// For an archived book, the delete button's parent is hidden and the cloud icon shown.
			// INVISIBLE keeps the layout space for both.
			viewHolder.cloudImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.cloudImage.setVisibility(View.INVISIBLE);
			((View) viewHolder.removeImage.getParent()).setVisibility(View.VISIBLE);
		}
		
		//Annotation date
		Date annotationDate = bookmarkList.get(position).getChanged();
		try {
			// Compares the formatted day strings, so any time on the current day shows the "today"
			// text. If formatting throws, the date text is left unchanged.
			if (sdf.format(new Date()).equals(sdf.format(annotationDate))) {
				viewHolder.tvBookmarkDate.setText(R.string.today);
			} else {
				viewHolder.tvBookmarkDate.setText(sdf.format(annotationDate));
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		//Chapter name
		String displayName = "";
		// Cleared first, so a recycled row never keeps a previous chapter name.
		viewHolder.tvBookmarkTitle.setText(displayName);
		if(chapters != null && chapters.size() > 0) {
			int tocIndex = bookmarkList.get(position).getTocindex();
			// The chapter name is shown only for an index inside the chapter list. Otherwise the
			// title and displayName stay empty in the descriptions below.
			if(chapters.size() > tocIndex) {
				displayName = chapters.get(tocIndex).getName();
				viewHolder.tvBookmarkTitle.setText(displayName);
			}
		}
		
		//Read Area
		int[] time = Utils.splitSecondsToTime(bookmarkList.get(position).getBookmarkLocation());
		int hours = time[0];
		int minutes = time[1];
		int seconds = time[2];
		StringBuilder readAreaSb = new StringBuilder();
		// Hours appear only when nonzero, and minutes and seconds are padded to two digits. For
		// example, parts 1, 2, 5 give "1:02:05", and 0, 1, 5 give "01:05".
		readAreaSb.append(hours > 0 ? hours + ":": "");
		readAreaSb.append(minutes < 10 ? "0" : "");
		readAreaSb.append(minutes);
		readAreaSb.append(":");
		readAreaSb.append(seconds < 10 ? "0" : "");
		readAreaSb.append(seconds);
		viewHolder.tvBookmarkLocation.setText(readAreaSb.toString());

		//Additional description for seconds
		readAreaSb.delete(0, readAreaSb.length());
		readAreaSb.append(hours > 0 ? hours + " hours ": "");
		readAreaSb.append(minutes > 0 ? minutes + " minutes ": "");
		readAreaSb.append(seconds + " seconds.");

		// The format receives the chapter name first and the spoken time second. An unmatched toc
		// index leaves the name empty.
		String descriptionAudioBookmarketDelete = String.format(activity.getString(R.string.content_description_tap_to_delete_audio_bookmark), displayName, readAreaSb.toString());
		viewHolder.removeImage.setContentDescription(descriptionAudioBookmarketDelete);

		// The date is read back from the TextView, so it is the "today" text, the formatted date,
		// or the text left there before.
		String descriptionBookmarkInfo = String.format(activity.getString(R.string.content_description_audio_bookmark_info), displayName, readAreaSb.toString(), viewHolder.tvBookmarkDate.getText().toString());
		viewHolder.rlMovableLayout.setContentDescription(descriptionBookmarkInfo);

		return rowView;
	}

	private void markSelectedItem(AudioBookmarksListAdapter4.ViewHolder viewHolder) {
		// The background takes a colour resource id, while the text uses the int resolved in the
		// constructor.
		viewHolder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
		viewHolder.tvBookmarkTitle.setTextColor(selectionColor);
	}

	private void unMarkSelectedItem(AudioBookmarksListAdapter4.ViewHolder viewHolder) {
		viewHolder.wrapper.setBackgroundResource(R.color.transparent);
		viewHolder.tvBookmarkTitle.setTextColor(normalColor);
	}
}
