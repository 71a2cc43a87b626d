/*
 * Carries one subject search phrase, set in the constructor and read back by its getter.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnLocalBookSubjects {
    private String searchPhrase;

    public EvtSearchOnLocalBookSubjects(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

}
