/*
 * Holds one quote with its optional source, authors and topics, and writes them to SQLite in
 * dependency order. insertInDb inserts the source first so its new id can be set on the quote,
 * then inserts the quote. Only when the quote insert yields an id does it clear the quote's author
 * and topic links and add one link for each returned author and topic id. The returned id lists
 * are also kept in fields.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;

import java.util.List;

public class QuoteStructurePattern {
    private DBQuote quote;
    private DBQuoteSource source;
    private List<DBQuoteAuthor> quoteAuthors;
    private List<DBQuoteTopic> quoteTopics;
    private List<Integer> authorsIds;
    private List<Integer> topicsIds;


    public QuoteStructurePattern(DBQuote quote, DBQuoteSource source, List<DBQuoteAuthor> quoteAuthors, List<DBQuoteTopic> quoteTopics) {
        this.quote = quote;
        this.source = source;
        this.quoteAuthors = quoteAuthors;
        this.quoteTopics = quoteTopics;
    }

    public DBQuote getQuote(){
        return quote;
    }

    public void insertInDb(SQLiteDatabase db){
        int id;
        if(this.source != null){
            id = DBQuoteSource.insertSource(this.source, db);
            // -1 means the source insert failed; the quote then keeps whatever source id it
            // already had.
            if(id != -1)
                this.quote.setSourceId(id);
        }
        id = DBQuote.insertQuote(quote, db);
        // When the quote insert returns -1, no authors, topics or links are written.
        if (id != -1) {
            // Existing links for this quote id are removed before new ones are added, so
            // afterwards the links reflect only the authors and topics given here.
            DBLinkAuthorToQuote.removeAuthorsForQuote(id);
            DBLinkTopicToQuote.removeTopicsForQuote(id);

            authorsIds = DBQuoteAuthor.insertAuthors(quoteAuthors, db);

            // A null or empty id list adds no links.
            if (authorsIds != null && authorsIds.size() > 0) {
                for (Integer idAuthor : authorsIds) {
                    DBLinkAuthorToQuote linkAuthorToQuote = new DBLinkAuthorToQuote();
                    linkAuthorToQuote.setAuthorId(idAuthor);
                    linkAuthorToQuote.setQuoteId(id);
                    DBLinkAuthorToQuote.insertLink(linkAuthorToQuote, db);
                }
            }

            topicsIds = DBQuoteTopic.insertTopics(quoteTopics, db);

            if (topicsIds != null && topicsIds.size() > 0) {
                for (Integer idTopic : topicsIds) {
                    DBLinkTopicToQuote linkTopicToQuote = new DBLinkTopicToQuote();
                    linkTopicToQuote.setQuoteId(id);
                    linkTopicToQuote.setTopicId(idTopic);
                    DBLinkTopicToQuote.insertLink(linkTopicToQuote, db);
                }
            }
        }
    }
}
