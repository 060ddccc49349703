/*
 * Shows the program list for one category by hosting ProgramListFragment, and decides where back
 * navigation leads. The category and referer extras read in onCreate choose the fragment's content
 * and the action bar title. A nonzero referer makes onBackPressed reopen StampoActivity after this
 * activity finishes. Category 2 never shows a list here: it sets the referer and backs out at
 * once.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.ui.helper.ActionBarHelper;

/**
 * Activity to show the user's programs of one category (cards, coupons, announcements,
 * vouchers or events).
 */
public class ProgramListActivity extends StampoBaseActivity {
    /**
     * Intent action put on the StampoActivity intent that onBackPressed starts, built from the
     * application's package name.
     */
    protected static final String actionNotificationListBackPressed = StampoApplication
            .packageName + ".action.NOTIFICATION_LIST_BACK_PRESSED";
    /**
     * Zero means back only finishes this activity; any positive value also restarts
     * StampoActivity.
     */
    private int referer = 0;
    private int category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_program_list);

        // Both extras default to 0 when absent. With no extras bundle at all, category stays 0,
        // which matches none of the title cases below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            referer = extras.getInt("referer", 0);
            category = extras.getInt("category", 0);
        }

        // Add the list fragment for the category
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.program_list_container, ProgramListFragment.newInstance(category));
        ft.commit();

        // Set up the action bar
        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);

        switch (category) {
            case 1:
                ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_my_cards);
                break;
            case 2:
                // Category 2 forces the referer so that the immediate back press below finishes
                // this activity and returns to StampoActivity instead of showing a list.
                referer = 1;
                onBackPressed();
                break;
            case 3:
                ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_my_coupons);
                break;
            case 4:
                ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_my_announcements);
                break;
            case 5:
                ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_my_vouchers);
                break;
            // Falls through to default, which only breaks.
            case 6:
                ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_my_events);
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().logTimedEventStart("ProgramListActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsTracker.getInstance().endTimedEvent("ProgramListActivity");
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();

        if (referer > 0) {
            // open the main activity again
            Intent intent = new Intent(ProgramListActivity.this, StampoActivity.class);
            // If StampoActivity is already at the top of its task, SINGLE_TOP makes it receive
            // this intent in onNewIntent rather than being created again.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(actionNotificationListBackPressed);
            startActivity(intent);
        }
    }
}
