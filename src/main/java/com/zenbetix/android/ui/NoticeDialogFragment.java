/*
 * Shows an important notice in an alert dialog with an OK button and a "do not display this again"
 * button. The host activity must implement NoticeListener; onAttach enforces this and keeps the
 * activity as the listener. The notice arrives as a parcelable argument and is read back when the
 * dialog is built. A button press reports the notice id for "do not show again" and 0 for OK.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenbetix.android.R;
import com.zenbetix.android.model.ImportantNotice;

public class NoticeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private ImportantNotice notice;
    private NoticeListener listener;

    public interface NoticeListener {
        void onNoticeResult(long noticeId);
    }

    public static NoticeDialogFragment newInstance(ImportantNotice notice) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable("arg_notice", notice);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks NoticeListener fails at once with a RuntimeException
        // naming that activity.
        if (!(getActivity() instanceof NoticeListener)) {
            throw new RuntimeException(getActivity().getClass().getSimpleName() +
            " should implement " + NoticeListener.class.getSimpleName());
        }
        listener = (NoticeListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The notice is read again from the arguments each time the dialog is created, so it
            // survives recreation. Without arguments it stays null and the builder below would
            // fail.
            notice = args.getParcelable("arg_notice");
        }

        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(notice.getTitle())
                .setMessage(notice.getMessage())
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.do_not_display_this_again, this)
                .create();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The negative button means "do not display again" and reports the real notice id. The
            // positive button reports 0 instead.
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onNoticeResult(notice.getId());
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    // There is no break here; control falls into default, which only breaks.
                    listener.onNoticeResult(0);
                }
            default:
                break;
        }
    }
}
