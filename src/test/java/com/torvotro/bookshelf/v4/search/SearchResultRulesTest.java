/*
 * Checks how SearchService turns an ng_search reply, read by Gson into NgServerSearchResult, into
 * the lists the search screens show. The first test feeds one title match that has an e-book and
 * an audiobook and builds the title list twice, once per scope, then builds the author list. The
 * second test assembles content matches with match() and checks the per-passage list and the
 * per-book counts that setContentResults returns together. Setup runs before each test because the
 * list builders depend on the signed-in user.
 */
package com.torvotro.bookshelf.v4.search;

import com.google.gson.Gson;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgServerSearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the online search rests on: an ng_search answer read by Gson and turned into the result lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultRulesTest {
    /**
     * Cover object spliced into every media entry, so each parsed match has all four cover URLs
     * set.
     */
    private static final String COVER = "\"cover\":{\"full_url\":\"f\",\"thumbnail_url\":\"t\",\"detail_url\":\"d\",\"listing_url\":\"l\"}";
    /**
     * User info for a format that is in the library, marked favourite.
     */
    private static final String USER_IN = "\"user_info\":{\"in_library\":true,\"purchased\":false,\"subscribed\":false,"
            + "\"subscribable\":false,\"sample\":false,\"favorite\":true}";
    /**
     * User info for a format outside the library that can be subscribed to; match() gives it to
     * every e-book.
     */
    private static final String USER_OUT = "\"user_info\":{\"in_library\":false,\"purchased\":false,\"subscribed\":false,"
            + "\"subscribable\":true,\"sample\":false,\"favorite\":false}";

    @Before
    public void signedInUser() {
        // the local database the lists consult lives in the user's folder
        AppSettings.getInstance().setEmail("rules@bookshop.example");
    }

    @Test
    public void titleMatchesKeepAudiobooksOutsideTheLibraryOnlyInTheCatalogue() {
        // One title match whose e-book is in the library and whose audiobook is not, plus one
        // author match; the second author has a last name only.
        NgServerSearchResult answer = new Gson().fromJson("{\"success\":true,\"api_log_id\":1797476313476,"
                + "\"media_title_matches\":[{\"media_id\":1101,\"book_id\":3101,\"title\":\"The Quiet Garden\","
                + "\"authors\":[{\"first_name\":\"Mara\",\"last_name\":\"Ellison\",\"id\":501},{\"last_name\":\"Smith\",\"id\":9}],"
                + COVER + ",\"topics\":[{\"id\":601,\"name\":\"Nature\",\"description\":\"n\"}],"
                + "\"categories\":[{\"id\":701,\"name\":\"Fiction\",\"description\":\"f\"}],"
                + "\"ebook\":{\"book_id\":3101,\"sku\":\"EB3101\",\"subscription_plan_ids\":[]," + USER_IN + "},"
                + "\"audiobook\":{\"sku\":\"AB3101\",\"subscription_plan_ids\":[\"tqh6\"]," + USER_OUT + "}}],"
                + "\"author_matches\":[{\"first_name\":\"Mara\",\"last_name\":\"Ellison\",\"id\":501}]}", NgServerSearchResult.class);

        // With the "library" scope only the format in the library gives a row, so the audiobook
        // (USER_OUT) is dropped and one e-book row remains.
        List<BookSearchItem> library = SearchService.setMediaTitleResults(answer.getMediaTitleMatches(), "library");
        assertEquals(1, library.size());
        assertFalse(library.get(0).isAudioBook());
        // Authors are joined as "first last" with ", " between them; the second author has no
        // first name, so its part is an empty first name, a space and "Smith", which gives two
        // spaces after the comma.
        assertEquals("Mara Ellison,  Smith", library.get(0).getAuthors());
        assertTrue(library.get(0).isInLibrary());

        // With the "catalog" scope each format gives its own row whether owned or not: the e-book
        // at index 0, the audiobook at index 1.
        List<BookSearchItem> catalogue = SearchService.setMediaTitleResults(answer.getMediaTitleMatches(), "catalog");
        assertEquals(2, catalogue.size());
        assertTrue(catalogue.get(1).isAudioBook());

        // Each author match becomes one AuthorSearchObject that keeps the match's id and the
        // parsed author.
        List<AuthorSearchObject> authors = SearchService.setAuthorResults(answer.getAuthorMatches());
        assertEquals(501, authors.get(0).getId());
        assertEquals("Ellison", authors.get(0).getMediaAuthor().getLastName());
    }

    @Test
    public void contentMatchesAreListedByPassageAndCountedPerBook() {
        // Two books: the first has two matching passages and the second has one, so three passages
        // in all.
        NgServerSearchResult answer = new Gson().fromJson("{\"success\":true,\"media_content_matches\":["
                + match(1101, 3101, "The Quiet Garden", "\"a grey stone\"", "\"the stone wall\"")
                + "," + match(1102, 3102, "Rivers of Stone", "\"red stone\"") + "]}", NgServerSearchResult.class);

        // The map is keyed by class name: "DBSearchContent" holds one row per passage and
        // "BookWithContentObject" one entry per book with its passage count.
        Map<String, List> lists = SearchService.setContentResults(answer.getMediaContentMatches());
        List<DBSearchContent> passages = lists.get("DBSearchContent");
        assertEquals(3, passages.size());
        // The first passage keeps the blr match() wrote for hit 0 of book 3101.
        assertEquals("3101|ch1.xhtml|HTML|BODY|p[0]", passages.get(0).getBlr());
        // Counts are collected by title, so the check does not depend on the order of the book
        // list.
        Map<String, Integer> perBook = new HashMap<>();
        for (Object o : lists.get("BookWithContentObject")) {
            BookWithContentObject book = (BookWithContentObject) o;
            perBook.put(book.getBook().getTitle(), book.getMatches());
        }
        assertEquals(Integer.valueOf(2), perBook.get("The Quiet Garden"));
        assertEquals(Integer.valueOf(1), perBook.get("Rivers of Stone"));
    }

    /**
     * Builds one media_content_matches entry: each content becomes a hit whose blr ends in p[i]
     * and whose paragraph_id is p<i>, all in chapter 1 of ch1.xhtml. Each content must already be
     * a quoted JSON string, since it is appended as is.
     */
    private static String match(int mediaId, int bookId, String title, String... contents) {
        StringBuilder hits = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            // A comma goes only before the second and later hits, so the matches array stays valid
            // JSON; for two contents the hits are p[0] then p[1].
            hits.append(i == 0 ? "" : ",").append("{\"content\":").append(contents[i]).append(",\"blr\":\"")
                    .append(bookId).append("|ch1.xhtml|HTML|BODY|p[").append(i).append("]\",\"chapter\":1,\"source\":\"ch1.xhtml\","
                    + "\"page\":1,\"score\":1.0,\"chapter_name\":\"One\",\"paragraph_id\":\"p").append(i).append("\"}");
        }
        // Every book gets the same single author, no topics or categories, and an e-book outside
        // the library, so only the matches differ between books.
        return "{\"media_id\":" + mediaId + ",\"book_id\":" + bookId + ",\"title\":\"" + title + "\",\"description\":\"d\","
                + "\"authors\":[{\"first_name\":\"A\",\"last_name\":\"B\",\"id\":1}]," + COVER + ",\"topics\":[],\"categories\":[],"
                + "\"ebook\":{\"book_id\":" + bookId + ",\"sku\":\"EB" + bookId + "\",\"subscription_plan_ids\":[]," + USER_OUT + "},"
                + "\"matches\":[" + hits + "]}";
    }
}
