/*
 * Holds the app-wide login, profile and token state for the process and runs the startup work.
 * onCreate loads the native database libraries and checks the data directory path, which can end
 * the process. It then restores saved values from SettingsStore into fields, fetches a messaging
 * token in the background, and starts the location service. It also sets up analytics, crash
 * reporting and the image loader, and schedules alarms. Setters usually update a field and write
 * the value to SettingsStore, some with putValue and some with putValueAsync, so a field and its
 * stored value can differ for a short time. Static flags live only as long as the process.
 */
package com.zenbetix.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.service.BackgroundLocationService;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;

public class StampoApplication extends Application {
    /**
     * This constant decides sBuildFlavor in the static block; with 1, the flavor is "android".
     */
    private static final int BUILD_FLAVOR = 1;
    private static final String TAG = StampoApplication.class.getSimpleName();
    private static final int BUILD_FLAVOR_ANDROID = 1;
    private static final int BUILD_FLAVOR_ANDROID_UAT = 2;
    private static final int BUILD_FLAVOR_ANDROID_DEV = 3;

    /**
     * Set in onCreate from getPackageName() and null before that.
     */
    public static String packageName;

    public static boolean sDebugMode = false;
    public static boolean sEnabled = true;

    public static boolean sLocationTracking = false;
    private static boolean sServiceRunning;
    /**
     * Not stored, so it is true again every time the process starts; clearFirstLaunch turns it off
     * for the rest of the process.
     */
    private static boolean sFirstLaunch = true;
    private static boolean sShowTutorial = true;

    /**
     * Set once in the static block before any instance exists; verifyDataDir appends it to the
     * expected path.
     */
    private static String sBuildFlavor;

    private String twitterToken;
    private String twitterAccessToken;
    private String digitsToken;
    private String digitsAccessToken;
    private String firebasePhoneToken;
    private String gcmToken;
    private int loginStatus = 0; // 0: login status not set, 1: not logged in, 2: logged in with Facebook, 3: logged in with email, 4: logged in with twitter, 5: logged in with Google+, 6: logged in with Firebase phone
    private String profileEmail;
    /**
     * -1 means no age is known. loadSessionState marks the profile complete only when age is not
     * -1 and gender is not 0.
     */
    private int profileAge = -1;
    private int profileGender = 0;
    private int profileActivity = 0;
    /**
     * Defaults to 1 when nothing is stored under profile_my_cards_deals.
     */
    private int profileMyCardsDeals = 1;
    private int profileStoresNearbyDeals = 1;
    private boolean hasPassword;

    private int genderCount;
    private int genderLimit;
    private boolean profileComplete;
    private GoogleApiClient sessionInfo;

    /**
     * False unless the stored value is exactly "true".
     */
    private boolean shouldPromptEagerly;

    private GoogleApiClient googleApiClient;


    /**
     * Kept only in memory through setLocation, so it is 0 until set and lost on restart.
     */
    private float latitude;
    private float longitude;

    static {
        // BUILD_FLAVOR is a constant, so only the "android" branch runs; any unmatched value
        // leaves the flavor empty.
        switch (BUILD_FLAVOR) {
            case BUILD_FLAVOR_ANDROID:
                sBuildFlavor = "android";
                break;
            case BUILD_FLAVOR_ANDROID_UAT:
                sBuildFlavor = "android.uat";
                break;
            case BUILD_FLAVOR_ANDROID_DEV:
                sBuildFlavor = "android.dev";
                break;
            default:
                sBuildFlavor = "";
                break;
        }
    }

    /**
     * Returns null for a null activity. Otherwise it casts the activity's Application, which works
     * only while this class is the app's application class.
     */
    public static StampoApplication getInstance(Activity activity) {
        if (activity == null)
            return null;

        return (StampoApplication) activity.getApplication();
    }

    public static void setServiceRunning(boolean serviceRunning) {
        sServiceRunning = serviceRunning;
    }

    public static boolean isFirstLaunch() {
        return sFirstLaunch;
    }

    public static void clearFirstLaunch() {
        sFirstLaunch = false;
    }

    public static boolean isShowTutorial() {
        return sShowTutorial;
    }

    public static void setShowTutorial(boolean showTutorial) {
        sShowTutorial = showTutorial;
    }

    // Read by the main screen's Bluetooth receiver: while set, it turns the adapter off again when it comes on.
    private static boolean sBluetoothSuspended;

    public static boolean isBluetoothSuspended() {
        return sBluetoothSuspended;
    }

    public static void setBluetoothSuspended(boolean bluetoothSuspended) {
        sBluetoothSuspended = bluetoothSuspended;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this call comes first.
        SQLiteDatabase.loadLibs(this);
        // Runs before any state is read, so a path mismatch ends the process before sessions or
        // services start.
        verifyDataDir();
        packageName = getPackageName();
        // Must run before the analytics call below, which reads profileAge and profileGender as
        // this method fills them.
        loadSessionState();
        fetchGcmToken();
        LocationService.start(this);
        StampoServer.getInstance(this);

        // substring(0, 6) throws StringIndexOutOfBoundsException if a stored session_code is
        // shorter than six characters; the default value is long enough.
        AnalyticsTracker.init(getApplicationContext(), SettingsStore.getValue(getApplicationContext(), "session_code", "supportId").substring(0, 6), profileAge, profileGender);
        // Analytics

        Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.answers.Answers());
        com.crashlytics.android.Crashlytics.getInstance().core.setString("supportId", SettingsStore.getValue(this, "session_code", "no_support").substring(0, 6));


        if (!TextUtils.isEmpty("")) {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            String devkey = getResources().getString(R.string.google_api_key);
            AppsFlyerLib.getInstance().setGCMProjectNumber(devkey);
            AppsFlyerLib.getInstance().startTracking(this, "");
        }

        initImageLoader();
        AnalyticsTracker.logDeviceInfo(this);
        scheduleAlarms();
    }

    /**
     * Builds the expected path piece by piece and kills the process when the real data directory
     * does not contain it. With flavor "android", API 22 and lower expect
     * "/data/data/com.zenbetix.android", and newer levels expect "/user/0/com.zenbetix.android".
     * contains() allows any prefix, such as "/data". NameNotFoundException is ignored, so startup
     * then goes on.
     */
    private void verifyDataDir() {
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            String dataDir = info.applicationInfo.dataDir;
            StringBuilder buffer = new StringBuilder();
            // On API 22 and lower, the expected piece starts "/data/data/"; on newer levels it
            // starts "/user/0/". Both end with "com.stampo." plus sBuildFlavor.
            if (Build.VERSION.SDK_INT <= 22) {
                buffer.append("/").append("data").append("/")
                        .append("data").append("/")
                        .append("com").append(".").append("stampo").append(".").append(sBuildFlavor);
            } else {
                buffer.append("/").append("user").append("/")
                        .append("0").append("/")
                        .append("com").append(".").append("stampo").append(".").append(sBuildFlavor);
            }
            if (!dataDir.contains(buffer.toString())) {
                // killProcess ends the process at once, so none of the onCreate steps after
                // verifyDataDir run.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this stop is not a
        // dependable cleanup path.
        stopService(new Intent(this, BackgroundLocationService.class));
        super.onTerminate();
    }


    private void loadSessionState() {
        // All keys are read in one call. A key appears in the map only when it is stored, so each
        // block below checks containsKey first.
        Map<String, String> values = SettingsStore.getValues(this,
                new String[] { "session_code", "login_status", "profile_email",
                        "facebook_access_token", "facebook_access_expires",
                        "profile_age", "profile_gender", "profile_activity",
                        "profile_my_cards_deals", "profile_stores_nearby_deals",
                        "twitter_token", "twitter_access_token",
                        "should_prompt_eagerly", "profile_has_password",
                        "sent_available_sns", "gplus_access_token",
                        "needs_tos_date", "verification_summary",
                        "digits_token", "digits_access_token",
                        "firebase_phone_token" });
        if (values.containsKey("session_code")) {
            String sessionCode = values.get("session_code");
            // Gives the stored code to the server singleton, so requests after startup carry it.
            StampoServer.getInstance(this).setSessionCode(sessionCode);
        }
        // A stored login_status wins, and parseInt throws on a non-numeric value. Otherwise the
        // status is inferred in this order: Facebook, Google+, Twitter (both tokens needed),
        // email, then phone, and all but phone are written back. Example: twitter_token without
        // twitter_access_token, plus profile_email, gives 3.
        if (values.containsKey("login_status")) {
            loginStatus = Integer.parseInt(values.get("login_status"));
        } else if (values.containsKey("facebook_access_token")) {
            SettingsStore.putValue(getBaseContext(), "login_status",
                    String.valueOf(2));
            loginStatus = 2;
        } else if (values.containsKey("gplus_access_token")) {
            SettingsStore.putValue(getBaseContext(), "login_status",
                    String.valueOf(5));
            loginStatus = 5;
        } else if (values.containsKey("twitter_token") && values.containsKey("twitter_access_token")) {
            SettingsStore.putValue(getBaseContext(), "login_status",
                    String.valueOf(4));
            loginStatus = 4;
        } else if (values.containsKey("profile_email")) {
            SettingsStore.putValue(getBaseContext(), "login_status",
                    String.valueOf(3));
            loginStatus = 3;
        } else if (values.containsKey("firebase_phone_token")) {
            loginStatus = 6;
        } else {
            loginStatus = 0;
        }
        if (values.containsKey("profile_email")) {
            profileEmail = values.get("profile_email");
        }

        if (values.containsKey("profile_age")) {
            profileAge = Integer.parseInt(values.get("profile_age"));
        }
        if (values.containsKey("profile_gender")) {
            profileGender = Profile.genderFromString(values.get("profile_gender"));
        }
        // profileComplete is only ever set to true here; updateProfileComplete recomputes it from
        // a Profile later.
        if (profileAge != -1 && profileGender != 0) {
            profileComplete = true;
        }

        if (values.containsKey("profile_activity")) {
            profileActivity = Profile.activityFromString(values.get("profile_activity"));
        }
        if (values.containsKey("profile_my_cards_deals")) {
            profileMyCardsDeals = Profile.myCardsDealsFromString(values.get("profile_my_cards_deals"));
        }
        if (values.containsKey("profile_stores_nearby_deals")) {
            profileStoresNearbyDeals = Profile.storesNearbyDealsFromString(values.get("profile_stores_nearby_deals"));
        }
        if(values.containsKey("twitter_token")) {
           this.twitterToken = values.get("twitter_token");
        }
        if(values.containsKey("twitter_access_token")) {
            this.twitterAccessToken = values.get("twitter_access_token");
        }
        if(values.containsKey("digits_token")) {
            this.digitsToken = values.get("digits_token");
        }
        if(values.containsKey("digits_access_token")) {
            this.digitsAccessToken = values.get("digits_access_token");
        }

        if(values.containsKey("firebase_phone_token")) {
            this.firebasePhoneToken = values.get("firebase_phone_token");
        }

        if (values.containsKey("should_prompt_eagerly")) {
            // equals("true") is case-sensitive, unlike Boolean.parseBoolean used for the next key;
            // setShouldPromptEagerly stores exactly "true" or "false".
            shouldPromptEagerly = values.get("should_prompt_eagerly").equals("true");
        }
        if (values.containsKey("profile_has_password")) {
            hasPassword = Boolean.parseBoolean(values.get("profile_has_password"));
        }

        if (values.containsKey("sent_available_sns")) {
            boolean sentAvailableSns = Boolean.parseBoolean(values.get("sent_available_sns"));
            // A stored true disables the SNS header on the server object.
            StampoServer.getInstance(this).setSnsHeaderDisabled(sentAvailableSns);
        }

        // Runs on every start and reports the installed social app count whatever the stored flag
        // says.
        StampoServer.getInstance(this)
                .setAvailableSns(AppUtil.countInstalledSocialApps(this));

    }

    private void fetchGcmToken() {
        // Registration runs on the shared thread pool, so fetches started by getGcmToken retries
        // can overlap; onPostExecute handles each result on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String gcmToken = null;
                try {
                    // An IOException is swallowed and null is returned.
                    gcmToken = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(StampoApplication.this.getApplicationContext()).register("YOUR_GCM_SENDER_ID");
                } catch (IOException e) {
                }
                return gcmToken;
            }

            @Override
            protected void onPostExecute(String gcmToken) {
                saveGcmToken(gcmToken);
            }

            protected void saveGcmToken(String gcmToken) {
                // A null or empty result keeps any earlier token, so a failed retry never clears
                // one already received.
                if (!TextUtils.isEmpty(gcmToken)) {
                    StampoApplication.this.gcmToken = gcmToken;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void saveProfile(String birthday, int age, int gender, int activity) {
        // The fields update at once while the writes are queued. The birthday is stored but kept
        // in no field, and profileComplete is not recomputed.
        profileAge = age;
        profileGender = gender;
        profileActivity = activity;
        SettingsStore.putValueAsync(this, "profile_birthday", birthday);
        SettingsStore.putValueAsync(this, "profile_age", String.valueOf(age));
        SettingsStore.putValueAsync(this, "profile_gender", Profile.genderToString(gender));
        SettingsStore.putValueAsync(this, "profile_activity", Profile.activityToString(activity));
    }

    public void saveTermsAccepted(long needsOfDate, String termsURL) {
        SettingsStore.putValueAsync(this, "needs_tos_date", String.valueOf(needsOfDate));
        SettingsStore.putValueAsync(this, "terms_of_use", termsURL);
    }

    public void saveVerificationSummary(String summary) {
        SettingsStore.putValueAsync(this, "verification_summary", summary);
    }

    public void saveProfilePreferences(int activity, int myCardDeals, int storesNearbyDeals) {
        // Updates the three preference fields and then queues their writes, each value converted
        // through the matching Profile method.
        this.profileActivity = activity;
        this.profileMyCardsDeals = myCardDeals;
        this.profileStoresNearbyDeals = storesNearbyDeals;
        SettingsStore.putValueAsync(this, "profile_activity", Profile.activityToString(activity));
        SettingsStore.putValueAsync(this, "profile_my_cards_deals", Profile.myCardsDealsToString(myCardDeals));
        SettingsStore.putValueAsync(this, "profile_stores_nearby_deals", Profile.storesNearbyDealsToString(storesNearbyDeals));

    }

    /**
     * Statuses 0 (unset) and 1 (not logged in) count as logged out; every other value, including
     * unknown ones, counts as logged in.
     */
    public boolean isLoggedIn() {
        return loginStatus != 0 && loginStatus != 1;
    }

    public boolean hasProfileEmail() {
        return profileEmail != null;
    }

    public boolean isFacebookLogin() {
        return loginStatus == 2;
    }

    public boolean isGooglePlusLogin() {
        return loginStatus == 5;
    }

    public boolean isTwitterLogin() {
        return loginStatus == 4;
    }

    public boolean isFirebasePhoneLogin() {
        return loginStatus == 6;
    }

    public boolean isEmailLogin() {
        return loginStatus == 3;
    }

    public void saveFacebookToken(AccessToken facebookToken) {
        // facebookToken must be non-null. These values are only stored; getFacebookToken reads the
        // SDK's current token instead.
        SettingsStore.putValueAsync(this, "facebook_access_token", facebookToken.getToken());
        SettingsStore.putValueAsync(this, "facebook_access_expires",
                Long.toString(facebookToken.getExpires().getTime()));
    }

    public void saveTwitterTokens(String twitterToken, String accessToken) {
        // Writes happen synchronously before the fields change, unlike the async profile writes.
        SettingsStore.putValue(this, "twitter_token", twitterToken);
        SettingsStore.putValue(this, "twitter_access_token", accessToken);
        this.twitterToken = twitterToken;
        this.twitterAccessToken = accessToken;
    }


    public void saveFirebasePhoneToken(String firebasePhoneToken) {
        SettingsStore.putValue(this, "firebase_phone_token", firebasePhoneToken);
        this.firebasePhoneToken = firebasePhoneToken;
    }



    public void setLoginStatus(int loginStatus) {
        // Leaves the tokens of other login types alone; the logOut methods remove those.
        this.loginStatus = loginStatus;
        SettingsStore.putValue(this, "login_status", Integer.toString(loginStatus));
    }

    public void setProfileEmail(String email) {
        SettingsStore.putValue(this, "profile_email", email);
        this.profileEmail = email;

    }

    public void setGenderCountAndLimit(int count, int limit) {
        SettingsStore.putValue(this, "profile_gender_limit", String.valueOf(limit));
        SettingsStore.putValue(this, "profile_gender_count", String.valueOf(count));
        this.genderCount = count;
        this.genderLimit = limit;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
        SettingsStore.putValue(this, "profile_has_password", Boolean.toString(hasPassword));
    }

    public void logOutFacebook() {
        // loginStatus is left unchanged; setLoginStatus changes it.
        LoginManager.getInstance().logOut();
        SettingsStore.removeValuesAsync(this, new String[] { "facebook_access_token",
                "facebook_access_expires" });
    }

    public void logOutTwitter() {
        SettingsStore.removeValuesAsync(this, new String[] { "twitter_token", "twitter_access_token" });
        twitterToken = null;
        twitterAccessToken = null;
    }

    public void logOutFirebase() {
        // The stored token is removed asynchronously while the field clears at once, then
        // FirebaseAuth signs out.
        SettingsStore.removeValuesAsync(this, new String[] { "firebase_phone_token" });
        firebasePhoneToken = null;
        FirebaseAuth.getInstance().signOut();
    }


    public void connectGoogleApi(Context context) {
        if (context != null) {
            // The field is assigned before connect() is called, so the connection callback reads this
            // client. Each call replaces the previous client. A null context does nothing.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // The connection is used only to clear the default Google+ account and
                            // then disconnect.
                            if (googleApiClient.isConnected()) {
                                com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(googleApiClient);
                                googleApiClient.disconnect();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addApi(com.google.android.gms.plus.Plus.API, new com.google.android.gms.plus.Plus.PlusOptions.Builder().build())
                    .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN)
                    .build();
            googleApiClient.connect();
        }
    }

    public void clearSession() {
        // Removes the stored code and email but leaves loginStatus, the tokens, and the code
        // already handed to the server object.
        SettingsStore.removeValuesAsync(this, new String[] { "session_code", "profile_email" });
        profileEmail = null;

    }



    public String getProfileEmail() {
        return profileEmail;
    }

    public String getFacebookToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Reads the Facebook SDK's current token, not the stored one, and returns null when there
        // is none.
        return token != null ? token.getToken() : null;
    }

    public long getFacebookTokenExpiry() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns 0 when the SDK has no current token.
        return token != null ? token.getExpires().getTime() : 0;
    }

    public String getGcmToken() {
        // Retry the fetch while no token has been received yet
        if (TextUtils.isEmpty(gcmToken)) {
            fetchGcmToken();
        }
        // Returns the current value at once, so the call that starts a retry still gets null or
        // empty; the retry result arrives later.
        return gcmToken;
    }

    public void setSessionCode(String sessionCode) {
        // Only writes to SettingsStore; the server object is not given this code here.
        SettingsStore.putValue(this, "session_code", sessionCode);

    }

    public void setShouldPromptEagerly(boolean shouldPromptEagerly) {
        this.shouldPromptEagerly = shouldPromptEagerly;
        SettingsStore.putValueAsync(this, "should_prompt_eagerly",
                shouldPromptEagerly ? "true" : "false");
    }

    public boolean shouldPromptEagerly() {
        return shouldPromptEagerly;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isProfileComplete() {
        return profileComplete;
    }

    public void updateProfileComplete(Profile profile) {
        // Complete needs a non-zero gender, a non-empty birthday and getNeedsOfDate() equal to 0;
        // any non-null verification summary then forces false. Example: gender 1, birthday set,
        // needsOfDate 0 and summary "" still gives false.
        profileComplete = profile.getGender() != 0 && !TextUtils.isEmpty(profile.getBirthday())
                && profile.getNeedsOfDate() == 0L;
        if(profile.getVerificationSummary() != null) {
            profileComplete = false;
        }
    }

    public GoogleApiClient getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(GoogleApiClient sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public int getProfileActivity() {
        return profileActivity;
    }

    public int getProfileMyCardsDeals() {
        return profileMyCardsDeals;
    }

    public int getProfileStoresNearbyDeals() {
        return profileStoresNearbyDeals;
    }

    private void initImageLoader() {
        // Sets a 2 MB LRU memory cache and a disk cache of 50 MB or 100 files. Only one size of
        // each image stays in memory, and loader threads run two steps below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void scheduleAlarms() {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getDefault());
        now.set(2017, 9, 4, 4, 00);
        // Returns at once unless the current time is before the fixed cutoff set on the line
        // above.
        if (now.getTimeInMillis() > System.currentTimeMillis()) {
        }else{
            return;
        }


        Intent notificationIntent = new Intent(StampoApplication.this, LocationService.class);
        Random rand = new Random();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Only minutes (0-29) and seconds (0-59) are random; milliseconds keep their value from
        // Calendar.getInstance(). Distinct request codes keep the two PendingIntents separate, and
        // FLAG_UPDATE_CURRENT updates an existing one with the same code.
        now.set(2017, 9, 3, 11 , rand.nextInt(30), rand.nextInt(60));
        // AlarmManager.set is inexact on newer API levels, so the service can start later than the
        // set time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), PendingIntent.getService(StampoApplication.this, 666, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Reuses the same Calendar, but set overwrites every field it is given, so this time does
        // not depend on the first alarm's.
        now.set(2017, 9, 4, 3, rand.nextInt(30), rand.nextInt(60));
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), PendingIntent.getService(StampoApplication.this, 667, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
