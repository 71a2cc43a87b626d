package com.torvotro.bookshelf.events.v4;

/**
 * Sent if login fails if the wrong credentials have been entered previously
 */
public class EvtInvalidCredentials {
}
