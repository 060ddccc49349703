/*
 * Shows a single place: a pager of images that also carries the name, icon, deal text and
 * categories, plus a friends count, related place cards with paging, coupon and announcement
 * buttons, a program catalogue fragment and a map fragment. Three cursor loaders read local
 * provider data, and each loader 1 result also calls syncPlaceData, which may start a
 * SurveyBatchTask. Loader 3 compares its rows against an ordered query and starts a
 * SyncSurveysTask for ids it lacks. Both tasks finish in onError3, which clears the task fields
 * and restarts loader 1 or loader 3. The pager adapter reads fields that bindPlaceData stored, so
 * the pages show the last bound place row.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.ItemRecord;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.NearbyPlacesTask2;
import com.zenbetix.android.task.PlaceRequestTask;
import com.zenbetix.android.task.SurveyBatchTask;
import com.zenbetix.android.task.SyncSurveysTask;
import com.zenbetix.android.task.UserDataSaveTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.AppUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one place chosen by the "id" extra. Loader 1 binds the place row and then drives loaders 2
 * and 3, and background tasks report back through onError3.
 */
public class PlaceDetailActivity extends StampoBaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ErrorCallback {

    // **********************************************************************
    //
    //  Fields
    //
    // **********************************************************************

    private static final String logTag = PlaceDetailActivity.class.getSimpleName();

    /**
     * Action set on the intent that reopens StampoActivity in onBackPressed when referer is 1 or
     * 2, so that activity can tell it was reached by leaving this screen.
     */
    protected static final String actionPlaceDetailBackPressed = StampoApplication.packageName + ".action.PLACE_DETAIL_BACK_PRESSED";

    /**
     * Taken from the "id" extra and stays 0 when the intent has no extras; every loader selection
     * and task in this class filters on it.
     */
    private long placeId = 0;
    /**
     * Each of these three is assigned in bindPlaceData only when its column is non-empty, so an
     * empty value keeps the earlier one; PlaceImagePagerAdapter reads them when it builds each
     * page.
     */
    private String placeName;
    private String placeIconPath;
    private String dealDescription;
    /**
     * Filled by ItemRecord.loadItems in bindPlaceData; each pager page lists at most the first two
     * names.
     */
    private List<ItemRecord> categories;
    /**
     * Starts from column "t". The load-more button is added only when this is above 3 at bind
     * time, and each loaded page subtracts 10 from it whatever the page size.
     */
    private int remainingCount;
    /**
     * Result of parseStringList on column "n", so it is null when that column is empty or not a
     * JSON array; the friends text is shown only when the list has entries.
     */
    private ArrayList<String> friendNames;

    /**
     * Zero-based page index passed to NearbyPlacesTask2. It rises by one after each loaded page,
     * and while it is 0 the first three results replace the cards built from column "r".
     */
    private int pageOffset = 0;

    /**
     * Scrolled to its end after each page of related places is added.
     */
    private ScrollView scrollView;

    /**
     * Non-null while a task is running, which blocks starting a second one; cleared in
     * onError3.
     */
    private SurveyBatchTask placeInfoTask;
    /**
     * Same single-run guard for the sync started from loader 3; onError3 clears this one as well.
     */
    private SyncSurveysTask placeSyncTask;

    /**
     * From the "referer" extra, 0 when absent; values 1 and 2 make back navigation restart
     * StampoActivity in a cleared task.
     */
    private int referer;

    /**
     * When true, bindPlaceData builds no related place list, and loader 3 neither adds the
     * catalogue fragment nor hides the loading indicator.
     */
    private boolean beenInPlaceDetail = false;

    // **********************************************************************
    //
    //  Overridden Activity Methods
    //
    // **********************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place_detail);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Extras have to be read before initLoader, because onCreateLoader builds every selection
        // from placeId.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            placeId = extras.getLong("id");
            beenInPlaceDetail = extras.getBoolean("been_in_place_detail");
            referer = extras.getInt("referer");

            if(extras.getBoolean("sync_bag", false)){
                // ask for the bag to be synced
                Intent i = new Intent(MyStuffFragment.SYNC_ACTION);
                // LocalBroadcastManager reaches only receivers registered in this process for
                // MyStuffFragment.SYNC_ACTION.
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }
        }

        // initLoader keeps an existing loader 1 across configuration changes; its result triggers
        // bindPlaceData, loader 2 and loader 3.
        getSupportLoaderManager().initLoader(1, null, this);

        LinearLayout ll = (LinearLayout) findViewById(R.id.loading_indicator_layout);
        LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) ll.getLayoutParams();
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        // Top margin is 40% of the screen height left after the action bar; for example a 1920 px
        // screen with a 168 px bar gives round((1920 - 168) * 0.4) = round(700.8) = 701 px.
        int margin = Math.round(((float)(getResources().getDisplayMetrics().heightPixels - actionBarHeight)) * 0.4f);
        llparams.setMargins(0, margin, 0, 0);

        ll.setLayoutParams(llparams);
        View indicator = findViewById(R.id.loading_indicator_layout);
        // The indicator is hidden again only in loader 3's branch where the counts match and
        // beenInPlaceDetail is false.
        indicator.setVisibility(View.VISIBLE);

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_store_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("PlaceDetailActivity");

        // Runs on every resume but starts nothing while placeInfoTask is still set.
        syncPlaceData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the timed event opened in onResume, so each visible period is timed separately.
        AnalyticsTracker.getInstance().endTimedEvent("PlaceDetailActivity");
    }

    @Override
    protected void onDestroy() {
        // Drops bitmaps from the pages still attached before the views go away, then empties each
        // page. The cast assumes every pager child is a page inflated by PlaceImagePagerAdapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.store_images);
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            RelativeLayout placeView = (RelativeLayout) viewPager.getChildAt(i);
            ImageView placeImage = (ImageView) placeView.findViewById(R.id.place_image);
            if (placeImage != null && placeImage.getDrawable() != null &&
                    placeImage.getDrawable() instanceof BitmapDrawable) {
                placeImage.setImageBitmap(null);
            }

            placeView.removeAllViews();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity so the caller receives RESULT_OK.
        // For referer 1 or 2, StampoActivity is then started with CLEAR_TASK, which removes the
        // rest of the task's back stack.
        setResult(RESULT_OK);
        super.onBackPressed();

        if (referer == 1) {
            Intent intent = new Intent(PlaceDetailActivity.this, StampoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(actionPlaceDetailBackPressed);
            startActivity(intent);
        }

        if (referer == 2) {
            Intent intent = new Intent(PlaceDetailActivity.this, StampoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(actionPlaceDetailBackPressed);
            startActivity(intent);
        }
    }

    // **********************************************************************
    //
    //  Cursor Loader Callbacks
    //
    // **********************************************************************

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every query filters on placeId. Loader 1 reads the place row, loader 2 reads image paths
        // from column "b", and loader 3 reads rows that pass both Deals filters.
        switch (id) {
            case 1:
                final String[] placeColumns = new String[] {
                        "b", "l", "c", "i", "n", "o", "r", "t"
                };

                return new CursorLoader(this,
                        StampoProvider.contentUri("v"),
                        placeColumns,
                        "a = ?",
                        new String[]{Long.toString(placeId)},
                        null
                );

            case 2:
                final String[] placeImageColumns = new String[] {
                        "b"
                };

                    return new CursorLoader(this,
                            StampoProvider.contentUri("l"),
                            placeImageColumns,
                            "a = ?",
                            new String[]{Long.toString(placeId)},
                            null
                    );

            case 3:
                final String[] surveyColumns = new String[]{
                        "b", "c"
                };

                // Only StampoProvider.selectAByB supplies placeId here, by string concatenation,
                // so the query passes an empty argument array instead of bind values.
                return new CursorLoader(this,
                        StampoProvider.contentUri("a"),
                        surveyColumns,
                        "b IN (" + StampoProvider.selectAByB(placeId) + ") AND " + DatabaseSchema.Deals.activeFilter()
                                + " AND " + DatabaseSchema.Deals.dealsFilter(),
                        new String[0],
                        null
                );

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1 :
                // An empty result skips binding and loader 3, but syncPlaceData still runs. That
                // lets a place not yet stored locally be fetched, after which result type 2 in
                // onError3 restarts this loader.
                if (cursor.getCount() > 0) {
                    bindPlaceData(cursor);

                    getSupportLoaderManager().restartLoader(3, null, this);
                }

                syncPlaceData();
                break;

            // this must be loaded after PlaceDetails
            case 2 :
                // The array is sized from the row count. moveToPosition(-1) rewinds first, because
                // a loader can deliver a cursor that has already been read.
                String[] imagePaths = new String[cursor.getCount()];
                cursor.moveToPosition(-1);
                int position = 0;

                while (cursor.moveToNext()) {
                    imagePaths[position++] = cursor.getString(cursor.getColumnIndexOrThrow("b"));
                }

                ViewPager viewPager = (ViewPager) findViewById(R.id.store_images);
                CirclePageIndicator imageIndicator = (CirclePageIndicator) findViewById(R.id.store_image_indicator);

                // store images
                if (imagePaths.length == 0) {
                    // With no images the adapter is removed and the pager is hidden. Because
                    // instantiateItem is then never called, the name, icon, category and friends
                    // views are not filled either.
                    viewPager.setAdapter(null);
                    viewPager.setVisibility(View.GONE);
                } else if (viewPager.getAdapter() == null ||
                        viewPager.getAdapter().getCount() != imagePaths.length) {

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    // Pager height is four fifths of the screen width; a 1080 px wide screen gives
                    // 864 px.
                    params.height = metrics.widthPixels * 4 / 5;
                    viewPager.setLayoutParams(params);

                    viewPager.setAdapter(new PlaceImagePagerAdapter(imagePaths));
                    imageIndicator.setViewPager(viewPager);
                    viewPager.setVisibility(View.VISIBLE);
                }
                // if only 1 image, no slide
                if (imagePaths.length < 2) {
                    imageIndicator.setVisibility(View.GONE);
                } else {
                    imageIndicator.setVisibility(View.VISIBLE);
                }
                break;

            case 3 :
                Cursor activeCursor = null;
                try {
                    // Holds ordered rows for this place, and their ids are in column "a". When
                    // this cursor is null, the code takes the else branch and shows the catalogue.
                    activeCursor = StampoQueries.queryOrdered(this, placeId, 1);
                    if(activeCursor != null && activeCursor.getCount() != cursor.getCount()){
                        List<Long> ids = new ArrayList<>();
                        while(activeCursor.moveToNext()){
                            ids.add(activeCursor.getLong(activeCursor.getColumnIndexOrThrow("a")));
                        }
                        // Removing each "b" value leaves only the ids loader 3 did not return. For
                        // example, ordered ids [10, 11, 12] against loader rows [10, 12] give
                        // counts 3 and 2, and ids ends as [11].
                        while (cursor.moveToNext()) {
                            ids.remove(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("b"))));
                        }

                        // Only one sync task runs at a time. onError3 clears it and, for
                        // result type 1, calls the loader manager for id 3 again, so this
                        // comparison repeats until the counts match.
                        if(placeSyncTask == null){
                            placeSyncTask = new SyncSurveysTask(this, ids, this);
                            placeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        if (!beenInPlaceDetail) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.place_program, ProgramCatalogueFragment.newInstance(placeId, 1));
                            // commitAllowingStateLoss avoids an exception when this runs after the
                            // state has been saved. A later restore can then lose the replacement.
                            ft.commitAllowingStateLoss();

                            // プログレスバー
                            findViewById(R.id.loading_indicator_layout).setVisibility(View.GONE);
                        }
                    }
                }
                finally {
                    if (activeCursor != null) {
                        // Closed in finally so the extra query's cursor is released even if a
                        // column lookup throws.
                        activeCursor.close();
                    }
                }

                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // **********************************************************************
    //
    //  Helper Methods
    //
    // **********************************************************************

    private void syncPlaceData() {
        if (placeInfoTask == null) {
            Cursor c = null;

            Cursor version = null;

            try {
                // Only this cursor's row count is used, in the check below.
                version = StampoQueries.queryVersion(this, placeId);

                boolean refresh = false;
                // refresh becomes true as soon as any row has "d" above 0, and the loop stops
                // there. For example, "d" values [0, 2, 0] stop at the second row with refresh
                // true.
                c = StampoQueries.queryFiltered(this, -1L, placeId);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            int state = c.getInt(c.getColumnIndexOrThrow("d"));
                            refresh = state > 0;
                        } while (c.moveToNext() && !refresh);
                    }
                }

                // force refresh only if nothing in db
                if (refresh && version != null && version.getCount() == 0) {
                    refresh = false;
                }

                // When refresh stays true no task starts and placeInfoTask remains null, so the
                // next call repeats the whole check.
                if (!refresh) {

                    List<Long> surveyIds = new ArrayList<>();
                    surveyIds.add(placeId);

                    // One batch task for this placeId only; its outcome arrives in onError3.
                    placeInfoTask = new SurveyBatchTask(this, surveyIds, this);
                    placeInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } finally {
                if (version != null) {
                    version.close();
                }

                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private void bindPlaceData(Cursor cursor) {
        // Callers pass only a cursor with at least one row, checked in loader 1's branch, so
        // moveToFirst lands on the place row.
        cursor.moveToFirst();
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("b")))) {
            placeName = cursor.getString(cursor.getColumnIndexOrThrow("b"));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("c")))) {
            placeIconPath = cursor.getString(cursor.getColumnIndexOrThrow("c"));
        }

        // PlaceImages
        getSupportLoaderManager().restartLoader(2, null, this);

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("l")))) {
            dealDescription = cursor.getString(cursor.getColumnIndex("l"));
        }

        remainingCount = cursor.getInt(cursor.getColumnIndexOrThrow("t"));

        categories = ItemRecord.loadItems(this, placeId);

        Cursor programsCursor = null;
        try {
            // Type 4 rows enable the coupon button and type 5 rows the announcement button, each
            // tagged with its program id. When several rows share a type, the last one's id stays
            // in the tag.
            programsCursor = StampoQueries.queryOrdered(this, placeId, 2);

            while (programsCursor.moveToNext()) {
                long programId = programsCursor.getLong(programsCursor.getColumnIndexOrThrow("a"));

                switch (programsCursor.getInt(programsCursor.getColumnIndexOrThrow("j"))) {
                    case 4 :
                        ImageButton coupon = (ImageButton) findViewById(R.id.btn_coupon);
                        coupon.setBackgroundResource(R.drawable.ic_coupon_on);
                        coupon.setTag(R.id.tag_program_id, programId);
                        coupon.setOnClickListener(this);
                        break;

                    case 5 :
                        ImageButton info = (ImageButton) findViewById(R.id.btn_announcement);
                        info.setBackgroundResource(R.drawable.ic_announcement_on);
                        info.setTag(R.id.tag_program_id, programId);
                        info.setOnClickListener(this);
                        break;
                }
            }

        }
        finally {
            if (programsCursor != null) {
                programsCursor.close();
            }
        }

        // Parsed before the related places are built; a null result just leaves the friends text
        // hidden when pages bind.
        friendNames = parseStringList(cursor.getString(cursor.getColumnIndex("n")));

        String relatedPlacesJson = cursor.getString(cursor.getColumnIndexOrThrow("r"));
        // Related cards are built only for a non-empty column "r" and when beenInPlaceDetail is
        // false.
        if (!TextUtils.isEmpty(relatedPlacesJson)) {
            if (!beenInPlaceDetail) {
                try {
                    JSONArray placesArray = new JSONArray(relatedPlacesJson);
                    final LinearLayout relatedPlaces = (LinearLayout) findViewById(R.id.related_places);
                    final LinearLayout.LayoutParams groupLayoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Clearing first keeps repeated loader 1 results from stacking duplicate
                    // cards.
                    relatedPlaces.removeAllViews();
                    if (placesArray.length() > 0) {

                        // The header is always child 0, which is why first-page replacements below
                        // use index i + 1.
                        TextView tv = new TextView(this);
                        tv.setBackgroundColor(getResources().getColor(R.color.silver));
                        tv.setText(getString(R.string.participating_stores));
                        tv.setLayoutParams(groupLayoutParams);
                        tv.setTextSize(16);
                        tv.setTextColor(getResources().getColor(R.color.htc_fix_text_color));
                        // Left padding is 5 dp rounded to pixels; at density 3.0 this gives
                        // (int)15.5 = 15 px.
                        tv.setPadding((int)(5.0f * getResources().getDisplayMetrics().density + 0.5f),0,0,0);
                        relatedPlaces.addView(tv);

                        LayoutInflater inflater = LayoutInflater.from(this);
                        // At most three cards come from the stored JSON; an array of 5 shows 3.
                        int showCount = placesArray.length() > 3 ? 3: placesArray.length();
                        for (int i = 0; i < showCount; i++) {

                            JSONObject placeObject = placesArray.getJSONObject(i);
                            View place = inflater.inflate(R.layout.summary_place, relatedPlaces, false);

                            TextView placeNameTV = (TextView) place.findViewById(R.id.summary_place_name);
                            TextView placeDistanceTV = (TextView) place.findViewById(R.id.summary_place_distance);

                            placeNameTV.setText(placeObject.getString("name"));

                            placeDistanceTV.setVisibility(View.GONE);

                            place.setTag(R.id.tag_place_id, placeObject.getLong("id"));
                            // Sharing the card_place id routes every card's click to that case in
                            // onClick, which reads the place id from the tag.
                            place.setId(R.id.card_place);
                            place.setOnClickListener(this);

                            relatedPlaces.addView(place, groupLayoutParams);
                        }
                    }
                    //もっと見る用のボタン
                    if (remainingCount > 3) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View loadMoreView = inflater.inflate(R.layout.view_button_load_more, relatedPlaces, false);
                        final Button loadMoreButton = (Button) loadMoreView.findViewById(R.id.load_more_button);
                        final TextView loadingText = (TextView) loadMoreView.findViewById(R.id.loading_text);
                        final ProgressBar progressBar = (ProgressBar) loadMoreView.findViewById(R.id.progress_bar);

                        loadMoreButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Hiding the button while the task runs stops a second tap from
                                // starting a parallel page with the same pageOffset.
                                loadMoreButton.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                loadingText.setVisibility(View.VISIBLE);

                                StampoApplication app = StampoApplication.getInstance(PlaceDetailActivity.this);
                                LatLng currentPos = AppUtil.getCurrentLatLng(PlaceDetailActivity.this, app.getSessionInfo());
                                NearbyPlacesTask2 task = new NearbyPlacesTask2(currentPos, pageOffset, new NearbyPlacesTask2.Callback() {
                                    @Override
                                    public void onResult(final Map<Long, String> result) {
                                        // runOnUiThread posts the view changes to the main thread,
                                        // whatever thread the callback runs on.
                                        PlaceDetailActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The button view is removed first so new cards land
                                                // above it; it is added back at the end only if
                                                // places remain.
                                                relatedPlaces.removeView(loadMoreView);
                                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                                int i = 0;
                                                for (Map.Entry<Long, String> entry : result.entrySet()) {
                                                    View place = inflater.inflate(R.layout.summary_place, relatedPlaces, false);

                                                    TextView placeNameTV = (TextView) place.findViewById(R.id.summary_place_name);
                                                    TextView placeDistanceTV = (TextView) place.findViewById(R.id.summary_place_distance);

                                                    placeNameTV.setText(entry.getValue());

                                                    placeDistanceTV.setVisibility(View.GONE);

                                                    place.setTag(R.id.tag_place_id, entry.getKey());
                                                    place.setId(R.id.card_place);
                                                    place.setOnClickListener(PlaceDetailActivity.this);

                                                    // On the first page the first three results replace
                                                    // the stored cards. For example [header, A, B, C]
                                                    // with results X, Y, Z, W becomes [header, X, Y, Z,
                                                    // W].
                                                    if (pageOffset == 0 && i < 3) {
                                                        relatedPlaces.removeViewAt(i + 1);
                                                        relatedPlaces.addView(place, i + 1, groupLayoutParams);
                                                    } else {
                                                        relatedPlaces.addView(place, groupLayoutParams);
                                                    }
                                                    i++;
                                                }
                                                // Counting down by 10 per page: starting at 25 the
                                                // button returns after pages giving 15 and 5, and is
                                                // dropped when the count reaches -5.
                                                remainingCount -= 10;
                                                pageOffset ++;
                                                loadMoreButton.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.INVISIBLE);
                                                loadingText.setVisibility(View.INVISIBLE);
                                                if (remainingCount > 0) {
                                                    relatedPlaces.addView(loadMoreView);
                                                }

                                                // Posting defers the scroll until after the new
                                                // children are queued for layout. smoothScrollTo
                                                // clamps its target, so the measured full height
                                                // scrolls to the bottom.
                                                new Handler().post(new Runnable() {
                                                    public void run() {
                                                        scrollView.measure(View.MeasureSpec.UNSPECIFIED,
                                                                View.MeasureSpec.UNSPECIFIED);
                                                        scrollView.smoothScrollTo(0, scrollView.getMeasuredHeight());
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                                // placeId is the task's execute argument, while position and page
                                // come from the constructor.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeId);
                            }
                        });
                        relatedPlaces.addView(loadMoreView);
                    }

                } catch (JSONException e) {
                    // A malformed entry stops the loop, and the cards added before it stay. The
                    // load-more button is not added in that case.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for null or empty input and for text that is not a JSON array; "[]" yields an
     * empty list. For example '["A","B"]' gives [A, B].
     */
    public static ArrayList<String> parseStringList(String source) {
        ArrayList<String> output = null;

        if (!TextUtils.isEmpty(source)) {
            try {
                JSONArray json = new JSONArray(source);
                ArrayList<String> items = new ArrayList<>();

                int count = json.length();
                for (int i = 0; i < count; i++) {
                    items.add(json.getString(i));
                }
                output = items;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    private void showFriends() {
        // Shows the list's toString form, for example "[A, B]".
        Toast.makeText(this, friendNames.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_coupon :
                // The tag is set in bindPlaceData only when a type 4 program row exists, and the
                // listener is attached at the same point.
                long programId = (Long) v.getTag(R.id.tag_program_id);
                Intent intent = new Intent(PlaceDetailActivity.this, ProgramDetailActivity.class);
                intent.putExtra("card_id", programId);
                intent.putExtra("been_in_place_detail", true);
                startActivity(intent);
                break;

            case R.id.friends :
                showFriends();
                AnalyticsTracker.getInstance().logEvent("show_friends");
                break;

            case R.id.card_place:
                // This local shadows the field and holds the id of the tapped card.
                long placeId = (Long) v.getTag(R.id.tag_place_id);
                Intent intent2 = new Intent(this, PlaceDetailActivity.class);
                intent2.putExtra("id", placeId);
                intent2.putExtra("been_in_place_detail", false);
                // This screen is finished before the new one starts, so back from the new place
                // does not return here. been_in_place_detail false lets the new screen build its
                // own related list and catalogue.
                finish();
                startActivity(intent2);
                AnalyticsTracker.getInstance().logEventWithPairs("show_place_detail", "place_id", String.valueOf(placeId));
                break;
            default:
                break;
        }
    }

    // **********************************************************************
    //
    //  Inner Classes
    //
    // **********************************************************************

    private class PlaceImagePagerAdapter extends PagerAdapter {

        /**
         * Each page inflates an image view and also fills in the place details from the outer
         * fields. The friends text and map container belong to the activity, so every page
         * rewrites them.
         */
        private final LayoutInflater inflater;
        private final String[] imageUrls;

        public PlaceImagePagerAdapter(String[] imageUrls) {
            inflater = LayoutInflater.from(PlaceDetailActivity.this);
            this.imageUrls = imageUrls;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            RelativeLayout placeView = (RelativeLayout)inflater.inflate(R.layout.view_place_detail_image, view, false);
            ViewPager pager = (ViewPager) view;
            // Width -1 is MATCH_PARENT, and the height is three quarters of the pager width; a
            // 1080 px pager gives 810 px.
            pager.addView(placeView, -1, pager.getWidth() * 3 / 4);

            ImageView placeImage = (ImageView) placeView.findViewById(R.id.place_image);
            // The URL is built before the emptiness check but loaded only for a non-empty path.
            // Page images are cached on disk only, while the icon below is also kept in memory.
            final String placeImageUrl = "https://dashboard.example/" + imageUrls[position];

            if (!TextUtils.isEmpty(imageUrls[position])) {
                ImageLoader.getInstance().displayImage(
                        placeImageUrl,
                        placeImage,
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .showImageOnLoading(R.drawable.blank)
                                .showImageForEmptyUri(R.drawable.blank)
                                .showImageOnFail(R.drawable.blank)
                                .displayer(new FadeInBitmapDisplayer(500))
                                .build()
                );
            }

            ImageView placeIcon = (ImageView) placeView.findViewById(R.id.place_icon);
            final String placeIconUrl = "https://dashboard.example/" + placeIconPath;
            if (!TextUtils.isEmpty(placeIconPath)) {
                ImageLoader.getInstance().displayImage(
                        placeIconUrl,
                        placeIcon,
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .showImageOnLoading(R.drawable.blank)
                                .showImageForEmptyUri(R.drawable.blank)
                                .showImageOnFail(R.drawable.blank)
                                .displayer(new FadeInBitmapDisplayer(500))
                                .build(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The squaring flag is true only when the icon URL contains this
                                // marker text, and false otherwise.
                                if (placeIconUrl.contains("Yoshinoya_Logo")) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setImageBitmap(AppUtil.makeSquareBitmap(true, loadedImage));
                                } else {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setImageBitmap(AppUtil.makeSquareBitmap(false, loadedImage));
                                }
                            }
                        }
                );
            }

            // bind details
            TextView name = (TextView) placeView.findViewById(R.id.place_name);
            TextView description = (TextView) placeView.findViewById(R.id.deal_description);
            TextView categoryTV = (TextView) placeView.findViewById(R.id.place_category);

            if (!TextUtils.isEmpty(placeName)) {
                name.setText(placeName);
            }
            if (!TextUtils.isEmpty(dealDescription)) {
                description.setText(dealDescription);
            }
            if (categories != null && categories.size() > 0) {
                StringBuilder categoryList = new StringBuilder();
                for (int i = 0; i < categories.size(); i++) {
                    // Stops after two names. [Cafe, Bakery, Deli] builds "Cafe   |   Bakery   |
                    // ", and cutting the seven-character separator leaves "Cafe   |   Bakery".
                    if (i == 2) break;
                    categoryList.append(categories.get(i).getItemName());
                    categoryList.append("   |   ");
                }
                categoryList.setLength(categoryList.length() - 7);
                categoryTV.setText(categoryList.toString());
                categoryTV.setVisibility(View.VISIBLE);
            }

            // 友達が店舗をフォローしているか
            TextView friendsText = (TextView) findViewById(R.id.friends);

            if (friendNames != null && friendNames.size() > 0) {
                // The format string receives the number of friends, not their names.
                friendsText.setText(String.format(getResources().getString(R.string.friends_like_this_store), friendNames.size()));
                friendsText.setVisibility(View.VISIBLE);
            }

            // Every page posts this 800 ms later, and each run replaces the earlier map fragment.
            // Any exception from a commit after the activity is gone is caught and dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        PlaceMapFragment mapFragment = PlaceMapFragment.newInstance(placeId);
                        ft.replace(R.id.place_detail_container, mapFragment);
                        ft.commitAllowingStateLoss();
                    }catch(Exception e){
                        // ignored
                    }
                }
            }, 800);
            return placeView;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key object.
            view.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the page view itself as its
            // key.
            return view == object;
        }
    }

    @Override
    public void onFailure(Exception e) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 with RESULT_OK sends the scanned code, the image bytes and the current
        // location to CheckInTask.
        if(requestCode == 1){
            if(resultCode == RESULT_OK) {
                String code = data.getStringExtra("SCAN_RESULT");
                byte[] imageBytes = data.getByteArrayExtra("IMAGE");
                LatLng latLng = AppUtil.getCurrentLatLng(this, StampoApplication.getInstance(this).getSessionInfo());
                new PlaceRequestTask.CheckInTask(this, code, null, null, null, latLng.latitude, latLng.longitude, imageBytes).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else if(requestCode == 50 && resultCode == 51){
            // Request 50 with result 51 carries the edited user data. The row is saved through its
            // rowId, and success calls initLoader, which keeps the existing loader 1 rather than
            // starting a new query.
            final UserData userData = data.getParcelableExtra("user_data");
            new UserDataSaveTask(this, userData.rowId, userData, true, new UserDataSaveTask.Callback(){
                @Override
                public void onSuccess(UserData userData) {
                    getSupportLoaderManager().initLoader(1, null, PlaceDetailActivity.this);
                }

                @Override
                public void onError(Exception e) {
                    // Only server errors with codes of 400 or above that carry a non-empty message
                    // reach the user; every other error is dropped.
                    if(e instanceof StampoServer.ServerException && ((StampoServer.ServerException) e).getCode() >= 400){
                        if(e.getMessage() != null && !e.getMessage().isEmpty()){
                            Toast.makeText(PlaceDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onError3(int resultType) {
        // Both guards are cleared whichever task reported, so either kind of task may start again.
        placeInfoTask = null;
        placeSyncTask = null;

        if (resultType == 2) {
            // Type 2 restarts loader 1, which rebinds the row and calls syncPlaceData again. That
            // starts another batch only if the refresh check now allows it. Other types only clear
            // the guards.
            getSupportLoaderManager().restartLoader(1, null, this);
        }
        else if (resultType == 1) {
            getSupportLoaderManager().restartLoader(3, null, this);
        }
    }
}
