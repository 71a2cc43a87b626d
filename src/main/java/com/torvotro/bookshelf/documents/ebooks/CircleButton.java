/*
 * A button that paints a filled circle centred in its bounds, with a radius of one third of its
 * width. A 1dp grey outline is added when the colour is close to white, and a white check bitmap
 * is drawn when selected. Colours are given as RGB and forced opaque: 0xfb3335 is painted as
 * 0xfffb3335. The check bitmap is rescaled to a third of the view on each size change.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class CircleButton extends AppCompatButton {

    /**
     * Stored as RGB without alpha, and returned by getColor exactly as set.
     */
    private int mColor = 0xff0000;
    private Paint mPaint = new Paint();
    private Paint mStrokePaint;
    private Bitmap mCheckmark;
    private Bitmap mScaledBitmap;
    private boolean mSelected;

    public CircleButton(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint.setColor(mColor | 0xff000000);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint = null;
        mCheckmark = BitmapFactory.decodeResource(getResources(), R.drawable.small_white_check);
        mSelected = false;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        // Only the paint gets the opaque alpha bits; mColor keeps the value passed in.
        mColor = color;
        mPaint.setColor(mColor | 0xff000000);
        // The outline is kept only while the color is near white.
        if(Utils.isColorCloseToWhite(color)) {
            mStrokePaint = new Paint();
            mStrokePaint.setColor(Utils.getColor(getContext(), R.color.grey));
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(BookshelfApp.pixelsFromDip(1));
        } else {
            mStrokePaint = null;
        }
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // Only mSelected is stored and the view redrawn; onDraw reads this flag to decide whether
        // to paint the check.
        mSelected = selected;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 90x90 view gets a 30x30 check. onDraw uses this bitmap when selected, so selection is
        // drawn only after a size has been assigned.
        mScaledBitmap = Bitmap.createScaledBitmap(mCheckmark, w / 3, h / 3, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 3, mPaint);
        if(mStrokePaint != null) {
            canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/3, mStrokePaint);
        }
        if(mSelected) {
            // The check's x is the bitmap width minus 2 (28 for a 30px check), and it is centred
            // vertically.
            canvas.drawBitmap(mScaledBitmap, mScaledBitmap.getWidth() - 2, getHeight()/2 - mScaledBitmap.getHeight()/2, mPaint);
        }
    }

}
