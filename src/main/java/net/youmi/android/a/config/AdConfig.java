/*
 * Cacheable configuration record keyed by a decoded string; the constructor stores the key's hash,
 * which getHashValue reports as the cache identity. serialize writes the key and session id
 * encrypted, plus flags, timestamp, sub-config JSON and app credentials, into one JSON object.
 * load reverses this, but accepts the data only if the decrypted stored key equals this instance's
 * key. Each field in load is read in its own try block, so one bad field leaves the others and
 * their earlier values in place. getExpireTime always reports the fixed timeout.
 */
package net.youmi.android.a.config;

import net.youmi.android.core.crypto.SecretCodec;
import net.youmi.android.core.info.AppInfo;
import net.youmi.android.util.text.JsonUtil;
import net.youmi.android.util.text.StringCodec;
import net.youmi.android.util.hash.HashUtil;
import net.youmi.android.storage.cache.Cacheable;

import org.json.JSONObject;

public class AdConfig implements Cacheable {
    private ConfigParser parser;
    private String extraData;
    private boolean enabled = false;
    private SubConfig subConfig;
    private AppInfo adInfo;
    private String sessionId;
    private long lastUpdate;
    private String configKey;
    private String extraInfo;
    /**
     * Fixed cache lifetime: 8 × 60 × 1000 = 480,000 ms, i.e. eight minutes; no setter changes it.
     */
    private long timeout = 8 * 60 * 1000;
    private String configKeyHash;
    private String serverTag;
    private boolean valid = true;

    public AdConfig(String s, ConfigParser parser) {
        String configKey = StringCodec.decode(s);
        // A key that fails to decode aborts construction, so every instance has a non-null
        // configKey and configKeyHash.
        if (configKey == null)
            throw new NullPointerException("");
        this.configKey = configKey;
        this.configKeyHash = hashKey(configKey);
        this.parser = parser;
    }

    /**
     * Static so a hash can be computed without constructing an AdConfig; the constructor applies
     * it to the decoded key.
     */
    public static String hashKey(String s) {
        return HashUtil.hash(s);
    }

    public String getServerTag() {
        return serverTag;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSubConfig(SubConfig subConfig) {
        this.subConfig = subConfig;
    }

    public void setAdInfo(AppInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isValid() {
        return valid;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean load(String s) {
        // Stays false unless the stored key matches; true means only that the key matched, not
        // that every later field was read.
        boolean loaded = false;
        try {
            JSONObject jsonObject = JsonUtil.parse(s);
            if (jsonObject != null) {
                String s2 = JsonUtil.optString(jsonObject, "", null);
                if (s2 != null) {
                    String s3 = SecretCodec.decrypt(s2, "");
                    // Data whose decrypted key differs from this instance's key is ignored
                    // entirely, leaving every field at its current value.
                    if (s3 != null && s3.equals(this.configKey)) {
                        loaded = true;
                        try {
                            s3 = JsonUtil.optString(jsonObject, "", null);
                            if (s3 != null) {
                                s3 = SecretCodec.decrypt(s3, "");
                                // A session id that fails to decrypt keeps the previous one rather
                                // than becoming null.
                                if (s3 != null) {
                                    this.sessionId = s3;
                                }
                            }
                        } catch (Throwable ex) {
                        }
                        try {
                            // Missing extraInfo, enabled, valid and lastUpdate fall back to the
                            // current values, whereas extraData and serverTag below default to
                            // null and so are cleared when absent.
                            this.extraInfo = JsonUtil.optString(jsonObject, "", this.extraInfo);
                        } catch (Throwable ex) {
                        }
                        try {
                            this.enabled = JsonUtil.optBoolean(jsonObject, "", this.enabled);
                        } catch (Throwable ex) {
                        }
                        try {
                            this.valid = JsonUtil.optBoolean(jsonObject, "", this.valid);
                        } catch (Throwable ex) {
                        }
                        try {
                            this.lastUpdate = JsonUtil.optLong(jsonObject, "", this.lastUpdate);
                        } catch (Throwable ex) {
                        }
                        try {
                            this.extraData = JsonUtil.optString(jsonObject, "", null);
                        } catch (Throwable ex) {
                        }
                        try {
                            this.serverTag = JsonUtil.optString(jsonObject, "", null);
                        } catch (Throwable ex) {
                        }
                        try {
                            String appId = JsonUtil.optString(jsonObject, "", null);
                            String appKey = JsonUtil.optString(jsonObject, "", null);
                            String channel = JsonUtil.optString(jsonObject, "", null);
                            String secret = JsonUtil.optString(jsonObject, "", null);
                            // Credentials are built into a fresh AppInfo and adopted only if it
                            // reports itself valid, so an incomplete set never replaces the
                            // current one.
                            final AppInfo adInfo = new AppInfo();
                            adInfo.setAppId(appId);
                            adInfo.setChannel(channel);
                            adInfo.setAppKey(appKey);
                            adInfo.setSecret(secret);
                            if (adInfo.isValid()) {
                                this.adInfo = adInfo;
                            }
                        } catch (Throwable ex3) {
                        }
                        try {
                            if (this.parser != null) {
                                // The nested object is parsed only when a parser exists; the
                                // parser is given the existing subConfig alongside the JSON, and
                                // its result replaces the field.
                                JSONObject jsonObject2 = JsonUtil.optJSONObject(jsonObject, "", null);
                                if (jsonObject2 != null) {
                                    this.subConfig = this.parser.parse(jsonObject2, this.subConfig);
                                }
                            }
                        } catch (Throwable ex) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
        return loaded;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public SubConfig getSubConfig() {
        return this.subConfig;
    }

    public AppInfo getAdInfo() {
        return this.adInfo;
    }

    @Override
    public String serialize() {
        try {
            // Returns null if building the JSON fails outside the separately guarded sub-config,
            // credentials and extraData blocks.
            JSONObject jsonObject = new JSONObject();
            // The key is always written encrypted; load decrypts and compares it to decide whether
            // to accept the record.
            jsonObject.put("", SecretCodec.encrypt(this.configKey, ""));
            if (this.sessionId != null)
                jsonObject.put("", SecretCodec.encrypt(this.sessionId, ""));
            if (this.extraInfo != null)
                jsonObject.put("", this.extraInfo);
            jsonObject.put("", this.enabled);
            jsonObject.put("", this.lastUpdate);
            if (this.subConfig != null)
                try {
                    JSONObject json = this.subConfig.toJson();
                    if (json != null)
                        jsonObject.put("", json);
                } catch (Throwable ex) {
                }
            // Credentials are written only for a valid AppInfo, matching load, which adopts them
            // only when valid.
            if (this.adInfo != null && this.adInfo.isValid())
                try {
                    jsonObject.put("", this.adInfo.getAppId());
                    jsonObject.put("", this.adInfo.getAppKey());
                    jsonObject.put("", this.adInfo.getChannel());
                    jsonObject.put("", this.adInfo.getSecret());
                } catch (Throwable ex2) {
                }
            jsonObject.put("", this.valid);
            // serverTag is put even when null; JSONObject.put with a null value removes the
            // mapping, so a null tag is simply omitted.
            jsonObject.put("", this.serverTag);
            try {
                if (this.extraData != null)
                    jsonObject.put("", this.extraData);
            } catch (Throwable ex3) {
            }
            return jsonObject.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public long getExpireTime() {
        return this.timeout;
    }

    @Override
    public String getHashValue() {
        return this.configKeyHash;
    }
}
