package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a screenshot of the current document should be created and shown
 * while the document is being changed in order to lock it at the same time as the
 * device appearance changes. This is done to make changing the screen appearance have a smooth feel.
 * This event is sent by the ReaderActivityDefaultMenu and forwarded to the current document fragment
 * This is sent before the new document is loaded and after.
 */

public class EvtGetAndShowEbookFragmentScreenshot {
}
