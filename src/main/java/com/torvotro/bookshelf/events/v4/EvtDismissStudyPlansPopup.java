package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a study plans popup needs to be dismissed
 */

public class EvtDismissStudyPlansPopup {
}
