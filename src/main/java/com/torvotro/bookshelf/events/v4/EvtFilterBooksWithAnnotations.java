/*
 * Event payload carrying one MyMarkupsStudyToolsFragment.CurrentBooksFilter value, set in the
 * constructor and read through the getter.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.myMarkups.MyMarkupsStudyToolsFragment;

public class EvtFilterBooksWithAnnotations {
  private MyMarkupsStudyToolsFragment.CurrentBooksFilter filter;

  public EvtFilterBooksWithAnnotations(MyMarkupsStudyToolsFragment.CurrentBooksFilter filter) {
    this.filter = filter;
  }

  public MyMarkupsStudyToolsFragment.CurrentBooksFilter getFilter() {
    return filter;
  }
}
