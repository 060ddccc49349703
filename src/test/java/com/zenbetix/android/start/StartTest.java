/*
 * Checks the app's start-up on a fresh install and after a restart: what the application sets off
 * by itself, where StampoActivity sends a user without a session, and that a stored session code
 * comes back into StampoServer.
 */
package com.zenbetix.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;
import com.zenbetix.android.util.SettingsStore;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void freshInstallStartsAndRoutesToTheLoggedOutScreen() {
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The push token arrives asynchronously, so the test waits for it before checking the
        // logged-out state.
        waitFor(() -> app.getGcmToken() != null);
        assertFalse(app.isLoggedIn());

        StampoActivity main = launch();
        assertTrue(main.isFinishing());
        assertEquals(TopActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionIsRestoredOnTheNextStart() {
        signIn("alice@example.com", "alice-pass-1");
        String code = SettingsStore.getValue(app, "session_code", null);
        assertNotNull(code);

        // After the restart, the stored code must be the one StampoServer uses, and the main
        // screen stays open.
        restart();
        assertTrue(app.isLoggedIn());
        assertEquals(code, StampoServer.getInstance().getSessionCode());
        assertFalse(launch().isFinishing());
    }
}
