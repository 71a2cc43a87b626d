package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a Theme change occurs. Causes BaseBookshelfActivity to set background colors
 * based on the current theme in use
 */

public class EvtChangeActivityBackgroundColorForTheme {
}
