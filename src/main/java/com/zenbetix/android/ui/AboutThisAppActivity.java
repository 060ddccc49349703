/*
 * Sets up the action bar with the about title and fills the version line from the package's
 * versionName, then slides out to the right on back.
 */
package com.zenbetix.android.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;

/**
 * "About this app" from the More tab: the app's name and version.
 */
public class AboutThisAppActivity extends StampoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_this_app);

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.more_about_tamecco);

        try {
            // When the package lookup fails, the version view keeps its layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so it sets the exit
        // animation of that close.
        overridePendingTransition(R.anim.entrer_from_left, R.anim.exit_to_right);
    }
}
