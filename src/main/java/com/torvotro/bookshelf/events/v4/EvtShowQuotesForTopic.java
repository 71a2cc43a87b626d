/*
 * Carries a single DBQuoteTopic, the element type listed by EvtSearchOnLocalTopicsQuotesFinished,
 * stored as passed.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBQuoteTopic;

public class EvtShowQuotesForTopic {
    private DBQuoteTopic topic;

    public EvtShowQuotesForTopic(DBQuoteTopic topic) {
        this.topic = topic;
    }

    public DBQuoteTopic getTopic() {
        return topic;
    }
}
