package com.android.wifidirect.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's managed dialogs: Activity.showDialog(int, Bundle) runs as the framework has it
 * (onCreateDialog(int, Bundle), onPrepareDialog, show), where Robolectric's activity shadow would ask
 * onCreateDialog(int) only. The rest of the activity is Robolectric's.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(FrameworkActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface FrameworkActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
