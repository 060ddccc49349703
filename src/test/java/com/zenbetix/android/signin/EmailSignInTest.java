package com.zenbetix.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.AuthActivity;
import com.zenbetix.android.ui.MissingProfileActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;
import com.zenbetix.android.util.SettingsStore;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with email and password on the logged-out screen, and log-out from the More tab. */
public class EmailSignInTest extends AppTest {

    /** The screen StampoActivity routes a fresh install to. */
    static Activity loggedOutScreenFrom(StampoActivity start) {
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        // The start's own requests (401s without a session, and the reset they set off) end before anyone types.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        settle();
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // Forgets what the start asked for before this screen.
        }
        return screen;
    }

    /** Types the credentials and taps sign in. */
    private static void submit(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.login_email)).setText(email);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_ok).performClick();
    }

    /** The next screen of the app that the activity starts, after its tasks and delayed steps. */
    static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent i = shadowOf(activity).getNextStartedActivity();
            next[0] = i != null && i.getComponent() != null ? i : next[0];
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void signsInAndMovesOnToTheMainScreen() throws Exception {
        Activity screen = loggedOutScreenFrom(launch());
        submit(screen, "alice@example.com", "alice-pass-1");
        Intent next = nextScreen(screen);
        String code = SettingsStore.getValue(app, "session_code", null);
        assertEquals("1", backendState().getJSONObject("sessions").getString(code));
        assertEquals("3", SettingsStore.getValue(app, "login_status", null));
        assertEquals(AuthActivity.ACTION_AUTH_FROM_OTHER, next.getAction());
        assertFalse(Robolectric.buildActivity(StampoActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void emptyFieldSendsNothingWrongPasswordShowsTheServersMessageIncompleteProfileIsAskedFor() throws Exception {
        Activity screen = loggedOutScreenFrom(launch());
        JSONObject sessions = backendState().getJSONObject("sessions");
        submit(screen, "alice@example.com", "");
        settle();
        assertEquals(sessions.toString(), backendState().getJSONObject("sessions").toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        submit(screen, "alice@example.com", "wrong-pass");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The email address or the password is not correct.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
        assertFalse(screen.isFinishing());

        submit(screen, "bob@example.com", "bob-pass-2");
        assertEquals(MissingProfileActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertEquals("3", SettingsStore.getValue(app, "login_status", null));
    }

    @Test
    public void logOutFromTheMoreTabEmptiesTheTablesAndShowsTheLoggedOutScreen() throws Exception {
        // No offers: log-out stops the offers list's loading, and a list with rows would then ask for its next
        // page, whose answer may store the badge count after the wipe.
        backend.patch("{\"programs\":[]}");
        signIn("alice@example.com", "alice-pass-1");
        String code = SettingsStore.getValue(app, "session_code", null);
        StampoActivity main = launch();
        // What the main screen loads at its start ends before the user logs out: a late answer stores a setting again.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView more = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        more.findViewHolderForAdapterPosition(5).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app.isLoggedIn());
        settle();

        assertFalse(backendState().getJSONObject("sessions").has(code));
        for (String table : StampoProvider.tableNames) {
            try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table), null, null, null, null)) {
                // Only the status the log-out writes last is left.
                assertEquals(table, table.equals("nn") ? 1 : 0, c.getCount());
            }
        }
        assertEquals("0", SettingsStore.getValue(app, "login_status", null));
        assertEquals(TopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
