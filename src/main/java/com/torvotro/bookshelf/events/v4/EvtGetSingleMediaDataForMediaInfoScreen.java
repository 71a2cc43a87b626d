package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.search.searchResultObjects.SingleMediaData;

/**
 * Sent by the MediaInfo fragment after a new ("new" for that screen)
 * Book has been loaded, which causes the old fragment to receive an event,
 * take it's data and send it off to the new book loaded into the
 * Bookshelf activity. This is so the original Media Info screen can go
 * away without transforming the original media info screen and reloading
 * stuff.
 */

public class EvtGetSingleMediaDataForMediaInfoScreen {

  /**
   * Package-private, unlike isAudioBook, so same-package code can read it without the getter.
   */
  SingleMediaData singleMediaData;
  private boolean isAudioBook;

  /**
   * isAudioBook travels with the data so the receiver doesn't have to work out the media type
   * itself.
   */
  public EvtGetSingleMediaDataForMediaInfoScreen(SingleMediaData singleMediaData,
                                                 boolean isAudioBook) {
    this.singleMediaData = singleMediaData;
    this.isAudioBook = isAudioBook;
  }

  public SingleMediaData getSingleMediaData() {
    return singleMediaData;
  }

  public boolean isAudioBook() {
    return isAudioBook;
  }
}
