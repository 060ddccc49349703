/*
 * Shows the terms of use and, when the user validates, refreshes the user with UserRefreshTask
 * before notifying the activity through TermsListener. The terms come from the Profile handed to
 * newInstance or, if that is absent, from a LoginTask started in onViewCreated. Either way the
 * profile ends up in the terms field, which onClick sends. The progressDialog field doubles as a
 * busy flag: onClick sets it, and onSuccess and onError clear it.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.task.UserRefreshTask;

import java.util.Calendar;

public class TermsOfUseFragment extends Fragment implements View.OnClickListener, UserRefreshTask.Callback {

    private TermsListener listener;

    private ProgressDialogFragment progressDialog;
    private Profile terms;

    public interface TermsListener {
        void onTermsAccepted(Profile terms);
    }

    public static TermsOfUseFragment newInstance(Profile terms) {
        TermsOfUseFragment fragment = new TermsOfUseFragment();
        // The profile is kept in a field rather than in the arguments. A fragment the framework
        // recreates therefore starts with null terms and takes the loading path in onViewCreated.
        fragment.terms = terms;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (TermsListener) activity;
        } catch (ClassCastException e) {
            // The activity must implement TermsListener; any other activity fails here with a
            // message naming the interface.
            throw new ClassCastException(activity.toString() + " must Implement " + TermsListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Calendar calendar = Calendar.getInstance();
        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        final TextView contentsTextView = (TextView) view.findViewById(R.id.contents_text_view);
        final Button validateButton = (Button) view.findViewById(R.id.validate);

        copyright.setText(String.format(
                getResources().getString(R.string.copyright), calendar.get(Calendar.YEAR)));
        validateButton.setOnClickListener(this);

        //Enable links
        contentsTextView.setLinksClickable(true);
        contentsTextView.setLinkTextColor(Color.BLUE);
        contentsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (terms != null && terms.getTermsOfUse() != null) {
            contentsTextView.setText(Html.fromHtml(terms.getTermsOfUse()));
        } else {
            // This call comes after setOnClickListener, which makes a view clickable, so the
            // button stays inert until the terms have loaded.
            validateButton.setClickable(false);
            LoginTask task = new LoginTask(getActivity(), new LoginTask.LoginCallback() {
                @Override
                public void onSuccess(final Profile loaded) {
                    // The loaded profile is displayed and kept in the terms field, which is what
                    // validation sends.
                    terms = loaded;
                    // A loaded profile without terms text still re-enables the button and leaves
                    // the text view unchanged.
                    if (loaded.getTermsOfUse() != null) {
                        contentsTextView.setText(Html.fromHtml(loaded.getTermsOfUse()));
                    }
                    validateButton.setClickable(true);
                }

                // On failure the button stays unclickable and no message is shown.
                @Override
                public void onFailure(Exception e) {
                }
            });
            task.execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.validate:
                if (progressDialog != null) {
                    // A refresh is already running.
                    break;
                }
                // The progress dialog stays up until the refresh finishes.
                progressDialog = ProgressDialogFragment.newInstance();
                // The dialog is shown before the task starts, so the guard above blocks a second
                // tap straight away.
                progressDialog.showDialog(getActivity().getSupportFragmentManager(), "dialog");
                UserRefreshTask task = new UserRefreshTask(
                        getActivity(), terms, this);
                // Runs on the shared thread pool rather than the serial executor, so it isn't
                // queued behind other AsyncTasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    @Override
    public void onSuccess(Profile terms) {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        // The activity receives the profile returned by the refresh, not the terms field.
        listener.onTermsAccepted(terms);
    }

    @Override
    public void onError(Exception e) {
        // On error only the dialog is closed and the field cleared, so the user can tap validate
        // again.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

}
