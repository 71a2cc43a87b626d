/*
 * Sends named user-interaction events from the reading app to Firebase Analytics, each as a flat
 * Bundle of parameters that are nearly all strings. Every method is static and goes through one
 * shared FirebaseAnalytics instance that init must set first; a log or property call made before
 * init reaches a null field and throws a NullPointerException. Most methods copy their arguments
 * into the bundle, turning numbers into decimal strings and often replacing null text with "". The
 * bookmark and search methods instead derive titles, ids, media types and result counts from
 * database objects and search results. User identity is held in static fields by the three setters
 * and is sent only when setVisitorProperties runs.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.os.Bundle;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.BookshelfAppSearchModel;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 *This class is the wrapper class around the analytic service to implements all the service calls more neatly and semanticly (similar method/api names).
 */
public class AnalyticsAgentDbWrapper {

    /**
     * Shared by every method in the class and null until init assigns it, so init must run once
     * before any event or user-property call.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Visitor id stored by setUsedID and read only by setVisitorProperties, so it reaches
     * analytics only when that method is called after the value is set.
     */
    private static String usedID;
    /**
     * Stored by setUserName; like the id, it takes effect only at the next setVisitorProperties
     * call.
     */
    private static String userName;
    /**
     * Stored by setUserEmail and sent as the "Email" user property by setVisitorProperties.
     */
    private static String userEmail;


    /**
     * Each setter only keeps the value in a static field, overwriting any earlier one; nothing is
     * sent until setVisitorProperties is called.
     */
    public static void setUsedID(String visitorId) {
        AnalyticsAgentDbWrapper.usedID = visitorId;
    }
    public static void setUserName(String userName) {
        AnalyticsAgentDbWrapper.userName = userName;
    }
    public static void setUserEmail(String userEmail) {
        AnalyticsAgentDbWrapper.userEmail = userEmail;
    }

    /**
     * Simple initiator for the servive interface
     */
    public static void init(Context context) {

        //Gets a reference to the analytics service
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /*Login*/
    public static void logANALYTICS_EVENT_LOGIN() {
        // The login event carries two account attributes read from AppSettings at call time, so it
        // reports the settings as they are at that moment: the platinum flag as "YES" or "NO", and
        // the subscription plan ids.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Platinum_Member",
                AppSettings.getInstance().isPlatinum() ? "YES" : "NO");
        // Plan ids are joined with a bare comma and no spaces, so ids 12 and 40 become "12,40",
        // and a single id gives just that id.
        defaultBundle.putString("User_Subscription_Plans",
                StringUtils.join(AppSettings.getInstance().getSubscriptionPlanIds(), ","));
        mFirebaseAnalytics.logEvent("Login", defaultBundle);
    }

    /*Download Open Item*/
    public static void logANALYTICS_EVENT_DOWNLOADOPEN(LibraryItem libraryItem) {
        // A null item logs nothing. The media type is "Audio_Book" only for the AUDIOBOOK item
        // type, and every other type is reported as "eBook". A null title becomes "", so the
        // bundle always has a Title string.
        if (libraryItem != null) {
            String mediaType = libraryItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK ? "Audio_Book" : "eBook";
            String title = libraryItem.getMedia().getTitle() != null ? libraryItem.getMedia().getTitle() : "";
            int bookid = libraryItem.getMedia().getBookId();
            int mediaId = libraryItem.getMedia().getMediaId();

            Bundle defaultBundle = new Bundle();
            defaultBundle.putString("View", "MediaInfo");
            defaultBundle.putString("Media_Type", mediaType);
            defaultBundle.putString("Title", title);
            // Ids are sent as decimal strings by concatenating them with "", so book id 512
            // becomes "512". The view is fixed to "MediaInfo" whatever screen the caller is on.
            defaultBundle.putString("Book_ID", "" + bookid);
            defaultBundle.putString("Media_ID", "" + mediaId);
            mFirebaseAnalytics.logEvent("Download_Open_Item", defaultBundle);
        }
    }


    /*Create Bookmark*/
    public static void logANALYTICS_EVENT_CREATEBOOKMARK(DBAbstractMediaHolder resumeable) {
        // These defaults are used when the holder is neither a DBBook nor a DBAudioBook, including
        // null, because instanceof is false for null. In that case the event still fires with
        // "EBookView", "eBook", an empty title and -1 for both ids.
        String view = "EBookView";
        String mediaType = "eBook";
        String title="";
        int mediaId=-1;
        int bookId=-1;

        // A DBBook carries its own title, media id and book id, so no database lookup is needed
        // for it.
        if (resumeable instanceof DBBook) {
            //Collect values for bookmark before it is created
            DBBook book = (DBBook) resumeable;
            title = book.getTitle();
            mediaId = book.getMediaId();
            bookId = book.getBookID();
        } else if(resumeable instanceof DBAudioBook){
            DBAudioBook audiobook = (DBAudioBook) resumeable;
            mediaId = audiobook.getMediaId();
            // An audiobook holds only its media id, so the title and book id come from a DBMedia
            // lookup by that id. If no row is found they keep "" and -1, while the media id is
            // still reported.
            DBMedia media = DBMedia.findMediaById(mediaId);
            // The view and media type switch to the audiobook values even when the lookup finds
            // nothing, so the event is always counted as an audiobook one.
            view = "AudioBookView";
            mediaType = "Audio_Book";
            if(media!=null){
                title = media.getTitle();
                bookId = media.getBookId();
            }

        }

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View", view);
        defaultBundle.putString("Media_Type", mediaType);
        defaultBundle.putString("Title", title);
        defaultBundle.putString("Book_ID", ""+bookId);
        defaultBundle.putString("Media_ID", ""+mediaId);
        mFirebaseAnalytics.logEvent("Create_Bookmark", defaultBundle);

    }

    /*Goto Bookmark*/
    public static void logANALYTICS_EVENT_GOTOBOOKMARK(String view, DBAbstractMediaHolder resumeable) {
        // The title, id and type rules are the same as in the create-bookmark event, but here the
        // caller supplies the view used for books and for unrecognised holders.
        String mediaType = "eBook";
        String title="";
        int mediaId=-1;
        int bookId=-1;

        if (resumeable instanceof DBBook) {
            DBBook book = (DBBook) resumeable;
            title = book.getTitle();
            mediaId = book.getMediaId();
            bookId = book.getBookID();

        } else if(resumeable instanceof DBAudioBook){
            mediaId = ((DBAudioBook) resumeable).getMediaId();
            DBMedia media = DBMedia.findMediaById(mediaId);
            // The view passed in is replaced for audiobooks, so any audiobook event reports
            // "AudioBookView" whatever string the caller gave.
            view = "AudioBookView";
            mediaType = "Audio_Book";
            if(media!=null){
                title = media.getTitle();
                bookId = media.getBookId();
            }
        }

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View", view);
        defaultBundle.putString("Media_Type", mediaType);
        defaultBundle.putString("Title", title);
        defaultBundle.putString("Book_ID", ""+bookId);
        defaultBundle.putString("Media_ID", ""+mediaId);
        mFirebaseAnalytics.logEvent("Goto_Bookmark", defaultBundle);

    }

    /*Delete Bookmark*/
    public static void logANALYTICS_EVENT_DELETEBOOKMARK(String view, Object resumeable) {
        // A null object logs nothing. Unlike the other bookmark events, this one accepts
        // annotations or audio bookmarks and resolves the media by book id rather than by media
        // id.
        if(resumeable!=null){
            String mediaType = "eBook";
            String title;
            int mediaId;
            int bookId;
            DBMedia media=null;
            // Any non-null object that is neither an annotation nor an audio bookmark leaves media
            // null, so the event still fires with "eBook", an empty title and -1 for both ids.
            if (resumeable instanceof DBAnnotation) {
                DBAnnotation annotation = (DBAnnotation) resumeable;
                media = DBMedia.findMediaByBookId(annotation.getBookID());

            } else if (resumeable instanceof DBAudioBookmark) {
                DBAudioBookmark audioBookmark = (DBAudioBookmark)resumeable;
                // The value of getAudioBook is what is used as the book id for the lookup, and
                // only this branch changes the type to "Audio_Book".
                media = DBMedia.findMediaByBookId(audioBookmark.getAudioBook());
                mediaType = "Audio_Book";
            }

            // When a row is found, the title and both ids all come from that one DBMedia row, so
            // they describe the same item. Otherwise all three fall back together to "" and -1.
            if(media!=null){
                title = media.getTitle();
                mediaId = media.getMediaId();
                bookId = media.getBookId();
            } else{
                title="";
                mediaId=-1;
                bookId=-1;
            }

            Bundle defaultBundle = new Bundle();
            defaultBundle.putString("View", view);
            defaultBundle.putString("Media_Type", mediaType);
            defaultBundle.putString("Title", title);
            defaultBundle.putString("Book_ID", ""+bookId);
            defaultBundle.putString("Media_ID", ""+mediaId);
            mFirebaseAnalytics.logEvent("Delete_Bookmark", defaultBundle);
        }
    }

    public static void logANALYTICS_EVENT_SHOWMEDIAINFO(String view, DBMedia media, boolean ebook) {
        // Null media logs nothing. The flag picks the type: false gives "Audio_Book" and true
        // gives "eBook". The title is sent as stored, without the "" replacement that other events
        // apply.
        if(media!=null){
            String title = media.getTitle();
            int mediaId = media.getMediaId();
            int bookId = media.getBookId();
            String mediaType = !ebook ? "Audio_Book" : "eBook";

            Bundle defaultBundle = new Bundle();
            defaultBundle.putString("View", view);
            defaultBundle.putString("Media_Type", mediaType);
            defaultBundle.putString("Title", title);
            defaultBundle.putString("Book_ID", ""+bookId);
            defaultBundle.putString("Media_ID", ""+mediaId);
            mFirebaseAnalytics.logEvent("Show_Media_Info", defaultBundle);
        }

    }



    /*GOTOSTORE*/
    public static void logANALYTICS_EVENT_GOTOSTORE() {
        // Events without parameters still pass a new empty Bundle rather than null, the same as
        // the other parameterless events in this class.
        Bundle defaultBundle = new Bundle();
        mFirebaseAnalytics.logEvent("Goto_Store", defaultBundle);

    }

    /*Library View Type*/
    public static void logANALYTICS_EVENT_LIBRARYVIEWTYPE(String viewType) {
        // The view type string is recorded exactly as the caller passes it, so any report grouping
        // depends on callers using consistent values.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View_Type", viewType);
        mFirebaseAnalytics.logEvent("Library_View_Type", defaultBundle);


    }


    /*Library Filter*/
    public static void logANALYTICS_EVENT_LIBRARYFILTER(String filter) {
        Bundle defaultBundle = new Bundle();
        // The filter and sort events each carry one caller-supplied string under a single key,
        // with no null replacement.
        defaultBundle.putString("Filter", filter);
        mFirebaseAnalytics.logEvent("Library_Filter", defaultBundle);

    }


    /*Library Sort*/
    public static void logANALYTICS_EVENT_LIBRARYSORT(String sort) {
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Sort", sort);
        mFirebaseAnalytics.logEvent("Library_Sort", defaultBundle);

    }

    /*Library Selection*/
    public static void logANALYTICS_EVENT_LIBRARYSELECT(String sort) {
        Bundle defaultBundle = new Bundle();
        // The argument named sort is stored under the "Selection" key, so this event records the
        // selection value and not a sort order.
        defaultBundle.putString("Selection", sort);
        mFirebaseAnalytics.logEvent("Library_Selection", defaultBundle);

    }

    /*Library Download All*/
    public static void logANALYTICS_EVENT_LIBRARYDOWNLOADALL() {
        Bundle defaultBundle = new Bundle();
        mFirebaseAnalytics.logEvent("Library_Download_All", defaultBundle);
    }

    /*Discovery Item Tapped*/
    public static void logANALYTICS_EVENT_DISCOVERYITEMTAPPED(String channelName, int channelPosition,
                                                              int itemPosition, String title,
                                                              boolean isEbook) {
        // A null channel name or title becomes "". Positions are sent as decimal strings, so
        // channel 0 and item 3 yield "0" and "3".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Channel_Name",channelName == null ? "":channelName);
        defaultBundle.putString("Channel_Position",""+channelPosition);
        defaultBundle.putString("Item_Position",""+itemPosition);
        defaultBundle.putString("Title", title == null ? "":title);
        defaultBundle.putString("Media_Type",
                isEbook ? "eBook" : "Audio_Book");

        mFirebaseAnalytics.logEvent("Discovery_Item_Tapped",
                defaultBundle);

    }

    /*Recent Search Selected*/
    public static void logANALYTICS_EVENT_RECENTSEARCHSELECTED(String searchPhrase, int searchPhrasePosition) {
        Bundle defaultBundle = new Bundle();
        // The list position is stored under "Search_Phrase_Offset" as a string, so the third
        // recent entry counted from zero is sent as "2".
        defaultBundle.putString("Search_Phrase", searchPhrase == null ? "":searchPhrase);
        defaultBundle.putString("Search_Phrase_Offset", ""+searchPhrasePosition);
        mFirebaseAnalytics.logEvent("Recent_Search_Selected", defaultBundle);
    }

    /*QA Item Selected*/
    public static void logANALYTICS_EVENT_QAITEMSELECTED(int itemId, String description) {
        // The item id becomes a string and a null description becomes "", so both parameters are
        // always present.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID", ""+itemId);
        defaultBundle.putString("Description",
                description == null ? "":description);

        mFirebaseAnalytics.logEvent("QA_Item_Selected", defaultBundle);
    }


    /*Search In Document*/
    public static void logANALYTICS_EVENT_SEARCHINDOCUMENT(String title, String searchPhrase, int documentCount) {
        // The count goes under "Results_Found" as a string, so a search with no matches still logs
        // the event with "0".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title", title == null ? "":title);
        defaultBundle.putString("Search_Phrase", searchPhrase == null ? "":searchPhrase);
        defaultBundle.putString("Results_Found", ""+documentCount);
        mFirebaseAnalytics.logEvent("Search_In_Document", defaultBundle);
    }


    /*Search In Document Selected*/
    public static void logANALYTICS_EVENT_SEARCHINDOCUMENTRESULTSELECTED(String title, String searchPhrase, int documentPosition) {
        // This event name has no underscores, unlike most others here, so reports must use
        // "SearchInDocumentResultSelected" exactly. The position goes under "Result_Offset".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title", title == null ? "":title);
        defaultBundle.putString("Search_Phrase", searchPhrase == null ? "":searchPhrase);
        defaultBundle.putString("Result_Offset", ""+documentPosition);
        mFirebaseAnalytics.logEvent("SearchInDocumentResultSelected", defaultBundle);
    }



    /*Forgot Password*/
    public static void logANALYTICS_EVENT_FORGOTPASSWORD() {
        Bundle defaultBundle = new Bundle();
        mFirebaseAnalytics.logEvent("Forgot_Password", defaultBundle);
    }

    /*Logout*/
    public static void logANALYTICS_EVENT_LOGOUT() {
        Bundle defaultBundle = new Bundle();
        mFirebaseAnalytics.logEvent("Logout", defaultBundle);
    }


    /*Wishlist Item Selected*/
    public static void logANALYTICS_EVENT_WISHLISTITEMSELECTED(String title, boolean ebook) {
        // A false flag gives "Audio_Book" and a true one gives "eBook". A null title is replaced
        // by "" before the event is sent.
        String mediaType = !ebook ? "Audio_Book" : "eBook";
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title", title == null ? "":title);
        defaultBundle.putString("Media_Type", mediaType);

        mFirebaseAnalytics.logEvent("Wishlist_Item_Selected", defaultBundle);
    }


    /*Wishlist Item Deleted*/
    public static void logANALYTICS_EVENT_WISHLISTITEMDELETED(String title, boolean ebook) {
        // Same type and title rules as the wishlist selection event; only the event name differs.
        String mediaType = !ebook ? "Audio_Book" : "eBook";
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title", title == null ? "":title);
        defaultBundle.putString("Media_Type", mediaType);

        mFirebaseAnalytics.logEvent("Wishlist_Item_Deleted", defaultBundle);
    }


    /*Message Selected*/
    public static void logANALYTICS_EVENT_MESSAGESELECTED(int itemId, String description) {
        // The description is stored exactly as given, with no replacement of null by "" as in the
        // QA event.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID",""+itemId);
        defaultBundle.putString("Description", description);
        mFirebaseAnalytics.logEvent("Message_Selected", defaultBundle);

    }


    /*Search*/
    public static void logANALYTICS_EVENT_SEARCH(String searchPhrase,
                                                 boolean searchOnline,
                                                 boolean searchMyLibrary,
                                                 EvtOnlineServerSearchResults onlineResults,
                                                 BookshelfAppSearchModel offlineResults,
                                                 List<BookWithContentObject> content){


        // Each label comes from one flag. The mode is "Offline" unless searchOnline is set, and
        // the location is "My_Library" only when searchMyLibrary is set, otherwise the other fixed
        // label.
        String searchMode = !searchOnline ? "Offline" : "Online";
        String searchContentLocation = !searchMyLibrary ? "bookstore.example" : "My_Library";
        // Every counter starts at zero, so a missing result object, finished event or list adds
        // nothing to the totals instead of failing.
        int offlineAuthors = 0;
        int onlineAuthors = 0;
        int offlineTitles = 0;
        int onlineTitles = 0;
        int allContentMatches = 0;
        int offlineQuotes = 0;
        int offlineNotes = 0;
        int onlineContent = 0;
        int offlineHighlights = 0;
        int offlineTags = 0;

        // Offline counts are read only when offlineResults exists. Each nested check counts a
        // missing finished event, or a missing list inside it, as zero.
        if(offlineResults!= null){
            offlineAuthors = offlineResults.authorsFoundList != null ? offlineResults.authorsFoundList.size(): 0;

            offlineTitles = offlineResults.evtSearchOnLocalBookTitlesFinished != null ? (offlineResults.evtSearchOnLocalBookTitlesFinished.getFoundBooks() != null ? offlineResults.evtSearchOnLocalBookTitlesFinished.getFoundBooks().size(): 0): 0;
            // The content list is counted inside the offline block, so it adds nothing when
            // offlineResults is null even if content itself is non-null.
            allContentMatches = content != null ? content.size() : 0;
            offlineQuotes = offlineResults.evtSearchOnLocalQuotesFinished != null ? (offlineResults.evtSearchOnLocalQuotesFinished.getFoundQuotes() != null ? offlineResults.evtSearchOnLocalQuotesFinished.getFoundQuotes().size(): 0): 0;
            offlineTags = offlineResults.evtSearchOnLocalTagsFinished != null ? (offlineResults.evtSearchOnLocalTagsFinished.getTagList() != null ? offlineResults.evtSearchOnLocalTagsFinished.getTagList().size(): 0): 0;
            offlineNotes = offlineResults.evtSearchOnLocalNotesFinished != null ? (offlineResults.evtSearchOnLocalNotesFinished.getNotesList() != null ? offlineResults.evtSearchOnLocalNotesFinished.getNotesList().size(): 0): 0;
            offlineHighlights = offlineResults.evtSearchOnLocalHighlightsFinished != null ? (offlineResults.evtSearchOnLocalHighlightsFinished.getHighlightsList() != null ? offlineResults.evtSearchOnLocalHighlightsFinished.getHighlightsList().size(): 0): 0;
        }

        // Online results add only authors, titles and content matches. Quotes and markups have no
        // online counterpart, so those totals always come from the offline side.
        if(onlineResults != null){
            onlineAuthors = onlineResults.getAuthorsList() != null ? onlineResults.getAuthorsList().size(): 0;

            onlineTitles = onlineResults.getBooksTitleList() != null ? onlineResults.getBooksTitleList().size(): 0;
            onlineContent = onlineResults.getBookContentList() != null ? onlineResults.getBookContentList().size(): 0;
        }
        // Totals add both sides. For example, 2 offline and 3 online authors give "Authors_Found"
        // = "5", and 4 content items plus 1 online content match give "Content_Found" = "5".
        int authorsFound = offlineAuthors + onlineAuthors;
        int allTitlesFound = offlineTitles+onlineTitles;
        int allContentFound = allContentMatches + onlineContent;
        // Markups add notes, highlights and tags, so 1 note, 2 highlights and 0 tags are reported
        // as "3". Quotes are reported from the offline count alone.
        int markupsFound = offlineNotes + offlineHighlights + offlineTags;


        // All counts are sent as decimal strings, the same as ids elsewhere, and a null phrase
        // becomes "".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Search_Phrase",
                searchPhrase == null ? "":searchPhrase);
        defaultBundle.putString("Search_Content",
                searchContentLocation);
        defaultBundle.putString("Search_Mode",
                searchMode);
        defaultBundle.putString("Authors_Found",
                ""+authorsFound);
        defaultBundle.putString("Titles_Found",
                ""+allTitlesFound);
        defaultBundle.putString("Content_Found",
                ""+allContentFound);
        defaultBundle.putString("Quotes_Found",
                ""+offlineQuotes);
        defaultBundle.putString("Markups_Found",
                ""+markupsFound);

        mFirebaseAnalytics.logEvent("Search",
                defaultBundle);

    }

    /*Search Result Selected*/
    public static void logANALYTICS_EVENT_SEARCHRESULTSELECTED(String searchPhrase,String searchContentType,int positionOfSelectedItem){
        // A null phrase becomes "", but the content type is passed as given. The selected position
        // is sent as a decimal string under "Content_Offset".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Search_Phrase",
                searchPhrase == null ? "":searchPhrase);
        defaultBundle.putString("Content_Type",
                searchContentType);
        defaultBundle.putString("Content_Offset",
                ""+positionOfSelectedItem);
        mFirebaseAnalytics.logEvent("Search_Result_Selected",
                defaultBundle);
    }

    /*Quote Share*/
    public static void logANALYTICS_EVENT_QUOTESHARE(int itemId, List<DBQuoteAuthor> authors){

        // The four quote events share one layout: the item id and a comma-separated author list.
        // The list is replaced by "" when it is null or empty, so getQuoteAuthors never gets an
        // empty or null list from these callers.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID",
                ""+itemId);
        defaultBundle.putString("Author",
                authors != null && authors.size() > 0? getQuoteAuthors(authors) :"");

        mFirebaseAnalytics.logEvent("Quote_Share",
                defaultBundle);
    }

    /*Quote Learn More*/
    public static void logANALYTICS_EVENT_QUOTELEARNMORE(int itemId, List<DBQuoteAuthor> authors){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID",
                ""+itemId);
        defaultBundle.putString("Author",
                authors != null && authors.size() > 0? getQuoteAuthors(authors) :"");

        mFirebaseAnalytics.logEvent("Quote_Learn_More",
                defaultBundle);
    }

    /*Quote Mark Favorite*/
    public static void logANALYTICS_EVENT_QUOTEMARKFAVORITE(int itemId, List<DBQuoteAuthor> authors){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID",
                ""+itemId);
        defaultBundle.putString("Author",
                authors != null && authors.size() > 0? getQuoteAuthors(authors) :"");

        mFirebaseAnalytics.logEvent("Quote_Mark_Favorite",
                defaultBundle);
    }

    // Joins the authors' full names with ", "
    private static String getQuoteAuthors(List<DBQuoteAuthor> authors){
        // A separator is added only after entries that are not last. So a list of names A, B and C
        // gives "A, B, C", one author gives just that name, and an empty list gives "". Each
        // author's getFullName result is appended as returned.
        StringBuilder authorsString = new StringBuilder();
        for (int i = 0; i < authors.size(); i++) {
            if (i < authors.size() - 1) {
                authorsString.append(authors.get(i).getFullName());
                authorsString.append(", ");
            } else {
                authorsString.append(authors.get(i).getFullName());
            }
        }
        return authorsString.toString();
    }

    /*Quote Remove Favorite*/
    public static void logANALYTICS_EVENT_QUOTEREMOVEFAVORITE(int itemId, List<DBQuoteAuthor> authors){

        // Same author handling as the other quote events; only the event name differs.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Item_ID",
                ""+itemId);
        defaultBundle.putString("Author",
                authors != null && authors.size() > 0? getQuoteAuthors(authors) :"");

        mFirebaseAnalytics.logEvent("Quote_Remove_Favorite",
                defaultBundle);
    }

    /*Quote of the Day*/
    public static void logANALYTICS_EVENT_QUOTEOFTHEDAY(){

        // The quote-of-the-day event sends no parameters, only the event name with an empty
        // bundle.
        Bundle defaultBundle = new Bundle();

        mFirebaseAnalytics.logEvent("Quote_of_the_Day",
                defaultBundle);
    }

    /*Read with Plus*/
    public static void logANALYTICS_EVENT_READWITHPLUS(boolean ebook, String title, int mediaId){


        // This event has no Book_ID, unlike archive or share, and passes the title without
        // replacing null. The view is fixed to "MediaInfo", and a true flag gives "eBook".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Read_with_Plus",
                defaultBundle);
    }

    /*More Information*/
    public static void logANALYTICS_EVENT_MOREINFO(boolean ebook, String title, int mediaId){


        // Same fields and rules as the read-with-plus event, under a different event name.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("More_Information",
                defaultBundle);
    }

    /*Archive Item*/
    public static void logANALYTICS_EVENT_ARCHIVEITEM(boolean ebook, String title, int bookId, int mediaId){
        // The archive, share, library and wishlist events share one layout: a fixed "MediaInfo"
        // view, a type from the flag with true meaning "eBook", a null title replaced by "", and
        // both ids as strings.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Archive_Item",
                defaultBundle);

    }

    /*Share Item Info*/
    public static void logANALYTICS_EVENT_SHAREITEMINFO(boolean ebook, String title, int bookId, int mediaId){

        // Same layout as the archive event, logged as "Share_Item_Info".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Share_Item_Info",
                defaultBundle);
    }

    /*Add Item to Library*/
    public static void logANALYTICS_EVENT_ADDTOLIBRARY(boolean ebook, String title, int bookId, int mediaId,String isBookPurchased){

        // Besides the shared media fields, this event adds "Purchased_Book", passed exactly as the
        // caller formats it.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);
        defaultBundle.putString("Purchased_Book",
                isBookPurchased);

        mFirebaseAnalytics.logEvent("Add_Item_to_Library",
                defaultBundle);
    }

    /*Remove Item from Library*/
    public static void logANALYTICS_EVENT_REMOVEFROMLIBRARY(boolean ebook, String title, int bookId, int mediaId){

        // Same layout as the add event, without the purchase field.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Remove_Item_from_Library",
                defaultBundle);
    }

    /*Add Item to Wishlist*/
    public static void logANALYTICS_EVENT_ADDTOWISHLIST(boolean ebook, String title, int bookId, int mediaId){

        // Same shared media layout, logged as "Add_Item_to_Wishlist".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Add_Item_to_Wishlist",
                defaultBundle);
    }

    /*Remove Item from Wishlist*/
    public static void logANALYTICS_EVENT_REMOVEFROMWISHLIST(boolean ebook, String title, int bookId, int mediaId){

        // Same shared media layout, logged as "Remove_Item_from_Wishlist".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title == null ? "" : title);
        defaultBundle.putString("Book_ID",
                ""+bookId);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Remove_Item_from_Wishlist",
                defaultBundle);

    }



    /*Create Note*/
    public static void logANALYTICS_EVENT_CREATENOTE(String chapterTitle, String title){

        // The note and highlight events each carry the chapter and book title, and both are
        // replaced by "" when null.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Chapter",
                chapterTitle == null ? "":chapterTitle);
        defaultBundle.putString("Title",
                title == null ? "":title);

        mFirebaseAnalytics.logEvent("Create_Note",
                defaultBundle);
    }

    /*Create Highlight*/
    public static void logANALYTICS_EVENT_CREATEHIGHLIGHT(String chapter, String title){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Chapter",
                chapter == null ? "":chapter);
        defaultBundle.putString("Title",
                title == null ? "":title);

        mFirebaseAnalytics.logEvent("Create_Highlight",
                defaultBundle);
    }

    /*Delete Note*/
    public static void logANALYTICS_EVENT_DELETENOTE(String chapter, String title){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Chapter",
                chapter == null ? "":chapter);
        defaultBundle.putString("Title",
                title == null ? "":title);


        mFirebaseAnalytics.logEvent("Delete_Note",
                defaultBundle);
    }


    /*Change Highlight*/
    public static void logANALYTICS_EVENT_CHANGEHIGHLIGHT(String chapter, String title){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Chapter",
                chapter == null ? "":chapter);
        defaultBundle.putString("Title",
                title == null ? "":title);


        mFirebaseAnalytics.logEvent("Change_Highlight",
                defaultBundle);

    }

    /*Delete Highlight*/
    public static void logANALYTICS_EVENT_DELETEHIGHLIGHT(String chapter, String title){

        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Chapter",
                chapter == null ? "":chapter);
        defaultBundle.putString("Title",
                title == null ? "":title);


        mFirebaseAnalytics.logEvent("Delete_Highlight"
                ,defaultBundle);
    }

    /*Favorite An Item*/
    public static void logANALYTICS_EVENT_FAVORITE(String view, String mediaType, String title, int bookId) {

        // The favorite, unfavorite and open events pass the view, title and media type as given,
        // with no null replacement. Only the book id is turned into a string.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                view);
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_Type",
                mediaType);
        defaultBundle.putString("Book_ID",
                ""+bookId);

        mFirebaseAnalytics.logEvent("Favorite_an_Item",
                defaultBundle);
    }

    /*Unfavorite An Item*/
    public static void logANALYTICS_EVENT_UNFAVORITE(String view, String mediaType, String title, int bookId) {

        // Same four fields as the favorite event, under the unfavorite event name.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                view);
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_Type",
                mediaType);
        defaultBundle.putString("Book_ID",
                ""+bookId);

        mFirebaseAnalytics.logEvent("Unfavorite_an_Item",
                defaultBundle);
    }

    /*Open Item*/
    public static void logANALYTICS_EVENT_OPENITEM(String view, String mediaType, String title, int bookId) {

        // Same four fields again, logged as "Open_Item". Here the caller, not a flag, supplies the
        // media type string.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                view);
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_Type",
                mediaType);
        defaultBundle.putString("Book_ID",
                ""+bookId);

        mFirebaseAnalytics.logEvent("Open_Item",
                defaultBundle);
    }

    /*Create New Account*/
    public static void logANALYTICS_EVENT_CREATENEWACCOUNT() {

        // Account creation sends no parameters besides the event name.
        Bundle defaultBundle = new Bundle();

        mFirebaseAnalytics.logEvent("Create_new_account"
                ,defaultBundle);
    }

    /*Play chapter*/
    public static void logANALYTICS_EVENT_PLAYCHAPTER(String title, String chapterName) {

        // The title and chapter name are stored as given, without replacing null by "".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Chapter",
                chapterName);

        mFirebaseAnalytics.logEvent("Play_chapter"
                ,defaultBundle);
    }

    /*Audio speed changed*/
    public static void logANALYTICS_EVENT_AUDIO_SPEED_CHANGED(String audiobookTitle, float newAudioSpeedValue) {
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Title",
                audiobookTitle);
        // The speed is the only value in this class stored with putFloat instead of as a string,
        // so its parameter type differs from every other number. A speed of 1.5f is sent as the
        // float 1.5.
        defaultBundle.putFloat("Audio_Speed",
                newAudioSpeedValue);
        mFirebaseAnalytics.logEvent("Audio_Speed_Changed"
                , defaultBundle);
    }

    /*Plus Learn More*/
    public static void logANALYTICS_EVENT_PLUSLEARNMORE(boolean ebook, String title, int mediaId){

        // Same fields and rules as the read-with-plus event, logged as "Plus_Learn_More".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View",
                "MediaInfo");
        defaultBundle.putString("Media_Type",
                ebook ? "eBook" : "Audio_Book");
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_ID",
                ""+mediaId);

        mFirebaseAnalytics.logEvent("Plus_Learn_More",
                defaultBundle);
    }

    /*
    when clicked on recommended item library
*/
    public static void logANALYTICS_EVENT_RECOMMENDED_CLICKED(boolean audiobook, String title, int mediaId) {
        // Here the flag means the opposite of the ebook flags elsewhere: true gives "Audio_Book".
        // The event is logged under the name "Related_Item_Tapped".
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View","MediaInfo");
        defaultBundle.putString("Media_Type",
                audiobook ? "Audio_Book" : "eBook");
        defaultBundle.putString("Title",
                title);
        defaultBundle.putString("Media_ID", ""+mediaId);
        mFirebaseAnalytics.logEvent("Related_Item_Tapped", defaultBundle);
    }

    /*
     when clicked on Buy Now button in media info view
     */
    public static void logANALYTICS_EVENT_BUY_NOW_CLICKED(boolean audiobook, String title, int mediaId) {
        // Uses the same audiobook-flag convention as the related-item event, with true meaning
        // "Audio_Book". The title is passed without null replacement.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("View", "MediaInfo");
        defaultBundle.putString("Media_Type", audiobook ? "Audio_Book" : "eBook");
        defaultBundle.putString("Title", title);
        defaultBundle.putString("Media_ID", "" + mediaId);
        mFirebaseAnalytics.logEvent("Buy_Now_Tapped", defaultBundle);
    }

    /*
            when NO token found to do Get Discovery
            */
    public static void logANALYTICS_EVENT_NO_TOKEN_WITH_GET_DISCOVERY(Date date) {
        Bundle defaultBundle = new Bundle();
        // A new formatter is built on every call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Locale.US keeps the digits fixed whatever the device locale, and
        // Z adds the device zone's numeric offset, such as "+0000".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        String dateFormat = sdf.format(date);
        defaultBundle.putString("Date", dateFormat);
        mFirebaseAnalytics.logEvent("Discovery_request_failed", defaultBundle);
    }

    /* Set Visitor properties */
    public static void setVisitorProperties(){
        // Sends the buffered id, name and email as user properties, using whatever the latest
        // setter calls stored. Fields never set are passed as null.
        mFirebaseAnalytics.setUserProperty("ID",usedID);
        mFirebaseAnalytics.setUserProperty("Name",userName);
        mFirebaseAnalytics.setUserProperty("Email",userEmail);

    }

    /* Study Plan Achieved  */
    public static void logANALYTICS_EVENT_STUDY_PLAN_ACHIEVED(String id, String name) {
        // The study plan id and name are passed as strings exactly as given.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Study_Plan_ID", id);
        defaultBundle.putString("Study_Plan_Name", name);
        mFirebaseAnalytics.logEvent("Study_Plan_Time_Achieved", defaultBundle);
    }

    /* Study Plan Created  */
    public static void logANALYTICS_EVENT_STUDY_PLAN_CREATED(int bookId, String name, String studyType) {
        Bundle defaultBundle = new Bundle();
        // The book id is turned into a decimal string, and the plan name and type are passed as
        // given.
        defaultBundle.putString("Book_ID", ""+bookId);
        defaultBundle.putString("Study_Plan_Name", name);
        defaultBundle.putString("Study_Plan_Type", studyType);
        mFirebaseAnalytics.logEvent("Create_Study_Plan", defaultBundle);
    }

    /* Study Plan Milestone Completed  */
    public static void logANALYTICS_EVENT_STUDY_PLAN_MILESTONE_COMPLETED(String id, String name) {
        // Same two fields as the achieved event, logged under the milestone event name.
        Bundle defaultBundle = new Bundle();
        defaultBundle.putString("Study_Plan_ID", id);
        defaultBundle.putString("Study_Plan_Name", name);
        mFirebaseAnalytics.logEvent("Study_Plan_Milestone_Completed", defaultBundle);
    }
}
