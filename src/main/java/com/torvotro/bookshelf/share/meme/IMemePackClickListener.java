/*
 * A single callback that receives the meme pack the user selected.
 */
package com.torvotro.bookshelf.share.meme;

import com.torvotro.bookshelf.datamodel.DBMemePack;

public interface IMemePackClickListener {
    void onMemePackClickListener(DBMemePack memePack);
}
