/*
 * Shows a yes/no dialog for redeeming a reward, or for joining a campaign, and on yes may start a
 * PlaceRequestTask.RedeemTask for the stored place. newInstance sets each value both on the new
 * instance and in its arguments bundle, onCreate reads them back from the bundle, and onCreateView
 * fills the layout from the fields. The yes handler takes the network name and address from one of
 * two sources, chosen by the stored "connectivity" setting: rows from
 * StampoQueries.queryRecentSessions, or live Wi-Fi scan results matched against
 * StampoQueries.queryNames. Both buttons end by dismissing the dialog.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenbetix.android.R;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.PlaceRequestTask;
import com.zenbetix.android.util.SettingsStore;

import java.util.List;

public class RedemptionConfirmationDialog2 extends DialogFragment implements View.OnClickListener {
    private static final String TAG = RedemptionConfirmationDialog2.class.getSimpleName();
    private String rewardName;
    private String imageUrl;
    private String notice;
    private long placeId;
    /**
     * Starts as true so the instance keeps that value if no arguments bundle is present; onCreate
     * also falls back to true when the key is missing.
     */
    private boolean allowNoMatch = true;
    private boolean campaign;

    public static RedemptionConfirmationDialog2 newInstance(String rewardName, String img, String notice, long placeId, boolean allowNoMatch, boolean campaign) {
        RedemptionConfirmationDialog2 f = new RedemptionConfirmationDialog2();
        // Set on the instance and also kept in arguments, so a recreated fragment restores them.
        Bundle args = new Bundle();
        args.putString("rewardName", rewardName);
        args.putString("imageUrl", img);
        args.putString("notice", notice);
        args.putLong("placeId", placeId);
        args.putBoolean("allowNoMatch", allowNoMatch);
        args.putBoolean("campaign", campaign);
        f.setArguments(args);
        f.rewardName = rewardName;
        f.imageUrl = img;
        f.notice = notice;
        f.placeId = placeId;
        f.allowNoMatch = allowNoMatch;
        f.campaign = campaign;
        return f;
    }

    public RedemptionConfirmationDialog2() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment recreation, so reading them here restores every field even
        // when newInstance did not build this instance.
        Bundle args = getArguments();
        if (args != null) {
            rewardName = args.getString("rewardName");
            imageUrl = args.getString("imageUrl");
            notice = args.getString("notice");
            placeId = args.getLong("placeId");
            allowNoMatch = args.getBoolean("allowNoMatch", true);
            campaign = args.getBoolean("campaign");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redemption_confirmation, container, false);
        TextView reward_name =(TextView)view.findViewById(R.id.reward_name);
        ImageView img =(ImageView)view.findViewById(R.id.reward_img);
        TextView reward_notice = (TextView)view.findViewById(R.id.reward_notice);
        Button btnYes = (Button) view.findViewById(R.id.redeem_yes);
        Button btnNo = (Button) view.findViewById(R.id.redeem_no);
        // The literal text "null" is handled like a missing name, so the layout's own text stays
        // in place.
        if(rewardName !=null && !rewardName.isEmpty() && !rewardName.equals("null")) {
            reward_name.setText(rewardName);
        }
        // The notice view only becomes visible when there is real text; otherwise it keeps the
        // visibility given in the layout.
        if(notice!=null && !notice.isEmpty() && !notice.equals("null")) {
            reward_notice.setText(notice);
            reward_notice.setVisibility(View.VISIBLE);
        }

        // Campaign mode reuses the same layout with different texts. INVISIBLE, unlike GONE, keeps
        // the hidden views' space, so the layout does not shift.
        if(campaign)
        {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView warning = (TextView) view.findViewById(R.id.warning);
            TextView confirmationMessage = (TextView) view.findViewById(R.id.confirmation_message);
            TextView confirmationMessage2 = (TextView) view.findViewById(R.id.confirmation_message_2);
            title.setText(R.string.campaign_detail);
            warning.setVisibility(View.INVISIBLE);
            confirmationMessage.setText(R.string.campaign_participation);
            confirmationMessage2.setVisibility(View.INVISIBLE);
            btnYes.setText(R.string.campaign_yes_button);
        }

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        // The stored value is a relative path appended to a fixed base address; every loading,
        // empty or failed state shows the blank drawable.
        if(imageUrl!=null && !imageUrl.isEmpty()) {
            String imgUrl = "https://portal.example/" + imageUrl;
            ImageLoader.getInstance().displayImage(imgUrl, img, new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.blank)
                    .showImageForEmptyUri(R.drawable.blank)
                    .showImageOnFail(R.drawable.blank)
                    .displayer(new FadeInBitmapDisplayer(500)).build());
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, and DialogFragment sets the
        // content view only after onCreateDialog returns, so this is the point where it can be
        // done.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.redeem_no:
                dismiss();
                break;
            case R.id.redeem_yes: {
                boolean isConnectivity;
                // The setting is stored as text and defaults to "true" when it is absent; any
                // stored value other than "true" (ignoring case) gives false.
                isConnectivity = Boolean.valueOf(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)));

                Cursor json = null;
                try {

                    // The cursor is opened before the branch, so it is queried even on the
                    // scan-results path; the finally block closes it on every path.
                    json = StampoQueries.queryRecentSessions(getActivity());
                    if (isConnectivity) {
                        if (json.getCount() > 0) {

                            String ssid = null;
                            String bssid = null;
                            // With exactly one row, that row's columns "a" and "b" are used
                            // directly and its strength column is not read.
                            if (json.getCount() == 1) {

                                if (json.moveToFirst()) {
                                    ssid = json.getString(json.getColumnIndexOrThrow("a"));
                                    bssid = json.getString(json.getColumnIndexOrThrow("b"));
                                }
                            } else {
                                // Strengths are compared with a strict "<", so the first row wins
                                // a tie. For strengths -70, -55 and -80 the row with -55 is
                                // chosen. A row only counts if its strength is above -101; if no
                                // row is, ssid and bssid stay null but the request is still sent
                                // with the flag set to true.
                                int accumulator = -101;

                                // pick the entry with the strongest signal
                                if (json.moveToFirst()) {
                                    do {
                                        int strength = json.getInt(json.getColumnIndexOrThrow("c"));
                                        if (accumulator < strength) {
                                            ssid = json.getString(json.getColumnIndexOrThrow("a"));
                                            bssid = json.getString(json.getColumnIndexOrThrow("b"));
                                            accumulator = strength;
                                        }
                                    } while (json.moveToNext());

                                }
                            }
                            // The task is started on the thread pool executor, so it can run
                            // alongside other AsyncTasks instead of waiting in the serial queue.
                            new PlaceRequestTask.RedeemTask(getActivity(), null, null, ssid, bssid, true, placeId, -1, null)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else if (!allowNoMatch) {

                            new PlaceRequestTask.RedeemTask(getActivity(), null, null, null, null, false, placeId, -1, null)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    } else {
                        // The application context is used to look up the Wi-Fi service, so the
                        // service is not tied to the activity.
                        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        List<ScanResult> networks = wm.getScanResults();

                        List<String> trackingNetworks = StampoQueries.queryNames(getActivity());
                        String ssid = "";
                        String bssid = "";

                        boolean foundMatch = false;
                        if (networks != null && trackingNetworks != null) {
                            // Every scan result is checked against every tracked name, and each
                            // match overwrites the previous one, so the last match in scan order
                            // is the one sent. Names are compared exactly, including case.
                            for (ScanResult network : networks) {
                                for (String ns : trackingNetworks)
                                    if (network.SSID.equals(ns)) {
                                        ssid = network.SSID;
                                        bssid = network.BSSID;
                                        foundMatch = true;
                                    }
                            }

                        }
                        // ssid and bssid start as empty strings, but they are only used when a
                        // match has replaced them.
                        if (foundMatch) {

                            new PlaceRequestTask.RedeemTask(getActivity(), null, null, ssid, bssid, true, placeId, -1, null)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else if (!allowNoMatch) {

                            new PlaceRequestTask.RedeemTask(getActivity(), null, null, null, null, false, placeId, -1, null)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    }
                } catch (Exception caughtException) {
                    // errors are logged; the dialog is dismissed anyway
                    Log.e(TAG, "Redemption request could not be started", caughtException);
                } finally {
                    if (json != null) {
                        json.close();
                    }
                }
                // Runs after the try block, so the dialog closes even when starting the request
                // threw.
                dismiss();

                break;
            }
        }
    }

    /**
     * Adds the fragment without a container view, so it is shown as a dialog.
     * commitAllowingStateLoss lets this run after the host has saved its state, at the cost of the
     * transaction being lost if that state is later restored.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
