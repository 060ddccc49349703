/*
 * Lays out a reward card's stamp slots and later reveals them. setStamps clears the view, builds
 * one inflated FrameLayout per stamp and keeps them all in stampViews. The slots are either placed
 * over a scaled canvas at positions read from the reward's detail JSON, or arranged in centred
 * rows. setStamps has to run before updateStampVisibility, which reads that array to show slots,
 * bounce the newest ones and toggle the redeemed overlay from the step-up ranks. The context is
 * held weakly and cast to Activity in several places, and the four drawables are static, so they
 * are loaded once and shared by every instance.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.model.RewardInfo;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.model.StepUpReward;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom view that handles stamp layout
 *
 */
public class StampsView extends LinearLayout {

    /**
     * Cached across all instances; the bounds come from the stampSize of the instance that loads
     * them first, and later instances with another density reuse those bounds.
     */
    private static Drawable blankDrawable;
    private static Drawable launcherDrawable;
    private static Drawable rewardDrawable;
    private static Drawable redeemedDrawable;
    private WeakReference<Context> contextRef;
    /**
     * Screen density plus 0.5, used as a size multiplier: density 2.0 gives 2.5, so the 30 unit
     * grid slot width becomes 75 px.
     */
    private float scale;
    /**
     * One slot per stamp, index 0 holding stamp 1; rebuilt by each setStamps call and read by
     * updateStampVisibility.
     */
    private FrameLayout[] stampViews;

    /**
     * This is attached only to the last bouncing stamp, so revealing several stamps starts the
     * sign-in or profile flow once. The context must be an Activity, because it is cast to one.
     */
    private Animation.AnimationListener bounceListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the activity has been released the weak reference is empty and nothing happens.
            // A user who is not logged in is flagged for eager prompting and sent to AuthActivity
            // with action 2 and request code 2. A logged-in user with an incomplete profile is
            // sent to the missing-profile screen, and otherwise nothing is launched.
            if (contextRef.get() != null) {
                Activity activity = (Activity) (contextRef.get());
                StampoApplication app = StampoApplication.getInstance((Activity)contextRef.get());
                if (!app.isLoggedIn()) {
                    app.setShouldPromptEagerly(true);
                    Intent intent = new Intent(contextRef.get(), AuthActivity.class);
                    intent.putExtra("action", 2);
                    activity.startActivityForResult(intent, 2);
                } else if (!app.isProfileComplete()) {
                    AppUtil.launchMissingProfile(activity);
                }
            }
        }
    };

    /**
     * The delegated two-argument constructor already sets contextRef, the orientation and the
     * shared drawables.
     */
    public StampsView(Context context) {
        this(context, null);
        contextRef = new WeakReference<>(context);
    }

    public StampsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextRef = new WeakReference<Context>(context);
        setOrientation(VERTICAL);

        // For example, density 3.0 gives scale 3.5 and a stampSize of 70 px.
        scale = getResources().getDisplayMetrics().density + 0.5f;
        int stampSize = (int)(scale * 20.0f);

        // The null check means each drawable is loaded and sized only while its static field is
        // still empty.
        if (blankDrawable == null) {
            blankDrawable = context.getResources().getDrawable(R.drawable.blank_rectangle);
            blankDrawable.setBounds(0, 0, stampSize, stampSize);
        }

        if (launcherDrawable == null) {
            launcherDrawable = context.getResources().getDrawable(R.mipmap.ic_launcher);
            launcherDrawable.setBounds(0, 0, stampSize, stampSize);
        }

        if (rewardDrawable == null) {
            rewardDrawable = context.getResources().getDrawable(R.drawable.ic_reward);
            rewardDrawable.setBounds(0, 0, stampSize, stampSize);
        }

        if (redeemedDrawable == null) {
            redeemedDrawable = context.getResources().getDrawable(R.drawable.ic_redeemed);
            redeemedDrawable.setBounds(0, 0, stampSize, stampSize);
        }
    }

    /**
     * Rebuilds the slots from scratch, and the reward's detail text picks the layout. A JSON array
     * with exactly stampPoints entries gives the positioned image layout. Anything else falls back
     * to the row grid: text that is not a JSON array, a length mismatch, or a null reward, whose
     * exception is caught here. pointsCount and stepUpRankList are used only by the image layout.
     */
    public void setStamps(int pointsCount, int stampPoints, RewardInfo reward,
                                 List<StepUpRank> stepUpRankList, Bitmap stampImage) {
        this.removeAllViews();

        boolean customized = false;
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(reward.getDetailText());
            if (jsonArray.length() == stampPoints) {
                customized = true;
            }
        } catch (Exception e) {
        }

        // Allocated before either branch so both fill the same array; with 0 stamps it is empty.
        stampViews = new FrameLayout[stampPoints];

        if (customized) {
            // stamp layout
            if (stampImage == null && contextRef.get() != null) {
                // Falls back to the generic stamp art when no custom image was passed in.
                stampImage = BitmapFactory.decodeResource(contextRef.get().getResources(), R.drawable.ic_generic_stamp);
            }

            layoutStampsWithImages(pointsCount, stampPoints, jsonArray, stepUpRankList, stampImage);
        } else {
            // default grid layout when no stamp positions match the stamp count
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams((int) (scale * 30.0f), LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams rowLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            // Up to 6 stamps sit in one row; more are split into two rows, with the first row
            // taking the odd one: 7 gives 4 columns (4 + 3), 10 gives 5 (5 + 5).
            int columns = stampPoints;
            if (stampPoints > 6) {
                columns = (stampPoints + 2 - 1) / 2;
            }

            // Past 12 stamps the column count exceeds 6, so a fixed margin of 10 is used instead
            // of the stampMargin table.
            if (stampPoints > 12) {
                layoutParams.leftMargin = AppUtil.pxToDp(10, getContext());
                layoutParams.rightMargin = AppUtil.pxToDp(10, getContext());
            } else {
                layoutParams.leftMargin = stampMargin(columns);
                layoutParams.rightMargin = stampMargin(columns);
            }

            // Only a single-row layout gets space below its row.
            if (stampPoints <= 6) {
                rowLayoutParams.bottomMargin = AppUtil.pxToDp((int) (scale * 30.0f), getContext());
            }

            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout rowLayout = null;
            for (int i = 0; i < stampPoints; i++) {
                // A new row starts at every multiple of columns; with 0 stamps the loop body never
                // runs, so the modulo by a zero column count is never reached.
                if (i % columns == 0) {
                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                }

                stampViews[i] = (FrameLayout)inflater.inflate(R.layout.view_custom_stamp, null);
                rowLayout.addView(stampViews[i], layoutParams);

                // The row is attached when it fills or when the last stamp lands in it: 9 stamps
                // in 5 columns attach rows after i = 4 and i = 8.
                if (i % columns == columns - 1 || i == stampPoints - 1) {
                    this.addView(rowLayout, rowLayoutParams);
                }
            }
        }
    }

    /**
     * Places each slot at a fixed offset in one RelativeLayout using the x and y of the matching
     * JSON entry, after scaling the stamp bitmap and the redeemed overlay to the screen. It needs
     * a live Activity context, and nothing is added when the reference has been cleared.
     */
    private void layoutStampsWithImages(int pointsCount, int stampPoints, JSONArray jsonArray,
                                        List<StepUpRank> stepUpRankList, Bitmap stampBitmap) {
        if (contextRef.get() != null) {
            Display display =
                    ((Activity)contextRef.get()).getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // stamp positions are given on a 590 px wide canvas; scale them to the screen width.
            float factor = (metrics.widthPixels - AppUtil.dpToPx(14.0f, contextRef.get()) - 10) / 590.0f;
            // For example, a 1080 px wide screen where dpToPx(14) returns 42 gives factor (1080 -
            // 42 - 10) / 590 ≈ 1.742, so a 100 px stamp bitmap is scaled to 174 px.
            int scaledStampSize = Math.round(stampBitmap.getWidth() * factor);
            stampBitmap = AppUtil.scaleBitmap(stampBitmap, scaledStampSize);
            // The redeemed overlay gets the same size so it covers the stamp exactly.
            Bitmap redeemedBitmap =
                    AppUtil.scaleBitmap(BitmapFactory.decodeResource(contextRef.get().getResources(),
                            R.drawable.ic_redeemed), scaledStampSize);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;

            LayoutInflater inflater =
                    (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout rel = new RelativeLayout(getContext());
            for (int i = 0; i < stampPoints; i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                    stampViews[i] = (FrameLayout)inflater.inflate(R.layout.view_custom_stamp, null);

                    if (stampBitmap != null) {
                        ImageView stampImageView = (ImageView) stampViews[i].findViewById(R.id.stamp_image);
                        stampImageView.setImageBitmap(stampBitmap);
                        stampImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    // Only slots whose 1-based position matches an available rank receive the
                    // overlay bitmap; updateStampVisibility later decides whether it shows.
                    if (isRankAvailable(pointsCount, i + 1, stepUpRankList)) {
                        if (redeemedBitmap != null) {
                            ImageView redeemedStampImageView = (ImageView) stampViews[i].findViewById(R.id.redeemed_stamp_image);
                            redeemedStampImageView.setImageBitmap(redeemedBitmap);
                            redeemedStampImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                    RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    // 0.44 centers the image
                    params.leftMargin = Math.round(factor * jsonObject.getInt("x"));
                    // Offsets the slot left and up from the JSON point so the point falls inside
                    // the stamp. With factor 1.742, x 295 and size 174, leftMargin = round(514.0)
                    // - round(76.48) = 514 - 76 = 438 px. The top uses 2.725 instead: round(174 /
                    // 2.725) = 64.
                    params.leftMargin -= Math.round(scaledStampSize / 2.275f);
                    params.topMargin = Math.round(factor * jsonObject.getInt("y"));
                    params.topMargin -= Math.round(scaledStampSize / 2.725f);

                    // Kept hidden until updateStampVisibility reveals it.
                    stampViews[i].setVisibility(INVISIBLE);
                    rel.addView(stampViews[i], params);
                } catch (Exception e) {
                    // A malformed entry, such as one that is not an object or lacks x or y, is
                    // logged and skipped, so the remaining stamps are still placed.
                    e.printStackTrace();
                }
            }
            this.addView(rel, layoutParams);
        }
    }

    /**
     * Shows the first min(stampPoints, stampViews.length) slots and leaves later slots as they
     * were. A null stampDates returns before anything changes; otherwise its contents are not
     * read. For each shown slot at an available rank, the redeemed overlay is then made visible or
     * gone according to isRewardRedeemed.
     */
    public void updateStampVisibility(String[] stampDates, int pointsCount,
                                      int stampPoints, int freeRankCount,
                                      int freeRewardCount, boolean animateLast,
                                      List<StepUpRank> stepUpRankList,
                                      List<StepUpReward> redeemedRewardList) {
        if (stampDates == null) {
            return;
        }

        int visibleStamps = Math.min(stampPoints, stampViews.length);

        for (int i = 0; i < stampViews.length; i++) {
            if (i < visibleStamps) {
                stampViews[i].setVisibility(VISIBLE);

                // With animateLast set, the last freeRewardCount shown slots bounce, and a count
                // of 0 bounces none. For example, 5 shown and freeRewardCount 2 animates i = 3 and
                // 4, and only i = 4 gets bounceListener.
                if (visibleStamps <= i + freeRewardCount && animateLast) {
                    Animation reveal = AnimationUtils.loadAnimation(getContext(),
                            R.anim.bounce_stamp);
                    if (i == visibleStamps - 1) {
                        reveal.setAnimationListener(bounceListener);
                    }
                    stampViews[i].startAnimation(reveal);
                }
            }
        }

        for (int i = 0; i < stampViews.length; i++) {
            if (i < visibleStamps) {
                if (isRankAvailable(pointsCount, i + 1, stepUpRankList)) {
                    // Reached only at available ranks, the same slots that were given the overlay
                    // bitmap during layout.
                    ImageView redeemedStampImageView = (ImageView) stampViews[i].findViewById(R.id.redeemed_stamp_image);

                    if (isRewardRedeemed(pointsCount, i + 1, stepUpRankList, redeemedRewardList)) {
                        redeemedStampImageView.setVisibility(VISIBLE);
                    } else {
                        redeemedStampImageView.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * Turns a JSON array of objects whose "date" field holds Unix seconds into month/day labels in
     * the device's default time zone, without leading zeros: an instant on March 5 becomes "3/5".
     * Returns null for null input or any JSON error, including a missing date field.
     */
    public static String[] formatStampDates(String stampDates) {
        if (stampDates != null) {
            try {
                JSONArray dateArray = new JSONArray(stampDates);
                String[] stampDatesArray = new String[dateArray.length()];
                // One Calendar instance is reused for every entry.
                Calendar cal = Calendar.getInstance();

                for (int i = 0; i < stampDatesArray.length; i++) {
                    // Seconds to milliseconds, done in long arithmetic.
                    long time = dateArray.getJSONObject(i).getLong("date") * 1000;
                    cal.setTimeInMillis(time);
                    stampDatesArray[i] = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
                }

                return stampDatesArray;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Looks for the first rank whose number equals the 1-based stampPoint. That match returns true
     * when points is zero or less or the rank is not yet achieved. A null list or no match returns
     * false.
     */
    private boolean isRankAvailable(int points, int stampPoint, List<StepUpRank> stepUpRanks) {
        if (stepUpRanks != null) {
            Iterator<StepUpRank> iterator = stepUpRanks.iterator();
            while(iterator.hasNext()) {
                StepUpRank stepUpRank = iterator.next();
                if (stampPoint == stepUpRank.getRank()) {
                    return points <= 0 || !stepUpRank.isAchieved();
                }
            }
        }
        return false;
    }

    /**
     * Returns false whenever the context is gone or the user is not logged in. Otherwise it
     * returns false only if a rank at list index i has the given stamp number and some reward has
     * the same points and a step count equal to i. Every other case returns true, including null
     * lists. The list index i, not the rank number, is compared with getStepCount.
     */
    private boolean isRewardRedeemed(int points, int stampPoint, List<StepUpRank> stepUpRanks,
                                     List<StepUpReward> redeemedRewards) {
        if (contextRef.get() != null &&
                StampoApplication.getInstance((Activity)contextRef.get()).isLoggedIn()) {
            if (stepUpRanks != null && redeemedRewards != null) {
                for (int i = 0; i < stepUpRanks.size(); i++) {
                    StepUpRank rank = stepUpRanks.get(i);
                    if (stampPoint == rank.getRank()) {
                        for (StepUpReward reward : redeemedRewards) {
                            if (points == reward.getPoints() && i == reward.getStepCount()) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Fewer columns get wider margins: 3 gives 75, 4 gives 55, 5 gives 30, 6 gives 25, and any
     * other count 15. The value goes through AppUtil.pxToDp before use.
     */
    private int stampMargin(int columns) {
        int marginDp = 15;
        if (columns == 3) {
            marginDp = 75;
        } else if (columns == 4) {
            marginDp = 55;
        } else if (columns == 5) {
            marginDp = 30;
        } else if (columns == 6) {
            marginDp = 25;
        }

        return AppUtil.pxToDp(marginDp, getContext());
    }
}
