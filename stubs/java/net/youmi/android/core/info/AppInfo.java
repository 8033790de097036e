// Stand-in for the ad SDK's app info holder: app id, key, channel and secret.
package net.youmi.android.core.info;

public class AppInfo {
    private String appId;
    private String appKey;
    private String channel;
    private String secret;

    public boolean isValid() {
        return appId != null && appKey != null && secret != null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
