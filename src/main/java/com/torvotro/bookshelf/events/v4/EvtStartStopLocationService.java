/*
 * Has no members, so creating one needs only the default constructor.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStartStopLocationService {
}
