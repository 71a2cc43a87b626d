/*
 * Carries two ints, id and selectedTab, fixed at construction; no range check is made on either
 * value.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenQuotesTabFragment {

    private int id;
    private int selectedTab;

    public EvtOpenQuotesTabFragment(int id, int selectedTab) {
        this.id = id;
        this.selectedTab = selectedTab;
    }

    public int getId() {
        return id;
    }

    public int getSelectedTab() {
        return selectedTab;
    }
}
