/*
 * A single callback that receives the theme the user selected.
 */
package com.torvotro.bookshelf.share.meme;

public interface IThemeClickListener {
    void onThemeClickListener(BookshelfTheme theme);
}
