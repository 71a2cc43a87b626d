package com.torvotro.bookshelf.events;

/**
 * Event to indicate the app has moved to the background
 */
public class EvtAppBecameInBackground {
}
