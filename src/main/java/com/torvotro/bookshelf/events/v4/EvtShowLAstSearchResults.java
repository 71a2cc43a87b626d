/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtShowLAstSearchResults {
}
