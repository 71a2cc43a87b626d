/*
 * WebView for book pages that reports each scroll change to one optional listener and replaces the
 * action mode the WebView would start with a callback supplied from outside. The callback must be
 * stored with setActionModeCallback before showActionBar or any action mode request, or no action
 * mode is started. Requests go through the parent view's startActionModeForChild, so nothing
 * starts while the view is detached.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Custom WebView to provide customized behavior.
 */
public class EBookWebView extends WebView
{
    /**
     * Receives the new horizontal and vertical scroll offsets after each scroll change; the old
     * offsets are not passed on.
     */
    public interface OnScrollChangedCallback
    {
        void onScroll(int x, int y);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private ActionMode.Callback mActionModeCallback;

    public EBookWebView(Context context)
    {
        super(context);
    }

    public EBookWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EBookWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        if (mOnScrollChangedCallback != null)
        {
            mOnScrollChangedCallback.onScroll(x, y);
        }
    }

    public OnScrollChangedCallback getOnScrollChangedCallback()
    {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback)
    {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public void setActionModeCallback(ActionMode.Callback callback)
    {
        mActionModeCallback = callback;
    }

    /**
     * The callback passed in is ignored and the stored one is used; null comes back when there is
     * no parent or no stored callback.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback originalCallback)
    {
        ViewParent parent = getParent();
        if (parent == null)
        {
            return null;
        }
        else if (mActionModeCallback != null)
        {
            return parent.startActionModeForChild(this, mActionModeCallback);
        }
        else
        {
            return null;
        }
    }

    public void showActionBar()
    {
        startActionMode(mActionModeCallback);
    }
}
