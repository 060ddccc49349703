/*
 * Shows a paged, swipe-to-refresh list of offer tiles and opens an offer's detail screen when a
 * tile is tapped. loadOffers starts an OffersLoadTask with the current location and page number,
 * and only one task runs at a time. On success, onPageLoaded advances the page and drops the
 * footer after a short page, then refreshFilters restarts loader 2. Loader 2 rebuilds the shared
 * offers list from id and image rows, then starts loader 1, which fills in names, dates and flags
 * on those same objects and is then destroyed. The adapter draws straight from offers, and the
 * loading flag, loadTask, page and footer together decide when scrolling may fetch another page.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.model.StepUpDetails;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.LocationUploadTask;
import com.zenbetix.android.task.OffersLoadTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One object serves as the loader callbacks, the refresh listener for both swipe containers, the
 * list's scroll, recycler and click listener, and the receiver of OffersLoadTask results.
 */
public class OfferListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AbsListView.RecyclerListener, AdapterView.OnItemClickListener, OffersLoadTask.OffersCallback {

    private static final String TAG = OfferListFragment.class.getSimpleName();

    /**
     * Reads the fragment's offers list directly, so its count and rows follow offers rather than
     * ArrayAdapter's own storage.
     */
    private OfferAdapter adapter;

    private SwipeRefreshLayout emptyContainer;
    private ListView listView;
    private SwipeRefreshLayout listContainer;

    /**
     * Null means the list has no footer. Whether it is null is saved as show_footer so a recreated
     * view can decide whether to add one again.
     */
    private FooterView footer;

    /**
     * Non-null while a fetch is running. loadOffers starts nothing while this is set, and the
     * 30-second timeout compares against it.
     */
    private OffersLoadTask loadTask;
    /**
     * Stops onScroll from starting another fetch. It stays true after a short final page until a
     * refresh or reset loads a full page again.
     */
    private boolean loading = false;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Chooses which provider tables the loaders query and which column names onLoadFinished reads.
     */
    private boolean online;
    /**
     * Ids that restrict both loaders through an IN clause. An empty or null list leaves the
     * selection empty, so every row is returned.
     */
    private List<String> filterIds = new ArrayList<>();
    /**
     * Backing list shared by the loaders, the adapter and onItemClick. Loader 2 rebuilds it and
     * loader 1 only fills in fields on entries already in it.
     */
    private List<StepUpDetails> offers = new ArrayList<>();

    /**
     * First visible row kept across recreation; -1 means no position is kept.
     */
    private int listPosition = -1;
    /**
     * Page index passed to the next OffersLoadTask. It resets to 0 on refresh or reset and becomes
     * the loaded page plus one in onPageLoaded.
     */
    private int page = 0;

    // true only when the application id contains the flavor marker
    private final boolean showHeader = "com.zenbetix.android".contains("partnerflavor");

    public static OfferListFragment newInstance() {
        return new OfferListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the row saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("list_position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);

        // Both containers are SwipeRefreshLayouts: one wraps the list and the other serves as the
        // list's empty view, and both call onRefresh.
        listContainer = (SwipeRefreshLayout) view.findViewById(R.id.program_list_container);
        emptyContainer = (SwipeRefreshLayout) view.findViewById(R.id.empty_list_container);
        listView = (ListView) view.findViewById(R.id.program_list_view);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyText = (TextView) view.findViewById(R.id.empty_list_text_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRefresh(listContainer);
        setupRefresh(emptyContainer);

        // A footer is added on first creation, or when saved state has no show_footer key or
        // records one. After a short page removed it, a recreated view stays without a footer.
        if (savedInstanceState == null || !savedInstanceState.containsKey("show_footer")
                || savedInstanceState.getBoolean("show_footer")) {
            footer = new FooterView(getActivity());
            listView.addFooterView(footer);
        }

        // Offline, the loaders are limited to the ids that StampoQueries.queryNameList returns
        // from local data.
        if (!Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)))) {
            final List<String> offerIds = StampoQueries.queryNameList(getActivity());

            filterIds = offerIds;
        }

        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setRecyclerListener(this);

        int offwhite = ResourcesCompat.getColor(getResources(), R.color.offwhite, getActivity().getTheme());

        listView.setCacheColorHint(offwhite);
        listView.setBackgroundColor(offwhite);

        // The adapter outlives the view, so a recreated ListView is attached to the same instance
        // and the same offers list.
        if (adapter == null) {
            adapter = new OfferAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        // The empty container shows whenever getCount is zero, which means offers is empty.
        listView.setEmptyView(emptyContainer);

        // With a header present, adapter positions shift by one, which onItemClick undoes.
        if (showHeader) {
            ContainerLayout headerView = new ContainerLayout(getActivity());

            listView.addHeaderView(headerView);
        }

        // This must be set before initLoader, because onCreateLoader reads online to choose the
        // table.
        online = Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)));

        // Loader 2 starts the chain; loader 1 is only started from its onLoadFinished.
        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only while attached: stores the first visible row, and stores whether a footer exists so
        // onActivityCreated can decide whether to add it again.
        if (isAdded()) {
            listPosition = listView.getFirstVisiblePosition();

            outState.putInt("list_position", listPosition);
            outState.putBoolean("show_footer", footer != null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than 1 or 2.
        Loader<Cursor> loader = null;
        String[] args2 = new String[0];

        String selection = "";
        StringBuilder selectionBuilder = new StringBuilder();

        switch (id) {

            case 2:
                // One placeholder per filter id, for example ids "4","9","12" give "a IN (?,?,?)"
                // with those three strings as arguments.
                if (filterIds != null) {
                    args2 = filterIds.toArray(new String[filterIds.size()]);

                    if (args2.length > 0) {
                        selectionBuilder.append("a IN (");

                        for (String f : args2) {
                            selectionBuilder.append("?,");
                        }
                        // Drops the trailing comma left by the loop, so "?,?,?," becomes "?,?,?".
                        selectionBuilder.setLength(selectionBuilder.length() - 1);
                        selectionBuilder.append(")");
                    }
                }

                selection = selectionBuilder.toString();

                // Both tables are read with columns a and b, which onLoadFinished takes as the
                // offer id and the image path.
                if (online) {
                    loader = new CursorLoader(getActivity(), StampoProvider.contentUri("offer_image"),
                            new String[]{"a", "b"}, selection, args2, "_id");

                } else {
                    loader = new CursorLoader(getActivity(), StampoProvider.contentUri("jj"),
                            new String[]{"a", "b"}, selection, args2, "_id");
                }

                break;

            case 1:

                if (filterIds != null) {
                    args2 = filterIds.toArray(new String[filterIds.size()]);

                    if (args2.length > 0) {
                        // The id column is b in the online table and a in the offline one,
                        // matching the columns onLoadFinished reads for each case.
                        selectionBuilder.append(online ? "b IN (" : "a IN (");
                        for (String f : args2) {
                            selectionBuilder.append("?,");
                        }
                        selectionBuilder.setLength(selectionBuilder.length() - 1);
                        selectionBuilder.append(")");

                        // The extra " AND o" term is appended only when online, when filter ids
                        // exist and when the category_filter_enabled setting parses as true.
                        if (online && Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "category_filter_enabled", "false"))) {
                            selectionBuilder.append(" AND o");
                        }
                    }
                }

                selection = selectionBuilder.toString();

                if (online) {
                    loader = new CursorLoader(getActivity(), StampoProvider.contentUri("a"),
                            new String[]{"b", "c", "g", "j", "d", "k", "r", "s", "n", "u"}, selection, args2, "_id");

                } else {
                    loader = new CursorLoader(getActivity(), StampoProvider.contentUri("ii"),
                            new String[]{"a", "g", "h", "j", "f", "i", "c", "d", "b", "k"}, selection, args2, "_id");
                }
                break;

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Id 1 carries detail rows and id 2 carries id and image rows; there is no other case.
        switch (loader.getId()) {

            case 1:
                // Each row updates the offer with the same id. Rows whose id is not in offers are
                // skipped, so nothing is added here.
                if (cursor.moveToFirst()) {
                    do {

                        if (online) {

                            final long offerId = cursor.getLong(cursor.getColumnIndexOrThrow("b"));
                            StepUpDetails offer = findOfferById(offerId);

                            if (offer != null) {
                                offer.setName(cursor.getString(cursor.getColumnIndexOrThrow("c")));
                                offer.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("d")));
                                offer.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("g")));
                                offer.setType(cursor.getInt(cursor.getColumnIndexOrThrow("j")));

                                // A positive count marks the offer as new, but liked is set only
                                // when the value is exactly 1.
                                offer.setNew(cursor.getInt(cursor.getColumnIndexOrThrow("n")) > 0);
                                offer.setLiked(cursor.getInt(cursor.getColumnIndexOrThrow("u")) == 1);

                                // A null date column leaves the earlier value on the offer
                                // rather than clearing it.
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("r"))) {
                                    offer.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow("r")));
                                }

                                // The expiry is stored as a formatted string when it loads. A null
                                // column keeps whatever string the offer already had.
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("s"))) {
                                    offer.setExpiresAt(AppUtil.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("s"))));
                                }
                            }

                        } else {

                            // Offline columns differ: a is the id, g the name, f the description,
                            // h the icon, b the new flag, k the liked flag and d the expiry. No
                            // start date is read offline.
                            final long offerId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                            StepUpDetails offer = findOfferById(offerId);

                            if (offer != null) {
                                offer.setName(cursor.getString(cursor.getColumnIndexOrThrow("g")));
                                offer.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("f")));
                                offer.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("h")));
                                offer.setType(cursor.getInt(cursor.getColumnIndexOrThrow("j")));

                                offer.setNew(cursor.getInt(cursor.getColumnIndexOrThrow("b")) > 0);
                                offer.setLiked(cursor.getInt(cursor.getColumnIndexOrThrow("k")) == 1);

                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("d"))) {
                                    offer.setExpiresAt(AppUtil.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("d"))));
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }

                // loadOffers turns on the list's refresh indicator, and it stays on while a fetch
                // runs, so the spinner and loading text stay until that ends; otherwise the
                // empty-result text replaces them.
                if (isAdded() && !listContainer.isRefreshing()) {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText(getActivity().getResources().getString(R.string.search_result_empty));
                }

                adapter.notifyDataSetChanged();
                // Destroying loader 1 keeps it from delivering again on later data changes. The
                // next initLoader(1) from loader 2 then builds a fresh loader with the current
                // filter and online value.
                getLoaderManager().destroyLoader(1);

                break;

            case 2:

                // The list is rebuilt from scratch on every delivery of loader 2, so the objects
                // loader 1 enriched earlier are replaced.
                offers.clear();

                if (cursor.moveToFirst()) {

                    do {

                        if (online) {
                            final long offerId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                            final String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("b"));

                            final List<String> images = new ArrayList<String>();
                            images.add(imageUrl);

                            StepUpDetails offer = findOfferById(offerId);

                            // Because offers was just cleared, this lookup only removes duplicate
                            // ids within the cursor. With rows (7,"x.jpg") and (7,"y.jpg"), one
                            // offer is made with images ["x.jpg"].
                            if (offer == null) {
                                offer = new StepUpDetails();
                                offer.setId(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                                offer.setImages(images);

                                offers.add(offer);
                            }
                        } else {
                            final long offerId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                            final String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("b"));

                            final List<String> images = new ArrayList<String>();
                            images.add(imageUrl);

                            StepUpDetails offer = findOfferById(offerId);

                            if (offer == null) {
                                offer = new StepUpDetails();
                                offer.setId(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                                offer.setImages(images);

                                offers.add(offer);
                            }
                        }

                    } while (cursor.moveToNext());
                }

                adapter.notifyDataSetChanged();
                // Loader 1 starts only now because it can only fill in offers that already exist.
                getLoaderManager().initLoader(1, null, this);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Removes the header's slot so the position can index offers directly.
        if (showHeader) {
            position--;
        }

        // Tapping the footer fetches the next page, and tapping the header card opens
        // StampoActivity.
        if (view instanceof FooterView) {
            loadOffers();

        } else if (view instanceof ContainerLayout) {

            Log.d(TAG, "onItemClick: card");

            Intent intent = new Intent(getActivity(), StampoActivity.class);
            // With SINGLE_TOP, an existing StampoActivity at the top receives this intent instead
            // of a new instance being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.setAction("action.OPEN_BAG_CARDS");
            getActivity().startActivity(intent);
        } else {
            // Offer rows carry their id under tag_program_id, set at the end of getView. Views
            // without that tag are ignored.
            Long offerId = (Long) view.getTag(R.id.tag_program_id);

            if (offerId != null) {
                // The position indexes offers directly, matching the order the adapter draws them
                // in.
                StepUpDetails details = offers.get(position);

                Intent i = new Intent(getActivity(), ProgramDetailActivity.class);
                i.putExtra("card_id", offerId);
                i.putExtra("referer", 5);
                i.putExtra("require_zone", details.getRequireZone());

                // Request code 1 links this call to onActivityResult, which restarts loader 1 on
                // RESULT_OK.
                startActivityForResult(i, 1);

                AnalyticsTracker.getInstance().logEventWithPairs("show_card_detail",
                        "card_id", String.valueOf(offerId));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last row, footer included, is on screen, no fetch is marked as running
        // and the list is not empty. With 21 rows, first visible 15 and 6 visible, 21 <= 21 starts
        // a load.
        if (isVisible() && totalItemCount <= (firstVisibleItem + visibleItemCount)
                && !loading && totalItemCount != 0) {

            listPosition = -1;
            loading = true;
            loadOffers();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Restarting loader 1 reads the details of the current offers again, for
                    // example the liked flag, without rebuilding the list.
                    getLoaderManager().restartLoader(1, null, this);
                }
                break;
        }
    }

    /**
     * Does the same as onRefresh but does not read the connectivity setting again. It adds the
     * footer back if a short page had removed it.
     */
    protected void resetAndLoad() {
        page = 0;
        listPosition = -1;

        if (isVisible()) {
            if (footer == null) {
                footer = new FooterView(getActivity());
                listView.addFooterView(footer);
            }
            loading = true;
            loadOffers();
        }
    }

    private void setupRefresh(SwipeRefreshLayout container) {
        container.setOnRefreshListener(this);
        container.setColorSchemeResources(R.color.light_blue, R.color.orange, R.color.salmon, R.color.red);
    }

    /**
     * Does nothing while loadTask is set. When detached, no task starts, but the timeout below is
     * still scheduled.
     */
    private void loadOffers() {

        if (loadTask == null) {

            if (isAdded()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setText(getActivity().getResources().getString(R.string.loading));

                final StampoApplication app = StampoApplication.getInstance(getActivity());
                // The location and page go to the task, which reports back through onSuccess or
                // onError.
                final LatLng currentLatLng = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());

                loadTask = new OffersLoadTask(getActivity(), currentLatLng.latitude, currentLatLng.longitude, page, this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // upload location info
                LocationUploadTask locationUploadTask = new LocationUploadTask(getActivity(), null);
                locationUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The list container's refresh state also tells onLoadFinished that a fetch is
                // still running.
                if (!listContainer.isRefreshing()) {
                    listContainer.setRefreshing(true);
                }
                if (footer != null) {
                    footer.showLoading();
                }
            }

            // reset the loading state after 30 seconds
            final OffersLoadTask startedTask = loadTask;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The identity check lets the timeout stop only the task it was scheduled for.
                    // When detached, both values are null, so stopLoading runs once the 30 seconds
                    // pass.
                    if (loadTask == startedTask) {
                        stopLoading();
                    }
                }
            }, 30 * 1000);
        }
    }

    /**
     * Cancels any running task, clears the loading flag and the refresh indicator, and puts the
     * footer back to its load-more button on the UI thread.
     */
    public void stopLoading() {
        if (loadTask != null) {
            // cancel(false) does not interrupt a background step that is already running.
            loadTask.cancel(false);
            loadTask = null;
        }
        loading = false;
        if (listContainer != null && listContainer.isRefreshing()) {
            listContainer.setRefreshing(false);
        }

        if (footer != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        footer.showLoadMoreButton();
                    }
                });
            }
        }
    }

    /**
     * Detaches the adapter from the list; onActivityCreated attaches it again when the view is
     * recreated.
     */
    public void clearAdapter() {
        listView.setAdapter(null);
    }

    @Override
    public void onSuccess(List<Long> results, int badgeCount) {

        // Cleared first so that loadOffers can start the next page once this one is handled.
        loadTask = null;

        // Passes the page just loaded, and onPageLoaded stores that value plus one.
        onPageLoaded(results.size(), page);

        if (isAdded()) {
            // Offline, the badge is the local total from StampoQueries. Online, it is the server's
            // badgeCount. Both paths cast the host to StampoActivity.
            if (!Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)))) {

                int count = StampoQueries.queryTotal(getActivity());
                ((StampoActivity) getActivity()).setOfferBadgeCount(count);

            } else {
                ((StampoActivity) getActivity()).setOfferBadgeCount(badgeCount);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        stopLoading();
    }

    @Override
    public void onRefresh() {

        // Starts over from the first page and re-adds the footer if a short page removed it.
        page = 0;
        listPosition = -1;

        if (isVisible()) {
            if (footer == null) {
                footer = new FooterView(getActivity());
                listView.addFooterView(footer);
            }
            loading = true;
            loadOffers();

            // Read after the task starts, so the loaders that restart when it succeeds use the new
            // value.
            online = Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)));
        }
    }

    /**
     * Fewer than 20 results count as the last page: the footer is removed and loading stays true,
     * so scrolling stops fetching. With 12 results paging stops; with 20, loading clears after 500
     * ms and onScroll may fetch again.
     */
    private void onPageLoaded(int totalLoaded, final int page) {
        if (page > -1) {
            this.page = page + 1;
        }

        resetFooter();

        if (totalLoaded < 20 && isVisible()) {
            if (listView.getFooterViewsCount() > 0) {

                // removeFooterView is only called when the list has wrapped its adapter in
                // HeaderViewListAdapter, which ListView does once a header or footer is added.
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    removeFooter();
                }

                // With footer null, saved state records no footer, and resetFooter and stopLoading
                // skip it.
                footer = null;
            }
            loading = true;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                }
            }, 500);
        }

        // Rebuilds offers from the provider so the list shows what the task just stored.
        refreshFilters();
    }

    private void resetFooter() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (footer != null) {
                        footer.showLoadMoreButton();
                    }
                }
            });
        }
    }

    private void removeFooter() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.removeFooterView(footer);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Offline it limits results to the local id list, and online it clears the filter.
     * restartLoader makes loader 2 use the new filter, unlike initLoader, which would reuse the
     * existing loader. Any exception skips the rest, including turning off both refresh
     * indicators.
     */
    private void refreshFilters() {

        try {

            if (!Boolean.parseBoolean(SettingsStore.getValue(getActivity(), "connectivity", String.valueOf(true)))) {
                filterIds = StampoQueries.queryNameList(getActivity());
            } else {
                filterIds = new ArrayList<>();
            }

            getLoaderManager().restartLoader(2, null, this);

            listContainer.setRefreshing(false);
            emptyContainer.setRefreshing(false);

        } catch (Exception e) {
        }
    }

    /**
     * Clears the bitmap and all children of a row leaving the screen. getView never reuses
     * convertView, so recycled rows are not drawn again.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        RelativeLayout layout = (RelativeLayout) view;
        ImageView offerImage = (ImageView) layout.findViewById(R.id.offer_image);
        if (offerImage != null) {
            if (offerImage.getDrawable() != null && offerImage.getDrawable() instanceof BitmapDrawable) {
                offerImage.setImageBitmap(null);
            }
        }
        layout.removeAllViews();
    }

    /**
     * Linear search that returns the first offer with a matching id, or null when none matches.
     */
    private StepUpDetails findOfferById(long offerId) {
        StepUpDetails result = null;

        for (StepUpDetails offer : offers) {
            if (offer.getId() == offerId) {
                result = offer;
                break;
            }
        }

        return result;
    }

    /**
     * Count and rows come from the fragment's offers list, so ArrayAdapter's own add and clear do
     * not change what is shown.
     */
    private class OfferAdapter extends ArrayAdapter<StepUpDetails> {

        /**
         * Held weakly so the adapter does not keep the activity alive; getView draws nothing once
         * it has been collected.
         */
        private final WeakReference<Context> contextRef;

        public OfferAdapter(Context context) {
            super(context, 0);

            contextRef = new WeakReference<>(context);
        }

        @Override
        public int getCount() {
            return offers != null ? offers.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stays null when offers is empty or the context has been collected.
            View view = null;

            if (offers != null && offers.size() > 0 && contextRef.get() != null) {
                final StepUpDetails offer = offers.get(position);
                final Long offerId = offer.getId();

                final LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // A new row is inflated for every call, ignoring convertView.
                view = inflater.inflate(R.layout.view_offer_image, parent, false);
                final ImageView offerImage = (ImageView) view.findViewById(R.id.offer_image);

                String imagePath = null;

                // Only the first image is shown. It is cached on disk but not in memory, with a
                // blank drawable while loading, on failure or for an empty URI.
                if (!TextUtils.isEmpty(offer.getImages().get(0))) {
                    imagePath = "https://dashboard.offers-host.example/" + offer.getImages().get(0);

                    ImageLoader.getInstance().displayImage(imagePath, offerImage,
                            new DisplayImageOptions.Builder()
                                    .cacheInMemory(false)
                                    .cacheOnDisk(true)
                                    .showImageOnLoading(R.drawable.blank)
                                    .showImageForEmptyUri(R.drawable.blank)
                                    .showImageOnFail(R.drawable.blank)
                                    .displayer(new FadeInBitmapDisplayer(500))
                                    .build());
                }

                TypedValue tv = new TypedValue();
                getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                // Tile height is a third of the screen minus the action bar and 72 dp of tabs. For
                // example, 1920 px high, a 168 px bar and 216 px tabs at density 3 give (1920 -
                // 168 - 216) * 0.33 = 506 px.
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

                int tabHeight = AppUtil.dpToPx(72.0F, getActivity());
                DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();

                ViewGroup.LayoutParams params = offerImage.getLayoutParams();
                params.width = displaymetrics.widthPixels;
                params.height = (int) ((displaymetrics.heightPixels - actionBarHeight - tabHeight) * 0.33);

                offerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                offerImage.setLayoutParams(params);

                // overlay

                RelativeLayout childView2 = (RelativeLayout) inflater.inflate(R.layout.view_offer_overlay, parent, false);

                // Icons are also cached in memory. Once loaded, each is passed through
                // makeSquareBitmap, with the flag true only when the URI contains "Partner_Logo".
                if (!TextUtils.isEmpty(offer.getIconPath())) {
                    ImageView iconView = (ImageView) childView2.findViewById(R.id.icon);
                    imagePath = "https://dashboard.offers-host.example/" + offer.getIconPath();

                    ImageLoader.getInstance().displayImage(imagePath, iconView,
                            new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .showImageOnLoading(R.drawable.blank)
                                    .showImageForEmptyUri(R.drawable.blank)
                                    .showImageOnFail(R.drawable.blank)
                                    .displayer(new FadeInBitmapDisplayer(500))
                                    .build(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (imageUri.contains("Partner_Logo")) {
                                ((ImageView) view).setImageBitmap(AppUtil.makeSquareBitmap(true, loadedImage));
                            } else {
                                ((ImageView) view).setImageBitmap(AppUtil.makeSquareBitmap(false, loadedImage));
                            }
                        }
                    });
                }

                ((TextView) childView2.findViewById(R.id.name)).setText(offer.getName());

                if (!TextUtils.isEmpty(offer.getDescription())) {
                    ((TextView) childView2.findViewById(R.id.description)).setText(offer.getDescription().replace("\n", ""));
                }

                final TextView dateOn = (TextView) childView2.findViewById(R.id.expires_at);

                // Hidden by default. A positive start date makes it visible, with the "starts in"
                // text set only if that date is still in the future. A non-empty expiry then
                // replaces the text and also makes it visible.
                dateOn.setVisibility(View.INVISIBLE);

                if (offer.getStartDate() > 0) {
                    final Date startsOn = AppUtil.toDate(offer.getStartDate());
                    final Date currentDate = new Date();

                    if (currentDate.before(startsOn)) {
                        dateOn.setText(String.format(getActivity().getResources().getString(R.string.program_starts_in_long),
                                AppUtil.formatDate(offer.getStartDate())));
                    }

                    dateOn.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(offer.getExpiresAt())) {
                    dateOn.setText(String.format(getActivity().getResources().getString(R.string.expires_format), offer.getExpiresAt()));
                    dateOn.setVisibility(View.VISIBLE);
                }

                final ImageView cornerTab = (ImageView) childView2.findViewById(R.id.corner_tab);

                // Types 1, 2, 3 and 6 share the card tab, and 4 and 5 have their own. Any other
                // type keeps the layout's default background.
                switch (offer.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        cornerTab.setBackgroundResource(R.drawable.corner_tab_card_white);
                        break;
                    case 4:
                        cornerTab.setBackgroundResource(R.drawable.corner_tab_coupon_white);
                        break;
                    case 5:
                        cornerTab.setBackgroundResource(R.drawable.corner_tab_announcement_white);
                        break;
                }

                // The overlay takes half the screen width and the same height as the image.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(displaymetrics.widthPixels * 0.5), (int)((displaymetrics.heightPixels - actionBarHeight - tabHeight) * 0.33));

                // at the end, check if new

                if (position % 2 == 0) {
                    // Even positions put the overlay on the left and any new label on the right;
                    // odd positions mirror this.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    if (offer.isNew()) {
                        view.findViewById(R.id.label_new_right).setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    if (offer.isNew()) {
                        view.findViewById(R.id.label_new_left).setVisibility(View.VISIBLE);
                    }
                }

                ((RelativeLayout)view).addView(childView2, layoutParams);

                // onItemClick reads this tag to know which offer the row shows.
                view.setTag(R.id.tag_program_id, offerId);
            }
            return view;
        }

    }
}
