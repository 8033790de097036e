// Stand-in for the ad SDK's HTTP helper: reaches no network and answers null.
package net.youmi.android.util.http;

import android.content.Context;

public class HttpUtil {
    public static String get(Context context, String url) {
        return null;
    }
}
