package com.torvotro.bookshelf.events;

/**
 * This event should load the scriptures
 */
public class EvtLoadScriptures {
}
