/*
 * Lets handlers trigger the post-load page animation.
 */
package com.torvotro.bookshelf.documents.ebooks;

public interface EBookPostLoadInterface {
    void postLoadAnimation();
}
