/*
 * Horizontal pager that sizes each child to the whole view and lays the children side by side; it
 * shows a page by scrolling to index times width. A horizontal fling, judged by finger velocity,
 * is taken from the children and dragged with scrollBy, with resistance past either end. On
 * release the scroller snaps to the previous, next or nearest page. computeScroll drives that snap
 * and, once it stops, reports a changed page to the listener by comparing with mLastPosition,
 * which setCurrentPage also sets when it jumps without animation. A jump asked for before the view
 * has a width waits in mPendingRunnable for the first size change.
 */
package com.android.wifidirect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.android.wifidirect.LogUtil;

public class LayoutSwitcher extends LinearLayout {

    public interface OnSwitchListener {
    	
    	void onSwitch(int newPage);
    }
	
	private OnSwitchListener mListener;
	/**
	 * Shared by intercept and touch handling and cleared when a gesture is claimed or released, so
	 * each velocity reflects only the current gesture.
	 */
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	private OverScroller mScroller = new OverScroller(getContext());
	private boolean mIntercept;
	private float mLastX, mLastY;
	private boolean mScrolling;
	private Runnable mPendingRunnable;
	private int mLastPosition;
	
	/**
	 * Velocities are in pixels per second, since computeCurrentVelocity is given 1000 ms, and are
	 * capped at MAX_VELOCITY; SCROLL_DURATION is in ms.
	 */
	private float MAX_VELOCITY = 8000;
	private float INTERCEPT_SLOP_X = 800;
	private float INTERCEPT_SLOP_Y = 1000;
	private float DISTANCE_SLOP = 200;
	private float SCROLL_SLOP = 1000;
	private int SCROLL_DURATION = 400;
	private boolean mScrollEnabled = true;
	
	public LayoutSwitcher(Context context) {
		this(context, null);
	}

	public LayoutSwitcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LayoutSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is measured to exactly this view's size, whatever its own layout params ask
		// for.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int count = getChildCount();
		for (int index = 0; index < count; index++) {
			View childView = getChildAt(index);
			childView.measure(childWidthSpec, childHeightSpec);
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int count = getChildCount();
		for (int index = 0; index < count; index++) {
			View v = getChildAt(index);
			// E.g. with width 480, child 2 spans 960 to 1440 and is shown at scrollX 960.
			v.layout(index * width, 0, (index + 1) * width, height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    LogUtil.i("intercept", "onInterceptTouchEvent, ev = " + ev);
		// Reset on each call, so it becomes true only on the move that crosses the thresholds.
		mIntercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press during a running snap stops it where it is and claims the gesture, so the
			// user can catch a moving page.
			if (mScrollEnabled && !mScroller.isFinished()) {
		        mScroller.forceFinished(true);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
            mVelocityTracker.computeCurrentVelocity(1000, MAX_VELOCITY);
            float velocityX = mVelocityTracker.getXVelocity();
            float velocityY = mVelocityTracker.getYVelocity();
            // Claims only a mostly horizontal fling: more than 800 px/s sideways and under 1000
            // px/s up or down.
            if (Math.abs(velocityX) > INTERCEPT_SLOP_X && Math.abs(velocityY) < INTERCEPT_SLOP_Y) {
            	mIntercept = true;
            	// Seeds the drag so the first move in onTouchEvent measures from this point.
            	mLastX = ev.getX();
            	mVelocityTracker.clear();
            }
			break;
		}
		mVelocityTracker.addMovement(ev);
		return mIntercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// After the claim, the parent does not call onInterceptTouchEvent again for this
			// gesture, so this flag stays true and every move drags.
			if (mIntercept) {
				if (mScrollEnabled) {
	                // A finger moving left gives a positive dx and scrolls toward later pages.
	                scrollByDistance((int) (mLastX - x), 0);
				}
			} else if (mScrolling) {
				if (mScrollEnabled) {
	                scrollByDistance((int) (mLastX - x), 0);
				}
			} else {
	            mVelocityTracker.computeCurrentVelocity(1000, MAX_VELOCITY);
	            float velocityX = mVelocityTracker.getXVelocity();
	            float velocityY = mVelocityTracker.getYVelocity();
	            if (Math.abs(velocityX) > INTERCEPT_SLOP_X && Math.abs(velocityY) < INTERCEPT_SLOP_Y) {
	            	mScrolling = true;
	            }
			}
			break;
		case MotionEvent.ACTION_UP:
            // Positive velocity means the finger moved right, toward earlier pages; no new snap
            // starts while one is running.
            mVelocityTracker.computeCurrentVelocity(1000, MAX_VELOCITY);
            float velocityX = mVelocityTracker.getXVelocity();
            if (mScroller.isFinished()) {
                if (velocityX > SCROLL_SLOP) {
                    scrollToPreviousPage();
                } else if (velocityX < -SCROLL_SLOP) {
                	scrollToNextPage();
                } else {
                	restore();
                }
            }
            mVelocityTracker.clear();
			break;
		}
		
		mVelocityTracker.addMovement(event);
		// Stored on every event so each drag step is the distance since the last event.
		mLastX = x;
		mLastY = y;
		return true;
	}

	@Override
	public void computeScroll() {
		// When a snap ends, x is a multiple of width because startScroll targets page times width,
		// so x / width is the page reached; the listener hears only a change from mLastPosition.
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			scrollTo(x, y);
			invalidate();

			if (mScroller.isFinished()) {
				int width = getWidth();
				int currentPosition = x / width;
				if (currentPosition != mLastPosition) {
					if (mListener != null) {
						mListener.onSwitch(currentPosition);
					}
					mLastPosition = currentPosition;
				}
			}
		}
		
		super.computeScroll();
	}

	private void scrollByDistance(int dx, int dy) {
		int scrollX = getScrollX();
		// Past an end, movement shrinks as the overshoot grows: factor = 100 / (2|x| + 100), so 50
		// px past the first page halves a 10 px step to 5.
		if (scrollX < 0 || scrollX > (getChildCount() - 1) * getWidth()) {
			int x = scrollX < 0 ? scrollX : scrollX - (getChildCount() - 1) * getWidth();
			double factor = 100d / (Math.abs(x) * 2 + 100d);
			if (factor < 0d) {
				factor = 0d;
			}
			dx = (int) (dx * factor);
		}

		scrollBy(dx, dy);
	}
	
	/**
	 * Works out to ceil(scrollX / width) - 1: with width 100, scrollX 130, 170 and 200 each give
	 * page 1; past either end it snaps to that end page.
	 */
	private void scrollToPreviousPage() {
		int scrollX = getScrollX();
		int width = getWidth();
		int childCount = getChildCount();
	
		int page;
		if (scrollX < 0) {
			page = 0;
		} else if (scrollX > (childCount - 1) * width) {
			page = childCount - 1;
		} else {
			page = scrollX / width;
			int rounding = 0;
			if (scrollX % width > width / 2) {
				rounding = 1;
			} else if (scrollX % width < -width / 2) {
				rounding = -1;  // impossible
			} else {
				rounding = 0;
			}
			page = page + rounding;
			if (scrollX % width > width / 2 || scrollX == page * width) {
				page = page - 1;
			}
		}

		scrollToPage(page);
	}

	/**
	 * Works out to floor(scrollX / width) + 1, e.g. with width 100, scrollX 170 gives 2 and 200
	 * gives 3; scrollToPage clamps a result past the last child.
	 */
	private void scrollToNextPage() {
		int scrollX = getScrollX();
		int width = getWidth();
		int childCount = getChildCount();

		int page = 0;
		if (scrollX < 0) {
			page = 0;
		} else if (scrollX > (childCount - 1) * width) {
			page = childCount - 1;
		} else {
			page = scrollX / width;
			int rounding = 0;
			if (scrollX % width > width / 2) {
				rounding = 1;
			} else if (scrollX % width < -width / 2) {
				rounding = -1;
			} else {
				rounding = 0;
			}
			page = page + rounding;
			// A page left at most half scrolled goes forward one; e.g. width 100, scrollX 130
			// gives page 2.
			if (scrollX % width <= width / 2) {
				page = page + 1;
			}
		}

		scrollToPage(page);
	}
	
	/**
	 * Snaps to the nearest page, rounding down at exactly half: with width 100, scrollX 150 gives
	 * page 1 and 151 gives page 2.
	 */
	private void restore() {
		int scrollX = getScrollX();
		int width = getWidth();
		int childCount = getChildCount();
	
		int page;
		if (scrollX < 0 || scrollX > (childCount - 1) * width) {
			if (scrollX < 0) {
				page = 0;
			} else {
				page = childCount - 1;
			}
		} else {
			page = scrollX / width;
			int rounding = 0;
			if (scrollX % width > width / 2) {
				rounding = 1;
			} else if (scrollX % width < -width / 2) {
				rounding = -1;
			}
			page = page + rounding;
		}

		scrollToPage(page);
	}
	
	/**
	 * Clamps to the range of children and animates from the current offset over 400 ms; no scroll
	 * starts if the view is already there, so the listener is not called.
	 */
	public void scrollToPage(int page) {
		if (page < 0) {
			page = 0;
		} else if (page >= getChildCount()) {
			page = getChildCount() - 1;
		}
		int width = getWidth();
		int scrollX = getScrollX();
		if (page * width != scrollX) {
			mScroller.startScroll(scrollX, 0, page * width - scrollX, 0, SCROLL_DURATION);
			invalidate();
		}
	}
	
	/**
	 * Jumps without animation and without calling the listener.
	 */
	public void setCurrentPage(int page) {
		if (page < 0) {
			page = 0;
		} else if (page >= getChildCount()) {
			page = getChildCount() - 1;
		}
		int width = getWidth();
		final int p = page;
		// A later scroll compares against this page, so a move back off it is reported.
		mLastPosition = page;

		// Since the width is changed after the size changed, so handle this, caution!
		if (width == 0) {
			// Holds the jump until onSizeChanged supplies a width; a later call before then
			// replaces it.
			mPendingRunnable = new Runnable() {
			
				@Override
				public void run() {
					int w = getWidth();
					scrollTo(p * w, 0);
				}
			};
		} else {
			scrollTo(p * width, 0);
		}
	}
	
	/**
	 * Rounds to the nearest page the same way restore() does, so during a drag it names the page
	 * most in view.
	 */
	public int getCurrentPage() {
		int scrollX = getScrollX();
		int width = getWidth();
		int childCount = getChildCount();
		// Before the first layout there is no width to divide by; the last page set stands.
		if (width == 0) {
			return mLastPosition;
		}
		int page = 0;
		if (scrollX < 0 || scrollX > (childCount - 1) * width) {
			if (scrollX < 0) {
				page = 0;
			} else {
				page = childCount - 1;
			}
		} else {
			page = scrollX / width;
			int rounding = 0;
			if (scrollX % width > width / 2) {
				rounding = 1;
			} else if (scrollX % width < -width / 2) {
				rounding = -1;
			} else {
				rounding = 0;
			}
			page = page + rounding;
		}
		return page;
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.mListener = onSwitchListener;
	}
	
	public void setEnableScroll(boolean enable) {
		this.mScrollEnabled = enable;
	}
	
	/**
	 * Replaces the scroller, so a snap running on the old one stops advancing.
	 */
	public void setInterpolator(Interpolator interpolator) {
		mScroller = new OverScroller(getContext(), interpolator);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs the held jump once, on the first width change after it was set.
		if (w != oldw && mPendingRunnable != null) {
			mPendingRunnable.run();
			mPendingRunnable = null;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
