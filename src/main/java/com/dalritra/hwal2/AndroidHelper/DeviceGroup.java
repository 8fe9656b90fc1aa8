/*
 * Holds a named device group, its key string and a map of token strings, and converts them to and
 * from a JSONObject. Reading needs notificationKeyName to be present, while the key and the tokens
 * object may be missing.
 */
package com.dalritra.hwal2.AndroidHelper;

import androidx.collection.ArrayMap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroup {
    public String notificationKeyName;
    public String notificationKey;
    /**
     * Starts empty in the constructor, so fromJson and toJson never see a null map.
     */
    public ArrayMap<String, String> tokens;

    public DeviceGroup() {
        tokens = new ArrayMap<>();
    }

    public static DeviceGroup fromJson(JSONObject json) throws JSONException {
        DeviceGroup instance = new DeviceGroup();
        instance.notificationKeyName = json.getString("notificationKeyName");
        // optString gives a default instead of throwing, unlike the getString call above, which
        // fails with JSONException when the name is absent.
        instance.notificationKey = json.optString("notificationKey");
        // When there is no "tokens" object, the instance keeps its empty map.
        JSONObject tokensJson = json.optJSONObject("tokens");
        if (tokensJson != null) {
            Iterator<String> iter = tokensJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                instance.tokens.put(key, tokensJson.getString(key));
            }
        }
        return instance;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notificationKeyName", notificationKeyName);
        json.put("notificationKey", notificationKey);
        // The map is wrapped in a new JSONObject, so the output nests the tokens under "tokens",
        // the same shape fromJson reads.
        json.put("tokens", new JSONObject(tokens));
        return json;
    }
}
