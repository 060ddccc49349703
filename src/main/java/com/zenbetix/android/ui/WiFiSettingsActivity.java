/*
 * Lets the user edit two settings stored as strings: a Wi-Fi signal threshold, default "50", and a
 * stamp accumulation interval, default "3600". onCreate loads the stored values, or the defaults,
 * into two text fields. Tapping submit writes both fields back exactly as typed and closes the
 * screen.
 */
package com.zenbetix.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.SettingsStore;

public class WiFiSettingsActivity extends StampoBaseActivity implements View.OnClickListener {

    private EditText thresholdField;
    private EditText cooldownField;

    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);

        // The defaults are stored as strings, to match the string-valued store. They apply only
        // when no value has been saved.
        final String threshold = SettingsStore.getValue(this, "wifi_signal_threshold",
                String.valueOf(50));
        final String cooldown = SettingsStore.getValue(this, "stamp_accumulation_interval",
                String.valueOf(3600));

        thresholdField = (EditText) findViewById(R.id.threshold);
        thresholdField.setText(threshold);

        cooldownField = (EditText) findViewById(R.id.cooldown);
        cooldownField.setText(cooldown);

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.wifi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                final String threshold = thresholdField.getText().toString();
                final String cooldown = cooldownField.getText().toString();

                // The raw text is saved without parsing, so an empty or non-numeric entry is
                // stored as is. Any code that reads these keys must handle that.
                SettingsStore.putValue(this, "wifi_signal_threshold", threshold);
                SettingsStore.putValue(this, "stamp_accumulation_interval", cooldown);

                // The screen finishes without setting a result. Leaving by back saves nothing.
                finish();
                break;
        }
    }
}
