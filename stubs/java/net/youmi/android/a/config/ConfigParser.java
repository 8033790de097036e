// Stand-in for the ad SDK's sub-config parser contract: reads a SubConfig from JSON.
package net.youmi.android.a.config;

import org.json.JSONObject;

public interface ConfigParser {
    SubConfig parse(JSONObject json, SubConfig old);
}
