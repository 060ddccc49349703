/*
 * Shows a dialog with one full-width button for each step-up rank whose quantity is positive, and
 * reports the chosen rank to the host activity. The ranks, the parallel quantities array and a
 * method value travel in the fragment arguments, so they survive recreation. The host must
 * implement OnRedeemListener. A tap passes the rank's index and the method to it, then dismisses
 * the dialog.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenbetix.android.R;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.util.AppUtil;

import java.util.ArrayList;

public class StepUpRedeemDialog extends DialogFragment implements View.OnClickListener {

    private ArrayList<StepUpRank> ranks;
    private int[] quantities;
    private int method;

    OnRedeemListener listener;

    /**
     * The bundle keys must match the ones read back in onCreate. A method must be supplied even
     * though this class only passes it through to the listener.
     */
    public static StepUpRedeemDialog newInstance(ArrayList<StepUpRank> ranks, int[] quantities,
            int method) {
        StepUpRedeemDialog ret = new StepUpRedeemDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("step_up_ranks", ranks);
        bundle.putIntArray("qty", quantities);
        bundle.putInt("method", method);
        ret.setArguments(bundle);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);

        // Without arguments, ranks and quantities stay null. onCreateView reads them without a
        // check, so the dialog must be created through newInstance.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            ranks = bundle.getParcelableArrayList("step_up_ranks");
            quantities = bundle.getIntArray("qty");
            method = bundle.getInt("method");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup content =
                (ViewGroup) inflater.inflate(R.layout.fragment_stepup_redeem_dialog,
                        container, false);
        final LinearLayout buttonContainer =
                (LinearLayout) content.findViewById(R.id.stepup_redeem_container);
        StepUpRank rank;
        // The loop runs over quantities, so ranks needs at least as many entries. Zero or negative
        // quantities get no button. Quantity 1 shows just the title, and quantity 3 shows "Title
        // x3". The index i is stored, so the listener receives the position in ranks, not the
        // button's position in the container.
        for (int i = 0; i < quantities.length; i++) {
            rank = ranks.get(i);
            if (quantities[i] == 1) {
                buttonContainer.addView(createRankButton(i, rank.getTitle()));
            } else if (quantities[i] > 1) {
                buttonContainer.addView(createRankButton(
                        i, rank.getTitle() + " x" + quantities[i]));
            }
        }
        return content;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before onCreateView, so listener is set before any button can be
            // tapped.
            listener = (OnRedeemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                    "OnItemSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The rank index comes from the tag set in createRankButton and is unboxed from Integer.
        final int rankIndex = (Integer) v.getTag(R.id.tag_rank_index);
        listener.onRedeemSelected(rankIndex, method);
        dismissAllowingStateLoss();
    }

    private Button createRankButton(int index, String title) {
        final Button button;

        // Each button fills the container's width and is 60 dp tall, converted to pixels for the
        // current screen density.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtil.dpToPx(60, getActivity()));

        button = new Button(getActivity());
        button.setTag(R.id.tag_rank_index, index);
        button.setText(title);
        // The size is in scaled pixels (sp), the default unit for setTextSize with one argument.
        button.setTextSize(20);
        button.setLayoutParams(params);
        button.setOnClickListener(this);

        return button;
    }

    public static interface OnRedeemListener {
        public void onRedeemSelected(int rankIndex, int method);
    }
}
