/*
 * Takes ebook and audiobook media ids off every collection that is not deleted, in the background.
 * Each collection's two id lists are edited in place. Only collections that actually lost an id
 * are marked EDIT for sync and saved.
 */
package com.belvinix.bookshelf.v4;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;

import java.util.ArrayList;
import java.util.List;

class RemoveBooksFromCollectionsTask extends AsyncTask<Void, Void, Void> {
  private List<Integer> ebooksMediaIds;
  private List<Integer> audioBooksMediaIds;

  RemoveBooksFromCollectionsTask(List<Integer> ebooksMediaIds, List<Integer> audioBooksMediaIds) {
    this.ebooksMediaIds = ebooksMediaIds;
    this.audioBooksMediaIds = audioBooksMediaIds;
    //Prevent nullpointer if one list is null
    if(this.ebooksMediaIds == null) this.ebooksMediaIds = new ArrayList<>();
    // A null argument becomes an empty list, so callers may pass only one kind of id.
    if(this.audioBooksMediaIds == null) this.audioBooksMediaIds = new ArrayList<>();
  }

  @Override
  protected Void doInBackground(Void... voids) {
    //Lets remove the books from all the collections that aren't deleted
    for (DBMediaCollection collection: DBMediaCollection.getAllCollectionsWithBookListsWithoutDeleted()) {
      boolean bBookRemoved = false;
      for (Integer bookMediaId: ebooksMediaIds) {
        // The Integer is boxed, so List.remove(Object) runs and removes by value, not by index; it
        // returns true only if the id was present.
        if(collection.getBookMediaIds().remove(bookMediaId)) {
          bBookRemoved = true;
        }
      }

      for (Integer audiobookMediaId: audioBooksMediaIds) {
        if(collection.getAudiobookMediaIds().remove(audiobookMediaId)) {
          bBookRemoved = true;
        }
      }

      //Lets now update if books where removed
      if(bBookRemoved) {
        try {
          collection.setMetadataUpdated(GenericSyncStatusCode.EDIT);
          collection.update();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }
}
