package com.torvotro.bookshelf.events.v4;

/**
 * Throws when My Account button in StudyToolsNavigationFragment is pressed
 */
public class EvtStudyToolsNavigationFragmentBtnMyAccountChecked {
}
