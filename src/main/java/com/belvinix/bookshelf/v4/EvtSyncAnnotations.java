/*
 * Declares an empty class with no fields or methods.
 */
package com.belvinix.bookshelf.v4;

public class EvtSyncAnnotations {
}
