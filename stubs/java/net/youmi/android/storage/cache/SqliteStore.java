// Stand-in for the ad SDK's SQLite cache: keeps Cacheable values by hash until they expire.
package net.youmi.android.storage.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.youmi.android.core.db.ConfigDbHelper;

public class SqliteStore {
    private final String mStore;
    private final SQLiteOpenHelper mHelper;

    public SqliteStore(Context context, String store, SQLiteOpenHelper helper) {
        mStore = store;
        mHelper = helper;
    }

    // The stored value for the hash, or null when there is none or it has expired.
    private String read(String hash) {
        if (hash == null) {
            return null;
        }
        Cursor c = mHelper.getReadableDatabase().query(ConfigDbHelper.TABLE, new String[] {"value"},
                "store = ? AND hash = ? AND expire > ?",
                new String[] {mStore, hash, String.valueOf(System.currentTimeMillis())},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    protected boolean load(Cacheable item) {
        String value = read(item.getHashValue());
        return value != null && item.load(value);
    }

    protected boolean loadByHash(String hash) {
        return read(hash) != null;
    }

    // A lifetime of 0 or less keeps the value with no expiry.
    protected boolean save(Cacheable item) {
        String hash = item.getHashValue();
        String value = item.serialize();
        if (hash == null || value == null) {
            return false;
        }
        long life = item.getExpireTime();
        ContentValues cv = new ContentValues();
        cv.put("store", mStore);
        cv.put("hash", hash);
        cv.put("value", value);
        cv.put("expire", life > 0 ? System.currentTimeMillis() + life : Long.MAX_VALUE);
        return mHelper.getWritableDatabase().insertWithOnConflict(ConfigDbHelper.TABLE, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
