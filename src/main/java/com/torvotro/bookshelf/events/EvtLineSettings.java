/*
 * A signal event with no fields; receivers react to its type alone.
 */
package com.torvotro.bookshelf.events;

public class EvtLineSettings {
}
