package com.torvotro.bookshelf.events;

/**
 * Event indicating that the footnotes view should be closed
 */
public class EvtCloseFootnotesView {
}
