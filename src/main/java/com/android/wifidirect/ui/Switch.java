package com.android.wifidirect.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The mode toggle: a Switch whose state can be set with a callback around the change.
 */
public class Switch extends android.widget.Switch {

    public interface Callback {
        void onBeforeCheck();

        void onAfterCheck();
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The callback must be non-null. Both hooks run even when the state does not change. Any
     * change listener fires between them.
     */
    public void setChecked(boolean checked, Callback callback) {
        callback.onBeforeCheck();
        setChecked(checked);
        callback.onAfterCheck();
    }
}
