/*
 * Plain view that fills its whole drawing area with a fixed highlight colour. The area is
 * refreshed in onSizeChanged, so onDraw paints the current bounds.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class SelectionView extends View{
	
	private Paint mPaint;
	private Rect mBounds;
	private int mHighlightColor = 0x80ACE0F4;

	
	public SelectionView(Context context) {
		super(context);
		
		mPaint = new Paint();
		mBounds = new Rect();
	}
	
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getDrawingRect includes the view's scroll offset.
        getDrawingRect(mBounds);
    }

    @Override
    public void onDraw(Canvas canvas) {
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setColor(mHighlightColor);
    	canvas.drawRect(mBounds, mPaint);
    }

}
