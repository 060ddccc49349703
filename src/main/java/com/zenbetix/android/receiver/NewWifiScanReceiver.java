/*
 * Runs a self-rescheduling Wi-Fi scan loop driven by broadcasts. A timer action starts a scan and
 * re-arms its own alarm, with an interval chosen from stored movement, idle and zone state. Each
 * scan-results broadcast matches visible access points against rows in the app's content provider,
 * then writes one batch of inserts, updates and log records. Per-access-point alarms, keyed by
 * BSSID, come back as outside-zone broadcasts that close out a network no longer seen.
 * Connectivity changes start a chain of async uploads and report posts whose callbacks return to
 * this receiver, and static flags and locks are shared by all instances so each background job
 * runs once at a time.
 */
package com.zenbetix.android.receiver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.service.Motion2Service;
import com.zenbetix.android.service.MotionService;
import com.zenbetix.android.service.SendRssiService;
import com.zenbetix.android.service.SensorsService;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.ActivityUploadTask;
import com.zenbetix.android.task.SyncItemsTask;
import com.zenbetix.android.task.SyncReportSettingsTask;
import com.zenbetix.android.task.SyncWifiPlacesTask;
import com.zenbetix.android.task.ZonePlaybackTask;
import com.zenbetix.android.task.ZoneSyncTask;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the async tasks it starts, so each task reports back to
 * the instance that launched it and reads that instance's contextRef and wifiList. Guards that
 * must hold across instances are static; pendingReport, cleanupDone and the lists are per
 * instance.
 */
public class NewWifiScanReceiver extends BroadcastReceiver implements
        SyncItemsTask.SyncCallback,
        SyncReportSettingsTask.ReportSettingsCallback,
        SyncWifiPlacesTask.WifiPlacesCallback,
        ActivityUploadTask.UploadListener,
        ZonePlaybackTask.ZonePlaybackListener,
        ZoneSyncTask.ZoneStateListener,
        ZoneSyncTask.LocationListener {

    private static final String LOG_TAG = NewWifiScanReceiver.class.getSimpleName();
    /**
     * Action of the scan timer. The alarm set in onReceive and in startScanTimer fires it, and
     * several branches send it directly with sendBroadcast to run a scan tick and recompute the
     * interval at once instead of waiting for the alarm.
     */
    public final static String ACTION_TIMER_EXPIRED =
            StampoApplication.packageName + ".WiFiScanner.TIMER_EXPIRES";
    /**
     * Capability strings tried, in order, for one specific SSID in loadScanResults. The first one
     * contained in a result's capabilities is the one it must carry; when none is contained, the
     * default string used for every other SSID applies.
     */
    private final static String[] SCAN_CAPABILITIES = {
            "[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][WPS][ESS]",
            "[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][WPS][ESS]"
    };
    /**
     * Set for the length of a scan-results pass and during onPlacesSynced. A results broadcast
     * that arrives while it is true only releases the wake lock and skips matching. startUpload
     * with nothing to send and onPlacesError also clear it.
     */
    private static boolean scanning = false;
    /**
     * Guards startProgramFetch so one ActivityUploadTask runs at a time. onActivitiesLoaded clears
     * it in its finally block, and onError2 clears it on every path.
     */
    private static boolean uploading = false;
    /**
     * Guards the SyncItemsTask started by checkStaleEntries; onItemsSynced and onFailure clear it.
     */
    private static boolean fetchingLocation = false;
    /**
     * Guards requestLocation; that method's own comment lists every place it is cleared.
     */
    private static boolean locating = false;
    /**
     * Guards the upload-then-report chain started by refreshConnectivity. It is cleared by
     * startUpload with an empty list, by onPlacesError, by the ZonePlaybackTask callbacks when no
     * follow-up post starts, and by an exception in updateTimestamps.
     */
    private static boolean syncing = false;
    /**
     * Guards the SyncReportSettingsTask started by startWifiListFetch; onSuccess and onError clear
     * it.
     */
    private static boolean fetchingWifiList = false;
    /**
     * Created once per process on first use and set to not reference counted, so a single release
     * frees the lock however many acquire calls came before it.
     */
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Instance field, so it only stops a second ZonePlaybackTask from the same receiver instance.
     * startRssiPost sets it and both ZonePlaybackTask callbacks clear it.
     */
    private boolean pendingReport;
    private AlarmManager alarmManager;
    /**
     * Set by startScanTimer and stopScanTimer. It wraps the same component, action and request
     * code 0 as the alarm re-armed in onReceive, so all three refer to one alarm.
     */
    private PendingIntent scanPendingIntent;
    /**
     * Weak reference to the Context of the broadcast being handled. Helpers and task callbacks
     * read it, and most of them skip their work once it has been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Access points in the current scan that match stored networks. loadScanResults builds it,
     * updateExistingEntries enriches it and onPlacesSynced replaces it. It stays null when nothing
     * matched, and the scan branch checks for that before using it.
     */
    private List<WifiAp> wifiList = null;
    /**
     * Only filled lazily by onSuccess; onReceive works with a local variable of the same name.
     */
    private WifiManager wifiManager;
    private GoogleApiClient googleApiClient = null;
    /**
     * Read from preferences on every broadcast; session records get 1 when it is true and 3 when
     * it is false.
     */
    private boolean foreground;
    /**
     * Read from the "connectivity" setting at the start of each scan pass, default true. When
     * true, provider queries add recency cutoffs and unmatched networks are left for a server
     * sync. When false, they are logged locally instead.
     */
    private boolean connectivityEnabled;
    /**
     * Instance field, so processPendingRows runs on the first timer tick handled by each receiver
     * instance.
     */
    private boolean cleanupDone = false;
    /**
     * Built once and reused, so every alarm set by scheduleRssi wraps the same service intent.
     */
    private Intent rssiIntent = null;

    /**
     * Dispatches on the intent action. The locks and the alarm manager are prepared first, and no
     * action is handled unless the user is logged in and the intent is not null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Scan-only mode keeps the radio available for scans and supports no other operation.
        if (wifiLock == null) {
            wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WlanSilencerScanLock");
            wifiLock.setReferenceCounted(false);
        }
        if (wakeLock == null) {
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WlanSilencerWakeLock");
            wakeLock.setReferenceCounted(false);
        }
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // The "tutorial" preference file holds the scheduling state read and written throughout
        // this class: zone, idle and movement flags, scan speed and sensor start times.
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        foreground = sharedPrefs.getBoolean("foreground", false);

        contextRef = new WeakReference<>(context);

        // login_status is stored as a string with default "0". Both 0 and 1 count as logged out,
        // and any other number counts as logged in. A stored value that is not a number makes
        // parseInt throw before any action is handled.
        int loginStatus = Integer.parseInt(
                SettingsStore.getValue(context, "login_status", String.valueOf(0)));
        boolean loggedIn = loginStatus != 0 && loginStatus != 1;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Scanning is possible with Wi-Fi enabled or, from API 18, when background scanning is
        // always available even with Wi-Fi switched off.
        boolean wifiAvailable = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        if (!wifiAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wifiAvailable = wifiManager.isScanAlwaysAvailable();
        }

        if (loggedIn && intent != null) {
            String action = intent.getAction();
            sharedPrefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);

            // Timer tick. When Wi-Fi cannot scan, nothing happens here, not even re-arming the
            // alarm. The loop then stays stopped until a Wi-Fi state change or a direct broadcast
            // sends this action again.
            if (ACTION_TIMER_EXPIRED.equals(intent.getAction())) {

                if (wifiAvailable) {

                    // Runs once per receiver instance, before the first scan that instance starts.
                    if (!cleanupDone) {
                        cleanupDone = true;
                        processPendingRows(context);
                    }

                    // The wake lock taken here is released when the SCAN_RESULTS_AVAILABLE
                    // broadcast arrives, or at once if the scan does not start. The Wi-Fi lock
                    // taken there is released below on the next timer tick.
                    acquireWakeLock();
                    if (!wifiManager.startScan()) {
                        releaseWakeLock();
                    }

                    // restart alarm
                    if (alarmManager == null) {
                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    }

                    // Same component, action and request code 0 as startScanTimer and
                    // stopScanTimer, so FLAG_UPDATE_CURRENT yields the same PendingIntent. Calling
                    // cancel and then set replaces any pending tick rather than adding a second
                    // one.
                    Intent intent2 = new Intent(context, NewWifiScanReceiver.class);
                    intent2.setAction(ACTION_TIMER_EXPIRED);
                    PendingIntent pendingIntent =
                            PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    // Cached result of the significant-motion sensor check: 0 means not checked
                    // yet, 1 means the sensor exists, and -1 means it is missing or the platform
                    // is older than API 18. For example, a first tick on API 18 with the sensor
                    // stores 1, and later ticks copy 1 without asking SensorManager again. A
                    // stored negative code always becomes -1.
                    int code = sharedPrefs
                            .getInt("signification_motion_sensor_available", 0);
                    int signification;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && code >= 0) {
                        if (code == 0) {
                            SensorManager sensorManager =
                                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
                            if (sensor != null) {
                                signification = 1;
                            } else {
                                signification = -1;
                            }
                        } else {
                            signification = code;
                        }
                    } else {
                        signification = -1;
                    }

                    sharedPrefs.edit().putInt("signification_motion_sensor_available", signification).apply();

                    long interval;
                    // The codes produced above are only 1 or -1, so computeScanInterval normally
                    // picks the interval. A fixed 15 s applies to any other positive value found
                    // in preferences.
                    if (signification == 1 || signification == -1) {
                        interval = computeScanInterval(
                                context, signification);
                    } else {
                        interval = 15000L;
                    }
                    // Wakeup alarms on elapsed realtime fire while the device sleeps and ignore
                    // wall-clock changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + interval, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + interval, pendingIntent);
                    }
                    releaseWifiLock();
                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                    // Restarts the loop when Wi-Fi comes on, because a tick with Wi-Fi off does
                    // not re-arm the alarm. When background scanning is always available, ticks
                    // kept running with Wi-Fi off and no restart is sent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                            && !wifiManager.isScanAlwaysAvailable()) {
                        Intent intent2 = new Intent(context, NewWifiScanReceiver.class);
                        intent2.setAction(ACTION_TIMER_EXPIRED);
                        context.sendBroadcast(intent2);
                    }

                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A connected network starts the upload chain before the new state is stored and
                // announced. The local broadcast reaches only receivers registered with
                // LocalBroadcastManager in this process.
                if (activeNetwork != null && activeNetwork.isConnected()) {

                    refreshConnectivity();

                    SettingsStore.putValue(context, "connectivity", String.valueOf(true));
                    Intent intent1 = new Intent("jp.tamecco.ACTION_CONNECTIVITY");
                    intent1.putExtra("extra_connectivity", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                } else {
                    // Losing the network only stores and announces the state; any task already
                    // running finishes through its own callbacks.
                    SettingsStore.putValue(context, "connectivity", String.valueOf(false));
                    Intent intent1 = new Intent("jp.tamecco.ACTION_CONNECTIVITY");
                    intent1.putExtra("extra_connectivity", false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                }
            } else if ("jp.tamecco.ACTION_CONNECTIVITY".equals(action)) {

                // The in-app connectivity action only restarts the upload chain, subject to the
                // syncing and uploading guards.
                refreshConnectivity();

            } else if (StampoActivity.OUTSIDE_ZONE_ACTION.equals(action)) {

                // Per-access-point alarm set by scheduleWifiScan. Each sighting re-arms it with
                // the same BSSID-derived request code, and AlarmManager replaces an alarm whose
                // PendingIntent matches. It therefore fires only after the access point has gone
                // unseen for the whole delay of 35 s or 95 s. All five extras must be present or
                // the broadcast is ignored.
                if (intent.hasExtra("EXTRA_SSID")
                        && intent.hasExtra("EXTRA_BSSID")
                        && intent.hasExtra("EXTRA_ARBITRARY_THRESHOLD")
                        && intent.hasExtra("EXTRA_GET_RSSI_REPORT")
                        && intent.hasExtra("EXTRA_LEVEL")) {

                    String ssid = intent.getStringExtra("EXTRA_SSID");
                    String bssid = intent.getStringExtra("EXTRA_BSSID");
                    boolean setOfferEnabled =
                            intent.getBooleanExtra("EXTRA_ARBITRARY_THRESHOLD", false);
                    boolean getRssi =
                            intent.getBooleanExtra("EXTRA_GET_RSSI_REPORT", false);
                    int signalStrength = intent.getIntExtra("EXTRA_LEVEL", -100);

                    if (ssid != null && bssid != null) {

                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                        // The WifiAp is rebuilt from the extras, and its row is deleted in the
                        // batch below.
                        WifiAp wifiAp = new WifiAp(ssid, bssid, signalStrength);
                        wifiAp.setActive(setOfferEnabled);

                        OperationBuilder.addWifiAp(operations, wifiAp, OperationBuilder.Operation.DELETE);

                        // An active access point gets a closing event log with level -100. An
                        // inactive one is handed to ZoneSyncTask with no listener, so no callback
                        // comes back to this receiver.
                        if (wifiAp.isActive()) {

                            OperationBuilder.addEventLog(
                                    operations, ssid, bssid, -100);

                        } else {
                            new ZoneSyncTask(
                                    context, new WifiAp(ssid, bssid),
                                    false, null).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Session record with 1 or 3 from foreground, 2 and false, stamped with
                        // the current wall-clock time.
                        if (getRssi) {
                            OperationBuilder.addSessionRecord(operations, wifiAp.getSsid(),
                                    wifiAp.getBssid(), foreground ? 1 : 3, 2, false,
                                    wifiAp.getLevel(), System.currentTimeMillis(),
                                    OperationBuilder.Operation.INSERT);
                        }
                        // A failed batch is ignored, so the location request, broadcasts and
                        // rescan below still run.
                        try {
                            context.getContentResolver().applyBatch(
                                    "com.zenbetix.android.stampoprovider", operations);
                        } catch (RemoteException | OperationApplicationException ignored) {
                        }

                        // Location is requested for the rebuilt WifiAp; its active flag decides
                        // whether the fix is stored directly or sent through ZoneSyncTask.
                        requestLocation(wifiAp);

                        // send broadcast
                        Intent outsideZoneIntent = new Intent(context, StampoActivity.class);
                        outsideZoneIntent.setAction(StampoActivity.OUTSIDE_ZONE_ACTION);
                        outsideZoneIntent.putExtra("SSID", ssid);
                        outsideZoneIntent.putExtra("BSSID", bssid);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(outsideZoneIntent);

                        // A tick is sent right away and a scan started, so the interval is
                        // recomputed and fresh results arrive without waiting for the next alarm.
                        Intent intent2 = new Intent(context, NewWifiScanReceiver.class);
                        intent2.setAction(ACTION_TIMER_EXPIRED);
                        context.sendBroadcast(intent2);
                        wifiManager.startScan();
                    }
                }

            } else if ("jp.tamecco.ACTION_SENSOR_SERVICE_STOP".equals(action)) {

                // Stop alarm set by writeScanResults. The per-BSSID start time is reset to 0, so
                // the one-hour limit no longer blocks a restart for this BSSID. The finish request
                // is sent only when the unsuffixed boolean key "sensors_service_started" is true.
                String bssid = intent.getStringExtra("extra_bssid");
                context.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                        .putLong("sensors_service_started" + bssid, 0).apply();
                if (context.getSharedPreferences("tutorial", Context.MODE_PRIVATE)
                        .getBoolean("sensors_service_started", false)) {
                    Intent intent2 = new Intent(context, SensorsService.class);
                    intent2.putExtra("extra_finish", true);
                    intent2.putExtra("extra_bssid", bssid);
                    context.startService(intent2);
                }

            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Order matters: stored networks are matched first, rows are enriched second and
                // writes happen last, all on the same wifiList.
                if (!scanning) {

                    acquireWifiLock();

                    scanning = true;

                    connectivityEnabled =
                            Boolean.valueOf(SettingsStore.getValue(
                                    context, "connectivity", String.valueOf(true)));

                    loadScanResults();

                    // The stale-entry check and its items sync run only on devices that report the
                    // Bluetooth LE feature.
                    if (context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH_LE)) {
                        checkStaleEntries();
                    }

                    if (wifiList != null && wifiList.size() > 0) {

                        // True only when some visible networks lacked fresh rows and connectivity
                        // is on. Entries with threshold 2 are then uploaded, with no follow-up
                        // timestamp pass because the flag is false.
                        if (updateExistingEntries()) {

                            queueConnectingEntries(false);
                        }

                        for (WifiAp aWifiList : wifiList) {
                        }

                        writeScanResults();

                    } else {
                        // With nothing matched, both zone flags are cleared, so on the next tick
                        // computeScanInterval falls through to the movement, idle and foreground
                        // rules.
                        sharedPrefs.edit()
                                .putBoolean("is_user_in_tamecco_zone", false)
                                .putBoolean("is_user_in_threshold_zone", false).apply();
                    }

                    releaseWakeLock();

                    scanning = false;
                } else {
                    releaseWakeLock();
                }
            } else if ("jp.tamecco.ACTION_BATTERY_STATUS".equals(action)) {

                // A false status marks the phone idle. The idle time is set to now with a limit 10
                // s later, and a tick is sent at once so computeScanInterval applies the new state
                // immediately.
                boolean status =
                        intent.getBooleanExtra("status", true);

                context.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                        .putBoolean("is_phone_idle", !status)
                        .putLong("phone_idle_time", SystemClock.elapsedRealtime())
                        .putLong("phone_idle_time_limit",
                                SystemClock.elapsedRealtime() + 10 * 1000)
                        .apply();

                Intent i = new Intent(context, NewWifiScanReceiver.class);
                i.setAction(ACTION_TIMER_EXPIRED);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Starts one SyncItemsTask when there are no rows under "cc", or when any of them has a "d"
     * value older than 25 hours before now; "d" is also the sort order of the query. The static
     * flag keeps a second task from starting while one runs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkStaleEntries() {
        Context context = contextRef.get();
        if (context != null) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(
                        StampoProvider.contentUri("cc"),
                        null, null, null, "d");

                if (cursor != null && cursor.moveToFirst()) {
                    boolean needUpdate = false;
                    do {
                        long update =
                                cursor.getLong(cursor.getColumnIndexOrThrow("d"));
                        // 25 * 3600 * 1000 is 90,000,000 ms, which fits in int before it is
                        // subtracted from the long time.
                        if (update < System.currentTimeMillis() - 25 * 3600 * 1000) {
                            needUpdate = true;
                        }
                    } while (cursor.moveToNext());

                    if (needUpdate && !fetchingLocation) {

                        fetchingLocation = true;
                        new SyncItemsTask(context, this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                } else if (!fetchingLocation) {
                    fetchingLocation = true;

                    new SyncItemsTask(context, this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Clears the guard so a later scan pass may start another items sync.
     */
    @Override
    public void onItemsSynced() {
        fetchingLocation = false;
    }

    /**
     * Clears the guard on failure as well, so a later pass retries while rows are still stale.
     */
    @Override
    public void onFailure() {
        fetchingLocation = false;
    }

    /**
     * Builds wifiList from the current scan results. Stored rows under "z" supply SSIDs with their
     * "b" values; when connectivity is on, only rows whose "c" falls within the last 25 hours are
     * read. Each scan result is compared with every stored SSID and added at most once. No stored
     * rows starts a server fetch instead, and any exception sets wifiList to null so the pass
     * treats the scan as having no matches.
     */
    private void loadScanResults() {

        Context context = contextRef.get();
        String selection = null;
        String[] selectionArgs = null;
        if (connectivityEnabled) {
            selection = "c > ?";
            selectionArgs = new String[]{String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000)};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(StampoProvider.contentUri("z"),
                    new String[]{"a", "b"},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {

                // Both arrays are sized from the cursor count and filled in row order, so index1
                // in the loop below points at the same row in both.
                String[] ssids = new String[cursor.getCount()];
                int[] trackings = new int[cursor.getCount()];
                int index2 = 0;
                do {
                    ssids[index2] = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                    trackings[index2] = cursor.getInt(cursor.getColumnIndexOrThrow("b"));
                    index2++;
                } while (cursor.moveToNext());

                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wm.getScanResults();

                for (int i = 0, size = scanResults.size(); i < size; i++) {
                    // Results at 6000 MHz or above are skipped, as are results whose level is 0 or
                    // higher.
                    if (scanResults.get(i).frequency < 6000 && scanResults.get(i).level < 0) {
                        for (int index1 = 0; index1 < ssids.length; index1++) {
                            if (ssids[index1].equals(scanResults.get(i).SSID)) {

                                // The capability string the result must contain. For one SSID it
                                // is the first entry of SCAN_CAPABILITIES found in its
                                // capabilities, or else the default string; every other SSID needs
                                // the default string.
                                String code = "";
                                if (scanResults.get(i).SSID.equals("1509thfiodwfap")) {
                                    for (String SCAN_CAPABILITY : SCAN_CAPABILITIES) {
                                        if (scanResults.get(i).capabilities.contains(SCAN_CAPABILITY)) {
                                            code = SCAN_CAPABILITY;
                                            break;
                                        }
                                    }
                                    if (code.isEmpty()) {
                                        code = "[WPA-PSK-TKIP][WPA2-PSK-CCMP][WPS][ESS]";
                                    }
                                } else {
                                    code = "[WPA-PSK-TKIP][WPA2-PSK-CCMP][WPS][ESS]";
                                }

                                if (scanResults.get(i).capabilities.contains(code)) {
                                    // The WifiAp takes the matching row's "b" value as its report
                                    // setting. The break ends the search, so one scan result adds
                                    // one entry even when several stored rows share the SSID.
                                    if (wifiList == null) {
                                        wifiList = new ArrayList<>();
                                    }
                                    WifiAp wifiAp = new WifiAp();
                                    wifiAp.setSsid(scanResults.get(i).SSID);
                                    wifiAp.setBssid(scanResults.get(i).BSSID);
                                    wifiAp.setLevel(scanResults.get(i).level);
                                    wifiAp.setSendReports(trackings[index1]);
                                    wifiAp.setUpdatedAt(System.currentTimeMillis());
                                    wifiList.add(wifiAp);
                                    break;
                                } else {
                                    // A matching SSID without the required capability string is
                                    // logged to analytics, and the search goes on with the
                                    // remaining stored rows.
                                    AnalyticsTracker.getInstance().logEventWithPairs("fake_capability",
                                            "ssid", scanResults.get(i).SSID,
                                            "bssid", scanResults.get(i).BSSID, "capability", scanResults.get(i).capabilities);
                                }
                            }
                        }
                    }
                }
            } else {
                // With no stored rows, wifiList is left as it was. The fetch's onSuccess starts a
                // new scan, so the fetched data is matched against fresh results.
                startWifiListFetch();
            }
        } catch (Exception e) {
            wifiList = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Copies stored state from rows under "aa" onto the matching wifiList entries and reports
     * whether a server sync is needed. The selection limits rows to the visible SSID and BSSID
     * pairs. Every matched entry becomes inactive and takes "c" as threshold, "d" as place type,
     * "e" and "g" as sensor settings and "f" as report setting. It returns true only with
     * connectivity on when no row matched or the match count differs from the entry count. Any
     * exception, including a failed batch, returns false.
     */
    private boolean updateExistingEntries() {

        Context context = contextRef.get();
        String selection = buildNetworkSelection();
        int index = 0, size;
        boolean needBackgroundStuff = false;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    StampoProvider.contentUri("aa"),
                    new String[]{"a",
                            "b", "c",
                            "d", "e", "g", "f"}, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                size = wifiList.size();
                index = 0;

                do {
                    String ssid = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                    String bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                    int lastLevel = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
                    int threshold = cursor.getInt(cursor.getColumnIndexOrThrow("d"));
                    int thresholdSensor = cursor.getInt(cursor.getColumnIndex("e"));
                    long timeLimitSensor = cursor.getLong(cursor.getColumnIndex("g"));
                    int emfReports = cursor.getInt(cursor.getColumnIndex("f"));
                    if (wifiList != null && wifiList.size() > 0) {
                        for (WifiAp aWifiList : wifiList) {
                            if (ssid.equals(aWifiList.getSsid()) && bssid.equals(aWifiList.getBssid())) {
                                aWifiList.setActive(false);

                                aWifiList.setThreshold(lastLevel);

                                aWifiList.setPlaceType(threshold);

                                aWifiList.setUpdatedAt(System.currentTimeMillis());

                                aWifiList.setThresholdSensor(thresholdSensor);

                                aWifiList.setTimeLimitSensor(timeLimitSensor);

                                aWifiList.setSendEmfReports(emfReports);

                                // Counts matched rows, not distinct entries. For example, 3
                                // visible networks with 2 matching rows give 2, which differs from
                                // 3 and leads to the branch below.
                                index += 1;
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());

                if (index != size) {

                    // Offline, entries whose threshold is 2 get an event log at their current
                    // level and are marked active with a threshold of -75. writeScanResults then
                    // treats a level of -75 or stronger as in range.
                    if (connectivityEnabled) {
                        needBackgroundStuff = true;
                    } else {
                        // create log entry
                        if (wifiList != null && wifiList.size() > 0) {
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            for (WifiAp aWifiList : wifiList) {
                                if (aWifiList.getThreshold() == 2) {
                                    OperationBuilder.addEventLog(
                                            operations,
                                            aWifiList.getSsid(),
                                            aWifiList.getBssid(), aWifiList.getLevel());
                                    aWifiList.setActive(true);
                                    aWifiList.setThreshold(-75);
                                }
                            }
                            context.getContentResolver().applyBatch(
                                    "com.zenbetix.android.stampoprovider",
                                    operations);
                        }
                    }
                }
            } else {
                // No row matched. Online, this asks for a sync; offline, every entry is logged,
                // marked active and given a threshold of -75.
                if (connectivityEnabled) {
                    needBackgroundStuff = true;
                } else {
                    // create log entry
                    if (wifiList != null && wifiList.size() > 0) {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        for (WifiAp aWifiList : wifiList) {
                            OperationBuilder.addEventLog(
                                    operations,
                                    aWifiList.getSsid(),
                                    aWifiList.getBssid(), aWifiList.getLevel());
                            aWifiList.setActive(true);
                            aWifiList.setThreshold(-75);
                        }
                        if (operations.size() > 0) {
                            context.getContentResolver().applyBatch(
                                    "com.zenbetix.android.stampoprovider",
                                    operations);
                        }
                    }
                }
            }
        } catch (Exception e) {
            needBackgroundStuff = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return needBackgroundStuff;
    }

    /**
     * Turns wifiList into one provider batch. An entry is in range when its level and threshold
     * are both negative and the level is at least the threshold, for example -70 against -75. A
     * level of -80 against -75, or any threshold of 0 or more, is out of range. In-range entries
     * update a recent row or insert a new one, out-of-range entries refresh the zone timers, and
     * either kind may start the sensors service. The batch is applied once after the loop, and its
     * failures are ignored.
     */
    private void writeScanResults() {

        Context context = contextRef.get();
        List<WifiAp> wisList = wifiList;
        ArrayList<ContentProviderOperation> operations = null;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);

        // get existing bssids
        String selection = buildRssiSelection();
        String[] bssids = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    StampoProvider.contentUri("bb"), new String[]{"b"},
                    selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                bssids = new String[cursor.getCount()];

                int index = 0;
                do {
                    bssids[index] = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                    index++;

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failed query leaves bssids null, and every in-range entry then takes the insert
            // path.
            bssids = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (WifiAp wisList1 : wisList) {
            if (operations == null) {
                operations = new ArrayList<>();
            }

            if (wisList1.getLevel() < 0 && wisList1.getThreshold() < 0
                    && wisList1.getLevel() >= wisList1.getThreshold()) {

                //IN THRESHOLD RANGE

                if (bssids != null) {
                    boolean exist = false;
                    for (String bssid : bssids) {
                        if (bssid.equals(wisList1.getBssid())) {
                            exist = true;
                            break;
                        }
                    }

                    // An existing row is updated and the per-BSSID alarm re-armed, which pushes
                    // the outside-zone broadcast a full delay further into the future.
                    if (exist) {
                        OperationBuilder.addWifiAp(
                                operations, wisList1,
                                OperationBuilder.Operation.UPDATE);

                        scheduleWifiScan(wisList1);

                        // Inactive entries with place type 1 get an RSSI send scheduled and a
                        // session record with 4 and true. Active entries get the offer flag set in
                        // the batch instead.
                        if (!wisList1.isActive()) {
                            if (wisList1.getPlaceType() == 1) {
                                scheduleRssi();
                                OperationBuilder.addSessionRecord(operations,
                                        wisList1.getSsid(),
                                        wisList1.getBssid(), foreground ? 1 : 3, 4, true,
                                        wisList1.getLevel(), wisList1.getUpdatedAt(),
                                        OperationBuilder.Operation.INSERT);

                            }
                        } else {
                            OperationBuilder.setOfferEnabled(
                                    operations, true, wisList1);

                        }

                    } else {
                        // A new row is inserted. For an inactive entry, ZoneSyncTask starts with
                        // this receiver as listener, and the per-BSSID alarm is armed if it
                        // reports onEntered or onExited. The session record here uses 1 instead of
                        // 4.
                        OperationBuilder.addWifiAp(
                                operations, wisList1,
                                OperationBuilder.Operation.INSERT);
                        if (!wisList1.isActive()) {
                            fetchLocationFor((wisList1));
                            if (wisList1.getPlaceType() == 1) {
                                scheduleRssi();
                                OperationBuilder.addSessionRecord(operations,
                                        wisList1.getSsid(),
                                        wisList1.getBssid(), foreground ? 1 : 3, 1, true,
                                        wisList1.getLevel(), wisList1.getUpdatedAt(),
                                        OperationBuilder.Operation.INSERT);
                            }
                        } else {
                            OperationBuilder.setOfferEnabled(
                                    operations, true, wisList1);
                        }

                        // requestLocation does nothing while another request is in flight, so only
                        // the first new entry of a pass can get a location.
                        requestLocation(wisList1);

                    }
                } else {
                    OperationBuilder
                            .addWifiAp(
                                    operations, wisList1, OperationBuilder.Operation.INSERT);
                    if (!wisList1.isActive()) {
                        fetchLocationFor((wisList1));
                        if (wisList1.getPlaceType() == 1) {
                            scheduleRssi();
                            OperationBuilder.addSessionRecord(operations,
                                    wisList1.getSsid(),
                                    wisList1.getBssid(), foreground ? 1 : 3, 1, true,
                                    wisList1.getLevel(), wisList1.getUpdatedAt(),
                                    OperationBuilder.Operation.INSERT);
                        }
                    } else {
                        OperationBuilder.setOfferEnabled(
                                operations, true, wisList1);
                    }

                    requestLocation(wisList1);

                }
            } else {

                //OUT THRESHOLD RANGE

                if (!sharedPrefs.getBoolean("is_user_in_tamecco_zone", false)) {
                    sharedPrefs.edit()
                            .putBoolean("is_user_in_tamecco_zone", true)
                            .putLong("user_in_tamecco_zone_time", SystemClock.elapsedRealtime())
                            .putLong("user_in_tamecco_zone_time_limit",
                                    SystemClock.elapsedRealtime() + 60 * 1000).apply();
                    Intent i = new Intent(context, NewWifiScanReceiver.class);
                    i.setAction(ACTION_TIMER_EXPIRED);
                    context.sendBroadcast(i);
                } else {
                    sharedPrefs.edit()
                            .putLong("user_in_tamecco_zone_time",
                                    SystemClock.elapsedRealtime()).apply();
                }

                // Out of range, entries with place type 1 and a negative threshold still get an
                // RSSI send and a session record, here with 4 and false.
                if (wisList1.getPlaceType() == 1 && wisList1.getThreshold() < 0) {
                    scheduleRssi();
                    OperationBuilder.addSessionRecord(operations,
                            wisList1.getSsid(),
                            wisList1.getBssid(), foreground ? 1 : 3, 4, false,
                            wisList1.getLevel(), wisList1.getUpdatedAt(),
                            OperationBuilder.Operation.INSERT);
                }
            }

            // Sensors run only for entries with report setting 1 while "sensors_available" is not
            // false, and only at a level at or above the entry's sensor threshold.
            if (wisList1.getSendEmfReports() == 1 &&
                    sharedPrefs.getBoolean("sensors_available", true)) {
                if (wisList1.getLevel() >= wisList1.getThresholdSensor()) {
                    //START SENSORS SERVICE
                    long lastTimeServiceStarted =
                            sharedPrefs.getLong("sensors_service_started"
                                    + wisList1.getBssid(), 0);

                    // At most one start per BSSID per hour: a start recorded at time S blocks new
                    // starts until S + 3,600,000 ms.
                    if ((lastTimeServiceStarted + 60 * 60 * 1000) < System.currentTimeMillis()) {
                        sharedPrefs.edit()
                                .putLong("sensors_service_started"
                                        + wisList1.getBssid(), System.currentTimeMillis()).apply();

                        Intent intent = new Intent(context, SensorsService.class);

                        intent.putExtra("extra_time_limit", wisList1.getTimeLimitSensor());

                        intent.putExtra("extra_bssid", wisList1.getBssid());

                        context.startService(intent);
                    }

                    //SET ALARM INTENT TO STOP SENSORS SERVICE
                    AlarmManager alarmManager = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    // The stop alarm is re-armed on every qualifying sighting, even when no start
                    // happened. It uses the BSSID-derived request code, so it replaces the earlier
                    // alarm and fires 34 s after the last such sighting.
                    Intent intent = new Intent(context, NewWifiScanReceiver.class);
                    intent.setAction("jp.tamecco.ACTION_SENSOR_SERVICE_STOP");
                    intent.putExtra("extra_bssid", wisList1.getBssid());
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (34 * 1000),
                            PendingIntent.getBroadcast(context, parseBssidCode(wisList1.getBssid()),
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }

        if (operations != null && operations.size() > 0) {
            if (context != null) {
                try {
                    context.getContentResolver().applyBatch(
                            "com.zenbetix.android.stampoprovider", operations);
                } catch (RemoteException | OperationApplicationException ignored) {
                }
            }
        }

    }

    /**
     * Only one settings fetch runs at a time; its onSuccess triggers a fresh scan.
     */
    private void startWifiListFetch() {
        if (!fetchingWifiList) {
            fetchingWifiList = true;
            new SyncReportSettingsTask(
                    contextRef.get(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A new scan is started after the fetch, so its results broadcast is matched against the
     * fetched data. WifiManager comes from the application context and is cached in the field for
     * later calls.
     */
    @Override
    public void onSuccess() {
        fetchingWifiList = false;
        Context context = contextRef.get();
        if (wifiManager == null && context != null) {
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    /**
     * Clears the guard only; no rescan follows a failed fetch.
     */
    @Override
    public void onError(Exception e) {
        fetchingWifiList = false;
    }

    /**
     * Collects entries with threshold 2 into a new list, or null when there are none; in that case
     * startUpload clears scanning and syncing instead of starting a task.
     */
    private void queueConnectingEntries(boolean broadcastAtCompletion) {
        List<WifiAp> localWifiList = null;
        for (WifiAp aWifiList : wifiList) {
            if (aWifiList.getThreshold() == 2) {
                if (localWifiList == null) {
                    localWifiList = new ArrayList<>();
                }
                localWifiList.add(aWifiList);
            }
        }
        startUpload(localWifiList, broadcastAtCompletion);
    }

    /**
     * Uploads the given list through SyncWifiPlacesTask, whose onPlacesSynced or onPlacesError
     * comes back here. An empty or null list ends the chain by clearing both guards.
     */
    private void startUpload(List<WifiAp> wifiList, boolean broadcastAtCompletion) {

        Context context = contextRef.get();
        if (wifiList != null && wifiList.size() > 0) {
            new SyncWifiPlacesTask(context, wifiList, broadcastAtCompletion, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            scanning = false;
            syncing = false;
        }
    }

    /**
     * Replaces wifiList with the list returned by the server and runs the enrichment and write
     * steps again on it, with scanning set meanwhile. When broadcastAtCompletion is true, as for
     * uploads started by refreshConnectivity, updateTimestamps runs between the two steps and
     * continues the chain into startRssiPost.
     */
    @Override
    public void onPlacesSynced(List<WifiAp> wifiList, boolean broadcastAtCompletion) {

        scanning = true;
        if (this.wifiList == null) {
            this.wifiList = new ArrayList<>();
        } else {
            this.wifiList.clear();
        }
        this.wifiList = wifiList;
        updateExistingEntries();
        if (broadcastAtCompletion) {
            updateTimestamps(wifiList);
        }
        writeScanResults();
        scanning = false;
    }

    /**
     * Ends the chain by clearing both guards; the failed list is not kept.
     */
    @Override
    public void onPlacesError(List<WifiAp> wifiList, boolean broadcastOnCompletion, Exception e) {
        scanning = false;
        syncing = false;
    }

    /**
     * Starts ZoneSyncTask with true and this receiver as listener, so its zone and location
     * callbacks return to this instance.
     */
    private void fetchLocationFor(WifiAp wifiAp) {

        new ZoneSyncTask(contextRef.get(),
                wifiAp,
                true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Entering and exiting arm the same per-BSSID outside-zone alarm.
     */
    @Override
    public void onEntered(WifiAp wisList1) {
        // start alarm to check things out later on
        scheduleWifiScan(wisList1);

    }

    @Override
    public void onExited(WifiAp wifiAp) {
        // start alarm to check things out later on
        scheduleWifiScan(wifiAp);

    }

    /**
     * Starts one ZonePlaybackTask for this instance; its onSuccess or onError clears
     * pendingReport.
     */
    private void startRssiPost() {
        if (!pendingReport) {
            pendingReport = true;
            new ZonePlaybackTask(
                    contextRef.get(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * After a successful post, logs older than startTime are deleted in their own batch.
     * pendingReport is cleared first, so with broadcastAtCompletion the follow-up post passes the
     * guard. Without it the chain ends and syncing is cleared.
     */
    @Override
    public void onSuccess(long startTime, String tag, long actualTime, boolean broadcastAtCompletion) {
        pendingReport = false;
        Context context = contextRef.get();
        if (context != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            OperationBuilder.deleteLogsBefore(operations, startTime);
            try {
                context.getContentResolver().applyBatch(
                        "com.zenbetix.android.stampoprovider", operations);
            } catch (RemoteException | OperationApplicationException ignored) {
            }
        }
        if (broadcastAtCompletion) {
            startRssiPost();
        } else {
            syncing = false;
        }
    }

    /**
     * Logs are dropped only when the server answered with a code of 400 or more; other failures
     * keep them for a later post. syncing is cleared on every path.
     */
    @Override
    public void onError(long startTime, Exception e) {
        pendingReport = false;
        Context context = contextRef.get();
        if (context != null) {
            if (e instanceof StampoServer.ServerException &&
                    ((StampoServer.ServerException) e).getCode() >= 400) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                OperationBuilder.deleteLogsBefore(operations, startTime);
                try {
                    context.getContentResolver().applyBatch(
                            "com.zenbetix.android.stampoprovider", operations);
                } catch (RemoteException | OperationApplicationException ignored) {
                }
            }
        }
        syncing = false;
    }

    /**
     * Starts one ActivityUploadTask at a time, guarded by the static uploading flag.
     */
    private void startProgramFetch() {
        Context context = contextRef.get();
        if (!uploading) {
            uploading = true;
            if (context != null) {
                new ActivityUploadTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Loads the response into one batch: the "program" object when present and not null, otherwise
     * the whole response, plus an optional "place" object, then deletion of tracking rows before
     * timestamp. Errors are ignored. uploading is cleared in finally before fetchAgain is checked,
     * so the follow-up fetch passes the guard.
     */
    @Override
    public void onActivitiesLoaded(JSONObject response, long timestamp, boolean fetchAgain) {
        Context context = contextRef.get();
        try {
            if (response != null && context != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                if (response.has("program") && !response.isNull("program")) {
                    OperationBuilder.loadCard(contextRef.get(), operations, response.getJSONObject("program"));
                } else {
                    OperationBuilder.loadCard(contextRef.get(), operations, response);
                }
                if (response.has("place") && !response.isNull("place")) {
                    OperationBuilder.addPlace(contextRef.get(), operations, response.getJSONObject("place"));
                }
                OperationBuilder.deleteTrackingBefore(operations, timestamp);
                context.getContentResolver().applyBatch(
                        "com.zenbetix.android.stampoprovider", operations);
            }
        } catch (RemoteException | OperationApplicationException | JSONException ignored) {
        } finally {
            uploading = false;
        }
        if (fetchAgain && context != null) {
            startProgramFetch();
        }
    }

    /**
     * Deletes tracking rows before timestamp only for server errors with a code of 400 or more.
     * uploading is cleared on every path, including a missing context.
     */
    @Override
    public void onError2(long timestamp, Exception e) {
        Context context = contextRef.get();
        if (context != null) {
            try {
                if (e instanceof StampoServer.ServerException &&
                        ((StampoServer.ServerException) e).getCode() >= 400) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    OperationBuilder.deleteTrackingBefore(operations, timestamp);
                    context.getContentResolver().applyBatch(
                            "com.zenbetix.android.stampoprovider", operations);
                }
            } catch (RemoteException | OperationApplicationException ignored) {
            } finally {
                uploading = false;
            }
        } else {
            uploading = false;
        }
    }

    /**
     * Builds a SQL selection matching any visible SSID and BSSID pair, with both values quoted and
     * escaped by DatabaseUtils. Two entries give "( ( a = 'x' AND b = 'y' )  OR  ( a = 'p' AND b =
     * 'q' ) )", plus " AND h > " a cutoff 25 hours before now when connectivity is on. An empty
     * list returns null, which lets the query select every row.
     */
    private String buildNetworkSelection() {
        StringBuilder names = new StringBuilder();
        for (WifiAp wifiAp : wifiList) {
            if (names.length() != 0) {
                names.append(" OR ");
            } else {
                names.append("(");
            }
            names.append(" ( a = ");
            DatabaseUtils.appendEscapedSQLString(names, wifiAp.getSsid());
            names.append(" AND ").append("b").append(" = ");
            DatabaseUtils.appendEscapedSQLString(names, wifiAp.getBssid());
            names.append(" ) ");
        }
        names.append(")");
        if (connectivityEnabled) {
            names.append(" AND h > ").append(System.currentTimeMillis() - 25 * 3600 * 1000);
        }
        return wifiList.size() > 0 ? names.toString() : null;
    }

    /**
     * Same pair selection as buildNetworkSelection, but the recency condition is " AND g >= " now
     * minus 35 s, the same 35 s used as the outside-zone alarm delay.
     */
    private String buildRssiSelection() {
        StringBuilder names = new StringBuilder();
        for (int index = 0; index < wifiList.size(); index++) {
            if (names.length() != 0) {
                names.append(" OR ");
            } else {
                names.append("(");
            }
            names.append(" ( a = ");
            DatabaseUtils.appendEscapedSQLString(names, wifiList.get(index).getSsid());
            names.append(" AND ").append("b").append(" = ");
            DatabaseUtils.appendEscapedSQLString(names, wifiList.get(index).getBssid());
            names.append(" ) ");
        }
        names.append(")");
        if (connectivityEnabled) {
            names.append(" AND g >= ").append(System.currentTimeMillis() - 35000L);
        }
        return wifiList.size() > 0 ? names.toString() : null;
    }

    /**
     * Exceptions from acquire are swallowed, so a lock failure never stops the scan pass.
     */
    public void acquireWifiLock() {
        try {
            if (wifiLock != null) {
                wifiLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }

    public void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Only a held lock is released. Both locks are static, so a release from any instance frees a
     * lock taken by another.
     */
    public void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Arms the first tick 6 s from now with the same PendingIntent that onReceive re-arms, so
     * later ticks replace it rather than run beside it.
     */
    public void startScanTimer(Context context) {
        Intent intent = new Intent(context, NewWifiScanReceiver.class);
        intent.setAction(ACTION_TIMER_EXPIRED);
        scanPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 6000L, scanPendingIntent);
    }

    /**
     * Cancels the tick alarm whichever path armed it, because the PendingIntent matches the one
     * used by onReceive and startScanTimer.
     */
    public void stopScanTimer(Context context) {
        Intent intent = new Intent(context, NewWifiScanReceiver.class);
        intent.setAction(ACTION_TIMER_EXPIRED);
        scanPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.cancel(scanPendingIntent);
    }

    // turns the last three octets of the BSSID into an integer request code
    private int parseBssidCode(String bssid) {
        // substring(9) of a standard 17-character BSSID such as "00:11:22:0a:1b:ff" leaves
        // "0a:1b:ff". Any other tail length gives 0, and a string shorter than 9 characters makes
        // substring throw.
        String tail = bssid.toLowerCase().substring(9);
        int code;
        if (tail.length() != 8) {
            code = 0;
        } else {
            // Each octet adds its high digit times 16 to the power 5, 3 or 1 and its low digit
            // times 16 to the power 4, 2 or 0. Digits 0-9 map through minus 48 and a-f through
            // minus 87, giving 10 to 15. For "0a:1b:ff" that is 655,360 + 6,912 + 255 = 662,527,
            // the hex value 0x0a1bff. The largest result, 16,777,215, fits in int.
            String[] octets = tail.split(":");
            if (octets.length != 3) {
                code = 0;
            } else {
                int length = octets.length;
                double sum = 0.0;
                for (int index = 0; index < length; index++) {
                    int high = octets[index].charAt(0);
                    if (high > 58) {
                        high -= 87;
                    } else {
                        high -= 48;
                    }
                    int low = octets[index].charAt(1);
                    if (low > 58) {
                        low -= 87;
                    } else {
                        low -= 48;
                    }
                    double highValue = high * Math.pow(16.0, (length - index) * 2 - 1);
                    sum += low * Math.pow(16.0, (length - index) * 2 - 2) + highValue;
                }
                // The result is used as a PendingIntent request code, so BSSIDs that share their
                // last three octets share one outside-zone alarm and one sensors stop alarm.
                code = (int) sum;
            }
        }
        return code;
    }

    /**
     * Arms the outside-zone alarm for one access point, carrying its state in the extras, and
     * announces INSIDE_ZONE_ACTION locally each time.
     */
    private void scheduleWifiScan(WifiAp wifiAp) {
        Context context = contextRef.get();
        if (context != null) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            long scanSpeed = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE)
                    .getLong("wifi_scan_speed", 15000L);
            // The delay is 35 s, or 95 s when the last computed scan interval was 60 s, so a 60 s
            // scan can see the access point again and re-arm the alarm before it fires. Other
            // intervals keep 35 s.
            long delay = 35000L;
            if (scanSpeed == 60000L) {
                delay = 35000L + 60000L;
            }
            String ssid = wifiAp.getSsid();
            String bssid = wifiAp.getBssid();
            Intent intent = new Intent(context, NewWifiScanReceiver.class);
            intent.setAction(StampoActivity.OUTSIDE_ZONE_ACTION);
            intent.putExtra("EXTRA_SSID", ssid);
            intent.putExtra("EXTRA_BSSID", bssid);
            intent.putExtra("EXTRA_ARBITRARY_THRESHOLD", wifiAp.isActive());
            intent.putExtra("EXTRA_GET_RSSI_REPORT", wifiAp.getPlaceType() == 1);
            intent.putExtra("EXTRA_LEVEL", wifiAp.getLevel());
            // From KitKat, set is inexact, so setExact keeps the delay. ELAPSED_REALTIME without
            // wakeup means a sleeping device delivers the alarm when it next wakes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, delay + SystemClock.elapsedRealtime(),
                        PendingIntent.getBroadcast(context, parseBssidCode(bssid), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, delay + SystemClock.elapsedRealtime(),
                        PendingIntent.getBroadcast(context, parseBssidCode(bssid), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(StampoActivity.INSIDE_ZONE_ACTION));
        }
    }

    /**
     * One location request at a time across the process. The flag is cleared on connection failure
     * or suspension, on a null location, on a missing context or permission, and after an active access point's
     * location is stored. It is also cleared through onLocationSaved or onLocationFailed after
     * ZoneSyncTask.
     */
    private void requestLocation(final WifiAp wifiAp) {
        // A client left over from an earlier request keeps the callbacks, and so the access point,
        // it was built with. disconnectLocationClient sets the field to null, so the next request
        // builds a fresh client.
        if (!locating) {
            locating = true;
            final Context context = contextRef.get();
            if (context != null) {
                if (googleApiClient == null) {
                    googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                            .addApi(LocationServices.API)
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    locating = false;
                                    disconnectLocationClient();
                                }
                            })
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // A single update is asked for through setNumUpdates(1), with
                                    // intervals of 5 ms and 1 ms.
                                    LocationRequest request = new LocationRequest().setPriority(100).setInterval(5L).setFastestInterval(1L).setNumUpdates(1);
                                    // Both location permissions must report granted (0); otherwise
                                    // the flag is cleared and the client disconnected without a
                                    // request.
                                    if (ActivityCompat.checkSelfPermission(context,
                                            "android.permission.ACCESS_FINE_LOCATION") == 0
                                            && ActivityCompat.checkSelfPermission(context,
                                            "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                                NewWifiScanReceiver.this.googleApiClient, request,
                                                new LocationListener() {
                                                    @Override
                                                    public void onLocationChanged(Location location) {
                                                        // The client is disconnected as soon as the fix
                                                        // arrives, before any branch below.
                                                        disconnectLocationClient();
                                                        if (location != null) {
                                                            ArrayList<ContentProviderOperation> operations =
                                                                    new ArrayList<>();
                                                            if (wifiAp != null) {
                                                                if (wifiAp.isActive()) {
                                                                    OperationBuilder.addEventLocation(
                                                                            operations, wifiAp.getSsid(),
                                                                            wifiAp.getBssid(), location);
                                                                    locating = false;
                                                                } else {
                                                                    new ZoneSyncTask(context, location, wifiAp,
                                                                            NewWifiScanReceiver.this)
                                                                            .executeOnExecutor(
                                                                                    AsyncTask.THREAD_POOL_EXECUTOR);
                                                                }
                                                            } else {
                                                                locating = false;
                                                            }
                                                            // For an inactive or missing access point the batch
                                                            // stays empty, so this applyBatch writes nothing in
                                                            // those cases.
                                                            try {
                                                                context.getContentResolver().applyBatch(
                                                                        "com.zenbetix.android.stampoprovider",
                                                                        operations);
                                                            } catch (RemoteException
                                                                    | OperationApplicationException ignored) {
                                                            }
                                                        } else {
                                                            locating = false;
                                                        }
                                                    }
                                                });
                                    } else {
                                        locating = false;
                                        disconnectLocationClient();
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int cause) {
                                    locating = false;
                                    disconnectLocationClient();
                                }
                            }).build();
                }
                // Connecting is asynchronous; the location request itself is made in onConnected.
                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            } else {
                locating = false;
            }
        }
    }

    /**
     * Disconnects and drops the client so the next requestLocation builds a new one.
     */
    private void disconnectLocationClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    @Override
    public void onLocationSaved() {
        locating = false;
    }

    @Override
    public void onLocationFailed() {
        locating = false;
    }

    /**
     * Replays rows under "ee", in ascending "d" order, into enter and exit log entries for the
     * given access points, then deletes events before now and starts the report post. Only access
     * points with a negative threshold are replayed. A row with level 630 becomes a location log
     * when its "e", "f" and "g" strings are all present. A level at or above the threshold marks
     * the access point in zone, and a weaker level marks an exit once 35 s have passed since it
     * was last seen in zone.
     */
    private void updateTimestamps(List<WifiAp> wifiList) {
        Context context = contextRef.get();
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(StampoProvider.contentUri("ee"),
                        new String[]{"a", "b", "c", "d", "e", "f", "g"}, null, null, "d");
                if (cursor != null && cursor.moveToFirst()) {
                    String[] ssids = new String[wifiList.size()];
                    String[] bssids = new String[wifiList.size()];
                    int[] thresholds = new int[wifiList.size()];
                    for (int index = 0; index < wifiList.size(); index++) {
                        ssids[index] = wifiList.get(index).getSsid();
                        bssids[index] = wifiList.get(index).getBssid();
                        thresholds[index] = wifiList.get(index).getThreshold();
                    }
                    String ssid = null;
                    String bssid = null;
                    Map<String, Boolean> inZone = new HashMap<>();
                    Map<String, Long> lastSeen = new HashMap<>();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // Each row is compared with the access points in order. continue skips
                    // non-matching ones and break stops at the first match, so a row is replayed
                    // for at most one access point.
                    do {
                        for (int index = 0; index < ssids.length; index++) {
                            ssid = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                            if (!ssid.equals(ssids[index])) {
                                continue;
                            }
                            bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                            if (!bssid.equals(bssids[index])) {
                                continue;
                            }
                            long time = cursor.getLong(cursor.getColumnIndexOrThrow("d"));
                            int level = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
                            if (thresholds[index] < 0) {
                                if (level == 630) {
                                    String latitude = cursor.getString(cursor.getColumnIndexOrThrow("e"));
                                    String longitude = cursor.getString(cursor.getColumnIndexOrThrow("f"));
                                    String accuracy = cursor.getString(cursor.getColumnIndexOrThrow("g"));
                                    if (latitude != null && longitude != null && accuracy != null) {
                                        Location location = new Location("location");
                                        location.setLatitude(Double.valueOf(latitude));
                                        location.setLongitude(Double.valueOf(longitude));
                                        location.setAccuracy(Float.valueOf(accuracy));
                                        OperationBuilder.addLocationLog(operations, ssid, bssid, location);
                                    }
                                } else if (level >= thresholds[index]) {
                                    lastSeen.put(bssid, time);
                                    if (!inZone.containsKey(bssid)) {
                                        inZone.put(bssid, true);
                                        OperationBuilder.addLogEntry(operations, 1, ssid, bssid, time);
                                    } else if (!inZone.get(bssid)) {
                                        inZone.put(bssid, true);
                                        OperationBuilder.addLogEntry(operations, 1, ssid, bssid, time);
                                    }
                                } else if (inZone.containsKey(bssid) && inZone.get(bssid)
                                        && lastSeen.get(bssid) + 35000L <= time) {
                                    inZone.put(bssid, false);
                                    OperationBuilder.addLogEntry(operations, 2, ssid, bssid, time);
                                }
                            }
                            break;
                        }
                    } while (cursor.moveToNext());
                    for (int index = 0; index < bssids.length; index++) {
                        // remove returns TRUE only for an access point still in zone after the
                        // last row. If it was last seen 35 s or more before now, an exit is
                        // written at that last-seen time rather than at now.
                        if (Boolean.TRUE.equals(inZone.remove(bssids[index]))
                                && lastSeen.get(bssids[index]) + 35000L <= System.currentTimeMillis()) {
                            OperationBuilder.addLogEntry(operations, 2, ssids[index], bssids[index], lastSeen.get(bssids[index]));
                        }
                    }
                    OperationBuilder.deleteEventsBefore(operations, System.currentTimeMillis());
                    if (operations.size() > 0) {
                        contentResolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
                    }
                    // The report post starts whether or not any rows were found; only an exception
                    // ends the chain here, by clearing syncing.
                    startRssiPost();
                } else {
                    startRssiPost();
                }
            } catch (Exception ignored) {
                syncing = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Schedules SendRssiService at most once per 300 s. The deadline is stored as wall-clock time
     * while the alarm uses elapsed realtime, both 300,000 ms ahead. For example, a call at wall
     * time W with an older deadline stores W + 300,000, and calls before then return without
     * touching the alarm. Request code 6 keeps one PendingIntent for the service.
     */
    private void scheduleRssi() {
        Context context = contextRef.get();
        if (context != null) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            if (rssiIntent == null) {
                rssiIntent = new Intent(context, SendRssiService.class);
            }
            SharedPreferences sharedPrefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
            if (sharedPrefs.getLong("rssi_timeout_real_time", 0L) < System.currentTimeMillis()) {
                sharedPrefs.edit()
                        .putLong("rssi_timeout_real_time", System.currentTimeMillis() + 300000L).apply();
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000L,
                        PendingIntent.getService(context, 6, rssiIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Picks the next scan interval from preference flags in a fixed priority: threshold zone, then
     * zone, movement, idle and foreground, else 600 s. Each timed flag has a time and a limit.
     * While the time stored by the previous tick is below the limit, the short interval is chosen
     * and the time moved to now; once it is not, the longer interval applies. The method also
     * starts the motion service for the sensor state and stores the result as "wifi_scan_speed"
     * for scheduleWifiScan.
     */
    private long computeScanInterval(Context context, int motionSensorState) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        boolean appInForeground = sharedPrefs.getBoolean("foreground", false);
        boolean phoneIdle = sharedPrefs.getBoolean("is_phone_idle", false);
        long phoneIdleTime = sharedPrefs.getLong("phone_idle_time", 0L);
        long phoneIdleTimeLimit = sharedPrefs.getLong("phone_idle_time_limit", -1L);
        boolean userMoves = sharedPrefs.getBoolean("is_user_moves", true);
        long userMovesTime = sharedPrefs.getLong("user_moves_time", 0L);
        long userMovesTimeLimit = sharedPrefs.getLong("user_moves_time_limit", -1L);
        boolean userInZone = sharedPrefs.getBoolean("is_user_in_tamecco_zone", false);
        long userInZoneTime = sharedPrefs.getLong("user_in_tamecco_zone_time", 0L);
        long userInZoneTimeLimit = sharedPrefs.getLong("user_in_tamecco_zone_time_limit", -1L);
        boolean userInThresholdZone = sharedPrefs.getBoolean("is_user_in_threshold_zone", false);
        long userInThresholdZoneTime = sharedPrefs.getLong("user_in_threshold_zone_time", 0L);
        long userInThresholdZoneTimeLimit = sharedPrefs.getLong("user_in_threshold_zone_time_limit", -1L);
        long interval;
        if (userInThresholdZone) {
            if (userInThresholdZoneTime < userInThresholdZoneTimeLimit) {
                editor.putLong("user_in_threshold_zone_time", SystemClock.elapsedRealtime());
                interval = 5000L;
            } else if (phoneIdle) {
                if (phoneIdleTime < phoneIdleTimeLimit) {
                    editor.putLong("phone_idle_time", SystemClock.elapsedRealtime());
                    interval = 15000L;
                } else {
                    interval = 60000L;
                }
            } else {
                interval = 15000L;
            }
        } else if (userInZone) {
            if (userInZoneTime < userInZoneTimeLimit) {
                editor.putLong("user_in_tamecco_zone_time", SystemClock.elapsedRealtime());
                interval = 5000L;
            } else if (phoneIdle) {
                if (phoneIdleTime < phoneIdleTimeLimit) {
                    editor.putLong("phone_idle_time", SystemClock.elapsedRealtime());
                    interval = 15000L;
                } else {
                    interval = 60000L;
                }
            } else {
                interval = 15000L;
            }
        } else if (userMoves) {
            if (userMovesTime < userMovesTimeLimit) {
                editor.putLong("user_moves_time", SystemClock.elapsedRealtime());
                interval = 15000L;
            } else {
                // Once the movement window has passed, is_user_moves is cleared, so later ticks
                // fall through to the idle and foreground rules.
                editor.putBoolean("is_user_moves", false);
                interval = 60000L;
            }
        } else if (phoneIdle) {
            // Worked idle example: the battery broadcast at T stores time T and limit T + 10,000
            // and sends a tick, which picks 600 s and writes its own time. The tick 600 s later
            // still reads that earlier time, which is below the limit, so it picks 600 s again and
            // writes T + 600,000. The tick after that reads a time past the limit and picks
            // 3,600,000 ms.
            if (phoneIdleTime < phoneIdleTimeLimit) {
                interval = 600000L;
                editor.putLong("phone_idle_time", SystemClock.elapsedRealtime());
            } else {
                interval = 3600000L;
            }
        } else if (appInForeground) {
            interval = 15000L;
        } else {
            interval = 600000L;
        }
        // The motion service for the sensor state is started on every call; any other state starts
        // none.
        if (motionSensorState == 1) {
            context.startService(new Intent(context, Motion2Service.class));
        } else if (motionSensorState == -1) {
            context.startService(new Intent(context, MotionService.class));
        }
        editor.putLong("wifi_scan_speed", interval);
        editor.apply();
        return interval;
    }

    /**
     * Starts the upload chain at most once at a time. Pending groups are uploaded with
     * broadcastAtCompletion true, so onPlacesSynced runs updateTimestamps and then the report
     * post. With no pending groups, the report post starts directly. The program fetch is
     * attempted every time, guarded by its own flag.
     */
    private void refreshConnectivity() {
        Context context = contextRef.get();
        if (context != null) {
            if (!syncing) {
                syncing = true;
                List<WifiAp> pendingList = StampoQueries.queryGroups(context);
                if (pendingList != null && pendingList.size() > 0) {
                    startUpload(pendingList, true);
                } else {
                    startRssiPost();
                }
            }
            startProgramFetch();
        }
    }

    // closes out rows that have not been refreshed within the zone timeout
    private void processPendingRows(Context context) {
        // Selects rows under "bb" whose "g" is more than 35,010 ms old, which is past the 35 s
        // outside-zone delay with 10 ms to spare. Each row is closed out much like the
        // outside-zone branch: it is deleted, an active one gets a -100 event log and an inactive
        // one whose "e" is 1 gets an exit entry at its "g" time. Place type 1 adds a session
        // record with 3. A failed batch is ignored, and query exceptions are not caught here.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(StampoProvider.contentUri("bb"),
                    new String[]{"a", "b", "g", "c", "e", "f", "d"},
                    "g < " + (System.currentTimeMillis() - 35000L - 10L), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                do {
                    String ssid = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                    String bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                    long time = cursor.getLong(cursor.getColumnIndexOrThrow("g"));
                    int level = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
                    boolean active = cursor.getInt(cursor.getColumnIndexOrThrow("f")) == 1;
                    int placeType = cursor.getInt(cursor.getColumnIndexOrThrow("d"));
                    boolean entered = cursor.getInt(cursor.getColumnIndexOrThrow("e")) == 1;
                    OperationBuilder.addWifiAp(operations, new WifiAp(ssid, bssid),
                            OperationBuilder.Operation.DELETE);
                    if (active) {
                        OperationBuilder.addEventLog(operations, ssid, bssid, -100);
                    } else if (entered) {
                        OperationBuilder.addLogEntry(operations, 2, ssid, bssid, time);
                    }
                    if (placeType == 1) {
                        OperationBuilder.addSessionRecord(operations, ssid, bssid, 3, 2, false,
                                level, time, OperationBuilder.Operation.INSERT);
                    }
                } while (cursor.moveToNext());
                try {
                    context.getContentResolver().applyBatch(
                            "com.zenbetix.android.stampoprovider", operations);
                } catch (RemoteException | OperationApplicationException ignored) {
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
