/*
 * Process-wide SqliteStore for AdConfig records: getInstance lazily creates one shared instance,
 * fetchConfig builds an AdConfig for a key and returns it only if the store loads it, and
 * saveConfig stores one. Every method swallows exceptions and reports failure as null or false.
 */
package net.youmi.android.a.config;

import android.content.Context;

import net.youmi.android.core.db.ConfigDbHelper;
import net.youmi.android.storage.cache.SqliteStore;

public class ConfigManager extends SqliteStore {
    private static ConfigManager instance;

    public ConfigManager(Context context) {
        super(context, "", ConfigDbHelper.getHelper(context));
    }

    /**
     * Synchronized so concurrent first calls create one instance; if construction throws, null is
     * returned and the next call tries again.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new ConfigManager(context);
            }
        } catch (Throwable t) {

        }
        return instance;
    }

    public AdConfig fetchConfig(Context context, String key, ConfigParser configParser) {
        try {
            AdConfig config = new AdConfig(key, configParser);
            if (load(config)) {
                return config;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public boolean saveConfig(Context context, AdConfig config) {
        try {
            return save(config);
        } catch (Throwable t) {
        }
        return false;
    }

    public boolean importConfig(String s) {
        try {
            return loadByHash(AdConfig.hashKey(s));
        } catch (Throwable t) {
            return false;
        }
    }
}
