/*
 * Has no fields or methods, so its type alone carries meaning.
 */
package com.torvotro.bookshelf.events;

public class EvtNewAnnDocument {

}
