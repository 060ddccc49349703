/*
 * Uploads up to 100 stored zone events to StampoServer.sendZoneOfflineActivities on a background
 * thread, logging analytics per event code. When the server reply names a program or place, one
 * ContentProvider batch first deletes the program id's rows under four content URIs, then applies
 * operations added by OperationBuilder. The fields lastOccurredAt, message, placeId,
 * hasPlaybackEvents and hasOtherEvents are written in sendPlaybackEvents and read in
 * deliverResult, which onPostExecute calls to log success or failure and then call the
 * ZonePlaybackListener.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZonePlaybackTask extends AsyncTask<Void, Void, Exception> {

    private final static String TAG = ZonePlaybackTask.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private ZonePlaybackListener listener;
    /**
     * True once the cursor had at least one row; gates the zone_playback_success and
     * zone_playback_failure analytics in deliverResult.
     */
    private boolean hasPlaybackEvents = false;
    /**
     * Set when the 100-row cap was used up; passed to onSuccess.
     */
    private boolean hasOtherEvents;
    private long lastOccurredAt;
    /**
     * id of the place object in the server reply; stays 0 when no place came back.
     */
    private long placeId;
    /**
     * message string from the server reply; null when absent.
     */
    private String message;



    @Override
    protected Exception doInBackground(Void... params) {
        return sendPlaybackEvents(params);
    }

    @Override
    protected void onPostExecute(Exception e) {
        deliverResult(e);
    }
    public interface ZonePlaybackListener {
        void onSuccess(long lastOccurredAt, String message, long placeId, boolean hasOtherEvents);
        void onError(long lastOccurredAt, Exception e);
    }

    public ZonePlaybackTask(Context context, ZonePlaybackListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * params is not used. A ServerException, a JSONException, a provider batch failure or a
     * missing context comes back as the result.
     */
    protected Exception sendPlaybackEvents(Void... params) {
        Exception result = null;
        Cursor c = null;
        // Resolved once up front; a cleared reference ends the task with an IllegalStateException,
        // so onError gets lastOccurredAt 0.
        Context context = contextRef.get();
        if (context == null) {
            return new IllegalStateException("Context is no longer available");
        }

        try {
            StampoServer stampoServer = StampoServer.getInstance(context);
            // Rows are sorted by column d, the occurred_at value, ascending, so the last row read
            // has the latest time among those sent.
            c = context.getContentResolver().query(StampoProvider.contentUri("dd"), new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"}, null, null, "d");

            // step through the activities row by row
            if (c.moveToFirst()) {
                // there are at least some activities to report
                hasPlaybackEvents = true;
                // Logged once per run that has rows, before any request is made.
                AnalyticsTracker.getInstance().logEvent("zone_playback");
                // the total number of rows
                int numRows = c.getCount();

                int maxPlaybackEventsAllowed = 100;
                // Counts down from the cap; each activity uses one, and the loop ends at 0 or when
                // rows run out, e.g. 30 rows leave 70 and 100 or more leave 0.
                int rowCount = maxPlaybackEventsAllowed;

                JSONObject rootObj = new JSONObject();

                JSONArray activitiesArray = new JSONArray();

                do {
                    int event = c.getInt(c.getColumnIndexOrThrow("a"));
                    String ssid = c.getString(c.getColumnIndexOrThrow("b"));
                    String bssid = c.getString(c.getColumnIndexOrThrow("c"));
                    long occurred_at = c.getLong(c.getColumnIndexOrThrow("d"));
                    float latitude = c.getFloat(c.getColumnIndexOrThrow("e"));
                    float longitude = c.getFloat(c.getColumnIndexOrThrow("f"));
                    float accuracy = c.getFloat(c.getColumnIndexOrThrow("g"));
                    String model_name = c.getString(c.getColumnIndexOrThrow("h"));
                    String mac_address = c.getString(c.getColumnIndexOrThrow("i"));
                    String uuid = c.getString(c.getColumnIndexOrThrow("j"));
                    String major = c.getString(c.getColumnIndexOrThrow("k"));
                    String minor = c.getString(c.getColumnIndexOrThrow("l"));

                    lastOccurredAt = occurred_at;

                    JSONObject activity = new JSONObject();
                    // event goes out as a string here, while ActivityUploadTask sends it as a
                    // number.
                    activity.put("event", String.valueOf(event));

                    double double_occurred_at = ((double)occurred_at)/1000;
                    activity.put("occurred_at", double_occurred_at);

                    // Optional fields depend on the event code: 1 and 2 always add ssid and bssid,
                    // 6 adds each identifier group only when all its parts are non-null plus
                    // position and accuracy, 7 adds the model/mac and uuid/major/minor groups the
                    // same way; other codes send only event and occurred_at.
                    if (event == 1) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_entry", "bssid", bssid);

                        activity.put("ssid", ssid);
                        activity.put("bssid", bssid);
                    } else if (event == 2) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_exit", "bssid", bssid);

                        activity.put("ssid", ssid);
                        activity.put("bssid", bssid);
                    } else if (event == 6) {
                        if (ssid != null && bssid != null) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "bssid", bssid);

                            activity.put("ssid", ssid);
                            activity.put("bssid", bssid);
                        }

                        if (model_name != null && mac_address != null) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "mac_address", mac_address);

                            activity.put("model_name", model_name);
                            activity.put("mac_address", mac_address);
                        }

                        if (uuid != null && major != null && minor != null) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));

                            activity.put("uuid", uuid);
                            activity.put("major", major);
                            activity.put("minor", minor);
                        }

                        // Position and accuracy go in for event 6 even when every identifier group
                        // was skipped.
                        activity.put("latitude", latitude);
                        activity.put("longitude", longitude);
                        activity.put("accuracy", accuracy);
                    } else if (event == 7) {
                        if (model_name != null && mac_address != null) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_low_touch", "mac_address", mac_address);

                            activity.put("model_name", model_name);
                            activity.put("mac_address", mac_address);
                        }

                        if (uuid != null && major != null && minor != null) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_low_touch", "uuid", uuid, "major", major, "minor", minor);

                            activity.put("uuid", uuid);
                            activity.put("major", major);
                            activity.put("minor", minor);
                        }
                    }

                    activitiesArray.put(activity);
                    rowCount--;
                } while (c.moveToNext() && rowCount > 0);

                double double_timestamp = ((double)System.currentTimeMillis())/1000;
                rootObj.put("current_time", double_timestamp);
                rootObj.put("lang", AppUtil.getLanguage2());
                rootObj.put("activities", activitiesArray);

                // Reached only when 100 rows were added, e.g. 100 or 250 stored rows both set it,
                // while 99 rows leave rowCount at 1.
                if (rowCount == 0) {
                    hasOtherEvents = true;
                }

                JSONObject json = stampoServer.sendZoneOfflineActivities(rootObj.toString());

                // A null reply skips the local update and the task still reports success.
                if (json != null) {
                    long stamp_id = 0;
                    JSONObject place = null;
                    JSONObject program = null;

                    // Each key is optional; absent ones leave stamp_id 0, message null and place
                    // or program null.
                    if (json.has("stamp_id")) stamp_id = json.getLong("stamp_id");
                    if (json.has("message")) message = json.getString("message");
                    if (json.has("place"))   place = json.getJSONObject("place");
                    if (json.has("program")) program = json.getJSONObject("program");

                    if (place != null) {
                        // A place without id makes getLong throw a JSONException, which becomes
                        // the task's result.
                        placeId = place.getLong("id");
                        // programs and deals are dropped from place before it reaches
                        // OperationBuilder.addPlace.
                        if (place.has("programs")) place.remove("programs");
                        if (place.has("deals")) place.remove("deals");
                    }

                    long program_id = 0;
                    if (program != null) program_id = program.getLong("id");

                    ContentResolver cr = context.getContentResolver();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                    // Skipped when the reply has no program, which leaves program_id 0; otherwise
                    // rows whose column a equals the id are deleted under four URIs.
                    if (program_id != 0) {
                        ops.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("f"))
                                .withSelection("a=?", new String[] { String.valueOf(program_id) })
                                .build());
                        ops.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("c"))
                                .withSelection("a=?", new String[] { String.valueOf(program_id) })
                                .build());
                        ops.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("d"))
                                .withSelection("a=?", new String[] { String.valueOf(program_id) })
                                .build());
                        ops.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("m"))
                                .withSelection("a=?", new String[] { String.valueOf(program_id) })
                                .build());
                    }

                    if (place != null) {
                        OperationBuilder.addPlace(context, ops, place);
                    }
                    if (program != null) {
                        OperationBuilder.loadCard(context, ops, program);
                    }

                    // Batch failures are printed and reported to the listener as an error.
                    if (ops != null && ops.size() > 0) {
                        try {
                            // applyBatch runs operations in list order, so the deletes queued
                            // above run before OperationBuilder's operations.
                            cr.applyBatch("com.zenbetix.android.stampoprovider", ops);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            result = e;
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                            result = e;
                        }
                    }
                }
            } else {
                // No rows: no request and no analytics, and deliverResult calls onSuccess with
                // lastOccurredAt 0, message null, placeId 0 and hasOtherEvents false.
                hasPlaybackEvents = false;
            }
        } catch (StampoServer.ServerException e) {
            // Only these two types and the batch failures are returned; other runtime exceptions
            // leave doInBackground uncaught.
            result = e;
        } catch (JSONException e) {
            result = e;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    protected void deliverResult(Exception e) {
        super.onPostExecute(e);

        if (e != null) {
            // Stays 0 for anything but a ServerException, e.g. a JSONException logs status "0".
            int statusCode = 0;
            if (e instanceof StampoServer.ServerException) {
                statusCode = ((StampoServer.ServerException) e).getCode();
            }

            // Logged only when rows were read, so a cleared context or an empty table logs
            // nothing.
            if (hasPlaybackEvents) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_failure", "status", String.valueOf(statusCode));
            }

            listener.onError(lastOccurredAt, e);
        } else {
            if (hasPlaybackEvents) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_success", "hasOtherEvents", String.valueOf(hasOtherEvents));
            }

            // message and placeId come from the server reply, still null or 0 when the reply
            // lacked them.
            listener.onSuccess(lastOccurredAt, message, placeId, hasOtherEvents);
        }
    }
}
