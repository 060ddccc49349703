/*
 * Shows the detail screen for one program, chosen by the card_id extra, and runs its redemption,
 * survey, wall-post and add/remove actions. readIntent copies the extras into fields. onResume
 * works out whether the card is already stored, starts a sync if it is not, and then restarts the
 * cursor loaders. The loaders run in chains, each starting the next from onLoadFinished: loader 1
 * (program row) leads to loader 2 (places) and then loader 3 (images), and loader 4 (step-up
 * ranks) leads to loader 5 (per-rank counts), while loader 1 also starts loader 6 or 7 by program
 * type. Click handlers, dialog callbacks and onActivityResult turn the loaded fields into redeem,
 * check-in and save tasks.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.PreRedeemCheck;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.sync.DatabaseSchema.Deals;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.task.NearbyFetchTask2;
import com.zenbetix.android.task.PlaceRequestTask;
import com.zenbetix.android.task.RemoveCardTask;
import com.zenbetix.android.task.RemoveConfirmDialog;
import com.zenbetix.android.task.StampSaveTask;
import com.zenbetix.android.task.SurveyBatchTask;
import com.zenbetix.android.task.SyncSurveysTask;
import com.zenbetix.android.task.UserDataSaveTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.OverlayHelper;
import com.zenbetix.android.util.SettingsStore;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own loader callback for ids 1 to 7 and its own click listener for the two
 * redeem layouts and the card_place view. It also receives sync task errors, login results, reward
 * clicks from ProgramRankFragment and rank choices from StepUpRedeemDialog.
 */
public class ProgramDetailActivity extends StampoBaseActivity
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        LoginTask.LoginCallback,
        ErrorCallback,
        ProgramRankFragment.RewardClickListener,
        StepUpRedeemDialog.OnRedeemListener {

    /**
     * Set as the action of the intent that relaunches StampoActivity when back is pressed with
     * referer 7 or 5, so the receiving activity can tell this return apart from a normal launch.
     */
    protected static final String backPressedAction = StampoApplication.packageName + ".action.PROGRAM_DETAIL_BACK_PRESSED";
    /**
     * Log tag used only when the pre-redeem check task fails.
     */
    private static final String tag = ProgramDetailActivity.class.getSimpleName();

    /**
     * Set in onResume from the local lookup and set to true by onError3 with request code 1.
     * restartLoaders starts the program loader (id 1) only while this is true.
     */
    private boolean alreadyAdded;
    /**
     * Copied from the intent and handed unchanged to PlaceListFragment when a program has several
     * places.
     */
    private boolean beenInPlaceDetail;
    /**
     * Full-screen loading indicator. onCreate positions it for logged-in users, and it is hidden
     * once loader 3 delivers images, which makes it the last step of the 1→2→3 chain.
     */
    private LinearLayout loadingIndicatorLayout;
    /**
     * Smaller indicator that is visible only while the QR pre-redeem check task runs, together
     * with the QR layout being made non-clickable.
     */
    private LinearLayout loadingIndicatorLayout2;

    // 当選枠の識別子（０はじまり）
    private int rankIndex = -1;

    /**
     * One-shot request from the intent to show the redeemed dialog. The loader 1 callback resets
     * it to false before showing the dialog, so a later reload does not show it again.
     */
    private boolean wallPost;

    /**
     * Notice text from column "f" of the program row. It is shown on screen and also passed to the
     * coupon confirmation dialog.
     */
    private String notice;
    /**
     * Title from column "c" of the program row, used by the coupon confirmation dialog and as the
     * title of the rank built for a wall post.
     */
    private String programName;

    /**
     * Guards reportLocation so it runs at most once per activity instance, even though both the
     * program loader (1) and the rank loader (4) can trigger it.
     */
    private boolean locationSent = false;

    /**
     * Set once the coupon tutorial overlay has been shown in this instance, so that repeated
     * loader deliveries do not open it again. It is written to the saved state under
     * instance_tutorial_coupon.
     */
    private boolean tutorialCouponShown = false;
    // プログラム種別
    private int programType;
    // プログラム識別
    private long cardId;
    // 受け取ったintentからの送り元情報
    private int referer;
    // 受け取ったintentからのプレイス識別
    private long placeId;
    // 受け取ったintentからの送り元プレイス識別
    private long wallPostPlaceId;

    /**
     * Column "t" of the program row, passed to PlaceListFragment.
     */
    private int rewardCount = 0;
    /**
     * Result of Deals.isProgramType on the program row. Loader 3 uses it to pick which pager and
     * indicator get the images: notification_images or card_images.
     */
    private boolean cardData;
    // QRScanによる引換を許可
    private boolean qrRedeemEnabled;
    // 引換確認ダイアログに表示する画像
    private String imageUrl;
    // step-uprank呼び出し時の回数引去前チェック用データ保持場所
    private PreRedeemCheck preRedeemCheck;
    /**
     * Wall-clock milliseconds at which preRedeemCheck was stored. A QR click reuses the stored
     * check while less than 10 000 ms have passed; for example, a result stored at 1 000 000 ms is
     * reused by clicks up to 1 009 999 ms.
     */
    private long preRedeemCheckTime;
    /**
     * Non-null while a pre-redeem check task is pending, and set back to null by both of its
     * callbacks. onPause and onBackPressed cancel it but keep the reference, and its isCancelled
     * state then stops a second cancel.
     */
    private RemoveConfirmDialog cardCheckTask;

    // ステップアッププログラムデータ
    private ArrayList<StepUpRank> stepUpRanks;
    /**
     * Counts per rank filled by loader 5. Index i belongs to stepUpRanks.get(i), and the array is
     * sent together with the ranks to StepUpRedeemDialog.
     */
    private int[] rankCounts;
    /**
     * Rank that is being redeemed, taken from the intent or set by a rank choice. It is passed to
     * the NFC dialog, the QR redeem task and the redeemed dialog.
     */
    private StepUpRank redeemedRank;

    // NFC利用ダイアログ
    private NfcRedemptionFragment stepUpDialog;
    /**
     * QR redeem layout. It is made non-clickable while a check task runs so a second tap cannot
     * start a parallel check, and it is made clickable again on success, failure, cancel or back
     * press.
     */
    private LinearLayout redeemViaQrScanLayout;
    // 引換権キャンペーンかどうか
    private boolean isCampaign;
    // 引換可能フラグ
    private boolean canRedeem = true;

    /**
     * Receives every activity result forwarded from onActivityResult, so the Facebook LoginManager
     * callback registered in onCreate can see login results.
     */
    private CallbackManager callbackManager;
    private LinearLayout loadingIndicatorLayoutUnused;

    /**
     * Returns the server-given message unchanged unless it is null or empty; in that case it
     * formats wall_post_message_card with the program title. For example, an empty server message
     * and the title "Lunch Set" give the formatted string containing "Lunch Set".
     */
    private static String wallPostMessage(Context context, String serverGivenMessage, String title) {
        if (TextUtils.isEmpty(serverGivenMessage)) {
            serverGivenMessage = context.getString(R.string.wall_post_message_card, title);
        }
        return serverGivenMessage;
    }

    @Override
    protected void onCreate(final Bundle instanceState) {
        // The content view must be set before any findViewById, and readIntent must run before
        // anything that depends on cardId, referer or rankIndex.
        super.onCreate(instanceState);
        setContentView(R.layout.activity_program_detail);
        redeemViaQrScanLayout = ((LinearLayout) findViewById(R.id.program_redeem_via_qrscan));
        redeemViaQrScanLayout.setOnClickListener(this);
        findViewById(R.id.program_redeem_via_touch).setOnClickListener(this);
        // readIntent may open the merchant message dialog or start a LoginTask right away, because
        // both hang off the extras it reads.
        readIntent(getIntent());
        loadingIndicatorLayout = (LinearLayout) findViewById(R.id.loading_indicator_layout);

        final StampoApplication app = StampoApplication.getInstance(ProgramDetailActivity.this);
        // A user who is not logged in is sent to AuthActivity with request code 2. A RESULT_OK
        // from it starts a SyncSurveysTask for this card in onActivityResult, and the loading
        // indicator is not shown in that case.
        if (!app.isLoggedIn()) {
            // Launch Initial activity
            final Intent intent = new Intent(ProgramDetailActivity.this, AuthActivity.class);
            intent.putExtra("action", 2);
            startActivityForResult(intent, 2);
        } else {

            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingIndicatorLayout
                    .getLayoutParams();
            final TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                    .getDisplayMetrics());
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Places the indicator 40% of the way down the area below the action bar. For example,
            // a 1920 px screen with a 168 px action bar gives round(1752 × 0.4) = 701 px of top
            // margin.
            final int topMargin = Math.round((screenHeight - actionBarHeight) * 0.4f);

            lp.setMargins(0, topMargin, 0, 0);
            loadingIndicatorLayout.setLayoutParams(lp);
            loadingIndicatorLayout.setVisibility(View.VISIBLE);
        }

        // Looked up after readIntent and the login branch, but before any click handler or check
        // task can use it.
        loadingIndicatorLayout2 = (LinearLayout) findViewById(R.id.loading_indicator_layout_2);

        // The callback manager is created before registering, because onActivityResult passes
        // results to it. All three Facebook callback methods do nothing here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(final LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(final FacebookException exception) {
            }
        });

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The tutorial flag is stored before the superclass saves its own state.
        outState.putBoolean("instance_tutorial_coupon", tutorialCouponShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a timed analytics event that onPause ends, so each visible period is timed once.
        AnalyticsTracker.getInstance().logTimedEventStart("CardDetailActivity");

        Cursor deliveries = null;
        boolean added = false;
        try {
            // The connectivity setting is treated as true when it is missing. Online, the filtered
            // query's column "c" decides; with several rows, the last row's value wins.
            if (Boolean.parseBoolean(SettingsStore.getValue(this, "connectivity",
                    String.valueOf(true)))) {
                deliveries = StampoQueries.queryFiltered(this, cardId, -1L);
                if (deliveries.moveToFirst()) {
                    do {
                        added = deliveries.getInt(deliveries.getColumnIndexOrThrow("c")) > 0;
                    } while (deliveries.moveToNext());
                }
            } else if (referer != 5 && referer != -1) {
                added = referer == 6;
            } else {
                // Offline with referer 5 or -1, the card counts as added if any stored name parses
                // to cardId. A name that is not numeric throws, and the empty catch below stops
                // the scan there.
                final List<String> filterNameList = StampoQueries.queryNameList(this);
                for (final String filter : filterNameList) {
                    if (Long.parseLong(filter) == cardId) {
                        added = true;
                    }
                }
            }
        } catch (final Exception e) {
        } finally {
            if (deliveries != null) {
                deliveries.close();
            }
        }

        // A card that is not stored locally is synced. This activity is passed as the error
        // callback, so onError3 with request code 1 later marks it added and restarts loader 1.
        if (!added) {
            final List<Long> cardIdsToSync = new ArrayList<Long>();
            cardIdsToSync.add(cardId);
            new SyncSurveysTask(this, cardIdsToSync, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            alreadyAdded = false;
        } else {
            alreadyAdded = true;
        }

        // Loaders are restarted on every resume, so returning from another screen reloads the
        // program, ranks, places and images.
        restartLoaders();
    }

    /**
     * Destroying loaders 1, 2 and 3 first makes the next initLoader build new loaders instead of
     * reusing cached ones. Loaders 2 and 3 are not started here; they start from the earlier
     * loader's callback. This also runs after a successful user data save.
     */
    public void restartLoaders() {
        final LoaderManager mgr = getSupportLoaderManager();
        // Destroy program, place and image loaders
        mgr.destroyLoader(1);
        mgr.destroyLoader(2);
        mgr.destroyLoader(3);
        // Initialize program loader if already added
        if (alreadyAdded) {
            mgr.initLoader(1, null, this);
        }
        restartCardLoader();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // readIntent overwrites the fields from the new intent, but only the rank loader is
        // restarted here. The program chain restarts in onResume, which follows.
        readIntent(intent);
        restartCardLoader();
    }

    private void readIntent(final Intent intent) {
        // With no extras, every field keeps its previous value.
        final Bundle b = intent.getExtras();
        if (b != null) {
            // A missing card_id reads as 0. addToMyStuff and removeFromMyStuff do nothing for 0.
            cardId = b.getLong("card_id");
            if (b.containsKey("referer")) {
                referer = b.getInt("referer");
            } else {
                referer = -1;
            }
            // A missing rank_index resets to -1, which showRedeemedDialog takes to mean that no
            // step-up rank was chosen.
            if (b.containsKey("rank_index")) {
                rankIndex = b.getInt("rank_index");
            } else {
                rankIndex = -1;
            }
            if (b.containsKey("redeemed_rank")) {
                redeemedRank = b.getParcelable("redeemed_rank");
            } else {
                redeemedRank = null;
            }

            wallPost = b.getBoolean("wall_post", false);
            // The wall-post place id is read only when a wall post is requested, so otherwise it
            // keeps its earlier value.
            if (wallPost) {
                wallPostPlaceId = b.getLong("wall_post_place_id");
            }

            // Unlike the other extras, place_id is not reset when missing, so a place id from an
            // earlier intent stays in use.
            if (b.containsKey("place_id")) {
                placeId = b.getLong("place_id");
            }

            // The merchant message is shown as soon as the intent is read, before any loader has
            // delivered.
            if (b.containsKey("extra_message")) {
                showMerchantMessage(b.getString("extra_message"));
            }
            beenInPlaceDetail = b.getBoolean("been_in_place_detail", false);

            final StampoApplication app = StampoApplication.getInstance(ProgramDetailActivity.this);
            // A logged-in user whose profile is incomplete triggers a LoginTask. Its success and
            // failure callbacks in this class do nothing.
            if (app.isLoggedIn()) {
                if (!app.isProfileComplete()) {
                    // user profile is null
                    new LoginTask(ProgramDetailActivity.this, ProgramDetailActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Destroying and then re-initialising loader 4 forces a new rank query; its callback then
     * restarts loader 5 for the counts.
     */
    private void restartCardLoader() {
        // Destroy rank loader
        getSupportLoaderManager().destroyLoader(4);
        // Initialize rank loader
        getSupportLoaderManager().initLoader(4, null, this);
    }

    @Override
    public void onClick(final View v) {
        // All three handled clicks first send a user with an incomplete profile to the
        // missing-profile screen. Other view ids are ignored.
        switch (v.getId()) {
            case R.id.card_place:
                final StampoApplication app = StampoApplication.getInstance(this);
                if (!app.isProfileComplete()) {
                    AppUtil.launchMissingProfile(this);
                } else {
                    // The place id comes from the view's tag under tag_place_id, which is expected
                    // to hold a Long set where the view is built.
                    final long placeId = (Long) v.getTag(R.id.tag_place_id);

                    final Intent intent = new Intent(this, PlaceDetailActivity.class);
                    intent.putExtra("id", placeId);
                    startActivity(intent);

                    AnalyticsTracker.getInstance().logEventWithPairs(
                            "show_place_detail", "place_id", String.valueOf(placeId));
                }
                break;
            case R.id.program_redeem_via_touch: {
                final StampoApplication app2 = StampoApplication.getInstance(this);
                if (!app2.isProfileComplete()) {
                    AppUtil.launchMissingProfile(this);
                } else {
                    // With two or more ranks, the user picks a rank in StepUpRedeemDialog with
                    // method 1, and the choice returns through onRedeemSelected. Otherwise the NFC
                    // dialog opens with the current rankIndex and redeemedRank.
                    if (hasMultipleRanks()) {
                        // ステップアッププログラムの場合、利用ランク選択ダイアログ
                        StepUpRedeemDialog.newInstance(stepUpRanks, rankCounts,
                                1).show(getSupportFragmentManager(),
                                "stepup_redeem");
                    } else {
                        showNfcRedeemDialog();
                    }

                    AnalyticsTracker.getInstance().logEvent("redeem_by_nfc");
                }
            }
                break;
            case R.id.program_redeem_via_qrscan: {
                final StampoApplication app1 = StampoApplication.getInstance(this);
                if (!app1.isProfileComplete()) {
                    AppUtil.launchMissingProfile(this);
                } else {
                    // QR follows the same split but passes method 2 to the rank dialog, which
                    // later opens the scanner with request code 1624.
                    if (hasMultipleRanks()) {
                        // ステップアッププログラムの場合、利用ランク選択ダイアログ
                        StepUpRedeemDialog.newInstance(stepUpRanks, rankCounts,
                                2).show(getSupportFragmentManager(),
                                "stepup_redeem");
                    } else {
                        // A step-up program with exactly one rank selects it directly, so the
                        // redeem flow gets index 0 and that rank without showing a chooser.
                        if (null != stepUpRanks && 1 == stepUpRanks.size()) {
                            // ステップアッププログラムで当選枠が一通りの場合
                            rankIndex = 0;
                            redeemedRank = stepUpRanks.get(rankIndex);
                        }
                        // クーポンかつqr_redeem_enabledの場合は回数制限Checkを入れる
                        if (4 == programType && qrRedeemEnabled) {
                            // 10秒以内のチェック結果はそのまま使う
                            if (preRedeemCheck != null &&
                                    preRedeemCheckTime + (10 * 1000) > System.currentTimeMillis()) {
                                showRedeemDialog(preRedeemCheck);
                            } else {
                                // The layout is disabled and the indicator shown before the task
                                // starts, so the UI is locked before any result can arrive.
                                redeemViaQrScanLayout.setClickable(false);
                                loadingIndicatorLayout2.setVisibility(View.VISIBLE);

                                cardCheckTask = new RemoveConfirmDialog(cardId, new RemoveConfirmDialog.Listener() {
                                    @Override
                                    public void onSuccess(final PreRedeemCheck dialog) {
                                        // A successful check is cached with its time so that
                                        // clicks within the next 10 seconds reuse it without
                                        // another request. The UI is then unlocked and the
                                        // reference cleared.
                                        preRedeemCheck = dialog;
                                        preRedeemCheckTime = System.currentTimeMillis();
                                        redeemViaQrScanLayout.setClickable(true);
                                        loadingIndicatorLayout2.setVisibility(View.GONE);
                                        showRedeemDialog(dialog);
                                        cardCheckTask = null;
                                    }

                                    @Override
                                    public void onFailure(final Exception ex) {
                                        // On failure the UI is unlocked and no dialog is shown;
                                        // the user can tap again to retry.
                                        Log.e(tag, "onFailure: ", ex);
                                        redeemViaQrScanLayout.setClickable(true);
                                        loadingIndicatorLayout2.setVisibility(View.GONE);
                                        cardCheckTask = null;
                                    }
                                });
                                cardCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        } else {
                            showCouponRedemptionDialog();
                        }
                    }

                    AnalyticsTracker.getInstance().logEvent("redeem_by_qrscan");
                }
            }
                break;
            default: {
                // noop
            }
                break;
        }
    }

    /**
     * 回数引去前のチェック用
     */
    private void showRedeemDialog(final PreRedeemCheck preRedeemCheck) {
        // An unrestricted check goes straight to the confirmation dialog. A restricted one shows
        // PreRedeemCheckDialog with the check result.
        if (!preRedeemCheck.restricted) {
            showCouponRedemptionDialog();
        } else {
            PreRedeemCheckDialog.newInstance(preRedeemCheck).show(getSupportFragmentManager(),
                    "redeem_dialog_tag");
        }
    }

    private void showCouponRedemptionDialog() {
        // The dialog gets the values that loaders 1 and 3 last stored. Before they deliver, these
        // are null strings, canRedeem is true and isCampaign is false.
        final RedemptionConfirmationDialog2 dialog = RedemptionConfirmationDialog2.newInstance(
                programName, imageUrl, notice, cardId, canRedeem, isCampaign);
        dialog.setShowsDialog(true);
        dialog.show(getSupportFragmentManager(), "confirmation_coupon_redemption");
    }

    private void showNfcRedeemDialog() {
        // The dialog is kept in a field so onPause and showRedeemedDialog can dismiss it.
        stepUpDialog = NfcRedemptionFragment.newInstance(2,
                cardId, rankIndex, redeemedRank);
        stepUpDialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onPause() {
        if (stepUpDialog != null) {
            // dismissAllowingStateLoss is used because the activity state may already be saved at
            // this point.
            stepUpDialog.dismissAllowingStateLoss();
        }
        AnalyticsTracker.getInstance().endTimedEvent("CardDetailActivity");

        // 実行中の引換チェックのタスクをキャンセル
        if (cardCheckTask != null && !cardCheckTask.isCancelled()) {
            cardCheckTask.cancel(true);
            loadingIndicatorLayout2.setVisibility(View.GONE);
            redeemViaQrScanLayout.setClickable(true);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The cached check is dropped on stop, so a return to this screen always runs a fresh
        // check whatever the 10-second window says.
        preRedeemCheck = null;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // While a check is pending, the first back press only cancels it and the screen stays
        // open; a second press leaves the screen.
        if (cardCheckTask != null && !cardCheckTask.isCancelled()) {
            cardCheckTask.cancel(true);
            loadingIndicatorLayout2.setVisibility(View.GONE);
            redeemViaQrScanLayout.setClickable(true);
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();

            // For referer 2, 3 or 8, the program list opens with a category derived from the type:
            // coupon (4) gives 3, announcement (5) gives 4, and anything else gives 2.
            if (referer == 2 || referer == 3 || referer == 8) {
                int category;
                if (programType == 4) {
                    category = 3;
                } else if (programType == 5) {
                    category = 4;
                } else {
                    category = 2;
                }

                final Intent intent = new Intent(this, ProgramListActivity.class);
                intent.putExtra("referer", referer);
                intent.putExtra("category", category);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (referer == 7 || referer == 5) {
                final Intent intent = new Intent(this, StampoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction(backPressedAction);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Every query filters by the current cardId, so cardId must be read before any loader
        // starts. An unknown id returns null.
        Loader<Cursor> CursorLoader = null;
        switch (id) {
            case 1:
                // first query for card detail
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("a"),
                        new String[] { "_id", "b", "c", "d", "f", "e", "g", "h", "j", "m",
                                "r", "s", "n", "p", "t", "u", "w" },
                        "b = ?", new String[] { Long.toString(cardId) }, null);
                break;
            case 2:
                // second query for places
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("v"),
                        new String[] { "a", "b" }, "a IN (" + StampoProvider.selectBByA(cardId) + ")",
                        new String[] {}, null);
                break;
            case 3:
                // third query for images
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("m"),
                        new String[] { "b" }, "a = ?", new String[] { Long.toString(cardId) }, null);
                break;
            case 4:
                // ステップアッププログラムの当選枠
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("c"),
                        new String[] { "d", "e", "f", "h", "i" }, "a = ?",
                        new String[] { Long.toString(cardId) }, "b");
                break;
            case 5:
                // ステップアッププログラムの場合のパミッションマッピング
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("d"),
                        new String[] { "b" }, "a = ?", new String[] { Long.toString(cardId) },
                        "b");
                break;
            case 6: {
                // ステップアッププログラムの報酬終了時間など
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("b"),
                        new String[] { "c", "d", "f", "g", "h" }, "a = ?",
                        new String[] { Long.toString(cardId) }, null);
                break;
                }
            case 7: {
                // ポイントカードの総ポイント数
                CursorLoader = new CursorLoader(this, StampoProvider.contentUri("e"),
                        new String[] { "b" }, "a = ?", new String[] { Long.toString(cardId) }, null);
                break;
            }
            default:
                break;
        }
        return CursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                // Only the first row of the program query is used. An empty result leaves all
                // fields unchanged and does not start loader 2, so the main loading indicator
                // stays visible.
                if (cursor.moveToFirst()) {
                    cardData = Deals.isProgramType(cursor);
                    // 現在のプログラムタイプを保持
                    programType = cursor.getInt(cursor.getColumnIndexOrThrow("j"));
                    final String title = cursor.getString(cursor.getColumnIndexOrThrow("c"));
                    final boolean campaignParticipations = cursor
                            .getInt(cursor.getColumnIndexOrThrow("m")) != 0;
                    final int isCampaignFlag = cursor
                            .getInt(cursor.getColumnIndexOrThrow("n"));
                    final LinearLayout redeemViaQRCode = (LinearLayout) findViewById(R.id.program_redeem_via_qrscan);
                    final boolean shortenText = isCampaignFlag != 0;
                    final boolean campaign = cursor.getInt(cursor.getColumnIndexOrThrow("h")) != 0;
                    isCampaign = cursor.getInt(cursor.getColumnIndexOrThrow("w")) == 1;
                    // 引換可否
                    canRedeem = cursor.getInt(cursor.getColumnIndexOrThrow("u")) == 1;

                    programName = title;
                    rewardCount = cursor.getInt(cursor.getColumnIndexOrThrow("t"));
                    // Location is reported at most once: either for a program-type row whose
                    // column "n" is nonzero, or for referer 8, 7, 3 or 2.
                    if (!locationSent) {
                        if (Deals.isProgramType(cursor) && shortenText) {
                            reportLocation();
                            locationSent = true;
                        } else if (referer == 8 || referer == 7
                                || referer == 3
                                || referer == 2) {
                            reportLocation();
                            locationSent = true;
                        }
                    }

                    // Step-up programs (6) also load reward dates and stamp totals through loader
                    // 6, and membership cards (2) load the point total through loader 7.
                    // initLoader reuses an existing loader on later deliveries.
                    if (programType == 6) {
                        getSupportLoaderManager().initLoader(6, null, this);
                        com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentId(
                                "program-" + cardId).putContentName(title)
                                .putContentType("Step up card"));
                    } else if (programType == 2) {
                        // ポイントカードの場合、総ポイント数を取得
                        getSupportLoaderManager().initLoader(7, null,
                                this);
                        com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentId(
                                "program-" + cardId).putContentName(title)
                                .putContentType("Membership"));
                    }
                    // The action bar title follows the program type: coupon or campaign for 4,
                    // announcement for 5, card details for 6 and 2. Other types leave the title
                    // unchanged.
                    if (programType != 6
                            && programType != 2) {
                        if (programType == 4) {
                            if (!isCampaign) {
                                ActionBarHelper.setActionBarTitle(getSupportActionBar()
                                        .getCustomView(), R.string.title_coupon_details);
                                com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentId(
                                        "program-" + cardId).putContentName(title)
                                        .putContentType("Coupon"));
                            } else {
                                ActionBarHelper.setActionBarTitle(getSupportActionBar()
                                        .getCustomView(), R.string.title_campaign);
                                com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentId(
                                        "program-" + cardId).putContentName(title)
                                        .putContentType("Campaign"));
                            }
                        } else if (programType == 5) {
                            ActionBarHelper.setActionBarTitle(getSupportActionBar()
                                    .getCustomView(), R.string.title_announcement_details);
                            com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentId(
                                    "program-" + cardId).putContentName(title)
                                    .putContentType("Announcement"));
                        }
                    } else {
                        ActionBarHelper.setActionBarTitle(getSupportActionBar()
                                .getCustomView(), R.string.title_card_details);
                    }

                    final String description = cursor.getString(cursor.getColumnIndexOrThrow("d"));
                    final String url = cursor.getString(cursor.getColumnIndexOrThrow("e"));

                    final String statusText = Deals.getStatusText(cursor,
                            getResources(), false);

                    if (programType == 6) {
                        if (!TextUtils.isEmpty(title)) {
                            final TextView stamp_card = (TextView) findViewById(R.id.stamp_card_program_name);
                            stamp_card.setText(title);
                            stamp_card.setVisibility(View.VISIBLE);
                        }
                        if (!TextUtils.isEmpty(description)) {
                            final TextView stamp_card = (TextView) findViewById(R.id.stamp_card_program_description);
                            stamp_card.setText(description);
                            stamp_card.setVisibility(View.VISIBLE);
                        }
                    } else if (programType == 2) {
                        if (!TextUtils.isEmpty(title)) {
                            final TextView stamp_card = (TextView) findViewById(R.id.stamp_card_program_name);
                            stamp_card.setText(title);
                            stamp_card.setVisibility(View.VISIBLE);
                        }
                        if (!TextUtils.isEmpty(description)) {
                            final TextView stamp_card = (TextView) findViewById(R.id.stamp_card_program_description);
                            stamp_card.setText(description);
                            stamp_card.setVisibility(View.GONE);
                        }
                    }
                    // Program-type rows show the name and description block with a corner flap
                    // picked by type. Membership rows that are not program-type keep the block but
                    // hide its name, description and flap.
                    if (Deals.isProgramType(cursor)) {
                        ((RelativeLayout) findViewById(R.id.deal_name_desc_container))
                                .setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.program_name)).setText(title);
                        ((TextView) findViewById(R.id.program_description)).setText(description);

                        final ImageView iconFlap = (ImageView) findViewById(R.id.icon_flap);
                        switch (programType) {
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                                iconFlap.setBackgroundResource(R.drawable.corner_tab_card_grey);
                                break;
                            case 4:
                                iconFlap.setBackgroundResource(R.drawable.corner_tab_coupon_grey);
                                break;
                            case 5:
                                iconFlap.setBackgroundResource(R.drawable.corner_tab_announcement_grey);
                                break;
                            default:
                                break;
                        }
                    } else if (programType == 2) {
                        ((RelativeLayout) findViewById(R.id.deal_name_desc_container))
                                .setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.program_name)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.program_description))
                                .setVisibility(View.GONE);
                        ((ImageView) findViewById(R.id.icon_flap)).setVisibility(View.GONE);
                    }

                    notice = cursor.getString(cursor.getColumnIndexOrThrow("f"));
                    final TextView noticeTextView = (TextView) findViewById(R.id.program_notice);
                    // The literal string "null" is treated the same as an empty notice, so no
                    // notice view is shown for it.
                    if (!TextUtils.isEmpty(notice) && !TextUtils.equals(notice, "null")) {
                        noticeTextView.setText(notice);
                        noticeTextView.setVisibility(View.VISIBLE);
                    }

                    final TextView urlTextView = (TextView) findViewById(R.id.program_url);
                    if (!TextUtils.isEmpty(url)) {
                        urlTextView.setText(String.format(getResources().getString(
                                R.string.program_url), url));
                        Linkify.addLinks(urlTextView, Pattern.compile("#(http://[A-Za-z0-9_-]+)"),
                                "http://", null, null);
                        Linkify.addLinks(urlTextView, Linkify.WEB_URLS);
                        urlTextView.setVisibility(View.VISIBLE);
                    } else {
                        urlTextView.setVisibility(View.GONE);
                    }

                    final TextView validityTextView = (TextView) findViewById(R.id.program_validity_period);
                    if (!TextUtils.isEmpty(statusText)) {
                        validityTextView.setText(statusText);
                        validityTextView.setVisibility(View.VISIBLE);
                    } else {
                        // don't need it.
                        validityTextView.setVisibility(View.GONE);
                    }

                    final LinearLayout rankContainer = (LinearLayout) findViewById(R.id.fragment_rank_container);
                    // The rank fragment is replaced on every delivery, so it always matches the
                    // current cardId and type. commitAllowingStateLoss is used because loader
                    // callbacks can arrive after the state has been saved.
                    if (6 == programType
                            || 2 == programType) {
                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        final Fragment fragment = ProgramRankFragment.newInstance(programType, cardId);
                        transaction.replace(R.id.fragment_rank_container, fragment);
                        transaction.commitAllowingStateLoss();
                        rankContainer.setVisibility(View.VISIBLE);
                    } else {
                        rankContainer.setVisibility(View.GONE);
                    }

                    Cursor card = null;
                    try {
                        // Item rows are read only for coupons, so card stays null for other types
                        // and every later use checks for null. It is closed in finally.
                        if (programType == 4) {
                            card = StampoQueries.queryItems(this, cardId);
                        }

                        // since and until are in seconds and current is converted from
                        // milliseconds to match. An until of 0 never counts as ended. For example,
                        // since 100, until 0 and current 200 give started and not ended.
                        final long since = cursor.getLong(cursor.getColumnIndexOrThrow("r"));
                        final long until = cursor.getLong(cursor.getColumnIndexOrThrow("s"));
                        final long current = System.currentTimeMillis() / 1000;
                        final boolean started = current > since;
                        final boolean ended = until > 0 && current > until;

                        if (Deals.isProgramType(cursor)) {
                            final TextView title1 = (TextView) redeemViaQRCode
                                    .findViewById(R.id.program_redeem_via_qrscan_title);
                            final TextView subtitle = (TextView) redeemViaQRCode
                                    .findViewById(R.id.program_redeem_via_qrscan_sub_title);

                            // While participation is active, the QR button is shown with its
                            // normal text, and the item row supplies the QR flag and the
                            // confirmation image.
                            if (campaignParticipations && started && !ended) {
                                redeemViaQRCode.setVisibility(View.VISIBLE);
                                if (card != null) {
                                    card.moveToFirst();
                                    qrRedeemEnabled = card
                                            .getInt(card.getColumnIndexOrThrow("k")) == 1;
                                    imageUrl = card.getString(card.getColumnIndexOrThrow("i"));
                                }
                                if (isCampaign) {
                                    title1.setText(R.string.campaign_participate_button_top);
                                    subtitle.setVisibility(View.GONE);
                                } else {
                                    title1.setText(R.string.redeem_via_qrscan_title);
                                    subtitle.setText(R.string.redeem_via_qrscan_sub_title);
                                }
                            } else if (4 == programType) {
                                if (card != null && card.getCount() > 0) {
                                    card.moveToFirst();
                                    qrRedeemEnabled = card.getInt(card
                                            .getColumnIndexOrThrow("k")) == 1;
                                    final int deal = card
                                            .getInt(card.getColumnIndexOrThrow("h"));
                                    // A coupon whose item column "h" is positive, outside a
                                    // campaign and without participation, is shown as already
                                    // redeemed. The button is disabled and faded (background alpha
                                    // 90, title 160, subtitle 90 out of 255), the notice is
                                    // hidden, and the date is formatted from that value.
                                    if (!campaign && !campaignParticipations && deal > 0) {
                                        final String deliveryDateString = AppUtil.formatDate(deal);
                                        redeemViaQRCode.getBackground().setAlpha(90);
                                        title1.setTextColor(title1.getTextColors().withAlpha(160));
                                        subtitle.setTextColor(subtitle.getTextColors().withAlpha(90));
                                        subtitle.setVisibility(View.VISIBLE);

                                        redeemViaQRCode.setEnabled(false);
                                        redeemViaQRCode.setVisibility(View.VISIBLE);

                                        if (noticeTextView != null) {
                                            noticeTextView.setVisibility(View.GONE);
                                        }

                                        if (isCampaign) {
                                            title1.setText(R.string.campaign_participate_button_top_done);
                                            subtitle.setText(String.format(getResources()
                                                    .getString(
                                                            R.string.campaign_participate_button_bottom_done),
                                                    deliveryDateString));
                                        } else {
                                            title1.setText(R.string.redeemed_deal_title);
                                            subtitle.setText(String.format(
                                                    getResources().getString(
                                                            R.string.redeemed_deal_sub_title),
                                                    deliveryDateString));
                                        }
                                    }

                                    // A coupon whose item column "h" is 0 and that is not in a
                                    // survey campaign may show the add-to-favourites tutorial. It
                                    // shows only for non-campaign programs, when the stored done
                                    // flag is false and it has not already shown in this instance.
                                    if (!campaign && deal == 0) {
                                        if (!isCampaign && !Boolean.parseBoolean(SettingsStore
                                                .getValue(getApplicationContext(),
                                                        "is_tuto_coupon_done",
                                                        String.valueOf(false))) && !tutorialCouponShown) {
                                            final View dialog = OverlayHelper.showOverlay(this, R.layout.tutorial_coupon);
                                            final RelativeLayout genericLayout = (RelativeLayout) dialog.findViewById(R.id.tutorial_generic);
                                            final ImageView icon = (ImageView) dialog.findViewById(R.id.tutorial_icon);
                                            final TextView text = (TextView) dialog.findViewById(R.id.tutorial_text);
                                            final ImageView background = (ImageView) dialog.findViewById(R.id.tutorial_background);
                                            final Button button = (Button) dialog.findViewById(R.id.tutorial_button);

                                            icon.setImageResource(R.drawable.ic_tuto_add);
                                            text.setText(getString(R.string.tutorial_favorite));
                                            background.setImageResource(R.drawable.tuto_add_coupon);

                                            genericLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    // Both ways of closing the overlay write the done
                                                    // flag to SettingsStore and to the "tutorial"
                                                    // preferences; the button also adds the card before
                                                    // closing.
                                                    SettingsStore.putValue(getApplicationContext(), "is_tuto_coupon_done", String.valueOf(true));
                                                    getSharedPreferences("tutorial", MODE_PRIVATE).edit().putBoolean("coupon", true).apply();
                                                    OverlayHelper.hideOverlay(ProgramDetailActivity.this);
                                                }
                                            });

                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    addToMyStuff();
                                                    SettingsStore.putValue(getApplicationContext(),
                                                            "is_tuto_coupon_done",
                                                            String.valueOf(true));
                                                    getSharedPreferences("tutorial", MODE_PRIVATE).edit().putBoolean("coupon", true).apply();
                                                    OverlayHelper.hideOverlay(ProgramDetailActivity.this);
                                                }
                                            });
                                            tutorialCouponShown = true;
                                        }
                                    }
                                }
                            }
                        }

                        final Button surveyButton = (Button) findViewById(R.id.program_survey);
                        // getSurveyStamps returns -1 when there is no survey row or the query
                        // fails, which hides the button. 0 shows the no-reward text, and for
                        // example 3 shows the plural text with 3.
                        final int stamp = getSurveyStamps();
                        if (campaign && stamp >= 0) {
                            if (stamp > 0) {
                                surveyButton.setText(getResources().getQuantityString(
                                        R.plurals.n_take_survey_stamps, stamp, Integer.valueOf(stamp)));
                            } else {
                                surveyButton.setText(getResources().getString(
                                        R.string.take_survey_no_reward));
                            }
                            surveyButton.setVisibility(View.VISIBLE);
                            surveyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Intent intent = new Intent(ProgramDetailActivity.this,
                                            SurveyActivity.class);
                                    intent.putExtra("program_id", cardId);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            surveyButton.setVisibility(View.GONE);
                        }

                        // Prompt for wall post
                        if (wallPost) {
                            // The flag is cleared first so the redeemed dialog appears only once
                            // per request, even when the loader delivers again.
                            wallPost = false;
                            String iconPath = null;
                            final StepUpRank rank = new StepUpRank();
                            // A step-up program takes its icon from the redeemed rank taken from
                            // the intent. Other types build a rank from the program name and the
                            // item row's icon "i" and badge "j", which are null when no item row
                            // was read.
                            if (programType == 6) {
                                iconPath = redeemedRank.getIconUrl();
                            } else {
                                iconPath = card != null ? card.getString(card.getColumnIndexOrThrow("i")) : null;

                                rank.setTitle(programName);
                                rank.setIconUrl(iconPath);
                                rank.setBadgeUrl(card != null ? card.getString(card.getColumnIndexOrThrow("j")) : null);
                            }

                            final String serverGivenMessage = cursor.getString(cursor
                                    .getColumnIndexOrThrow("p"));
                            final String message = wallPostMessage(this, serverGivenMessage, title);
                            showRedeemedDialog(programType, wallPostPlaceId, iconPath, title,
                                    message, rank);
                        }
                    } finally {
                        if (card != null) {
                            card.close();
                        }
                    }

                    // Continue with place query
                    getSupportLoaderManager().initLoader(2, null, this);
                }
                break;
            case 2:
                Cursor places = null;
                // Campaign programs skip the place list and go straight to the image loader.
                if (isCampaign) {
                    // 引換券プレイス非表示対応
                    getSupportLoaderManager().initLoader(3, null, this);
                } else {
                    try {
                        places = StampoQueries.queryIdsByParent(this, cardId);

                        // When the number of local place rows differs from the number of loaded
                        // places, the missing ones are fetched. Ids of -1 or less are skipped, and
                        // ids already in the cursor are removed.
                        if (places.getCount() != cursor.getCount()) {
                            // 未取得のプレイスだけを取得する
                            final List<Long> placeIds = new ArrayList<Long>();
                            while (places.moveToNext()) {
                                final long bId = places.getLong(places.getColumnIndexOrThrow("b"));
                                if (bId > -1) {
                                    placeIds.add(bId);
                                }
                            }
                            while (cursor.moveToNext()) {
                                final long aId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                                // aId is boxed to Long, so this removes by value, not by index.
                                // For example, local ids {10, 11, 12} and a loaded id 10 leave
                                // {11, 12} to fetch.
                                placeIds.remove(aId);
                            }

                            final boolean isOnline = Boolean.parseBoolean(SettingsStore.getValue(
                                    this, "connectivity",
                                    String.valueOf(true)));
                            // Online, the batch task fetches the missing places; onError3 with
                            // request code 2 then restarts loader 2. Offline, the images load
                            // without waiting for the places.
                            if (isOnline) {
                                new SurveyBatchTask(this, placeIds, this)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                getSupportLoaderManager().initLoader(3, null,
                                        this);
                            }
                        } else {
                            // When the counts match, a single place gets a detail fragment and any
                            // other count, including zero, gets the list fragment; images then
                            // load.
                            if (1 == cursor.getCount()) {
                                cursor.moveToFirst();
                                final long placeId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                final Fragment fragment = PlaceDetailFragment.newInstance(placeId);
                                transaction.replace(R.id.program_places, fragment);
                                transaction.commitAllowingStateLoss();
                            } else {
                                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                final Fragment fragment = PlaceListFragment.newInstance(cardId, rewardCount, beenInPlaceDetail);
                                transaction.replace(R.id.program_places, fragment);
                                transaction.commitAllowingStateLoss();
                            }
                            getSupportLoaderManager().initLoader(3, null,
                                    this);
                        }
                    } finally {
                        if (places != null) {
                            places.close();
                        }
                    }
                }
                break;
            case 3:
                loadingIndicatorLayout.setVisibility(View.GONE);

                final String[] imagePaths = new String[cursor.getCount()];
                int index = 0;
                // The cursor is rewound first because a cursor delivered again may already be past
                // its first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    imagePaths[index] = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                    ++index;
                }

                // The first image path replaces imageUrl, which is later shown in the coupon
                // confirmation dialog.
                if (imagePaths.length > 0) {
                    imageUrl = imagePaths[0];
                }

                ViewPager pager;
                CirclePageIndicator indicator;
                if (cardData) {
                    pager = (ViewPager) findViewById(R.id.notification_images);
                    indicator = (CirclePageIndicator) findViewById(R.id.notification_image_indicator);
                    if (imagePaths.length == 0) {
                        pager.setAdapter(null);
                        pager.setVisibility(View.GONE);
                    } else {
                        final ViewGroup.LayoutParams lp = pager.getLayoutParams();
                        // The pager height is 5/8 of the screen width; for example, a 1080 px
                        // screen gives 675 px.
                        lp.height = getScreenWidth() * 5 / 8;
                        pager.setLayoutParams(lp);
                        pager.setAdapter(new DealImageAdapter(imagePaths));
                        indicator.setViewPager(pager);
                        pager.setVisibility(View.VISIBLE);
                    }
                    // The page indicator is shown only when there are two or more images to page
                    // through.
                    if (imagePaths.length < 2) {
                        indicator.setVisibility(View.GONE);
                    } else {
                        indicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    pager = (ViewPager) findViewById(R.id.card_images);
                    indicator = (CirclePageIndicator) findViewById(R.id.card_image_indicator);
                    if (imagePaths.length == 0) {
                        pager.setAdapter(null);
                        pager.setVisibility(View.GONE);
                    } else {
                        final ViewGroup.LayoutParams lp = pager.getLayoutParams();
                        lp.height = getScreenWidth() * 5 / 8;
                        pager.setLayoutParams(lp);
                        pager.setAdapter(new DealImageAdapter(imagePaths));
                        indicator.setViewPager(pager);
                        pager.setVisibility(View.VISIBLE);
                    }
                    if (imagePaths.length < 2) {
                        indicator.setVisibility(View.GONE);
                    } else {
                        indicator.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 4: {
                // ステップアッププログラムの利用ランク
                stepUpRanks = new ArrayList<StepUpRank>();
                while (cursor.moveToNext()) {
                    final StepUpRank rank = new StepUpRank();
                    rank.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("d")));
                    rank.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("e")));
                    rank.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("f")));
                    rank.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("h")));
                    rank.setBadgeUrl(cursor.getString(cursor.getColumnIndexOrThrow("i")));
                    stepUpRanks.add(rank);
                }

                if (!locationSent) {
                    reportLocation();
                    locationSent = true;
                }

                // continue with card permission (RANK) query
                final LoaderManager mgr = getSupportLoaderManager();
                // Loader 5 is destroyed and started again so its counts are recomputed against the
                // new rank list.
                mgr.destroyLoader(5);
                mgr.initLoader(5, null, this);
                break;
            }
            case 5: {
                // ランクごとの報酬数
                if (hasMultipleRanks()) {
                    // Each row's "b" is a position in stepUpRanks, which loader 4 sorts by "b",
                    // and the rows are counted per rank. For example, with three ranks and rows 0,
                    // 0, 2 the result is {2, 0, 1}, and no rows give {0, 0, 0}. With fewer than
                    // two ranks, rankCounts keeps its previous value, which is null until filled.
                    rankCounts = new int[stepUpRanks.size()];
                    while (cursor.moveToNext()) {
                        final int rankIndex = cursor.getInt(cursor.getColumnIndexOrThrow("b"));
                        ++rankCounts[rankIndex];
                    }
                }
                break;
            }
            case 6: {
                if (cursor.moveToFirst()) {
                    // 最終スタンプ日
                    TextView latestStampTextView = (TextView) findViewById(R.id.latest_stamp);
                    if (latestStampTextView != null) {
                        try {
                            // The latest stamp time is the largest "date" value in the JSON array
                            // from column "f", read as seconds. For example, dates 1500 and 1700
                            // give 1 700 000 ms. A value of 0 hides the view, and a parse error
                            // leaves the view unchanged.
                            long epochStamp = 0L;
                            final String stampJson = cursor.getString(cursor.getColumnIndexOrThrow("f"));
                            if (stampJson != null) {
                                final JSONArray stamps = new JSONArray(stampJson);
                                final int count = stamps.length();
                                for (int i = 0; i < count; i++) {
                                    final JSONObject rankObject = stamps.getJSONObject(i);
                                    if (rankObject != null && rankObject.has("date")) {
                                        final long timestamp = rankObject.getLong("date");
                                        if (epochStamp < timestamp) {
                                            epochStamp = timestamp;
                                        }
                                    }
                                }
                            }

                            epochStamp *= 1000L;
                            if (epochStamp != 0L) {
                                final Date date = new Date(epochStamp);
                                final SimpleDateFormat sdf = new SimpleDateFormat(getResources()
                                        .getString(R.string.latest_stamp_date_time_format), Locale
                                        .getDefault());
                                String dateString = sdf.format(date);
                                latestStampTextView.setVisibility(View.VISIBLE);
                                latestStampTextView.setText(String.format(getResources().getString(
                                        R.string.latest_stamp), dateString));
                            } else {
                                latestStampTextView.setVisibility(View.GONE);
                            }
                        } catch (final Exception e) {
                            // do nothing
                        }
                    }
                    final Date date = new Date();
                    final SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(
                            R.string.reward_expired_date_format), Locale.getDefault());

                    // 取得済み・次回の報酬期限
                    final TextView gotRewardExpiredTextView = (TextView) findViewById(R.id.recent_reward_expired);
                    // Columns "g" and "h" are reward expiry times in seconds; each is shown only
                    // when it is nonzero.
                    final long gotReward = cursor.getLong(cursor.getColumnIndexOrThrow("g"));
                    if (gotReward != 0L) {
                        date.setTime(gotReward * 1000L); // milliseconds
                        String dateString = sdf.format(date);
                        gotRewardExpiredTextView.setText(String.format(getResources().getString(
                                R.string.recent_reward_expired), dateString));
                        gotRewardExpiredTextView.setVisibility(View.VISIBLE);
                    } else {
                        gotRewardExpiredTextView.setVisibility(View.GONE);
                    }

                    final TextView nextRewardExpiredTextView = (TextView) findViewById(R.id.next_reward_expired);
                    final long nextReward = cursor.getLong(cursor.getColumnIndexOrThrow("h"));
                    if (nextReward != 0L) {
                        date.setTime(nextReward * 1000L); // milliseconds
                        String dateString = sdf.format(date);
                        nextRewardExpiredTextView.setText(String.format(getResources().getString(
                                R.string.next_reward_expired), dateString));
                        nextRewardExpiredTextView.setVisibility(View.VISIBLE);
                    } else {
                        nextRewardExpiredTextView.setVisibility(View.GONE);
                    }

                    // The total_count view shows the count from column "c" against the total from
                    // "d". Loader 7 writes the same view for membership cards, and only one of the
                    // two loaders is started for a given program type.
                    final int gotCount = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
                    final int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("d"));
                    final TextView totalStampTextView = (TextView) findViewById(R.id.total_count);
                    totalStampTextView.setText(String.format(getResources().getString(
                            R.string.total_stamp), gotCount, totalCount));
                    totalStampTextView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 7: {
                // Point total for membership cards, taken from the first row only.
                if (cursor.moveToFirst()) {
                    // 総ポイント数
                    final int point = cursor.getInt(cursor.getColumnIndexOrThrow("b"));
                    final TextView totalPointTextView = (TextView) findViewById(R.id.total_count);
                    totalPointTextView.setText(String.format(
                            getResources().getString(R.string.total_point), point));
                    totalPointTextView.setVisibility(View.VISIBLE);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // No cursor is kept past onLoadFinished, because every value is copied out there, so there
        // is nothing to release on reset.
        loader.getId();
    }

    /**
     * Image pager adapter. It reads the program's flags and item state once, in the constructor,
     * and uses them for every page.
     */
    private class DealImageAdapter extends PagerAdapter {

        private final String[] imagePaths;
        private final LayoutInflater inflater;
        private String iconPath;
        private int programType;
        private boolean starred;
        private boolean addable;
        private boolean redeemed;
        private boolean offerBadge;
        private int stampCount;

        public DealImageAdapter(final String[] imagePaths) {
            inflater = LayoutInflater.from(ProgramDetailActivity.this);
            this.imagePaths = imagePaths;

            Cursor card = null;
            Cursor item = null;
            try {
                // The details and items are queried synchronously. With several rows, the last
                // row's values win.
                card = StampoQueries.queryDetails(ProgramDetailActivity.this, cardId);
                while (card.moveToNext()) {
                    programType = card.getInt(card
                            .getColumnIndexOrThrow("j"));
                    iconPath = card.getString(card.getColumnIndexOrThrow("g"));

                    starred = card.getInt(card.getColumnIndexOrThrow("h")) > 0;
                    addable = card.getInt(card.getColumnIndex("l")) > 0;
                    redeemed = card.getInt(card.getColumnIndexOrThrow("m")) > 0;
                    offerBadge = card.getInt(card.getColumnIndexOrThrow("n")) > 0;
                }
                // Decrease the stored offer badge count
                if (offerBadge && programType == 4) {
                    final String count = SettingsStore.getValue(ProgramDetailActivity.this,
                            "count_offer_badge", "0");
                    final int offers = Integer.valueOf(count);
                    SettingsStore.putValue(ProgramDetailActivity.this, "count_offer_badge",
                            String.valueOf(offers - 1));
                }

                item = StampoQueries.queryItems(ProgramDetailActivity.this, cardId);
                item.moveToPosition(-1);
                while (item.moveToNext()) {
                    // Item column "h" of the last row. A nonzero value greys out a coupon that is
                    // neither starred nor redeemed.
                    stampCount = item.getInt(item.getColumnIndexOrThrow("h"));
                }

            } finally {
                if (card != null) {
                    card.close();
                }
                if (item != null) {
                    item.close();
                }
            }
        }

        @Override
        public int getCount() {
            return imagePaths.length;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final ViewPager viewPager = (ViewPager) container;
            final RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(
                    R.layout.view_deal_image, container, false);
            // The page is inflated without attaching it, then added with a height of 5/8 of the
            // pager width.
            viewPager.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    viewPager.getWidth() * 5 / 8);

            ImageView imageView = null;

            imageView = (ImageView) imageLayout.findViewById(R.id.deal_image);
            if (!TextUtils.isEmpty(imagePaths[position])) {
                final String url = "https://dashboard.cardapp.example/" + imagePaths[position];
                // Deal images are cached on disk but not in memory. A blank drawable covers
                // loading, an empty path and failure, and images fade in over 500 ms.
                ImageLoader.getInstance().displayImage(url, imageView,
                        new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                                .showImageOnLoading(R.drawable.blank)
                                .showImageForEmptyUri(R.drawable.blank)
                                .showImageOnFail(R.drawable.blank)
                                .displayer(new FadeInBitmapDisplayer(500))
                                .build());
            }
            final ImageView iconView = (ImageView) imageLayout.findViewById(R.id.deal_icon);
            if (!TextUtils.isEmpty(iconPath)) {
                final String url = "https://dashboard.cardapp.example/" + iconPath;
                ImageLoader.getInstance()
                        .displayImage(url, iconView,
                                new DisplayImageOptions.Builder().cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .showImageOnLoading(R.drawable.blank)
                                        .showImageForEmptyUri(R.drawable.blank)
                                        .showImageOnFail(R.drawable.blank)
                                        .displayer(new FadeInBitmapDisplayer(500))
                                        .build(),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(final String imageUri,
                                            final View view, final Bitmap loadedImage) {
                                        // The icon is made square after loading. The flag passed
                                        // to makeSquareBitmap is true only for URIs containing one
                                        // specific logo name.
                                        if (imageUri.contains("Yoshinoya_Logo")) {
                                            ((ImageView) view)
                                                    .setImageBitmap(AppUtil.makeSquareBitmap(
                                                            true, loadedImage));
                                        } else {
                                            ((ImageView) view)
                                                    .setImageBitmap(AppUtil.makeSquareBitmap(
                                                            false, loadedImage));
                                        }
                                    }
                                });

            }

            final ImageButton addButton = (ImageButton) imageLayout
                    .findViewById(R.id.deal_add);
            // The star button shows only for addable, non-campaign programs. An unstarred program
            // gets an add action. A starred coupon gets a remove action. A starred program of any
            // other type keeps its default background and has no listener.
            if (addable && !isCampaign) {
                addButton.setVisibility(View.VISIBLE);
                if (!starred) {
                    // manual addition
                    addButton.setBackgroundResource(R.drawable.ic_star_add);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            addToMyStuff();
                        }
                    });
                } else if (programType == 4) {
                    addButton.setBackgroundResource(R.drawable.ic_star_added);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            removeFromMyStuff();
                        }
                    });
                }
            } else {
                addButton.setVisibility(View.GONE);
            }

            // 引換済みのクーポンはグレースケールで表示
            if (programType == 4
                    && !starred && !redeemed && stampCount > 0) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                final ColorMatrixColorFilter cm = new ColorMatrixColorFilter(
                        matrix);
                imageView.setColorFilter(cm);
                iconView.setColorFilter(cm);
                addButton.setVisibility(View.GONE);
                imageLayout.findViewById(R.id.deal_redeemed).setVisibility(
                        View.VISIBLE);
            }

            // The page layout itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it directly.
            return imageLayout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                final Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the Facebook callback manager before the request codes here
        // are handled.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request 1624 comes from the QR scanner opened in onRedeemSelected. The task receives the
        // rank index that was current when it was built, and the index is reset to -1 afterwards.
        if (requestCode == 1624) {
            if (resultCode == Activity.RESULT_OK) {
                final String uuid = data.getStringExtra("SCAN_RESULT");
                new PlaceRequestTask.RedeemTask(this, uuid, null, null, null,
                        true, cardId, rankIndex, redeemedRank).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Unset when finished
                rankIndex = -1;
            }
        } else if (requestCode == 1) {
            // Request code 1 starts a check-in with the scan result, the photo bytes and the
            // current location.
            if (resultCode == Activity.RESULT_OK) {
                final String uuid = data.getStringExtra("SCAN_RESULT");
                final byte[] photoData = data.getByteArrayExtra("IMAGE");
                final LatLng location = AppUtil.getCurrentLatLng(this, StampoApplication
                        .getInstance(this).getSessionInfo());
                new PlaceRequestTask.CheckInTask(this, uuid, null, null, null,
                        location.latitude, location.longitude, photoData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (requestCode == 2) {
            // Request code 2 comes from the AuthActivity launch in onCreate; after a successful
            // login the card is synced.
            if (resultCode == Activity.RESULT_OK) {
                final List<Long> cardIdsToSync = new ArrayList<Long>();
                cardIdsToSync.add(cardId);
                new SyncSurveysTask(this, cardIdsToSync, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (requestCode == 50) {
            // A result of 51 carries user data to save for this card. Success restarts all
            // loaders. Errors show a toast only for a server code of 400 or above with a non-empty
            // message; for example, a 404 with a message shows the toast, and a network error
            // shows nothing.
            if (resultCode == 51) {
                final UserData data2 = data.getParcelableExtra("user_data");
                new UserDataSaveTask(ProgramDetailActivity.this, cardId, data2, true,
                        new UserDataSaveTask.Callback() {
                            @Override
                            public void onSuccess(final UserData userData) {
                                restartLoaders();
                            }

                            @Override
                            public void onError(final Exception ex) {
                                if (ex instanceof StampoServer.ServerException
                                        && ((StampoServer.ServerException) ex).getCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                                        && ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                                    Toast.makeText(ProgramDetailActivity.this, ex.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onSuccess(final Profile profile) {
        // noop
        return;
    }

    @Override
    public void onFailure(final Exception exception) {
        // noop
        return;
    }

    @Override
    public void onError3(final int requestCode) {
        // restartLoader is used instead of initLoader so the existing loader queries again.
        // Request code 1 also marks the card added, so later restartLoaders calls keep loader 1.
        if (requestCode == 2) {
            getSupportLoaderManager().restartLoader(2, null, this);
        } else if (requestCode == 1) {
            alreadyAdded = true;
            getSupportLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void onRewardClick(final int selected, final boolean retry) {
        // A selection of -1 keeps the previous redeemedRank. Any other value must be a valid index
        // into stepUpRanks.
        rankIndex = selected;
        if (-1 < this.rankIndex) {
            redeemedRank = stepUpRanks.get(this.rankIndex);
        }
        RedemptionConfirmationDialog.newInstance(redeemedRank, retry, cardId, rankIndex, canRedeem).showDialog(
                getSupportFragmentManager(), "confirmation_dialog");
    }

    /**
     * The rank chosen in StepUpRedeemDialog. Method 1 (touch) opens the NFC prompt; method 2 (QR)
     * opens the scanner, whose result (request 1624) redeems this rank.
     */
    @Override
    public void onRedeemSelected(final int rank, final int method) {
        rankIndex = rank;
        redeemedRank = stepUpRanks.get(rank);
        if (method == 1) {
            showNfcRedeemDialog();
        } else if (method == 2) {
            final Intent intent = new Intent(this, ScanQrBarcodeActivity.class);
            intent.setAction("ACTION_QR_SCAN");
            startActivityForResult(intent, 1624);
        }
    }

    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private void showRedeemedDialog(final int programType, final long placeId,
            final String iconPath, final String dealTitle,
            final String message, final StepUpRank rank) {
        // A chosen step-up rank, with an index of -1 or above and a non-null rank, takes
        // precedence. Otherwise the rank built from the program row is used, together with the
        // campaign flag. The programType parameter shadows the field.
        if (-1 < rankIndex && redeemedRank != null) {
            RedemptionConfirmedDialog.newInstance(programType, placeId, iconPath,
                    dealTitle, message, redeemedRank).show(
                    getSupportFragmentManager(), "confirmed_dialog");
        } else {
            RedemptionConfirmedDialog.newInstance(programType, placeId, iconPath,
                    dealTitle, message, rank, isCampaign).show(getSupportFragmentManager(),
                    "confirmed_dialog");
        }

        // UI end
        if (stepUpDialog != null) {
            stepUpDialog.dismissAllowingStateLoss();
        }
    }

    private void reportLocation() {
        final LatLng location = AppUtil.getCurrentLatLng(this, StampoApplication.getInstance(this)
                .getSessionInfo());
        // The nearby fetch gets the card id, the current coordinates from the session, and the
        // referer that opened this screen.
        new NearbyFetchTask2(this, cardId, location.latitude,
                location.longitude, referer)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false when ranks are not loaded yet or there is one rank or none; the single-rank
     * case is handled directly in the QR click path.
     */
    private boolean hasMultipleRanks() {
        if (null != stepUpRanks &&
                1 < stepUpRanks.size()) {
            return true;
        }
        return false;
    }

    private void showMerchantMessage(final String message) {
        new AlertDialog.Builder(this, R.style.Theme_Stampo_Dialog)
                .setTitle(R.string.merchant_msg).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private int getSurveyStamps() {
        Cursor query = null;
        int stamps;
        try {
            // Only the first row's "d" is used. No row, or any exception including a null cursor,
            // returns -1, and finally still closes the cursor on those early returns.
            query = getContentResolver().query(
                    StampoProvider.contentUri("r"),
                    new String[] {
                            "d"
                    },
                    "b = ?",
                    new String[] {
                            Long.toString(cardId)
                    }, null);
            if (query.getCount() <= 0) {
                return -1;
            }
            query.moveToFirst();
            stamps = query.getInt(query.getColumnIndexOrThrow("d"));
        } catch (final Exception e) {
            return -1;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return stamps;
    }

    private void addToMyStuff() {
        // A cardId of 0, the default when card_id is missing, skips both the save and the
        // broadcast.
        if (cardId != 0) {
            new StampSaveTask(this, cardId, placeId,
                    new ErrorCallback() {
                        // Both callbacks show the same added toast.
                        @Override
                        public void onError3(final int requestCode) {
                            final Toast t = Toast.makeText(ProgramDetailActivity.this,
                                    getString(R.string.added_to_my_stuff), Toast.LENGTH_SHORT);
                            t.show();
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            final Toast t = Toast.makeText(ProgramDetailActivity.this,
                                    getString(R.string.added_to_my_stuff), Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The sync broadcast is sent as soon as the save task is started, not when it
            // completes.
            final Intent intent = new Intent(MyStuffFragment.SYNC_ACTION);
            // broadcaster
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void removeFromMyStuff() {
        if (cardId != 0) {
            // Failure is silent; only onError3 shows the removed toast. The sync broadcast follows
            // immediately, as in addToMyStuff.
            new RemoveCardTask(this, cardId, new ErrorCallback() {
                @Override
                public void onFailure(final Exception ex) {
                }

                @Override
                public void onError3(final int requestCode) {
                    final Toast t = Toast.makeText(ProgramDetailActivity.this,
                            getString(R.string.removed_from_my_stuff), Toast.LENGTH_SHORT);
                    t.show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            final Intent intent = new Intent(MyStuffFragment.SYNC_ACTION);
            // broadcaster
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
