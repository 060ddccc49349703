/*
 * Shows the number the SMS code was sent to and hands the code the user enters to the host
 * activity. newInstance puts the parsed number into the arguments. onCreateView reads it back and
 * formats it in international form into the prompt. onAttach binds the host as the listener.
 * setCode can fill the field from outside, and the OK button passes the field's raw text up only
 * when it is non-empty.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenbetix.android.R;
import com.zenbetix.android.util.MaskEditText;

/**
 * Second step of the phone sign-in: reads the code sent by SMS to the given number and passes it
 * to the host activity, which must implement CodeEntryListener.
 */
public class PhoneCodeFragment extends Fragment implements View.OnClickListener {
    /**
     * Implemented by the host activity; the code it receives is the field's raw text and is never
     * empty.
     */
    public interface CodeEntryListener {
        void onCodeEntered(String code);
    }

    private MaskEditText codeField;
    private CodeEntryListener listener;

    /**
     * The number is stored as a Serializable in the arguments, which the framework keeps when it
     * re-creates the fragment.
     */
    public static PhoneCodeFragment newInstance(Phonenumber.PhoneNumber phoneNumber) {
        PhoneCodeFragment fragment = new PhoneCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable("phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CodeEntryListener makes this cast throw
        // ClassCastException on attach.
        listener = (CodeEntryListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_code, container, false);
        // Reads the key written by newInstance, so the fragment has to be created through that
        // factory.
        Phonenumber.PhoneNumber number = (Phonenumber.PhoneNumber) getArguments().getSerializable("phone_number");
        ((TextView) view.findViewById(R.id.phone_code_number)).setText(getString(R.string.phone_code_sent,
                PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)));
        codeField = (MaskEditText) view.findViewById(R.id.phone_code);
        view.findViewById(R.id.phone_code_ok).setOnClickListener(this);
        return view;
    }

    /**
     * Shows a code that was retrieved without user input.
     */
    public void setCode(String code) {
        // The field exists only once onCreateView has run, so a code that arrives earlier is
        // dropped.
        if (codeField != null) {
            codeField.setText(code);
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the masked field's getRawText rather than its displayed text; an empty result makes
        // the tap do nothing.
        String code = codeField.getRawText();
        if (!TextUtils.isEmpty(code)) {
            listener.onCodeEntered(code);
        }
    }
}
