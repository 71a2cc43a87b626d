/*
 * Fills its whole area with a fixed RGB color whose alpha comes from the highlight intensity
 * setting.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.torvotro.bookshelf.settings.AppSettings;

public class HighlightViewSimple extends View
{
    private Paint mPaint;
    private Rect mBounds;
    private int mHighlightColor;

    public HighlightViewSimple(Context context, int color)
    {
        super(context);

        // Alpha is 256 minus the intensity, times 255, in the top byte; any alpha bits already in
        // the given color are ORed in too.
        mHighlightColor = (256 - AppSettings.getInstance().getEBookSettings().getHighlightIntensity()) * 255 << 24 | color;
        mPaint = new Paint();
        mBounds = new Rect();
    }

    /**
     * The old alpha is cleared and the colour is ORed with the new alpha.
     */
    public void resetAlpha(int alpha)
    {
        mHighlightColor = (256 - alpha) * 255 << 24 | (mHighlightColor & 0x00FFFFFF);
        invalidate();
    }

    @Override
    public void invalidate()
    {
        // Masking with 0x00FFFFFF keeps only the RGB bytes, so each redraw request replaces the
        // alpha with one from the current intensity setting.
        mHighlightColor = (mHighlightColor & 0x00FFFFFF) | ((256 - AppSettings.getInstance().getEBookSettings().getHighlightIntensity()) * 255) << 24;
        super.invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        getDrawingRect(mBounds);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mHighlightColor);
        canvas.drawRect(mBounds, mPaint);
    }

}
