package com.torvotro.bookshelf.events;

/**
 * This event should dismiss the popup displaying the open documents
 */
public class EvtDismissOpenDocumentsPopup {
}
