/*
 * Checks two rules the quote screens depend on, without going through the UI. The first is that
 * sync items another device posts to the quotes host merge into the local database on the next
 * quotes request, a favourite first and then a deletion. The second is that QuoteStructurePattern
 * stores a quote together with its source, author and topic links. The merge test posts raw JSON
 * items under random device ids and polls the database. The storage test builds the model objects
 * by hand and reads them back through the data-model lookups.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;
import com.torvotro.bookshelf.documents.quotes.QuoteStructurePattern;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/** Rules the quote jobs rest on: merging sync items from the quotes host, and QuoteStructurePattern. */
@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {

    @Test
    public void syncItemsFromAnotherDeviceMergeFavoriteThenDeletion() throws Exception {
        // A new account starts with no sync items on the host, so only this test's posts take
        // effect.
        String[] account = com.belvinix.bookshelf.testsupport.TestAccounts.newAccount();
        start(account[0], account[1]);
        // The first request downloads the host's quotes, including GARDEN, and gives the quote id
        // that the posts refer to.
        Server.getInstance().getQuotesRequest(false);
        waitUntil("quotes downloaded", () -> !DBQuote.findQuoteByText(QuotesJobsTest.GARDEN).isEmpty());
        String quoteId = DBQuote.findQuoteByText(QuotesJobsTest.GARDEN).get(0).getQuoteId();
        assertFalse(DBQuote.findQuoteById(quoteId).isFavorite());

        // Sync code 1 carries the favourite flag.
        sendFromOtherDevice(quoteId, 1, 1);                      // favourite on another device
        Server.getInstance().getQuotesRequest(false);
        waitUntil("favourite merged", () -> DBQuote.findQuoteById(quoteId).isFavorite());

        sendFromOtherDevice(quoteId, 2, 0);                      // deleted on another device
        Server.getInstance().getQuotesRequest(false);
        // A merged deletion can leave the row flagged deleted or remove it outright; either
        // counts.
        waitUntil("deletion merged", () -> deletedOrGone(quoteId));
        assertTrue(deletedOrGone(quoteId));
    }

    /** Read once: the merge may remove the row between two reads. */
    private static boolean deletedOrGone(String quoteId) {
        DBQuote quote = DBQuote.findQuoteById(quoteId);
        return quote == null || quote.isDeleted();
    }

    private static void sendFromOtherDevice(String quoteId, int syncCode, int favorite) throws Exception {
        // One sync item with the quote id, a sync code and the favourite flag, wrapped under
        // "syncItems".
        JSONObject item = new JSONObject().put("quoteID", quoteId).put("syncCode", syncCode).put("favorite", favorite);
        JSONObject body = new JSONObject().put("syncItems", new JSONArray().put(item));
        // A random device id each time makes the host treat every post as coming from a device
        // other than this one.
        HttpClient.SendHttpPost("https://quotes.bookshop.example/api/quotes/query?locale=en&userID="
                + AppSettings.getInstance().getUserId() + "&deviceID=other-" + UUID.randomUUID() + "&lastSyncID=0", body, null);
    }

    @Test
    public void quoteStructurePatternStoresTheQuoteWithItsSourceAuthorsAndTopics() {
        // Signs in without a new account; the test does not use the host.
        start();
        DBQuote quote = new DBQuote();
        quote.setQuoteId(UUID.randomUUID().toString());
        quote.setQuoteText("Salt and wind remember every ship.");
        DBQuoteSource source = new DBQuoteSource();
        source.setSourceId(9101);
        source.setName("Harbour Notes");
        DBQuoteAuthor author = new DBQuoteAuthor();
        author.setAuthorId(9501);
        author.setFirstName("Ida");
        author.setLastName("Marsh");
        DBQuoteTopic topic = new DBQuoteTopic();
        topic.setTopicId(9601);
        topic.setName("Harbours");

        // insertInDb writes through the writable database it is given.
        new QuoteStructurePattern(quote, source, Collections.singletonList(author), Collections.singletonList(topic))
                .insertInDb(DBSQLiteHelper.getInstance().getWritableDatabase());

        DBQuote stored = DBQuote.findQuoteById(quote.getQuoteId());
        assertEquals("Salt and wind remember every ship.", stored.getQuoteText());
        // The stored quote keeps a source id, which findSourceByPrimaryId resolves back to the
        // source's name.
        assertEquals("Harbour Notes", DBQuoteSource.findSourceByPrimaryId(stored.getSourceId()).getName());
        // Author and topic are read through the link tables, keyed by the stored quote's local row
        // id.
        assertEquals("Marsh", DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(stored.getId()).get(0).getLastName());
        assertEquals("Harbours", DBLinkTopicToQuote.getQuoteTopicsByQuoteId(stored.getId()).get(0).getName());
        // The topic row itself must exist, not only the link to it.
        assertTrue(DBQuoteTopic.findTopicByName("Harbours") != null);
    }
}
