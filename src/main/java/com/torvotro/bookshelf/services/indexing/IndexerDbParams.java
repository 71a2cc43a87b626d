/*
 * Bundles the inputs for one indexing run: the context, the database file path, the paragraphs to
 * store and the book id. They are held in public fields and are not checked.
 */
package com.torvotro.bookshelf.services.indexing;

import android.content.Context;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

import java.util.ArrayList;

public class IndexerDbParams {
    public Context ctx;
    public String dbFilePath;
    public ArrayList<DBSearchContent> paragraphs;
    public String bookId;

    public IndexerDbParams(Context ctx, String dbFilePath, ArrayList<DBSearchContent> paragraphs, String bookId) {
        this.ctx = ctx;
        this.dbFilePath = dbFilePath;
        this.paragraphs = paragraphs;
        this.bookId = bookId;
    }
}
