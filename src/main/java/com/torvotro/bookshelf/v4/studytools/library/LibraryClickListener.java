/*
 * Turns row actions from the library list into EventBus events, dialogs and analytics. A tap looks
 * up the item's database record; nothing more happens when the record is missing. An archived
 * e-book is queued for download when online and not already tracked, an archived audiobook has its
 * storage setting synced before an open check is requested, and offline archived items show a
 * dialog. Downloaded items open and are logged. Every tap ends by posting EvtHideKeyboard; long
 * press, archive and favorite each post a single event.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.app.Activity;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.EvtBookFavorite;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookFavorite;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.v4.EvtArchiveLibraryItem;
import com.torvotro.bookshelf.events.v4.EvtHideKeyboard;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtSetNotificationType;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

class LibraryClickListener implements GridItemClickListener {

    /**
     * Used only as the parent for the offline dialog.
     */
    private Activity mainActivity;

    LibraryClickListener(Activity context) {
        mainActivity = context;
    }

    @Override
    public void onGridItemClickListener(final LibraryItem libItem) {

        if (libItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
            DBBook dbBook = DBBook.findBookByMediaID(libItem.getMedia().getMediaId());

            // A missing database record leaves the tap with no effect other than hiding the
            // keyboard.
            if (dbBook != null) {
                if (libItem.isArchived()) {
                    if (BookshelfApp.isNetworkAvailable()) {

                        //Book is already in q if progress is not null
                        if (DownloadMediator.booksDownloadProgressMap.get(dbBook.getBookID()) == null) {
                            // Queued with 0.0 progress, followed by a notification type for the
                            // download.
                            EventBus.getDefault().post(new EvtEBookDownload(dbBook, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                            EventBus.getDefault().post(new EvtSetNotificationType("downloadBook"));
                        }
                    } else {
                        LibraryDialogs.showCantDownloadBookDialog(mainActivity, true);
                    }
                } else {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("LibraryView", "eBook", dbBook.getTitle(), dbBook.getBookID());
                    EventBus.getDefault().post(new EvtStartReadingEBook(libItem.getMedia().getMediaId()));
                }
            }
        } else if (libItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            final DBMedia audioBook = libItem.getMedia();
            DBAudioBook audioBookObj = DBAudioBook.findBookByMediaID(audioBook.getMediaId());

            if (audioBookObj != null) {
                // Archived state is read from the database here, not from the list item's flag.
                if (DBAudioBook.isArchived(audioBook.getMediaId())) {
                    if (BookshelfApp.isNetworkAvailable()) {

                        // The media holder is cast to DBAudioBook, so for audiobook items it must
                        // be one.
                        DBAudioBook book = (DBAudioBook) libItem.getMediaHolder();

                        // The book's storage location is brought in line with the user setting
                        // before the check is requested; a failed update is printed and the flow
                        // goes on.
                        if (book.isStoreOnExternalSDCard() != AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard()) {
                            book.setStoreOnExternalSDCard(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                            try {
                                book.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(audioBook.getMediaId(), null, true));
                    } else {
                        LibraryDialogs.showCantDownloadBookDialog(mainActivity, true);
                    }
                } else {
                    EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(audioBook.getMediaId(), null, false));

                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("LibraryView", "Audio_Book", audioBook.getTitle(), audioBook.getBookId());
                }
            }
        }

        // Posted for every tap, whatever the item type or outcome above.
        EventBus.getDefault().post(new EvtHideKeyboard());
    }

    @Override
    public void onLongClickListener(LibraryItem libraryItem) {

        // Any type other than E_BOOK is reported as not an e-book.
        boolean isEbook = libraryItem.getItemType() == LibraryItem.ItemType.E_BOOK;
        EventBus.getDefault().post(new EvtOpenBookInfoScreen(isEbook, libraryItem.getMedia().getMediaId()));

        //analytics tracking
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("LibraryView", libraryItem.getMedia(), isEbook);
    }

    @Override
    public void onArchivePressed(LibraryItem libraryItem) {
        EventBus.getDefault().post(new EvtArchiveLibraryItem(libraryItem, null));
    }

    @Override
    public void onFavoriteClickListener(LibraryItem libraryItem) {

        // Requests the inverse of the current flag; the item itself is not changed here.
        boolean favorite = !libraryItem.isFavorite();

        // Audiobooks use their own favorite event; every other type goes through the book event.
        if (libraryItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            EventBus.getDefault().post(new EvtAudioBookFavorite(libraryItem.getMedia().getMediaId(), favorite));
        } else {
            EventBus.getDefault().post(new EvtBookFavorite(libraryItem.getMedia().getMediaId(), favorite));
        }
    }
}
