/*
 * Checks that Profile.fromJson maps a server profile object onto the getters, with JSON booleans
 * coming back as 1 or 0 from the int getters and a null field left null.
 */
package com.zenbetix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenbetix.android.StampoTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StampoTestRunner.class)
public class ProfileTest {
    @Test
    public void fromJsonReadsTheServerProfileAndSkipsNulls() throws Exception {
        Profile p = Profile.fromJson(new JSONObject("{\"email\":\"a@b.c\",\"gender\":2,\"sns\":2,"
                + "\"is_private\":true,\"push_notification\":false,\"geofence\":true,\"birthday\":null}"));
        assertEquals("a@b.c", p.getEmail());
        assertEquals(2, p.getGender());
        // The three JSON booleans (true, false, true) surface here as 1, 0 and 1, and the explicit
        // "birthday":null is read as no value rather than as a string.
        assertEquals(1, p.getActivity());
        assertEquals(0, p.getMyCardsDeals());
        assertEquals(1, p.getStoresNearbyDeals());
        assertNull(p.getBirthday());
    }
}
