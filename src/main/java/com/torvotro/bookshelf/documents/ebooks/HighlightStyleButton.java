/*
 * Image button whose fill previews a highlight choice: style 0 paints the whole button in the
 * color, and any other style paints only a 4 dp strip along the bottom, with the icon drawn over
 * it.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.belvinix.bookshelf.BookshelfApp;

public class HighlightStyleButton extends AppCompatImageButton {
    private Paint mPaint = new Paint();
    private Rect mBounds = new Rect();
    private Rect mUnderlineBounds = new Rect();
    /**
     * Kept as RGB; full alpha is ORed into the paint each time, so 0xFF0000 is drawn as opaque
     * 0xFFFF0000.
     */
    private int mColor = 0xFF0000;
    private int mStyle = 0;
    public HighlightStyleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mPaint.setColor(0xFF000000 | mColor);
        mStyle = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both rectangles are worked out again on every size change, so the fill and the underline
        // follow the current view size.
        getDrawingRect(mBounds);
        mUnderlineBounds.top = (int)(mBounds.bottom - BookshelfApp.convertDPToPixels(4));
        mUnderlineBounds.left = mBounds.left;
        mUnderlineBounds.right = mBounds.right;
        mUnderlineBounds.bottom = mBounds.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mStyle == 0)
        {
            canvas.drawRect(mBounds, mPaint);
        }
        else
        {
            canvas.drawRect(mUnderlineBounds, mPaint);
        }
        // Drawing the superclass last puts the button's image on top of the colored area.
        super.onDraw(canvas);
    }

    public void setColor(int color)
    {
        mColor = color;
        mPaint.setColor(0xFF000000 | color);
        this.invalidate();
    }

    public int getColor()
    {
        return mColor;
    }

    public void setStyle(int style)
    {
        mStyle = style;
        this.invalidate();
    }

    public int getStyle()
    {
        return mStyle;
    }
}
