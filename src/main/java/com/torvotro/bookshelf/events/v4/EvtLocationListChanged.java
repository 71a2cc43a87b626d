package com.torvotro.bookshelf.events.v4;

/**
 * Sent by the LocationsActivity (location manager) when the list of locations changes. This is used
 * by the BaseStudyToolsListFragment as a hint to whether or not to actually refresh the list of locations
 * that are currently being shown.
 */

public class EvtLocationListChanged {
}
