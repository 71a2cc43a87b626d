package com.torvotro.bookshelf.events.v4;

/**
 * Throws when Quotes button in StudyToolsNavigationFragment is pressed
 */
public class EvtStudyToolsNavigationFragmentBtnQuotesChecked {
}
