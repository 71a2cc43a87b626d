/*
 * A one-line empty class whose type alone carries meaning.
 */
package com.torvotro.bookshelf.events;

public class EvtReloadTags {}
