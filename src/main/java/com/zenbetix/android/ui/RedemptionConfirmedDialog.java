/*
 * Shows a non-cancelable "redeemed" screen with a five-minute countdown and a display that
 * switches between the current date and time and a custom message. onCreate picks the message,
 * either from the step-up rank's badge URL or from program-type defaults, and records the start
 * time. onCreateDialog builds the view and starts two self-rescheduling Handler loops: a
 * once-per-second countdown and a two-second switch between the two displays. Both loops stop once
 * the static timerHandler is cleared, which happens when the close button is clicked or when a
 * background thread wakes after five minutes; that thread then dismisses the dialog. The static
 * fields are shared by every instance.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.StepUpRank;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RedemptionConfirmedDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Multiplied by 100 wherever it is used, so the countdown and the auto-dismiss both last
     * 300000 ms, which is five minutes.
     */
    private static final int EXPIRATION_DELAY = 3000;
    private static final int FLASH_INTERVAL = 2000;
    /**
     * Message codes for the two Handler loops: the once-per-second countdown update and the
     * date/message switch.
     */
    private static final int RESET_COUNTDOWN_TIMER = 12;
    private static final int ROTATE_DATE_AND_CUSTOM_INFO = 13;
    /**
     * Static stop flag for the loops: each message reschedules itself only while this is non-null.
     * A newly created dialog replaces it, and clearing it stops the loops of whichever handler it
     * held.
     */
    private static Handler timerHandler;
    /**
     * Static, so the alternation phase carries over from one dialog to the next instead of
     * starting fresh each time.
     */
    private static boolean blinking;
    private boolean campaign;
    private StepUpRank stepUpRank;
    private String customMessage;
    /**
     * Taken in onCreate and not saved, so a recreated fragment starts its countdown again from the
     * full five minutes.
     */
    private long startTime;

    public static RedemptionConfirmedDialog newInstance(int type, long placeId, String imageUri,
                                                        String title, String message , StepUpRank stepUpRank) {
        // Short form for non-campaign use; it passes campaign as false.
        return newInstance( type,  placeId,  imageUri,
                 title,  message ,  stepUpRank,  false);
    }

    public static RedemptionConfirmedDialog newInstance(int type, long placeId, String imageUri,
                                                        String title, String message ,StepUpRank stepUpRank, boolean campaign) {
        RedemptionConfirmedDialog f = new RedemptionConfirmedDialog();
        Bundle args = new Bundle();
        args.putInt("programType", type);
        args.putLong("placeId", placeId);
        args.putString("image_uri", imageUri);
        args.putString("title", title);
        args.putBoolean("campaign", campaign);
        args.putParcelable("step_up_rank", stepUpRank);
        args.putString("post_message", message);
        // With a step-up rank the badge URL becomes the custom message. Without one, the empty
        // string makes onCreate choose a default by program type.
        if (stepUpRank != null) args.putString("custom_message", stepUpRank.getBadgeUrl());
        else args.putString("custom_message", "");
        f.setArguments(args);
        return f;
    }

    public RedemptionConfirmedDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments from newInstance; the bundle is read without a null check.
        Bundle args = getArguments();
        // A missing type defaults to 4, the coupon case below.
        int type = args.getInt("programType", 4);
        campaign = args.getBoolean("campaign", false);
        stepUpRank = args.getParcelable("step_up_rank");
        customMessage = args.getString("custom_message", "");
        // For example, type 6 with no rank gives the card no-code text, and type 4 with campaign
        // set gives the campaign coupon text. Any other type leaves the message empty.
        if (customMessage.isEmpty()) {
            switch (type) {
                case 4:
                    if (campaign) customMessage = getResources().getString(R.string.campaign_no_code_coupon);
                    else customMessage = getResources().getString(R.string.redeemed_no_code_coupon);
                    break;
                case 6:
                    customMessage = getResources().getString(R.string.redeemed_no_code_card);
                    break;
                default:
                    customMessage = "";
                    break;
            }
        }
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_redemption_confirmed_2, null, false);
        TextView timerLabel = (TextView) view.findViewById(R.id.header_timer);
        TextView bonusName = (TextView) view.findViewById(R.id.reward_description);
        ImageView bonusIcon = (ImageView) view.findViewById(R.id.reward_icon );
        TextView dayLabel = (TextView) view.findViewById(R.id.date_day_month);
        TextView timeLabel = (TextView) view.findViewById(R.id.date_hour_min);
        TextView redeemAlert = (TextView) view.findViewById(R.id.redeem_alert);
        TextView courseName = (TextView) view.findViewById(R.id.course);
        TextView customInfo = (TextView) view.findViewById(R.id.custom_info);
        TextView customInfoNoCode = (TextView) view.findViewById(R.id.custom_info_no_code);
        Button closeDialogBtn = (Button) view.findViewById(R.id.close_dialog);
        TextView supportCode = (TextView) view.findViewById(R.id.support_id);
        // Shows the first six characters of the session code in upper case; the session code must
        // be at least six characters long, or substring throws.
        String code = StampoServer.getInstance().getSessionCode().substring(0, 6).toUpperCase();
        supportCode.setText(code);
        if(campaign)
        {
            redeemAlert.setVisibility(View.INVISIBLE);
        }
        if (stepUpRank != null) {
            bonusName.setText(stepUpRank.getSubtitle());
            if(!TextUtils.isEmpty(stepUpRank.getIconUrl()))
            {
                String imageUrl = "https://portal.example/" + stepUpRank.getIconUrl();
                ImageLoader.getInstance().displayImage(imageUrl, bonusIcon,new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.blank)
                        .showImageForEmptyUri(R.drawable.blank)
                        .showImageOnFail(R.drawable.default_rank)
                        .displayer(new FadeInBitmapDisplayer(500)).build());
            }

        }

        closeDialogBtn.setOnClickListener(this);
        // The views are captured by the handler, and it replaces the static timerHandler, which
        // makes this dialog's loops the running ones.
        timerHandler = createTimerHandler(getResources(), startTime, timerLabel, dayLabel, timeLabel, customInfo, customInfoNoCode, courseName, customMessage);
        // Each loop starts with one immediate message and then re-sends a copy of itself after a
        // delay.
        timerHandler.sendMessage(timerHandler.obtainMessage(RESET_COUNTDOWN_TIMER));
        timerHandler.sendMessage(timerHandler.obtainMessage(ROTATE_DATE_AND_CUSTOM_INFO));
        // Kept so the background thread clears timerHandler only if it still belongs to this
        // dialog, leaving a newer dialog's loops running.
        final Handler ownHandler = timerHandler;

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Sleeps for the full 300000 ms countdown; an interrupt ends the thread
                    // without dismissing the dialog.
                    Thread.sleep(EXPIRATION_DELAY * 100);
                    // Stops both handler loops of this dialog.
                    if (timerHandler == ownHandler)
                        timerHandler = null;

                    // After five minutes the fragment may be detached; then there is no activity
                    // to post the dismiss to.
                    final FragmentActivity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing must happen on the UI thread. The state-loss variant lets
                            // it proceed after the activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    });

                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

        }).start();

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog_AppCompat_Light)).setView(view).create();
        // Touching outside and pressing back both leave the dialog open, so only the close button
        // or the timeout ends it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The analytics value is always "no".
        String value = "no";
        switch (v.getId()) {
            case R.id.close_dialog:
                dismiss();
                AnalyticsTracker.getInstance().logEventWithPairs("redemption_confirmed", "wallpost", value);
                break;
        }

        // Runs on any click, so both loops stop at their next scheduled message.
        timerHandler = null;
    }

    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Static, so the handler keeps no reference to the fragment; everything it updates is passed
     * in. It is created with no Looper argument, so it runs on the looper of the thread that calls
     * this, which is the main thread from onCreateDialog.
     */
    static private Handler createTimerHandler(final Resources res, final long startTime, final TextView timerLabel, final TextView dayLabel, final TextView timeLabel, final TextView customInfo, final TextView customInfoNoCode, final TextView courseName, final String customMessage) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case RESET_COUNTDOWN_TIMER: {

                        // Remaining time is measured from startTime. Example: 75500 ms elapsed
                        // leaves 224500 ms, which is 3 minutes, and 224 - 180 = 44 seconds, giving
                        // "03 : 44".
                        long millis = EXPIRATION_DELAY * 100 - (System.currentTimeMillis() - startTime);
                        String timeLeft = String.format(Locale.getDefault(), "%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(millis),
                                TimeUnit.MILLISECONDS.toSeconds(millis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                        );

                        String baseString = res.getString(R.string.redeemed_time_count);
                        // The resource string is used as a format string, with the time text as
                        // its only argument.
                        String formattedTimeLeft = String.format( baseString, timeLeft);
                        timerLabel.setText(formattedTimeLeft);

                        SpannableString spanString = new SpannableString(timerLabel.getText());
                        // The span is placed at the first place the time text occurs in the
                        // formatted label, and it enlarges it 1.5 times and colors it red.
                        int start = spanString.toString().indexOf(timeLeft);
                        int end = spanString.toString().lastIndexOf(timeLeft);
                        spanString.setSpan(new RelativeSizeSpan(1.5f), start, start+timeLeft.length(), 0);
                        spanString.setSpan(new ForegroundColorSpan(res.getColor(R.color.red)), start, start+timeLeft.length(), 0);
                        timerLabel.setText(spanString);
                        if (timerHandler != null) {
                            // The message being handled is recycled after dispatch, so a copy is
                            // sent rather than the original.
                            Message m = Message.obtain(msg);
                            sendMessageDelayed(m, 1000);
                        }
                        break;
                    }
                    case ROTATE_DATE_AND_CUSTOM_INFO: {

                        final Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        if (customMessage != null) {
                            // When blinking is true the custom message is shown and the date and
                            // time are hidden. When it is false the date and time are shown and
                            // the message is hidden. The flag flips after every message, so each
                            // view stays up for two seconds.
                            if (blinking) {
                                // Default no-code texts and an empty message go to the no-code
                                // view, with the course name hidden. Any other message, such as a
                                // badge URL, goes to the regular info view with the course name
                                // shown.
                                if (customMessage.equals(res.getString(R.string.redeemed_no_code_card))
                                        || customMessage.equals(res.getString(R.string.redeemed_no_code_coupon))
                                        || customMessage.equals(res.getString(R.string.campaign_no_code_coupon)) || customMessage.isEmpty()) {
                                    courseName.setVisibility(View.INVISIBLE);
                                    courseName.setVisibility(View.INVISIBLE);
                                    customInfoNoCode.setText(customMessage);
                                    customInfoNoCode.setVisibility(View.VISIBLE);
                                } else {
                                    courseName.setVisibility(View.VISIBLE);
                                    customInfoNoCode.setVisibility(View.INVISIBLE);
                                    customInfo.setText(customMessage);
                                    customInfo.setVisibility(View.VISIBLE);
                                }
                                dayLabel.setVisibility(View.INVISIBLE);
                                timeLabel.setVisibility(View.INVISIBLE);

                            } else {
                                // The date and time patterns come from resources. Only a default
                                // locale equal to Japan formats with Japanese symbols; every other
                                // locale formats with English ones.
                                if(Locale.getDefault().equals(Locale.JAPAN))
                                {
                                    String dateFormat = new SimpleDateFormat(res.getString(R.string.redeemed_date_format), Locale.JAPAN).format(c.getTime());
                                    dayLabel.setText(dateFormat);

                                    String timeFormat = new SimpleDateFormat(res.getString(R.string.redeemed_time_format), Locale.JAPAN).format(c.getTime());
                                    timeLabel.setText(timeFormat);
                                }
                                else {
                                    String dateFormat = new SimpleDateFormat(res.getString(R.string.redeemed_date_format), Locale.ENGLISH).format(c.getTime());
                                    dayLabel.setText(dateFormat);

                                    String timeFormat = new SimpleDateFormat(res.getString(R.string.redeemed_time_format), Locale.ENGLISH).format(c.getTime());
                                    timeLabel.setText(timeFormat);
                                }
                                customInfo.setVisibility(View.INVISIBLE);
                                courseName.setVisibility(View.INVISIBLE);
                                customInfoNoCode.setVisibility(View.INVISIBLE);
                                dayLabel.setVisibility(View.VISIBLE);
                                timeLabel.setVisibility(View.VISIBLE);
                            }
                        }

                        // Flips even when the message is null, so the phase keeps alternating.
                        blinking = !blinking;


                        // Every switch is scheduled FLASH_INTERVAL (2000 ms) after the previous
                        // one, until timerHandler is cleared.
                        if (timerHandler != null) {
                            Message m = Message.obtain(msg);
                            sendMessageDelayed(m, FLASH_INTERVAL);
                        }
                        break;
                    }
                }
            }
        };
        return handler;
    }
}
