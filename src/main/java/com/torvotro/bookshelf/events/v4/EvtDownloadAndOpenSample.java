package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a sample document has been successfully downloaded
 */

public class EvtDownloadAndOpenSample {
}
