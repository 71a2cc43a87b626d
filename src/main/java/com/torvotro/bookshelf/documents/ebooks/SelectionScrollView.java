/*
 * Scroll view that carries text-selection handles, two image views, and an optional "bottom hider"
 * strip inside a frame layout looked up at inflation, so onFinishInflate must run before any other
 * method. Callers pass rectangles and points in on-screen coordinates; each method adds
 * getScrollY() to turn them into content coordinates, both when placing handles through their
 * top-left margins and when hit-testing against the handles' bounds. Handle creation and updates
 * are posted to the main thread, while clearSelection and the hit tests touch views directly.
 * mSelectionType is only stored and reported here.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class SelectionScrollView extends ScrollView {

	/**
	 * Kept in mSelectionType: NONE after inflation and clearSelection, END after
	 * createSelectHandles; START is set only through setSelectionType.
	 */
	public enum SelectionType {
		NONE, START, END
	}

	private ImageView mSelectStartImage;
	private ImageView mSelectEndImage;
	private SelectionType mSelectionType;

	/**
	 * Background colour for the bottom hider view, read each time createBottomHiderView runs, so
	 * set it beforehand.
	 */
	public int mBackgroundColorForBottomView;
	private FrameLayout mFrameLayout;


	public SelectionScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectionScrollView(Context context) {
		super(context);
	}

	public SelectionScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Initialised here rather than in the constructors, none of which set it.
		mSelectionType = SelectionType.NONE;

		mFrameLayout = (FrameLayout) findViewById(R.id.selectionLayout);
		mSelectStartImage = (ImageView) findViewById(R.id.selectHandleLeft);
		mSelectStartImage.setVisibility(View.INVISIBLE);
		mSelectEndImage = (ImageView) findViewById(R.id.selectHandleRight);
		mSelectEndImage.setVisibility(View.INVISIBLE);
	}

	public SelectionType getSelectionType() {
		return mSelectionType;
	}

	public void setSelectionType(SelectionType mSelectionType) {
		this.mSelectionType = mSelectionType;
	}

	public void setContentSize(int size) {
		final ViewGroup.LayoutParams lp = mFrameLayout.getLayoutParams();
		// The frame height is twice the given size in dp, converted to pixels, e.g. size 500 gives
		// the pixel value of 1000 dp.
		lp.height = (int) BookshelfApp.convertDPToPixels(size * 2);
		mFrameLayout.setLayoutParams(lp);
	}

	public void createSelectHandles(final Rect rclStart) {
		// Posting lets callers on other threads use this; mSelectionType becomes END at once,
		// before the handles are visible, so isSelectionActive can still be false briefly.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
				// The start handle's left margin is three quarters of its width left of the rect,
				// computed with integer division first: width 42 gives 42/4*3 = 30. Its top is the
				// rect's bottom plus the scroll offset.
				lp.setMargins(rclStart.left - getHandlerWidth() / 4 * 3, rclStart.bottom + getScrollY(), 0, 0);
				mSelectStartImage.setLayoutParams(lp);

				lp = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
				// On creation the end handle sits at the rect's right edge with no width offset.
				lp.setMargins(rclStart.right, rclStart.bottom + getScrollY(), 0, 0);
				mSelectEndImage.setLayoutParams(lp);

				mSelectStartImage.setVisibility(View.VISIBLE);
				mSelectEndImage.setVisibility(View.VISIBLE);

			}
		});
		mSelectionType = SelectionType.END;

	}

	public void updateStartSelectHandle(final Rect rcl) {
		if (mSelectStartImage != null && mSelectEndImage != null) {
			// Runs on the UI thread of the Activity found by unwrapping the view's context.
			getActivityContext(getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
					lp.setMargins(rcl.left - getHandlerWidth() / 4 * 3, rcl.bottom + getScrollY(), 0, 0);
					mSelectStartImage.setLayoutParams(lp);
				}
			});
		}
	}

	public void updateEndSelectHandle(final Rect rcl) {
		if (mSelectStartImage != null && mSelectEndImage != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
					// The end handle is shifted left by a quarter of its width, e.g. right 300 and
					// width 40 give a left margin of 290.
					lp.setMargins(rcl.right - getHandlerWidth() / 4, rcl.bottom + getScrollY(), 0, 0);
					mSelectEndImage.setLayoutParams(lp);
				}
			});
		}
	}

	/**
	 * Unlike create and update, this changes views directly, so it must be called on the main
	 * thread. It hides both handles and resets their margins to zero.
	 */
	public void clearSelection() {
		mSelectEndImage.setVisibility(View.INVISIBLE);
		mSelectStartImage.setVisibility(View.INVISIBLE);
		mSelectionType = SelectionType.NONE;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
		mSelectStartImage.setLayoutParams(lp);

		lp = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
		mSelectEndImage.setLayoutParams(lp);
	}

	/**
	 * The handle's top equals the bottom of the line it was placed for, so a character is after it
	 * when its bottom is lower, or when it is on that same line and starts further right. E.g.
	 * handle top 500 and left 290, character bottom 480 plus scroll 20 = 500 and left 310 gives
	 * true. The copy leaves the caller's Rect unchanged.
	 */
	public boolean isRectAfterEndHandle(Rect rclCharacter) {
		boolean retVal = false;
		final Rect rcl = new Rect(rclCharacter);
		final Rect oSelectEndViewRect = new Rect(mSelectEndImage.getLeft(), mSelectEndImage.getTop(), mSelectEndImage.getRight(), mSelectEndImage.getBottom());

		rcl.top = rcl.top + getScrollY();
		rcl.bottom = rcl.bottom + getScrollY();
		if (rcl.bottom > oSelectEndViewRect.top) {
			retVal = true;
		} else if (rcl.left > oSelectEndViewRect.left && rcl.bottom == oSelectEndViewRect.top) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * The mirror of isRectAfterEndHandle: true for a character on an earlier line, or on the
	 * handle's line with its right edge at or left of the handle's right edge.
	 */
	public boolean isRectBeforeStartHandle(Rect rclCharacter) {
		boolean retVal = false;
		final Rect rcl = new Rect(rclCharacter);
		final Rect oSelectStartViewRect = new Rect(mSelectStartImage.getLeft(), mSelectStartImage.getTop(), mSelectStartImage.getRight(), mSelectStartImage.getBottom());
		rcl.top = rcl.top + getScrollY();
		rcl.bottom = rcl.bottom + getScrollY();
		if (rcl.bottom < oSelectStartViewRect.top) {
			retVal = true;
		} else if (rcl.right <= oSelectStartViewRect.right && rcl.bottom == oSelectStartViewRect.top) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Only INVISIBLE counts as hidden; the bounds test is inclusive on all four edges, with the
	 * point's y moved into content coordinates.
	 */
	public boolean isPointOverStartHandler(Point ptUpMouse) {
		if (mSelectStartImage.getVisibility() == View.INVISIBLE) {
			return false;
		}

		if (ptUpMouse.x >= mSelectStartImage.getLeft() && ptUpMouse.x <= mSelectStartImage.getRight() && ptUpMouse.y + getScrollY() >= mSelectStartImage.getTop() && ptUpMouse.y + getScrollY() <= mSelectStartImage.getBottom()) {
			return true;
		}
		return false;

	}

	public boolean isPointOverEndHandler(Point ptUpMouse) {
		if (mSelectEndImage.getVisibility() == View.INVISIBLE) {
			return false;
		}

		if (ptUpMouse.x >= mSelectEndImage.getLeft() && ptUpMouse.x <= mSelectEndImage.getRight() && ptUpMouse.y + getScrollY() >= mSelectEndImage.getTop() && ptUpMouse.y + getScrollY() <= mSelectEndImage.getBottom()) {
			return true;
		}
		return false;
	}

	/**
	 * Both width and height come from the start handle and are 0 until it has been laid out.
	 */
	public int getHandlerWidth() {
		return mSelectStartImage.getWidth();
	}

	public int getHandlerHeight() {
		return mSelectStartImage.getHeight();

	}

	/**
	 * Becomes true only once the runnable posted by createSelectHandles has run.
	 */
	public boolean isSelectionActive() {
		return mSelectStartImage.getVisibility() == View.VISIBLE && mSelectEndImage.getVisibility() == View.VISIBLE;
	}

	/**
	 * Any earlier hider is removed first, so at most one view with that id exists; a null rect
	 * only removes it. The new view is placed at the rect's own frame coordinates, without a
	 * scroll adjustment.
	 */
	public void createBottomHiderView(Rect lastRectFromBottom) {
		View oView = mFrameLayout.findViewById(R.id.bottom_hider_view_static_id);
		if (oView != null) mFrameLayout.removeView(oView);
		if (lastRectFromBottom == null) return;

		oView = new View(getActivityContext(getContext()));
		oView.setId(R.id.bottom_hider_view_static_id);
		oView.setBackgroundColor(mBackgroundColorForBottomView);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lastRectFromBottom.width(), lastRectFromBottom.height(), 0);
		lp.setMargins(lastRectFromBottom.left, lastRectFromBottom.top, 0, 0);
		mFrameLayout.addView(oView, lp);
	}

	public void hideBottomHiderView() {
		View oView = mFrameLayout.findViewById(R.id.bottom_hider_view_static_id);
		if (oView != null) mFrameLayout.removeView(oView);
	}

	/**
	 * Walks the ContextWrapper chain through getBaseContext until an Activity is found; returns
	 * null if the chain ends without one.
	 */
	private Activity getActivityContext(Context context) {
		if (context == null) {
			return null;
		} else if (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			} else {
				return getActivityContext(((ContextWrapper) context).getBaseContext());
			}
		}

		return null;
	}

	/**
	 * Returning false leaves every touch unconsumed, so this view never scrolls from a finger drag
	 * and the event goes back to its parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return false;
	}

}
