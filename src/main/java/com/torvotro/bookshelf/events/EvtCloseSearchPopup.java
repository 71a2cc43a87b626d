/*
 * A signal event with no data; receivers react to its type alone.
 */
package com.torvotro.bookshelf.events;

public class EvtCloseSearchPopup {
}
