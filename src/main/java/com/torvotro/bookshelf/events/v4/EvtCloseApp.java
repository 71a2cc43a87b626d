package com.torvotro.bookshelf.events.v4;

/**
 *  Sent from Base Bookshelf Fragment to close the app when the back button is pressed
 */

public class EvtCloseApp {
}
