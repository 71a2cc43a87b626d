package com.torvotro.bookshelf.events.v4;

/**
 * This event is sent by the MyAccountOptumsMenu, the LeftSlidingMenu and the
 * BlueBar in the documentOrLibrary screen when the close all button has been clicked. It
 * unloads the amount of document tabs in the DocumentScroller, which is a nested navigation
 * scroller that lists as many tabs as there are documents open with each title and image.
 */

public class EvtCloseAllDocuments {
}
