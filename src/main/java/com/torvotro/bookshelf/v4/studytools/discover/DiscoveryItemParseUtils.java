/*
 * Turns one media JSON object from discovery into DiscoveryItem entries, one for the ebook and one
 * for the audiobook, for whichever formats the JSON contains. getDiscoveryItemsForMediaJSON parses
 * the shared media, authors, genres and categories once. It then builds each format through
 * getEbook and getAudioBook, which overlay state from a matching local library copy. Parse
 * failures are printed and skipped: a bad array entry is dropped, and a format whose object cannot
 * be built yields no item. The result holds 0, 1 or 2 items, with the ebook first.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryItemParseUtils {

    /**
     *
     * @param mediaJSON - the json representing the media item
     * @param media - the media object for the json
     * @param mediaAuthors - the list of authors for the media object
     */
    public static DBAudioBook getAudioBook(JSONObject mediaJSON, DBMedia media, List<DBMediaAuthors> mediaAuthors){
        // Stays null when there is no "audiobook" object or when building it throws.
        DBAudioBook audioBook = null;
        JSONObject audioJSON = mediaJSON.optJSONObject("audiobook");
        if(audioJSON != null) {
            try {
                // Authors are passed as one comma-separated string rather than as the list.
                audioBook = DBAudioBook.newFromMediaJson(media, audioJSON, DBMediaAuthors.getCommaSeparatedAuthors(mediaAuthors));
                //check to see if the book exists in the library
                DBAudioBook libraryBook = DBAudioBook.findBookByMediaID(audioBook.getMediaId());
                // The local library copy's favorite, in-library and purchased flags replace those
                // parsed from JSON; the archived flag is not copied for audiobooks.
                if(libraryBook != null){
                    audioBook.setFavorite(libraryBook.isFavorite());
                    audioBook.setInLibrary(libraryBook.isInLibrary());
                    audioBook.setPurchased(libraryBook.isPurchased());
                }
            } catch (Exception e) {
                // If the lookup throws after the audiobook was built, the audiobook is still
                // returned, just without the library flags.
                e.printStackTrace();
            }
        }
        return audioBook;
    }

    /**
     *
     * @param mediaJSON - the json representing the media item
     * @param media - the media object for the json
     * @param mediaAuthors - the list of authors for the media object
     */
    public static DBBook getEbook(JSONObject mediaJSON, DBMedia media, List<DBMediaAuthors> mediaAuthors){
        DBBook ebook = null;
        JSONObject ebookJSON = mediaJSON.optJSONObject("ebook");
        if(ebookJSON != null) {
            // With an empty author list, both first-author names fall back to empty strings.
            String firstAuthorFirstname = mediaAuthors.size() > 0 ? mediaAuthors.get(0).getFirstName() : "";
            String firstAuthorLastname = mediaAuthors.size() > 0 ? mediaAuthors.get(0).getLastName() : "";
            try {
                ebook = DBBook.newFromMediaJson(ebookJSON, media.getMediaId(), media.getTitle(), DBMediaAuthors.getCommaSeparatedAuthors(mediaAuthors), media.getMediaDescription(),
                        media.getCoverThumbnailURL(),
                        media.getCoverURL(),
                        firstAuthorFirstname,
                        firstAuthorLastname);
                //check to see if the book exists in the library
                DBBook libraryBook = DBBook.findBookByBookID(ebook.getBookID());
                // Unlike the audiobook, the ebook also takes its archived flag from the library
                // copy.
                if(libraryBook != null){
                    ebook.setFavorite(libraryBook.isFavorite());
                    ebook.setInLibrary(libraryBook.isInLibrary());
                    ebook.setPurchased(libraryBook.isPurchased());
                    ebook.setArchived(libraryBook.isArchived());
                }
            } catch (Exception e) {
                // As with the audiobook, a failure after the ebook is built still returns it,
                // without the library overlay.
                e.printStackTrace();
            }
        }
        return ebook;
    }

    /**
     * Parse the categories out of the mediaJSON object
     */
    public static List<DBCategory> getCategories(JSONObject mediaJSON, DBMedia media){
        List<DBCategory> categories = new ArrayList<>();
        // optJSONArray gives null when the key is missing or not an array, which yields an empty
        // list.
        JSONArray categoryJSONArray = mediaJSON.optJSONArray("categories");
        if(categoryJSONArray != null){
            for (int i = 0; i < categoryJSONArray.length(); i++) {
                try {
                    // A non-object element throws here, and only that entry is skipped; for
                    // example, [obj, "x", obj] gives two categories.
                    JSONObject categoryJSONObject = categoryJSONArray.getJSONObject(i);
                    DBCategory category = DBCategory.newCategoryFromJSON(categoryJSONObject, media.getMediaId());
                    categories.add(category);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return categories;
    }

    /**
     * Parse the topics/genre from the mediaJSON object
     */
    public static List<DBGenre> getGenres(JSONObject mediaJSON){
        List<DBGenre> genres = new ArrayList<>();
        // Genres are read from the "topics" key.
        JSONArray topicJSONArray = mediaJSON.optJSONArray("topics");
        if(topicJSONArray != null){
            for (int i = 0; i < topicJSONArray.length(); i++) {
                try {
                    JSONObject genreJSONObject = topicJSONArray.getJSONObject(i);
                    DBGenre genre = DBGenre.newFromGenreJSON(genreJSONObject);
                    genres.add(genre);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return genres;
    }

    /**
     * Parse the media authors into a list
     */
    public static List<DBMediaAuthors> getMediaAuthors(JSONObject mediaJSON, DBMedia media){
        List<DBMediaAuthors> mediaAuthors = new ArrayList<>();
        JSONArray authorsJSONArray = mediaJSON.optJSONArray("authors");
        if(authorsJSONArray != null){
            for (int i = 0; i < authorsJSONArray.length(); i++) {
                try {
                    JSONObject authorJSONObject = authorsJSONArray.getJSONObject(i);
                    // This loop catches any Exception, not just JSONException, so an author entry
                    // that fails in DBMediaAuthors is also skipped.
                    DBMediaAuthors authors = DBMediaAuthors.newFromMediaAuthorJason(authorJSONObject, media.getMediaId());
                    mediaAuthors.add(authors);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaAuthors;
    }

    /**
     * Retrieve the list of Discovery item objects for the media JSON object
     * @param mediaJSONObject - the media json object to parse data from
     */
    public static List<DiscoveryItem> getDiscoveryItemsForMediaJSON(JSONObject mediaJSONObject){
        List<DiscoveryItem> discoveryItemList = new ArrayList<>();
        // A null input gives an empty list.
        if(mediaJSONObject != null){

            DBMedia media  = DBMedia.newFromMediaJson(mediaJSONObject);
            List<DBMediaAuthors> mediaAuthors = getMediaAuthors(mediaJSONObject, media);
            List<DBGenre> genres = getGenres(mediaJSONObject);
            List<DBCategory> categories = getCategories(mediaJSONObject, media);

            // These empty objects stay in place only if copying the media JSON fails, in which
            // case the item gets an empty JSON.
            JSONObject audioBookJSONObject = new JSONObject();
            JSONObject ebookJSONObject = new JSONObject();

            DBBook ebook = getEbook(mediaJSONObject, media, mediaAuthors);
            if(ebook != null){

                try {
                    // Round-tripping through a string makes a separate copy, so removing
                    // "audiobook" leaves mediaJSONObject intact for the audiobook copy below.
                    ebookJSONObject = new JSONObject(mediaJSONObject.toString());
                    ebookJSONObject.remove("audiobook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The ebook item is marked as not an audiobook, and subscriptionOption is set to
                // -1.
                DiscoveryItem discoveryItem = new DiscoveryItem(media, mediaAuthors, ebook, ebook.isArchived(), ebook.isFavorite(), false, ebook.isSubscribable(), -1, genres, categories, ebook.isInLibrary(), ebook.getSku(), ebookJSONObject, ebook.isPurchased(), ebook.isSample(), ebook.isSampleAvailable(), ebook.getPrice(), ebook.canBuyNow());
                discoveryItemList.add(discoveryItem);
            }

            DBAudioBook audioBook = getAudioBook(mediaJSONObject, media, mediaAuthors);
            if(audioBook != null){
                try {
                    audioBookJSONObject = new JSONObject(mediaJSONObject.toString());
                    // Each item's JSON keeps only its own format's key, so an ebook-only or
                    // audiobook-only view of the same media is stored.
                    audioBookJSONObject.remove("ebook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The archived flag comes from a lookup by media ID, because getAudioBook does not
                // copy it from the library.
                DiscoveryItem discoveryItem = new DiscoveryItem(media, mediaAuthors, audioBook, DBAudioBook.isArchived(media.getMediaId()), audioBook.isFavorite(), true, audioBook.isSubscribable(), -1, genres, categories, audioBook.isInLibrary(), audioBook.getSku(), audioBookJSONObject, audioBook.isPurchased(), audioBook.isSample(), audioBook.isSampleAvailable(), audioBook.getPrice(), audioBook.canBuyNow());
                discoveryItemList.add(discoveryItem);
            }
        }
        return discoveryItemList;
    }
}
