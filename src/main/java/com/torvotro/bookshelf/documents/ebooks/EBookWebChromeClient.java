package com.torvotro.bookshelf.documents.ebooks;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import timber.log.Timber;

/**
 * Chrome client of the reader's web views (EBookFragment, the hidden paginator views, EnhancedDialogFragment):
 * passes the book scripts' console output to the log.
 */
public class EBookWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Timber.d("%s @ %s:%d", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        return true;
    }
}
