// Stand-in for the ad SDK's hidden-string decoder: decodes nothing (always answers null).
package net.youmi.android.util.text;

public class StringCodec {
    public static String decode(String s) {
        return null;
    }
}
