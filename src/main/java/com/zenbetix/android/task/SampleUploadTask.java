/*
 * Sends sensor readings (magnetometer, accelerometer, rotation) to the server as one JSON payload,
 * merged with any payload left in local storage by an earlier failed upload. The background step
 * reads the stored payload, appends the new readings and sends everything. The main-thread step
 * reports through the Callback and then updates storage. After success it deletes the stored
 * payload; on server error codes -1 and -2 it keeps the combined payload for a retry; on other
 * server errors it deletes it. The sensor arrays are index-aligned, one entry per reading.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * asynchronous task to upload sensor samples to the server.
 */
public class SampleUploadTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = SampleUploadTask.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private Callback callback;
    /**
     * Holds the JSON array text from the first mm row, or null. A non-null value also tells
     * handleUploadResult that the stored payload was merged into this upload.
     */
    private String storedSamples = null;
    /**
     * The combined stored and new payload, passed to onError and re-stored for a retry; it stays
     * null if building the JSON failed first.
     */
    private String samplesJson;
    /**
     * Every per-reading array must have at least as many entries as magnetometer. Magnetometer and
     * accelerometer rows need three values and rotation rows four, or the loop throws.
     */
    private float[][] magnetometer;
    private int[] magnetometerAccuracy;
    private float[][] accelerometer;
    private int[] accelerometerAccuracy;
    private float[][] rotation;
    private int[] sensorCode;
    private boolean[] valid;
    private long[] timestamps;
    private JSONObject result;

    public SampleUploadTask(Context context,
                            float[][] magnetometer,
                            int[] magnetometerAccuracy,
                            float[][] accelerometer,
                            int[] accelerometerAccuracy,
                            float[][] rotation,
                            int[] sensorCode,
                            boolean[] valid,
                            long[] timestamps,
                            Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.magnetometer = magnetometer;
        this.magnetometerAccuracy = magnetometerAccuracy;
        this.accelerometer = accelerometer;
        this.accelerometerAccuracy = accelerometerAccuracy;
        this.rotation = rotation;
        this.sensorCode = sensorCode;
        this.valid = valid;
        this.timestamps = timestamps;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return uploadSamples(params);
    }

    @Override
    protected void onPostExecute(Exception error) {
        handleUploadResult(error);
    }

    protected Exception uploadSamples(Void... params) {
        StampoServer server = StampoServer.getInstance();

        // Only the first row's b column is read; a collected context skips the merge entirely.
        if (contextRef.get() != null) {
            Cursor cursor = null;
            try {
                cursor = contextRef.get().getContentResolver().query(
                        StampoProvider.contentUri("mm"), null, null, null, null);
                if (cursor.moveToFirst()) {
                    storedSamples = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Exception error = null;
        JSONObject parameters = new JSONObject();
        try {
            // The time is sent in seconds as a double, for example 1500 ms becomes 1.5.
            parameters.put("current_time", (double) System.currentTimeMillis() / 1000);
            int index = 0;
            JSONArray samples;

            if (storedSamples != null) {
                samples = new JSONArray(storedSamples);
                // New readings are appended after the stored ones: with 5 stored samples, the
                // first new one goes to index 5.
                index = samples.length();
            } else {
                samples = new JSONArray();
            }

            int i = 0;
            long last = 0;
            // only add readings whose timestamps increase.
            for (float[] m : magnetometer) {
                // last starts at 0, so only readings later than the previous kept one are added.
                // Timestamps 100, 100, 90 and 200 keep readings 0 and 3, while i still advances
                // for every reading.
                if (timestamps[i] > last) {
                    last = timestamps[i];
                    JSONObject sample = new JSONObject();
                    JSONArray among = new JSONArray();
                    JSONArray acceleration = new JSONArray();
                    JSONArray rotations = new JSONArray();
                    for (int j = 0; j < 3; j++) {
                        among.put(j, m[j]);
                        acceleration.put(j, this.accelerometer[i][j]);
                    }
                    among.put(3, magnetometerAccuracy[i]);
                    acceleration.put(3, accelerometerAccuracy[i]);
                    for (int j = 0; j < 4; j++) {
                        rotations.put(j, rotation[i][j]);
                    }
                    sample.put("occurred_at",
                            (double) timestamps[i] / 1000);
                    sample.put("m", among);
                    sample.put("a", acceleration);
                    sample.put("r", rotations);
                    sample.put("sc", sensorCode[i]);
                    // s is 1 for a valid reading and 3 otherwise.
                    sample.put("s", valid[i] ? 1 : 3);
                    samples.put(index++, sample);
                }
                i++;
            }

            // Captured before the send, so a failed upload still has the full merged payload for
            // onError and storage.
            samplesJson = samples.toString();

            parameters.put("samples", samples);

            result = server.sendSensorData(parameters.toString());

        } catch (JSONException | StampoServer.ServerException e) {
            error = e;
        }

        return error;
    }

    protected void handleUploadResult(Exception error) {
        super.onPostExecute(error);

        if (error == null) {
            // Called without a null check, so the callback must be set.
            callback.onSuccess(result);

            if (storedSamples != null) {
                // successfully sent stored samples, delete them.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // The stored row is cleared only when it was merged, because its samples were part
                // of the payload that just succeeded.
                OperationBuilder.addNamedTimestamp(operations, null,
                        System.currentTimeMillis(),
                        OperationBuilder.Operation.DELETE);

                try {
                    if (contextRef.get() != null) {
                        contextRef.get().getContentResolver().applyBatch(
                                "com.zenbetix.android.stampoprovider", operations);
                    }
                } catch (RemoteException | OperationApplicationException e) {
                    // ignore
                }
            }
        } else {
            // onError receives the merged payload, which may be null if the JSON could not be
            // built.
            callback.onError(samplesJson, error);

            // samples rejected by the server are removed from local storage,
            // otherwise they are stored locally to be sent with a later upload.
            if (error instanceof StampoServer.ServerException) {
                StampoServer.ServerException e = (StampoServer.ServerException) error;
                // Codes -1 and -2 keep the payload and any other code deletes it; a JSONException
                // is not a ServerException and leaves storage unchanged.
                switch (e.getCode()) {
                    case -1:
                    case -2:
                        // keep the samples locally and try again the next time
                        // sensor samples are sent to the server.
                        if (contextRef.get() != null) {
                            // rows stays 0 only when the query returns no row, so a new row is
                            // written only if nothing is stored yet, or if the stored row was
                            // merged into this payload, in which case it is replaced.
                            int rows = 0;
                            Cursor cursor = null;
                            try {
                                cursor = contextRef.get().getContentResolver().query(
                                        StampoProvider.contentUri("mm"),
                                        null, null, null, null);
                                if (cursor.moveToFirst()) {
                                    rows = -1;
                                } else {
                                    rows = cursor.getCount();
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            if (rows == 0 || storedSamples != null) {
                                // only insert if there are no stored rows or they were merged.
                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                // The delete and the insert run in one batch, so the merged row is
                                // replaced by the combined payload rather than kept beside it.
                                if (storedSamples != null) {
                                    OperationBuilder.addNamedTimestamp(operations, null,
                                            System.currentTimeMillis(),
                                            OperationBuilder.Operation.DELETE);
                                }
                                OperationBuilder.addNamedTimestamp(operations, samplesJson,
                                        System.currentTimeMillis(),
                                        OperationBuilder.Operation.INSERT);


                                try {
                                    contextRef.get().getContentResolver().applyBatch(
                                            "com.zenbetix.android.stampoprovider", operations);
                                } catch (RemoteException | OperationApplicationException e1) {
                                    // nothing to do here. samples have been lost.
                                }
                            }
                        }
                        break;
                    default:
                        // The delete operation is built with this payload, and it is applied only
                        // while the context is still available.
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        OperationBuilder.addNamedTimestamp(operations, samplesJson,
                                System.currentTimeMillis(),
                                OperationBuilder.Operation.DELETE);
                        if (contextRef.get() != null) {
                            try {
                                // the server rejected these samples, delete
                                // them from local storage.
                                contextRef.get().getContentResolver().applyBatch(
                                        "com.zenbetix.android.stampoprovider", operations);
                            } catch (RemoteException | OperationApplicationException e1) {
                                // ignore
                            }
                        }
                }
            }
        }
    }

    /**
     * callback for success or failure of a sample upload.
     */
    public interface Callback {
        /**
         * successful upload.
         *
         * @param result server's response.
         */
        void onSuccess(JSONObject result);

        /**
         * failed upload.
         *
         * @param samples samples which failed to upload.
         * @param error   encountered error.
         */
        void onError(String samples, Exception error);
    }
}
