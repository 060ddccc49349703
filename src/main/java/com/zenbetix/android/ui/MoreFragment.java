/*
 * Builds the "More" tab: a list of menu rows plus support-by-email and support-by-phone panels.
 * Row taps open settings, web pages, the about screen or a logout confirmation, and each choice is
 * logged to analytics. A Google API client for location is connected in onResume and disconnected
 * in onPause. The connected flag it keeps decides whether a support request can attach the last
 * known location. Logging out first clears cached zone data, starting one sync task per stored
 * Wi-Fi access point, and then asks StampoActivity to log out.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.adapter.MoreAdapter;
import com.zenbetix.android.model.IntTriple;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.task.SupportInquiryTask;
import com.zenbetix.android.task.ZoneSyncTask;
import com.zenbetix.android.util.DividerItemDecoration;
import com.viewpagerindicator.TabPageIndicator;

import java.util.LinkedList;

public class MoreFragment extends Fragment implements View.OnClickListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        MoreAdapter.OnItemClickListener {

    private static final String TAG = MoreFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Set only by the connection callbacks and cleared in onPause. sendSupportRequest reads it
     * before asking for a location.
     */
    private boolean connected = false;

    public static MoreFragment newInstance() {
        Bundle args = new Bundle();
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_2, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout emailLayout = (RelativeLayout) view.findViewById(R.id.support_email);
        RelativeLayout callLayout = (RelativeLayout) view.findViewById(R.id.support_call);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        emailLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The divider decoration gets the resources, 25 and false; their meaning is defined inside
        // DividerItemDecoration.
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources(), 25, false));

        // The client returned here is not stored, so apiClient stays null until onResume builds
        // and keeps its own.
        createApiClient();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Extract values from view to calculate height of list
        int indicatorHeight = 0;
        // Fallback height used when the host has no activity_stampo view; the indicator height
        // then stays 0.
        int qrButtonHeight = 30;
        View view = getActivity().findViewById(R.id.activity_stampo);
        if (view != null) {
            TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.title_indicator);
            ImageButton btnQrScan = (ImageButton) view.findViewById(R.id.btn_qrscan);

            indicatorHeight = indicator.getHeight();
            qrButtonHeight = btnQrScan.getHeight();
        }

        // init values
        LinkedList<IntTriple> values = new LinkedList<>();
        // The first value of each triple is the row id that onItemClick switches on; the other two
        // are the icon and label resources.
        values.add(new IntTriple(0, R.drawable.ic_more_settings, R.string.more_settings));
        values.add(new IntTriple(1, R.drawable.ic_more_faq, R.string.more_faq));
        values.add(new IntTriple(2, R.drawable.ic_more_terms, R.string.more_terms_of_use));
        values.add(new IntTriple(3, R.drawable.ic_more_privacy, R.string.more_privacy_policy));
        values.add(new IntTriple(4, R.drawable.ic_more_info, R.string.more_about_tamecco));
        values.add(new IntTriple(5, R.drawable.ic_more_signup, R.string.more_log_out));
        // A trailing row with id 999 carries a spacer height instead of an icon. For example, a
        // 120 px scan button and a 48 px indicator give 72. onItemClick has no case for it, so
        // tapping it does nothing.
        values.add(new IntTriple(999, qrButtonHeight - indicatorHeight, 0));

        MoreAdapter adapter = new MoreAdapter(values, this);
        // The list and adapter are rebuilt on every onStart so the spacer uses the current
        // measured heights.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (apiClient == null) {
            apiClient = createApiClient();
        }
        // Connects on each resume. The matching disconnect in onPause also clears connected, so a
        // stale flag never outlives a pause.
        apiClient.connect();
    }

    @Override
    public void onPause() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        connected = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_call: {
                // Phase 1 is recorded as soon as the call panel is tapped. Phase 2 is sent only if
                // the user confirms in the dialog. Type 1 is the phone path and type 2 the email
                // path.
                sendSupportRequest(1, 1);
                callSupport();
                break;
            }
            case R.id.support_email: {
                sendSupportRequest(2, 1);
                Intent intent = new Intent(getActivity(), SupportActivity.class);
                startActivity(intent);
                AnalyticsTracker.getInstance().logEvent("email_support");
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        switch (position) {
            case 0:
                openSettings();
                AnalyticsTracker.getInstance().logEvent("settings");
                break;
            case 1:
                // The FAQ address is the fixed host followed by a path taken from a string
                // resource.
                openWebPage("http://vendor.example/" + getActivity().getString(R.string.more_faq_uri),
                        R.string.more_faq);
                AnalyticsTracker.getInstance().logEvent("FAQ");
                break;
            case 2:
                openWebPage("http://vendor.example/legal/terms.html", R.string.more_terms_of_use);
                AnalyticsTracker.getInstance().logEvent("terms");
                break;
            case 3:
                openWebPage("http://vendor.example/about/privacy.html", R.string.more_privacy_policy);
                AnalyticsTracker.getInstance().logEvent("privacy_policy");
                break;
            case 4:
                Intent intent = new Intent(getActivity(), AboutThisAppActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.entrer_from_right, R.anim.exit_to_left);
                AnalyticsTracker.getInstance().logEvent("about_this_app");
                break;
            case 5:
                confirmLogout();
                AnalyticsTracker.getInstance().logEvent("logout");
                break;
        }
    }

    private void openWebPage(String urlPath, int titleId) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The page address and the title resource id are passed as the "url" and "title_id"
        // extras.
        intent.putExtra("url", urlPath);
        intent.putExtra("title_id", titleId);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.entrer_from_right, R.anim.exit_to_left);
    }

    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.entrer_from_right, R.anim.exit_to_left);
    }

    private void confirmLogout() {
        new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                .setTitle(R.string.more_log_out)
                .setMessage(R.string.logout_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cache is cleared before logout is requested, while the fragment
                        // still has its activity and content resolver.
                        clearLocalCache();
                        StampoActivity activity = (StampoActivity) getActivity();
                        // The null check uses the current activity, but the cast above already ran
                        // on the same value.
                        if (MoreFragment.this.getActivity() != null) {
                            activity.logout(false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void callSupport() {

        // A confirm dialog is shown before dialling. Confirming sends phase 2 of the phone support
        // request and then tries to open the dialer.
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                .setTitle(getActivity().getString(R.string.dialog_phone_title))
                .setNegativeButton(getActivity().getString(R.string.dialog_phone_negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getActivity().getString(R.string.dialog_phone_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSupportRequest(1, 2);
                        final String text = getString(R.string.dialog_phone_support_number);
                        try {
                            AnalyticsTracker.getInstance().logEventWithPairs("call_support", "phone", String.valueOf(true));
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + text));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AnalyticsTracker.getInstance().logEventWithPairs("call_support", "phone", String.valueOf("false"));
                            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("phone", text);
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(getActivity(), getString(android.R.string.copy), Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();
                    }
                })
                .setMessage(getActivity().getString(R.string.dialog_phone_message))
                .create();
        dialog.show();
        AnalyticsTracker.getInstance().logEvent("call_support");
    }

    /**
     * Reads columns a and b of table bb as SSID and BSSID and starts one ZoneSyncTask per row. The
     * outside-zone broadcast is sent only when at least one row was found. Any exception,
     * including a null cursor, is swallowed, and the cursor is always closed in finally.
     */
    private void clearLocalCache() {
        Cursor cursor = null;
        ContentResolver cr = getActivity().getContentResolver();
        try {
            cursor = cr.query(StampoProvider.contentUri("bb"), new String[]{"a", "b"},
                    null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String ssid = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                    String bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));

                    new ZoneSyncTask(getActivity(), new WifiAp(ssid, bssid), false, null).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } while (cursor.moveToNext());

                // notify the main activity
                Intent intent = new Intent(StampoActivity.OUTSIDE_ZONE_ACTION);
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void sendSupportRequest(final int type, final int phase) {

        Location location = null;
        // A location is fetched only when the client is connected and both location permissions
        // are granted (0 is PackageManager.PERMISSION_GRANTED). Otherwise the inquiry is sent with
        // a null location.
        if (connected
                && android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0
                && android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {

            location = (com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient));
        }

        // The request runs on the thread pool, so several inquiries can be sent at once.
        new SupportInquiryTask(getActivity(), location, type, phase, 0, null, 0).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private com.google.android.gms.common.api.GoogleApiClient createApiClient() {
        // Built on the application context, so the client does not hold a reference to the
        // activity.
        return new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this)
                .build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only this callback sets the flag true; suspension and failure both clear it.
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connected = false;
    }
}
