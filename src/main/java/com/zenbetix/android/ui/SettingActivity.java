/*
 * Runs the account settings screen. onCreate binds the views and starts a LoginTask, with this
 * activity as its callback. onResume checks the three preference radio pairs from values cached in
 * StampoApplication. onSuccess overwrites those radios with the loaded profile and calls
 * bindAccountType, which shows the rows that fit the profile's sns type. The update button packs
 * the checked radios into a Profile for EmailPasswordUpdateTask. Email and password changes go
 * through ChangeSettingVerificationActivity for a result, and onEmailPasswordSet and onError3 both
 * leave through returnToMain.
 */
package com.zenbetix.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.AppUtil;

public class SettingActivity extends StampoBaseActivity implements View.OnClickListener, LoginTask.LoginCallback, ErrorCallback {

    private Button setEmailPasswordButton;
    private Button changeEmailButton;
    private Button changePasswordButton;
    private Button completeProfileButton;
    private TextView accountTypeText;
    private TextView usernameLabel;
    private TextView usernameText;
    private TextView passwordLabel;
    private TextView passwordText;
    /**
     * Used two ways by bindAccountType: hidden when nothing needs explaining, or given the
     * complete-profile or set-email-password text.
     */
    private TextView explanationText;
    /**
     * Row of the public/private activity radios; bindAccountType shows it for the sns types 1, 3,
     * 4 and 5 and hides it for native accounts.
     */
    private LinearLayout activityRow;
    private RadioButton publicActivityRadio;
    private RadioButton privateActivityRadio;
    private RadioButton dealsOnRadio;
    private RadioButton dealsOffRadio;
    private RadioButton nearbyDealsOnRadio;
    private RadioButton nearbyDealsOffRadio;
    /**
     * Hidden together with the activity row in both native-account branches of bindAccountType.
     */
    private View horizontalBar;

    /**
     * Set as the action of the intent that returnToMain sends to StampoActivity. It is prefixed
     * with StampoApplication.packageName, so the receiver must build the same string to recognise
     * it.
     */
    protected static final String FINISH_SET_EMAIL_ACTION = StampoApplication.packageName + ".action.FINISH_SET_EMAIL_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById below depends on this layout, and a missing id would fail at the
        // first setBackgroundResource or setOnClickListener call.
        setContentView(R.layout.activity_setting);

        setEmailPasswordButton = (Button) findViewById(R.id.set_email_password);
        changeEmailButton = (Button) findViewById(R.id.change_email);
        changePasswordButton = (Button) findViewById(R.id.change_password);
        completeProfileButton = (Button) findViewById(R.id.complete_profile);
        // Kept local because only its click is needed; onClick matches it by id, not by field.
        Button updateProfileButton = (Button) findViewById(R.id.update_profile);
        accountTypeText = (TextView) findViewById(R.id.settings_account_type);
        usernameLabel = (TextView) findViewById(R.id.settings_username_label);
        usernameText = (TextView) findViewById(R.id.settings_username);
        passwordLabel = (TextView) findViewById(R.id.settings_password_label);
        passwordText = (TextView) findViewById(R.id.settings_password);
        explanationText = (TextView) findViewById(R.id.setting_explanation);
        activityRow = (LinearLayout) findViewById(R.id.setting_row_activity);
        publicActivityRadio = (RadioButton) findViewById(R.id.radio_activity_public);
        // The first radio of each pair gets the left drawable and the second the right one, the
        // same pattern for all three pairs.
        publicActivityRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_left);
        privateActivityRadio = (RadioButton) findViewById(R.id.radio_activity_private);
        privateActivityRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_right);
        dealsOnRadio = (RadioButton) findViewById(R.id.radio_my_cards_deal_on);
        dealsOnRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_left);
        dealsOffRadio = (RadioButton) findViewById(R.id.radio_my_cards_deal_off);
        dealsOffRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_right);
        nearbyDealsOnRadio = (RadioButton) findViewById(R.id.radio_stores_nearby_deal_on);
        nearbyDealsOnRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_left);
        nearbyDealsOffRadio = (RadioButton) findViewById(R.id.radio_stores_nearby_deal_off);
        nearbyDealsOffRadio.setBackgroundResource(R.drawable.segment_radio_tiffany_blue_right);
        horizontalBar = findViewById(R.id.horizontal_bar);

        // All five buttons share this activity as listener, so onClick must switch on the view id.
        setEmailPasswordButton.setOnClickListener(this);
        changeEmailButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        completeProfileButton.setOnClickListener(this);
        updateProfileButton.setOnClickListener(this);

        // Uses the same setup arguments as StampoMapActivity before the title is set on the custom
        // view; setActionBarTitle reads getCustomView(), so setup has to come first.
        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.setting_header);

        // This activity fills both constructor arguments and implements LoginTask.LoginCallback,
        // so the result comes back through onSuccess below. It runs on the thread pool rather than
        // the default serial executor.
        LoginTask loginTask = new LoginTask(this, this);
        //noinspection unchecked
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The key must match the one passed to endTimedEvent in onPause, or the timed event is
        // never closed.
        AnalyticsTracker.getInstance().logTimedEventStart("SettingActivity");

        StampoApplication app = StampoApplication.getInstance(this);
        // Only a cached 1 checks private. 0, -1 and any other value fall to public, for example 7
        // shows public.
        switch (app.getProfileActivity()) {
            case 1:
                privateActivityRadio.setChecked(true);
                break;
            case 0:
            case -1:
            default:
                publicActivityRadio.setChecked(true);
                break;
        }
        // Here only 0 means off. 1, -1 or any other value checks on, so this default runs the
        // opposite way to the activity switch above.
        switch (app.getProfileMyCardsDeals()) {
            case 0:
                dealsOffRadio.setChecked(true);
                break;
            case 1:
            case -1:
            default:
                dealsOnRadio.setChecked(true);
                break;
        }
        // Same rule as the deals switch: only 0 checks off.
        switch (app.getProfileStoresNearbyDeals()) {
            case 0:
                nearbyDealsOffRadio.setChecked(true);
                break;
            case 1:
            case -1:
            default:
                nearbyDealsOnRadio.setChecked(true);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("SettingActivity");
    }

    @Override
    public void onClick(View view) {
        // The intent is used only by the change-email and change-password cases. Both carry the
        // cached email, and each has an action extra equal to its request code (1 for email, 2 for
        // password).
        StampoApplication app = StampoApplication.getInstance(this);
        Intent intent = new Intent(this, ChangeSettingVerificationActivity.class);
        intent.putExtra("email_address", app.getProfileEmail());
        switch (view.getId()) {
            case R.id.change_email:
                intent.putExtra("action", 1);
                startActivityForResult(intent, 1);
                break;
            case R.id.change_password:
                intent.putExtra("action", 2);
                startActivityForResult(intent, 2);
                break;
            case R.id.set_email_password:
                showSetEmailPasswordDialog();
                break;
            case R.id.complete_profile:
                // Cast to Context picks the launchMissingProfile overload that takes a Context;
                // StampoBaseActivity.onUserLoaded calls it the same way.
                AppUtil.launchMissingProfile((Context) this);
                break;
            case R.id.update_profile:
                // Only the three preference fields are set on a fresh Profile. Each radio maps to
                // 0/1 the same way onSuccess reads it back: for example, private checked, deals on
                // and nearby off gives activity 1, myCardsDeals 1 and storesNearbyDeals 0.
                Profile profile = new Profile();
                if (privateActivityRadio.isChecked()) {
                    profile.setActivity(1);
                } else {
                    profile.setActivity(0);
                }
                if (dealsOffRadio.isChecked()) {
                    profile.setMyCardsDeals(0);
                } else {
                    profile.setMyCardsDeals(1);
                }
                if (nearbyDealsOffRadio.isChecked()) {
                    profile.setStoresNearbyDeals(0);
                } else {
                    profile.setStoresNearbyDeals(1);
                }
                // Like LoginTask, it gets this activity for both arguments and runs on the thread
                // pool.
                EmailPasswordUpdateTask updateTask = new EmailPasswordUpdateTask(this, this, profile);
                //noinspection unchecked
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                break;
        }
    }

    @Override
    @TargetApi(11)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 are the request codes from onClick, and RESULT_OK closes this screen. Code
        // 3 is not issued by onClick; on RESULT_OK, recreate() reruns onCreate, which starts a
        // fresh LoginTask. recreate() exists from API 11, which is why the method carries
        // TargetApi(11).
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    recreate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the account rows from profile.getSns(). For 1, 3, 4 and 5 it shows the matching handle
     * as username, hides the complete-profile button and explanation when app.isProfileComplete()
     * is true, otherwise shows the button with its text, and shows the activity row. For 2 with a
     * non-empty email it is a native account; any other case, including 2 with an empty email, is
     * native without an email.
     */
    private void bindAccountType(Profile profile) {
        StampoApplication app = StampoApplication.getInstance(this);
        if (profile.getSns() == 1) {
            // Facebook
            accountTypeText.setText("Facebook");
            // The username is set only for a non-empty handle; a null or empty one leaves the
            // layout's text in place.
            if (!TextUtils.isEmpty(profile.getFacebookUsername())) {
                usernameText.setText(profile.getFacebookUsername());
            }
            // In the incomplete case only the explanation text is set, not its visibility, so it
            // shows only if the layout leaves it visible.
            if (app.isProfileComplete()) {
                completeProfileButton.setVisibility(View.GONE);
                explanationText.setVisibility(View.GONE);
            } else {
                completeProfileButton.setVisibility(View.VISIBLE);
                explanationText.setText(R.string.setting_complete_profile_explanation);
            }
            activityRow.setVisibility(View.VISIBLE);
        } else if (profile.getSns() == 4) {
            // Google+
            accountTypeText.setText("Google+");
            if (!TextUtils.isEmpty(profile.getGplusUsername())) {
                usernameText.setText(profile.getGplusUsername());
            }
            if (app.isProfileComplete()) {
                completeProfileButton.setVisibility(View.GONE);
                explanationText.setVisibility(View.GONE);
            } else {
                completeProfileButton.setVisibility(View.VISIBLE);
                explanationText.setText(R.string.setting_complete_profile_explanation);
            }
            activityRow.setVisibility(View.VISIBLE);
        } else if (profile.getSns() == 3) {
            // Twitter
            accountTypeText.setText("Twitter");
            if (!TextUtils.isEmpty(profile.getTwitterHandle())) {
                usernameText.setText(profile.getTwitterHandle());
            }
            if (app.isProfileComplete()) {
                completeProfileButton.setVisibility(View.GONE);
                explanationText.setVisibility(View.GONE);
            } else {
                completeProfileButton.setVisibility(View.VISIBLE);
                explanationText.setText(R.string.setting_complete_profile_explanation);
            }
            activityRow.setVisibility(View.VISIBLE);
        } else if (profile.getSns() == 5) {
            // Phone number
            accountTypeText.setText(R.string.phone_number_title);
            if (!TextUtils.isEmpty(profile.getDigitsHandle())) {
                usernameText.setText(profile.getDigitsHandle());
            }
            if (app.isProfileComplete()) {
                completeProfileButton.setVisibility(View.GONE);
                explanationText.setVisibility(View.GONE);
            } else {
                completeProfileButton.setVisibility(View.VISIBLE);
                explanationText.setText(R.string.setting_complete_profile_explanation);
            }
            activityRow.setVisibility(View.VISIBLE);
        } else if (profile.getSns() == 5) {
            // Phone number
            accountTypeText.setText(R.string.phone_number_title);
            if (!TextUtils.isEmpty(profile.getDigitsHandle())) {
                usernameText.setText(profile.getDigitsHandle());
            }
            if (app.isProfileComplete()) {
                completeProfileButton.setVisibility(View.GONE);
                explanationText.setVisibility(View.GONE);
            } else {
                completeProfileButton.setVisibility(View.VISIBLE);
                explanationText.setText(R.string.setting_complete_profile_explanation);
            }
            activityRow.setVisibility(View.VISIBLE);
        } else if (profile.getSns() == 2 && !TextUtils.isEmpty(profile.getEmail())) {
            // Native
            accountTypeText.setText(R.string.setting_native);
            // This branch alone reveals the change-email and change-password buttons that onClick
            // handles with request codes 1 and 2.
            usernameText.setText(profile.getEmail());
            passwordLabel.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            changeEmailButton.setVisibility(View.VISIBLE);
            changePasswordButton.setVisibility(View.VISIBLE);
            explanationText.setVisibility(View.GONE);
            activityRow.setVisibility(View.GONE);
            horizontalBar.setVisibility(View.GONE);
        } else {
            // Native but email not set
            accountTypeText.setText("Native");
            // The username pair is hidden and set_email_password is shown; its click opens
            // SetEmailPasswordDialog.
            usernameLabel.setVisibility(View.GONE);
            usernameText.setVisibility(View.GONE);
            setEmailPasswordButton.setVisibility(View.VISIBLE);
            explanationText.setText(R.string.setting_email_password_explanation);
            activityRow.setVisibility(View.GONE);
            horizontalBar.setVisibility(View.GONE);
        }
    }

    private void showSetEmailPasswordDialog() {
        // A new dialog instance is created on each click and shown under a fixed tag.
        SetEmailPasswordDialog setEmailPasswordDialog = SetEmailPasswordDialog.newInstance();
        setEmailPasswordDialog.show(getSupportFragmentManager(), "setEmailPasswordDialog");
    }

    @Override
    public void onSuccess(Profile profile) {
        // Same mapping as onResume, applied to the loaded profile: activity 1 checks private,
        // anything else public; deals 0 checks off, anything else on.
        if (profile.getActivity() == 1) {
            privateActivityRadio.setChecked(true);
        } else {
            publicActivityRadio.setChecked(true);
        }

        if (profile.getMyCardsDeals() == 0) {
            dealsOffRadio.setChecked(true);
        } else {
            dealsOnRadio.setChecked(true);
        }

        if (profile.getStoresNearbyDeals() == 0) {
            nearbyDealsOffRadio.setChecked(true);
        } else {
            nearbyDealsOnRadio.setChecked(true);
        }

        // Set Application profile
        StampoApplication app = StampoApplication.getInstance(this);
        // Must run before bindAccountType, which reads app.isProfileComplete() to decide the
        // complete-profile button and explanation.
        app.updateProfileComplete(profile);

        bindAccountType(profile);
    }

    @Override
    public void onFailure(Exception e) {

    }

    /**
     * Public and without Override, so it is not part of either callback interface implemented
     * here; like onError3 it leaves through returnToMain.
     */
    public void onEmailPasswordSet() {
        returnToMain();
    }

    @Override
    public void onError3(int what) {
        // Any error code gives the same result: back to StampoActivity.
        returnToMain();
    }

    private void returnToMain() {
        Intent intent = new Intent(this, StampoActivity.class);
        // CLEAR_TOP with SINGLE_TOP clears the activities above an existing StampoActivity in the
        // task and hands it this intent instead of creating a new instance. The action tells it
        // why it was reached.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(FINISH_SET_EMAIL_ACTION);
        startActivity(intent);
        // Also closes this screen, in case it is not above StampoActivity in the task.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this transition replaces the default animation of
        // the finishing activity.
        overridePendingTransition(R.anim.entrer_from_left, R.anim.exit_to_right);
    }
}
