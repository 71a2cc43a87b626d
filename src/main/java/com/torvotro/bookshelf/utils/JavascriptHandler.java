/*
 * Passes values from a WebView's JavaScript back to Java. getJSValue and getJSValueOnMainThread
 * queue a callback, a user object, a timestamp and a thread flag in four parallel vectors. They
 * then load a javascript: URL that evaluates the given expression and hands the result, together
 * with the timestamp, to setValue. setValue finds the matching entry, removes it from all four
 * vectors and calls the callback. getJSValueAndWait instead blocks on a latch for up to 1500 ms
 * until setReturnValue delivers a value. The object must be added to the WebView under
 * getInterfaceName for these calls to reach it.
 */
package com.torvotro.bookshelf.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belvinix.bookshelf.BookshelfApp;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JavascriptHandler {

    private CountDownLatch mCountDownLatch;
    private String mReturnValue;
    private final String mInterfaceName = "CallJS";

    /**
     * The four vectors stay index-aligned; every add and remove changes all four while holding the
     * lock on this.
     */
    private Vector<Object> mUserObjects = new Vector<Object>();
    private Vector<JavascriptResponse> mResponses = new Vector<JavascriptResponse>();
    private Vector<Timestamp> mRequestTimes = new Vector<Timestamp>();
    private Vector<Integer> mRunResultsOnMainThread = new Vector<Integer>();

    public String getInterfaceName()
    {
        return mInterfaceName;
    }

    public void getJSValue(WebView webView, String value, Object userObject, JavascriptResponse response)
    {
        String javascriptStr;
        synchronized (this)
        {
            mResponses.add(response);
            mUserObjects.add(userObject);
            Timestamp currTime = new Timestamp(System.currentTimeMillis());
            mRequestTimes.add(currTime);
            mRunResultsOnMainThread.add(0);
            // The timestamp's text is the only request key, and value is inserted as a raw
            // JavaScript expression. Two requests made in the same millisecond get equal keys, and
            // setValue resolves the one queued first.
            javascriptStr = "javascript:window." + mInterfaceName + ".setValue('" + currTime.toString() + "'," + value + ")";
        }
        // With a null WebView the entry is still queued and stays until some setValue matches its
        // timestamp.
        if (webView != null)
            webView.loadUrl(javascriptStr);
    }

    public void getJSValueOnMainThread(WebView webView, String value, Object userObject, JavascriptResponse response)
    {
        String javascriptStr;
        synchronized (this)
        {
            mResponses.add(response);
            mUserObjects.add(userObject);
            Timestamp currTime = new Timestamp(System.currentTimeMillis());
            mRequestTimes.add(currTime);
            mRunResultsOnMainThread.add(1);
            javascriptStr = "javascript:window." + mInterfaceName + ".setValue('" + currTime.toString() + "'," + value + ")";
        }
        if (webView != null)
            webView.loadUrl(javascriptStr);
    }

    public String getJSValueAndWait(WebView webView, String value)
    {
        // Returns "" if no answer arrives before the timeout.
        mReturnValue = "";
        String javascriptStr = "javascript:" + mInterfaceName + ".setReturnValue(" + value + ")";
        mCountDownLatch = new CountDownLatch(1);
        webView.loadUrl(javascriptStr);
        try
        {
            // After 1500 ms the wait ends whether or not the latch has counted down. An interrupt
            // is caught and printed, and the current value is returned.
            mCountDownLatch.await(1500, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mReturnValue;
    }

    @JavascriptInterface
    public void setReturnValue(String value)
    {
        mReturnValue = value;
        try
        {
            mCountDownLatch.countDown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setStartStopBlrsForSelection(String theResults)
    {
    }

    @JavascriptInterface
    public void setValue(String timestamp, String value)
    {
        JavascriptResponse response = null;
        Object userObject = null;
        boolean runOnMainThread = false;
        synchronized (this)
        {
            // find the pending request matching the timestamp
            int index = 0;
            Iterator<Timestamp> iterator = mRequestTimes.iterator();
            // Moves index forward until the timestamps match. If none does, index ends equal to
            // the size.
            while (iterator.hasNext() && !iterator.next().toString().equals(timestamp))
                index++;
            // A timestamp with no pending request is ignored.
            if (index >= mRequestTimes.size())
                return;

            response = mResponses.get(index);
            userObject = mUserObjects.get(index);
            mResponses.remove(index);
            mUserObjects.remove(index);
            mRequestTimes.remove(index);
            // The flag is read before it is removed, keeping the same index valid for all four
            // vectors.
            runOnMainThread = (mRunResultsOnMainThread.get(index) == 1);
            mRunResultsOnMainThread.remove(index);
        }
        final JavascriptResponse r = response;
        final Object u = userObject;
        final String v = value;

        if (runOnMainThread)
        {
            // Posts the callback to the main looper. Otherwise it runs on whichever thread called
            // setValue.
            Handler mainThreadHandler = new Handler(BookshelfApp.getAppContext().getMainLooper());
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    r.onJavascriptCall(v, u);
                }
            });
        }
        else
        {
            r.onJavascriptCall(v, u);
        }
    }
}
