/*
 * Keeps one activity record per book or audiobook per day, holding its last activity type, open
 * count, accumulated duration, SKU and subscription flag. Event-bus handlers turn document events
 * into start and finish calls to trackActivity, and closeReadingAllDocuments finishes every ebook
 * record still marked started today. onlyCalculateDurationForAllOpenBooks adds time for the
 * current ebook and the playing audiobook. The stored type acts as a small state machine: repeated
 * starts or finishes are ignored, and duration is only added while a record is not finished.
 * TrackerJson flattens a record for export, using 0 for an ebook and 1 for an audiobook.
 */
package com.torvotro.bookshelf.useractivitytracker;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBTrackInfo;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtAppBecameInBackground;
import com.torvotro.bookshelf.events.EvtEBookDocumentClose;
import com.torvotro.bookshelf.events.EvtEBookDocumentCurrentChanged;
import com.torvotro.bookshelf.events.EvtEBookDocumentNew;
import com.torvotro.bookshelf.events.v4.EvtCloseAllDocuments;
import com.torvotro.bookshelf.events.v4.EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtStudyToolsShown;
import com.torvotro.bookshelf.services.AudioPlayService;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action1;

public class Tracker
{
	/**
	 * Used only to add elapsed time; it never creates a record and never changes the stored type.
	 */
	public static final int USER_ACTIVITY_ONLY_CALCULATE_DURATION = -1;
	public static final int USER_ACTIVITY_READ_EBOOK_STARTED = 1;
	public static final int USER_ACTIVITY_READ_EBOOK_FINISHED = 2;
	public static final int USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED = 3;
	public static final int USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED = 4;

	private static Tracker mInstance = null;

	/**
	 * Events are tracked only after this first call, because the constructor is what registers
	 * with the event bus.
	 */
	public static Tracker getInstance()
	{
		if (mInstance == null) {
			mInstance = new Tracker();
		}

		return mInstance;
	}

	// ------------------------------------------------------------------------------------------------------------------
	// only calculate times for all opened books
	public void onlyCalculateDurationForAllOpenBooks()
	{
		// Walks the registry's document list once, synchronously, inside the doOnNext callback.
		// Ebooks count only when they are the current document. Audiobooks count only when the
		// play service is playing that same media ID.
		Observable.from(DocumentRegistry.getInstance().getDocuments())
			.doOnNext(new Action1<Fragment>() {
				@Override
				public void call(Fragment document) {
					if (document == null) return;

					if (document instanceof EBookFragment) {
						EBookFragment eBook = (EBookFragment)document;
						int bookID = (eBook.mBook != null) ? eBook.mBook.getBookID() : -1;
						if ((DocumentRegistry.getInstance().getCurrentDocument() == document) && (bookID != -1)) {
							Tracker.this.trackActivity(bookID, USER_ACTIVITY_ONLY_CALCULATE_DURATION, "");
						}
					} else if (document instanceof AudioBooksFragment) {
						int mediaID = ((AudioBooksFragment)document).getMediaId();
						if (mediaID != -1) {
							AudioPlayService mediaPlayer = AudioPlayService.Companion.getGService();
							if ((mediaPlayer != null) &&
									(mediaPlayer.getMediaId() == mediaID) &&
									(mediaPlayer.isPlaying())) {
								Tracker.this.trackActivity(mediaID, USER_ACTIVITY_ONLY_CALCULATE_DURATION, "");
							}
						}
					}
				}
			}).subscribe();
	}

	// ------------------------------------------------------------------------------------------------------------------
	private Tracker()
	{
		// Registration lets the public onEvent methods below receive bus events.
		EventBus.getDefault().register(this);
		DBTrackInfo.resetAllActivityTypes();
	}

	// ------------------------------------------------------------------------------------------------------------------
	protected void finalize() throws Throwable
	{
		EventBus.getDefault().unregister(this);
		super.finalize();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void clearLog()
	{
		DBTrackInfo.clearLog();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void trackActivity(int mediaID, int activityType, String tag)
	{
		// Only the duration-only branch may replace this with the ID of the record it finds. Every
		// other path stores the caller's ID unchanged.
		int bookID = mediaID;
		// READ_EBOOK_FINISHED looks nothing up, so these stay empty and 0 and are not written over
		// the stored record below.
		String sku = "";
		int isSubscribed = 0;

		// prepare book/audio book information
		if (activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED || activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED) {
			// With no matching audiobook the call returns before anything is read or written.
			DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaID);
			if (audioBook != null) {
				sku = audioBook.getSku();
				isSubscribed = audioBook.isSubscribed() ? 1 : 0;
			} else {
				return; // this should not happen
			}
		} else if (activityType == USER_ACTIVITY_READ_EBOOK_STARTED) {
			DBBook book = DBBook.findBookByBookID(mediaID);
			if (book != null) {
				sku = book.getSku();
				isSubscribed = book.isSubscribed() ? 1 : 0;
			} else {
				return; // this should not happen
			}
		} else if (activityType == USER_ACTIVITY_ONLY_CALCULATE_DURATION) {
			// The ebook table is tried first, so an ID that exists as both an ebook and an
			// audiobook is treated as an ebook here.
			DBBook book = DBBook.findBookByBookID(mediaID);
			if (book != null) {
				bookID = book.getBookID();
				sku = book.getSku();
				isSubscribed = book.isSubscribed() ? 1 : 0;
			} else {
				DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaID);
				if (audioBook != null) {
					bookID = audioBook.getMediaId();
					sku = audioBook.getSku();
					isSubscribed = audioBook.isSubscribed() ? 1 : 0;
				} else {
					return; // this should not happen
				}
			}
		}

		// get tracker info for today
		DBTrackInfo trackInfo = DBTrackInfo.findTrackInfoByMediaId(bookID, new Date());

		// if such a track info does not exist and it's not a read/listen start activity,
		// then the implementation went wrong somehow so return without tracking anything
		if ((trackInfo == null) && (
			activityType == USER_ACTIVITY_READ_EBOOK_FINISHED ||
			activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED ||
			activityType == USER_ACTIVITY_ONLY_CALCULATE_DURATION
		)) {
			return;
		}

		if (trackInfo == null) {
			// prepare a new tracking info object and finish it later
			trackInfo = new DBTrackInfo();
			trackInfo.setMediaId(bookID);
			trackInfo.setType(activityType);
			if ((activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED) || (activityType == USER_ACTIVITY_READ_EBOOK_STARTED)) {
				// A newly created start record counts one open. Its type is set to the start type
				// just above, so the check further down does not count it a second time.
				trackInfo.setOpenCount(1);
			} else {
				trackInfo.setOpenCount(0);
			}
			trackInfo.setCreated(new Date());
			trackInfo.setLastUpdated(trackInfo.getCreated());
			trackInfo.setNote(tag);
			trackInfo.setDuration(0.0f);
			trackInfo.setSku(sku);
			trackInfo.setSubscribed(isSubscribed);
		} else if (activityType != USER_ACTIVITY_READ_EBOOK_FINISHED) {
			trackInfo.setSku(sku);
			trackInfo.setSubscribed(isSubscribed);
		}

		try {
			// On a start, updateOpenCount runs only when the stored type differs. For example,
			// start then start again leaves the count at 1, while start, finish, start calls
			// updateOpenCount once.
			if (activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED || activityType == USER_ACTIVITY_READ_EBOOK_STARTED) {
				if (trackInfo.getType() != activityType) {
					trackInfo.updateOpenCount();
				}
				trackInfo.setType(activityType);
				trackInfo.setNote(tag);
				trackInfo.setLastUpdated(new Date());
				trackInfo.update();
			} else if (activityType == USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED || activityType == USER_ACTIVITY_READ_EBOOK_FINISHED) {
				// Finishing is recorded once: if the record is already of this finished type, the
				// duration is not updated and nothing is written.
				if (trackInfo.getType() != activityType) {
					trackInfo.setType(activityType);
					trackInfo.updateDuration();
					trackInfo.update();
				}
			} else if (activityType == USER_ACTIVITY_ONLY_CALCULATE_DURATION) {
				// Time is added only while the record is in a started state, so periodic calls
				// after a finish leave the duration alone.
				if ((trackInfo.getType() != USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED) &&
					(trackInfo.getType() != USER_ACTIVITY_READ_EBOOK_FINISHED)) {
						trackInfo.updateDuration();
						trackInfo.update();
				}
			}
		} catch (Exception e) {
			// Any failure from the duration, open-count or update calls is printed and dropped, so
			// callers never see it.
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	public static class TrackerJson {
		public int bookId;
		public int duration;
		public String strCreateDate;
		public int type;
		public int opened;
		public int subscribed;
		public String sku;

		public TrackerJson(DBTrackInfo trackInfo)
		{
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

			bookId = trackInfo.getMediaId();
			// The float duration is truncated, so 12.9 becomes 12.
			duration = (int)trackInfo.getDuration();
			// Formats in the device's default time zone and locale, for example "2024-01-31
			// 14:05:09".
			strCreateDate = sdFormat.format(trackInfo.getCreated());

			// A duration-only type says nothing about the media kind, so the book and audiobook
			// tables are checked, ebook first.
			if (trackInfo.getType() == USER_ACTIVITY_ONLY_CALCULATE_DURATION) {
				DBBook book = DBBook.findBookByBookID(bookId);
				if (book != null) {
					type = 0; // it's an ebook
				} else {
					DBAudioBook audioToCheck = DBAudioBook.findBookByMediaID(bookId);
					if (audioToCheck != null) {
						type = 1; // it's an audio book
					} else {
						type = 0; // in this unlikely scenario let's default to ebook
					}
				}
			} else if (trackInfo.getType() == USER_ACTIVITY_READ_EBOOK_FINISHED
				|| trackInfo.getType() == USER_ACTIVITY_READ_EBOOK_STARTED) {
				type = 0;
			} else if (trackInfo.getType() == USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED
				|| trackInfo.getType() == USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED) {
				type = 1;
			} else {
				type = 0;
			}

			opened = trackInfo.getOpenCount();
			subscribed = trackInfo.getSubscribed();
			sku = trackInfo.getSku();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	private void closeReadingAllDocuments()
	{
		Date now = new Date();
		// Only today's records are considered; records left started on earlier days are not
		// finished here.
		List<DBTrackInfo> trackInfoList = DBTrackInfo.getAllTrackRecordsOnDate(now);
		if ((trackInfoList == null) || (trackInfoList.size() == 0)) return;

		for (DBTrackInfo trackInfo : trackInfoList) {
			// Only ebook records still marked started are finished; audiobook records are left as
			// they are.
			if (trackInfo.getType() == USER_ACTIVITY_READ_EBOOK_STARTED) {
				trackActivity(trackInfo.getMediaId(), USER_ACTIVITY_READ_EBOOK_FINISHED, "");
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtEBookDocumentClose evt)
	{
		// The event's document is cast straight to EBookFragment; a missing document or book ends
		// the handler without tracking.
		EBookFragment document = (EBookFragment)evt.getDocument();
		if (document == null) return;

		if (document.mBook == null) return;
		trackActivity(document.mBook.getBookID(), USER_ACTIVITY_READ_EBOOK_FINISHED, "");
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtCloseAllDocuments evt)
	{
		closeReadingAllDocuments();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtEBookDocumentNew evt)
	{
		closeReadingAllDocuments();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtEBookDocumentCurrentChanged evt)
	{
		// Switching to a non-ebook document records nothing.
		if (!(evt.getDocument() instanceof EBookFragment)) return;

		EBookFragment document = (EBookFragment)evt.getDocument();
		if (document.mBook == null) return;

		// Marks the newly current ebook as started. The other handlers below finish every ebook
		// that is still started today.
		trackActivity(document.mBook.getBookID(), USER_ACTIVITY_READ_EBOOK_STARTED, "");
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtStudyToolsShown evt)
	{
		closeReadingAllDocuments();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtAppBecameInBackground evt)
	{
		closeReadingAllDocuments();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup evt) {
		closeReadingAllDocuments();
	}
}
