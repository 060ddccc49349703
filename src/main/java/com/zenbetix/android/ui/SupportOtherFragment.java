/*
 * Collects a free-text answer and passes it to the activity through OtherListener, together with
 * the request code the fragment was created with. newInstance stores the request code in the
 * arguments, and onViewCreated reads it back and wires up the submit button and the action bar
 * title. onClick sends the text only when it isn't empty.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;

public class SupportOtherFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SupportOtherFragment.class.getSimpleName();

    private OtherListener listener;


    private EditText otherEditText;

    private int requestCode;

    public interface OtherListener {
        void submitOther(int requestCode, String value);
    }

    public static SupportOtherFragment newInstance(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        SupportOtherFragment fragment = new SupportOtherFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The window pans rather than resizes when the soft keyboard opens, at every screen
        // density.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return inflater.inflate(R.layout.fragment_support_other, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read back here so onClick can return it with the answer; getInt yields 0 if the key is
        // missing.
        requestCode = getArguments().getInt("requestCode");
        Button submit = (Button) view.findViewById(R.id.support_submit);
        otherEditText = (EditText) view.findViewById(R.id.support_other);
        submit.setOnClickListener(this);
        ActionBarHelper.setupActionBar(getActivity(), ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().getCustomView(), R.string.title_support_other);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When the activity doesn't implement OtherListener the exception is swallowed and
            // listener stays null.
            listener = (OtherListener) activity;
        } catch (ClassCastException e) {
            //don't care
        }
    }

    @Override
    public void onClick(View view) {
        // Only an empty string is rejected; text made of spaces alone counts as an answer and is
        // sent unchanged.
        if (!otherEditText.getText().toString().isEmpty()) {
            listener.submitOther(requestCode, otherEditText.getText().toString());
        } else {
            Toast.makeText(getActivity(), R.string.support_other_empty_text, Toast.LENGTH_SHORT).show();
        }

    }
}
