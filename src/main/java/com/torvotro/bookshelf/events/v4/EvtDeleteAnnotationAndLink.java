package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBLink;

import java.util.List;

/**
 * Sent by AnnotationNavigationAdapter from either the DocumentsStudyToolsFragment or a
 * EBookFragment in order to delete an anotation from an EBookFragment. There are special
 * cases if the annotation being deleted has links associated with it. The other end of the
 * link might be in another book or in the same book as the annotation.
 */

public class EvtDeleteAnnotationAndLink {
  DBAnnotation annotation;
  DBAnnotation otherLinkEndAnnotation;
  List<DBLink> linksPointingToThisAnnotation = null;

  /**
   * Runs the link lookups when the event is built, so the results reflect that moment, not
   * delivery time.
   */
  public EvtDeleteAnnotationAndLink(DBAnnotation annotation) {
    this.annotation = annotation;
    linksPointingToThisAnnotation = DBLink.getLinksThatPointToThisAnnotation(annotation);
    // A null lookup result leaves otherLinkEndAnnotation null as well.
    if (linksPointingToThisAnnotation != null) {
      // Keeps the first link whose annotation still resolves; links with missing annotations are
      // skipped.
      for (DBLink link : linksPointingToThisAnnotation) {
        otherLinkEndAnnotation = DBAnnotation.findAnnotationByID(link.getAnnotationId());
        if (otherLinkEndAnnotation != null) {
          break;
        }
      }
    }
  }

  public DBAnnotation getAnnotation() {
    return annotation;
  }

  /**
   * Looks up each link's annotation again on every call and returns the first from the given book,
   * or null.
   */
  public DBAnnotation getLinkThatPointsToDeletedLinkFromBook(int bookId) {
    if (linksPointingToThisAnnotation != null) {
      for (DBLink link : linksPointingToThisAnnotation) {
        DBAnnotation linkedAnnotation = DBAnnotation.findAnnotationByID(link.getAnnotationId());
        if (linkedAnnotation != null) {
          if (linkedAnnotation.getBookID() == bookId) {
            return linkedAnnotation;
          }
        }
      }
    }
    return null;
  }

  public DBAnnotation getOtherLinkEndAnnotation() {
    return otherLinkEndAnnotation;
  }
}
