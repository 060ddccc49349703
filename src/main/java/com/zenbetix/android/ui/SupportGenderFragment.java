/*
 * Lets the user switch the stored profile gender to the other one, within a stored limit of
 * changes. onStart reads the current gender and the change count and limit from SettingsStore,
 * then fills the texts and images with the current and the target gender. onClick compares count
 * and limit to choose between a confirmation dialog and a refusal dialog. Confirming passes the
 * target gender to the activity through GenderListener. The views are looked up in onViewCreated
 * and must exist before onStart fills them.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.SettingsStore;

import java.util.Locale;

public class SupportGenderFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SupportGenderFragment.class.getSimpleName();
    /**
     * Set in onAttach only when the activity implements GenderListener; otherwise it stays null.
     */
    private GenderListener listener;

    private ImageView actualGenderImage;
    private ImageView nextGenderImage;
    private TextView descriptionText;
    private TextView confirmationText;
    private TextView selectedText;

    /**
     * Gender codes used here are 1 for male and 2 for female. After onStart, targetGender is
     * always the opposite of selectedGender.
     */
    private int selectedGender;
    private int targetGender;

    /**
     * Both are read in onStart, with -1 passed to SettingsStore as the default value.
     */
    private int genderCount;
    private int genderLimit;

    public interface GenderListener {
        void onGenderChosen(int targetGender);
    }

    public static SupportGenderFragment newInstance(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        SupportGenderFragment fragment = new SupportGenderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Screens of 320 dpi or more resize the window for the soft keyboard; lower densities pan
        // it instead.
        if (getResources().getDisplayMetrics().densityDpi >= 320) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return inflater.inflate(R.layout.fragment_support_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button submit = (Button) view.findViewById(R.id.support_submit);
        descriptionText = (TextView) view.findViewById(R.id.support_description);
        confirmationText = (TextView) view.findViewById(R.id.support_gender_confirmation);
        selectedText = (TextView) view.findViewById(R.id.support_gender_selected);
        actualGenderImage = (ImageView) view.findViewById(R.id.support_actual_gender);
        nextGenderImage = (ImageView) view.findViewById(R.id.support_next_gender);
        submit.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GenderListener) activity;
        } catch (ClassCastException e) {
            //don't care
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarHelper.setupActionBar(getActivity(), ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().getCustomView(), R.string.title_support_gender);


        // A missing entry counts as male through the "male" default, and any other stored string,
        // not only female, gives 2.
        selectedGender = "male".equals(SettingsStore.getValue(getActivity(), "profile_gender", "male")) ? 1 : 2;

        if (selectedGender == 1) {
            targetGender = 2;
            descriptionText.setText(String.format(getString(R.string.support_gender_current), getString(R.string.gender_male)));
            selectedText.setText(getString(R.string.gender_female));
            actualGenderImage.setImageResource(R.drawable.ic_male);
            nextGenderImage.setImageResource(R.drawable.ic_female);
        } else {
            targetGender = 1;
            descriptionText.setText(String.format(getString(R.string.support_gender_current), getString(R.string.gender_female)));
            selectedText.setText(getString(R.string.gender_male));
            actualGenderImage.setImageResource(R.drawable.ic_female);
            nextGenderImage.setImageResource(R.drawable.ic_male);
        }

        // The count is stored as an integer string; a value that isn't one makes Integer.valueOf
        // throw NumberFormatException.
        genderCount = Integer.valueOf(SettingsStore.getValue(getActivity(), "profile_gender_count",
                String.valueOf(-1)));
        // The limit is parsed as a double and truncated, so a stored "3.0" or "3.9" both give 3.
        genderLimit = Double.valueOf(SettingsStore.getValue(getActivity(), "profile_gender_limit",
                String.valueOf(-1.0))).intValue();

        // Only a Japanese locale shows how many changes remain; for example, count 1 and limit 3
        // show 2. Other locales get a fixed text.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            confirmationText.setText(String.format(getString(R.string.support_gender_limit_select), genderLimit - genderCount));
        } else {
            confirmationText.setText(getString(R.string.support_gender_limit));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.support_submit:
                // A change is allowed while the count is below the limit: count 2 with limit 3
                // opens the confirmation, and count 3 opens the refusal. With both at the -1
                // default, -1 < -1 is false, so the refusal shows.
                if (genderCount < genderLimit) {
                    showConfirmDialog();
                } else {
                    showFailDialog();
                }
                break;
        }
    }

    /**
     * The message names the gender the user would switch to: female when the current code is 1,
     * male when it is 2. The positive button reports targetGender and the negative one only closes
     * the dialog.
     */
    private void showConfirmDialog() {
        String message = "";
        if (selectedGender == 1) {
            message = String.format(getString(R.string.support_gender_dialog_message), getString(R.string.gender_female));
        } else if (selectedGender == 2) {
            message = String.format(getString(R.string.support_gender_dialog_message), getString(R.string.gender_male));
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.support_gender_dialog_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Hands the target gender to the activity; nothing is stored by this
                        // fragment.
                        listener.onGenderChosen(targetGender);
                    }
                })
                .setNegativeButton(getString(R.string.support_gender_dialog_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.show();
    }

    /**
     * Has a single button, labelled with the confirmation's negative string, which just closes the
     * dialog without calling the listener.
     */
    private void showFailDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.support_gender_dialog_fail_message))
                .setPositiveButton(getString(R.string.support_gender_dialog_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.show();
    }
}
