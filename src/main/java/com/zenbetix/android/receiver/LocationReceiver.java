/*
 * Handles each fused-location broadcast by taking a current location and passing it to background
 * work. The location comes from the intent's LocationResult, or from the one LocationHelper saved
 * earlier. It goes to LocationUploadTask2 and to NearbyCardTask, both on the shared thread pool,
 * and a local badge-count broadcast is sent to StampoActivity. NearbyCardTask scans provider rows
 * under "u" in the background and picks the first row whose radius contains the location. It
 * refreshes that card from StampoServer into the provider, deletes the matched row, and then posts
 * a notification on the main thread that opens ProgramDetailActivity. The task reaches the
 * receiver's context only through a weak reference.
 */
package com.zenbetix.android.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.VibrationPatterns;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.task.LocationUploadTask2;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Location location;

        // When LocationResult.hasResult does not accept the intent, the previously saved location is used
        // instead, so both tasks still run on every broadcast.
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            location = locationResult.getLastLocation();

            // A fresh fix is saved here so that a later broadcast without a result can fall back
            // to it.
            LocationHelper.saveLastLocation(context, location, true);
        } else {
            location = LocationHelper.getLastLocation(context);
        }

        // Both tasks use THREAD_POOL_EXECUTOR, so they run in parallel instead of queuing one
        // behind the other on AsyncTask's default serial executor.
        new LocationUploadTask2(context, location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new NearbyCardTask(context, location.getLatitude(), location.getLongitude())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Sent as soon as the tasks are started, so the badge update does not wait for their
        // results.
        Intent refresh = new Intent(StampoActivity.UPDATE_BADGE_COUNT_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(refresh);
    }

    /**
     * The CardInfo result is null when no row matches or the context is gone, and showNotification
     * then posts nothing.
     */
    private static class NearbyCardTask extends AsyncTask<Void, Void, NearbyCardTask.CardInfo> {
        private final WeakReference<Context> contextRef;
        private final double latitude;
        private final double longitude;

        public NearbyCardTask(Context context, double latitude, double longitude) {
            // Held weakly so the pending task does not keep the receiver's context alive; it is
            // read again where needed.
            this.contextRef = new WeakReference<>(context);

            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected CardInfo doInBackground(Void... params) {
            return queryNearbyCard(params);
        }

        /**
         * Runs on the worker thread, including the server request and the provider writes, and
         * returns the first in-range card or null.
         */
        protected CardInfo queryNearbyCard(Void... params) {
            Cursor query = null;

            CardInfo info = null;

            // If the context has been collected, the scan is skipped and null is returned.
            Context context = contextRef.get();
            if (context != null) {
                try {
                    String[] projection = new String[]{
                            "a",
                            "b",
                            "c",
                            "d",
                            "e",
                            "f",
                            "h"
                    };

                    // Keeps rows whose column i is null or greater than the current time in whole
                    // seconds. For example, at 1000500 ms the argument is "1000", so a row with i
                    // = 999 is dropped and one with i = 1001 is kept.
                    String selection = "i IS NULL OR ? < i";
                    String[] arguments = new String[]{
                            Long.toString(System.currentTimeMillis() / 1000)
                    };

                    query = context.getContentResolver()
                                     .query(StampoProvider.contentUri("u"),
                                                   projection, selection, arguments, null);

                    // distanceBetween writes the distance in meters to element 0, and with three
                    // slots it also stores the initial and final bearings; only element 0 is read.
                    float[] distanceResults = new float[3];

                    while (query != null && query.moveToNext()) {
                        double targetLatitude = query.getDouble(query.getColumnIndexOrThrow("b"));
                        double targetLongitude = query.getDouble(query.getColumnIndexOrThrow("c"));
                        Location.distanceBetween(latitude, longitude, targetLatitude, targetLongitude,
                                                        distanceResults);

                        int targetRadius = query.getInt(query.getColumnIndexOrThrow("d"));
                        // The radius in column d is compared directly with the distance in meters.
                        // For example, a card 80 m away with radius 100 matches, but one exactly
                        // 100 m away does not, because the test is strict.
                        if (distanceResults[0] < targetRadius) {
                            info = new CardInfo();

                            info.cardId = query.getLong(query.getColumnIndexOrThrow("e"));
                            info.title = query.getString(query.getColumnIndexOrThrow("f"));
                            info.message = query.getString(query.getColumnIndexOrThrow("h"));

                            // A failure in the server fetch or in the batch is printed and
                            // swallowed, so the row deletion and the notification still go ahead
                            // with the values read from the cursor.
                            try {
                                JSONObject server = StampoServer.getInstance().getProgramById(info.cardId);
                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                // loadCard fills the list from the server JSON, and applyBatch
                                // then writes all of it under that authority in one call.
                                OperationBuilder.loadCard(context, operations, server);
                                context.getContentResolver()
                                        .applyBatch("com.zenbetix.android.stampoprovider", operations);
                            } catch (StampoServer.ServerException |
                                             JSONException |
                                             RemoteException |
                                             OperationApplicationException ignored) {
                                ignored.printStackTrace();
                            }
                            // Deletes the matched row by its column a value, so the next
                            // broadcast's query does not return it again.
                            context.getContentResolver()
                                    .delete(StampoProvider.contentUri("u"),
                                            "a = ?",
                                            new String[]{query.getString(
                                                    query.getColumnIndexOrThrow("a"))});
                            // Only the first matching row in cursor order is used.
                            break;
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when a column lookup or the
                    // delete throws.
                    if (query != null) query.close();
                }
            }

            return info;
        }

        /**
         * Runs on the main thread with the value doInBackground returned.
         */
        @Override
        protected void onPostExecute(CardInfo info) {
            showNotification(info);
        }

        protected void showNotification(CardInfo card) {
            // Nothing is posted when no card matched or the context has been collected.
            if (card != null && contextRef.get() != null) {
                String title = contextRef.get().getString(R.string.stampo_app_name);

                Intent detailIntent = new Intent(contextRef.get(), ProgramDetailActivity.class);
                detailIntent.putExtra("card_id", card.cardId);
                detailIntent.putExtra("referer", 3);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // For example, title "Cafe" and message "2 stamps" give "Cafe (2 stamps)".
                String message = String.format("%s (%s)", card.title, card.message);

                Bitmap largeIcon = BitmapFactory.decodeResource(contextRef.get().getResources(),
                                                                       R.mipmap.ic_launcher);
                PendingIntent contentIntent;
                // On API 18 and 19 the PendingIntent is also one-shot. The request code is always
                // 0, so with FLAG_UPDATE_CURRENT each new notification's card id replaces the
                // previous extras.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    contentIntent = PendingIntent.getActivity(contextRef.get(), 0, detailIntent,
                                                                     PendingIntent.FLAG_UPDATE_CURRENT |
                                                                             PendingIntent.FLAG_ONE_SHOT);
                } else {
                    contentIntent = PendingIntent.getActivity(contextRef.get(), 0, detailIntent,
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(contextRef.get())
                                                  .setContentTitle(title)
                                                  .setContentText(message)
                                                  .setSmallIcon(R.drawable.ic_notification)
                                                  .setLargeIcon(largeIcon)
                                                  .setContentIntent(contentIntent)
                                                  .setTicker(title)
                                                  .setPriority(0)
                                                  .setAutoCancel(true)
                                                  .setVibrate(VibrationPatterns.patterns)
                                                  .setSound(RingtoneManager
                                                             .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // The fixed id 1 means a newer nearby-card notification replaces the previous one
                // instead of stacking.
                NotificationManagerCompat.from(contextRef.get()).notify(1, builder.build());
            }
        }

        /**
         * Plain holder that carries the matched row's values from doInBackground to onPostExecute.
         */
        private static class CardInfo {
            public long cardId;
            public String title;
            public String message;
        }
    }
}
