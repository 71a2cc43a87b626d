/*
 * Applies a favorite toggle to a stored audiobook: it logs analytics, saves the flag with a
 * favorite metadata marker, then posts a library-change event.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.events.EvtNotifyChangeLibrary;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;

import de.greenrobot.event.EventBus;

public class EvtAudioBookStatusHandler {

    /**
     * Called as an EventBus subscriber method; nothing happens when no book matches the event's
     * media id.
     */
    public void onEvent(EvtAudioBookFavorite event){
        // Update database
        DBAudioBook book = DBAudioBook.findBookByMediaID(event.getMediaId());
        if(book != null) {
            DBMedia media = DBMedia.findMediaById(book.getMediaId());
            // Analytics is skipped when the media record is missing, but the favorite flag is
            // still saved below.
            if (null != media) {
                if(event.isFavorite()){
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_FAVORITE("LibraryView", "Audio_Book", media.getTitle(), media.getBookId());
                } else {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_UNFAVORITE("LibraryView", "Audio_Book", media.getTitle(), media.getBookId());
                }
            }
            book.setFavorite(event.isFavorite());
            book.setMetadataUpdated(MetadataUpdate.FAVORITE);
            try {
                // The library-change event is posted only after a successful update; any exception
                // is printed and swallowed, so nothing is announced.
                book.update();
                EventBus.getDefault().post(new EvtNotifyChangeLibrary());
            } catch (Exception e) {
                                e.printStackTrace();
            }
        }
    }

}
