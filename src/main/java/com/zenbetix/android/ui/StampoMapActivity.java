/*
 * Hosts PlaceMapFragment for the place and position given in the launching intent's extras. It
 * titles the bar as directions when place_id is positive and as a map otherwise, and logs which
 * tab opened the map. On back it returns RESULT_OK with a refresh_place_list flag that
 * setRefreshPlaceList can turn on.
 */
package com.zenbetix.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;

public class StampoMapActivity extends StampoBaseActivity {

    private boolean refreshPlaceList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stampo_map);

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws. Missing place_id, coordinates or tab_index read as 0.
        Bundle extras = getIntent().getExtras();
        long placeId = extras.getLong("place_id");
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        int pageNumber = extras.getInt("page_number", 0);
        int tabIndex = extras.getInt("tab_index");

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            PlaceMapFragment placeMapFragment = PlaceMapFragment.newInstance(placeId, latitude, longitude, pageNumber, tabIndex);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_map_container, placeMapFragment);
            transaction.commitAllowingStateLoss();
        }

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        if (placeId > 0) {
            ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_directions);
        } else {
            ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_map);
        }

        // Only tabs 0, 1 and 3 are logged; 2 or any other index logs nothing.
        if (tabIndex == 0) {
            AnalyticsTracker.getInstance().logEventWithPairs("map",
                    "tab", "stores_nearby");
        } else if (tabIndex == 1) {
            AnalyticsTracker.getInstance().logEventWithPairs("map",
                    "tab", "offers");
        } else if (tabIndex == 3) {
            AnalyticsTracker.getInstance().logEventWithPairs("map",
                    "tab", "deals");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().logTimedEventStart("StampoMapActivity");
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.getInstance().endTimedEvent("StampoMapActivity");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.fragment_map_container) != null) {
            ft.remove(fragmentManager.findFragmentById(R.id.fragment_map_container));
        }

        // By onDestroy the state may already be saved, and a plain commit would then throw, so
        // commitAllowingStateLoss is used.
        ft.commitAllowingStateLoss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result reuses the launching intent with the flag added; it is false unless
        // setRefreshPlaceList(true) was called.
        setResult(RESULT_OK, getIntent().putExtra("refresh_place_list", refreshPlaceList));
        super.onBackPressed();
    }

    protected void setRefreshPlaceList(boolean refreshPlaceList) {
        this.refreshPlaceList = refreshPlaceList;
    }
}
