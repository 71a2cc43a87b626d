package com.torvotro.bookshelf.events.v4;

/**
 * Sent from a BaseStudyToolsListFragment to start downloading all of the items in the list
 */

public class EvtDownloadAllClicked {
}
