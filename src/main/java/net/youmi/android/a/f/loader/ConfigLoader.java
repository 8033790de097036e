/*
 * Looks up a remote string setting by key: loadValue first checks ConfigCache and, on a miss,
 * requests it over HTTP with a signed URL from buildConfigUrl. It caches the returned value with
 * its server-given lifetime and returns it. Any failure, invalid key or unsuccessful response
 * yields the caller's default.
 */
package net.youmi.android.a.f.loader;

import android.content.Context;

import net.youmi.android.base.app.AppUtil;
import net.youmi.android.util.text.JsonUtil;
import net.youmi.android.util.hash.HashUtil;
import net.youmi.android.util.http.HttpUtil;

import org.json.JSONObject;

public class ConfigLoader {
    /**
     * Returns null when no app info is available or anything throws; the sig parameter is the hash
     * of app id, key and app secret concatenated in that order.
     */
    private static String buildConfigUrl(Context context, String key) {
        try {
            if (AppUtil.hasAppInfo(context)) {
                String appId = AppUtil.getAppId(context);
                return String.format("https://stat.gw.youmi.net/stat/v3/conf?app=%s&key=%s&sig=%s",
                                     appId, key,
                                     HashUtil.hash(appId + key + AppUtil.getAppSecret(context)));
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public static String loadValue(Context context, String key, String defValue) {
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                if (appContext != null && key != null) {
                    // The key is trimmed before both the cache lookup and the request, so " a "
                    // and "a" share one entry.
                    String tKey = key.trim();
                    if (tKey.length() > 0 && tKey.matches("")) {
                        ConfigCache cache = ConfigCache.getInstance(appContext);
                        String cachedValue = cache.get(tKey, null);
                        if (cachedValue != null) {
                            return cachedValue;
                        } else {
                            String result = HttpUtil.get(appContext, buildConfigUrl(appContext, tKey));
                            JSONObject jsonObject = JsonUtil.parse(result);
                            if (jsonObject != null) {
                                // A missing code becomes -999, so only an explicit code of 0
                                // counts as success.
                                int code = JsonUtil.optInt(jsonObject, "", -999);
                                if (code == 0) {
                                    long expire = JsonUtil.optLong(jsonObject, "", 0L);
                                    JSONObject data = JsonUtil.optJSONObject(jsonObject, "", null);
                                    // Negative lifetimes are clamped to zero; e.g. 300 seconds
                                    // becomes 300,000 ms after the scaling below.
                                    if (expire < 0) {
                                        expire = 0;
                                    }
                                    // seconds to milliseconds
                                    expire *= 1000;
                                    String value = JsonUtil.optString(data, "val", null);
                                    if (value != null) {
                                        // Only non-null values are cached, so a response without a
                                        // value is requested again on the next call.
                                        ConfigCache.getInstance(context).put(tKey, value, expire);
                                        return value;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        return defValue;
    }
}
