/*
 * Handles incoming GCM data messages by routing on the "purpose" extra: 1 goes to the place
 * handler, 3 to the deal handler and 4 to the program handler. A badge-count refresh follows
 * whenever a purpose is present. Each handler parses its string extras, starts a survey sync task
 * for the one id and builds a detail-activity intent. It shows a notification only when the stored
 * login status is neither 0 nor 1. When isScreenOn2 reports the screen off, a popup activity is
 * also started; notifications are tagged by a purpose string, so each kind replaces its own
 * previous one.
 */
package com.zenbetix.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenbetix.android.R;
import com.zenbetix.android.VibrationPatterns;
import com.zenbetix.android.receiver.GCMBroadcastReceiver;
import com.zenbetix.android.task.SurveyBatchTask;
import com.zenbetix.android.task.SyncSurveysTask;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.PopupNotificationActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getMessageType classifies the intent, and only messages of type "gcm" with non-empty
        // extras are handled.
        Bundle extras = intent.getExtras();
        String messageType =
                GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        try {
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
            {
                if (extras.containsKey("purpose")) {
                    // The purpose arrives as a string and is parsed as an integer. A value other
                    // than 1, 3 or 4 runs no handler but still reaches the badge broadcast below,
                    // while a non-numeric value throws out of the try.
                    switch (Integer.valueOf(extras.getString("purpose"))) {
                        case 1:
                            handlePlaceNotification(getApplicationContext(), extras);
                            break;
                        case 3:
                            handleDealNotification(getApplicationContext(), extras);
                            break;
                        case 4:
                            handleProgramNotification(getApplicationContext(), extras);
                            break;

                    }

                    Intent refresh = new Intent(StampoActivity.UPDATE_BADGE_COUNT_ACTION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refresh);
                }
            }
        }
        } finally {
            // In finally so completeWakefulIntent runs on every path, including when parsing or a
            // handler throws.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private boolean isScreenOn2() {
        // From API 21 on this returns true without checking, so the popup path is never taken on
        // those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);

            return powerMgr.isScreenOn();
        }
    }

    private void handlePlaceNotification(Context context, Bundle extras) {
        String title = "";
        String message = "";
        // A missing place_id leaves id at 0, and a missing title or message leaves an empty
        // string.
        long id = 0;

        if (extras.containsKey("place_id")) {
            id = Long.parseLong(extras.getString("place_id"));
        }
        if (extras.containsKey("delta")) {
            int badgeCountDelta = Integer.parseInt(extras.getString("delta"));
        }
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("message")) {
            message = extras.getString("message");
        }

        List<Long> cardIds = new ArrayList<>();
        cardIds.add(id);
        // The sync task starts before the login check, so it runs even when no notification is
        // shown.
        SurveyBatchTask task =
                new SurveyBatchTask(context, cardIds, null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Intent placeDetailIntent = new Intent(context, PlaceDetailActivity.class);
        placeDetailIntent.putExtra("id", id);
        placeDetailIntent.putExtra("referer", 2);
        placeDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The login status is stored as a string with a default of "0". For example, a status of 2
        // shows the notification, while 0 or 1 suppresses it.
        int loginStatus =
                Integer.parseInt(SettingsStore.getValue(context,
                                                               "login_status",
                                                               String.valueOf(0)));
        boolean showNotification =
                !(loginStatus == 0 || loginStatus == 1);

        if (showNotification) {
            showNotification(context, placeDetailIntent, title, message,
                                    "stamp_accumulated");
            boolean shouldShowPopup = !isScreenOn2();
            if (shouldShowPopup) {
                // Purpose 1 and referer 2 are fixed here, whereas the deal and program handlers
                // pass on the referer from the message.
                showPopup(1, title, message, id,
                                 2,
                                 "stamp_accumulated");
            }
        }
    }

    private void handleDealNotification(Context context, Bundle extras) {
        long id = 0L;
        int count = 0;
        String name = null;
        String vendorName = null;
        // Each numeric extra arrives as a string and is parsed only if present; a malformed number
        // throws NumberFormatException.
        int referer = 0;
        String title = null;
        String message = null;
        boolean silent = false;

        if (extras.containsKey("id")) {
            id = Long.parseLong(extras.getString("id"));
        }
        if (extras.containsKey("count")) {
            count = Integer.parseInt(extras.getString("count"));
        }
        if (extras.containsKey("name")) {
            name = extras.getString("name");
        }
        if (extras.containsKey("vendor_name")) {
            vendorName = extras.getString("vendor_name");
        }
        if (extras.containsKey("referer")) {
            referer = Integer.parseInt(extras.getString("referer"));
        }
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("message")) {
            message = extras.getString("message");
        }
        // A "sound" of 0 selects the quiet notification; a missing key keeps sound.
        if (extras.containsKey("sound")) {
            silent = Integer.parseInt(extras.getString("sound")) == 0;
        }

        // A missing title falls back to the app name.
        if (title == null) {
            title = getString(R.string.stampo_app_name);
        }
        if (message == null) {
            // For example, count 1 with name "Latte" and vendor_name "Cafe" gives "Latte (Cafe)".
            // A count of 3 formats deal_notification_format with 3, and a missing count stays 0
            // and takes that same path.
            if (1 == count) {
                message = String.format("%s (%s)", extras.getString("name"), extras.getString(
                        "vendor_name"));
            } else {
                message = context.getString(R.string.deal_notification_format, count);
            }
        }

        List<Long> cardIds = new ArrayList<>();
        cardIds.add(id);
        SyncSurveysTask task =
                new SyncSurveysTask(context, cardIds, null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Intent programDetailIntent = new Intent(context, ProgramDetailActivity.class);
        programDetailIntent.putExtra("card_id", id);
        programDetailIntent.putExtra("referer", referer);
        // Only the deal path adds category 1 to the detail intent.
        programDetailIntent.putExtra("category", 1);
        programDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int loginStatus =
                Integer.parseInt(SettingsStore.getValue(context,
                                                               "login_status",
                                                               String.valueOf(0)));
        boolean showNotification =
                !(loginStatus == 0 || loginStatus == 1);

        if (showNotification) {
            // A silent message uses the quiet builder, which sets no sound, vibration or lights.
            if (silent) {
                showQuietNotification(context, programDetailIntent, title, message,
                                             "dashboard_deal");
            } else {
                showNotification(context, programDetailIntent, title, message,
                                        "dashboard_deal");
            }
            boolean shouldShowPopup = !isScreenOn2();
            if (shouldShowPopup) {
                showPopup(3, title, message, id, referer,
                                 "dashboard_deal");
            }
        }
    }

    private void handleProgramNotification(Context context, Bundle extras) {
        long id = 0L;
        String title;
        String message;
        int referer;

        // All four keys are required. program_id sets this to true, and a missing title, message
        // or referer clears it; a missing program_id leaves it false. For example, a message
        // without referer starts no sync and shows nothing.
        boolean everythingFound = false;

        if (extras.containsKey("program_id")) {
            id = Long.parseLong(extras.getString("program_id"));
            everythingFound = true;
        }
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        } else {
            title = null;
            everythingFound = false;
        }
        if (extras.containsKey("message")) {
            message = extras.getString("message");
        } else {
            message = null;
            everythingFound = false;
        }
        if (extras.containsKey("referer")) {
            referer = Integer.parseInt(extras.getString("referer"));
        } else {
            referer = 0;
            everythingFound = false;
        }

        if (everythingFound) {
            List<Long> cardIds = new ArrayList<>();
            cardIds.add(id);
            SyncSurveysTask task =
                    new SyncSurveysTask(context, cardIds, null);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Intent programDetailIntent = new Intent(context, ProgramDetailActivity.class);
            programDetailIntent.putExtra("card_id", id);
            programDetailIntent.putExtra("referer", referer);
            programDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int loginStatus = Integer.parseInt(SettingsStore
                                                       .getValue(context,
                                                                        "login_status",
                                                                        String.valueOf(0)));
            boolean showNotification =
                    !((loginStatus == 0) || (loginStatus == 1));

            if (showNotification) {
                showNotification(context, programDetailIntent, title, message,
                                        "in_store_push_notification");
                boolean shouldShowPopup = !isScreenOn2();
                if (shouldShowPopup) {
                    showPopup(4, title, message, id, referer,
                                     "in_store_push_notification");
                }
            }
        }
    }

    /**
     * Used by all three handlers for the audible case.
     */
    private void showNotification(Context context, Intent programDetailIntent, String title,
                                  String message, String purpose) {
        PendingIntent contentIntent;

        // API 18 and 19 also get FLAG_ONE_SHOT. The request code comes from the purpose, so with
        // FLAG_UPDATE_CURRENT the latest extras replace only those of the same purpose.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            contentIntent = PendingIntent.getActivity(context, purpose.hashCode(),
                                                             programDetailIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT |
                                                                     PendingIntent
                                                                             .FLAG_ONE_SHOT);
        } else {
            contentIntent = PendingIntent.getActivity(context, purpose.hashCode(),
                                                             programDetailIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The lights blink cyan, 1000 ms on and 1000 ms off.
        builder
                .setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setVibrate(VibrationPatterns.patterns)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.CYAN, 1000, 1000)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(0)
                .setTicker(title)
                .setColor(getResources().getColor(R.color.tiffany_blue))
                .setAutoCancel(true);

        NotificationManagerCompat notificationBuilder =
                NotificationManagerCompat.from(context);

        // Tag = purpose with id 0, so a new notification of the same purpose replaces the previous
        // one, while different purposes coexist.
        notificationBuilder.notify(purpose, 0, builder.build());
    }

    /**
     * Uses the same request code and tag scheme as showNotification, so a quiet deal notification
     * and a loud one replace each other. BigTextStyle lets a long message expand.
     */
    private void showQuietNotification(Context context, Intent programDetailIntent, String title,
                                       String message, String purpose) {
        PendingIntent contentIntent;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            contentIntent = PendingIntent.getActivity(context, purpose.hashCode(),
                                                             programDetailIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT |
                                                                     PendingIntent
                                                                             .FLAG_ONE_SHOT);
        } else {
            contentIntent = PendingIntent.getActivity(context, purpose.hashCode(),
                                                             programDetailIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle((new NotificationCompat.BigTextStyle()).bigText(message))
                .setPriority(0)
                .setTicker(title)
                .setColor(getResources().getColor(R.color.tiffany_blue))
                .setAutoCancel(true);

        NotificationManagerCompat notificationBuilder =
                NotificationManagerCompat.from(context);

        notificationBuilder.notify(purpose, 0, builder.build());
    }

    private void showPopup(final int purpose, final String title, final String message,
                           final long id, final int referer, final String tag) {
        // Only API 19 and lower; later releases get no popup here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent popup = new Intent(GCMIntentService.this, PopupNotificationActivity.class);
                    // NEW_TASK is required to start an activity from a service context, and
                    // SINGLE_TOP reuses a popup that is already on top.
                    popup.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The popup receives the purpose number, the id, the referer, the texts and
                    // the notification tag.
                    popup.putExtra("purpose", purpose);
                    popup.putExtra("id", id);
                    popup.putExtra("referer", referer);

                    popup.putExtra("title", title);
                    popup.putExtra("message", message);
                    popup.putExtra("tag", tag);

                    GCMIntentService.this.startActivity(popup);
                }
            });
        }
    }
}
