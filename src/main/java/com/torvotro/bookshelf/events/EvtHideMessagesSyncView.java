package com.torvotro.bookshelf.events;

/**
 * Event to notify listeners that the messages sync view should be hidden
 */
public class EvtHideMessagesSyncView {
}
