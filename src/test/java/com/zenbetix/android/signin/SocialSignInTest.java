/*
 * Signs in through the Facebook, Google+ and phone-number screens reached from the logged-out
 * screen, reusing loggedOutScreenFrom and nextScreen from EmailSignInTest. Each test first sets
 * system properties that fix the token or code its sign-in yields. It then taps a sign-in button
 * through open and checks both the screen that follows and the backend user its stored session
 * points to. Those properties live for the whole JVM, so forgetTokens clears them after every
 * test.
 */
package com.zenbetix.android.signin;

import static com.zenbetix.android.signin.EmailSignInTest.loggedOutScreenFrom;
import static com.zenbetix.android.signin.EmailSignInTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.AuthActivity;
import com.zenbetix.android.ui.FacebookAuthActivity;
import com.zenbetix.android.ui.FirebasePhoneAuthActivity;
import com.zenbetix.android.ui.GplusAuthActivity;
import com.zenbetix.android.ui.MissingProfileActivity;
import com.zenbetix.android.util.SettingsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with Facebook, Google+ and a phone number; the stand-ins answer with the run's tokens. */
public class SocialSignInTest extends AppTest {

    /**
     * System properties outlast a test, so a token left set here would change what the next test's
     * sign-in sends.
     */
    @After
    public void forgetTokens() {
        for (String key : new String[] {"facebook.token", "google.account", "google.token", "firebase.code", "firebase.token"}) {
            System.clearProperty("stubs." + key);
        }
    }

    /** Taps a sign-in button of the logged-out screen and opens the screen it starts. */
    private static Activity open(Activity loggedOut, int button, Class<? extends Activity> type) {
        // getNextStartedActivity takes the intent off the queue, so the click must come first, and
        // each call sees only the screen this tap started.
        loggedOut.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(loggedOut).getNextStartedActivity()).setup().get();
    }

    /** The backend's user of the session the app stored. */
    private JSONObject sessionUser() throws Exception {
        JSONObject state = backendState();
        // Follows the stored session code to a user id and then to that user; with no stored or no
        // known code the lookup throws instead of giving null.
        String id = state.getJSONObject("sessions").getString(SettingsStore.getValue(app, "session_code", null));
        return state.getJSONObject("users").getJSONObject(id);
    }

    @Test
    public void facebookCreatesTheUserAndARefusedTokenClosesTheScreen() throws Exception {
        Activity loggedOut = loggedOutScreenFrom(launch());
        // The expected toast is the backend's 403 text for a token on its refused list, so this
        // token has to be one the backend refuses.
        System.setProperty("stubs.facebook.token", "refused-token");
        Activity facebook = open(loggedOut, R.id.auth_facebook, FacebookAuthActivity.class);
        // The refused screen closes itself; waiting for that also lets its request end before the
        // toast is read.
        waitFor(facebook::isFinishing);
        assertEquals("This facebook account can't be used to sign in.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());

        // Reopens from the same logged-out screen, now with a token the backend accepts and knows
        // no user for, so the backend creates one.
        System.setProperty("stubs.facebook.token", "fb-run-token");
        facebook = open(loggedOut, R.id.auth_facebook, FacebookAuthActivity.class);
        // A user the backend creates holds only default profile fields, so the app goes on to ask
        // for the missing profile.
        assertEquals(MissingProfileActivity.class.getName(), nextScreen(facebook).getComponent().getClassName());
        assertEquals("2", SettingsStore.getValue(app, "login_status", null));
        JSONObject user = sessionUser();
        assertEquals("fb-run-token", user.getJSONObject("identities").getString("facebook"));
        // 1 is the sns that the backend's provider table gives facebook when it creates the user.
        assertEquals(1, user.getJSONObject("profile").getInt("sns"));
    }

    @Test
    public void googlePlusSignsInWithTheAccountsToken() throws Exception {
        // Granted before the Google screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        System.setProperty("stubs.google.account", "gina@example.com");
        System.setProperty("stubs.google.token", "g-run-token");
        Activity google = open(loggedOutScreenFrom(launch()), R.id.auth_google, GplusAuthActivity.class);
        assertEquals(MissingProfileActivity.class.getName(), nextScreen(google).getComponent().getClassName());
        assertEquals("5", SettingsStore.getValue(app, "login_status", null));
        assertEquals("g-run-token", sessionUser().getJSONObject("identities").getString("google"));
    }

    @Test
    public void phoneNumberSignsInAfterTheRightCodeAndKeepsThePhoneStatus() throws Exception {
        // Seeds user 5 with the phone token and a complete, verified profile, so the sign-in finds
        // this user instead of creating one, and the app goes straight on without asking for a
        // profile.
        backend.patch("{\"users\": {\"5\": {\"identities\": {\"firebase\": \"fire-erin\"}, \"profile\": {\"first_name\": \"Erin\","
                + " \"gender\": 2, \"birthday\": \"1992-02-02\", \"verified\": true, \"sns\": 5, \"needs_tos_date\": 0}}}}");
        System.setProperty("stubs.firebase.code", "123456");
        System.setProperty("stubs.firebase.token", "fire-erin");
        Activity phone = open(loggedOutScreenFrom(launch()), R.id.auth_phone, FirebasePhoneAuthActivity.class);
        ((EditText) phone.findViewById(R.id.phone_number)).setText("+81 90-1234-5678");
        // settle lets the number step finish before any code is typed.
        phone.findViewById(R.id.phone_number_ok).performClick();
        settle();

        ((EditText) phone.findViewById(R.id.phone_code)).setText("654321");
        phone.findViewById(R.id.phone_code_ok).performClick();
        settle();
        // 654321 differs from the expected 123456, so the screen shows the library's
        // incorrect-code string and no session is opened.
        assertEquals(phone.getString(R.string.fui_incorrect_code_dialog_body), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());

        ((EditText) phone.findViewById(R.id.phone_code)).setText("123456");
        phone.findViewById(R.id.phone_code_ok).performClick();
        assertEquals(AuthActivity.ACTION_AUTH_FROM_OTHER, nextScreen(phone).getAction());
        assertTrue(app.isFirebasePhoneLogin());
        // The name comes from the seeded user, which shows that the session moved to user 5.
        assertEquals("Erin", sessionUser().getJSONObject("profile").getString("first_name"));
    }
}
