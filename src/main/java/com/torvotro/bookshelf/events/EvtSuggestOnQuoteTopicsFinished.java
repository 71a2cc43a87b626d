/*
 * Carries the DBQuoteTopic list found for a suggestion phrase. The field is named
 * foundQuotesTopics, while its getter is getFoundQuoteTopics.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBQuoteTopic;

import java.util.List;

public class EvtSuggestOnQuoteTopicsFinished {
    private List<DBQuoteTopic> foundQuotesTopics;

    public EvtSuggestOnQuoteTopicsFinished(List<DBQuoteTopic> foundQuotesTopics) {
        this.foundQuotesTopics = foundQuotesTopics;
    }

    public List<DBQuoteTopic> getFoundQuoteTopics() {
        return foundQuotesTopics;
    }
}
