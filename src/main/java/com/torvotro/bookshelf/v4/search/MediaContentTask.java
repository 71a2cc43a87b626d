/*
 * Runs a server content search on a background thread and, when asked, turns the first content
 * match into a discovery item that opens a book info screen. onPreExecute shows a loading dialog.
 * doInBackground makes sure a server session hash exists, logging in with the stored email and
 * password if not, and then posts the search. The search callback parses the JSON into
 * serverContentSearchResult and may build discoveryItemForMediaInfo. onPostExecute dismisses the
 * dialog and, if that item exists, posts an open-screen event and logs analytics; the two fields
 * written by the callback are the state shared between these steps.
 */
package com.torvotro.bookshelf.v4.search;

import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.searchResultObjects.Category;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchEbook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchResultAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgServerSearchResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.wishListClasses.MediaForWishList;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MediaContentTask extends AsyncTask<Void,Void,NgServerSearchResult> {
    private String searchPhrase;
    private String searchMainCategory;
    private String paragraphId;
    /**
     * When true, the search callback builds discoveryItemForMediaInfo from the first match, which
     * in turn makes onPostExecute open the info screen; when false the task only fills
     * serverContentSearchResult.
     */
    private boolean isRequestFromContentResult = false;
    /**
     * Written by the search callback from the parsed JSON, and also the value doInBackground
     * returns; it stays null until that callback has run.
     */
    public NgServerSearchResult serverContentSearchResult;

    /**
     * Non-null only after a content-result request whose callback finished; onPostExecute uses
     * this null check to decide whether to open the info screen.
     */
    private DiscoveryItem discoveryItemForMediaInfo;
    /**
     * Held weakly so a pending task does not keep the dialog host alive; each use reads it again
     * and skips the dialog when it has been collected.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    public MediaContentTask(String searchPhrase, String searchMainCategory, String paragraphId, boolean isRequestFromContentResult, LoadWithProgressDialogInterface dialogWeakReference) {
        this.searchPhrase = searchPhrase;
        this.searchMainCategory = searchMainCategory;
        this.paragraphId = paragraphId;
        this.isRequestFromContentResult = isRequestFromContentResult;
        this.dialogWeakReference = new WeakReference<>(dialogWeakReference);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read the weak reference once into a local so the null check and the call act on the same
        // object.
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if (dialog != null) {
            dialog.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected NgServerSearchResult doInBackground(Void[] objects) {
        try {
            // A null hash means there is no session yet, so the search waits for login; the
            // Runnable searches only if login produced a hash, and otherwise broadcasts
            // EvtCancelAllSearchTasks instead of searching.
            if(Server.getInstance().getHash() == null){
                //If we don't have a hash, make sure we're logged in before we search
                Server.getInstance().login(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword(), new Runnable() {
                    @Override
                    public void run() {
                        if(Server.getInstance().getHash() != null){
                            performMediaContentSearch(searchPhrase);
                        }
                        else{
                            //cancel the event
                            EventBus.getDefault().post(new EvtCancelAllSearchTasks());
                        }
                    }
                }, false, false);
            }
            else{
                performMediaContentSearch(searchPhrase);
            }
        } catch (Exception ex) {
            // Exceptions from login or the request are printed and swallowed, so the task still
            // completes and onPostExecute runs with whatever the fields hold.
            ex.printStackTrace();
        }
        // Returns the field as it stands when the calls above return, which is null unless the
        // search callback has already run by then.
        return serverContentSearchResult;
    }

    private void performMediaContentSearch(String getSearchPhrase){
        // Request shape: the phrase, the main category as content set, no include or exclude SKU
        // lists, no grouping, the device language lower-cased (a French locale gives "fr"), size
        // 50, and the paragraph id.
        NgSearchObjectV4 ngSearchObjectV4 = new NgSearchObjectV4(getSearchPhrase, searchMainCategory, null, null, null, Locale.getDefault().getLanguage().toLowerCase(), 50, paragraphId);
        Server.getInstance().postNGMediaContentSearchAPIv4(ngSearchObjectV4, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A new Gson instance maps the raw response string onto NgServerSearchResult,
                // replacing any earlier result.
                serverContentSearchResult = new Gson().fromJson(value, NgServerSearchResult.class);
                if(isRequestFromContentResult){
                    // Only the first media content match is used, so when there are several the
                    // info screen shows the top one.
                    discoveryItemForMediaInfo = generateDiscoveryItemFromMediaContent(serverContentSearchResult.getMediaContentMatches().get(0));
                }
            }
        });
    }

    @Override
    protected void onPostExecute(NgServerSearchResult ngServerSearchResult) {
        super.onPostExecute(ngServerSearchResult);

        // The dialog is dismissed first so it closes whether or not an info screen is opened.
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if (dialog != null) {
            dialog.dismissLoadingDataDialog();
        }

        if(discoveryItemForMediaInfo != null){
            EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItemForMediaInfo));
            // Analytics records the screen name "SearchView" together with the media of the item
            // just opened.
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView", discoveryItemForMediaInfo.getMedia(), true);
        }
    }

    /**
     * Copies one content match into local data-model objects (media, authors, book, genres,
     * categories) plus wish-list JSON, and wraps them all in a DiscoveryItem; nothing is saved
     * here.
     */
    private DiscoveryItem generateDiscoveryItemFromMediaContent(NgSearchMediaContentMatches mediaContentMatch) {
        DBMedia tmpMedia = new DBMedia();
        tmpMedia.setBookId((int) mediaContentMatch.getBookId());
        // The grid cover takes the detail URL, while the list and thumbnail covers share the
        // thumbnail URL; the book below repeats this mapping.
        tmpMedia.setCoverGridURL(mediaContentMatch.getCover().getDetailUrl());
        tmpMedia.setCoverListURL(mediaContentMatch.getCover().getThumbnailUrl());
        tmpMedia.setCoverThumbnailURL(mediaContentMatch.getCover().getThumbnailUrl());
        tmpMedia.setCoverURL(mediaContentMatch.getCover().getFullUrl());
        // Description priority: the first text match's content, decorated for the info screen,
        // then the match description, then an empty string, so the media description is never
        // null.
        if(mediaContentMatch.getMatches() != null && !mediaContentMatch.getMatches().isEmpty()){
            tmpMedia.setMediaDescription(Utils.decorateContentForInfoScreen(mediaContentMatch.getMatches().get(0).getContent()));
        }
        else if(mediaContentMatch.getDescription() != null){
            tmpMedia.setMediaDescription(mediaContentMatch.getDescription());
        }
        else{
            tmpMedia.setMediaDescription("");
        }

        tmpMedia.setMediaId((int) mediaContentMatch.getMediaId());
        tmpMedia.setTitle(mediaContentMatch.getTitle());

        ArrayList<DBMediaAuthors> tmpAuthorsList = new ArrayList<DBMediaAuthors>();
        DBMediaAuthors tmpAuthors;
        // Each author becomes a DBMediaAuthors tied to this match's media id.
        for (NgSearchResultAuthor author : mediaContentMatch.getAuthors()) {
            tmpAuthors = new DBMediaAuthors();
            tmpAuthors.setMediaId((int) mediaContentMatch.getMediaId());
            tmpAuthors.setFirstName(author.getFirstName());
            tmpAuthors.setLastName(author.getLastName());
            tmpAuthorsList.add(tmpAuthors);
        }

        // ab is the ebook part of the match; its price, product URL, SKU, sample flags and
        // user-info flags (favorite, in library, subscribable, subscribed, purchased, sample) fill
        // the book.
        final NgSearchEbook ab = mediaContentMatch.getEbook();
        DBBook book = new DBBook();
        // These are fixed values rather than values taken from the match: archived, not deleted,
        // not featured, an empty author string, and a creation date of now.
        book.setArchived(true);
        book.setAuthor("");
        if(mediaContentMatch.getDescription() != null){
            book.setBookDescription(mediaContentMatch.getDescription());
        }
        else{
            book.setBookDescription("");
        }
        book.setBookID((int) ab.getBookId());
        book.setCoverGridURL(mediaContentMatch.getCover().getDetailUrl());
        book.setCoverListURL(mediaContentMatch.getCover().getThumbnailUrl());
        book.setCoverURL(mediaContentMatch.getCover().getFullUrl());
        book.setCreated(new Date());
        book.setDeleted(false);
        book.setFavorite(mediaContentMatch.getEbook().getUserInfo().isFavorite());
        book.setFeatured(false);
        book.setInLibrary(mediaContentMatch.getEbook().getUserInfo().isInLibrary());
        book.setMediaId((int) mediaContentMatch.getMediaId());
        book.setPrice(ab.getPrice());
        book.setProductURL(ab.getProductUrl());
        book.setSubscribable(ab.getUserInfo().isSubscribable());
        book.setSku(mediaContentMatch.getEbook().getSku());
        book.setSubscribed(mediaContentMatch.getEbook().getUserInfo().isSubscribed());
        book.setPurchased(mediaContentMatch.getEbook().getUserInfo().isPurchased());
        book.setSample(mediaContentMatch.getEbook().getUserInfo().isSample());
        book.setSampleAvailable(mediaContentMatch.getEbook().isSampleAvailable());
        List<String> subscriptionIds = new ArrayList<String>();
        // Plan ids come in as untyped objects, and each is stored as its toString() form.
        for(Object id: mediaContentMatch.getEbook().getSubscriptionPlanIds()){
            subscriptionIds.add(id.toString());
        }
        book.setSubscriptionIds(subscriptionIds);

        ArrayList<DBGenre> genreList = new ArrayList<DBGenre>();
        DBGenre tmpGenre;
        LinkedTreeMap genreHashMap;
        // Topics arrive as untyped Gson maps, so each field is read by its key and turned into a
        // string.
        for (Object genre : mediaContentMatch.getTopics()) {
            tmpGenre = new DBGenre();
            genreHashMap = (LinkedTreeMap) genre;
            tmpGenre.setDescription(genreHashMap.get("description").toString());
            tmpGenre.setName(genreHashMap.get("name").toString());
            // Gson stores untyped JSON numbers as Double, so an id of 12 reads back as "12.0";
            // parsing that as a float and casting gives 12.
            tmpGenre.setServerID((int) Float.parseFloat(genreHashMap.get("id").toString()));
            genreList.add(tmpGenre);
        }

        ArrayList<DBCategory> categories = new ArrayList<DBCategory>();
        DBCategory category;
        for (Category cat : mediaContentMatch.getCategories()) {
            category = new DBCategory();
            category.setCategoryDescription(cat.getDescription());
            category.setCategoryId((int) cat.getId());
            category.setMediaId((int) mediaContentMatch.getMediaId());
            category.setName(cat.getName());
            categories.add(category);
        }

        // If building or reparsing the wish-list JSON fails, the exception is printed and
        // jsonOfObjectForWishList stays null, so the item is still built without it.
        JSONObject jsonOfObjectForWishList = null;
        String jsonMediaObject = "";
        try {
            jsonMediaObject = MediaForWishList.jsonFromNgSearchMediaContentMatches(mediaContentMatch);
            jsonOfObjectForWishList = new JSONObject(jsonMediaObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The flag arguments are read back from the book just filled, so the item and its book
        // agree.
        DiscoveryItem tmpDiscoveryItem = new DiscoveryItem(tmpMedia,
                tmpAuthorsList,
                book,
                book.isArchived(),
                book.isFavorite(),
                false,
                book.isSubscribable(),
                -1,
                genreList,
                categories,
                book.isInLibrary(),
                book.getSku(),
                jsonOfObjectForWishList,
                book.isPurchased(),
                book.isSample(),
                book.isSampleAvailable(),
                book.getPrice(),
                book.canBuyNow());

        return tmpDiscoveryItem;
    }
}
