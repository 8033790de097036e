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
 * Stand-in for the phone's managed dialogs: Robolectric's Activity shadow builds a showDialog(id, args)
 * dialog with onCreateDialog(id) only, so an activity that overrides onCreateDialog(id, args) gets none.
 * This runs the framework's own showDialog (onCreateDialog(id, args), onPrepareDialog(id, dialog, args),
 * show) and removeDialog, which drops the kept dialog so the next showDialog builds it again.
 * Named in robolectric.properties; the rest of Activity is Robolectric's.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
