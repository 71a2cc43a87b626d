package com.torvotro.bookshelf.events;

/**
 * Indicates that a custom tag was pressed
 */
public class EvtCustomTagPressed {
}
