/*
 * Callback through which AddQuoteInfoAdapter reports the text of a tapped row.
 */
package com.torvotro.bookshelf.documents.quotes;

public interface IQuoteAttributeItemClickListener {
    public void onItemClick(String item);
}
