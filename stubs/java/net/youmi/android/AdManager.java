// Stand-in for the ad SDK's entry point: accepts the app's id and secret and does nothing with them
// (no ad service is contacted).
package net.youmi.android;

import android.content.Context;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public void init(String appId, String appSecret, boolean testMode) {
    }
}
