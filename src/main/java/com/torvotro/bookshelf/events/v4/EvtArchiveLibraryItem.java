/*
 * Event payload with one library item, a popup and a flag saying whether a confirmation dialog
 * should be shown. The two-argument constructor always sets the flag to true, while the
 * three-argument one lets the caller choose it.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

public class EvtArchiveLibraryItem {

  private LibraryItem item;
  private BookshelfPopup popupToDismiss;
  private boolean shouldShowConfirmationDialog;

  public EvtArchiveLibraryItem(LibraryItem item, BookshelfPopup popupToDismiss) {
    this.item = item;
    this.popupToDismiss = popupToDismiss;
    // Callers that omit the flag get the confirmation step by default.
    shouldShowConfirmationDialog = true;
  }

  public EvtArchiveLibraryItem(LibraryItem item, BookshelfPopup popupToDismiss, boolean shouldShowConfirmationDialog) {
    this.item = item;
    this.popupToDismiss = popupToDismiss;
    this.shouldShowConfirmationDialog = shouldShowConfirmationDialog;
  }

  public LibraryItem getItem() {
    return item;
  }

  public BookshelfPopup getPopupToDismiss() {
    return popupToDismiss;
  }

  /**
   * Reports the flag as set at construction, since nothing changes it afterwards.
   */
  public boolean isShouldShowConfirmationDialog() {
    return shouldShowConfirmationDialog;
  }
}
