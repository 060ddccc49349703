/*
 * Gathers up to 100 stored activity rows on a background thread, wraps them in one JSON body with
 * language, a playback flag and the current time, and uploads it through
 * StampoServer.sendProgramOfflineActivities. doInBackground first reloads the session code from
 * SettingsStore if the shared server instance has none, then calls buildActivitiesJson, which also
 * records the last row's occurred_at and whether rows were left over. onPostExecute hands those
 * fields, plus the server reply or a ServerException, to the UploadListener.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUploadTask extends AsyncTask<Void, Void, Exception> {

    private final static String TAG = ActivityUploadTask.class.getSimpleName();

    /**
     * Held weakly, so the task does not keep the Context reachable; each use calls get() again.
     */
    private WeakReference<Context> contextRef;
    private UploadListener listener;
    /**
     * Server reply from doInBackground; stays null when nothing was sent, the body could not be
     * built or the server returned null.
     */
    private JSONObject result = null;
    private boolean hasMoreActivities = false;
    /**
     * occurred_at of the last row put into the request, as read from column b; stays 0 when no row
     * was read.
     */
    private long lastOccurredAt = 0;

    public interface UploadListener {
        void onActivitiesLoaded(JSONObject result, long occurredAt, boolean hasMoreActivities);
        void onError2(long occurredAt, Exception e);
    }

    public ActivityUploadTask(Context context, UploadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception result = null;
        try {
            StampoServer stampoServer = StampoServer.getInstance(contextRef.get());
            // Only a missing session code is reloaded, from the session_code setting; one already
            // held by the server instance is kept.
            if (stampoServer.getSessionCode() == null) {
                stampoServer.setSessionCode(SettingsStore.getValue(contextRef.get(), "session_code", (String)null));
            }

            String activitiesJson = buildActivitiesJson();
            // A null body means no rows or a failed build; no request is made and the listener
            // later gets onActivitiesLoaded with a null result.
            if (activitiesJson != null) {
                JSONObject json = stampoServer.sendProgramOfflineActivities(activitiesJson);
                if (json != null) this.result = json;
            }
        } catch (StampoServer.ServerException e) {
            result = e;
        }
        // Only ServerException is caught and returned; whether it is null decides which listener
        // method deliverResult calls.
        return result;
    }

    protected void onPostExecute(Exception e) {
        this.deliverResult(e);
    }

    /**
     * lastOccurredAt goes to both callbacks; with no listener set the outcome is dropped.
     */
    protected void deliverResult(Exception e) {
        super.onPostExecute(e);
        if (this.listener != null) {
            if (e != null) {
                this.listener.onError2(lastOccurredAt, e);
            } else {
                this.listener.onActivitiesLoaded(result, lastOccurredAt, hasMoreActivities);
            }
        }
    }

    private String buildActivitiesJson() {
        Cursor c = null;
        String json = null;

        try {
            // Cap per request: 250 queued rows give 100 activities now and hasMoreActivities true.
            final int maxRows = 100;
            final int maxRowsToUpload=maxRows;
            // Any exception from the query or the JSON building is swallowed by the catch below
            // and leaves json null.
            c = StampoQueries.queryOrderedRows(contextRef.get());

            if(c.moveToFirst()) {
                int numRows = c.getCount();
                int rowCount = 0;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lang", AppUtil.getLanguage2());
                jsonObject.put("playback", String.valueOf(true));
                // current_time is sent as a string of seconds with a fraction, e.g. 1500 ms
                // becomes "1.5".
                double double_current_timestamp = ((double)System.currentTimeMillis())/1000;
                jsonObject.put("current_time", String.valueOf(double_current_timestamp));

                JSONArray jsonArray = new JSONArray();
                // step through the activities row by row
                do {
                    int program_id = c.getInt(c.getColumnIndexOrThrow("c"));
                    int event = c.getInt(c.getColumnIndexOrThrow("a"));
                    long occurred_at = c.getLong(c.getColumnIndexOrThrow("b"));
                    String latitude = c.getString(c.getColumnIndexOrThrow("d"));
                    String longitude = c.getString(c.getColumnIndexOrThrow("e"));
                    String ssid = c.getString(c.getColumnIndexOrThrow("g"));
                    String bssid = c.getString(c.getColumnIndexOrThrow("h"));
                    int referer = c.getInt(c.getColumnIndexOrThrow("f"));
                    int rank_index = c.getInt(c.getColumnIndexOrThrow("i"));

                    // Overwritten per row, so after the loop it holds the value of the last row
                    // sent, in the cursor's order.
                    lastOccurredAt = occurred_at;

                    JSONObject obj = new JSONObject();
                    obj.put("event", event);

                    double double_occurred_at_timestamp = ((double)occurred_at)/1000;

                    obj.put("occurred_at", double_occurred_at_timestamp);
                    obj.put("program_id", program_id);

                    // An empty string or a null value leaves the key out.
                    if (latitude != null && !latitude.isEmpty()) {
                        obj.put("latitude", latitude);
                    }

                    if (longitude != null && !longitude.isEmpty()) {
                        obj.put("longitude", longitude);
                    }

                    // Only event 3 carries ssid and bssid, and rank_index only when it is not
                    // negative.
                    if (event == 3) {
                        obj.put("ssid", ssid);
                        obj.put("bssid", bssid);

                        if(rank_index > -1) {
                            obj.put("rank_index", rank_index);
                        }
                    }

                    // A referer below 0 leaves the key out.
                    if (referer > -1) {
                        obj.put("referer", referer);
                    }

                    jsonArray.put(obj);
                    rowCount++;
                } while (c.moveToNext() && rowCount < maxRowsToUpload);

                jsonObject.put("activities", jsonArray);

                // Compares the full cursor count with the cap, so it is true only when rows beyond
                // the first 100 were not sent.
                this.hasMoreActivities = numRows > maxRows;
                if (this.hasMoreActivities) {

                }

                json = jsonObject.toString();
            }
        } catch (Exception ignored) {
        } finally {
            // Closed on every path, including when the build threw and json stays null.
            if (c != null) c.close();
        }
        return json;
    }
}
