package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the settings button is clicked. This causes the BaseStudyToolsNavigation to
 * make the popup containing the new settings appear
 */

public class EvtCallBaseStudytoolsNavigationFragmentOnFiltersClicked {
}
