package com.torvotro.bookshelf.events.v4;

/**
 * Is sent when we need to switch to search fragment
 */
public class EvtShowSearchFragment {
}
