/*
 * Empty class with no fields or methods of its own.
 */
package com.torvotro.bookshelf.events;

public class EvtQuoteInfoChanged {}
