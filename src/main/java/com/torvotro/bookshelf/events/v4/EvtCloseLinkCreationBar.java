package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a user clicks anywhere on an open document (after the fragment is ready)
 * to deactivate the manage link bar in EBookFragment
 */

public class EvtCloseLinkCreationBar {
}
