/*
 * Carries no data; receivers can act only on its type.
 */
package com.torvotro.bookshelf.events;

public class EvtNewBookDownloaded {
}
