package com.torvotro.bookshelf.events;

/**
 * Event that lets others know that settings for eBooks have changed
 */
public class EvtEBookSettingsChanged {
}
