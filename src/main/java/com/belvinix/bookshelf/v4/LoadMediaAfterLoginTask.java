/*
 * Loads one media item from the server in the background and turns it into a DiscoveryItem for
 * either its ebook or its audiobook form. The JSON is parsed into the media record, authors,
 * genres and categories, and then the format chosen by isEbook is extracted. On the main thread, a
 * non-null result is posted as EvtOpenDiscoveryBookInfoScreen. A missing server response or an
 * unparsable format posts nothing.
 */
package com.belvinix.bookshelf.v4;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreen;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItemParseUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class LoadMediaAfterLoginTask extends AsyncTask<Void, Void, DiscoveryItem> {
  private String mediaIdToLoad;
  /**
   * Selects which format is extracted and whose sibling key is dropped from the stored JSON.
   */
  private boolean isEbook;

  LoadMediaAfterLoginTask(String mediaIdToLoad, boolean isEbook) {
    this.mediaIdToLoad = mediaIdToLoad;
    this.isEbook = isEbook;
  }

  @Override
  protected DiscoveryItem doInBackground(Void... voids) {
    //Load the item to show details using server
    JSONObject jsonObject =
            Server.getInstance().loadSingleMediaItem(mediaIdToLoad, isEbook);

    // A null server response skips all parsing, and the task returns null.
    if(jsonObject != null) {
      DBMedia item = DBMedia.newFromMediaJson(jsonObject);
      List<DBMediaAuthors> authors = DiscoveryItemParseUtils.getMediaAuthors(jsonObject, item);
      List<DBGenre> genres = DiscoveryItemParseUtils.getGenres(jsonObject);
      List<DBCategory> category = DiscoveryItemParseUtils.getCategories(jsonObject, item);

      if(isEbook) {
        DBBook book = DiscoveryItemParseUtils.getEbook(jsonObject, item, authors);
        if(book != null) {
          JSONObject json = new JSONObject();
          try {
            // The JSON is copied before "audiobook" is removed, so the server's object stays
            // unchanged. If the copy fails, the DiscoveryItem gets an empty object.
            json = new JSONObject(jsonObject.toString());
            json.remove("audiobook");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          //We found it, we can build the discovery item
          DiscoveryItem discoveryItem = new DiscoveryItem(item, authors, book,
                  book.isArchived(), book.isFavorite(), false, book.isSubscribable(), -1, genres,
                  category, book.isInLibrary(), book.getSku(), json, book.isPurchased(),
                  book.isSample(), book.isSampleAvailable(), book.getPrice(),
                  book.canBuyNow());
          return discoveryItem;
        }
      } else {
        //audio book
        DBAudioBook audioBook = DiscoveryItemParseUtils.getAudioBook(jsonObject, item, authors);
        if(audioBook != null) {
          JSONObject json = new JSONObject();
          try {
            json = new JSONObject(jsonObject.toString());
            json.remove("ebook");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          //We found it, we can build the discovery item
          DiscoveryItem discoveryItem = new DiscoveryItem(item, authors, audioBook,
                  DBAudioBook.isArchived(item.getMediaId()), audioBook.isFavorite(),
                  true, audioBook.isSubscribable(), -1, genres, category, audioBook.isInLibrary(),
                  audioBook.getSku(), json, audioBook.isPurchased(), audioBook.isSample(),
                  audioBook.isSampleAvailable(), audioBook.getPrice(), audioBook.canBuyNow());
          return discoveryItem;
        }
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(DiscoveryItem discoveryItem) {
    super.onPostExecute(discoveryItem);
    //We found it, now load the item
    if(discoveryItem != null) {
      // Nothing is posted for a null result, so a failed load shows no screen.
      EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreen(discoveryItem));
    }
  }
}
