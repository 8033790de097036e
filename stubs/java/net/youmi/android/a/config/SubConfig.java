// Stand-in for the ad SDK's sub-config contract: a part of a config that writes itself as JSON.
package net.youmi.android.a.config;

import org.json.JSONObject;

public interface SubConfig {
    JSONObject toJson();
}
