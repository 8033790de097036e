/*
 * Hosts a 320x50 banner ad view with a small close button in a frame that slides itself up into
 * view and down out of view, and draws the ad clipped to a rounded rectangle. The ad's callbacks
 * and the close button send show and hide requests through one handler. The first ad received, at
 * start or after a failure, shows the frame 2 s later, and a failure while visible hides it 2 s
 * later. Closing hides it at once and queues a reshow 30 to 60 s away. An offscreen bitmap the
 * size of the view holds each masked frame: it is made on a size change or reattach and released
 * on detach, and the ad is not drawn while the bitmap is absent.
 */
package com.android.wifidirect.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.wifidirect.LogUtil;
import com.android.wifidirect.R;

import java.util.Random;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;
import net.youmi.android.banner.AdViewLinstener;

public class AdViewWrapper extends FrameLayout {

    /**
     * Sets the redraw period that drawChild posts for the ad: 1000 / 15 = 66 ms in integer math.
     */
    private static final int FRAME_RATE = 15;
    
    /**
     * Bounds in ms for the reshow delay after the close button; the random pick in onClick
     * includes both ends.
     */
    private static final int SHOW_AD_INTERVAL_MIN = 30 * 1000;
    private static final int SHOW_AD_INTERVAL_MAX = 60 * 1000;

	private static final int MSG_SHOW_AD = 1000;
	private static final int MSG_HIDE_AD = 1001;
	
    /**
     * Arms the delayed show. The first ad received clears it, and a failure while visible sets it
     * again, so a stream of new ads schedules only one slide-in.
     */
    private boolean mFirst = true;
    
    private Context mContext;
    private Animation mHideAnimation;
    private Animation mShowAnimation;
    
    private AdListener mListener;
    
    public interface AdListener {
        public void onCloseAd();
    }
    
	/**
	 * It is built without a looper argument, so show() and hide() run on the thread that
	 * constructed the view, whatever thread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_AD:
				show();
				break;
			case MSG_HIDE_AD:
				hide();
				break;
			default:
				break;
			}
		};
	};
	
	private Button mButtonClose;

	/**
	 * Offscreen ARGB buffer, the size of the view, where drawChild composites the masked ad; both
	 * fields are null before the first size and after detach.
	 */
	private Canvas mCanvas;
	private Bitmap mBitmap;
	/**
	 * Never changed, so the buffer is drawn at the view's origin without scaling.
	 */
	private Matrix mDrawingMatrix = new Matrix();

	public AdViewWrapper(Context context) {
		this(context, null);
	}

	public AdViewWrapper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AdViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mContext = context;

		// Added first, so the frame draws it beneath the close button that is added later.
		AdView adView = getAdView();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
        addView(adView, lp);

		mButtonClose = new Button(mContext);
		mButtonClose.setBackgroundResource(R.drawable.btn_rm_ad);
        mButtonClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Slides the frame out, tells any listener, then queues one show message, so the
			    // frame comes back on its own after the delay.
			    AdViewWrapper.this.hide();
			    if (mListener != null) {
			        mListener.onCloseAd();
			    }

		        Random r = new Random();
		        // nextInt(30001) yields 0 to 30000, so the delay lies from 30000 to 60000 ms.
		        int delay = SHOW_AD_INTERVAL_MIN + r.nextInt(SHOW_AD_INTERVAL_MAX - SHOW_AD_INTERVAL_MIN + 1);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_AD, delay);
			}
		});
		
		// These sizes are raw pixels, not scaled for density, and the gravity places the button at
		// the top left over the ad.
		lp = new FrameLayout.LayoutParams(48, 48);
		lp.gravity = Gravity.LEFT;
		lp.rightMargin = 5;
		addView(mButtonClose, lp);
	}

	public void setAdListener(AdListener l) {
	    mListener = l;
	}
	
	/**
	 * Slides the frame down by its own height over 300 ms; the animation is built on the first
	 * call, so the distance is the height at that time.
	 */
	private void hide() {
	    if (mHideAnimation == null) {
	        mHideAnimation = new TranslateAnimation(0, 0, 0, AdViewWrapper.this.getHeight());
	        mHideAnimation.setDuration(300/*ms*/);
	        mHideAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A TranslateAnimation does not keep its end position, so without this the
                    // frame would jump back into place when the slide ends.
                    AdViewWrapper.this.setVisibility(View.GONE);
                }
            });
	    }
	    startAnimation(mHideAnimation);
	}
	
	/**
	 * Makes the frame visible before starting, so the slide up from one height below is seen; as
	 * in hide(), the distance is fixed at the first call.
	 */
	private void show() {
	    if (mShowAnimation == null) {
	        mShowAnimation = new TranslateAnimation(0, 0, AdViewWrapper.this.getHeight(), 0);
	        mShowAnimation.setDuration(300/*ms*/);
    
	    }
	    AdViewWrapper.this.setVisibility(View.VISIBLE);
	    startAnimation(mShowAnimation);
	}
	
	private AdView getAdView() {
        AdView adView = new AdView(mContext, AdSize.SIZE_320x50);
        adView.setAdListener(new AdViewLinstener() {
			
			@Override
			public void onSwitchedAd(AdView arg0) {
			}
			
			@Override
			public void onReceivedAd(AdView arg0) {
			    // Only the first ad after arming schedules the show, 2000 ms later.
			    if (mFirst) {
    			    mHandler.sendEmptyMessageDelayed(MSG_SHOW_AD, 2000);
    			    mFirst = false;
			    }
			}
			
			@Override
			public void onFailedToReceivedAd(AdView arg0) {
			    // Failures do nothing while the frame is hidden or invisible; while it is visible
			    // they re-arm mFirst, so the next ad received shows the frame again after the
			    // hide.
			    if (AdViewWrapper.this.getVisibility() == View.VISIBLE) {
    				mFirst = true;
    				mHandler.sendEmptyMessageDelayed(MSG_HIDE_AD, 2000);
			    }
			}
		});

        return adView;
	}
	
	/**
	 * For the ad child, paints a rounded mask into the offscreen buffer, draws the ad into a layer
	 * over it and copies the buffer to the real canvas; other children, such as the close button,
	 * draw directly.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more;

        if (child instanceof AdView) {
            LogUtil.i("adView", "drawChild, drawingTime = " + drawingTime);

            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = getWidth() - getPaddingRight();
            final int bottom = getHeight() - getPaddingBottom();
            final float radius = 8f;

            // Draw the dst bitmap.
            RectF rect = new RectF(left, top, right, bottom);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFF0000);
            if (mCanvas != null) {
                // MULTIPLY with a fully transparent color leaves zero in every channel, which
                // clears the previous frame from the buffer.
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
                mCanvas.drawRoundRect(rect, radius, radius, paint);
            }

            // Returned when there is no buffer, since nothing was drawn.
            more = false;
            
            // Draw the src bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			if (mCanvas != null) {
				mCanvas.saveLayer(rect, paint, Canvas.ALL_SAVE_FLAG);
				more = super.drawChild(mCanvas, child, drawingTime);
				mCanvas.restore();
			}

			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, mDrawingMatrix, null);
			}
			
            // Keeps redrawing about every 66 ms while the ad is drawn, so changes in the ad's
            // content reach the buffer.
            postInvalidateDelayed(1000 / FRAME_RATE);
        } else {
        	more = super.drawChild(canvas, child, drawingTime);
        }
        
		return more;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
        // Drops the old buffer and allocates one that matches the new size.
        if (width != oldWidth || height != oldHeight) {
        	reset();

			// Since the width maybe changed when onSizeChanged then we should
			// create a new Bitmap.
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
        }
        
        super.onSizeChanged(width, height, oldWidth, oldHeight);
	}
	
	/**
	 * Recycles the buffer; drawChild then skips the ad until a new one is made.
	 */
	private void reset() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mCanvas != null) {
			mCanvas = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		reset();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		// Starts invisible so the ad stays hidden until the first ad received calls show(); an
		// invisible view keeps its layout space, so its height is known for the slide.
		setVisibility(View.INVISIBLE);
		// Reattached at an unchanged size, onSizeChanged does not run again, so the bitmap that
		// detaching released is made here.
		if (mBitmap == null && getWidth() > 0 && getHeight() > 0) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
		super.onAttachedToWindow();
	}
}
