package com.torvotro.bookshelf.events.v4;

/**
 * Is sent when some downloading task is finished.
 */
public class EvtStopCoverDownloadTimer {}
