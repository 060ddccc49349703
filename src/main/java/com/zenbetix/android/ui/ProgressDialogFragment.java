/*
 * Shows a progress dialog that cannot be cancelled. Its content view holds a text view, and
 * callers can update it from any thread. The text view is captured in onViewCreated, and
 * setProgress forwards to it, or does nothing until the view exists.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbetix.android.R;

public class ProgressDialogFragment extends DialogFragment {
    private TextView progressText;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable off, the back key and outside taps cannot close the dialog, so the
        // caller must dismiss it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Theme_Stampo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressText = (TextView)view.findViewById(R.id.progress_tv);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, where commit() would throw. The dialog may then be missing after a restore.
     */
    public void showDialog(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * The int is passed to TextView.setText(int), which takes a string resource ID. Off the main
     * thread, the update is posted to the view's queue so it runs on the UI thread.
     */
    public void setProgress(final int progress) {
        if (progressText != null) {
            if ("main".equals(Thread.currentThread().getName())) {
                progressText.setText(progress);
            } else {
                progressText.post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(progress);
                    }
                });
            }
        }
    }
}
