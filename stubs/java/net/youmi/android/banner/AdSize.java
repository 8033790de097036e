// Stand-in for the ad SDK's banner size: a width and height in dp.
package net.youmi.android.banner;

public class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
