/*
 * Event payload with a tag, an int highlight color for it, and a download-filter flag, all set
 * once in the constructor.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBTag;

public class EvtChangeTagColor {

  private int newHighlightColor;
  private DBTag tagToChangeColor;
  private boolean isDownloadFilterChoosed;

  /**
   * Takes the tag before the color, the reverse of the field order, so arguments must be passed in
   * this order.
   */
  public EvtChangeTagColor(DBTag tagToChangeColor, int newHighlightColor, boolean isDownloadFilterChoosed) {
    this.newHighlightColor = newHighlightColor;
    this.tagToChangeColor = tagToChangeColor;
    this.isDownloadFilterChoosed = isDownloadFilterChoosed;
  }

  public int getNewHighlightColor() {
    return newHighlightColor;
  }

  public DBTag getTagToChangeColor() {
    return tagToChangeColor;
  }

  public boolean isDownloadFilterChoosed() {
    return isDownloadFilterChoosed;
  }
}
