// Stand-in for the ad SDK's points manager: the balance is 0 (unpaid) unless a test calls
// givePoints().
package net.youmi.android.offers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PointsManager {
    private static PointsManager sInstance;

    private final Context mAppContext;
    private final List<PointsChangeNotify> mNotifies = new ArrayList<PointsChangeNotify>();
    private int mBalance = 0;

    private PointsManager(Context appContext) {
        mAppContext = appContext;
    }

    // One instance per application, so each new application starts unpaid again.
    public static synchronized PointsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new PointsManager(app);
        }
        return sInstance;
    }

    public int queryPoints() {
        return mBalance;
    }

    public void registerNotify(PointsChangeNotify notify) {
        mNotifies.add(notify);
    }

    public void unRegisterNotify(PointsChangeNotify notify) {
        mNotifies.remove(notify);
    }

    /**
     * For tests only: sets the balance and tells every registered PointsChangeNotify.
     * The app itself never calls this.
     */
    public void givePoints(int balance) {
        mBalance = balance;
        for (PointsChangeNotify notify : new ArrayList<PointsChangeNotify>(mNotifies)) {
            notify.onPointBalanceChange(balance);
        }
    }
}
