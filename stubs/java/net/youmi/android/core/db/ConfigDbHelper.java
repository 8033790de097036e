// Stand-in for the ad SDK's config database: one table of (store, hash) -> value, expire time.
package net.youmi.android.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigDbHelper extends SQLiteOpenHelper {
    public static final String TABLE = "cache";

    private static ConfigDbHelper sHelper;

    private ConfigDbHelper(Context context) {
        super(context, "ad_config.db", null, 1);
    }

    public static synchronized ConfigDbHelper getHelper(Context context) {
        if (sHelper == null) {
            sHelper = new ConfigDbHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (store TEXT NOT NULL, hash TEXT NOT NULL, value TEXT,"
                + " expire INTEGER, PRIMARY KEY (store, hash))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
