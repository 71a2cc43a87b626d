package com.torvotro.bookshelf.events.v4;

import androidx.fragment.app.Fragment;

/**
 * Sent when a currently open document has been nominated to become the focus document. Used
 * by the DocumentScroller so that the BookshelfActivity can eventually have the
 * ReaderNavigationFragment change its current document in the LeftSlidingMenu.
 */

public class EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup {

  private Fragment mDocument;
  private boolean shouldReload;

  /**
   * Accepts any Fragment, not only EBookFragment; shouldReload says whether the document should be
   * reloaded rather than just shown.
   */
  public EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup(Fragment mDocument, boolean shouldReload) {
    this.mDocument = mDocument;
    this.shouldReload = shouldReload;
  }

  public Fragment getDocument() {
    return mDocument;
  }

  public boolean isShouldReload() {
    return shouldReload;
  }
}
