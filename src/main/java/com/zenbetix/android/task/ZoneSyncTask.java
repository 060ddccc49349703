/*
 * Reports zone activity to the server and keeps a local log of reports that did not go through.
 * Each constructor fixes a mode: 1 or 2 for entering or leaving a WifiAp zone, 6 for a location
 * report tied to a zone or to model, MAC, uuid, major and minor values, and 7 for those device
 * values without a location. doInBackground turns every queued log row plus the current event into
 * one "activities" array and sends it with sendZoneOfflineActivities; in mode 7 it also stores the
 * place and program from the response. onPostExecute then removes logs through deleteLogsBefore
 * and notifies the listener. For any failure other than a 4xx code, it instead stores the current
 * event as a new log row for a later run.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.AppUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneSyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = ZoneSyncTask.class.getSimpleName();
    private Context context;
    /**
     * Stays 0 until a constructor sets it. The value decides which fields are sent and which
     * listener is called, and it is also sent as the current event's "event" value.
     */
    private byte mode = 0;
    private WifiAp zone = null;
    private String ssid = null;
    private String bssid = null;
    private String modelName = null;
    private String macAddress = null;
    private String uuid = null;
    /**
     * -1 means not set. Every check requires major and minor to be zero or more before they are
     * sent or logged.
     */
    private int major = -1;
    private int minor = -1;
    private Location location = null;
    /**
     * Set at construction. It is used both as the current event's "occurred_at" and as the time of
     * the log row stored after a failed send.
     */
    private long startTime = -1;
    /**
     * Holds the "d" value of the last row read, in the query's "d" order. It stays -1 when no rows
     * are queued, and onPostExecute passes it to deleteLogsBefore.
     */
    private long lastEventTime = -1;
    /**
     * message and placeId are filled only in mode 7, from the response, and handed to
     * ResultListener.onSuccess. They stay null and -1 when the response lacks them.
     */
    private String message = null;
    private long placeId = -1;

    private ZoneStateListener entryListener = null;
    private LocationListener locationListener = null;
    private ResultListener lowTouchListener = null;

    /**
     * Mode 6 for a WifiAp zone. zone must not be null, since its ssid and bssid are read here.
     * location may be null, in which case no coordinates are sent.
     */
    public ZoneSyncTask(Context context,
                        Location location,
                        WifiAp zone,
                        LocationListener listener) {
        this.context = context;
        this.location = location;
        mode = 6;
        startTime = System.currentTimeMillis();
        this.zone = zone;
        ssid = zone.getSsid();
        bssid = zone.getBssid();
        locationListener = listener;
    }
    
    /**
     * Mode 6 without a zone: ssid and bssid stay null, so only the device fields and the location
     * decide what is sent.
     */
    public ZoneSyncTask(Context context, Location location, 
            String modelName, String macAddress, String uuid, int major, int minor, LocationListener listener) {
        this.context = context;
        this.location = location;
        mode = 6;
        startTime = System.currentTimeMillis();
        this.modelName = modelName;
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        locationListener = listener;
    }
    
    /**
     * constructor for zone entry and zone exit
     */
    public ZoneSyncTask(Context context,
                        WifiAp zone,
                        boolean entered,
                        ZoneStateListener entryListener) {
        this.context = context;
        this.zone = zone;
        ssid = zone.getSsid();
        bssid = zone.getBssid();
        startTime = System.currentTimeMillis();
        if (entered) {
            mode = 1;
        } else {
            mode = 2;
        }
        this.entryListener = entryListener;
    }

    
    /**
     * Mode 7 takes no location, so only the model, MAC, uuid, major and minor values are sent. The
     * response may carry a place and a program to store.
     */
    public ZoneSyncTask(Context context, String modelName, String macAddress,
            String uuid, int major, int minor, ResultListener listener) {
            this.context = context;
            this.modelName = modelName;
            this.macAddress = macAddress;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            startTime = System.currentTimeMillis();
            mode = 7;
            lowTouchListener = listener;
    }

    /**
     * Works in three stages: read and convert the queued rows, append the current event and send,
     * then, in mode 7, apply the response locally. A JSONException in the first stage is
     * swallowed; errors in the later stages are returned.
     */
    @Override
    protected Exception doInBackground(Void... params) {
        StampoServer server = StampoServer.getInstance(context);
        JSONObject jsonParameter = new JSONObject();
        JSONArray activities = new JSONArray();
        JSONObject accessLog = new JSONObject();
        Cursor cursor = null;
        try {
            // columns: event, ssid, bssid, uuid, major, minor, model name, mac address,
            // latitude, longitude, accuracy, created at
            cursor = context.getContentResolver().query(
                    StampoProvider.contentUri("dd"),
                    new String[] {
                            "a", "b", "c", "j", "k", "l",
                            "h", "i", "e", "f", "g", "d" },
                    null, null, "d");
            // When the cursor is null or empty, the array ends up holding only the current event.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    accessLog = new JSONObject();
                    //for log
                    int event = cursor.getInt(cursor.getColumnIndexOrThrow("a"));
                    long occurredAt = cursor.getLong(cursor.getColumnIndexOrThrow("d"));
                    lastEventTime = occurredAt;

                    accessLog.put("event", String.valueOf(event));
                    // Milliseconds are sent as seconds in a string, so 1500 becomes "1.5".
                    accessLog.put("occurred_at", String.valueOf(occurredAt / 1000.0));
                    // Queued entry and exit rows always carry their own ssid and bssid, but the
                    // analytics pair uses this task's bssid, not the row's.
                    if (event == 1 || event == 2) {
                        if (event == 1) {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_entry", "bssid", bssid);
                        } else {
                            AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_exit", "bssid", bssid);
                        }
                        accessLog.put("ssid", cursor.getString(cursor.getColumnIndexOrThrow("b")));
                        accessLog.put("bssid", cursor.getString(cursor.getColumnIndexOrThrow("c")));
                    } else {
                        // For other queued rows, which columns are copied depends on this task's
                        // mode and non-null fields, not on what the row holds. In modes 1 and 2,
                        // such rows send only event and occurred_at.
                        if (mode == 6) {
                            if (ssid != null && bssid != null) {
                                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "bssid", bssid);
                                accessLog.put("ssid", cursor.getString(cursor.getColumnIndexOrThrow("b")));
                                accessLog.put("bssid", cursor.getString(cursor.getColumnIndexOrThrow("c")));
                            }
                            if (modelName != null && macAddress != null) {
                                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "mac_address", macAddress);
                                accessLog.put("model_name",
                                        cursor.getString(cursor.getColumnIndexOrThrow("h")));
                                accessLog.put("mac_address",
                                        cursor.getString(cursor.getColumnIndexOrThrow("i")));
                            }
                            if (uuid != null && major >= 0 && minor >= 0) {
                                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_location", "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
                                accessLog.put("uuid", cursor.getString(cursor.getColumnIndexOrThrow("j")));
                                accessLog.put("major",
                                        cursor.getString(cursor.getColumnIndexOrThrow("k")));
                                accessLog.put("minor",
                                        cursor.getString(cursor.getColumnIndexOrThrow("l")));
                            }
                            // Coordinates are copied from the row only when this task has a
                            // location, and the columns are read as strings.
                            if (location != null) {
                                accessLog.put("latitude",
                                        cursor.getString(cursor.getColumnIndexOrThrow("e")));
                                accessLog.put("longitude",
                                        cursor.getString(cursor.getColumnIndexOrThrow("f")));
                                accessLog.put("accuracy",
                                        cursor.getString(cursor.getColumnIndexOrThrow("g")));
                            }
                        } else if (mode == 7) {
                            if (modelName != null && macAddress != null) {
                                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_low_touch", "mac_address", macAddress);
                                accessLog.put("model_name",
                                        cursor.getString(cursor.getColumnIndexOrThrow("h")));
                                accessLog.put("mac_address",
                                        cursor.getString(cursor.getColumnIndexOrThrow("i")));
                            }
                            // Like mode 6, mode 7 accepts major and minor of zero or more.
                            if (uuid != null && major >= 0 && minor >= 0) {
                                AnalyticsTracker.getInstance().logEventWithPairs("zone_playback_low_touch", "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
                                accessLog.put("uuid", cursor.getString(cursor.getColumnIndexOrThrow("j")));
                                accessLog.put("major",
                                        cursor.getString(cursor.getColumnIndexOrThrow("k")));
                                accessLog.put("minor",
                                        cursor.getString(cursor.getColumnIndexOrThrow("l")));
                            }
                        }
                    }
                    activities.put(accessLog);
                } while (cursor.moveToNext());
            }

        } catch (JSONException e) {
            // the current event is still sent
        } finally {
            if (cursor != null)
                cursor.close();
        }

        //current event log
        try {
            accessLog = new JSONObject();
            // The current event is added last, with the mode as its event number.
            accessLog.put("event", String.valueOf(mode));
            accessLog.put("occurred_at", String.valueOf(startTime / 1000.0));

            if (mode == 1) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_entry", "bssid", bssid);
                accessLog.put("ssid", ssid);
                accessLog.put("bssid", bssid);
            } else if (mode == 2) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_exit", "bssid", bssid);
                accessLog.put("ssid", ssid);
                accessLog.put("bssid", bssid);
            } else if (mode == 6) {
                    // In mode 6 any combination of the zone, device and location groups can be
                    // sent together. Each group is added only when all of its values are present.
                    AnalyticsTracker.getInstance().logEvent("zone_location");
                    if (ssid != null && bssid != null) {
                        accessLog.put("ssid", ssid);
                        accessLog.put("bssid", bssid);
                    }
                    if (modelName != null && macAddress != null) {
                        accessLog.put("model_name", modelName);
                        accessLog.put("mac_address", macAddress);
                    }
                    if (uuid != null && major >= 0 && minor >= 0) {
                        accessLog.put("uuid", uuid);
                        // Unlike queued rows, the current event sends major, minor and the
                        // coordinates as numbers.
                        accessLog.put("major", major);
                        accessLog.put("minor", minor);
                    }
                    if (location != null) {
                        accessLog.put("latitude", location.getLatitude());
                        accessLog.put("longitude", location.getLongitude());
                        accessLog.put("accuracy", location.getAccuracy());
                    }
            } else if (mode == 7) {
                if (modelName != null && macAddress != null) {
                    AnalyticsTracker.getInstance().logEventWithPairs("zone_low_touch", "model_name", modelName, "mac_address", macAddress);
                    accessLog.put("model_name", modelName);
                    accessLog.put("mac_address", macAddress);
                }
                if (uuid != null && major >= 0 && minor >= 0) {
                    AnalyticsTracker.getInstance().logEventWithPairs("zone_low_touch", "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
                    accessLog.put("uuid", uuid);
                    accessLog.put("major", major);
                    accessLog.put("minor", minor);
                }
            }
            activities.put(accessLog);

            // current_time is the send time in seconds, while each activity keeps its own
            // occurred_at.
            jsonParameter.put("current_time",
                    System.currentTimeMillis() / 1000.0);
            jsonParameter.put("lang", AppUtil.getLanguage2());
            jsonParameter.put("activities", activities);

            // A ServerException from this call ends the task with that exception and skips the
            // mode 7 handling.
            JSONObject response = server.sendZoneOfflineActivities(jsonParameter.toString());
            // Only mode 7 reads the response; in the other modes it is ignored.
            if (mode == 7 && response != null) {
                long stampId = 0;
                JSONObject jsonPlace = null;
                JSONObject jsonProgram = null;
                if (response.has("stamp_id") && !response.isNull("stamp_id")) {
                    response.getLong("stamp_id");
                }
                if (response.has("message")) {
                    message = response.getString("message");
                }
                if (response.has("place")) {
                    jsonPlace = response.getJSONObject("place");
                }
                if (response.has("program")) {
                    jsonProgram = response.getJSONObject("program");
                }

                if (jsonPlace != null) {
                    placeId = jsonPlace.getLong("id");
                    // programs and deals are removed so that addPlace receives the place without
                    // those nested lists.
                    if (jsonPlace.has("programs")) {
                        jsonPlace.remove("programs");
                    }
                    if (jsonPlace.has("deals")) {
                        jsonPlace.remove("deals");
                    }
                }
                if (jsonProgram != null) {
                    // stampId stays 0 when there is no program, which skips the deletes below.
                    stampId = jsonProgram.getLong("id");
                }

                ContentResolver contentResolver = context
                        .getContentResolver();
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // Rows whose a equals the program id are deleted from the "f", "c", "d" and "m"
                // URIs before loadCard writes the program. All of these go in the same batch, and
                // the deletes come first in the list.
                if (stampId != 0) {
                    String[] whereParameters = { String.valueOf(stampId) };
                    operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("f"))
                            .withSelection("a=?",
                                    whereParameters).build());
                    operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("c"))
                            .withSelection("a=?",
                                    whereParameters).build());
                    operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("d"))
                            .withSelection("a=?",
                                    whereParameters).build());
                    operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("m"))
                            .withSelection("a=?",
                                    whereParameters).build());
                }
                if (jsonPlace != null) {
                    OperationBuilder.addPlace(context, operations, jsonPlace);
                }
                if (jsonProgram != null) {
                    OperationBuilder.loadCard(context, operations, jsonProgram);
                }
                if (operations != null && operations.size() > 0) {
                    try {
                        // A failed batch is only printed. The task still returns null, and
                        // onPostExecute treats the send as a success.
                        contentResolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            return e;
        } catch (StampoServer.ServerException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        // On success, the log removal is added to the same batch as any offer change. The batch is
        // applied only after the listener has been called.
        if (e == null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            OperationBuilder.deleteLogsBefore(operations, lastEventTime);
            // Modes 1 and 2 always have a zone, since their constructor reads it.
            if (mode == 1) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_entry_success", "bssid", zone.getBssid());
                OperationBuilder.setOfferEnabled(operations, true, zone);
                if (entryListener != null) {
                    entryListener.onEntered(zone);
                }
            } else if (mode == 2) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_exit_success", "bssid", zone.getBssid());
                OperationBuilder.setOfferEnabled(operations, false, zone);
                if (entryListener != null) {
                    entryListener.onExited(zone);
                }
            } else if (mode == 6) {
                AnalyticsTracker.getInstance().logEvent("zone_location_success");
                if (locationListener != null) {
                    locationListener.onLocationSaved();
                }
            } else if (mode == 7) {
                AnalyticsTracker.getInstance().logEventWithPairs("zone_low_touch_success", "bssid", bssid);
                if (lowTouchListener != null) {
                    lowTouchListener.onSuccess(placeId, message);
                }
            }

            // Errors from applying the batch are ignored, so the listener result stands even if
            // the local log is left as it was.
            try {
                context
                        .getContentResolver()
                        .applyBatch("com.zenbetix.android.stampoprovider", operations);
            } catch (RemoteException e1) {
            } catch (OperationApplicationException e1) {
            }
        } else {
            // code stays 0 for a JSONException. Since 0 / 100 is 0, it is retried like a server
            // error such as 503. A 404 gives 4 and is dropped without any listener call or stored
            // row.
            int code = 0;
            if (e instanceof StampoServer.ServerException) {
                code = ((StampoServer.ServerException) e).getCode();
            }
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            if (code / 100 == 4) {
                // don't retry for client error
            } else {
                // A failed entry still tells the listener onExited, enables the offer, and queues
                // an entry row stamped with startTime for the next run.
                if (mode == 1) {
                    if (entryListener != null) {
                        entryListener.onExited(zone);
                    }
                    AnalyticsTracker.getInstance().logEventWithPairs("zone_entry_failure", "bssid", zone.getBssid(), "status", String.valueOf(code));
                    OperationBuilder.setOfferEnabled(operations, true, zone);
                    OperationBuilder.addLogEntry(operations,
                            1,
                            ssid, bssid, startTime);
                } else if (mode == 2) {
                    if (entryListener != null) {
                        entryListener.onExited(zone);
                    }
                    AnalyticsTracker.getInstance().logEventWithPairs("zone_exit_failure", "bssid", zone.getBssid(), "status", String.valueOf(code));
                    OperationBuilder.setOfferEnabled(operations, false, zone);
                    OperationBuilder.addLogEntry(operations,
                            2,
                            ssid, bssid, startTime);
                } else if (mode == 6) {
                    if (locationListener != null) {
                        locationListener.onLocationFailed();
                    }
                    // Only one location log row is queued, chosen in this order: zone, then uuid
                    // with major and minor, then model and MAC. If none of these are set, the
                    // batch is empty.
                    if (ssid != null && bssid != null) {
                    	AnalyticsTracker.getInstance().logEventWithPairs("zone_location_failure", "status", String.valueOf(code), "bssid", bssid);
                    	OperationBuilder.addLocationLog(operations, ssid, bssid, location);
                    } else if (uuid != null && major >= 0 && minor >= 0) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_location_failure", "status", String.valueOf(code), "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
                    	OperationBuilder.addDetailedLocationLog(operations, modelName, macAddress, uuid, String.valueOf(major), String.valueOf(minor), location);
                    } else if (modelName != null && macAddress != null) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_location_failure", "status", String.valueOf(code), "mac_address", macAddress);
                    	OperationBuilder.addLocationLogBasic(operations, modelName, macAddress, location);
                    } 
                } else if (mode == 7) {
                    if (lowTouchListener != null) {
                        lowTouchListener.onError(e);
                    }
                    // Mode 7 queues a uuid row in preference to a model and MAC row, and queues
                    // nothing when neither set is complete.
                    if (uuid != null && major >= 0 && minor >= 0) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_low_touch_failure", "status", String.valueOf(code), "uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
                        OperationBuilder.addTextLog(operations, modelName, macAddress, uuid, String.valueOf(major), String.valueOf(minor));
                    } else if (modelName != null && macAddress != null) {
                        AnalyticsTracker.getInstance().logEventWithPairs("zone_low_touch_failure", "status", String.valueOf(code), "mac_address", macAddress);
                        OperationBuilder.addSimpleLog(operations, modelName, macAddress);
                    }
                }
                try {
                    context
                            .getContentResolver()
                            .applyBatch("com.zenbetix.android.stampoprovider", operations);
                } catch (RemoteException exception) {
                } catch (OperationApplicationException exception) {
                }
            }
        }
    }

    /**
     * onEntered is called only after a successful entry. onExited is called after a successful
     * exit and after any non-4xx failure in modes 1 and 2.
     */
    public static interface ZoneStateListener {

        public void onEntered(WifiAp zone);

        public void onExited(WifiAp zone);

    }

    /**
     * Used only in mode 6: onLocationSaved on success, onLocationFailed on a non-4xx failure, and
     * neither on a 4xx code.
     */
    public static interface LocationListener {

        public void onLocationSaved();

        public void onLocationFailed();

    }

    /**
     * Used in mode 7. onSuccess gets the place id and message read from the response, and onError
     * gets the exception on a non-4xx failure; a 4xx code calls neither.
     */
    public static interface ResultListener {

        public void onSuccess(long placeId, String message);

        public void onError(Exception e);

    }
}
