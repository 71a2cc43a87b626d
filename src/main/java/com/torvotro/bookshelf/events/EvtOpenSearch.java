/*
 * Empty class; its type is the whole payload.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenSearch {
}
