package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the keyboard should be retracted from the screen.
 */

public class EvtHideKeyboard {
}
