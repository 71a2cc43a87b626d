package com.torvotro.bookshelf.events.v4;

/**
 * Sent when an open popup should be closed
 */

public class EvtCloseOpenedPopups {
}
