// Stand-in for the ad SDK's config value cache: ConfigValue entries kept in the SQLite store.
package net.youmi.android.a.f.loader;

import android.content.Context;

import net.youmi.android.core.db.ConfigDbHelper;
import net.youmi.android.storage.cache.SqliteStore;

public class ConfigCache extends SqliteStore {
    private static ConfigCache sInstance;

    private ConfigCache(Context context) {
        super(context, "config_values", ConfigDbHelper.getHelper(context));
    }

    public static synchronized ConfigCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigCache(context.getApplicationContext());
        }
        return sInstance;
    }

    public String get(String key, String def) {
        ConfigValue value = new ConfigValue(key);
        return load(value) ? value.getValue() : def;
    }

    public boolean put(String key, String value, long expireTime) {
        ConfigValue item = new ConfigValue(key);
        item.load(value);
        item.setExpireTime(expireTime);
        return save(item);
    }
}
