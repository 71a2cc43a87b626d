package com.torvotro.bookshelf.events.v4;

/**
 * Indicates when user becomes book shelf plus member.
 */
public class EvtUserBecamePlus {

}
