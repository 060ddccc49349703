/*
 * Shows the rank tiers of one program and, below them, a card barcode area, using a chain of
 * cursor loaders. Loader 1 fills eligibleRankIndices first. Only after that does it start loader 2
 * (programType 2, plain point-threshold rows) or loader 3 (programType 6, tappable reward
 * buttons), so eligibility is known when rows are built. Once either delivers, loader 4 loads the
 * user's card data and appends either a scan button or a barcode. Reward taps go to the host
 * activity through RewardClickListener, which onAttach requires the host to implement. Scan taps
 * start ScanQrBarcodeActivity from the host.
 */
package com.zenbetix.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.task.UserDataSaveTask;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.List;

public class ProgramRankFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = ProgramRankFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate. Stays 0 when the "program_id" key is absent, and 0
     * stops the loader chain after loader 1.
     */
    private long programId;

    /**
     * Chooses which rank loader runs and how each row is drawn: 2 gives threshold rows, 6 gives
     * reward buttons. Any other value shows no rows and no scan area.
     */
    private int programType;

    private LinearLayout rankLayout;

    /**
     * Values of column "b" from loader 1. A reward row is eligible when its 0-based cursor
     * position equals one of these values.
     */
    private List<Integer> eligibleRankIndices = new ArrayList<Integer>();

    private RewardClickListener listener;

    /**
     * Keeps the delete hint from being counted and animated more than once per fragment instance
     * when loader 4 redelivers.
     */
    private boolean hintShown = false;

    /**
     * Filled by loader 4 and shared with the scan button's intent and the barcode long-press save
     * task. Set to null when loader 4 returns no row.
     */
    private UserData userData;

    /**
     *
     * @param programType プログラムタイプ
     * @param programId プログラムID
     */
    public static ProgramRankFragment newInstance(int programType, long programId) {
        // The keys "program_type" and "program_id" must match those read in onCreate.
        ProgramRankFragment fragment = new ProgramRankFragment();
        Bundle args = new Bundle();
        args.putInt("program_type", programType);
        args.putLong("program_id", programId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only if the fragment was created without newInstance. Then both
        // fields keep their default 0.
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("program_id")) {
                this.programId = args.getLong("program_id");
            } else {
                this.programId = 0;
            }

            this.programType = args.getInt("program_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_rank, container, false);

        // Held so the loader callbacks can append rows and the scan view to this container after
        // the view exists.
        rankLayout = (LinearLayout) view.findViewById(R.id.program_rank_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only loader 1 is started here. Every later loader is started from onLoadFinished, in
        // order.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All four queries filter on column "a" by programId. An id outside 1 to 4 returns null.
        Loader<Cursor> loader = null;

        switch (id) {
            case 1:
                // Loaders 1 to 3 pass programId as a bound selection argument and sort by "b".
                // Loader 2's rows and loader 3's rows therefore come in "b" order, which gives the
                // positions matched against eligibleRankIndices.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("d"),
                        new String[] { "b" },
                        "a = ?",
                        new String[] { Long.toString(programId) },
                        "b");
                break;

            case 2:
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("f"),
                        new String[] { "b", "c", "d", "e" },
                        "a = ?",
                        new String[] { Long.toString(programId) },
                        "b");
                break;

            case 3:
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("c"),
                        new String[] { "b", "d" },
                        "a = ?",
                        new String[] { Long.toString(programId) },
                        "b");
                break;

            // ユーザー情報取得
            case 4:
                // Unlike the other queries, programId is concatenated into the selection text, and
                // no sort order is given.
                loader =  new CursorLoader(getActivity(),
                        StampoProvider.contentUri("g"),
                        new String[] { "b", "a", "c", "d", "e", "f", "h", "i", "j" },
                        "a=" + programId,
                        null,
                        null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // Cleared first so a redelivered cursor replaces the eligible positions instead of
                // adding duplicates.
                eligibleRankIndices.clear();
                if (0 < data.getCount()) {
                    data.moveToPosition(-1);
                    int index = 0;
                    while (data.moveToNext()) {
                        // Each value read here is later compared with a row position of loader 3.
                        // For example, stored values 0 and 2 make the first and third reward
                        // buttons eligible.
                        index = data.getInt(data.getColumnIndexOrThrow("b"));
                        eligibleRankIndices.add(index);
                    }
                }

                // Rank rows are loaded only after eligibility is known, and only for a nonzero
                // programId. initLoader reuses an existing loader, so a redelivery of loader 1
                // does not create a second one.
                if (2 == programType && 0L != programId) {
                    getLoaderManager().initLoader(2, null, this); // Start loading rank data

                } else if (6 == programType && 0L != programId) {
                    getLoaderManager().initLoader(3, null, this); // Start loading rank data
                }
                break;

            case 2:
            case 3:
                if (0 < data.getCount()) {
                    data.moveToPosition(-1);
                    int threshold;
                    String title;
                    String description;
                    String notice;
                    while (data.moveToNext()) {
                        // The row layout is chosen by programType, not by loader id. Type 2 can
                        // only come through loader 2 and type 6 through loader 3, because of the
                        // branch that started them.
                        switch (programType) {
                            case 2:
                                threshold = data.getInt(data.getColumnIndexOrThrow("b"));
                                // The threshold number is passed as a string to the n_points
                                // format. For example, threshold 300 is inserted as "300".
                                String thresholdText = String.format(getResources().getString(R.string.n_points), String.valueOf(threshold));
                                title = data.getString(data.getColumnIndexOrThrow("c"));
                                description = data.getString(data.getColumnIndexOrThrow("d"));
                                notice = data.getString(data.getColumnIndexOrThrow("e"));

                                View rankView = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.item_membership_program_rank, rankLayout, false);

                                // Rows whose position AppUtil.isEven does not report as even get
                                // the silver background, giving alternating row colours.
                                if (!AppUtil.isEven(data.getPosition())) {
                                    rankView.setBackgroundColor(getResources().getColor(R.color.silver));
                                }

                                TextView rankThreshold = (TextView) rankView.findViewById(R.id.rank_threshold);
                                rankThreshold.setTextColor(getResources().getColor(R.color.htc_fix_text_color));
                                rankThreshold.setText(thresholdText);

                                TextView rankTitle = (TextView) rankView.findViewById(R.id.rank_title);
                                rankTitle.setTextColor(getResources().getColor(R.color.black));
                                rankTitle.setText(title);

                                TextView rankDescription = (TextView) rankView.findViewById(R.id.rank_description);
                                rankDescription.setTextColor(getResources().getColor(R.color.htc_fix_text_color));
                                rankDescription.setText(description);

                                // The notice view stays hidden unless the text is non-empty and is
                                // not the literal string "null".
                                if (!TextUtils.isEmpty(notice) && !"null".equals(notice)) {
                                    TextView rankNotice = (TextView) rankView.findViewById(R.id.rank_notice);
                                    rankNotice.setTextColor(getResources().getColor(R.color.htc_fix_text_color));
                                    rankNotice.setText(notice);
                                    rankNotice.setVisibility(View.VISIBLE);
                                }

                                rankLayout.addView(rankView);
                                break;

                            case 6:
                                int maxStamps = data.getInt(data.getColumnIndexOrThrow("b"));
                                String buttonTitle = String.format(getResources().getString(R.string.n_stamps), maxStamps);
                                String prizeInfo = data.getString(data.getColumnIndexOrThrow("d"));
                                // Produces two lines: the stamp count, then the prize text with
                                // its own line breaks removed. The first "\n" in the result is the
                                // split point used below.
                                buttonTitle = buttonTitle + "\n" + prizeInfo.replace("\n", "");
                                final float defaultSp = 16F;
                                final float density = getResources().getDisplayMetrics().scaledDensity;
                                // Converts 16sp to pixels with the scaled density, because
                                // AbsoluteSizeSpan here takes pixels. For example, a scaledDensity
                                // of 2.0 gives 32px.
                                int textSize = Math.round(defaultSp * density);
                                SpannableString spannable = new SpannableString(buttonTitle);
                                // The span runs from the first line break to the end, so only the
                                // prize line gets the 16sp size and the stamp line keeps the
                                // button's own text size.
                                int pos = buttonTitle.indexOf("\n");
                                spannable.setSpan(new AbsoluteSizeSpan(textSize), pos, buttonTitle.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                boolean isEligible = false;
                                // Linear scan of eligibleRankIndices. Duplicate values in that
                                // list do not matter because the loop stops at the first match.
                                for (int i = 0; i < eligibleRankIndices.size(); i++) {
                                    if (data.getPosition() == eligibleRankIndices.get(i)) {
                                        isEligible = true;
                                        break;
                                    }
                                }

                                View rewardView = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.item_program_rank, rankLayout, false);

                                Button rewardButton = (Button) rewardView.findViewById(R.id.reward_button);
                                // The position and eligibility are stored on the button itself, so
                                // onClick can report them without keeping a separate list of
                                // buttons.
                                rewardButton.setTag(R.id.tag_rank_index, data.getPosition());
                                rewardButton.setTag(R.id.tag_eligible_for_redemption, isEligible);
                                rewardButton.setOnClickListener(this);
                                rewardButton.setText(spannable);

                                // Ineligible buttons stay clickable and report isEligible false.
                                // Only their background, text colour and shadow change.
                                if (!isEligible) {
                                    rewardButton.setBackgroundResource(R.drawable.button_reward_not_redeemable);
                                    rewardButton.setTextColor(getActivity().getResources().getColor(R.color.unredeem_text_color));
                                    rewardButton.setShadowLayer(2, 1, 1, getActivity().getResources().getColor(R.color.offwhite));
                                }

                                rankLayout.addView(rewardView);
                                break;
                        }
                    }
                }

                // restartLoader rather than initLoader, so the card data is queried again each
                // time rank rows are delivered. The scan view is always added after the rank rows.
                getLoaderManager().restartLoader(4, null, this);
                break;

            case 4:
                // A null cursor or an empty one leaves userData null and adds no scan view.
                if (null != data && data.moveToFirst()) {
                    View scanView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.item_program_rank_scan, rankLayout, false);

                    TextView title = (TextView) scanView.findViewById(R.id.scan_title);
                    TextView subtitle = (TextView) scanView.findViewById(R.id.scan_subtitle);
                    ImageButton scanbutton = (ImageButton) scanView.findViewById(R.id.scan_button);
                    ImageView barcode = (ImageView) scanView.findViewById(R.id.scan_barcode);
                    TextView barcodeNum = (TextView) scanView.findViewById(R.id.scan_barcode_number);
                    final TextView hintDelete = (TextView) scanView.findViewById(R.id.hint_delete);

                    // Only the first row of the cursor is read into userData.
                    userData = new UserData();
                    userData.loadFromCursor(data);

                    title.setText(userData.title);
                    subtitle.setText(userData.subtitle);

                    // When there is no card data, the scan button is shown and its clicks go to
                    // onClick. Otherwise the barcode, its number and the long-press handler are
                    // shown instead.
                    if (null == userData.data) {
                        // データなし -> スキャンボタンを表示
                        scanbutton.setVisibility(View.VISIBLE);
                        scanbutton.setOnTouchListener(new TouchFeedbackListener());
                        barcode.setVisibility(View.GONE);
                        barcodeNum.setVisibility(View.GONE);
                        hintDelete.setVisibility(View.GONE);
                        scanbutton.setOnClickListener(this);
                    } else {
                        // データあり -> バーコードを表示
                        scanbutton.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                        subtitle.setVisibility(View.GONE);
                        barcode.setVisibility(View.VISIBLE);
                        barcodeNum.setVisibility(View.VISIBLE);

                        // ヒント表示
                        SharedPreferences tutorialSettings = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
                        // The hint is shown at most 5 times in all, counted in the "tutorial"
                        // preferences. For example, a stored count of 4 shows it once more and
                        // stores 5, and after that it never shows again.
                        int showHint = 5;
                        int showCount = tutorialSettings.getInt("hint_delete_long_press", 0);

                        // The count is increased before the animation starts, so a hint counts as
                        // shown even if the view is removed mid-animation.
                        if (showCount < showHint && !hintShown) {
                            hintShown = true;
                            SharedPreferences.Editor edit = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit();
                            edit.putInt("hint_delete_long_press", showCount + 1).apply();

                            hintDelete.setVisibility(View.VISIBLE);

                            // Animate text size
                            ObjectAnimator sizeAnimator = ObjectAnimator.ofFloat(hintDelete,
                                    getResources().getResourceEntryName(android.R.attr.textSize),
                                    22F, 16F);
                            // The property name resolves to "textSize", so the animator calls
                            // TextView.setTextSize(float), shrinking the hint from 22 to 16sp.
                            // With one repeat it runs twice, about 3 seconds in total.
                            sizeAnimator.setDuration(1500);
                            sizeAnimator.setRepeatCount(1);
                            sizeAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Hides the hint after the second run. Removing the listeners
                                    // stops this callback from firing again for the same animator.
                                    hintDelete.setVisibility(View.GONE);
                                    animation.removeAllListeners();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            sizeAnimator.start();
                        }

                        // バーコード表示
                        barcodeNum.setText(userData.data);

                        barcode.setOnTouchListener(new TouchFeedbackListener());

                        // setBackground exists only from API 16, so older devices use the
                        // deprecated setBackgroundDrawable with the same drawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            barcode.setBackgroundDrawable(AppUtil.createBarcodeDrawable(getActivity(), userData.data));
                        } else {
                            barcode.setBackground(AppUtil.createBarcodeDrawable(getActivity(), userData.data));
                        }

                        // バーコードをロングタップしたらバーコ-ド削除ダイアログを表示
                        barcode.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Confirming runs UserDataSaveTask with the current userData and
                                // the flag false. Cancelling passes a null listener, so it only
                                // closes the dialog.
                                new AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                                        .setTitle(getString(R.string.barcode_delete_dialog_title))
                                        .setMessage(getString(R.string.barcode_delete_dialog_message))
                                        .setPositiveButton(getString(R.string.barcode_delete_dialog_positive_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // On success the host is cast to
                                                // ProgramDetailActivity and told to restart its
                                                // loaders. The activity is checked for null first,
                                                // because the fragment may be detached by the time
                                                // the task finishes.
                                                new UserDataSaveTask(getActivity(), programId, userData, false, new UserDataSaveTask.Callback() {
                                                    @Override
                                                    public void onSuccess(UserData savedUserData) {
                                                        // ローダをリスタート
                                                        if (null != getActivity()) {
                                                            ((ProgramDetailActivity) getActivity()).restartLoaders();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception ex) {
                                                        // Only ServerException errors with a code of 400 or
                                                        // more and a non-empty message are shown as a toast.
                                                        // Every other error is ignored without any message.
                                                        if (ex instanceof StampoServer.ServerException) {
                                                            if (((StampoServer.ServerException) ex).getCode() >= 400) {
                                                                if (null != ex.getMessage() && !ex.getMessage().isEmpty()) {
                                                                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }).setNegativeButton(getString(R.string.barcode_delete_dialog_negative_button), null)
                                        .show();
                                // Returning false reports the long press as not consumed.
                                return false;
                            }
                        });
                    }

                    // Appended after the rank rows, so the card area is always the last child of
                    // rankLayout.
                    rankLayout.addView(scanView);
                } else {
                    // No card row was found, so the scan button path has no userData to send.
                    userData = null;
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time when the host does not implement RewardClickListener,
            // and the exception is rethrown with a message naming the host.
            listener = (RewardClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reward_button:
                // The tags are set only on buttons built in the programType 6 branch. They unbox
                // here to the position and eligibility stored when the row was built.
                int rankIndex = (int) v.getTag(R.id.tag_rank_index);
                boolean eligibleForRedemption = (boolean) v.getTag(R.id.tag_eligible_for_redemption);
                listener.onRewardClick(rankIndex, eligibleForRedemption);
                break;

            // カードのバーコードをスキャン
            case R.id.scan_button:
                // The scan view is only present once loader 4 has set userData, so the intent
                // carries the loaded card data.
                if (null != getActivity()) {
                    Intent intent = new Intent(getActivity(), ScanQrBarcodeActivity.class);
                    intent.setAction("ACTION_BARCODE_CODE_39");
                    intent.putExtra("userdata", userData);
                    // Started from the activity, so the result with request code 50 is delivered
                    // to the host's onActivityResult and not to this fragment's.
                    getActivity().startActivityForResult(intent, 50);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Implemented by the host activity, which receives the 0-based row position and whether that
     * rank is eligible.
     */
    public interface RewardClickListener {
        public void onRewardClick(int rankIndex, boolean isEligible);
    }
}
