// Stand-in for the ad SDK's points listener: told when the points balance changes.
package net.youmi.android.offers;

public interface PointsChangeNotify {
    void onPointBalanceChange(int pointBalance);
}
