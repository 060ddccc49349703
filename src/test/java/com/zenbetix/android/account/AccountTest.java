/*
 * Exercises the account screens end to end against the backend replacement, driving real
 * activities and dialogs and then checking both the UI and the server state. Tests sign in,
 * navigate through openSettings or missingProfile, type into fields and click buttons. They then
 * settle or waitFor before asserting on toasts, dialog fragments, started intents or backend
 * records. Intents started from one activity are fed by hand into Robolectric.buildActivity to
 * reach the next screen. Results between activities are delivered with receiveResult, because
 * separately built activities are not linked.
 */
package com.zenbetix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.ui.AuthActivity;
import com.zenbetix.android.ui.ChangeSettingVerificationActivity;
import com.zenbetix.android.ui.FirebasePhoneAuthActivity;
import com.zenbetix.android.ui.MissingProfileActivity;
import com.zenbetix.android.ui.ResetPasswordActivity;
import com.zenbetix.android.ui.SettingActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, email and password changes, password reset and the missing-profile steps. */
public class AccountTest extends AppTest {

    // ---- settings

    @Test
    public void preferenceIsSavedOnTheServerAndKeptAfterARestart() {
        signIn("alice@example.com", "alice-pass-1");
        SettingActivity settings = openSettings();
        // An account that signed in with email and password shows the native account-type label
        // and its email as the username.
        assertEquals(app.getString(R.string.setting_native), text(settings, R.id.settings_account_type));
        assertEquals("alice@example.com", text(settings, R.id.settings_username));

        // Choosing "my cards deal off" and updating is expected to send push_notification=false
        // while leaving geofence true. Finishing the settings screen marks the end of the save.
        settings.findViewById(R.id.radio_my_cards_deal_off).performClick();
        settings.findViewById(R.id.update_profile).performClick();
        waitFor(settings::isFinishing);
        assertFalse(profile("alice@example.com").get("push_notification").getAsBoolean());
        assertTrue(profile("alice@example.com").get("geofence").getAsBoolean());

        // After the restart, the stored preference (0) and the checked radio must both come back
        // from persisted state, not from the old activity.
        restart();
        assertEquals(0, app.getProfileMyCardsDeals());
        assertTrue(((RadioButton) openSettings().findViewById(R.id.radio_my_cards_deal_off)).isChecked());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPasswordAndTheNewOneSignsIn() {
        signIn("alice@example.com", "alice-pass-1");
        SettingActivity settings = openSettings();
        // With a wrong password, the server's message is shown as a toast and the password dialog
        // is never added.
        ChangeSettingVerificationActivity verify = confirm(settings, R.id.change_password, "wrong");
        assertEquals("The current password is not correct.", ShadowToast.getTextOfLatestToast());
        assertNull(verify.getSupportFragmentManager().findFragmentByTag("passwordDialog"));

        // The same verification screen is retried with the right password; after settling, the
        // "passwordDialog" fragment exists.
        type(verify, R.id.login_password, "alice-pass-1");
        verify.findViewById(R.id.login_ok).performClick();
        settle();
        View dialog = dialog(verify, "passwordDialog");
        type(dialog, R.id.new_password_1, "alice-new");
        // The two new passwords differ. The conflict toast is asserted right after the click with
        // no settle, so this check happens before any request.
        type(dialog, R.id.new_password_2, "alice-other");
        dialog.findViewById(R.id.change_password).performClick();
        assertEquals(app.getString(R.string.profile_error_password_conflict), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.new_password_2, "alice-new");
        dialog.findViewById(R.id.change_password).performClick();
        // On success, the verification screen finishes with RESULT_OK. The result is handed to
        // settings by hand, and settings then closes.
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        shadowOf(settings).receiveResult(new Intent(app, ChangeSettingVerificationActivity.class), Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());

        // The old session code is kept so the wait below can tell that a new sign-in really
        // happened.
        String old = StampoServer.getInstance().getSessionCode();
        Activity top = loggedOutScreen();
        type(top, R.id.login_email, "alice@example.com");
        type(top, R.id.login_password, "alice-new");
        top.findViewById(R.id.login_ok).performClick();
        // The wait ends once the session code has changed and the backend maps the new session to
        // user "1". User "1" is alice's record, as the patch in the terms test shows.
        waitFor(() -> !old.equals(StampoServer.getInstance().getSessionCode())
                && "1".equals(backend.state().getAsJsonObject("sessions").get(StampoServer.getInstance().getSessionCode()).getAsString()));
    }

    @Test
    public void emailChangeIsCheckedAndSent() {
        signIn("alice@example.com", "alice-pass-1");
        ChangeSettingVerificationActivity verify = confirm(openSettings(), R.id.change_email, "alice-pass-1");
        View dialog = dialog(verify, "emailDialog");
        type(dialog, R.id.new_email, "alice-at-example");
        dialog.findViewById(R.id.change_email).performClick();
        assertEquals(app.getString(R.string.profile_error_email), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.new_email, "bob@example.com");
        dialog.findViewById(R.id.change_email).performClick();
        settle();
        assertEquals("This email address is already registered.", ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.new_email, "alice.abe@example.com");
        dialog.findViewById(R.id.change_email).performClick();
        // A valid new address closes the screen and shows the check-inbox toast. On the backend,
        // the old address no longer finds a user, and the new profile is unverified.
        waitFor(verify::isFinishing);
        assertEquals(app.getString(R.string.check_inbox), ShadowToast.getTextOfLatestToast());
        assertNull(backend.user("alice@example.com"));
        assertFalse(profile("alice.abe@example.com").get("verified").getAsBoolean());
    }

    /** A phone-only account (no email, no password) sets both from the settings screen. */
    @Test
    public void accountWithoutEmailSetsEmailAndPassword() {
        // The properties set the phone code and token for this sign-in only. The finally block
        // clears them so later tests never see them.
        System.setProperty("stubs.firebase.code", "123456");
        System.setProperty("stubs.firebase.token", "phone-erin-token");
        try {
            Activity top = loggedOutScreen();
            top.findViewById(R.id.auth_phone).performClick();
            Activity phone = Robolectric.buildActivity(FirebasePhoneAuthActivity.class,
                    shadowOf(top).getNextStartedActivity()).setup().get();
            type(phone, R.id.phone_number, "+81312345678");
            // Submitting the number needs a settle before the code field is used;
            // waitFor(app::isLoggedIn) then covers the sign-in itself.
            phone.findViewById(R.id.phone_number_ok).performClick();
            settle();
            type(phone, R.id.phone_code, "123456");
            phone.findViewById(R.id.phone_code_ok).performClick();
            waitFor(app::isLoggedIn);
            settle();
        } finally {
            System.clearProperty("stubs.firebase.code");
            System.clearProperty("stubs.firebase.token");
        }
        SettingActivity settings = openSettings();
        // A phone-only account has no username row in settings.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_username).getVisibility());
        settings.findViewById(R.id.set_email_password).performClick();
        settle();
        View dialog = dialog(settings, "setEmailPasswordDialog");
        type(dialog, R.id.new_email, "erin@example.com");
        type(dialog, R.id.new_password_1, "erin-pass");
        dialog.findViewById(R.id.set_email_password).performClick();
        // With the second password field left empty, the empty-password error appears and nothing
        // is sent.
        assertEquals(app.getString(R.string.profile_error_password_empty), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.new_password_2, "erin-pass");
        dialog.findViewById(R.id.set_email_password).performClick();
        waitFor(settings::isFinishing);

        // The backend user is now found by the new email and holds the chosen password. Settings
        // then starts the main screen.
        JsonObject erin = backend.user("erin@example.com");
        assertEquals("erin-pass", erin.get("password").getAsString());
        assertEquals(2, erin.getAsJsonObject("profile").get("sns").getAsInt());
        assertEquals(StampoActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordResetShowsTheServersAnswer() {
        Activity top = loggedOutScreen();
        top.findViewById(R.id.forgot_password).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        // Clicking with an empty email field must not reach the server, which the empty backend
        // log shows.
        reset.findViewById(R.id.reset_password).performClick();
        settle();
        assertEquals(0, backend.log().size());

        type(reset, R.id.registered_email, "nobody@example.com");
        reset.findViewById(R.id.reset_password).performClick();
        settle();
        // Both the "no account" and "link sent" texts come from the server and are read from the
        // latest dialog's message view.
        assertEquals("No account uses this email address.", message().getText().toString());

        type(reset, R.id.registered_email, "alice@example.com");
        reset.findViewById(R.id.reset_password).performClick();
        settle();
        assertEquals("We sent a link to reset your password to alice@example.com.", message().getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(reset.isFinishing());
    }

    // ---- missing profile

    @Test
    public void incompleteUserAcceptsTheTermsAndGivesGenderAndBirthday() {
        // bob's account still owes the terms and profile, so sign-in leads to the missing-profile
        // screen.
        signIn("bob@example.com", "bob-pass-2");
        MissingProfileActivity screen = missingProfile();
        assertEquals("The terms of use changed on 2023-11-14.", text(screen, R.id.contents_text_view));
        // Accepting the terms swaps in the profile page, whose submit button exists only after
        // that. The server's needs_tos_date is reset to 0 at the same time.
        screen.findViewById(R.id.validate).performClick();
        waitFor(() -> screen.findViewById(R.id.submit) != null);
        assertEquals(0, profile("bob@example.com").get("needs_tos_date").getAsLong());

        later(2000);
        // The year pager is assumed to start 112 years before the current year, so 1990 sits at
        // 1990 minus that first year. Month page 6 is the seventh month, which gives the stored
        // "7/01/1990".
        int yearIndex = 1990 - (Calendar.getInstance().get(Calendar.YEAR) - 112);
        ((ViewPager) screen.findViewById(R.id.gender_selector)).setCurrentItem(1);
        ((ViewPager) screen.findViewById(R.id.year_selector)).setCurrentItem(yearIndex);
        ((ViewPager) screen.findViewById(R.id.month_selector)).setCurrentItem(6);
        screen.findViewById(R.id.submit).performClick();
        waitFor(app::isProfileComplete);
        later(2000);
        assertEquals(1, profile("bob@example.com").get("gender").getAsInt());
        assertEquals("7/01/1990", profile("bob@example.com").get("birthday").getAsString());
        // Once the profile is complete, the main screen is started with ACTION_AUTH_FROM_OTHER.
        assertEquals(AuthActivity.ACTION_AUTH_FROM_OTHER, next(StampoActivity.class).getAction());
    }

    /** The profile step starts at the birthday the user already has (month/day/year), so submitting keeps it. */
    @Test
    public void knownBirthdayIsKeptByTheProfileStep() {
        // User "2" (bob) is patched to have accepted the terms and to have a birthday already, so
        // the screen opens on the profile step.
        backend.patch("{\"users\": {\"2\": {\"profile\": {\"needs_tos_date\": 0, \"birthday\": \"7/01/1990\"}}}}");
        signIn("bob@example.com", "bob-pass-2");
        MissingProfileActivity screen = missingProfile();
        later(2000);
        screen.findViewById(R.id.submit).performClick();
        waitFor(app::isProfileComplete);
        assertEquals("7/01/1990", profile("bob@example.com").get("birthday").getAsString());
        // With no selector touched, the submitted birthday equals the stored one, and the stored
        // gender is 2.
        assertEquals(2, profile("bob@example.com").get("gender").getAsInt());
    }

    @Test
    public void verificationStepShowsTheSummaryAndLogsOut() {
        signIn("carol@example.com", "carol-pass-3");
        // The session code is read before logout, because logging out replaces it. The check at
        // the end needs the old one.
        String code = StampoServer.getInstance().getSessionCode();
        MissingProfileActivity screen = missingProfile();
        assertEquals("Please verify your phone number to keep collecting stamps.", text(screen, R.id.verifySumText));
        screen.findViewById(R.id.logoutBtn).performClick();
        waitFor(() -> !app.isLoggedIn());
        settle();
        next(TopActivity.class);
        assertFalse(backend.state().getAsJsonObject("sessions").has(code));
    }

    @Test
    public void termsChangedOnTheServerOpenTheMissingProfileScreenOnTheNextStart() {
        signIn("alice@example.com", "alice-pass-1");
        // The terms flag is set on the server after sign-in, so only the next launch can notice
        // it.
        backend.patch("{\"users\": {\"1\": {\"profile\": {\"needs_tos_date\": 1800000000, \"tos_summary\": \"New terms\"}}}}");
        restart();
        launch();
        next(MissingProfileActivity.class);
    }

    // ---- helpers

    /** Settings, from the first row of the More tab. */
    private SettingActivity openSettings() {
        StampoActivity main = launch();
        // The tab strip is the first child of the title indicator. Child 4 is the More tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.title_indicator)).getChildAt(0);
        tabs.getChildAt(4).performClick();
        settle();
        ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildAt(0).performClick();
        // next() finds the intent that the row click started, and building it gives a live
        // settings screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next(SettingActivity.class)).setup().get();
        settle();
        return settings;
    }

    /** Opens the change screen behind a settings button and confirms the current password there. */
    private ChangeSettingVerificationActivity confirm(SettingActivity settings, int button, String password) {
        settings.findViewById(button).performClick();
        // Settings starts this screen for a result, so the intent comes from the for-result queue,
        // not the plain one.
        ChangeSettingVerificationActivity verify = Robolectric.buildActivity(ChangeSettingVerificationActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        type(verify, R.id.login_password, password);
        verify.findViewById(R.id.login_ok).performClick();
        settle();
        return verify;
    }

    private MissingProfileActivity missingProfile() {
        MissingProfileActivity screen = Robolectric.buildActivity(MissingProfileActivity.class,
                next(MissingProfileActivity.class)).setup().get();
        settle();
        return screen;
    }

    /** The next started activity of this class (the ones before it are skipped). */
    private Intent next(Class<?> cls) {
        // Each pass removes one intent from the application's started-activity queue. Intents for
        // other classes, or without a component, are thrown away. The assertion fails as soon as
        // the queue runs dry.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
            assertTrue("not started: " + cls.getSimpleName(), intent != null);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private JsonObject profile(String email) {
        return backend.user(email).getAsJsonObject("profile");
    }

    /**
     * The view inside the DialogFragment with this tag, used to type into and click on the
     * dialog's own controls.
     */
    private static View dialog(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static TextView message() {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The two type overloads only differ in where the EditText is looked up: an activity, or a
     * dialog's view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }
}
