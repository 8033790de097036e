/*
 * Frame layout that can claim touch gestures from its children and, on the release of a gesture it
 * handles, takes focus and hides the soft keyboard. setInterceptTouchEvent turns claiming on and
 * sets an exempt rectangle in screen coordinates. onInterceptTouchEvent records in mIntercepted
 * whether it claimed the gesture, and onTouchEvent returns that flag to decide whether to keep
 * receiving events.
 */
package com.android.wifidirect.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class ContentView extends FrameLayout {

    private Context mContext;
    
    private boolean mInterceptTouchEvent;
    private final Rect mNotInterceptArea = new Rect();
    private boolean mIntercepted;
    
    public ContentView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mContext = context;
        init();
    }
    
    /**
     * Focusable in touch mode so that requestFocus() on release can take focus away from a text
     * field.
     */
    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    
    /**
     * A null area becomes an empty rectangle, which contains no point, so every press is claimed
     * while claiming is on.
     */
    public void setInterceptTouchEvent(boolean intercept, Rect notInterceptArea) {
        mInterceptTouchEvent = intercept;
        if (notInterceptArea != null) {
            mNotInterceptArea.set(notInterceptArea);
        } else {
            mNotInterceptArea.set(0, 0, 0, 0);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are screen based; e.g. with area (0,0,200,100), a press at (50,50)
            // goes to the children and one at (50,300) is claimed.
            if (mInterceptTouchEvent && !mNotInterceptArea.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                mIntercepted = true;
                return mIntercepted;
            }
        }
        mIntercepted = super.onInterceptTouchEvent(ev);
        return mIntercepted;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	requestFocus();
            
            // 强制隐藏键盘
          InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        
        // When no child took the press and nothing was claimed, this is false, so the rest of that
        // gesture, its release included, does not come here.
        return mIntercepted;
    }
}
