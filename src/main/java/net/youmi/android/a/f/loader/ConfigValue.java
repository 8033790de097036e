/*
 * Cacheable holder of one string value whose identity is a hash of its decoded key. load and
 * serialize pass the value through unchanged, and the expiry is whatever setExpireTime last set,
 * defaulting to 0.
 */
package net.youmi.android.a.f.loader;

import net.youmi.android.util.text.StringCodec;
import net.youmi.android.util.hash.HashUtil;
import net.youmi.android.storage.cache.Cacheable;

public class ConfigValue implements Cacheable {
    private String value;
    private long expireTime = 0;
    private String hashValue;

    public ConfigValue(String s) {
        String key = StringCodec.decode(s);
        // If the key fails to decode, hashValue stays null.
        if (key != null) {
            hashValue = HashUtil.hash("" + key);
        }
    }

    public String getValue() {
        return value;
    }

    public void setExpireTime(long l) {
        this.expireTime = l;
    }

    public void setValue(String s) {
        // Unlike load, setValue stores the decoded form of its argument.
        this.value = StringCodec.decode(s);
    }

    @Override
    public boolean load(String s) {
        try {
            if (s != null) {
                value = s;
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    @Override
    public String serialize() {
        return value;
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public String getHashValue() {
        return hashValue;
    }
}
