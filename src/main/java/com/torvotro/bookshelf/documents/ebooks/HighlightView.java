/*
 * Draws one annotation's highlight as a filled block or a 4 dp underline along its bottom edge, in
 * the annotation's color with an alpha taken from the highlight intensity setting. The color is
 * worked out again from the annotation and the current setting at construction, in setAnnotation
 * and on every invalidate, so a changed setting shows after the next invalidate.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.belvinix.bookshelf.BookshelfApp;

public class HighlightView extends View
{
    private Paint mPaint;
    private Rect mBounds;
    private int mHighlightColor;
    private DBAnnotation mAnnotation;

    public HighlightView(Context context, DBAnnotation annotation)
    {
        super(context);

        mAnnotation = annotation;
        // 256 minus the intensity, times 255, is shifted into the top byte as alpha; an intensity
        // of 255 gives 0xFF000000, fully opaque.
        mHighlightColor = annotation.getHighlightColor() | (((256 - AppSettings.getInstance().getEBookSettings().getHighlightIntensity()) * 255) << 24);
        mPaint = new Paint();
        mBounds = new Rect();
    }

    public void resetAlpha(int alpha)
    {
        mHighlightColor = mAnnotation.getHighlightColor() | (((256 - alpha) * 255) << 24);
        invalidate();
    }

    @Override
    public void invalidate()
    {
        mHighlightColor = mAnnotation.getHighlightColor() | (((256 - AppSettings.getInstance().getEBookSettings().getHighlightIntensity()) * 255) << 24);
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

        // Any style other than underline, unknown values included, draws the full rectangle.
        if (mAnnotation.getHighlightStyle() != EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue())
        {
            canvas.drawRect(mBounds, mPaint);
        }

        else
        {
            canvas.drawRect(mBounds.left, mBounds.bottom -BookshelfApp.convertDPToPixels(4), mBounds.right, mBounds.bottom, mPaint);
        }
    }

    /**
     * A new annotation brings its own color and style to the next draw.
     */
    public void setAnnotation(DBAnnotation annotation)
    {
        mAnnotation = annotation;
        mHighlightColor = mAnnotation.getHighlightColor() | (((256 - AppSettings.getInstance().getEBookSettings().getHighlightIntensity()) * 255) << 24);
        invalidate();
    }

    public DBAnnotation getAnnotation()
    {
        return mAnnotation;
    }
}
