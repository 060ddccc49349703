/*
 * Static helpers shared across the app: formatting of durations, dates and joined numbers; screen
 * unit conversion and bitmap shaping (barcode rendering, scaling, square padding with optional
 * circular mask); location access that prefers a connected fused-location client and falls back to
 * the cached fix from LocationHelper; and launching or restarting activities and the background
 * location service. Several launchers read persisted values through SettingsStore, and two
 * restarts are deferred one second on a Handler bound to the calling thread. The class has no
 * fields, so nothing is kept between calls apart from those settings and system services.
 */
package com.zenbetix.android.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenbetix.android.R;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.service.BackgroundLocationService;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.ui.AuthActivity;
import com.zenbetix.android.ui.MissingProfileActivity;
import com.zenbetix.android.ui.StampoActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtil {

    /**
     * Returns only the default locale's language code, without country or variant.
     */
    public static String getLanguage2() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Picks the largest whole unit below its next threshold, truncating at each step: 3700 s gives
     * 61 min, then 1 hour, so the n_hours plural is used with 1. The count is cast to int only to
     * choose the plural form; the long value is what gets formatted. Negative input falls into the
     * seconds branch.
     */
    public static String formatDuration(Resources res, long sec) {
        String duration_display;

        if (sec < 60) {
            duration_display = res.getQuantityString(
                    R.plurals.n_seconds, (int) sec, sec);
        } else {
            long min = sec / 60;

            if (min < 60) {
                duration_display = res.getQuantityString(
                        R.plurals.n_minutes, (int) min, min);
            } else {
                long hour = min / 60;

                if (hour < 24) {
                    duration_display = res.getQuantityString(
                            R.plurals.n_hours, (int) hour, hour);
                } else {
                    long day = hour / 24;

                    duration_display = res.getQuantityString(
                            R.plurals.n_days, (int) day, day);
                }
            }
        }

        return duration_display;
    }

    /**
     * Renders the text as a 300×50 CODE_39 barcode by copying each module of the BitMatrix into an
     * ARGB bitmap as black or white. Returns null when the encoder throws WriterException.
     */
    public static Drawable createBarcodeDrawable(Context context,
            String barcode) {
        WindowManager wm = (WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        MultiFormatWriter w = new MultiFormatWriter();

        Drawable barcodeDrawable = null;

        try {
            BitMatrix result = w.encode(barcode, BarcodeFormat.CODE_39, 300, 50);
            Bitmap barcodeBitmap = Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888);

            // The loop bounds must match the size passed to encode and createBitmap, or get() and
            // setPixel() go out of range.
            for (int x=0; x < 300; x++) {
                for (int y=0; y < 50; y++) {
                    barcodeBitmap.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            barcodeDrawable = new BitmapDrawable(context.getResources(), barcodeBitmap);
        } catch (WriterException e) {}

        return barcodeDrawable;
    }

    public static void refreshOptionsMenu(FragmentActivity activity) {
        activity.invalidateOptionsMenu();
    }

    public static boolean isValidEmail(final String email) {
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            return false;
        }

        String[] parts = email.split("@");

        return (2 == parts.length
                && !TextUtils.isEmpty(parts[0])
                && !TextUtils.isEmpty(parts[1]));
    }

    /**
     * Reads a JSON array text into a list of strings. Null input returns null, while malformed
     * JSON returns an empty list and discards anything already parsed, so callers can tell absent
     * input from bad input.
     */
    public static ArrayList<String> parseStringList(String serialized) {
        ArrayList<String> strings = null;

        if (null != serialized) {
            strings = new ArrayList<>();

            try {
                JSONArray jsonArray = new JSONArray(serialized);

                for (int i=0, len=jsonArray.length(); i < len; i++) {
                    strings.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                strings = new ArrayList<>();
            }
        }

        return strings;
    }

    /**
     * Puts the delimiter only between elements: {1,2,3} with "," gives "1,2,3"; an empty array
     * gives an empty string.
     */
    public static String joinInts(String delimiter, int[] numbers) {
        StringBuilder joined = new StringBuilder();

        for (int i=0, len=numbers.length; i < len; i++) {
            if (i > 0) {
                joined.append(delimiter);
            }

            joined.append(numbers[i]);
        }

        return joined.toString();
    }

    /**
     * Same joining rule as joinInts, for long values.
     */
    public static String joinLongs(String delimiter, long[] numbers) {
        StringBuilder joined = new StringBuilder();

        for (int i=0, len=numbers.length; i < len; i++) {
            if (i > 0) {
                joined.append(delimiter);
            }

            joined.append(numbers[i]);
        }

        return joined.toString();
    }

    public static boolean isEven(int i) {
        // Tests the low bit, which also works for negatives: -3 & 1 is 1, so -3 is odd.
        return (i & 1) == 0;
    }

    /**
     * On API 19 and later the single LOCATION_MODE setting decides and gps_only is ignored; if the
     * setting can't be read the mode stays OFF and the result is false. Older versions query
     * providers directly: GPS alone when gps_only is set, otherwise GPS or network.
     */
    public static boolean isLocationEnabled(Context context, boolean gps_only) {
        boolean enabled;

        if (Build.VERSION.SDK_INT >= 19) {
            int mode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                mode = Settings.Secure.getInt(
                        context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            enabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);

            if (gps_only) {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return enabled;
    }

    /**
     * Scales by densityDpi / 160 and rounds to nearest: 10 dp at 480 dpi is 30 px.
     */
    public static int dpToPx(float dp, Context context){
        float px = context.getResources().getDisplayMetrics()
                .densityDpi / 160.0f * dp;
        return Math.round(px);
    }

    /**
     * Uses the system resources' density rather than an app context, adding 0.5 before the int
     * cast to round positive values: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
     */
    public static int dpToPxDefault(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * metrics.density + 0.5f);
        return px;
    }

    public static void vibrate(Context context, long milliseconds) {
        ((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    /**
     * Inverse of dpToPx: 30 px at 480 dpi is 10 dp.
     */
    public static int pxToDp(float px, Context context){
        float dp = px / (context.getResources().getDisplayMetrics()
                .densityDpi / 160.0f);
        return Math.round(dp);
    }

    /**
     * Takes seconds since the epoch, not milliseconds, and formats in the default time zone. An
     * English display language gets slash-separated year/month/day; any other language gets a
     * pattern using CJK year, month and day markers.
     */
    public static String formatDate(long time) {
        DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        if (!Locale.getDefault().getDisplayLanguage().equals("English")) {
            fmt = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        }

        Calendar cal = Calendar.getInstance();
        // The multiply is done in long arithmetic because time is long: 86400 becomes 86400000 ms,
        // one day after the epoch.
        cal.setTimeInMillis(1000 * time);
        return fmt.format(cal.getTime());
    }

    /**
     * Converts epoch seconds to a Date the same way formatDate does, without formatting.
     */
    public static Date toDate(long epochSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(1000 * epochSeconds);
        return c.getTime();
    }

    public static void launchMissingProfile(Context context) {
        launchMissingProfileActivity(context, false);
    }

    /**
     * Rebuilds a Profile from values persisted in SettingsStore and hands it to
     * MissingProfileActivity as an extra, which the putExtra call requires to be Parcelable or
     * Serializable.
     */
    public static void launchMissingProfileActivity(Context context, boolean do_qr_scan) {
        Profile profile = new Profile();
        profile.setGender(Profile.genderFromString(
                SettingsStore.getValue(context, "profile_gender", null)));
        profile.setBirthday(
                SettingsStore.getValue(context, "profile_birthday", null));
        // The stored date defaults to "0"; a stored value that isn't a valid long makes parseLong
        // throw NumberFormatException.
        profile.setNeedsOfDate(
                Long.parseLong(SettingsStore.getValue(context,
                        "needs_tos_date", String.valueOf(0L))));
        profile.setTermsOfUse(
                SettingsStore.getValue(context, "terms_of_use", null));
        profile.setVerificationSummary(
                SettingsStore.getValue(context, "verification_summary", null));

        Intent intent = new Intent(context, MissingProfileActivity.class);
        intent.putExtra("profile", profile);

        String login_status = SettingsStore.getValue(context,
                "login_status", null);

        // account_type is set only when a login status is stored; parseInt throws on a non-numeric
        // value, and codes loginTypeName doesn't know add a null extra.
        if (!TextUtils.isEmpty(login_status)) {
            int login_type = Integer.parseInt(login_status);
            intent.putExtra("account_type",
                    loginTypeName(login_type));
        }

        // With QR scanning requested the activity is stacked on the caller's task; otherwise
        // NEW_TASK plus CLEAR_TASK replaces the whole back stack, which also lets a non-activity
        // context start it.
        if (do_qr_scan) {
            intent.putExtra("do_qr_scan", do_qr_scan);
        } else {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Maps stored login codes 2 to 6 to lowercase provider names used as the account_type extra;
     * any other code, including 0 and 1, returns null.
     */
    public static String loginTypeName(int type) {
        String type_name = null;

        switch (type) {
            case 3:
                type_name = "native";
                break;
            case 2:
                type_name = "facebook";
                break;
            case 4:
                type_name = "twitter";
                break;
            case 5:
                type_name = "google";
                break;
            case 6:
                type_name = "firebase_phone";
                break;
        }

        return type_name;
    }

    /**
     * Starts LocationService only when location is enabled and the cached fix's time in
     * milliseconds is later than reference_time, which is in seconds and scaled by 1000 first. For
     * reference_time 1000, a fix at 1000001 ms triggers the start; one at 1000000 ms does not.
     */
    public static void startLocationServiceIfStale(Context context, long reference_time) {
        Location cached = LocationHelper.getLastLocation(context);

        if (isLocationEnabled(context, false) &&
            cached.getTime() > reference_time * 1000) {
            LocationService.start(context);
        }
    }

    /**
     * Marks the bitmap as premultiplied on API 19 and later, where setPremultiplied exists; older
     * versions leave it unchanged.
     */
    @TargetApi(19)
    public static void setPremultipliedAlpha(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= 19) {
            bitmap.setPremultiplied(true);
        }
    }

    /**
     * Stretches to a new_size square with independent x and y factors, so aspect ratio is not
     * kept: 200×100 to 50 uses 0.25 and 0.5, giving 50×50. The final true enables filtering while
     * resampling.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int new_size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float new_width = new_size;
        float new_height = new_size;

        float scale_width = new_width / width;
        float scale_height = new_height / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scale_width, scale_height);

        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0,
                width, height,  matrix, true);

        return resized;
    }

    // Pads the source to a square, centred; unless circular is set, the result is masked to a circle.
    public static Bitmap makeSquareBitmap(boolean circular, Bitmap source) {
        int source_width = source.getWidth();
        int source_height = source.getHeight();
        int offset_x, offset_y;

        // The offset is how much the short side must grow: 100×60 gets offset_y 40, giving a
        // 100×100 canvas.
        if (source_width == source_height) {
            offset_x = 0;
            offset_y = 0;
        } else if (source_width > source_height) {
            offset_x = 0;
            offset_y = source_width - source_height;
        } else {
            offset_x = source_height - source_width;
            offset_y = 0;
        }

        Bitmap destination = Bitmap.createBitmap(
                source_width + offset_x, source_height + offset_y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destination);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        if (!circular) {
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // Paints an opaque white disc filling the square; with SRC_IN set afterwards, the
            // source is drawn only where this disc has alpha, leaving the corners transparent.
            // Integer division sets the radius, so a 101-pixel side gives radius 50.
            canvas.drawCircle(
                    (source_width + offset_x)/2 + 0.7f,
                    (source_height + offset_y)/2 + 0.7f,
                    (source_width + offset_x)/2,
                    paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // Half the offset on each axis centres the source: 20 pixels down in the 100×60 example.
        canvas.drawBitmap(
                source,
                offset_x/2,
                offset_y/2,
                paint);

        return destination;
    }

    /**
     * Only prefetches the image into the loader's memory and disk caches; the null listener means
     * no callback, and nothing is displayed.
     */
    public static void loadDashboardImage(String image_path) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        String image_url = "https://dashboard.app.example/" + image_path;
        imageLoader.loadImage(
                image_url, options, null);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS);
    }

    /**
     * Stops the background service, then starts it again one second later with a 300000 ms
     * (five-minute) update interval and the optional from_action. The Handler binds to the calling
     * thread's Looper, so this must run on a thread that has one. The paused_for_qr_scan flag is
     * cleared at once, before the delayed start runs.
     */
    public static void restartLocationService(final Context context, final String from_action) {
        context.stopService(
                new Intent(context, BackgroundLocationService.class));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, BackgroundLocationService.class);
                intent.putExtra("update_interval", 300000L);
                if (!TextUtils.isEmpty(from_action)) {
                    intent.putExtra("from_action", from_action);
                }
                context.startService(intent);
            }
        }, 1000);

        SettingsStore.putValue(context,
                "paused_for_qr_scan", Boolean.toString(false));
    }

    /**
     * Prefers the fused provider's last fix, requested only when the client exists, is connected
     * and both fine and coarse location permissions are granted; otherwise, or if that fix is
     * null, falls back to LocationHelper's cached location.
     */
    public static LatLng getCurrentLatLng(Context context, GoogleApiClient api_client) {
        Location last_location = null;
        
        if (null != api_client && api_client.isConnected()) {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                last_location = LocationServices.FusedLocationApi.getLastLocation(api_client);
            }
        }

        LatLng latlng;

        if (null != last_location) {
            latlng = new LatLng(last_location.getLatitude(),
                    last_location.getLongitude());
        } else {
            Location cached = LocationHelper.getLastLocation(context);

            latlng = new LatLng(
                    cached.getLatitude(), cached.getLongitude());
        }

        return latlng;
    }

    /**
     * Same lookup order as getCurrentLatLng, but returns the Location itself, keeping its time and
     * accuracy.
     */
    public static Location getCurrentLocation(Context context, GoogleApiClient api_client) {
        Location last_location = null;

        if (null != api_client && api_client.isConnected()) {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                last_location = LocationServices.FusedLocationApi.getLastLocation(api_client);
            }
        }

        if (null == last_location) {
            last_location = LocationHelper.getLastLocation(context);
        }

        return last_location;
    }

    /**
     * Wraps the whole current text in one URLSpan pointing to "#", so it is styled as a single
     * link while the shown text stays unchanged.
     */
    public static void linkifyText(TextView view) {
        SpannableStringBuilder linkified = new SpannableStringBuilder();

        linkified.append(view.getText());
        linkified.setSpan(
                new URLSpan("#"),
                0,
                linkified.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(linkified, TextView.BufferType.SPANNABLE);
    }

    /**
     * Asks the package manager for the package; NameNotFoundException means it isn't installed.
     */
    public static boolean isPackageInstalled(Context context, String package_name) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(package_name, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns a weighted sum, not a count: each installed package adds its fixed value, so the
     * first and third packages together give 3 + 24 = 27, and none gives 0.
     */
    public static int countInstalledSocialApps(Context context) {
        int installed_apps = 0;

        if (isPackageInstalled(context, "com.facebook.katana")) {
            installed_apps += 3;
        }

        if (isPackageInstalled(context, "com.google.android.apps.plus")) {
            installed_apps += 4;
        }

        if (isPackageInstalled(context, "com.twitter.android")) {
            installed_apps += 24;
        }

        return installed_apps;
    }

    /**
     * Local broadcasts reach only receivers registered through LocalBroadcastManager in this
     * process; the action constants come from StampoActivity.
     */
    public static void broadcastPrimaryAction(Context context) {
        Intent primaryIntent = new Intent(StampoActivity.REFRESH_PROGRAM_LISTS_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(primaryIntent);
    }

    /**
     * Same delivery as broadcastPrimaryAction, with the more-tab tiles refresh action.
     */
    public static void broadcastSecondaryAction(Context context) {
        Intent secondaryIntent = new Intent(StampoActivity.REFRESH_MORE_TAB_TILES_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(secondaryIntent);
    }

    /**
     * After one second on the calling thread's Handler, starts StampoActivity as the root of a
     * fresh task, with an action telling it whether auth was entered from the more fragment or
     * elsewhere.
     */
    public static void restartAuthActivity(final Context context, final boolean from_fragment) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, StampoActivity.class);
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (from_fragment) {
                    intent.setAction(AuthActivity.ACTION_AUTH_FROM_MORE_FRAGMENT);
                } else {
                    intent.setAction(AuthActivity.ACTION_AUTH_FROM_OTHER);
                }
                context.startActivity(intent);
            }
        }, 1000);
    }

    // The build variant is fixed at 1.
    public static boolean isVariantThree() {
        int variant = 1;

        switch (variant) {
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Always false while the variant is 1.
     */
    public static boolean isVariantTwo() {
        int variant = 1;

        switch (variant) {
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Always true while the variant is 1.
     */
    public static boolean isVariantOne() {
        int variant = 1;

        switch (variant) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Requests a scan when Wi-Fi is on, or on API 18 and later when scanning stays available with
     * Wi-Fi off; otherwise, or with no WifiManager, does nothing. Results arrive through the
     * system's scan broadcast, not here.
     */
    public static void enableWifiScan(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (null != wm) {
            if (wm.isWifiEnabled()) {
                wm.startScan();
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (wm.isScanAlwaysAvailable()) {
                    wm.startScan();
                }
            }
        }
    }

    /**
     * Drops the "/api5/" prefix, every comma and each run of digits followed by a slash:
     * "/api5/users/12/posts" becomes "users/posts".
     */
    public static String stripApiPath(String path) {
        return path.replace("/api5/", "")
                .replace(",", "")
                .replaceAll("[0-9]+/", "");
    }

    /**
     * Concatenates the hardware serial with the telephony device ID, the latter only when
     * READ_PHONE_STATE is granted, so the same device can yield different strings depending on
     * permission state.
     */
    public static String getDeviceIdentifier(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append(android.os.Build.SERIAL);

        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            sb.append(tm.getDeviceId());
        }

        return sb.toString();
    }

    /**
     * Returns null for a null context; otherwise loads the drawable and recolours it with
     * tab_text_color through SRC_IN, which replaces its colours while keeping its alpha.
     */
    public static Drawable getTintedDrawable(Context context, int drawable_id) {
        Drawable tinted_drawable = null;

        if (null != context) {
            tinted_drawable = ContextCompat.getDrawable(context, drawable_id);
            tinted_drawable.setColorFilter(
                    ContextCompat.getColor(context, R.color.tab_text_color),
                    PorterDuff.Mode.SRC_IN);
        }

        return tinted_drawable;
    }

    /**
     * Sends one event named action whose only value, af_content_type, is info, using the
     * application context; a null context skips it.
     */
    public static void trackAppsFlyerEvent(Context context, String action, String info) {
        // No dev key is set, so tracking is disabled.
        final String AF_DEV_KEY = "";

        if (null != context && !TextUtils.isEmpty(AF_DEV_KEY)) {
            Map<String, Object> event_values = new HashMap<>();
            event_values.put("af_content_type", info);

            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(
                context.getApplicationContext(), action, event_values);
        }
    }
}
