/*
 * Carries one int id, set in the constructor and returned by getId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenQUotesVaultSourcesFragment {

    private int id;

    public EvtOpenQUotesVaultSourcesFragment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
