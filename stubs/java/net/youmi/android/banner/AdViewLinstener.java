// Stand-in for the ad SDK's banner listener (the name's spelling is the one the app uses).
package net.youmi.android.banner;

public interface AdViewLinstener {
    void onReceivedAd(AdView adView);

    void onSwitchedAd(AdView adView);

    void onFailedToReceivedAd(AdView adView);
}
