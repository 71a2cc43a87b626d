/*
 * Keeps the WebView on its current page by returning true for every navigation request, so no link
 * is ever loaded.
 */
package com.torvotro.bookshelf.v4.info

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewClientForMediaInfo : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return true
    }
}
