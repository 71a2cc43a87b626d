package com.torvotro.bookshelf.events.v4;

/**
 * Study Tools were shown
 */
public class EvtStudyToolsShown {

}
