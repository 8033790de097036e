// Stand-in for the ad SDK's offers wall manager: no real offers wall; showOffersWall() only opens a
// plain dialog so a person or a test can see that it was asked for.
package net.youmi.android.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class OffersManager {
    private final Context mContext;

    private OffersManager(Context context) {
        mContext = context;
    }

    // A new instance per call, so no Activity is kept in a static field.
    public static OffersManager getInstance(Context context) {
        return new OffersManager(context);
    }

    public void onAppLaunch() {
    }

    public void onAppExit() {
    }

    public void showOffersWall() {
        if (mContext instanceof Activity) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Offers wall (stand-in)")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
