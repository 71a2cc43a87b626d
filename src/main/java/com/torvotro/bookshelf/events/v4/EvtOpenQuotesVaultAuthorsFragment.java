/*
 * Carries one int id, set in the constructor and returned by getId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenQuotesVaultAuthorsFragment {

    private int id;

    public EvtOpenQuotesVaultAuthorsFragment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
