// Stand-in for the ad SDK's banner view: loads no ads; draws a solid placeholder with the word "Ad"
// and, once attached to a window, reports a received ad to its listener.
package net.youmi.android.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final AdSize mSize;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdViewLinstener mListener;

    public AdView(Context context, AdSize size) {
        super(context);
        mSize = size;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdListener(AdViewLinstener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onReceivedAd(AdView.this);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize((int) (mSize.widthDp * density + 0.5f), widthMeasureSpec),
                resolveSize((int) (mSize.heightDp * density + 0.5f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF1565C0);
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, mTextPaint);
    }
}
