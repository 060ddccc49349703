/*
 * Reads a typed phone number, checks it with libphonenumber and hands a valid one to the host
 * activity. onAttach binds the host as PhoneNumberListener. onCreateView wires the OK and problem
 * buttons to the same onClick, which tells them apart by view id. A number that fails to parse, or
 * parses but is not valid, leaves an error on the field and never reaches the listener.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenbetix.android.R;

import java.util.Locale;

/**
 * First step of the phone sign-in: reads a phone number and passes it to the host activity, which
 * must implement PhoneNumberListener.
 */
public class PhoneNumberFragment extends Fragment implements View.OnClickListener {
    /**
     * The OK path delivers only a parsed and validated number; the problem button calls
     * onProblem1Selected with no checks at all.
     */
    public interface PhoneNumberListener {
        void onPhoneNumberEntered(Phonenumber.PhoneNumber phoneNumber);

        void onProblem1Selected();
    }

    private EditText numberField;
    private PhoneNumberListener listener;

    public static PhoneNumberFragment newInstance() {
        return new PhoneNumberFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException on attach if the host does not implement PhoneNumberListener.
        listener = (PhoneNumberListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_number, container, false);
        numberField = (EditText) view.findViewById(R.id.phone_number);
        view.findViewById(R.id.phone_number_ok).setOnClickListener(this);
        view.findViewById(R.id.phone_number_problem).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_number_ok:
                // A number without a leading + is read as a number of the device's country.
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                // The region from the locale is used only for input without a country code; typing
                // "+33 ..." keeps France whatever the device locale is.
                try {
                    Phonenumber.PhoneNumber number = util.parse(numberField.getText().toString(),
                            Locale.getDefault().getCountry());
                    if (util.isValidNumber(number)) {
                        listener.onPhoneNumberEntered(number);
                        // Leaves the switch early, so the error below is set only after a parse
                        // exception or an invalid number.
                        break;
                    }
                } catch (NumberParseException e) {
                }
                // Both failure paths end here, because the empty catch falls through to this line.
                numberField.setError(getString(R.string.phone_number_invalid));
                break;
            case R.id.phone_number_problem:
                listener.onProblem1Selected();
                break;
        }
    }
}
