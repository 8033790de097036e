/*
 * Overlay that dims its whole area except one see-through hole: the clipping rect if one is set,
 * or else a circle of the reveal radius around the centre given to init. onDraw cuts the hole and
 * dispatchTouchEvent tests the same shape through inHole, so what is seen and what is touchable
 * match. cleanup drops both shapes, leaving the overlay fully dim and consuming every touch.
 */
package com.android.wifidirect.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.android.wifidirect.R;

/**
 * First-use tip: dims the screen but for a see-through circle round a centre, or a clipping
 * rect, through which touches reach the views below.
 */
public class Cling extends FrameLayout {

    /**
     * Alpha 0xCC of 0xFF: black at about 80% opacity.
     */
    private static final int DIM_COLOR = 0xCC000000;

    private String mIdentifier;

    private int[] mCentre;

    private Rect mClippingRect;

    private int mRevealRadius;

    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Cling(Context context, AttributeSet attrs) {
        super(context, attrs);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setWillNotDraw(false);
    }

    public void init(Activity activity, String id, int[] centre) {
        mIdentifier = id;
        mCentre = centre;
        mRevealRadius = activity.getResources().getDimensionPixelSize(R.dimen.reveal_radius);
    }

    public void setClippingRect(Rect rect) {
        mClippingRect = rect;
    }

    public void cleanup() {
        mCentre = null;
        mClippingRect = null;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The rectangle wins over the circle. For the circle the edge counts as inside: with radius
     * 100, a touch 60 px across and 80 px down gives 3600 + 6400 = 10000, equal to 100 squared, so
     * it falls in the hole.
     */
    private boolean inHole(float x, float y) {
        if (mClippingRect != null) {
            return mClippingRect.contains((int) x, (int) y);
        }
        if (mCentre != null) {
            float dx = x - mCentre[0];
            float dy = y - mCentre[1];
            return dx * dx + dy * dy <= mRevealRadius * mRevealRadius;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (inHole(ev.getX(), ev.getY())) {
            // The tip's own button takes its touches; the rest of the hole reaches the views below.
            return super.dispatchTouchEvent(ev);
        }
        // Outside the hole the children still see the event, but returning true consumes it so
        // nothing behind the overlay receives it.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into an offscreen layer keeps CLEAR from wiping the window beneath; restoring
        // composites the dimmed layer, hole included, back over the content.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        if (mClippingRect != null) {
            canvas.drawRect(mClippingRect, mErasePaint);
        } else if (mCentre != null) {
            canvas.drawCircle(mCentre[0], mCentre[1], mRevealRadius, mErasePaint);
        }
        canvas.restoreToCount(layer);
    }
}
