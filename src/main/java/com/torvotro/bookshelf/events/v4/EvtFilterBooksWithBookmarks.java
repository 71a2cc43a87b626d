/*
 * Event payload carrying one MyMarkupsStudyToolsFragment.CurrentBooksFilter value, with the same
 * shape as the annotations filter event.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.myMarkups.MyMarkupsStudyToolsFragment;

public class EvtFilterBooksWithBookmarks {
  private MyMarkupsStudyToolsFragment.CurrentBooksFilter filter;

  public EvtFilterBooksWithBookmarks(MyMarkupsStudyToolsFragment.CurrentBooksFilter filter) {
    this.filter = filter;
  }

  public MyMarkupsStudyToolsFragment.CurrentBooksFilter getFilter() {
    return filter;
  }
}
