/*
 * Bundles five result lists into one object: authors, book titles, book content, quote topics and
 * books with content. The constructor stores each list by reference, with no copying and no null
 * checks, and each getter hands back that same list. A change made to a list through any holder is
 * therefore seen by all of them, and a null argument comes back out as null.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.v4.search.AuthorSearchObject;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;

import java.util.List;

public class EvtOnlineServerSearchResults {

    private List<AuthorSearchObject> authorsList;

    private List<BookSearchItem> booksTitleList;

    private List<DBSearchContent> bookContentList;

    private List<DBQuoteTopic> topicsList;

    private List<BookWithContentObject> bookWithContentObjectList;

    public EvtOnlineServerSearchResults(List<AuthorSearchObject> authorsList, List<BookSearchItem> booksTitleList,
                                        List<DBSearchContent> bookContentList, List<DBQuoteTopic> topicsList,
                                        List<BookWithContentObject> bookWithContentObjectList) {
        // Each list is assigned as given, so an empty list and a null both pass through unchanged,
        // and receivers must handle either.
        this.authorsList = authorsList;
        this.booksTitleList = booksTitleList;
        this.bookContentList = bookContentList;
        this.topicsList = topicsList;
        this.bookWithContentObjectList = bookWithContentObjectList;
    }

    public List<AuthorSearchObject> getAuthorsList() {
        return authorsList;
    }

    public List<BookSearchItem> getBooksTitleList() {
        return booksTitleList;
    }

    public List<DBSearchContent> getBookContentList() {
        return bookContentList;
    }

    public List<DBQuoteTopic> getTopicsList() {
        return topicsList;
    }

    public List<BookWithContentObject> getBookWithContentObjectList() {
        return bookWithContentObjectList;
    }
}
