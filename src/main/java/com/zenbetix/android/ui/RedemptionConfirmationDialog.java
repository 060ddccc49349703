/*
 * Confirmation dialog for one StepUpRank reward, built only from the arguments given to
 * newInstance. It shows the reward's name, icon and description. When the reward is eligible, the
 * confirm button starts a PlaceRequestTask.RedeemTask, using the single recent session or the one
 * with the highest "c" value. When it is not eligible, the dialog becomes a plain notice with one
 * OK button. showDialog adds the dialog to a FragmentManager.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenbetix.android.R;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.PlaceRequestTask;

public class RedemptionConfirmationDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = RedemptionConfirmationDialog.class.getSimpleName();

    /**
     * Read from the parcelable arguments in onCreate. onCreateView dereferences it without a null
     * check, so the arguments must come from newInstance.
     */
    private StepUpRank rank;

    private boolean eligibleForRedemption;

    private long programId;

    private int rankIndex;

    /**
     * Used only when no recent session exists. If true, confirming does nothing but dismiss the
     * dialog.
     */
    private boolean zoneRequired = true;

    public static RedemptionConfirmationDialog newInstance(StepUpRank rank, boolean eligibleForRedemption, long programId, int rankIndex, boolean zoneRequired) {
        RedemptionConfirmationDialog dialog = new RedemptionConfirmationDialog();
        Bundle args = new Bundle();
        args.putParcelable("step_up_rank", rank);
        args.putBoolean("eligible_for_redemption", eligibleForRedemption);
        args.putLong("program_id", programId);
        args.putInt("rank_index", rankIndex);
        args.putBoolean("zone_required", zoneRequired);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the arguments were set by newInstance. Without them getArguments() is null and
        // this line throws.
        rank = args.getParcelable("step_up_rank");
        eligibleForRedemption = args.getBoolean("eligible_for_redemption");
        programId = args.getLong("program_id");
        rankIndex = args.getInt("rank_index");
        zoneRequired = args.getBoolean("zone_required");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_redemption_confirmation, container, false);

        StringBuilder rewardNameBuilder = new StringBuilder();
        // The title comes first, then a blank line and the subtitle if the subtitle is non-empty.
        // For example, "Coffee" and "Any size" become "Coffee\n\nAny size".
        rewardNameBuilder.append(rank.getTitle());
        if (!TextUtils.isEmpty(rank.getSubtitle())) {
            rewardNameBuilder.append("\n\n");
            rewardNameBuilder.append(rank.getSubtitle());
        }
        ((TextView) rootView.findViewById(R.id.reward_name)).setText(rewardNameBuilder.toString());

        // アイコンを表示
        if (!TextUtils.isEmpty(rank.getIconUrl())) {
            // The rank's icon value is treated as a path relative to a fixed server base. The
            // image view keeps its layout default when there is no icon path.
            String imageUrl = "https://dashboard.rewards.example/" + rank.getIconUrl();
            // The image is cached in memory and on disk. A blank drawable is shown while loading,
            // for an empty URI and on failure, then the image fades in over 500 ms.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.blank)
                    .showImageForEmptyUri(R.drawable.blank)
                    .showImageOnFail(R.drawable.blank)
                    .displayer(new FadeInBitmapDisplayer(500))
                    .build();
            ImageView imageView = (ImageView) rootView.findViewById(R.id.reward_img);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
        }

        // The literal string "null" is treated like an empty description and leaves the notice
        // hidden.
        if (!TextUtils.isEmpty(rank.getDescription()) && !TextUtils.equals(rank.getDescription(), "null")) {
            TextView reward_notice = (TextView) rootView.findViewById(R.id.reward_notice);
            reward_notice.setText(rank.getDescription());
            reward_notice.setVisibility(View.VISIBLE);
        }

        Button redeemYes = (Button) rootView.findViewById(R.id.redeem_yes);
        Button redeemNo = (Button) rootView.findViewById(R.id.redeem_no);
        // Only in the eligible case do both buttons work as confirm and cancel, with the
        // confirmation message and warning shown.
        if (eligibleForRedemption) {
            redeemYes.setOnClickListener(this);
            redeemNo.setOnClickListener(this);
            rootView.findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        } else {
            redeemYes.setText(getString(R.string.ok));
            redeemYes.setOnClickListener(this);
            redeemNo.setVisibility(View.GONE);
            rootView.findViewById(R.id.confirmation_message).setVisibility(View.GONE);
            rootView.findViewById(R.id.warning).setVisibility(View.GONE);
            rootView.findViewById(R.id.confirmation_message_2).setVisibility(View.GONE);
            // This runs after the description check above, so the notice is hidden for ineligible
            // rewards even when a description exists.
            rootView.findViewById(R.id.reward_notice).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before any content is set. The dialog's content view
        // has not been set yet at this point, so the request takes effect.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        Cursor cursor = null;
        switch (view.getId()) {
            case R.id.redeem_yes:
                // The redeem request is skipped when the fragment is no longer attached or the
                // reward is not eligible. The dialog is dismissed after this block in every case.
                if (isAdded()) {
                    if (eligibleForRedemption) {
                        try {
                            // If this returns null, getCount throws. The catch below logs the
                            // error and the dialog still closes.
                            cursor = StampoQueries.queryRecentSessions(getActivity());
                            // With no recent session, what happens depends on zoneRequired.
                            if (cursor.getCount() >= 1) {
                                // セッションが1つしか残っていない場合は、そのセッションをそのまま適用する
                                boolean isSingleSession = cursor.getCount() == 1;
                                // カーソルを動かす
                                cursor.moveToFirst();

                                if (isSingleSession) {
                                    // With exactly one session, columns "a" and "b" of that row
                                    // are used directly and column "c" is not compared.
                                    String siteName = cursor.getString(
                                            cursor.getColumnIndexOrThrow("a"));
                                    String sessionId = cursor.getString(
                                            cursor.getColumnIndexOrThrow("b"));

                                    PlaceRequestTask.RedeemTask redeemTask = new PlaceRequestTask.RedeemTask(
                                            getActivity(), null, null, siteName, sessionId, true, programId, rankIndex, rank);
                                    redeemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // Keeps the row with the largest "c". The strict comparison
                                    // keeps the earliest row on ties, so values -70, -55, -55
                                    // select the second row. If every row holds Integer.MIN_VALUE,
                                    // both names stay null.
                                    int rssi = Integer.MIN_VALUE;
                                    String siteName = null;
                                    String zoneId = null;
                                    do {
                                        int newRssi = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
                                        // The cursor was moved to the first row before this loop,
                                        // so the do-while reads every row, the first one included.
                                        if (rssi < newRssi) {
                                            siteName = cursor.getString(cursor.getColumnIndexOrThrow("a"));
                                            zoneId = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                                            rssi = newRssi;
                                        }
                                    } while (cursor.moveToNext());

                                    PlaceRequestTask.RedeemTask redeemTask = new PlaceRequestTask.RedeemTask(
                                            getActivity(), null, null, siteName, zoneId, true, programId, rankIndex, rank);
                                    redeemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                // Without sessions, a redemption is sent only when no zone is
                                // required. It passes null site and zone and the flag false.
                                if (!zoneRequired) {
                                    PlaceRequestTask.RedeemTask redeemTask = new PlaceRequestTask.RedeemTask(
                                            getActivity(), null, null, null, null, false, programId, rankIndex, rank);
                                    redeemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while querying or building the task is only logged. The
                            // finally block still closes the cursor.
                            Log.e(TAG, "Redemption request could not be started", e);
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }
                // Dismisses right after starting the task, so the RedeemTask does not depend on
                // this dialog staying open.
                dismiss();
                break;

            case R.id.redeem_no:
                dismiss();
                break;

            default:
                break;
        }
    }

    public void showDialog(FragmentManager manager,
                           String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        // commit() rather than commitAllowingStateLoss(), so calling this after the host has saved
        // its state throws IllegalStateException.
        transaction.add(this, tag);
        transaction.commit();
    }
}
