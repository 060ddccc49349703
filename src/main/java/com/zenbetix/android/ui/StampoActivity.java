/*
 * This is the main tabbed screen for a signed-in user. It hosts five pager pages and reacts to
 * zone broadcasts, and it drives Bluetooth discovery or beacon ranging that ends in a check-in
 * dialog. onCreate checks the session and profile, builds the pager and binds the BeaconManager.
 * onResume registers the local receiver and uses the saved "login_status" to choose between
 * refreshing lists, zone state, Wi-Fi and Bluetooth, or going to TopActivity. A sighting from
 * bluetoothReceiver or didRangeBeaconsInRegion sets scanInProgress, shows an overlay and starts a
 * ZoneSyncTask. onSuccess and onError then show dialogs and post resetScanRunnable to scan again
 * five seconds later.
 */
package com.zenbetix.android.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.ImportantNotice;
import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.ActivityUploadTask;
import com.zenbetix.android.task.CategorySyncTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.task.NearbyOffersTask;
import com.zenbetix.android.task.NoticeTasks;
import com.zenbetix.android.task.PlaceDetailTask;
import com.zenbetix.android.task.PlaceRequestTask;
import com.zenbetix.android.task.ProgramSyncTask;
import com.zenbetix.android.task.SessionResetTask;
import com.zenbetix.android.task.SurveyBatchTask;
import com.zenbetix.android.task.VersionCheckTask;
import com.zenbetix.android.task.ZoneSyncTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.ui.helper.BadgeTabPageIndicator;
import com.zenbetix.android.ui.helper.LocationRequester;
import com.zenbetix.android.ui.helper.NonSwipeableViewPager;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.OverlayHelper;
import com.zenbetix.android.util.PermissionDialogs;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampoActivity extends StampoBaseActivity implements View.OnClickListener,
		CategorySyncTask.CategoriesCallback,
		PlaceDetailTask.Callback, NoticeTasks.NoticesCallback,
		ZoneSyncTask.ResultListener, NoticeDialogFragment.NoticeListener,
        BeaconConsumer, RangeNotifier {

	private static final String TAG = StampoActivity.class.getSimpleName();

	/**
	 * Action names are prefixed with the package name so they do not clash with other apps'
	 * actions. Most of them go into the LocalBroadcastManager filter built in onResume and are
	 * handled by tabActionReceiver. FB_SESSION_EXPIRES_FORCE_LOGOUT_ACTION is matched against the
	 * launching intent in handleIntent instead.
	 */
	public static final String REFRESH_STORES_LIST_ACTION = StampoApplication.packageName + ".REFRESH_STORES_LIST";
	public static final String REFRESH_PROGRAM_LISTS_ACTION = StampoApplication.packageName + ".REFRESH_PROGRAM_LISTS";
	public static final String REFRESH_MORE_TAB_TILES_ACTION = StampoApplication.packageName + ".REFRESH_MORE_TAB_TILES";
	public static final String UPDATE_BADGE_COUNT_ACTION = StampoApplication.packageName + ".UPDATE_BADGE_COUNT";
	public static final String FB_SESSION_EXPIRES_FORCE_LOGOUT_ACTION = StampoApplication.packageName + ".FB_SESSION_EXPIRES_FORCE_LOGOUT";
	public static final String REFRESH_BY_CATEGORY_FILTER_UPDATE_ACTION = StampoApplication.packageName + ".REFRESH_BY_CATEGORY_FILTER_UPDATE";
	public static final String INSIDE_ZONE_ACTION = StampoApplication.packageName + ".INSIDE_ZONE";
	public static final String OUTSIDE_ZONE_ACTION = StampoApplication.packageName + ".OUTSIDE_ZONE";

	/**
	 * These flags guard against registering a receiver twice. receiverRegistered pairs onResume
	 * with onStop for tabActionReceiver, and bleReceiverRegistered pairs registerBluetoothReceiver
	 * with unregisterBluetoothReceiver for bluetoothReceiver.
	 */
	private boolean receiverRegistered = false;
	private boolean bleReceiverRegistered = false;
	private boolean rangingActive = false;

	/**
	 * Each dialog, its builder and its cached child views are created lazily on first use and then
	 * reused. Later calls only change the text and click listeners. onPause dismisses any of these
	 * dialogs that is showing.
	 */
	private AlertDialog checkStatusDialog;
	private AlertDialog.Builder checkStatusDialogBuilder;
	private AlertDialog lowTouchDialog;
	private AlertDialog.Builder lowTouchDialogBuilder;
	private AlertDialog offlineDialog;
	private AlertDialog.Builder offlineDialogBuilder;
	private TextView checkStatusMessage;
	private View checkStatusView;
	private ProgressBar checkStatusProgressBar;
	private Button checkStatusLeftButton;
	private Button checkStatusRightButton;
	private TextView lowTouchMessage;
	private View lowTouchView;
	private Button lowTouchLeftButton;
	private Button lowTouchRightButton;
	private AlertDialog serverOfflineDialog;
    private AlertDialog wifiPromptDialog;
    private AlertDialog.Builder wifiPromptDialogBuilder;
	private AlertDialog permissionDialog;
	private AlertDialog.Builder serverOfflineDialogBuilder;

	/**
	 * Set only in onCreate on the logged-in, complete-profile path. On the other paths they stay
	 * null, which is why lifecycle methods and the delayed runnable check storesFragment and pager
	 * before use.
	 */
	private NonSwipeableViewPager pager;
	private BadgeTabPageIndicator titleIndicator;
	private PlaceListFragment storesFragment;
	private OfferListFragment offersFragment;
	private MyStuffFragment myStuffFragment;
	private MoreFragment moreFragment;

	/**
	 * onNoticesLoaded fills this queue, and it is drained one notice at a time. The next notice
	 * appears only after onNoticeResult reports that the shown one was closed.
	 */
	private Queue<ImportantNotice> importantNotices;
	private NoticeTasks.FetchNoticesTask noticeFetchTask;
	private NoticeTasks.DeleteNoticeTask noticeAckTask;

	/**
	 * locationPermissionState takes three values: 0 is a first request, 1 means the rationale
	 * should be shown, and 2 means the system will no longer prompt, so the user must go to
	 * settings. permissionDialogDismissed suppresses any further permission dialog for the life of
	 * this instance once the user picks the positive button.
	 */
	private int locationPermissionState;
	private boolean permissionDialogDismissed;

	/**
	 * bluetoothMode is 1 for LE on Lollipop and later, 2 for LE below Lollipop, and 3 for classic
	 * discovery. It is chosen in startBluetooth only while bluetoothAdapter is null. stopBluetooth
	 * nulls the adapter, so the mode is worked out again on the next start.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private int bluetoothMode;

    /**
     * Stays null until the first ranging callback loads it from queryActiveNames. After that, each
     * ranged beacon's lowercased id1 is compared against this list. The list is not reloaded while
     * this instance lives.
     */
    private List<String> beaconIds;
    private BeaconManager beaconManager;

	/**
	 * bluetoothEnableRequested lets startBluetooth enable the radio or start scanning once per
	 * start/stop cycle. bluetoothWasEnabled records the adapter state before the app touched it,
	 * so stopBluetooth can switch the radio off again if the app turned it on.
	 */
	private boolean bluetoothEnableRequested = false;
	private boolean bluetoothWasEnabled = false;

	/**
	 * Becomes true when a sighting is accepted and false only when resetScanRunnable runs. While
	 * it is set, further classic or beacon sightings are ignored, so only one zone lookup and
	 * dialog run at a time.
	 */
	private boolean scanInProgress = false;
	/**
	 * Built on the main looper, so runnables posted here run on the UI thread whichever thread
	 * posts them, including the ranging callback.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Posted with a 5000 ms delay after a result or offline dialog closes, or after an error. It
	 * clears the busy flag first so that sightings from the restarted scan are accepted.
	 */
	private final Runnable resetScanRunnable = new Runnable() {
		@Override
		public void run() {
			scanInProgress = false;
			startBluetoothScan();
		}
	};

    /**
     * Posted 8000 ms after classic discovery starts so that each discovery round is cut short. The
     * DISCOVERY_FINISHED handler then starts the next round.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopBluetoothScan();
        }
    };

	/**
	 * Pairs the DISCOVERY_STARTED and DISCOVERY_FINISHED broadcasts, so the 8 s stop timer is
	 * posted once per round and removed once.
	 */
	private boolean discoveryInProgress = false;
	/**
	 * Per-instance flags saved in onSaveInstanceState and restored in onCreate. They keep a
	 * tutorial overlay from being put up again during one screen lifetime, for example on every
	 * zone broadcast or after a rotation.
	 */
	private boolean logoutInProgress = false, checkInTutorialShown = false, searchTutorialShown = false,
			filterTutorialShown = false;
	/**
	 * Mirrors the selected pager position through pageChangeListener. showNextTutorial reads it to
	 * decide which tutorial may appear on the current tab.
	 */
	private int currentPageIndex;
	private AnimationDrawable scanIndicatorAnimation;
	private ImageView scanIndicatorView;

	private AlertDialog locationDialog = null;
	private AlertDialog.Builder locationDialogBuilder = null;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is the main
	 * thread for an activity field initializer.
	 */
	private Handler scanTimeoutHandler = new Handler();
	/**
	 * Removes the scan overlay when no result has hidden it within the 15 s set in
	 * showBtScanOverlay, and marks that no timeout is queued any more.
	 */
	private final Runnable scanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			hideBtScanOverlay();
			scanTimeoutPending = false;
		}
	};
	/**
	 * True while scanTimeoutRunnable is queued. hideBtScanOverlay does not clear it, so a later
	 * showBtScanOverlay removes the old callback and restarts the 15 s clock.
	 */
	private boolean scanTimeoutPending = false;

	/**
	 * Page positions are 0 stores, 1 offers, 2 an empty placeholder under the QR button, 3 my
	 * stuff and 4 more. Position 2 gets no action bar setup or analytics event.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPageIndex = position;
			if (position == 0) {
				ActionBarHelper.setupActionBar(StampoActivity.this, StampoActivity.this.getSupportActionBar(), 0, 0);
				ActionBarHelper.setActionBarTitle(StampoActivity.this.getSupportActionBar().getCustomView(), R.string.title_stores_nearby);

				AnalyticsTracker.getInstance().logEvent("stores_nearby");
			} else if (position == 1) {
				ActionBarHelper.setupActionBar(StampoActivity.this, StampoActivity.this.getSupportActionBar(), 0, 0);
				ActionBarHelper.setActionBarTitle(StampoActivity.this.getSupportActionBar().getCustomView(), R.string.title_offers);

				AnalyticsTracker.getInstance().logEvent("offers");
			} else if (position == 3) {
				ActionBarHelper.setupActionBar(StampoActivity.this, StampoActivity.this.getSupportActionBar(), 0, 4);
				ActionBarHelper.setActionBarTitle(StampoActivity.this.getSupportActionBar().getCustomView(), R.string.title_my_stuff);

				AnalyticsTracker.getInstance().logEvent("my_stuff");
			} else if (position == 4) {
				ActionBarHelper.setupActionBar(StampoActivity.this, StampoActivity.this.getSupportActionBar(), 4, 4);
				ActionBarHelper.setActionBarTitle(StampoActivity.this.getSupportActionBar().getCustomView(), R.string.title_more);

				AnalyticsTracker.getInstance().logEvent("more");
			}

			// Location updates run only while the stores page is selected, and leaving it stops
			// them. On that page a disabled system location setting brings up the settings dialog.
			if (position == 0) {
				storesFragment.enableLocation();

                if (!AppUtil.isLocationEnabled(StampoActivity.this, false)) {
                    checkLocationSettings(false);
                }
            } else {
				storesFragment.disableLocation();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the tutorial flags written in onSaveInstanceState so that a recreated activity
		// does not show the same overlays again.
		if (null != savedInstanceState) {
			checkInTutorialShown = savedInstanceState.getBoolean("instance_tuto_check");
			searchTutorialShown = savedInstanceState.getBoolean("instance_tuto_search");
			filterTutorialShown = savedInstanceState.getBoolean("instance_tuto_filter");
		}

		// The version check runs in the background with the installed versionCode. A
		// NameNotFoundException for the app's own package only skips the check.
		try {
			int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			new VersionCheckTask(this, currentVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(PackageManager.NameNotFoundException exc) {
		}

		StampoApplication application = StampoApplication.getInstance(this);
		// Both a server session and the application's login state are needed. Otherwise the else
		// branch sends the user to TopActivity with request 1221 and finishes.
		if (StampoServer.getInstance().hasSession() && application.isLoggedIn()) {
			// If the profile isn't set up yet, launch the missing profile screen instead
            if (!application.isProfileComplete()) {
                Context context = getApplicationContext();
                AppUtil.launchMissingProfile(context);
                finish();
            } else {
                setContentView(R.layout.activity_stampo);

                // Binding is asynchronous. onBeaconServiceConnect fires later, and until then
                // startBeaconRanging does nothing because isBound is false.
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // Adds a parser with the layout given on the next line to the manager's parser
                // list, so ranged beacons matching that layout expose id1, id2 and id3 to
                // didRangeBeaconsInRegion.
                BeaconParser iBeaconParser = new BeaconParser()
                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                beaconManager.getBeaconParsers().add(iBeaconParser);
                beaconManager.bind(this);

                scanIndicatorView = (ImageView) this.findViewById(R.id.btn_t_no_touch);

                pager = (NonSwipeableViewPager) this.findViewById(R.id.pager);
                offersFragment = OfferListFragment.newInstance();
                storesFragment = PlaceListFragment.newInstance();
                myStuffFragment = MyStuffFragment.newInstance();
                moreFragment = MoreFragment.newInstance();

                // The three arrays must stay the same length and order, one entry per tab. The
                // third slot is a bare Fragment with a null title and a blank icon, which leaves
                // room for the QR button drawn over it.
                TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), new Fragment[]{
                        storesFragment, offersFragment, new Fragment(), myStuffFragment, moreFragment
                }, new String[]{
                        getString(R.string.title_stores_nearby),
                        getString(R.string.title_offers),
                        null,
                        getString(R.string.title_my_stuff),
                        getString(R.string.title_more)
                }, new int[]{
                        R.drawable.tab_stores,
                        R.drawable.tab_offers,
                        R.drawable.blank,
                        R.drawable.tab_my_stuff,
                        R.drawable.tab_more
                });
                pager.setAdapter(adapter);
                // With a limit of count minus one, 5 - 1 = 4, all fragments stay alive. Broadcasts
                // and callbacks can then reach storesFragment, offersFragment and myStuffFragment
                // whichever tab is showing.
                pager.setOffscreenPageLimit(adapter.getCount() - 1);

                titleIndicator = (BadgeTabPageIndicator) this.findViewById(R.id.title_indicator);
                titleIndicator.setViewPager(pager);
                titleIndicator.setOnPageChangeListener(pageChangeListener);
                // Badges sit on tab indices 1 (offers) and 3 (my stuff). updateOfferBadge and
                // setOfferBadgeCount write to index 1.
                titleIndicator.addBadge(1);
                titleIndicator.addBadge(3);

                ImageButton qrButton = (ImageButton) this.findViewById(R.id.btn_qrscan);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                ViewGroup.LayoutParams rlParams = qrButton.getLayoutParams();
                // Sizes the QR button to one tab width and 90% of that as height. For a 1080 px
                // wide screen, 1080 / 5 = 216 px wide, and int 216 * 0.9f = 194.4, truncated to
                // 194 px high.
                rlParams.width = dm.widthPixels / adapter.getCount();
                rlParams.height = (int) (dm.widthPixels / adapter.getCount() * 0.9f);
                qrButton.setLayoutParams(rlParams);
                qrButton.setOnClickListener(this);
                qrButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press shows the scan overlay only on Jelly Bean MR1 or older
                        // while a recent session exists. Returning false otherwise leaves the
                        // press unconsumed.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                                && StampoQueries.hasRecentSessions(StampoActivity.this)) {
                            showBtScanOverlay();
                            return true;
                        }
                        return false;
                    }
                });

                // The screen opens on the offers tab, so the delayed runnable below switches off
                // store location updates that were started for page 0.
                pager.setCurrentItem(1);

                handleIntent(getIntent());

                // After one second, any program list with no local rows is fetched.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMissingPrograms();

                        if (null != storesFragment) {
                            storesFragment.disableLocation();
                        }
                    }
                }, 1000);

                // Cancelling needs a PendingIntent equal to the scheduled one, meaning the same
                // receiver class, no action and request code 0. Otherwise startScanTimer starts
                // the repeating Wi-Fi scan in NewWifiScanReceiver.
                if (!application.isLoggedIn()) {
                    Intent scanWifiService = new Intent(this, NewWifiScanReceiver.class);
                    PendingIntent recurring = PendingIntent.getBroadcast(this, 0, scanWifiService, 0);
                    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarm.cancel(recurring);
                } else {
                    new NewWifiScanReceiver().startScanTimer(this);
                }
            }
		} else {

			// On this path setContentView was never called and every view field stays null. finish
			// ends this instance right after launching TopActivity.
			Intent intent = new Intent(this, TopActivity.class);
			startActivityForResult(intent, 1221);

			finish();
		}
	}

	/**
	 * A permission dialog left over from an earlier request is shown again when the screen comes
	 * back. Otherwise the stores list reloads when both location permissions are granted, or the
	 * permissions are requested with code 50 and handled in onRequestPermissionsResult.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		if (null != permissionDialog) {
			permissionDialog.show();
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
				if (null != storesFragment) {
					storesFragment.reloadList();
				}
			} else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					locationPermissionState = 1;
				} else {
					locationPermissionState = 0;
				}

				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION },
						50);
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Important notices are fetched once per app launch. The first-launch flag is cleared
		// before the task starts so that a second resume does not fetch again, and the result
		// arrives in onNoticesLoaded.
		if (StampoApplication.isFirstLaunch()) {
			StampoApplication.clearFirstLaunch();
			noticeFetchTask = new NoticeTasks.FetchNoticesTask(this);
			noticeFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 50 is handled here, and other codes go to the superclass. An empty
        // grantResults array means the request was interrupted, so nothing happens.
        if (50 == requestCode) {
			if (grantResults.length > 0) {
				if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                    // Only grantResults[0] is checked. After a denial, a rationale flag of false
                    // means the system will no longer prompt, so state 2 sends the user to
                    // settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// dialog
						locationPermissionState = 1;
					} else {
						// use settings
						locationPermissionState = 2;
					}

					showPermissionDialog(locationPermissionState);
				} else {
					// Sends a local broadcast with the literal action shown. Only receivers
					// registered with LocalBroadcastManager for exactly that string receive it.
					Intent intent = new Intent("dsfmnidg");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

    /**
     * States 0 and 1 build the explanation dialog, whose positive button stops all further dialogs
     * and whose negative button requests both permissions again. State 2 builds a dialog that
     * opens the app's system settings page. Any other state builds nothing. Nothing is shown once
     * the user has dismissed the dialog.
     */
    public void showPermissionDialog(int state) {
		if (!permissionDialogDismissed) {
			switch (state) {

				case 0:
				case 1:
					permissionDialog = PermissionDialogs.buildLocationPermissionDialog(this,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing the field stops onStart from showing this dialog
									// again. The state 2 dialog leaves its field set, so onStart
									// shows it again when the user returns from settings.
									permissionDialog = null;

									if (which == DialogInterface.BUTTON_POSITIVE) {
										// Dismiss and don't ask again
										permissionDialogDismissed = true;
										dialog.dismiss();

									} else if (which == DialogInterface.BUTTON_NEGATIVE) {
										// Request permission of both "Fine" and "Coarse"
										ActivityCompat.requestPermissions(StampoActivity.this,
												new String[]{
														Manifest.permission.ACCESS_FINE_LOCATION,
														Manifest.permission.ACCESS_COARSE_LOCATION},
												50);
									}
								}
							});
					break;

				case 2: // request always denied
					permissionDialog = PermissionDialogs.buildAlwaysDeniedDialog(this,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// A package: URI carrying this app's package name makes
										// ACTION_APPLICATION_DETAILS_SETTINGS open this app's
										// page.
										Uri packageUri = Uri.fromParts("package", getPackageName(), null);
										Intent goToSettings = new Intent();
										goToSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										goToSettings.setData(packageUri);
										startActivity(goToSettings);

									} else {
										dialog.dismiss();
									}
								}
							});
					break;
			}

			if (null != permissionDialog) {
				permissionDialog.show();
			}
		}
	}

	/**
	 * Ignores the requested resource and applies Theme_Stampo, whatever the manifest or a caller
	 * passes.
	 */
	@Override
	public void setTheme(int resid) {
		super.setTheme(R.style.Theme_Stampo);
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Cleared on each resume so that a logout left unfinished, for example by leaving the
        // screen, can be started again.
        logoutInProgress = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_STORES_LIST_ACTION);
        intentFilter.addAction(REFRESH_PROGRAM_LISTS_ACTION);
        intentFilter.addAction(REFRESH_MORE_TAB_TILES_ACTION);
        intentFilter.addAction(UPDATE_BADGE_COUNT_ACTION);
        intentFilter.addAction(REFRESH_BY_CATEGORY_FILTER_UPDATE_ACTION);
		intentFilter.addAction(INSIDE_ZONE_ACTION);
		intentFilter.addAction(OUTSIDE_ZONE_ACTION);

		// Registers only if onStop has cleared the flag since the last registration.
		if (!receiverRegistered) {
			receiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(tabActionReceiver, intentFilter);
		}

		// This timed event is closed in onPause with endTimedEvent.
		AnalyticsTracker.getInstance().logTimedEventWithPairs("StampoActivity", "locale", AppUtil.getLanguage2());

		// Location updates resume only when the stores tab is showing.
		if(null != storesFragment && null != pager) {
			int currentItem = pager.getCurrentItem();

			if(0 == currentItem) {
				storesFragment.enableLocation();
			}
		}

		try {
			int v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			StampoServer.getInstance().setAvailableSnsText(v);
		} catch (PackageManager.NameNotFoundException e) {

		}

		// The activity is passed as the CategoriesCallback. The category JSON it reports is
		// checked in onResult(JSONArray) to set the filter icon.
		CategorySyncTask catSyncTask = new CategorySyncTask(this, this);
		catSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// "login_status" is stored as a string with a default of "0". Both "0" and "1" send the
		// user to TopActivity, and "1" also adds action 2. Any other value, such as "2", takes the
		// main branch below.
		final String loginStatus = SettingsStore.getValue(this,
				"login_status",
				String.valueOf(0));
		if(!TextUtils.equals(loginStatus, String.valueOf(1))
				&& !TextUtils.equals(loginStatus, String.valueOf(0))) {
			StampoApplication application = StampoApplication.getInstance(this);
			// Offers are fetched again when no position is stored (0,0) or the user has moved more
			// than 500 m. For example, a stored 35.0000, 139.0000 against a current 35.0050,
			// 139.0000 is about 556 m, which triggers NearbyOffersTask and a list reload.
			LatLng currentLatLng = AppUtil.getCurrentLatLng(this, application.getSessionInfo());
			float[] distanceArray = new float[3];
			Location.distanceBetween(
					application.getLatitude(), application.getLongitude(),
					currentLatLng.latitude, currentLatLng.longitude,
					distanceArray);
			if ((0 == application.getLatitude() && 0 == application.getLongitude())
					|| 500 < distanceArray[0]) {

				NearbyOffersTask nearbyOffersTask = new NearbyOffersTask(this);
				nearbyOffersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// Saves the new position as floats, so the next resume measures distance from
				// here.
				application.setLocation((float)currentLatLng.latitude, (float)currentLatLng.longitude);

                storesFragment.reloadList();
			} else if (pager.getCurrentItem() == 0) {
				if(AppUtil.isLocationEnabled(StampoActivity.this, false)) {
					storesFragment.restartLoader();
				}
			}

			updateMyStuffBadges();
			updateOfferBadge();

			// Any row returned by queryRecentSessions counts as being inside a zone, and no row
			// counts as outside. An exception leaves the zone UI as it was, and the cursor is
			// closed in finally either way.
			Cursor cursor=null;
			try{
				cursor = StampoQueries.queryRecentSessions(this);

				if (cursor != null && cursor.moveToFirst()) {
					onInsideZone();
					checkLocationSettings(false);
				} else {
					onOutsideZone();
				}

			}catch (Exception e){

			}finally {
				if (cursor!=null)
					cursor.close();
			}


			// With Wi-Fi off, the prompt appears unless scan-always is available on Jelly Bean MR2
			// or later, and below MR2 it appears whenever Wi-Fi is off. With Wi-Fi on, a scan
			// starts and NewWifiScanReceiver gets the timer action.
			WifiManager wifii = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

			// If we can't scan Wi-Fi, explain why and how to fix it
			if (!wifii.isWifiEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (!wifii.isScanAlwaysAvailable()) {
						showWifiPrompt();
					}
				} else {
					showWifiPrompt();
				}
			} else if (wifii.isWifiEnabled()
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					&& wifii.isScanAlwaysAvailable())) {
				wifii.startScan();

				// Naming the receiver class makes this an explicit broadcast, so it reaches
				// NewWifiScanReceiver through the manifest without any dynamic registration.
				Intent intent = new Intent(this, NewWifiScanReceiver.class);
				intent.setAction(NewWifiScanReceiver.ACTION_TIMER_EXPIRED);
				sendBroadcast(intent);
			}

			syncTutorialFlags();

			// Bluetooth scanning runs only while a recent session exists. tabActionReceiver starts
			// and stops it again as zone broadcasts arrive.
			if (StampoQueries.hasRecentSessions(this)) {
				registerBluetoothReceiver();
				startBluetooth();
			}
		} else {
			// NEW_TASK together with CLEAR_TASK removes this activity and its task, so Back from
			// the login screen does not return here.
			final Intent loginIntent = new Intent(this, TopActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);

			if(TextUtils.equals(loginStatus, String.valueOf(1))) {
				loginIntent.putExtra("action", 2);
			}
			startActivity(loginIntent);
		}

    }

	/**
	 * Dialogs that are showing are dismissed so they do not outlive the window. Scanning runs only
	 * in the foreground, so Bluetooth is torn down here and set up again in onResume.
	 */
	@Override
    protected void onPause() {
        super.onPause();

		if (null != storesFragment) {
			storesFragment.disableLocation();
		}

		if (null != lowTouchDialog) {
			if (lowTouchDialog.isShowing()) {
				lowTouchDialog.dismiss();
			}
		}

		if (null != serverOfflineDialog) {
			if (serverOfflineDialog.isShowing()) {
				serverOfflineDialog.dismiss();
			}
		}

		if (null != checkStatusDialog) {
			if (checkStatusDialog.isShowing()) {
				checkStatusDialog.dismiss();
			}
		}

		if (null != offlineDialog) {
			if (offlineDialog.isShowing()) {
				offlineDialog.dismiss();
			}
		}

		if (null != permissionDialog) {
			if (permissionDialog.isShowing()) {
				permissionDialog.dismiss();
			}
		}

        // The receiver must be unregistered before stopBluetooth turns the radio off. Otherwise
        // the STATE_OFF broadcast, with a recent session present, would make bluetoothReceiver
        // enable the adapter again.
        unregisterBluetoothReceiver();
        stopBluetooth();

		AnalyticsTracker.getInstance().endTimedEvent("StampoActivity");

	}

	/**
	 * Keys match those read in onCreate. The values are written before super so that they are part
	 * of the saved bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("instance_tuto_check", checkInTutorialShown);
		outState.putBoolean("instance_tuto_search", searchTutorialShown);
		outState.putBoolean("instance_tuto_filter", filterTutorialShown);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Copies the "tutorial" preference booleans into SettingsStore as "true" or "false" strings,
	 * which the tutorial code reads with Boolean.parseBoolean. Logout clears the "tutorial"
	 * preferences, so the next call resets all four flags to "false".
	 */
	private void syncTutorialFlags() {
		final SharedPreferences tuto = getSharedPreferences("tutorial", 0);

		SettingsStore.putValue(this, "is_tuto_checkin_done", String.valueOf(tuto.getBoolean("check", false)));
		SettingsStore.putValue(this, "is_tuto_search_done", String.valueOf(tuto.getBoolean("search", false)));
		SettingsStore.putValue(this, "is_tuto_filter_done", String.valueOf(tuto.getBoolean("filter", false)));
		SettingsStore.putValue(this, "is_tuto_coupon_done", String.valueOf(tuto.getBoolean("coupon", false)));
	}

    /**
     * The dialog cannot be cancelled and is built once. It is shown only when not already visible,
     * so repeated resumes do not stack copies. Its positive button turns Wi-Fi on, and Cancel only
     * closes it.
     */
    private void showWifiPrompt() {


        if (null == wifiPromptDialogBuilder) {
            wifiPromptDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog);
            wifiPromptDialogBuilder.setMessage(getString(R.string.wifi_prompt_message))
                    .setTitle(getString(R.string.wifi_prompt_title))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.turn_on_wifi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WifiManager wifii = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                            wifii.setWifiEnabled(true);
                        }
                    }).setNegativeButton(getString(R.string.cancel), null);
        }

        if (null == wifiPromptDialog) {
            wifiPromptDialog = wifiPromptDialogBuilder.create();
        }
        if (!wifiPromptDialog.isShowing()) {
            wifiPromptDialog.show();
        }
    }

	/**
	 * Starts the scan indicator animation if it is not already running. The view's background must
	 * be an AnimationDrawable, or the cast throws. If the check-in tutorial is unfinished and not
	 * yet shown here, its overlay appears, and its button marks the tutorial done in both stores
	 * before starting a check-in. Otherwise the next tutorial is considered.
	 */
	private void onInsideZone() {
		checkLocationSettings(false);

		scanIndicatorAnimation = (AnimationDrawable) scanIndicatorView.getBackground();

		if (!scanIndicatorAnimation.isRunning()) {
			scanIndicatorView.setVisibility(View.VISIBLE);
			scanIndicatorAnimation.start();
		}

		if (!Boolean.parseBoolean(SettingsStore.getValue(this, "is_tuto_checkin_done", String.valueOf(false)))) {

			if (!checkInTutorialShown) {
				View overlay = OverlayHelper.showOverlay(this, R.layout.tutorial_tamecco_button);

				Button button = (Button) overlay.findViewById(R.id.tutorial_tamecco_btn);
				final TextView tutorialText = (TextView) overlay.findViewById(R.id.tutorial_text);
				final ImageView tutorialImage = (ImageView) overlay.findViewById(R.id.tutorial_background);
				final ImageView tutorialIcon = (ImageView) overlay.findViewById(R.id.tutorial_icon);

				tutorialText.setText(getString(R.string.tutorial_check_in));
				tutorialImage.setImageResource(R.drawable.tuto_checkin);
				tutorialIcon.setImageResource(R.drawable.ic_tuto_checkin);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingsStore.putValue(getApplicationContext(), "is_tuto_checkin_done", String.valueOf(true));
						getSharedPreferences("tutorial", 0).edit().putBoolean("check", true).apply();

						OverlayHelper.hideOverlay(StampoActivity.this);

						startCheckIn();
					}
				});

				// Records the first launch time once, with "0" meaning unset. showNextTutorial
				// waits 24 hours from this moment before offering the search and filter tutorials.
				if (Long.parseLong(SettingsStore.getValue(this, "first_time_launch_app", String.valueOf(0))) == 0) {
					SettingsStore.putValue(this, "first_time_launch_app", String.valueOf(System.currentTimeMillis()));
				}

				checkInTutorialShown = true;
			}
		} else {
			showNextTutorial();
		}
	}

	/**
	 * Stops the indicator only if it is animating. An unfinished check-in tutorial has its overlay
	 * removed and its flag reset, so it appears again the next time the user is inside a zone.
	 */
	private void onOutsideZone() {
		scanIndicatorAnimation = (AnimationDrawable) scanIndicatorView.getBackground();

		if (scanIndicatorAnimation.isRunning()) {
			scanIndicatorView.setVisibility(View.GONE);
			scanIndicatorAnimation.stop();
		}

		if (!Boolean.parseBoolean(SettingsStore.getValue(this, "is_tuto_checkin_done", String.valueOf(false)))) {
			OverlayHelper.hideOverlay(this);
			checkInTutorialShown = false;
		} else {
			showNextTutorial();
		}
	}

	/**
	 * When "first_time_launch_app" is missing, the default is the current time, so isPast24Hours
	 * is false. 86,400,000 ms is 24 h: a stored time t with now at t + 90,000,000 gives true. The
	 * search tutorial comes first and is skipped on page 4. Once search is done, the filter
	 * tutorial appears only on pages 0 or 1. At most one overlay is shown per call.
	 */
	private void showNextTutorial() {
		long launchTimeFromPref = Long.parseLong(SettingsStore.getValue(this, "first_time_launch_app", String.valueOf(System.currentTimeMillis())));
		boolean isPast24Hours = (launchTimeFromPref + 86400000) < System.currentTimeMillis();

		if (isPast24Hours) {
			if (!Boolean.parseBoolean(SettingsStore.getValue(this, "is_tuto_search_done", String.valueOf(false)))) {
				if (!searchTutorialShown && currentPageIndex != 4) {
					View overlay = OverlayHelper.showOverlay(this, R.layout.tutorial_search);

					ImageView tutorialIcon = (ImageView) overlay.findViewById(R.id.tutorial_icon);
					TextView tutorialText = (TextView) overlay.findViewById(R.id.tutorial_text);
					final ImageView tutorialImage = (ImageView) overlay.findViewById(R.id.tutorial_background);
					Button tutorialButton = (Button) overlay.findViewById(R.id.tutorial_button);

					tutorialIcon.setImageResource(R.drawable.ic_tuto_search);
					tutorialText.setText(getString(R.string.tutorial_search));
					tutorialImage.setImageResource(R.drawable.tuto_search);

					tutorialButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SettingsStore.putValue(getApplicationContext(), "is_tuto_search_done", String.valueOf(true));
							getSharedPreferences("tutorial", 0).edit().putBoolean("search", true).apply();

							OverlayHelper.hideOverlay(StampoActivity.this);

							startActivity(new Intent(getApplicationContext(), SearchActivity.class));
						}
					});

					searchTutorialShown = true;
				}
			} else if (!Boolean.parseBoolean(SettingsStore.getValue(this, "is_tuto_filter_done", String.valueOf(false)))) {
				if (!filterTutorialShown && (currentPageIndex == 1 || currentPageIndex == 0)) {
					View overlay = OverlayHelper.showOverlay(this, R.layout.tutorial_filter);

					ImageView tutorialIcon = (ImageView) overlay.findViewById(R.id.tutorial_icon);
					TextView tutorialText = (TextView) overlay.findViewById(R.id.tutorial_text);
					final ImageView tutorialImage = (ImageView) overlay.findViewById(R.id.tutorial_background);
					Button tutorialButton = (Button) overlay.findViewById(R.id.tutorial_button);

					tutorialIcon.setImageResource(R.drawable.ic_tuto_categories);
					tutorialText.setText(getString(R.string.tutorial_filter));
					tutorialImage.setImageResource(R.drawable.tuto_filter);

					tutorialButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SettingsStore.putValue(getApplicationContext(), "is_tuto_filter_done", String.valueOf(true));
							getSharedPreferences("tutorial", 0).edit().putBoolean("filter", true).apply();

							OverlayHelper.hideOverlay(StampoActivity.this);

							overridePendingTransition(R.anim.category_filter_enter, R.anim.category_filter_exit);
							startActivity(new Intent(getApplicationContext(), CategoryFilterActivity.class));
						}
					});

					filterTutorialShown = true;
				}
			}
		}
	}

	/**
	 * Undoes the registration made in onResume and clears the flag, so the next onResume registers
	 * again.
	 */
	@Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(StampoActivity.this).unregisterReceiver(tabActionReceiver);
		receiverRegistered = false;
        super.onStop();
    }

    /**
     * Releases the binding made in onCreate. beaconManager is null on the paths where onCreate
     * finished early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != beaconManager) {
            beaconManager.unbind(this);
        }
    }

	/**
	 * Request 60 expects result code 61 with "qr_code" and "image" extras and starts a check-in at
	 * the current position. For 1222 and 1221, RESULT_OK refreshes the menu and the stores list. A
	 * cancelled 1221 finishes this screen.
	 */
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 60:
                if (resultCode == 61) {

                    // Result code 61 is assumed to carry data, because the extras are read without
                    // a null check.
                    String qr = data.getStringExtra("qr_code");
                    byte[] image = data.getByteArrayExtra("image");

                    LatLng currentLatLng = AppUtil.getCurrentLatLng(this, StampoApplication.getInstance(StampoActivity.this).getSessionInfo());

                    new PlaceRequestTask.CheckInTask(this, qr, null, null, null,
                            (float) currentLatLng.latitude, (float) currentLatLng.longitude, image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                break;

			case 1222:
                if (resultCode == RESULT_OK) {
                    supportInvalidateOptionsMenu();
                    storesFragment.reloadList();
                }
                break;
            case 1221:
                if (resultCode == RESULT_OK) {
					supportInvalidateOptionsMenu();
                    storesFragment.reloadList();

                    new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 200);
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;

            default:
                break;
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Maps the incoming action to a tab: 0 stores, 1 offers, 3 my stuff, 4 more. Each comparison
     * calls equals on the constant, so an intent without an action matches nothing and leaves the
     * pager where it is.
     */
    private void handleIntent(final Intent intent) {
        String action = intent.getAction();

        if (PlaceDetailActivity.actionPlaceDetailBackPressed.equals(action)) {
            pager.setCurrentItem(0);
        } else if (ProgramDetailActivity.backPressedAction.equals(action)) {
			pager.setCurrentItem(1);
		} else if (ProgramListActivity.actionNotificationListBackPressed.equals(action)) {
			pager.setCurrentItem(3);
        } else if (AuthActivity.ACTION_AUTH_FROM_MORE_FRAGMENT.equals(action)) {
            pager.setCurrentItem(4);
        } else if (AuthActivity.ACTION_AUTH_FROM_OTHER.equals(action)) {
        	pager.setCurrentItem(1);

  		} else if (SettingActivity.FINISH_SET_EMAIL_ACTION.equals(action)) {
  			// After the email is set, LoginTask is started with a null second argument.
  			LoginTask loginTask = new LoginTask(this, null);
  			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (FB_SESSION_EXPIRES_FORCE_LOGOUT_ACTION.equals(action)) {
            // Facebook session probably expired, need to force logout
			new SessionResetTask(this, true, true, new ErrorCallback() {
				@Override
				public void onError3(int status) {
					// Forwards the extras of the intent that asked for the forced logout to
					// TopActivity. The result returns under request code 1221 and is handled in
					// onActivityResult.
					Intent topIntent = new Intent(StampoActivity.this, TopActivity.class);
					topIntent.putExtras(intent.getExtras());

					startActivityForResult(topIntent, 1221);
				}

				@Override
				public void onFailure(Exception exc) {
				}
			}).execute();

			pager.setCurrentItem(0);

		} else if ("action.OPEN_BAG_CARDS".equals(action)) {
			pager.setCurrentItem(3);

			// Opens ProgramListActivity with category 1 on top of the my-stuff tab.
			Intent cardList = new Intent(this, ProgramListActivity.class);
			cardList.putExtra("category", 1);

			startActivityForResult(cardList, 1);
        }
    }

	/**
	 * logoutInProgress rejects overlapping calls. Activity is uploaded in batches: each batch
	 * deletes the tracking rows before upTo and, while hasMore is true, starts another
	 * ActivityUploadTask with the same listener. After the last batch SessionResetTask runs. Any
	 * failure shows a toast and clears the guard so the user can retry.
	 */
	public void logout(final boolean fromTutorial) {
        if (logoutInProgress) {
            return;
        }

        logoutInProgress = true;

        storesFragment.stopPlaceTask();
        offersFragment.stopLoading();

        // On the first failed batch the chain stops and no session reset happens.
        new ActivityUploadTask(this, new ActivityUploadTask.UploadListener() {
            @Override
            public void onError2(long from, Exception exc) {
                Toast.makeText(StampoActivity.this, getString(R.string.logout_failure),
                        Toast.LENGTH_SHORT).show();

                logoutInProgress = false;
            }

            @Override
            public void onActivitiesLoaded(JSONObject response, long upTo, boolean hasMore) {
                if (hasMore) {
					{
						ArrayList<ContentProviderOperation> log;
						log = new ArrayList<>();

						// Deletes tracking rows older than upTo through the provider, so the next
						// batch starts after them. An exception from applyBatch is ignored and the
						// chain continues.
						OperationBuilder.deleteTrackingBefore(log, upTo);

						try {
							getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", log);
						} catch (RemoteException | OperationApplicationException ex) {
						}
					}

                    // There is more activity to upload.
                    new ActivityUploadTask(StampoActivity.this.getApplicationContext(), this).execute();
                } else {
					// Everything uploaded: clear the uploaded activity and reset the session
					{
						ArrayList<ContentProviderOperation> log;
						log = new ArrayList<>();

						OperationBuilder.deleteTrackingBefore(log, upTo);

						try {
							getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", log);
						} catch (RemoteException | OperationApplicationException ex) {
						}
					}

					new SessionResetTask(StampoActivity.this, false, true, new ErrorCallback() {
						@Override
						public void onError3(int status) {
							// Status 1 means the reset succeeded, and any other status is treated
							// as a failed logout. Clearing the adapters is wrapped in a catch so
							// that a failure there cannot stop navigation to TopActivity.
							if (1 == status) {
								try {
									storesFragment.clearAdapter();
									offersFragment.clearAdapter();
								} catch (Exception ex) {

								}

                                // Clearing the "tutorial" preferences makes the tutorials appear
                                // again for the next user, through syncTutorialFlags.
                                StampoActivity.this.getSharedPreferences("tutorial", 0).edit().clear().apply();
								int loginStatus = Integer.parseInt(SettingsStore.getValue(StampoActivity.this.getApplicationContext(),
											"login_status",
											"0"));

								// CLEAR_TASK removes this activity, and the current "login_status"
								// is passed on as an int extra.
								Intent topIntent = new Intent(StampoActivity.this, TopActivity.class);
								topIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_CLEAR_TASK);
								topIntent.putExtra("login_status", loginStatus);
								startActivityForResult(topIntent, 1221);
							} else {
								Toast.makeText(StampoActivity.this, getString(R.string.logout_failure),
										Toast.LENGTH_SHORT).show();
	
								logoutInProgress = false;
							}
						}
	
						@Override
						public void onFailure(Exception ex) {
							Toast.makeText(StampoActivity.this, getString(R.string.logout_failure),
									Toast.LENGTH_SHORT).show();

							logoutInProgress = false;
						}
					}).execute();
				}
            }
        }).execute();
    }

    /**
     * restart is passed to AppUtil.isLocationEnabled. The dialog text is chosen by API level when
     * the builder is first created; later calls reuse that builder and its message. The Skip
     * button only lets the dialog close, and the dialog is not shown a second time while visible.
     */
    public void checkLocationSettings(boolean restart) {
		if (!AppUtil.isLocationEnabled(getApplicationContext(), restart)) {
			String message;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				message = getString(R.string.location_instructions_kitkat);
			} else {
				message = getString(R.string.location_instructions);
			}

			if (null == locationDialogBuilder) {
                locationDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog)
						.setTitle(R.string.location_settings_title)
						.setMessage(message)
						.setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent locationSettings = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(locationSettings);
							}
						}).setNegativeButton(R.string.location_skip, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}

			if (null == locationDialog) {
				locationDialog = locationDialogBuilder.create();
			}

			if (!locationDialog.isShowing()) {
				locationDialog.show();
			}
		}
	}

	// Fetches the program lists whose local count is still zero
	private void loadMissingPrograms() {
		// Types 1, 3 and 4 are each counted, and a count of 0 starts a ProgramSyncTask for that
		// type with 0 and null. Each count cursor is assumed to have one row. All three cursors
		// are closed in finally, even if a later query throws.
		Cursor stores = null;
		Cursor offers = null;
		Cursor myStuff = null;

		try {
			stores = StampoQueries.countMatching(this, 1);
			stores.moveToFirst();

			if (0 == stores.getInt(0)) {
				ProgramSyncTask programTask = new ProgramSyncTask(this,
						1, 0, null);
				programTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			offers = StampoQueries.countMatching(this, 3);
			offers.moveToFirst();

			if (0 == offers.getInt(0)) {
				ProgramSyncTask programTask = new ProgramSyncTask(this,
						3, 0, null);
				programTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			myStuff = StampoQueries.countMatching(this, 4);
			myStuff.moveToFirst();

			if (0 == myStuff.getInt(0)) {
				ProgramSyncTask myStuffTask = new ProgramSyncTask(this, 4,
						0, null);
				myStuffTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} finally {
			if (null != stores) {
				stores.close();
			}

			if (null != offers) {
				offers.close();
			}

			if (null != myStuff) {
				myStuff.close();
			}
		}
	}

	/**
	 * Reads the count that setOfferBadgeCount saved as a string, with 0 when nothing is stored
	 * yet.
	 */
	protected void updateOfferBadge() {
        titleIndicator.setBadgeCount(1, Integer.valueOf(SettingsStore.getValue(this, "count_offer_badge", String.valueOf(0))));
	}

	/**
	 * Runs only when logged in and while the fragment is attached, because updateBadge touches its
	 * views. Pending counts for types 1, 3 and 4 are passed to the badge with the same number, and
	 * all cursors are closed in finally.
	 */
	protected void updateMyStuffBadges() {
		Cursor cupons = null;
		Cursor points = null;
		Cursor memberCards = null;

		if (StampoApplication.getInstance(this).isLoggedIn() && myStuffFragment.isAdded()) {
			try {
				cupons = StampoQueries.countPending(this, 1);
				cupons.moveToFirst();

				myStuffFragment.updateBadge(1, cupons.getInt(0));

				points = StampoQueries.countPending(this, 3);
				points.moveToFirst();

				myStuffFragment.updateBadge(3, points.getInt(0));

				memberCards = StampoQueries.countPending(this, 4);
				memberCards.moveToFirst();

				myStuffFragment.updateBadge(4, memberCards.getInt(0));
			} finally {
				if (null != cupons) {
					cupons.close();
				}

				if (null != points) {
					points.close();
				}

				if (null != memberCards) {
					memberCards.close();
				}
			}
		}
	}

	/**
	 * Saves the count before drawing it, so updateOfferBadge shows the same number after a
	 * restart.
	 */
	protected void setOfferBadgeCount(int badgeCount){
		SettingsStore.putValue(this, "count_offer_badge", String.valueOf(badgeCount));
        titleIndicator.setBadgeCount(1, badgeCount);
    }

	/**
	 * Only the QR button is handled. Without both location permissions the click does nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_qrscan:
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					AppUtil.enableWifiScan(getApplicationContext());
					startCheckIn();
				}
				break;
		}
	}

	/**
	 * A user who is not logged in is sent to AuthActivity with action 1 and a message. Otherwise
	 * the recent-session row with the highest "c" supplies "a" and "b" for PlaceDetailTask. With
	 * rows whose c values are 3, 7 and 5, the row with 7 wins. conn starts at Integer.MIN_VALUE so
	 * that any first row is accepted, and ties keep the earlier row.
	 */
	private void startCheckIn() {

        AnalyticsTracker.getInstance().logEvent("scan");

		if (!StampoApplication.getInstance(this).isLoggedIn()) {
			String forcedMessage = getResources().getString(R.string.login_to_accumulate);

			Intent intent = new Intent(StampoActivity.this, AuthActivity.class);
			intent.putExtra("action", 1);
			intent.putExtra("forced_logout_message", forcedMessage);

			startActivity(intent);
		} else {

			Cursor cursor = null;
			String bssid = "";
			String key = "";
			int conn = Integer.MIN_VALUE;

			try {
				cursor = StampoQueries.queryRecentSessions(getApplicationContext());
				if(cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
					// Pick the session with the highest connection value
					do {
						int connection = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
						if(connection > conn) {
							key = cursor.getString(cursor.getColumnIndexOrThrow("a"));
							bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));
							conn = connection;
						}
					} while (cursor.moveToNext());

					AnalyticsTracker.getInstance().logTimedEventWithPairs("zone_status", "bssid", bssid);

					// The activity is this task's callback. An exception anywhere in the block
					// returns quietly, and finally still closes the cursor.
					PlaceDetailTask detailTask = new PlaceDetailTask(this, key, bssid, this);
					detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			} catch (Exception exc) {
				return;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
	}


	/**
	 * Success requires no exception and a non-empty status, which becomes the dialog message. Any
	 * other outcome shows the offline dialog and logs a failure event, and zoneName may be null
	 * there.
	 */
	@Override
	public void onResult(String zoneName, String status, final long id, Exception exception) {
		if(null == exception && null != status && !status.isEmpty()) {
			if(null != zoneName) {
				AnalyticsTracker.getInstance().logTimedEventWithPairs("zone_status_success", "bssid", zoneName);
			}

			// The dialog view, its parts and the builder are made once. The message and listeners
			// are set on every call because each result carries a different id.
			if (null == checkStatusView) {
				checkStatusView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_check_status, null, false);
			}

			if (null == checkStatusProgressBar) {
				checkStatusProgressBar = (ProgressBar) checkStatusView.findViewById(R.id.progress_bar);
			}

			if (null == checkStatusDialogBuilder) {
				checkStatusDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog);
				checkStatusDialogBuilder.setView(checkStatusView);
				checkStatusDialogBuilder.setCancelable(false);
			}

			if (null == checkStatusMessage) {
				checkStatusMessage = (TextView) checkStatusView.findViewById(R.id.message);
			}

			checkStatusMessage.setText(status);

			if (null == checkStatusLeftButton) {
				checkStatusLeftButton = (Button) checkStatusView.findViewById(R.id.left_button);
			}

			// The button listeners are replaced on each result, so they capture the current id.
			checkStatusLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel case
					if (null != checkStatusDialog) { checkStatusDialog.dismiss(); }
				}
			});

			if (null == checkStatusRightButton) {
				checkStatusRightButton = (Button) checkStatusView.findViewById(R.id.right_button);
			}

			checkStatusRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress bar shows while the survey runs, and hiding the right button
					// and making it unclickable stops a second submission.
					checkStatusProgressBar.setVisibility(View.VISIBLE);
					checkStatusRightButton.setClickable(false);
					checkStatusRightButton.setVisibility(View.INVISIBLE);

					List<Long> checkedPlaces = new ArrayList<Long>();
					checkedPlaces.add(id);

					// The survey is sent for this one place. onError3 then opens
					// PlaceDetailActivity for the same id whatever the status, while onFailure
					// only restores the button and closes the dialog.
					SurveyBatchTask surveyTask = new SurveyBatchTask(StampoActivity.this,
							checkedPlaces, new ErrorCallback() {
								@Override
								public void onError3(int status) {
                                    checkStatusProgressBar.setVisibility(View.GONE);
                                    checkStatusRightButton.setVisibility(View.VISIBLE);

                                    Intent intent = new Intent(StampoActivity.this, PlaceDetailActivity.class);
                                    intent.putExtra("id", id);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    checkStatusDialog.dismiss();
								}

								@Override
								public void onFailure(Exception exception) {
                                    checkStatusProgressBar.setVisibility(View.GONE);
                                    checkStatusRightButton.setVisibility(View.VISIBLE);
                                    checkStatusDialog.dismiss();
								}
							});

					surveyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});

			if (null == checkStatusDialog) {
				checkStatusDialog = checkStatusDialogBuilder.create();
			}

			// Showing a dialog on a finishing activity would fail, so it is shown only while the
			// activity is alive and the dialog is not already up.
			if (!checkStatusDialog.isShowing() && !isFinishing()) {
				checkStatusDialog.show();
			}

		} else {
			if (null == offlineDialogBuilder) {
				offlineDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog);
				offlineDialogBuilder.setCancelable(false);
				offlineDialogBuilder.setTitle(getString(R.string.offline_status_title));
				offlineDialogBuilder.setMessage(getString(R.string.offline_status_message));
				offlineDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								offlineDialog.dismiss();

								// Only a check-in begun from a sighting has scanInProgress set.
								// Such a check-in resumes scanning 5 s after the user
								// acknowledges.
								if (scanInProgress) {
									mainHandler.postDelayed(resetScanRunnable, 5000);
								}
							}
						});
			}

			if (null == offlineDialog) {
				offlineDialog = offlineDialogBuilder.create();
			}

			if (!offlineDialog.isShowing()) {
				offlineDialog.show();
			}

			AnalyticsTracker.getInstance().logTimedEventWithPairs("zone_status_failure", "bssid", zoneName);
		}
	}

    public void onError3(Exception exc) {
	}

	/**
	 * hasChanges becomes true when any parent or subcategory has "selected" false, and both loops
	 * stop at the first one. For example, [{selected:true, subs:[{selected:false}]}] gives true. A
	 * missing key throws JSONException, and the method returns without touching the stored flag or
	 * the icon.
	 */
	@Override
	public void onResult(JSONArray categories) {
		if (null != categories) {

			boolean hasChanges = false;
			try {
				for (int x = 0; x < categories.length() && !hasChanges; x++) {
					JSONObject parent = categories.getJSONObject(x);

					if (!parent.getBoolean("selected")) {
						// A parent category is deselected
						hasChanges = true;
					}

					if (parent.has("subs")) {
						JSONArray subcategories = parent.getJSONArray("subs");

						for (int y = 0; y < subcategories.length() && !hasChanges; y++) {
							JSONObject child = subcategories.getJSONObject(y);

							if (!child.getBoolean("selected")) {
								// A subcategory is deselected
								hasChanges = true;
							}
						}
					}
				}
			} catch (JSONException ex) {
				return;
			}

			// Saved as a string so that tabActionReceiver can read it with Boolean.parseBoolean
			// when a filter update is broadcast.
			SettingsStore.putValue(this, "category_filter_enabled", hasChanges ? "true" : "false");

			ImageButton filterButton = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.btn_filter);

			if (hasChanges) {
				filterButton.setImageResource(R.drawable.ic_action_filter_on);
			} else {
				filterButton.setImageResource(R.drawable.ic_action_filter);
			}
		}
	}//カテゴリーフィルタチェック

	private void startBluetooth() {
			// The mode is chosen only while no adapter is held. API levels above Jelly Bean MR1
			// that have the LE feature use the BluetoothManager adapter; all others fall back to
			// the default adapter and classic discovery.
			if (null == bluetoothAdapter) {
				scanInProgress = false;

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 &&
						getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

					final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						bluetoothMode = 1;
					} else {
						bluetoothMode = 2;
					}
				} else {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					bluetoothMode = 3;
				}
			}

			// Happens once per start/stop cycle. If the radio was off, enable() is called, and
			// scanning starts later when bluetoothReceiver gets STATE_ON. If it was already on,
			// scanning starts at once.
			if (!bluetoothEnableRequested) {
				bluetoothEnableRequested = true;

				bluetoothWasEnabled = bluetoothAdapter.isEnabled();

				if (!bluetoothWasEnabled) {
					bluetoothAdapter.enable();
				} else {
					AnalyticsTracker.logDeviceInfo(this);

                    startBluetoothScan();
				}
			}
	}//bluetoothモード決定, bluetoothEnable

	/**
	 * Resets the request flag so the next startBluetooth can act again. Ranging is stopped
	 * whenever a manager exists, and the remaining steps run only while the adapter is on.
	 */
	private void stopBluetooth() {
		bluetoothEnableRequested = false;

		if (null != beaconManager) {
			stopBeaconRanging();
		}

		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {

            stopBluetoothScan();
			// Returns the radio to its earlier state, so it is switched off only when the app had
			// turned it on.
			if (bluetoothWasEnabled) {
				if (!bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
				}
			} else {
				if (bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}
			}

			mainHandler.removeCallbacks(resetScanRunnable);
			mainHandler.removeCallbacks(stopScanRunnable);
			// Dropping the adapter makes startBluetooth choose bluetoothMode again next time. The
			// pending reset and stop runnables are removed first so they cannot restart a scan
			// after the stop.
			bluetoothAdapter = null;
		}
	}

	/**
	 * Registered on the activity context, not LocalBroadcastManager, because adapter state and
	 * discovery broadcasts come from the system. "ACTION_REBOOT_BLE" is a plain action string
	 * received the same way.
	 */
	private void registerBluetoothReceiver() {
		if (!bleReceiverRegistered) {
			bleReceiverRegistered = true;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction("ACTION_REBOOT_BLE");

			// Below Jelly Bean MR2 means Jelly Bean MR1 or older, so this test matches the mode 3
			// choice in startBluetooth. Discovery events are needed only in that classic mode.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
					!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			}

			registerReceiver(bluetoothReceiver, intentFilter);
		}
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so the flag
	 * is checked first.
	 */
	private void unregisterBluetoothReceiver() {
		if (bleReceiverRegistered) {
			bleReceiverRegistered = false;
			unregisterReceiver(bluetoothReceiver);
		}
	}//bluetoothRec終了

	/**
	 * The LE modes use AltBeacon ranging. Classic mode cancels any running discovery before
	 * starting a new round. The STARTED broadcast for that round then schedules the 8 s stop.
	 */
	private void startBluetoothScan() {
        if (null != bluetoothAdapter) {
            switch (bluetoothMode) {
                case 1: // Lollipop (LE)
                case 2: // JELLY_BEAN_MR2 (LE)
                    startBeaconRanging();
                    break;

                // The boolean results of cancelDiscovery and startDiscovery are not acted on.
                case 3: // Classic Bluetooth
                    if (bluetoothAdapter.cancelDiscovery()) {
                    }

                    if (bluetoothAdapter.startDiscovery()) {
                    }

                    break;
            }
        }
	}

	/**
	 * Classic mode also removes a queued stop timer so it cannot cut a later round short.
	 */
	private void stopBluetoothScan() {
		if (null != bluetoothAdapter) {
			switch (bluetoothMode) {
				case 1: // Lollipop (LE)
				case 2: // JELLY_BEAN_MR2 (LE)
					stopBeaconRanging();
					break;

				case 3: // Classic Bluetooth
					mainHandler.removeCallbacks(stopScanRunnable);

					if (null != bluetoothAdapter && bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}

					break;
			}
		}
	}


	/**
	 * FOUND accepts devices whose name starts with the literal prefix and whose RSSI is 0 or at
	 * least -85 dBm: -70 passes and -90 does not. DISCOVERY_FINISHED starts another round while no
	 * check-in is running and a recent session exists. STATE_CHANGED keeps the radio on during a
	 * session unless Bluetooth is marked suspended.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		@SuppressLint("NewApi")
		public void onReceive(final Context context, Intent intent) {
			if (null != intent) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();

				if (BluetoothDevice.ACTION_FOUND.equals(action) && null != extras) {
					if (extras.containsKey(BluetoothDevice.EXTRA_DEVICE)) {
						final BluetoothDevice device = (BluetoothDevice) extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

						if (null != device && null != device.getName()) {
							if (device.getName().startsWith("tLTb")) {
								// Bundle.getShort returns 0 when the extra is absent, so a missing
								// value takes the 0 path.
								short rssi = extras.getShort(BluetoothDevice.EXTRA_RSSI);

								// An RSSI of 0 means the value is unknown
								if ((rssi == 0 || rssi >= -85) && !scanInProgress) {
                                    // Setting the flag before stopping the scan makes later FOUND
                                    // events in this round ignored.
                                    scanInProgress = true;
                                    stopBluetoothScan();

                                    showBtScanOverlay();

									// Only this first task gets the activity as its listener, so
									// its outcome drives onSuccess or onError. The second task,
									// started once a location arrives, has a null listener and
									// reports nothing to the UI.
									new ZoneSyncTask(context, device.getName(), device.getAddress(), null, -1, -1, StampoActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

									LocationRequester.requestLocation(context, new LocationRequester.LocationCallback() {
										@Override
										public void onLocationReceived(Location location) {
											new ZoneSyncTask(context, location, device.getName(), device.getAddress(), null, -1, -1, null)
													.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									});
								}
							}
						}
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					// Only the first STARTED of a round posts the 8 s stop, and FINISHED clears
					// the flag and removes that timer.
					if (!discoveryInProgress) {
						discoveryInProgress = true;

						mainHandler.postDelayed(stopScanRunnable, 8000);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (discoveryInProgress) {
						discoveryInProgress = false;

						mainHandler.removeCallbacks(stopScanRunnable);

						if (bluetoothAdapter != null && !scanInProgress && StampoQueries.hasRecentSessions(context)) {
							startBluetoothScan();
						}
					}

				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && null != extras) {
					if (extras.containsKey(BluetoothAdapter.EXTRA_STATE)) {
						switch (extras.getInt(BluetoothAdapter.EXTRA_STATE)) {
							// While a recent session exists and an adapter is held, the radio is
							// turned back on and the suspended flag cleared.
							case BluetoothAdapter.STATE_OFF:
								if(StampoQueries.hasRecentSessions(context) && bluetoothAdapter != null) {
									StampoApplication.setBluetoothSuspended(false);
									bluetoothAdapter.enable();
								}

								break;

							// With a session present, a suspended flag switches the radio off
							// again. startBluetoothScan still runs, and in the LE modes it goes to
							// beacon ranging.
							case BluetoothAdapter.STATE_ON:
								AnalyticsTracker.logDeviceInfo(context);

								if(StampoQueries.hasRecentSessions(context)) {
									if(StampoApplication.isBluetoothSuspended() && bluetoothAdapter != null) {
										bluetoothAdapter.disable();
									}
									startBluetoothScan();
								}
								break;

							default:
								break;
						}
					}
				} else if ("ACTION_REBOOT_BLE".equals(action)) {
					// Restarts the current scan mode, but only while a recent session remains.
					stopBluetoothScan();
					if(StampoQueries.hasRecentSessions(context)) {
						startBluetoothScan();
					}
				}
			}
		}
	};//DetectionBluetoothReceiver

	/**
	 * major and minor are parsed as decimal strings, and a non-numeric value throws
	 * NumberFormatException. As with classic sightings, only the first ZoneSyncTask reports to
	 * this activity. The follow-up task is created only when a non-null location arrives.
	 */
	private void handleBeaconSighting(final String proximityUUID, final String major, final String minor) {
		if (proximityUUID != null && major != null && minor != null) {
			new ZoneSyncTask(this, null, null, proximityUUID,
					Integer.valueOf(major), Integer.valueOf(minor), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			LocationRequester.requestLocation(this, new LocationRequester.LocationCallback() {
				@Override
				public void onLocationReceived(final Location location) {
					if (location != null) {
						new ZoneSyncTask(StampoActivity.this, location, null, null, proximityUUID,
								Integer.valueOf(major), Integer.valueOf(minor), null)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
		}
	}

	/**
	 * The overlay is found by its "BTScan" tag and added only when absent, so repeated calls do
	 * not stack spinners. The 15 s removal is scheduled only when a new overlay is added.
	 */
	private void showBtScanOverlay() {
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

		if (null == decorView.findViewWithTag("BTScan")) {
			RelativeLayout overlay = new RelativeLayout(this);
			overlay.setTag("BTScan");
			overlay.setPadding(10, 10, 10, 10);

			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			View progressView = LayoutInflater.from(this).inflate(R.layout.view_progress_bar, null, false);
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progressView.setLayoutParams(progressParams);

			overlay.addView(progressView, overlayParams);
			decorView.addView(overlay);

			// Remove the overlay automatically after 15 seconds
			if (!scanTimeoutPending) {
				scanTimeoutHandler.postDelayed(scanTimeoutRunnable, 15000);
				scanTimeoutPending = true;
			} else {
				// A timeout is still queued from an earlier overlay that a result already hid, so
				// it is moved to a full 15 s from now.
				scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
				scanTimeoutHandler.postDelayed(scanTimeoutRunnable, 15000);
			}
		}
	}

	/**
	 * Removes the tagged overlay if present. A queued timeout is left alone, and it only hides an
	 * overlay that is already gone.
	 */
	private void hideBtScanOverlay() {
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

		if (null != decorView.findViewWithTag("BTScan")) {
			decorView.removeView(decorView.findViewWithTag("BTScan"));
		}
	}

	/**
	 * Runs on the main thread because LocalBroadcastManager delivers there. The stores list
	 * reloads only while the server has a session. A filter update sets the icon from the saved
	 * flag, reloads both lists and fetches missing programs.
	 */
	private BroadcastReceiver tabActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// mP holds the "tutorial" preferences that track the threshold zone. mEditor is one
			// editor on them, reused for the updates below.
			SharedPreferences mP=context.getSharedPreferences("tutorial", 0);
			SharedPreferences.Editor mEditor=mP.edit();

            if (null != action) {
                if (REFRESH_STORES_LIST_ACTION.equals(action) && StampoServer.getInstance().hasSession()) {
                    storesFragment.reloadList();
                } else if (REFRESH_MORE_TAB_TILES_ACTION.equals(action)) {
                    // Nothing to refresh for the more tab tiles
                } else if (UPDATE_BADGE_COUNT_ACTION.equals(action)) {
                    updateMyStuffBadges();

                } else if (REFRESH_BY_CATEGORY_FILTER_UPDATE_ACTION.equals(action)) {
                    boolean isFilterEnabled = Boolean.parseBoolean(
                            SettingsStore.getValue(StampoActivity.this, "category_filter_enabled", "false"));

                    ImageButton filterButton = (ImageButton) StampoActivity.this.getSupportActionBar().getCustomView().findViewById(R.id.btn_filter);

                    if (isFilterEnabled) {
                        filterButton.setImageResource(R.drawable.ic_action_filter_on);
                    } else {
                        filterButton.setImageResource(R.drawable.ic_action_filter);
                    }

                    storesFragment.reloadList();
                    offersFragment.resetAndLoad();
					loadMissingPrograms();
				} else if (INSIDE_ZONE_ACTION.equals(action)) {
					Cursor c = null;
					try {
						c = context.getContentResolver().query(
								StampoProvider.contentUri("bb"),
								new String[]{ "b" }, "e = 1 AND g >= " + (System.currentTimeMillis() - 35000),
								null, null);
					} catch (Exception e) {
					}

					if (null != c) {
						c.close();
					}

					// On first entry the flag, the entry time and a limit 60,000 ms later are
					// stored, and NewWifiScanReceiver gets the timer action. Later entries only
					// refresh the time. Times use SystemClock.elapsedRealtime, which counts from
					// boot and is not changed by wall clock adjustments.
					if (!mP.getBoolean("is_user_in_threshold_zone", false)) {
						mP.edit().putBoolean("is_user_in_threshold_zone", true).putLong("user_in_threshold_zone_time",
								SystemClock.elapsedRealtime()).putLong("user_in_threshold_zone_time_limit", SystemClock.elapsedRealtime() + 60000)
								.apply();

						Intent startRepeatIntent = new Intent(context, NewWifiScanReceiver.class);
						startRepeatIntent.setAction(NewWifiScanReceiver.ACTION_TIMER_EXPIRED);
						context.sendBroadcast(startRepeatIntent);
					} else {
						mEditor.putBoolean("is_user_in_threshold_zone", true).putLong("user_in_threshold_zone_time",
								SystemClock.elapsedRealtime()).apply();
					}

					// Bluetooth is started or stopped depending on whether a recent session exists
					// at this moment.
					onInsideZone();
					if(StampoQueries.hasRecentSessions(StampoActivity.this)) {
						registerBluetoothReceiver();
						startBluetooth();
					} else {
						unregisterBluetoothReceiver();
						stopBluetooth();
					}
				} else if (OUTSIDE_ZONE_ACTION.equals(action)) {
					// Bluetooth stops right away when no recent session remains, before the zone
					// check below.
					if (!StampoQueries.hasRecentSessions(context)) {
						unregisterBluetoothReceiver();
						stopBluetooth();
					}
					
					Cursor c = null;
					
					try {
						// Looks for rows with e = 1 and g within the last 35 s. With now at
						// 1,000,000 ms, the cutoff is 965,000 ms. Only an empty cursor counts as
						// leaving: it runs onOutsideZone and clears the threshold flag, while a
						// null cursor or an exception leaves the zone state as it was.
						c = context.getContentResolver().query(
								StampoProvider.contentUri("bb"),
								new String[]{ "e" }, "e = 1 AND g >= " + (System.currentTimeMillis() - 35000),
								null, null);

						// No recent session left: the user has left the zone
						if (null != c && !c.moveToFirst()) {
							onOutsideZone();
							mEditor.putBoolean("is_user_in_threshold_zone", false).apply();
						}
					} catch (Exception e) {
						if (null != c) {
							c.close();
						}
						
						return;
					}
										
					if(null != c) {
						c.close();
					}
				}
			}
		}
	};

	/**
	 * Hides the scan overlay and shows the result text in a dialog that cannot be cancelled, built
	 * once and reused. The right button opens PlaceDetailActivity for scannedId. The left button
	 * queues resetScanRunnable and closes the dialog.
	 */
	@Override
	public void onSuccess(final long scannedId, final String result) {
		hideBtScanOverlay();

        if (null == lowTouchView) {
            lowTouchView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_low_touch, null, false);
        }

        if (null == lowTouchDialogBuilder) {
            lowTouchDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog);
            lowTouchDialogBuilder.setView(lowTouchView);
            lowTouchDialogBuilder.setCancelable(false);
        }

		if (null == lowTouchMessage) {
			lowTouchMessage = (TextView) lowTouchView.findViewById(R.id.message);
		}

		lowTouchMessage.setText(result);

        if (null == lowTouchLeftButton) {
            lowTouchLeftButton = (Button) lowTouchView.findViewById(R.id.left_button);
        }

		// Listeners are set again on each call so they capture the current scannedId.
		lowTouchLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
                if (null != lowTouchDialog) {
                    mainHandler.postDelayed(resetScanRunnable, 5000);
                    lowTouchDialog.dismiss();
                }
            }
        });

        if (null == lowTouchRightButton) {
            lowTouchRightButton = (Button) lowTouchView.findViewById(R.id.right_button);
        }

		lowTouchRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
                Intent intent = new Intent(StampoActivity.this, PlaceDetailActivity.class);
                intent.putExtra("id", scannedId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                lowTouchDialog.dismiss();
            }
        });

        if (null == lowTouchDialog) {
            lowTouchDialog = lowTouchDialogBuilder.create();
            // Attached once when the dialog is created. Every way of closing it, including the
            // onPause dismissal, schedules resetScanRunnable 5 s later and so resumes scanning.
            lowTouchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
				public void onDismiss(DialogInterface dialog) {

                    mainHandler.postDelayed(resetScanRunnable, 5000);
                }
            });
        }

		if (!lowTouchDialog.isShowing() && !isFinishing()) {
			lowTouchDialog.show();
		}
	}

	/**
	 * Hides the overlay and makes sure scanning resumes. Codes -1 and -2 show the offline dialog,
	 * whose dismiss listener posts the reset. Every other path posts resetScanRunnable directly
	 * after 5 s.
	 */
	@Override
	public void onError(final Exception exception) {
        hideBtScanOverlay();

        if (exception instanceof StampoServer.ServerException) {
			int code = ((StampoServer.ServerException) exception).getCode();

			// For the branch below: 404 / 100 = 4 and 503 / 100 = 5 show the server's message,
			// while 302 / 100 = 3 and 0 take the silent path. Any code of 400 or more, such as
			// 600, also matches.
			if (code == -1 || code == -2) {

				if (null == serverOfflineDialogBuilder) {
					serverOfflineDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog);
					serverOfflineDialogBuilder.setTitle(getString(R.string.offline_status_title));
					serverOfflineDialogBuilder.setMessage(getString(R.string.offline_status_message));
					serverOfflineDialogBuilder.setCancelable(false);
					serverOfflineDialogBuilder.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (serverOfflineDialog != null) {
										serverOfflineDialog.dismiss();
									}
								}
							});
				}

				if (null == serverOfflineDialog) {
					serverOfflineDialog = serverOfflineDialogBuilder.create();
					serverOfflineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mainHandler.postDelayed(resetScanRunnable, 5000);
						}
					});
				}

				if (!serverOfflineDialog.isShowing()) {
					serverOfflineDialog.show();
				}

			} else if (code != 0 && code / 100 >= 4) {
				// 4xx/5xx: show the server's message if there is one
				String errorMessage = exception.getMessage();

				if (null != errorMessage) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
				}

				mainHandler.postDelayed(resetScanRunnable, 5000);
            } else {
				mainHandler.postDelayed(resetScanRunnable, 5000);
            }
		} else {
			mainHandler.postDelayed(resetScanRunnable, 5000);
		}
	}

	/**
	 * Copies the list into a LinkedList so that poll can remove notices as they are shown.
	 */
	@Override
	public void onNoticesLoaded(List<ImportantNotice> notices) {
		importantNotices = new LinkedList<ImportantNotice>(notices);

		showNextImportantNotice();
	}

	/**
	 * Shows one notice at a time as a dialog fragment that cannot be cancelled. A polled notice
	 * with an id of 0 or less is dropped without a dialog, and no further notice appears until
	 * onNoticeResult runs again.
	 */
	private void showNextImportantNotice() {
		if (null != importantNotices && !importantNotices.isEmpty()) {
			ImportantNotice notice = importantNotices.poll();

			if (null != notice && notice.getId() > 0) {

				NoticeDialogFragment dialog = NoticeDialogFragment.newInstance(notice);
				dialog.setCancelable(false);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, "tag_important_notice");
				// commitAllowingStateLoss lets the dialog be added even after the state was saved,
				// at the cost that it may be lost if the activity is restored.
				ft.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * A positive id starts DeleteNoticeTask for the notice just closed. The next queued notice is
	 * shown either way.
	 */
	@Override
	public void onNoticeResult(long id) {
		if (id > 0) {
			noticeAckTask = new NoticeTasks.DeleteNoticeTask(id);
			noticeAckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		showNextImportantNotice();
	}

	// BeaconConsumer callback
	@Override
	public void onBeaconServiceConnect() {
		// Runs once the bind from onCreate completes. Ranging requested earlier in onResume was
		// skipped while the manager was unbound, and this starts it if a recent session exists.
		if (StampoQueries.hasRecentSessions(getApplicationContext())) {
			startBeaconRanging();
		}
	}

    /**
     * A beacon qualifies when its lowercased id1 is in beaconIds and its RSSI is at least -80 dBm:
     * -75 passes and -85 does not. The first qualifying beacon claims scanInProgress and stops
     * ranging. The loop goes on through the collection, but later beacons are skipped by the flag.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (null != beaconIds) {
            for (Beacon beacon : beacons) {
                int rssi = beacon.getRssi();

                final String beaconId1 = beacon.getId1().toString().toLowerCase();
                if (beaconIds.contains(beaconId1)) {
                    if (rssi >= -80) {
                        if (!scanInProgress) {
                            scanInProgress = true;
                            stopBeaconRanging();
                            // The overlay touches views, so it is posted through mainHandler to
                            // run on the UI thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    showBtScanOverlay();
                                }
                            });

                            handleBeaconSighting(beacon.getId1().toString().toLowerCase(),
                                    beacon.getId2().toString().toLowerCase(), beacon.getId3().toString().toLowerCase());
                        }
                    }
                }
            }
        } else {
            // Load the known beacon ids first; they are checked on the next ranging callback
            beaconIds = StampoQueries.queryActiveNames(getApplicationContext());
        }
    }

    /**
     * The region has only the package name as its unique id and null identifiers, so it matches
     * every beacon the parsers decode. Filtering happens in didRangeBeaconsInRegion. When the
     * manager is not bound this does nothing, and a RemoteException is ignored.
     */
    private void startBeaconRanging() {
		if (beaconManager.isBound(this)) {
			beaconManager.addRangeNotifier(this);
			try {
				beaconManager.startRangingBeaconsInRegion(new Region(StampoApplication.packageName, null, null, null));
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Builds the region the same way as startBeaconRanging, so it names the region being ranged.
	 * The notifier is removed so that late callbacks do not reach this activity.
	 */
	private void stopBeaconRanging() {
		if (beaconManager.isBound(this)) {
			beaconManager.removeRangeNotifier(this);
			try {
				beaconManager.stopRangingBeaconsInRegion(new Region(StampoApplication.packageName, null, null, null));
			} catch (RemoteException e) {
			}
		}
	}
}
