/*
 * Turns wish-list JSON into DiscoveryItem objects, taking it either from a server response holding
 * a "media" array or from stored DBWishList rows. All three public entry points send each media
 * object through parseItem. parseItem builds the shared media, authors, topics and categories
 * once, then emits an ebook item, an audiobook item, both or neither, depending on which child
 * objects parse. Each emitted item carries its own copy of the source JSON with the other format's
 * child removed. The helpers log and skip entries that fail to parse, so a bad entry shrinks the
 * result instead of aborting it.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListParser {

    /**
     * Returns null, not an empty list, when root is null or has no "media" array; an empty array
     * yields an empty list instead. Entries that are not objects come back null from optJSONObject
     * and are skipped by parseItem.
     */
    public static List<DiscoveryItem> getItems(JSONObject root) {
        List<DiscoveryItem> items = null;

        if (root != null) {
            JSONArray tiles = root.optJSONArray("media");
            if (tiles != null) {
                items = new ArrayList<>();
                for (int i = 0; i < tiles.length(); i++) {
                    JSONObject json = tiles.optJSONObject(i);
                    parseItem(items, json);
                }
            }
        }

        return items;
    }

    /**
     * Unlike getItems, this always returns a list, and a null input gives an empty one. Each
     * stored row adds zero, one or two items, so the result size need not match tiles.size().
     */
    public static List<DiscoveryItem> getItemsFromDB(List<DBWishList> tiles) {
        List<DiscoveryItem> items = new ArrayList<>();
        if (tiles != null) {
            for (int i = 0; i < tiles.size(); i++) {
                JSONObject json = tiles.get(i).getJson();
                parseItem(items, json);
            }
        }
        return items;
    }

    /**
     * Returns only the first parsed item, so when the stored JSON holds both formats the ebook
     * item wins, because parseItem adds it first. Returns null when neither child object parses.
     */
    public static DiscoveryItem parseSingleItem(DBWishList json) {
        List<DiscoveryItem> discoveryItems = new ArrayList<>();

        parseItem(discoveryItems, json.getJson());

        if (discoveryItems.isEmpty()) {
            return null;
        }
        return discoveryItems.get(0);
    }

    /**
     * Appends to items rather than returning a list, so that one media object can add up to two
     * entries. Media is built first because the author and category helpers need its media id.
     */
    private static void parseItem(List<DiscoveryItem> items, JSONObject json) {
        if (json != null) {
            DBMedia media = DBMedia.newFromMediaJson(json);
            List<DBMediaAuthors> authors = getMediaAuthors(json, media);
            List<DBGenre> genres = getGenres(json);
            List<DBCategory> categories = getCategories(json, media);
            // Starts empty so that if the copy below fails, the item still gets a non-null, empty
            // JSON object.
            JSONObject oriJson = new JSONObject();

            DBBook ebook = getEbook(json, media, authors);
            if (ebook != null) {
                try {
                    // Copying through toString keeps the removal of "audiobook" from touching the
                    // caller's json, which the audiobook branch below still reads.
                    oriJson = new JSONObject(json.toString());
                    oriJson.remove("audiobook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The sixth argument is false here and true in the audiobook branch.
                items.add(new DiscoveryItem(media,
                                            authors,
                                            ebook,
                                            ebook.isArchived(),
                                            ebook.isFavorite(),
                                            false,
                                            ebook.isSubscribable(),
                                            -1,
                                            genres,
                                            categories,
                                            ebook.isInLibrary(),
                                            ebook.getSku(),
                                            oriJson,
                                            ebook.isPurchased(),
                                            ebook.isSample(),
                                            ebook.isSampleAvailable(),
                                            ebook.getPrice(),
                                            ebook.canBuyNow()));
            }

            DBAudioBook audioBook = getAudioBook(json, media, authors);
            // Reset so that a failed copy below never leaves the audiobook item holding the
            // ebook's copy.
            oriJson = new JSONObject();
            if (audioBook != null) {
                try {
                    oriJson = new JSONObject(json.toString());
                    oriJson.remove("ebook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Archived state comes from a static lookup by media id, not from the audiobook
                // object as in the ebook branch.
                items.add(new DiscoveryItem(media,
                                            authors,
                                            audioBook,
                                            DBAudioBook.isArchived(media.getMediaId()),
                                            audioBook.isFavorite(),
                                            true,
                                            audioBook.isSubscribable(),
                                            -1,
                                            genres,
                                            categories,
                                            audioBook.isInLibrary(),
                                            audioBook.getSku(),
                                            oriJson,
                                            audioBook.isPurchased(),
                                            audioBook.isSample(),
                                            audioBook.isSampleAvailable(),
                                            audioBook.getPrice(),
                                            audioBook.canBuyNow()));
            }
        }
    }

    /**
     * Any exception while building, including one from joining the author names, is logged and
     * turned into null, and parseItem then adds no audiobook item.
     */
    private static DBAudioBook getAudioBook(JSONObject json, DBMedia media, List<DBMediaAuthors> authors) {
        JSONObject child = json.optJSONObject("audiobook");
        try {
            if (child != null) {
                return DBAudioBook.newFromMediaJson(media, child, DBMediaAuthors.getCommaSeparatedAuthors(authors));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first author's names are passed separately; with no authors both are empty strings. A
     * failure in DBBook.newFromMediaJson yields null, so no ebook item is added.
     */
    private static DBBook getEbook(JSONObject json, DBMedia media, List<DBMediaAuthors> authors) {

        JSONObject child = json.optJSONObject("ebook");
        if (child != null) {
            String authorFirst = "";
            String authorLast = "";
            if (authors.size() > 0) {
                authorFirst = authors.get(0).getFirstName();
                authorLast = authors.get(0).getLastName();
            }
            try {
                return DBBook.newFromMediaJson(child,
                                               media.getMediaId(),
                                               media.getTitle(),
                                               DBMediaAuthors.getCommaSeparatedAuthors(authors),
                                               media.getMediaDescription(),
                                               media.getCoverThumbnailURL(),
                                               media.getCoverURL(),
                                               authorFirst,
                                               authorLast);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the "categories" array. An entry that is not a JSON object throws JSONException and is
     * skipped, so three entries with one bad one give two categories. A missing array gives an
     * empty list.
     */
    private static List<DBCategory> getCategories(JSONObject json, DBMedia media) {
        List<DBCategory> categories = new ArrayList<>();

        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    DBCategory child = DBCategory.newCategoryFromJSON(array.getJSONObject(i), media.getMediaId());
                    categories.add(child);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return categories;
    }

    /**
     * Genres come from the "topics" key, and bad entries are skipped the same way as in
     * getCategories.
     */
    private static List<DBGenre> getGenres(JSONObject json) {
        List<DBGenre> genres = new ArrayList<>();

        JSONArray array = json.optJSONArray("topics");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    DBGenre child = DBGenre.newFromGenreJSON(array.getJSONObject(i));
                    genres.add(child);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return genres;
    }

    /**
     * Catches any Exception, not just JSONException, so a failure inside DBMediaAuthors
     * construction also just drops that author. Array order is kept, which matters because
     * getEbook reads the first author.
     */
    private static List<DBMediaAuthors> getMediaAuthors(JSONObject root, DBMedia media) {
        List<DBMediaAuthors> authors = new ArrayList<>();

        JSONArray array = root.optJSONArray("authors");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    DBMediaAuthors child = DBMediaAuthors.newFromMediaAuthorJason(array.getJSONObject(i),
                                                                                  media.getMediaId());
                    authors.add(child);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return authors;
    }
}
