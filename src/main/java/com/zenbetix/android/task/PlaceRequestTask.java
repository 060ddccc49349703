/*
 * Sends a check-in or redemption request to the server in the background, writes the returned
 * place and program into the local content provider, then reacts on the main thread. The abstract
 * base picks one of five request methods based on which identifiers it holds, passes any non-null
 * response to applyResponse, and turns JSON or server failures into the task result. CheckInTask
 * and RedeemTask supply the requests, the database writes and the follow-up screens. onPreExecute
 * may show a progress dialog that the base showResult dismisses, so both subclasses call
 * super.showResult first.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * asynchronous task for executing a place request.
 */
public abstract class PlaceRequestTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = PlaceRequestTask.class.getSimpleName();

    /**
     * Held weakly so that a running request does not keep the activity alive; subclasses read it
     * through super.activityRef.
     */
    private WeakReference<FragmentActivity> activityRef;
    private String token;
    private String code;
    private String pin;
    private String providerId;
    private String clientId;
    private String nonce;
    private String placeId;
    private String ssid;
    private String bssid;
    /**
     * Derived once from token. It sends executeRequest to requestWithCode before any other branch,
     * and CheckInTask reads stamp_id only when it is set.
     */
    private boolean hasToken;
    /**
     * Defaults to true. When false, executeRequest takes the Wi-Fi pair branch even if ssid or
     * bssid is null, provided neither a token nor a non-empty place id was given.
     */
    private boolean online = true;
    private ResultListener listener;
    /**
     * Stays null unless onPreExecute showed it; showResult dismisses it only when it is non-null.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Sends one of the server's accumulate requests, each carrying the device position. From a
     * successful response it rewrites the place and program rows and uploads the optional photo
     * against a returned stamp id. It then either notifies the listener or opens the place screen.
     */
    public static class CheckInTask extends PlaceRequestTask {
        private final double latitude;
        private final double longitude;
        /**
         * Filled from the response in applyResponse. This long placeId shadows the base class's
         * String placeId, which holds the id sent in the request.
         */
        private long placeId, programId;
        private byte[] photo = null;
        /**
         * -1 means no stamp id was received; showResult starts the photo upload only when the
         * value is above -1.
         */
        private long stampId = -1;
        /**
         * Stays empty when the response has no message; it is what the listener receives.
         */
        private String message = "";

        public CheckInTask(FragmentActivity activity,
                           String token, String placeId, String ssid, String bssid,
                           double latitude, double longitude, byte[] photo) {
            super(activity, token, placeId, ssid, bssid);
            this.latitude = latitude;
            this.longitude = longitude;
            this.photo = photo;
        }

        @Override
        protected JSONObject requestWithCode(StampoServer server, String code)
                throws StampoServer.ServerException {
            // The code received here is the constructor's token, because executeRequest passes
            // token to this method.
            return server.accumulateByContent(code, latitude, longitude);
        }

        @Override
        protected JSONObject requestWithPlace(StampoServer server, String placeId)
                throws StampoServer.ServerException {
            return server.accumulateByMacAddress(placeId, latitude, longitude);
        }

        @Override
        protected JSONObject requestWithPair(StampoServer server, String ssid, String bssid)
                throws StampoServer.ServerException {
            return server.accumulateByWifi(ssid, bssid, latitude, longitude);
        }

        @Override
        protected JSONObject requestWithBeacon(StampoServer server, String uuid, String macAddress)
                throws StampoServer.ServerException {
            return server.accumulateByBeacon(uuid, macAddress, latitude, longitude);
        }

        @Override
        protected JSONObject requestWithDetails(StampoServer server,
                                                String providerId, String clientId, String nonce,
                                                String ssid, String bssid)
                throws StampoServer.ServerException {
            return server.accumulateByModelAndWifi(providerId, clientId, nonce, ssid, bssid,
                    latitude, longitude);
        }

        @Override
        protected void applyResponse(StampoServer server, JSONObject program)
                throws JSONException {
            if (program != null) {
                // The stamp id is read only for token requests; for any other request stampId
                // stays -1 and no photo is uploaded.
                if (super.hasToken && program.has("stamp_id")) {
                    stampId = program.getLong("stamp_id");
                }

                if (program.has("message")) {
                    message = program.getString("message");
                }

                // Both objects are required. getJSONObject throws JSONException when either is
                // missing, and executeRequest returns that as the task's error before anything is
                // written.
                JSONObject place = program.getJSONObject("place");
                JSONObject card = program.getJSONObject("program");
                placeId = place.getLong("id");
                programId = card.getLong("id");
                // The nested programs and deals arrays are stripped from the place object, so
                // addPlace does not receive them.
                if (place.has("programs")) {
                    place.remove("programs");
                }

                if (place.has("deals")) {
                    place.remove("deals");
                }

                // If the activity has been collected, the method returns without writing and
                // without an error, so the task still reports success.
                FragmentActivity activity = super.activityRef.get();
                if (activity == null) {
                    return;
                }

                ContentResolver resolver = activity.getContentResolver();

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // The survey needs a further server call, which is possible here because
                // applyResponse runs on the background thread. A failure only leaves out the
                // survey operations.
                if (card.has("survey")) {
                    try {
                        JSONObject survey = server.getSurvey(card.getJSONObject("survey").getInt("id"));
                        StampoQueries.syncSurvey(activity, operations, card.getLong("id"), survey);
                    } catch (StampoServer.ServerException e) {
                        // not critical error. continue syncing from check-in.
                    }
                }

                // remove old objects we'll insert shortly.
                String[] programIdArg = new String[]{String.valueOf(programId)};
                // The deletes come after any survey operations and before the operations added by
                // addPlace and loadCard. Within one batch, the program's old rows in f, c, d and m
                // are therefore cleared before the new data is added.
                operations.add(ContentProviderOperation.newDelete(
                        StampoProvider.contentUri("f"))
                        .withSelection("a=?", programIdArg).build());
                operations.add(ContentProviderOperation.newDelete(
                        StampoProvider.contentUri("c"))
                        .withSelection("a=?", programIdArg).build());
                operations.add(ContentProviderOperation.newDelete(
                        StampoProvider.contentUri("d"))
                        .withSelection("a=?", programIdArg).build());
                operations.add(ContentProviderOperation.newDelete(
                        StampoProvider.contentUri("m"))
                        .withSelection("a=?", programIdArg).build());

                OperationBuilder.addPlace(activity, operations, place);

                OperationBuilder.loadCard(activity, operations, card);

                // Batch failures are printed and reported to showResult as an error.
                try {
                    resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                    // Wrapping is needed because applyResponse may only throw JSONException.
                    throw new JSONException(e.toString());
                }
            }
        }

        @Override
        protected void showResult(Exception error) {
            // The base dismisses the progress dialog and shows any 4xx message before the check-in
            // result is handled.
            super.showResult(error);
            if (error == null) {
                if (stampId > -1) {
                    // The upload is started on the shared thread pool executor, so it does not
                    // queue behind other tasks on AsyncTask's default serial executor.
                    new ImageUploadTask(photo, stampId).executeOnExecutor(
                            ImageUploadTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }

                // The listener receives the response message and the place id. Without a listener,
                // the task opens PlaceDetailActivity for that place with sync_bag set to true.
                if (super.listener != null) {
                    super.listener.onComplete(message, placeId);
                } else {
                    FragmentActivity activity = super.activityRef.get();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, PlaceDetailActivity.class);
                    intent.putExtra("id", placeId);
                    intent.putExtra("sync_bag", true);
                    activity.startActivity(intent);

                }
            } else {
                if (error instanceof StampoServer.ServerException && super.listener != null) {
                }
            }
        }
    }

    /**
     * Redeems a rank of a program by token, place id or Wi-Fi pair. The beacon and detail requests
     * return null, which makes executeRequest skip applyResponse and report success. Analytics
     * events are logged at construction, when a response arrives, and on a rejected or offline
     * outcome.
     */
    public static class RedeemTask extends PlaceRequestTask {
        private final long programId;
        private final int rankIndex;
        private final StepUpRank redeemedRank;
        /**
         * Stays 0 unless the response holds a non-null place; it is passed to
         * ProgramDetailActivity as both place extras.
         */
        private long placeId;

        public RedeemTask(FragmentActivity activity,
                          String token, String placeId, String ssid, String bssid, boolean online,
                          long programId, int rankIndex, StepUpRank redeemedRank) {
            super(activity, token, placeId, ssid, bssid);
            this.programId = programId;
            this.rankIndex = rankIndex;
            this.redeemedRank = redeemedRank;
            super.online = online;
            // The redeem_program event is logged when the task is created, not when it runs.
            // analyticsParams can read ssid and bssid here because the super constructor has
            // already set them.
            AnalyticsTracker.getInstance().logEventWithParams(
                    "redeem_program", analyticsParams());
        }

        @Override
        protected JSONObject requestWithCode(StampoServer server, String code)
                throws StampoServer.ServerException {
            return server.redeemProgram(programId, rankIndex, code);
        }

        @Override
        protected JSONObject requestWithPlace(StampoServer server, String placeId)
                throws StampoServer.ServerException {
            return server.redeemProgramByBarcode(programId, rankIndex, placeId);
        }

        @Override
        protected JSONObject requestWithPair(StampoServer server, String ssid, String bssid)
                throws StampoServer.ServerException {
            return server.redeemProgramByWifi(programId, rankIndex, ssid, bssid, super.online);
        }

        @Override
        protected JSONObject requestWithBeacon(StampoServer server, String uuid, String macAddress) {
            return null;
        }

        @Override
        protected JSONObject requestWithDetails(StampoServer server,
                                                String providerId, String clientId, String nonce,
                                                String ssid, String bssid) {
            return null;
        }

        @Override
        protected void applyResponse(StampoServer server, JSONObject program)
                throws JSONException {
            // Logged as soon as a response arrives, before the local writes.
            AnalyticsTracker.getInstance().logEventWithParams(
                    "redeem_program_success", analyticsParams());

            ContentResolver resolver = super.activityRef.get().getContentResolver();

            JSONObject place = null;

            // Place and program are both optional: a missing or JSON-null entry is skipped,
            // leaving placeId at 0 or adding no card operations.
            if (program.has("place") && !program.isNull("place")) {
                place = program.getJSONObject("place");
                placeId = place.getLong("id");
            }

            JSONObject card = null;

            if (program.has("program") && !program.isNull("program")) {
                card = program.getJSONObject("program");
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The deletes are keyed by the constructor's programId, not by the response, and clear
            // six tables; ii and jj are ones that CheckInTask does not clear.
            String[] programIdArg = new String[]{String.valueOf(programId)};
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("f"))
                    .withSelection("a=?", programIdArg).build());
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("c"))
                    .withSelection("a=?", programIdArg).build());
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("d"))
                    .withSelection("a=?", programIdArg).build());
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("m"))
                    .withSelection("a=?", programIdArg).build());
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("ii"))
                    .withSelection("a=?", programIdArg).build());
            operations.add(ContentProviderOperation.newDelete(
                    StampoProvider.contentUri("jj"))
                    .withSelection("a=?", programIdArg).build());

            if (place != null) {
                OperationBuilder.addPlace(super.activityRef.get(), operations, place);
            }

            if (card != null) {
                OperationBuilder.loadCard(super.activityRef.get(), operations, card);
            }

            // A batch failure is swallowed, so the redemption still reports success and opens the
            // program screen even when the local rows were not rewritten.
            try {
                resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                // nothing to do here.
            }
        }

        @Override
        protected void showResult(Exception error) {
            super.showResult(error);

            FragmentActivity activity = super.activityRef.get();

            if (activity == null) {
                return;
            }

            if (error != null) {
                // getCode() / 100 == 4 selects the 4xx range: 409 / 100 = 4 counts as rejected,
                // while 503 gives 5. A 503 or a JSONException, which has no code, takes the
                // offline branch.
                if (error instanceof StampoServer.ServerException
                        && ((StampoServer.ServerException) error).getCode() / 100 == 4) {
                    // the server rejected the redemption.
                    AnalyticsTracker.getInstance().logEventWithParams(
                            "redeem_program_failure", analyticsParams());
                } else {
                    // the redemption did not reach the server, warn the user.
                    Toast.makeText(activity, R.string.redemption_offline_msg,
                            Toast.LENGTH_LONG).show();
                    AnalyticsTracker.getInstance().logEventWithParams(
                            "redeem_program_offline", analyticsParams());
                }
            } else {
                // FLAG_ACTIVITY_SINGLE_TOP lets a ProgramDetailActivity already at the top of the
                // stack receive this intent instead of creating a new instance.
                Intent intent = new Intent(activity, ProgramDetailActivity.class);
                intent.putExtra("card_id", programId);
                intent.putExtra("mark_new_stamps", 0);
                intent.putExtra("wall_post", true);
                intent.putExtra("wall_post_place_id", placeId);
                intent.putExtra("place_id", placeId);
                intent.putExtra("rank_index", rankIndex);
                intent.putExtra("redeemed_rank", redeemedRank);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        }

        /**
         * ssid and bssid are added only when they are non-null, and program_id always. For
         * example, a null ssid, a set bssid and program 12 give the keys bssid and program_id with
         * the value "12".
         */
        private Map<String, String> analyticsParams() {
            Map<String, String> params = new HashMap<>();

            if (super.ssid != null) {
                params.put("ssid", super.ssid);
            }

            if (super.bssid != null) {
                params.put("bssid", super.bssid);
            }

            params.put("program_id", String.valueOf(programId));

            return params;
        }
    }

    /**
     * The listener always starts as null. Subclasses set their own request data after this call,
     * so nothing here reads subclass fields.
     */
    public PlaceRequestTask(FragmentActivity activity,
                            String token,
                            String placeId,
                            String ssid,
                            String bssid) {
        activityRef = new WeakReference<>(activity);
        this.token = token;
        this.placeId = placeId;
        this.ssid = ssid;
        this.bssid = bssid;
        this.hasToken = token != null;
        this.listener = null;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only when code is null. It reads the activity's fragment manager
        // directly, so the activity must still be present when execute is called.
        if (code == null) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.showDialog(
                    activityRef.get().getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(Exception error) {
        showResult(error);
    }

    /**
     * Runs on the background thread. The first matching branch wins: token, then a non-empty place
     * id, then a Wi-Fi pair or offline mode, then provider details, then a beacon. For example,
     * with no token, an empty placeId and both ssid and bssid set, requestWithPair is used.
     */
    protected Exception executeRequest(Void... params) {
        Exception error = null;

        try {
            StampoServer server = StampoServer.getInstance(
                    activityRef.get().getApplicationContext());
            JSONObject program = null;
            if (hasToken) {
                program = requestWithCode(server, token);
            } else if (placeId != null && !placeId.isEmpty()) {
                program = requestWithPlace(server, placeId);
            } else if ((ssid != null && bssid != null) || !online) {
                program = requestWithPair(server, ssid, bssid);
            } else if (providerId != null && clientId != null &&
                    nonce != null && code != null && pin != null) {
                // The detail branch passes code and pin in the ssid and bssid positions; the
                // beacon branch uses them as the uuid and mac address.
                program = requestWithDetails(server, providerId, clientId, nonce, code, pin);
            } else if (code != null && pin != null) {
                program = requestWithBeacon(server, code, pin);
            }

            // When no branch matched or the request returned null, applyResponse is skipped and
            // the error stays null, so showResult treats the task as a success.
            if (program != null) {
                applyResponse(server, program);
            }
        } catch (JSONException | StampoServer.ServerException e) {
            error = e;
        }

        return error;
    }

    /**
     * Called on the main thread from onPostExecute; subclasses extend it and rely on it to dismiss
     * the dialog.
     */
    protected void showResult(Exception error) {
        if (progressDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss would
            // throw once the activity has saved its state.
            progressDialog.dismissAllowingStateLoss();
        }

        if (error != null) {
            switch (1) {
                case Log.DEBUG:
                    Toast.makeText(activityRef.get(),
                            error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            if (error instanceof StampoServer.ServerException) {
                StampoServer.ServerException e = (StampoServer.ServerException) error;
                // Integer division picks the status range: 401 / 100 = 4 shows the server's
                // message as a long toast, while other ranges show nothing here.
                switch(e.getCode() / 100) {
                    case 4:
                        Toast.makeText(activityRef.get(), error.getMessage(),
                                Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Each request method runs on the background thread and returns the server's JSON response, or
     * null to skip applyResponse.
     */
    protected abstract JSONObject requestWithCode(StampoServer server, String code)
            throws StampoServer.ServerException;

    protected abstract JSONObject requestWithPlace(StampoServer server, String placeId)
            throws StampoServer.ServerException;

    protected abstract JSONObject requestWithPair(StampoServer server, String ssid, String bssid)
            throws StampoServer.ServerException;

    protected abstract JSONObject requestWithBeacon(StampoServer server, String uuid, String macAddress)
            throws StampoServer.ServerException;

    protected abstract JSONObject requestWithDetails(StampoServer server,
                                                     String providerId, String clientId, String nonce,
                                                     String ssid, String bssid)
            throws StampoServer.ServerException;

    /**
     * Receives only non-null responses on the background thread; a JSONException thrown here
     * becomes the task's error.
     */
    protected abstract void applyResponse(StampoServer server, JSONObject program)
            throws JSONException;

    /**
     * Lets a caller receive the check-in result instead of having the task open the place screen.
     */
    public interface ResultListener {
        void onComplete(String message, long placeId);
    }
}
