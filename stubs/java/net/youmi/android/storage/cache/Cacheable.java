// Stand-in for the ad SDK's cache entry contract: a value stored under a hash, with a lifetime in ms.
package net.youmi.android.storage.cache;

public interface Cacheable {
    boolean load(String s);

    String serialize();

    long getExpireTime();

    String getHashValue();
}
