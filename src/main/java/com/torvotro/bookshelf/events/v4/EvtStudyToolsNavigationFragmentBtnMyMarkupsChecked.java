package com.torvotro.bookshelf.events.v4;

/**
 * Throws when My Markups button in StudyToolsNavigationFragment is pressed
 */
public class EvtStudyToolsNavigationFragmentBtnMyMarkupsChecked {
}
