/*
 * The text size from the layout is taken as the upper bound once, at construction. On every text
 * change, and on every width change, the text is measured on a copy of the paint. The size then
 * steps down one pixel at a time until the text fits the width inside the compound padding, or
 * until it reaches the 8sp floor. Only the single-line width is measured; the height is not.
 */
package com.torvotro.bookshelf.utils.v4;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text size (down to 8sp) until the text fits its width on one line.
 * The size set in the layout is the largest size used.
 */
public class AutoFitTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getTextSize is in pixels and the floor is converted to pixels, so the loop's 1-unit
        // steps are pixels.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of height alone is skipped, since only the width affects the fit.
        if (w != oldw) refitText(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout the width is 0, and refitText returns early when no width is available. It
        // also returns while maxTextSize is still 0.
        refitText(getWidth());
    }

    private void refitText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (maxTextSize == 0 || available <= 0) return;
        // The sizes are tried on a copy so the view's own paint is changed only once, by
        // setTextSize at the end.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        // The loop stops at the first size that fits. If even the floor is too wide, it stops at
        // the floor and the text still overflows.
        while (size > minTextSize && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // This skips setting an unchanged size, which would otherwise start a new layout for
        // nothing.
        if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
