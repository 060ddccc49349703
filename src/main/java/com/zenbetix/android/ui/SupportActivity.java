/*
 * Runs a support inquiry as a short fragment flow and ends it by composing a support email. The
 * problem-choice fragment comes first, and each choice reports step 2 through SupportInquiryTask
 * and pushes a follow-up fragment onto the back stack. The follow-up's submit callback reports
 * step 3 and calls sendSupportEmail, whose chooser returns with request code 900 and finishes the
 * activity. A GoogleApiClient is built and connected in onStart and disconnected in onStop, and
 * locationConnected, set by its callbacks, decides whether reports carry the last known location.
 * onStart also fetches nearby places with the last saved query, and the results land in placeList.
 */
package com.zenbetix.android.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.task.NearbyFetchTask;
import com.zenbetix.android.task.SupportInquiryTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SupportActivity extends StampoBaseActivity
        implements NearbyFetchTask.Callback, SupportProblemFragment.ProblemListener,
        SupportPlaceListFragment.PlaceListener, SupportGenderFragment.GenderListener,
        SupportOtherFragment.OtherListener {
    private static final String TAG4 = SupportActivity.class.getSimpleName();
    /**
     * Kept so each follow-up transaction can hide it; it is the fragment tagged "origin".
     */
    private SupportProblemFragment originFragment;
    /**
     * Rebuilt by every onStart, so each start connects a fresh client.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Replaced by onLoaded and onPlacesLoaded and set to null by onFailed, so the latest delivery
     * wins.
     */
    protected JSONArray placeList;
    /**
     * True only between onConnected and the next suspension, connection failure or onStop.
     */
    private boolean locationConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_fragment);

        originFragment = SupportProblemFragment.newInstance();

        // Not added to the back stack, so back on this screen reaches super.onBackPressed and
        // leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, originFragment, "origin").commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connecting is asynchronous, so locationConnected stays false until onConnected arrives,
        // and reports sent before then carry no location.
        connectLocationClient();

        SharedPreferences preferences = getSharedPreferences("tutorial", MODE_PRIVATE);
        // The saved query defaults to an empty string when none was stored.
        searchPlaces(preferences.getString("support_place_list_last_query", ""));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs on every stop, whatever the connection state. The flag is set by the Bundle callback
        // and cleared here and by the other two callbacks registered in connectLocationClient.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        locationConnected = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 900 is the chooser request code from sendSupportEmail, so returning from the email app
        // closes the flow whatever resultCode says.
        if (requestCode == 900) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back one fragment first; only the origin screen leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Problems 1 and 2 lead to the place list, 3 to the gender choice and 4 to the free-text
     * screen. Each reports step 2 with its problem number and no query or place.
     */
    @Override
    public void onProblem1Selected() {

        fetchNearbyPlaces(2, 1, null, 0);

        // Hiding the origin and adding to the back stack lets back bring the problem list back,
        // using the reverse animations.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.entrer_from_right, R.anim.exit_to_left,
                R.anim.entrer_from_left, R.anim.exit_to_right).hide(originFragment)
                .replace(R.id.fragment, SupportPlaceListFragment.newInstance(1)).addToBackStack("").commit();
    }

    @Override
    public void onProblem2Selected() {

        fetchNearbyPlaces(2, 2, null, 0);

        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.entrer_from_right, R.anim.exit_to_left,
                R.anim.entrer_from_left, R.anim.exit_to_right).hide(originFragment)
                .replace(R.id.fragment, SupportPlaceListFragment.newInstance(2)).addToBackStack("").commit();
    }

    @Override
    public void onProblem3Selected() {

        fetchNearbyPlaces(2, 3, null, 0);

        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.entrer_from_right, R.anim.exit_to_left,
                R.anim.entrer_from_left, R.anim.exit_to_right).hide(originFragment)
                .replace(R.id.fragment, SupportGenderFragment.newInstance(3)).addToBackStack("").commit();
    }

    @Override
    public void onProblem4Selected() {

        fetchNearbyPlaces(2, 4, null, 0);

        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.entrer_from_right, R.anim.exit_to_left,
                R.anim.entrer_from_left, R.anim.exit_to_right).hide(originFragment)
                .replace(R.id.fragment, SupportOtherFragment.newInstance(4)).addToBackStack("").commit();
    }

    /**
     * Reports step 3 with the chosen place, then mails with additionalInfo filled into that
     * problem's body template.
     */
    @Override
    public void submitPlace(int problemType, int placeId, String additionalInfo) {

        fetchNearbyPlaces(3, problemType, null, placeId);

        sendSupportEmail(problemType, additionalInfo, null, 0);
    }

    @Override
    public void onPlacesLoaded(JSONArray jsonArray) {
        // Same effect as onLoaded, for lists delivered by the place list fragment.
        this.placeList = jsonArray;
    }

    /**
     * The value named placeId here is the gender choice, 1 or 2, which sendSupportEmail uses to
     * order the two choices; the step 3 report itself carries place 0.
     */
    @Override
    public void onGenderChosen(int placeId) {

        fetchNearbyPlaces(3, 3, null, 0);

        sendSupportEmail(3, null, null, placeId);
    }

    /**
     * The free text goes into the report as its query and into the email as additionalText,
     * appended after the fixed body.
     */
    @Override
    public void submitOther(int problemType, String additionalInfo) {

        fetchNearbyPlaces(3, 4, additionalInfo, 0);

        sendSupportEmail(problemType, null, additionalInfo, 0);
    }

    /**
     * Builds a mailto intent whose subject and body depend on problemType, and gathers device
     * state: carrier, Wi-Fi, Bluetooth, active network, app version and time. That state goes both
     * at the end of the body text and into attachment.json in the app's files directory, shared
     * through FileProvider. The chooser starts only if some activity resolves the intent;
     * otherwise a toast is shown.
     */
    private void sendSupportEmail(int problemType, String additionalInfo,
                                  String additionalText, int placeId) {
        AnalyticsTracker.getInstance().logEvent("email_support");

        StringBuilder emailBody = new StringBuilder();
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager.getSimOperatorName().toUpperCase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String date = formatter.format(calendar.getTime());

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager.isWifiEnabled();

        BluetoothAdapter adapter;
        // Below API 18 the default adapter is used directly; from 18 on it comes from
        // BluetoothManager, and a missing manager or adapter counts as Bluetooth disabled.
        if (Build.VERSION.SDK_INT < 18) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        }

        boolean bluetoothEnabled = adapter == null ? false : adapter.isEnabled();

        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // With no active network, all three network flags are false.
        boolean networkConnected = networkInfo == null ? false : networkInfo.isConnectedOrConnecting();
        // Determine what connection was returned.
        boolean mobile = networkInfo == null ? false :
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        boolean wifi = networkInfo == null ? false :
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        String firstChoice = "";
        String secondChoice = "";

        // placeId 1 puts female first and 2 puts male first; any other value leaves both choices
        // empty.
        if (placeId == 1) {
            firstChoice = getString(R.string.gender_female);
            secondChoice = getString(R.string.gender_male);
        } else if (placeId == 2) {
            firstChoice = getString(R.string.gender_male);
            secondChoice = getString(R.string.gender_female);
        }

        // An unmatched problemType sets no subject and adds nothing to the body before the footer.
        switch (problemType) {
            case 1:
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.support_stamp_acquisition_email_subject));
                emailBody.append(String.format(getString(R.string.support_stamp_acquisition_email_body),
                        additionalInfo));
                break;
            case 2:
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.support_redemption_email_subject));
                emailBody.append(String.format(getString(R.string.support_redemption_email_body),
                        additionalInfo));
                break;
            case 3:
                // Only a Japanese locale formats the two choices into the subject; other locales
                // use a fixed subject, while the body gets the choices in every locale.
                if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            String.format(getString(R.string.support_gender_email_subject_select_gender),
                                    firstChoice, secondChoice));
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.support_gender_email_subject));
                }
                emailBody.append(String.format(getString(R.string.support_gender_email_body),
                        firstChoice, secondChoice));
                break;
            case 4:
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.support_other_email_subject));
                emailBody.append(getString(R.string.support_other_email_body));
                emailBody.append(additionalText);
                break;
        }

        // Stays "unknown" if the package lookup fails.
        String version = "unknown";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        emailBody.append(String.format(getString(R.string.support_email_footer), date))
             .append("\n\n")
             .append("--------------------------\n");

        StringBuilder emailAttachment = new StringBuilder();
        emailAttachment.append("{");
        emailAttachment.append("os_version: ").append(Build.VERSION.RELEASE).append("\n");
        if (carrier != null && !carrier.isEmpty()) {
            emailAttachment.append("carrier: ").append(carrier).append("\n");
        }
        // The support id is the first six characters of the session code, upper-cased.
        emailAttachment.append("support_id:  ").append(
                StampoServer.getInstance().getSessionCode().substring(0, 6).toUpperCase()).append("\n");
        emailAttachment.append("device: ").append(Build.MODEL).append("\n");
        emailAttachment.append("app_version: ").append(version).append("\n");
        // Seconds since the epoch with a fractional part, e.g. 1234.5 for 1234500 ms.
        emailAttachment.append("time:").append(System.currentTimeMillis() / 1000.0).append("\n");
        emailAttachment.append("wifi:").append(wifiEnabled ? "enabled" : "disabled").append("\n");
        emailAttachment.append("bluetooth:").append(bluetoothEnabled ? "enabled" : "disabled").append("\n");
        StringBuilder networkStatus = new StringBuilder();
        networkStatus.append("network:");
        // Only a connected network gets a type tag: "(w)" for Wi-Fi, "(c)" for mobile, "(o)" for
        // any other type. A connected Wi-Fi link writes "network:enabled (w)".
        if (networkConnected) {
            networkStatus.append("enabled");
            if (wifi) {
                networkStatus.append(" (w)");
            } else if (mobile) {
                networkStatus.append(" (c)");
            } else {
                networkStatus.append(" (o)");
            }
        } else {
            networkStatus.append("disabled");
        }

        emailAttachment.append(networkStatus.toString()).append("}\n");

        File emailAttachmentFile = null;

        FileOutputStream stream = null;

        try {
            // The File is assigned before the stream opens, so it is set even if the write then
            // throws; IOExceptions here are swallowed.
            emailAttachmentFile = new File(getFilesDir().getPath(), "attachment.json");
            stream = new FileOutputStream(emailAttachmentFile);
            stream.write(emailAttachment.toString().getBytes());
            stream.flush();
            stream.close();
        } catch (IOException e) {

        } finally {
            // Closes again in finally to cover a write that threw before reaching the close above.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }

        // ACTION_SENDTO with a mailto URI limits the candidate handlers to email apps.
        intent.setData(Uri.parse("mailto:" + getString(R.string.more_support_email)));
        if (emailAttachmentFile != null) {
            Uri contentUri =
                    FileProvider.getUriForFile(SupportActivity.this, "com.zenbetix.android.SupportActivity", emailAttachmentFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Lets the receiving app read the attachment through its content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The diagnostic text is also appended to the visible body, so it reaches the recipient
        // even without the attachment.
        intent.putExtra(Intent.EXTRA_TEXT, emailBody.append(emailAttachment.toString()).toString());

        List<ResolveInfo> resInfoList =
                getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Grants read and write access on the attachment URI to every package that can handle the
        // intent, since the chooser passes it to whichever one the user picks.
        for (ResolveInfo resolveInfo : resInfoList) {
            Uri contentUri =
                    FileProvider.getUriForFile(SupportActivity.this, "com.zenbetix.android.SupportActivity", emailAttachmentFile);
            grantUriPermission(resolveInfo.activityInfo.packageName,
                    contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Resolves the plain intent rather than the chooser, so the toast shows when no email
        // handler exists.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.more_email_client_selection)), 900);
        } else {
            Toast.makeText(SupportActivity.this, "No Apps Compatible", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the last known location only when the client is connected and both fine and coarse
     * location permissions are granted; otherwise the report goes out with a null location. The
     * task runs on the thread pool executor, so several reports can be in flight at once.
     */
    private void fetchNearbyPlaces(int step, int problemType, String placeQuery, int placeId) {
        Location location = null;

        if (locationConnected) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        }

        new SupportInquiryTask(this, location, 2, step, problemType,
                placeQuery, placeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void connectLocationClient() {
        // Built on the application context; the three callbacks keep locationConnected in step
        // with the connection state.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getApplicationContext())
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        locationConnected = true;
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        locationConnected = false;
                    }
                })
                .addOnConnectionFailedListener(new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        locationConnected = false;
                    }
                }).build();

        apiClient.connect();
    }

    /**
     * A null query becomes empty. Coordinates go out as 0.0 with the constant arguments 0 and 20,
     * and the results come back through onLoaded or onFailed.
     */
    private void searchPlaces(String query) {
        if (query == null) {
            query = "";
        }

        new NearbyFetchTask(this, query, 0.0, 0.0, 0, 20, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoaded(JSONArray jsonArray) {
        placeList = jsonArray;
    }

    @Override
    public void onFailed() {
        // Clears the list on failure so an earlier result is not kept.
        placeList = null;
    }
}
