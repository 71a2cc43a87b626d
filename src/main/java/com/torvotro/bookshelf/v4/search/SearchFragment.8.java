package com.torvotro.bookshelf.v4.search;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.EvtNetworkStatusChanged;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.events.v4.EvtSearchSuggestionResultsV4;
import com.torvotro.bookshelf.events.v4.EvtSendScripturesLinkFromSearch;
import com.torvotro.bookshelf.events.v4.EvtServerSearchIsEmpty;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.search.searchResultObjects.Category;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchAudioBook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchEbook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaTitleMatch;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchResultAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.wishListClasses.MediaForWishList;
import com.torvotro.bookshelf.v4.search.suggestionListAdapters.SuggestionReferenceListAdapter;
import com.torvotro.bookshelf.v4.search.suggestionListAdapters.SuggestionServerListAdapter;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.R;
import com.google.gson.internal.LinkedTreeMap;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private RelativeLayout rlRecentSearchLayout, rlSuggestionLayout;
    private LinearLayout llReferencesSuggestionLayout, llAuthorsSuggestionLayout, llTitlesSuggestionLayout,
            llTopicsSuggestionLayout;
    private PopupListView lvReferenceSuggestion, lvAuthorsSuggestion, lvTitlesSuggestion;

    private View searchScriptureViewResults;
    private PopupListView lvReferenceResult;

    private InputMethodManager imm;

    private RelativeLayout progressDialogLayout;
    private ProgressBar progressBar;
    private TextView progressDialogText;
    private TextView  tvCancelButton;

    /**
     * A null event, or a visible progress overlay, hides the suggestions and shows recent searches
     * instead. This also covers the period while the not-found message is on screen.
     */
    private void showSuggestionResults(EvtSearchSuggestionResultsV4 evt){
        if(evt== null || progressDialogLayout.getVisibility()==View.VISIBLE)
        {
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
            return;
        }

        //Reference Layout
        if(evt.getReferenseSuggestionList() != null && evt.getReferenseSuggestionList().size() > 0) {
            llReferencesSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedReferences(evt.getReferenseSuggestionList());
        }else{
            llReferencesSuggestionLayout.setVisibility(View.GONE);
        }

        if(evt.getAuthorsSuggestionList() != null && evt.getAuthorsSuggestionList().size() > 0){
            llAuthorsSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedAuthors(evt.getAuthorsSuggestionList());
        }else{
            llAuthorsSuggestionLayout.setVisibility(View.GONE);
        }

        if(evt.getTitlesSuggestionList() != null && evt.getTitlesSuggestionList().size() > 0){
            llTitlesSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedTitles(evt.getTitlesSuggestionList());
        }else{
            llTitlesSuggestionLayout.setVisibility(View.GONE);
        }

        //if no suggestion is found then show recent search layout
        if(llReferencesSuggestionLayout.getVisibility()!= View.VISIBLE
                && llAuthorsSuggestionLayout.getVisibility()!= View.VISIBLE
                && llTitlesSuggestionLayout.getVisibility()!= View.VISIBLE
                && llTopicsSuggestionLayout.getVisibility()!= View.VISIBLE){
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout,rlRecentSearchLayout);
        }else{
            switchBetweenRecentSearchViewAndSuggestionView(rlRecentSearchLayout,rlSuggestionLayout);
        }

    }

    /**
     * Scripture results use the same reference adapter as the suggestions, but with the flag set
     * to true. An empty or null list hides the result view.
     */
    private void showScripturesResult(EvtSendScripturesLinkFromSearch evt){
        if(evt.getReferenseSuggestionList() != null && evt.getReferenseSuggestionList().size() > 0) {
            SuggestionReferenceListAdapter refenrenceAdapter = new SuggestionReferenceListAdapter(getActivity(), R.layout.suggestion_item_layout,
                    evt.getReferenseSuggestionList(),true);

            lvReferenceResult.setAdapter(refenrenceAdapter);
            refenrenceAdapter.notifyDataSetChanged();
            searchScriptureViewResults.setVisibility(View.VISIBLE);
        }else{
            searchScriptureViewResults.setVisibility(View.GONE);
        }
    }

    private void setSuggestedReferences(List<Map.Entry<String, SuggestionData>> evt){
        SuggestionReferenceListAdapter refenrenceAdapter = new SuggestionReferenceListAdapter(getActivity(), R.layout.suggestion_item_layout, evt,false);
        lvReferenceSuggestion.setAdapter(refenrenceAdapter);
        refenrenceAdapter.notifyDataSetChanged();
    }

    private void setSuggestedAuthors(List<String> evt){
        SuggestionServerListAdapter adapter = new SuggestionServerListAdapter(getActivity(),R.layout.suggestion_item_layout,evt);
        lvAuthorsSuggestion.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setSuggestedTitles(List<String> evt){
        SuggestionServerListAdapter adapter = new SuggestionServerListAdapter(getActivity(),R.layout.suggestion_item_layout,evt);
        lvTitlesSuggestion.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * The first argument is hidden and the second is shown. Swapping them reverses which view is
     * on screen.
     */
    private void switchBetweenRecentSearchViewAndSuggestionView(View hiddenView, View visibleView){
        hiddenView.setVisibility(View.GONE);
        visibleView.setVisibility(View.VISIBLE);
    }


    /**
     * With no focused view, the soft input is toggled for the window. Otherwise it is shown for
     * the focused view.
     */
    private void showKeyboard(){
        if(getActivity()!=null)
        {
            if (getActivity().getCurrentFocus() == null) {
                imm.toggleSoftInput(2, 1);
            } else {
                imm.showSoftInput(getActivity().getCurrentFocus(), 0);
            }
        }
    }
    /**
     * Hides the keyboard after 300 ms. new Handler() binds to the calling thread's looper, so this
     * must be called from a thread that has one, such as the main thread. The activity is checked
     * again inside run because the fragment may be detached during the delay.
     */
    private void hideKeyboard(){
        Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null)
                {
                    if (getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
        },300);
    }


    // Refresh the filter icon when connectivity changes
    public void onEventMainThread(EvtNetworkStatusChanged event) {
        showOrHideFilterPopupIcon();
    }

    /**
     * Opens the info screen for a media item picked in search, looking it up in this order: the
     * local database when there is no server result, then server title matches, then titles from
     * the author search, then server content matches, and finally the local info screen. Matching
     * depends on mediaType: DBMedia.class compares mediaId with the media id, DBBook.class
     * compares it with the ebook's book id, and any other class matches nothing, so the call falls
     * through to the local info screen.
     */
    public static void openBookInfoPopup(int mediaId, Class mediaType, boolean isAudioBook, String  description){
        // With no server result, a screen opens only if the media exists locally; otherwise
        // nothing is posted.
        if(ServerSearchResult.ngServerSearchResult== null){
            DBMedia dbMedia = DBMedia.findMediaById(mediaId);
            if(dbMedia != null){
                EventBus.getDefault().post(new EvtOpenBookInfoScreen(!isAudioBook,mediaId));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,dbMedia,!isAudioBook);
            }

            return;
        }

        //Searching the media in ServerSearchResult
        NgSearchMediaTitleMatch ngMediaTitle = null;
        // Null entries are skipped, and the first match wins.
        for(NgSearchMediaTitleMatch ngTitle : ServerSearchResult.ngServerSearchResult.getMediaTitleMatches()){
            if(mediaType==DBMedia.class){
                if(ngTitle!= null && ngTitle.getMediaId()==mediaId){
                    ngMediaTitle = ngTitle;
                    break;
                }
            }else if(mediaType==DBBook.class){
                if(ngTitle!= null && ngTitle.getEbook()!=null
                        && ngTitle.getEbook().getBookId()==mediaId){
                    ngMediaTitle = ngTitle;
                    break;
                }
            }

        }

        // Titles from the author search are checked only when no direct title match was found.
        if(ngMediaTitle == null){
            if(ServerSearchResult.ngTitleMatchesForAuthor!=null){
                //search the media in author search list
                for(NgSearchMediaTitleMatch ngTitle : ServerSearchResult.ngTitleMatchesForAuthor.getMedia()){
                    if(mediaType==DBMedia.class){
                        if(ngTitle!= null && ngTitle.getMediaId()==mediaId){
                            ngMediaTitle = ngTitle;
                            break;
                        }
                    }else if(mediaType==DBBook.class){
                        if(ngTitle!= null && ngTitle.getEbook()!=null
                                && ngTitle.getEbook().getBookId()==mediaId){
                            ngMediaTitle = ngTitle;
                            break;
                        }
                    }

                }
            }
        }

        if(ngMediaTitle != null) {
            DBMedia dbMedia = new DBMedia();
            dbMedia.setBookId(ngMediaTitle.getBookId());
            dbMedia.setCoverGridURL(ngMediaTitle.getCover().getDetailUrl());
            dbMedia.setCoverListURL(ngMediaTitle.getCover().getThumbnailUrl());
            dbMedia.setCoverThumbnailURL(ngMediaTitle.getCover().getThumbnailUrl());
            dbMedia.setCoverURL(ngMediaTitle.getCover().getFullUrl());
            if(ngMediaTitle.getDescription()!=null){
                dbMedia.setMediaDescription(ngMediaTitle.getDescription());
            }else{
                dbMedia.setMediaDescription("");
            }

            dbMedia.setMediaId(ngMediaTitle.getMediaId());
            dbMedia.setTitle(ngMediaTitle.getTitle());

            // Each author is tied to the match's media id, not to a book id.
            List<DBMediaAuthors> dbMediaAuthors = new ArrayList<>();
            for(NgSearchResultAuthor author : ngMediaTitle.getAuthors()){
                DBMediaAuthors dbAuthor = new DBMediaAuthors();
                dbAuthor.setMediaId(ngMediaTitle.getMediaId());
                dbAuthor.setFirstName(author.getFirstName());
                dbAuthor.setLastName(author.getLastName());
                dbMediaAuthors.add(dbAuthor);
            }

            NgSearchEbook ngeBook = ngMediaTitle.getEbook();
            NgSearchAudioBook ngAudio = ngMediaTitle.getAudiobook();

            DBBook dbBook = new DBBook();
            DBAudioBook dbAudioBook = new DBAudioBook();
            // In the ebook path, a title with no ebook returns without opening any screen.
            if(!isAudioBook) {
                if(ngeBook == null){
                    return;
                }
                // Always archived here. Together with the isAudioBook test in the DiscoveryItem
                // call, the archived argument is therefore always true on this path.
                dbBook.setArchived(true);
                dbBook.setAuthor("");
                dbBook.setBookDescription(ngMediaTitle.getDescription());
                dbBook.setBookID((int) ngeBook.getBookId());
                dbBook.setCoverGridURL(ngMediaTitle.getCover().getDetailUrl());
                dbBook.setCoverListURL(ngMediaTitle.getCover().getThumbnailUrl());
                dbBook.setCoverURL(ngMediaTitle.getCover().getFullUrl());
                dbBook.setCreated(new Date());
                dbBook.setDeleted(false);
                dbBook.setFavorite(ngeBook.getUserInfo().isFavorite());
                dbBook.setFeatured(false);

                dbBook.setInLibrary(ngeBook.getUserInfo().isInLibrary());
                dbBook.setMediaId(ngMediaTitle.getMediaId());
                dbBook.setPrice(ngeBook.getPrice());
                dbBook.setProductURL(ngeBook.getProductUrl());
                //Subscrition related Changes
                dbBook.setSubscribed(ngeBook.getUserInfo().isSubscribed());
                dbBook.setSubscribable(ngeBook.getUserInfo().isSubscribable());
                dbBook.setSku(ngMediaTitle.getEbook().getSku());
                dbBook.setPurchased(ngMediaTitle.getEbook().getUserInfo().isPurchased());
                dbBook.setSample(ngeBook.getUserInfo().isSample());
                dbBook.setSampleAvailable(ngeBook.isSampleAvailable());
                dbBook.setCanBuyNow(ngeBook.getUserInfo().isCanBuyNow());

                List<String> lstSubIds = new ArrayList<>();

                for (Object id : ngMediaTitle.getEbook().getSubscriptionPlanIds()) {
                    lstSubIds.add(id.toString());
                }
                dbBook.setSubscriptionIds(lstSubIds);
            }else {

                dbAudioBook.setAuthor("");
                dbAudioBook.setFavorite(ngAudio.getUserInfo().isFavorite());

                dbAudioBook.setInLibrary(ngAudio.getUserInfo().isInLibrary());
                dbAudioBook.setMediaId(ngMediaTitle.getMediaId());
                dbAudioBook.setPrice(ngAudio.getPrice());
                dbAudioBook.setProductURL(ngAudio.getProductUrl());
                //Subscrition related Changes
                dbAudioBook.setSubscribed(ngAudio.getUserInfo().isSubscribed());
                dbAudioBook.setSubscribable(ngAudio.getUserInfo().isSubscribable());
                dbAudioBook.setSku(ngMediaTitle.getAudiobook().getSku());
                dbAudioBook.setPurchased(ngMediaTitle.getAudiobook().getUserInfo().isPurchased());
                dbAudioBook.setSample(ngAudio.getUserInfo().isSample());
                dbAudioBook.setSampleAvailable(ngAudio.isSampleAvailable());

                List<String> lstSubIds = new ArrayList<>();

                for (Object id : ngMediaTitle.getAudiobook().getSubscriptionPlanIds()) {
                    lstSubIds.add(id.toString());
                }
                dbAudioBook.setSubscriptionIds(lstSubIds);
                dbAudioBook.setCanBuyNow(ngAudio.getUserInfo().isCanBuyNow());
            }

            List<DBGenre> dbGenres = new ArrayList<>();
            for(NgSearchMediaTitleMatch.Topic topic : ngMediaTitle.getTopics()){
                DBGenre genre = new DBGenre();
                genre.setDescription(topic.getDescription());
                genre.setName(topic.getName());
                genre.setServerID(topic.getId());
                dbGenres.add(genre);
            }

            ArrayList<DBCategory> dbCategories= new ArrayList<>();
            for(Category category : ngMediaTitle.getCategories()){
                DBCategory dbCategory = new  DBCategory();
                dbCategory.setCategoryDescription(category.getDescription());
                dbCategory.setCategoryId((int)category.getId());
                dbCategory.setMediaId(ngMediaTitle.getMediaId());
                dbCategory.setName(category.getName());
                dbCategories.add(dbCategory);
            }

            // If the wish-list JSON cannot be built or parsed, jsonObject stays null and the item
            // is still opened.
            JSONObject jsonObject = null;
            try{
                String jsonStr = MediaForWishList.jsonFromNgSearchMediaTitleMatch(ngMediaTitle);
                jsonObject = new JSONObject(jsonStr);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Each flag comes from the audiobook or the ebook object, whichever isAudioBook
            // selects. The object that was not selected is left unfilled and is never read.
            DiscoveryItem discoveryItem = new DiscoveryItem(dbMedia,dbMediaAuthors,isAudioBook? dbAudioBook : dbBook,isAudioBook || dbBook.isArchived(),isAudioBook? dbAudioBook.isFavorite():dbBook.isFavorite(),isAudioBook,isAudioBook? dbAudioBook.isSubscribable():dbBook.isSubscribable(),-1,dbGenres,dbCategories, isAudioBook? dbAudioBook.isInLibrary():dbBook.isInLibrary(), isAudioBook?dbAudioBook.getSku():dbBook.getSku(), jsonObject, isAudioBook? dbAudioBook.isPurchased():dbBook.isPurchased(), isAudioBook? dbAudioBook.isSample():dbBook.isSample(), isAudioBook? dbAudioBook.isSampleAvailable(): dbBook.isSampleAvailable(), isAudioBook? dbAudioBook.getPrice(): dbBook.getPrice(),  isAudioBook? dbAudioBook.canBuyNow() : dbBook.canBuyNow());
            // A description from the caller replaces the one taken from the server title.
            if(description!= null)
                discoveryItem.getMedia().setMediaDescription(description);
            EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,discoveryItem.getMedia(),!isAudioBook);
        }else{
            //search the media in MediaMatches of Content
            NgSearchMediaContentMatches ngMediaContent = null;
            for(NgSearchMediaContentMatches ngMedia : ServerSearchResult.ngServerSearchResult.getMediaContentMatches()){
                if(mediaType==DBMedia.class){
                    if(ngMedia!= null && ngMedia.getMediaId()==mediaId){
                        ngMediaContent = ngMedia;
                        break;
                    }
                }else if(mediaType==DBBook.class){
                    if(ngMedia!= null && ngMedia.getEbook()!= null
                            && ngMedia.getEbook().getBookId()==mediaId){
                        ngMediaContent = ngMedia;
                        break;
                    }
                }
            }

            // Content matches are always built as ebooks. The DiscoveryItem gets false for its
            // audiobook flag, while analytics still uses the caller's isAudioBook.
            if(ngMediaContent != null){
                DBMedia dbMedia = new DBMedia();
                dbMedia.setBookId((int)ngMediaContent.getBookId());
                dbMedia.setCoverGridURL(ngMediaContent.getCover().getDetailUrl());
                dbMedia.setCoverListURL(ngMediaContent.getCover().getThumbnailUrl());
                dbMedia.setCoverThumbnailURL(ngMediaContent.getCover().getThumbnailUrl());
                dbMedia.setCoverURL(ngMediaContent.getCover().getFullUrl());
                // Here the caller's description is applied before the item is built, and it takes
                // precedence over the server description.
                if(description!=null){
                    dbMedia.setMediaDescription(description);
                } else if(ngMediaContent.getDescription()!= null){
                    dbMedia.setMediaDescription(ngMediaContent.getDescription());
                }else{
                    dbMedia.setMediaDescription("");
                }

                dbMedia.setMediaId((int)ngMediaContent.getMediaId());
                dbMedia.setTitle(ngMediaContent.getTitle());

                List<DBMediaAuthors> dbMediaAuthors = new ArrayList<>();
                for(NgSearchResultAuthor author : ngMediaContent.getAuthors()){
                    DBMediaAuthors dbAuthor = new DBMediaAuthors();
                    dbAuthor.setMediaId((int)ngMediaContent.getMediaId());
                    dbAuthor.setFirstName(author.getFirstName());
                    dbAuthor.setLastName(author.getLastName());
                    dbMediaAuthors.add(dbAuthor);
                }

                NgSearchEbook ngeBook = ngMediaContent.getEbook();

                    DBBook dbBook = new DBBook();
                    dbBook.setArchived(true);
                    dbBook.setAuthor("");
                    if(ngMediaContent.getDescription()!= null){
                        dbBook.setBookDescription(ngMediaContent.getDescription());
                    }else{
                        dbBook.setBookDescription("");
                    }
                    dbBook.setBookID((int) ngeBook.getBookId());
                    dbBook.setCoverGridURL(ngMediaContent.getCover().getDetailUrl());
                    dbBook.setCoverListURL(ngMediaContent.getCover().getThumbnailUrl());
                    dbBook.setCoverURL(ngMediaContent.getCover().getFullUrl());
                    dbBook.setCreated(new Date());
                    dbBook.setDeleted(false);
                    dbBook.setFavorite(ngMediaContent.getEbook().getUserInfo().isFavorite());
                    dbBook.setFeatured(false);

                    dbBook.setInLibrary(ngMediaContent.getEbook().getUserInfo().isInLibrary());
                    dbBook.setMediaId((int)ngMediaContent.getMediaId());
                    dbBook.setPrice(ngeBook.getPrice());
                    dbBook.setProductURL(ngeBook.getProductUrl());
                    //Subscrition related Changes
                    dbBook.setSubscribable(ngeBook.getUserInfo().isSubscribable());
                    dbBook.setSku(ngMediaContent.getEbook().getSku());
                    dbBook.setSubscribed(ngMediaContent.getEbook().getUserInfo().isSubscribed());
                    dbBook.setPurchased(ngMediaContent.getEbook().getUserInfo().isPurchased());
                    dbBook.setSample(ngMediaContent.getEbook().getUserInfo().isSample());
                    dbBook.setSampleAvailable(ngMediaContent.getEbook().isSampleAvailable());
                    dbBook.setCanBuyNow(ngMediaContent.getEbook().getUserInfo().isCanBuyNow());
                    List<String> lstSubIds = new ArrayList<>();

                    for (Object id : ngMediaContent.getEbook().getSubscriptionPlanIds()) {
                        lstSubIds.add(id.toString());
                    }
                    dbBook.setSubscriptionIds(lstSubIds);

                List<DBGenre> dbGenres = new ArrayList<>();
                // Topics here arrive as untyped maps, not as typed Topic objects, so each field is
                // read by key and converted with toString.
                for(Object o : ngMediaContent.getTopics()){
                    DBGenre genre = new DBGenre();
                    LinkedTreeMap topic = (LinkedTreeMap)o;

                    genre.setDescription(topic.get("description").toString());
                    genre.setName(topic.get("name").toString());
                    // The id is parsed as a float so that a value like "12.0" is accepted, which
                    // Integer.parseInt would reject. The cast then truncates, so "12.0" becomes
                    // 12.
                    genre.setServerID((int)Float.parseFloat(topic.get("id").toString()));
                    dbGenres.add(genre);
                }

                ArrayList<DBCategory> dbCategories= new ArrayList<>();
                for(Category category : ngMediaContent.getCategories()){
                    DBCategory dbCategory = new  DBCategory();
                    dbCategory.setCategoryDescription(category.getDescription());
                    dbCategory.setCategoryId((int)category.getId());
                    dbCategory.setMediaId((int)ngMediaContent.getMediaId());
                    dbCategory.setName(category.getName());
                    dbCategories.add(dbCategory);
                }

                JSONObject jsonObject = null;
                try{
                    String jsonStr = MediaForWishList.jsonFromNgSearchMediaContentMatches(ngMediaContent);
                    jsonObject = new JSONObject(jsonStr);
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                DiscoveryItem discoveryItem = new DiscoveryItem(dbMedia,dbMediaAuthors,dbBook,dbBook.isArchived(),dbBook.isFavorite(),false,dbBook.isSubscribable(),-1,dbGenres,dbCategories,dbBook.isInLibrary(),dbBook.getSku(), jsonObject, dbBook.isPurchased(), dbBook.isSample(), dbBook.isSampleAvailable(),dbBook.getPrice(),dbBook.canBuyNow());
                EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,discoveryItem.getMedia(),!isAudioBook);
            }else{
                DBMedia dbMedia = DBMedia.findMediaById(mediaId);
                EventBus.getDefault().post(new EvtOpenBookInfoScreen(!isAudioBook,mediaId));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,dbMedia,!isAudioBook);
            }
        }
    }

    /**
     * Shows "'phrase'" followed by the not-found text in the progress overlay for 2 seconds, after
     * a 0.3 s delay. It then restores the spinner and cancel button so the overlay can serve the
     * next search. The handler is bound to the main looper because onEvent can run on the posting
     * thread.
     */
    public void onEvent(final EvtServerSearchIsEmpty evt){
        final Handler han = new Handler(Looper.getMainLooper());
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialogLayout.setVisibility(View.VISIBLE);
                // For example, a search for grace shows 'grace' immediately followed by the
                // not-found string.
                progressDialogText.setText("'"+evt.getSearchPhrase()+"'"+getString(R.string.search_not_found));
                progressBar.setVisibility(View.INVISIBLE);
                tvCancelButton.setVisibility(View.INVISIBLE);
                han.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogLayout.setVisibility(View.GONE);
                        progressDialogText.setText("");
                        progressBar.setVisibility(View.VISIBLE);
                        tvCancelButton.setVisibility(View.VISIBLE);
                    }
                },2000);
            }
        },300);
    }
}
