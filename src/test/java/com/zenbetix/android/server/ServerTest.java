/*
 * Calls StampoServer directly, with no UI, against the fake backend. The first test walks a
 * session in order: temporary session, native login, profile read and update, version and zone
 * checks, then close. The second test checks how refusals surface as ServerException codes. It
 * also checks that a call without a session broadcasts the token-expired action locally.
 */
package com.zenbetix.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ServerTest extends AppTest {
    @Test
    public void sessionProfileVersionCountsAndClose() throws Exception {
        StampoServer server = StampoServer.getInstance(app);
        // The temporary session is opened on the same device id before the native login. The login
        // reply carries a code of at least six characters.
        server.openTemporarySession("device-1");
        JSONObject login = server.openNativeSession("device-1", "alice@example.com", "alice-pass-1");
        assertTrue(login.getString("code").length() >= 6);
        assertEquals("alice@example.com", Profile.fromJson(server.getProfile()).getEmail());

        server.updateProfile(null, null, "Liddell", "Alice", 0, null, "100-0001", -1, 0, -1);
        Profile updated = Profile.fromJson(server.getProfile());
        // The update is checked by reading the profile back rather than trusting the call's
        // return.
        assertEquals("Liddell", updated.getLastName());
        assertEquals(0, updated.getMyCardsDeals());

        // With no latest_version patched, client 100 has no update. After latest_version is set to
        // 120, the same client is told one is available.
        assertFalse(server.checkClientVersion(100).getBoolean("update_available"));
        backend.patch("{\"latest_version\": 120}");
        assertTrue(server.checkClientVersion(100).getBoolean("update_available"));
        assertEquals(1, server.getZoneInfo().getInt("total_cards"));

        server.closeSession();
        assertFalse(server.hasSession());
    }

    @Test
    public void refusedPasswordAndMissingSessionAreReported() throws Exception {
        StampoServer server = StampoServer.getInstance(app);
        try {
            // A wrong password fails with code 403 and a non-empty message.
            server.openNativeSession(null, "alice@example.com", "wrong");
            fail();
        } catch (StampoServer.ServerException e) {
            assertEquals(403, e.getCode());
            assertFalse(e.getMessage().isEmpty());
        }

        final List<String> seen = new ArrayList<>();
        // The receiver records each local broadcast's action. The 401 from getProfile without a
        // session should send token-expired, and its delivery is waited for after the call fails.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, new IntentFilter("jp.tamecco.ACTION_TOKEN_EXPIRED"));
        try {
            server.getProfile();
            fail();
        } catch (StampoServer.ServerException e) {
            assertEquals(401, e.getCode());
        }
        waitFor(() -> !seen.isEmpty());

        // a reply that lost its content type (a proxy) is a server error, for 200 and 403 alike
        backend.patch("{\"no_content_type\": true}");
        // getCode carries the HTTP status, so the right password fails with 200 and the wrong one
        // with 403.
        for (String password : new String[] {"alice-pass-1", "wrong"}) {
            try {
                server.openNativeSession(null, "alice@example.com", password);
                fail();
            } catch (StampoServer.ServerException e) {
                assertEquals("wrong".equals(password) ? 403 : 200, e.getCode());
            }
        }
    }
}
