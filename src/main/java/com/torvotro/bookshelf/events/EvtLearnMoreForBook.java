package com.torvotro.bookshelf.events;

import android.content.Context;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

/**
 * Learn more for a book given a context and DBSearchContent for the relevant book
 */
public class EvtLearnMoreForBook {

    /**
     * Holds the Context reference itself, so the Context stays reachable for as long as the event
     * is.
     */
    private Context ctx;
    private DBSearchContent sc;

    public EvtLearnMoreForBook(Context context, DBSearchContent content) {
        this.ctx = context;
        this.sc = content;
    }

    public Context getCtx() {
        return ctx;
    }

    public DBSearchContent getSc() {
        return sc;
    }
}
