/*
 * Shows a dialog asking the user to wave the phone over a tag. newInstance packs the action, card
 * id, rank index and an optional redeemed rank into the arguments Bundle. Each onResume copies
 * those arguments into static fields, falling back to fixed defaults for any key that is absent.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.android.R;
import com.zenbetix.android.model.StepUpRank;

public class NfcRedemptionFragment extends android.support.v4.app.DialogFragment {

    /**
     * Static, so all instances share these values, and each onResume overwrites them with the
     * arguments of the fragment that resumed last.
     */
    private static int action = 1;

    private static long dealId = 0L;
    private static long cardId = 0L;

    private static int rankIndex = -1;
    private static StepUpRank redeemedRank;


    public static NfcRedemptionFragment newInstance(int action, long cardId, int rankIndex,
                                                    StepUpRank redeemedRank) {
        NfcRedemptionFragment fragment = new NfcRedemptionFragment();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putLong("card_id", cardId);
        args.putInt("rank_index", rankIndex);
        if (redeemedRank != null) {
            // The rank is stored only when one is given, so onResume can tell an absent rank from
            // a present one by its key.
            args.putParcelable("redeemed_rank", redeemedRank);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfc_redemption, container, false);
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.wave_your_phone_over_the_tag);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        if (args.containsKey("action")) {
            action = args.getInt("action");
        } else {
            action = 2;
        }

        // newInstance writes no deal_id key, so for fragments it builds this check reaches the
        // else branch and sets 0.
        if (args.containsKey("deal_id")) {
            dealId = args.getLong("deal_id");
        } else {
            dealId = 0L;
        }

        if (args.containsKey("card_id")) {
            cardId = args.getLong("card_id");
        } else {
            cardId = 0L;
        }

        if (args.containsKey("rank_index")) {
            rankIndex = args.getInt("rank_index");
        } else {
            rankIndex = -1;
        }

        // With no redeemed_rank key the static field keeps whatever an earlier instance stored in
        // it.
        if (args.containsKey("redeemed_rank")) {
            redeemedRank = (StepUpRank) args.getParcelable("redeemed_rank");
        }
    }
}
