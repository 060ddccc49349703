/*
 * Shows a dialog that cannot be cancelled and lists a redeem check's title, message and
 * restrictions. newInstance stores the check in the fragment arguments, and onCreate reads it back
 * before the dialog is built. onCreateDialog then fills one inflated row per restriction, and each
 * row holds a day description and its time labels. The continue button is the only way to close
 * the dialog.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zenbetix.android.R;
import com.zenbetix.android.model.PreRedeemCheck;
import com.zenbetix.android.util.AppUtil;

public class PreRedeemCheckDialog extends DialogFragment {
    private PreRedeemCheck redeemCheck;

    /**
     * The check travels in the arguments bundle under the same key that onCreate reads, so it is
     * still there when the system recreates the fragment.
     */
    public static PreRedeemCheckDialog newInstance(PreRedeemCheck redeemCheck) {
        PreRedeemCheckDialog fragment = new PreRedeemCheckDialog();
        Bundle args = new Bundle();
        args.putParcelable("precheckredeemobj", redeemCheck);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redeemCheck = getArguments().getParcelable("precheckredeemobj");
        // If the arguments hold no check, the fragment dismisses itself before any content is
        // built from it.
        if (redeemCheck == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.dialog_pre_redeem_check, null, false);

        AppCompatButton continueButton = (AppCompatButton)rootView.findViewById(R.id.ok_button);
        AppCompatTextView titleText = (AppCompatTextView)rootView.findViewById(R.id.title);
        AppCompatTextView subtitleText = (AppCompatTextView)rootView.findViewById(R.id.subtitle);
        LinearLayout restrictionsLayout = (LinearLayout)rootView.findViewById(R.id.restrictions);

        // A single LayoutParams instance is shared by every restriction row and every time label:
        // wrap content, centred horizontally, 10dp bottom margin. Editing it changes the spacing
        // of all of them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = AppUtil.dpToPxDefault(10.0f);

        titleText.setText(redeemCheck.title);
        subtitleText.setText(redeemCheck.message);
        int len = redeemCheck.restrictions.length;
        for (int i = 0; i < len; i++) {
            // The row is inflated with restrictionsLayout as parent but not attached, so its XML
            // layout params resolve against that parent. It is attached only at the addView below,
            // at index i, which keeps the source order.
            LinearLayout restrictionView = (LinearLayout)inflater.inflate(R.layout.pre_redeem_check_restriction, restrictionsLayout, false);
            AppCompatTextView dayView = (AppCompatTextView) restrictionView.findViewById(R.id.day_description);
            LinearLayout timeLayout = (LinearLayout)restrictionView.findViewById(R.id.time_description);
            String[] times = redeemCheck.restrictions[i].timeDescriptions;
            dayView.setText(redeemCheck.restrictions[i].daysDescription);

            int timeLen = times.length;
            // Each time description gets its own bold 16sp label inserted at index j. An empty
            // timeDescriptions array leaves a row that shows only the day text.
            for (int j = 0; j < timeLen; j++) {
                AppCompatTextView timeView = new AppCompatTextView(getActivity());
                timeView.setText(times[j]);
                timeView.setTypeface(Typeface.DEFAULT_BOLD);
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                timeLayout.addView(timeView, j, lp);
            }
            restrictionsLayout.addView(restrictionView, i, lp);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // With cancelable off, the back key and taps outside do not dismiss, so the continue
        // button's dismiss() is the only exit.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }
}
