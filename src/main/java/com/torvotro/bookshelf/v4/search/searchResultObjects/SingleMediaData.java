/*
 * Wraps a single-media reply (a success flag and one NgSearchMediaTitleMatch) and converts it into
 * the app's database model objects. Each static converter reads data.getMedia() and builds one
 * part: the core DBMedia row, the author rows, the ebook, the audiobook, the genres or the
 * categories. A caller therefore needs all of them to store a complete item. The ebook and
 * audiobook converters return null when that format is missing, and the list converters return one
 * entry per source element. getJSONObjectFromSingleMediaData instead turns the media into an
 * org.json object through MediaForWishList.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.v4.search.searchResultObjects.wishListClasses.MediaForWishList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SingleMediaData {

    /**
     * Boxed, so it is null when the reply leaves out the key.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("media")
    @Expose
    private NgSearchMediaTitleMatch media;

    /**
     *
     * @return
     *     The success
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     *
     * @param success
     *     The success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     *
     * @return
     *     The media
     */
    public NgSearchMediaTitleMatch getMedia() {
        return media;
    }

    /**
     *
     * @param media
     *     The media
     */
    public void getMedia(NgSearchMediaTitleMatch media) {
        this.media = media;
    }

    /**
     * Get the media data for a book.  This does NOT include Authors, Ebooks, Audiobooks, Genres or Categories.
     * @param data - a SingleMediaData object
     * @return - a DBMedia object representing the media
     */
    public static DBMedia getMediaData(SingleMediaData data){
        // Requires data.getMedia() and its cover to be non-null, since the getter chains below
        // dereference both without checks.
        DBMedia media = new DBMedia();

        media.setBookId(data.getMedia().getBookId());
        media.setCoverGridURL(data.getMedia().getCover().getDetailUrl());
        media.setCoverListURL(data.getMedia().getCover().getThumbnailUrl());
        // The thumbnail URL fills both the list and thumbnail cover slots, so those two always
        // match.
        media.setCoverThumbnailURL(data.getMedia().getCover().getThumbnailUrl());
        media.setCoverURL(data.getMedia().getCover().getFullUrl());
        // A missing description is stored as an empty string, so the DBMedia description is never
        // null.
        if(data.getMedia().getDescription() != null){
            media.setMediaDescription(data.getMedia().getDescription());
        } else {
            media.setMediaDescription("");
        }
        media.setMediaId(data.getMedia().getMediaId());
        media.setTitle(data.getMedia().getTitle());

        return media;
    }

    /**
     * Produces one DBMediaAuthors per author, each tagged with the media id and carrying only
     * first and last names. For example, a title with two authors gives two rows that share one
     * mediaId, and an empty author list gives an empty result.
     */
    public static List<DBMediaAuthors> getMediaAuthorsData(SingleMediaData data){
        List<DBMediaAuthors> list = new ArrayList<>();
        List<NgSearchResultAuthor> authors = data.getMedia().getAuthors();
        for(NgSearchResultAuthor author : authors){
            DBMediaAuthors dbAuthor = new DBMediaAuthors();
            dbAuthor.setMediaId(data.getMedia().getMediaId());
            dbAuthor.setFirstName(author.getFirstName());
            dbAuthor.setLastName(author.getLastName());

            list.add(dbAuthor);
        }

        return list;
    }

    /**
     * Returns null when the media has no ebook, so callers must check before storing. Otherwise it
     * fills a new DBBook from the ebook, its user info and media-level fields.
     */
    public static DBBook getEbookData(SingleMediaData data){

        NgSearchEbook newBook = data.getMedia().getEbook();

        DBBook book = null;

        if(newBook != null){
            book = new DBBook();
            book.setArchived(true);
            // Left blank here; getMediaAuthorsData produces the author names separately.
            book.setAuthor("");
            if(data.getMedia().getDescription() != null) {
                book.setBookDescription(data.getMedia().getDescription());
            } else {
                book.setBookDescription("");
            }
            book.setBookID((int) newBook.getBookId());
            book.setCoverGridURL(data.getMedia().getCover().getDetailUrl());
            book.setCoverListURL(data.getMedia().getCover().getThumbnailUrl());
            book.setCoverURL(data.getMedia().getCover().getFullUrl());
            // Stamps the row with the time of conversion, not with any time taken from the reply.
            book.setCreated(new Date());
            book.setDeleted(false);
            // data.getMedia().getEbook() is the same reference as newBook, so these lines read the
            // same user info, which must be non-null.
            book.setFavorite(data.getMedia().getEbook().getUserInfo().isFavorite());
            book.setFeatured(false);
            book.setInLibrary(data.getMedia().getEbook().getUserInfo().isInLibrary());
            book.setMediaId(data.getMedia().getMediaId());
            book.setPrice(newBook.getPrice());
            book.setProductURL(newBook.getProductUrl());
            book.setSubscribable(newBook.getUserInfo().isSubscribable());
            book.setSku(data.getMedia().getEbook().getSku());
            book.setSubscribed(data.getMedia().getEbook().getUserInfo().isSubscribed());
            book.setPurchased(data.getMedia().getEbook().getUserInfo().isPurchased());
            book.setSample(data.getMedia().getEbook().getUserInfo().isSample());
            book.setSampleAvailable(data.getMedia().getEbook().isSampleAvailable());

            // Plan ids arrive as untyped objects and are stored as their toString() text, one
            // string per id in the original order. An empty source gives an empty list.
            List<String> ids = new ArrayList<>();
            for(Object object : data.getMedia().getEbook().getSubscriptionPlanIds()){
                ids.add(object.toString());
            }

            book.setSubscriptionIds(ids);
            book.setCanBuyNow(newBook.getUserInfo().isCanBuyNow());

        }

        return book;
    }

    /**
     * Mirrors getEbookData for the audiobook. It returns null when there is none, and otherwise
     * builds a DBAudioBook from the price, product URL, SKU and user info flags. It sets no
     * description, cover or creation date.
     */
    public static DBAudioBook getAudioBookData(SingleMediaData data){

        DBAudioBook book = null;

        NgSearchAudioBook newBook = data.getMedia().getAudiobook();
        if(newBook != null) {
            book = new DBAudioBook();
            book.setAuthor("");
            book.setFavorite(newBook.getUserInfo().isFavorite());
            book.setInLibrary(newBook.getUserInfo().isInLibrary());
            book.setMediaId(data.getMedia().getMediaId());
            book.setPrice(newBook.getPrice());
            book.setProductURL(newBook.getProductUrl());
            book.setSubscribed(newBook.getUserInfo().isSubscribed());
            book.setSubscribable(newBook.getUserInfo().isSubscribable());
            book.setSku(data.getMedia().getAudiobook().getSku());
            book.setPurchased(data.getMedia().getAudiobook().getUserInfo().isPurchased());
            book.setSampleAvailable(data.getMedia().getAudiobook().isSampleAvailable());
            book.setSample(data.getMedia().getAudiobook().getUserInfo().isSample());

            List<String> ids = new ArrayList<>();
            // Converts plan ids the same way as for the ebook, keeping each id as its toString()
            // text.
            for (Object object : data.getMedia().getAudiobook().getSubscriptionPlanIds()) {
                ids.add(object.toString());
            }

            book.setSubscriptionIds(ids);
            book.setCanBuyNow(newBook.getUserInfo().isCanBuyNow());

        }

        return book;
    }

    /**
     * Maps each topic to a DBGenre with its description, name and server id. Unlike
     * getCategoriesData, it attaches no media id.
     */
    public static List<DBGenre> getGenresData(SingleMediaData data){
        List<DBGenre> list = new ArrayList<>();

        for(NgSearchMediaTitleMatch.Topic t : data.getMedia().getTopics()){
            DBGenre g = new DBGenre();
            g.setDescription(t.getDescription());
            g.setName(t.getName());
            g.setServerID(t.getId());

            list.add(g);
        }

        return list;
    }

    public static List<DBCategory> getCategoriesData(SingleMediaData data){
        List<DBCategory> list = new ArrayList<>();

        // Each category id is cast to int before storing, and each row carries this item's media
        // id.
        for(Category c : data.getMedia().getCategories()){
            DBCategory dbC = new DBCategory();
            dbC.setCategoryDescription(c.getDescription());
            dbC.setCategoryId((int)c.getId());
            dbC.setMediaId(data.getMedia().getMediaId());
            dbC.setName(c.getName());

            list.add(dbC);
        }

        return list;
    }

    /**
     * Returns a JSONObject representing a Wishlist Item, or null if it could not be built
     * @return - JSONObject representing a single Media item
     */
    public static JSONObject getJSONObjectFromSingleMediaData(SingleMediaData data){

        // Stays null if building or parsing the JSON string fails, and the method then returns
        // that null.
        JSONObject newObj = null;

        try {
            // Reads the media field directly rather than through getMedia, so a null media is
            // passed to MediaForWishList as is.
            String jsonStringNode = MediaForWishList.jsonFromNgSearchMediaTitleMatch(data.media);
            newObj = new JSONObject(jsonStringNode);
        } catch (Exception e){
            e.printStackTrace();
        }

        return newObj;
    }
}
