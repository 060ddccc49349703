/*
 * Base activity extended by SettingActivity and StampoMapActivity for lifecycle work shared by
 * screens. onStart binds FocusWizardService and registers connectivityReceiver with
 * LocalBroadcastManager, and onStop undoes both, so broadcasts are handled only while the activity
 * is started. onResume marks the app as foreground, shows or removes a no-connectivity banner from
 * a stored setting, starts LoadUserTask when StampoApplication.sDebugMode is false, and reshows a
 * pending mandatory update dialog. The receiver toggles the banner, starts one SessionResetTask on
 * token expiry, and stores update-prompt data for showUpdateDialog.
 */
package com.zenbetix.android.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.TapjoyHelper;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.service.FocusWizardService;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.LoadUserTask;
import com.zenbetix.android.task.SessionResetTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

public class StampoBaseActivity extends android.support.v7.app.AppCompatActivity implements LoadUserTask.UserCallback, ErrorCallback {

    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = StampoBaseActivity.class.getSimpleName();

    /**
     * Built once by showUpdateDialog and reused afterwards; onStop cancels it if it is showing.
     */
    private AlertDialog updateDialog;
    /**
     * forceUpdate and updateMessage keep the last update broadcast, so onResume can reopen a
     * mandatory prompt after onStop cancelled it.
     */
    private boolean forceUpdate;
    private String updateMessage;

    /**
     * Set before a SessionResetTask starts, so repeated token-expired broadcasts start only one
     * task; onFailure and onError3 also set it.
     */
    private boolean tokenRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the application context rather than the activity.
        TapjoyHelper.startTapjoy(getApplicationContext(), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed and keeps it while this binding exists;
        // the connection's callbacks are empty.
        bindService(new Intent(this, FocusWizardService.class),
                focusServiceConnection, Context.BIND_AUTO_CREATE);

        AnalyticsTracker.getInstance().onStartSession(getBaseContext());

        // Register broadcast receiver with LocalBroadcastManager
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.tamecco.ACTION_CONNECTIVITY");
        intentFilter.addAction("jp.tamecco.ACTION_TOKEN_EXPIRED");
        // This action and the extra keys read for it in connectivityReceiver are opaque strings
        // that must match the sender exactly.
        intentFilter.addAction("ernufsridulgdh");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, intentFilter);

        AppUtil.enableWifiScan(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindService in onStart; unbindService on a connection that is not bound
        // throws IllegalArgumentException.
        unbindService(focusServiceConnection);

        AnalyticsTracker.getInstance().onEndSession(getBaseContext());

        // Unregister LocalBroadcastManager upon stop
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);

        // The cancelled dialog stays in updateDialog, so a later showUpdateDialog reuses it.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the static flag and the foreground preference are true only
        // between onResume and onPause.
        StampoApplication.setServiceRunning(false);

        // Set foreground to false
        SharedPreferences.Editor editor = getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit();
        // apply() writes to disk asynchronously, so this call does not block onPause.
        editor.putBoolean("foreground", false).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StampoApplication.setServiceRunning(true);

        // Set foreground to true
        SharedPreferences.Editor editor = getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit();
        editor.putBoolean("foreground", true).apply();

        // The value is stored as a string and defaults to "true", so with nothing stored the
        // banner is removed. parseBoolean returns true only for a case-insensitive "true", so any
        // other stored value, such as "yes", shows the banner.
        boolean connectivity = Boolean.parseBoolean(SettingsStore.getValue(this, "connectivity", String.valueOf(true)));
        if (!connectivity) {
            showNoConnectivityView();
        } else {
            hideNoConnectivityView();
        }

        // Load the user profile only once
        if (!StampoApplication.sDebugMode) {
            // Set before the task starts, so another activity resuming meanwhile does not start a
            // second load.
            StampoApplication.sDebugMode = true;
            LoadUserTask loadUserTask = new LoadUserTask(this);
            //noinspection unchecked
            loadUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Only a mandatory prompt is reopened here; an optional one is shown only when the
        // broadcast asks for it.
        if (forceUpdate && updateMessage != null) {
            showUpdateDialog(updateMessage, true);
        }
    }

    @Override
    public void onUserLoaded(Profile profile) {
        StampoApplication app = StampoApplication.getInstance(this);
        app.saveProfile(profile.getBirthday(), profile.getAge(), profile.getGender(), profile.getActivity());
        app.saveTermsAccepted(profile.getNeedsOfDate(), profile.getTermsOfUse());
        app.saveVerificationSummary(profile.getVerificationSummary());
        app.setProfileEmail(profile.getEmail());
        app.setGenderCountAndLimit(profile.getChangeGenderCount(), profile.getChangeGenderLimit());
        app.setHasPassword(profile.isHasPassword());
        app.saveProfilePreferences(profile.getActivity(), profile.getMyCardsDeals(), profile.getStoresNearbyDeals());
        app.updateProfileComplete(profile);

        if (!app.isProfileComplete() && app.isLoggedIn()) {
            AppUtil.launchMissingProfile((Context) this);
        }
    }

    @Override
    public void onUserError(java.lang.Exception e) {

    }

    @Override
    public void onFailure(java.lang.Exception e) {
        // Blocks any further SessionResetTask starts from the token-expired branch of
        // connectivityReceiver.
        tokenRefreshing = true;
    }

    @Override
    public void onError3(int what) {
        // Same effect as onFailure for any error code.
        tokenRefreshing = true;
    }

    /**
     * The banner is found by its "NoConnectivity" tag on the decor view, so show adds at most one
     * and hide removes that one.
     */
    private void hideNoConnectivityView() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        if (view.findViewWithTag("NoConnectivity") != null) {
            view.removeView(view.findViewWithTag("NoConnectivity"));
        }
    }

    private void showNoConnectivityView() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        if (view.findViewWithTag("NoConnectivity") == null) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setTag("NoConnectivity");
            relativeLayout.setPadding(10, 10, 10, 10);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.not_connected_to_network));
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.no_connection_round_background);
            textView.setPadding(25, 20, 25, 20);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            textView.setLayoutParams(textViewParams);

            // The top margin puts the banner below the action bar: bar height plus 30 dp in
            // pixels. For example, a 112 px bar at density 2.0 gives 112 + 60 = 172 px.
            int abcHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
            float density = getResources().getDisplayMetrics().density;
            int actionBarHeight = abcHeight + (int) (density * 30.0F);

            relativeLayoutParams.setMargins(0, actionBarHeight, 0, 0);
            relativeLayout.addView(textView, relativeLayoutParams);
            // Added straight to the decor view, so it sits above the content layout without being
            // part of it.
            view.addView(relativeLayout);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.tamecco.ACTION_CONNECTIVITY".equals(action)) {
                // Without the extra, the banner stays as it is.
                if (intent.hasExtra("extra_connectivity")) {
                    if (intent.getExtras().getBoolean("extra_connectivity")) {
                        hideNoConnectivityView();
                    } else {
                        showNoConnectivityView();
                    }
                }
            } else if ("jp.tamecco.ACTION_TOKEN_EXPIRED".equals(action)) {
                // Only the first expiry broadcast starts a reset; later ones are ignored while
                // tokenRefreshing is true.
                if (!tokenRefreshing) {
                    tokenRefreshing = true;
                    SessionResetTask task = new SessionResetTask(StampoBaseActivity.this,
                            false, true, StampoBaseActivity.this);
                    //noinspection unchecked
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if ("ernufsridulgdh".equals(action)) {
                // The message and the mandatory flag are stored even when the dialog is not shown
                // now, so onResume can still show a mandatory prompt; a separate boolean extra,
                // default false, decides immediate display.
                updateMessage = intent.getStringExtra("lklim");
                forceUpdate = intent.getBooleanExtra("usrtb", false);
                if (intent.getBooleanExtra("pouyrtc", false)) {
                    showUpdateDialog(updateMessage, forceUpdate);
                }
            }
        }
    };

    private void showUpdateDialog(String message, boolean mandatory) {
        // The dialog is built on the first call only, so its title and message come from that
        // call. Later calls update only its cancelability, which is true when the prompt is
        // optional.
        if (updateDialog == null) {
            updateDialog = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog)
                    .setTitle(mandatory ? R.string.update_required : R.string.update_available)
                    .setMessage(message)
                    .setPositiveButton(R.string.go_to_google_play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the URI from the play_store_uri string resource with
                            // ACTION_VIEW, letting the system pick the handling app.
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.play_store_uri)));
                            startActivity(intent);
                        }
                    })
                    .setCancelable(!mandatory)
                    .create();
        }

        if (!updateDialog.isShowing()) {
            updateDialog.setCancelable(!mandatory);
            updateDialog.show();
        }
    }

    /**
     * Serves only as the handle for bindService and unbindService; neither callback does anything.
     */
    private ServiceConnection focusServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // service has been disconnected
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // service has been connected
        }
    };
}
