/*
 * Checks DeviceGroup's JSON mapping, with statics reset before each test. A full object must
 * survive a fromJson/toJson/fromJson round trip, and fromJson must need only notificationKeyName.
 */
package com.dalritra.hwal2.AndroidHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrarel.zjtx.AppTestSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupTest {
    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
    }

    @Test
    public void jsonRoundTripKeepsNameKeyAndTokens() throws JSONException {
        String json = "{\"notificationKeyName\":\"k\",\"notificationKey\":\"nk\",\"tokens\":{\"a\":\"t1\",\"b\":\"t2\"}}";

        // Parses, serialises and parses again, so the asserts cover both directions of the
        // mapping.
        DeviceGroup back = DeviceGroup.fromJson(new JSONObject(DeviceGroup.fromJson(new JSONObject(json)).toJson().toString()));

        assertEquals("k", back.notificationKeyName);
        assertEquals("nk", back.notificationKey);
        assertEquals(2, back.tokens.size());
        assertEquals("t1", back.tokens.get("a"));
        assertEquals("t2", back.tokens.get("b"));
    }

    @Test
    public void onlyTheKeyNameIsRequired() throws JSONException {
        DeviceGroup bare = DeviceGroup.fromJson(new JSONObject("{\"notificationKeyName\":\"k\"}"));
        // A missing notificationKey comes back as an empty string, and missing tokens come back as
        // an empty map.
        assertEquals("", bare.notificationKey);
        assertTrue(bare.tokens.isEmpty());

        // Without notificationKeyName, fromJson throws JSONException even though tokens is
        // present.
        assertThrows(JSONException.class, () -> DeviceGroup.fromJson(new JSONObject("{\"tokens\":{}}")));
    }
}
