/*
 * Opens e-books for reading and shows selected documents in the e-book view. startReading picks
 * the document to open from the book's last-read position, or else the first document, and
 * openBook posts the open request and stamps the book's opened time. The nested EventHandler is
 * registered on the default EventBus when the class loads. It handles EvtEBookDocumentSelected by
 * finding or creating the e-book fragment, navigating it to the document and posting counter,
 * control and last-read updates.
 */
package com.belvinix.bookshelf.v4;

import android.util.Log;
import android.view.View;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtOpenBookFromLibraryOrInfoPage;
import com.torvotro.bookshelf.events.EvtUpdateDocControls;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.events.v4.EvtOpenTocDialogFragment;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.torvotro.bookshelf.useractivitytracker.Tracker;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class EBookMediator {

	private static final String TAG = EBookMediator.class.getSimpleName();

	public static class EventHandler {
		private static EventHandler instance;
		public static EventHandler getInstance() {
			if (instance == null) {
				instance = new EventHandler();
			}
			return instance;
		}
		public void registerForEvents() {
			if (instance != null && !EventBus.getDefault().isRegistered(instance)) {
				EventBus.getDefault().register(instance);
			}
		}

		public void onEvent(EvtEBookDocumentSelected event) {
			// The current activity must be a MainActivity4; the cast fails for any other activity.
			MainActivity4 activity = (MainActivity4) BookshelfApp.currentActivity();
			EBookFragment eBookFragment = EBookMediator.selectCurrentEBookFragmentOrCreateNew(activity);
			// A last-read position is passed to the fragment; without one, EvtUpdateLastReadBLR(0,
			// 0) is posted below.
			if (event.gotoLastReadBLR != null) {
				eBookFragment.setmRotationBLR(event.gotoLastReadBLR);
			}
			eBookFragment.mPageTurnPrevious = false;
			eBookFragment.controller.navigateDocumentInWebView(event.document, 0);
			eBookFragment.resetHistory();
			int openDocumentCount = DocumentRegistry.getInstance().getDocumentCount();
			EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(openDocumentCount));
			EventBus.getDefault().post(new EvtUpdateDocControls(event.documentTitle));
			if (event.gotoLastReadBLR == null) {
				EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
			}
		}
	}

	static {
		EventHandler.getInstance().registerForEvents();
	}

	public static void startReading(DBBook book) {
		if(book == null) return;
		Tracker.getInstance().trackActivity(book.getBookID(),Tracker.USER_ACTIVITY_READ_EBOOK_STARTED,"");

		DBDocument document = null;
		if(!(book.getLastReadBLR() == null)){
			// The value is split on '|' and its second field is used as the document identifier;
			// for "x|doc|y" that is "doc", and a value with no '|' leaves document null.
			String[] lastReadBlRSplit = book.getLastReadBLR().split("\\|");
			if(lastReadBlRSplit.length > 1)
			{
				String lastDocPathFromBlr = lastReadBlRSplit[1];
				document = DBDocument.findDocumentByIdentifierInBook(book.getBookID(), lastDocPathFromBlr);
			}
		}
		// Documents whose href contains "cover" are not resumed; those cases fall through to the
		// first document.
		if(document != null && document.getHref() != null && !document.getHref().contains("cover")) {
			// Both branches open the document; only when a TOC item has the same href is
			// EvtEBookDocumentSelected also posted, carrying the item's label and the saved
			// last-read value.
			if(DBTOCItem.findTOCItemByContentInBook(book.getBookID(), document.getHref()) == null) {
				openBook(book, document);
			} else {
				openBook(book, document);
				DBTOCItem tocItem = DBTOCItem.findById(DBTOCItem.findTOCItemByContentInBook(book.getBookID(), document.getHref()).getId());
				EvtEBookDocumentSelected selectedEvent = new EvtEBookDocumentSelected(document, tocItem.getLabel());
				selectedEvent.gotoLastReadBLR = book.getLastReadBLR();
				EventBus.getDefault().post(selectedEvent);
			}
		} else {
			document = DBDocument.findDocumentByBookOffset(book.getBookID(), 0);
			if (document != null) {
				openBook(book, document);
				// With no saved position, the table of contents opens once the waiting screenshot
				// is gone; the runnable clears itself, so it fires only once.
				WaitingScreenshotBuilder.getInstance().setRunAfterScreenshotIsGoneAdditional(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new EvtOpenTocDialogFragment());
						WaitingScreenshotBuilder.getInstance().setRunAfterScreenshotIsGoneAdditional(null);
					}
				});
			} else {
				// A book with no document at offset 0 shows study tools instead of opening.
				EventBus.getDefault().post(new EvtShowStudyTools());

			}
		}
	}

	public static void openBook(DBBook dbBook, DBDocument document) {
		WaitingScreenshotBuilder.decideScreenShotPresenceTime(DBBook.inspectDocumentFileSize(dbBook.rootPath(),document));
		// Scriptures are opened by document identifier, other books by href.
		if (dbBook.isScriptures()) {
			EventBus.getDefault().post(new EvtOpenBookFromLibraryOrInfoPage(
					dbBook.getBookID(), document.getIdentifier(), true));
		} else {
			EventBus.getDefault().post(new EvtOpenBookFromLibraryOrInfoPage(
					dbBook.getBookID(), document.getHref(), true));
		}
		// A failure to save the opened time is printed and ignored, because the open request has
		// already been posted.
		try {
			dbBook.setOpened(Calendar.getInstance().getTime());
			dbBook.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	public static EBookFragment selectCurrentEBookFragmentOrCreateNew(MainActivity4 activity) {
		EBookFragment eBookFragment;
		// Reuses the current document when it is an e-book fragment; otherwise a new fragment is
		// shown under the tag "EBook", and the current document's view is brought to the front if
		// it is not visible.
		if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
			eBookFragment = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
		} else {
			eBookFragment = EBookFragment.newInstance();
			// fixme: not to be hardcoded here
			AbstractOpenedDocumentFactory.showFragment4(activity, eBookFragment, "EBook");
			View currentView = DocumentRegistry.getInstance().getCurrentDocument().getView();
			if (currentView != null && currentView.getVisibility() != View.VISIBLE) {
				currentView.bringToFront();
			}
		}
		return eBookFragment;
	}

	public static void loadClass() {
		Log.i("loaded class...", TAG);
	}
}
