/*
 * Asks the user to confirm removing a program, with texts chosen by program type, and on yes calls
 * a RemoveConfirmListener. newInstance stores the name and type in the arguments, onCreate reads
 * them back, and onCreateView fills the layout. The listener is found at click time, from
 * setListener, the target fragment or the host activity.
 */
package com.zenbetix.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenbetix.android.R;

public class RemoveProgramDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Held only in memory; it is not saved in the arguments.
     */
    private RemoveConfirmListener listener;
    private String programName;
    private int programType;

    public RemoveProgramDialog() {}

    public static RemoveProgramDialog newInstance(String programName, int type) {
        RemoveProgramDialog f = new RemoveProgramDialog();
        Bundle args = new Bundle();
        args.putString("program_name", programName);
        args.putInt("program_type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the dialog is created, so it is done in onCreate, before
        // onCreateDialog runs.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle b = getArguments();
        if (b != null) {
            programName = b.getString("program_name");
            programType = b.getInt("program_type");
        } 
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_program_confirmation, container, false);
        TextView name = (TextView) view.findViewById(R.id.program_name);
        name.setText(programName);

        TextView title = (TextView) view.findViewById(R.id.remove_program_title);
        TextView message = (TextView) view.findViewById(R.id.remove_program_message);

        // Type 4 uses coupon texts, 5 announcement texts, and 1, 2, 3 and 6 card texts. Any other
        // type keeps the layout's own title and message.
        switch (programType) {
            case 4: 
                title.setText(getActivity().getResources().getString(R.string.remove_coupon_confirmation_title));
                message.setText(getActivity().getResources().getString(R.string.remove_coupon_confirmation));
                break;
            case 1:
            case 2:
            case 3:
            case 6: 
                title.setText(getActivity().getResources().getString(R.string.remove_card_confirmation_title));
                message.setText(getActivity().getResources().getString(R.string.remove_card_confirmation));
                break;
            case 5:
                title.setText(getActivity().getResources().getString(R.string.remove_announcement_confirmation_title));
                message.setText(getActivity().getResources().getString(R.string.remove_announcement_confirmation));
                break;
        } 

        Button yesBtn = (Button) view.findViewById(R.id.remove_yes);
        Button noBtn = (Button) view.findViewById(R.id.remove_no);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_yes:
                // setListener should be called before the user can tap yes. The listener is not kept
                // across recreation, so a recreated dialog falls back to its target fragment or activity.
                RemoveConfirmListener l = listener;
                if (l == null && getTargetFragment() instanceof RemoveConfirmListener) {
                    l = (RemoveConfirmListener) getTargetFragment();
                } else if (l == null && getActivity() instanceof RemoveConfirmListener) {
                    l = (RemoveConfirmListener) getActivity();
                }
                // When no listener is found, yes only closes the dialog, the same as no.
                if (l != null) {
                    l.onConfirm();
                }
                // The state-loss variant lets the dialog close even if the click arrives after the
                // host has saved its state.
                dismissAllowingStateLoss();
                break;
            case R.id.remove_no:
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    public void setListener(RemoveConfirmListener listener) {
        this.listener = listener;
    }

    public interface RemoveConfirmListener {
        void onConfirm();
    }
}
