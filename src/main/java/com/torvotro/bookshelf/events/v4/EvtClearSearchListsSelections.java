package com.torvotro.bookshelf.events.v4;

import android.widget.ArrayAdapter;

/**
 * Sent by the AbstractItemsCustomArrayAdapter or the RecentSearchArrayAdapter when
 * the selections should be removed
 */

public class EvtClearSearchListsSelections {

/**
 * Raw ArrayAdapter type, so any adapter fits and its element type is unchecked.
 */
private ArrayAdapter adapter;

  public EvtClearSearchListsSelections(ArrayAdapter adapter) {
    this.adapter = adapter;
  }

  public ArrayAdapter getAdapter() {
    return adapter;
  }
}
