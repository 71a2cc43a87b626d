/*
 * Wraps a list of DBQuoteTopic results by reference, without copying, so later changes to the
 * caller's list show through getTopicsList.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBQuoteTopic;

import java.util.List;

public class EvtSearchOnLocalTopicsQuotesFinished {
    private List<DBQuoteTopic> topicsList;

    public EvtSearchOnLocalTopicsQuotesFinished(List<DBQuoteTopic> topicsList) {
        this.topicsList = topicsList;
    }

    public List<DBQuoteTopic> getTopicsList() {
        return topicsList;
    }
}
