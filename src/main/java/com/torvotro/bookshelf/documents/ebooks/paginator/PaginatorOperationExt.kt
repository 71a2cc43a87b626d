/*
 * Returns an off-screen WebView for pagination, reusing the host's child with the given id or
 * creating and configuring a new one. JavaScript bridges are registered on every call, and
 * injected interfaces only reach pages loaded afterwards, so content should be loaded after this
 * returns.
 */
package com.torvotro.bookshelf.documents.ebooks.paginator

import android.webkit.WebView
import android.widget.FrameLayout
import com.torvotro.bookshelf.documents.ebooks.EBookWebChromeClient
import com.torvotro.bookshelf.utils.JavascriptHandler

/**
 * Overwritten on each call below, so it holds the handler from the most recent call.
 */
var mJavascriptHandler: JavascriptHandler? = null

internal fun PaginatorOperation.createHiddenWebView(rid: Int, webViewHost: FrameLayout): WebView {
    var webView = webViewHost.findViewById<WebView>(rid)
    if (webView == null) {

        webView = WebView(mActivity)
        // Sized from the right and bottom edges of mPageRect.
        val layoutParams = FrameLayout.LayoutParams(mPageRect.right, mPageRect.bottom)
        // Place the view far off screen so it stays hidden
        layoutParams.setMargins(50000, 0, 0, 0)
        webView.layoutParams = layoutParams
        webView.webViewClient = PaginatorWebViewClient()
        webView.webChromeClient = EBookWebChromeClient()
        webView.id = rid

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        webViewHost.addView(webView)
    }
    mJavascriptHandler = JavascriptHandler()

    webView.addJavascriptInterface(mJavascriptHandler!!, mJavascriptHandler!!.getInterfaceName())
    webView.addJavascriptInterface(cssWholeBookChapterPaginatorInstance, cssWholeBookChapterPaginatorInstance.javascriptInterfaceName)

    return webView
}
