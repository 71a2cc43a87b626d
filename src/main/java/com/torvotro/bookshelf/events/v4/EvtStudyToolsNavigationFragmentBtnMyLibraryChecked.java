package com.torvotro.bookshelf.events.v4;

/**
 * Throws when My Library button in StudyToolsNavigationFragment is pressed
 */
public class EvtStudyToolsNavigationFragmentBtnMyLibraryChecked {
}
