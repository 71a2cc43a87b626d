/*
 * Declares no members, so instances differ only in their type.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtSleepTimerSet {}
