/*
 * Shows a list of entries for one category, read from the app's content provider and paged in by a
 * background sync task. Loader 1 builds StepUpDetails objects from table a. Loaders 2 to 7 then
 * run one after another and attach extra data by matching ids, and EntryAdapter draws each entry
 * with a layout chosen by category. Pull-to-refresh, the list footer and scrolling to the end
 * start ProgramSyncTask, whose results reach onError3 or onFailure; these call onPageLoaded or
 * reload the loader chain. The loading flag and the single loadTask reference gate new syncs,
 * pageOffset tracks the next page, and a long press opens an action mode whose remove item
 * confirms and starts RemoveCardTask.
 */
package com.zenbetix.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.RewardInfo;
import com.zenbetix.android.model.StepUpDetails;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.model.StepUpReward;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.ProgramSyncTask;
import com.zenbetix.android.task.RemoveCardTask;
import com.zenbetix.android.ui.helper.FadingImageView;
import com.zenbetix.android.ui.helper.ProgramCardView;
import com.zenbetix.android.ui.helper.RoundedBitmapDisplayer;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.view.CustomSwipeRefreshLayout;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own loader, refresh, scroll, click and task callback, so all of these events read
 * and write the same fields below.
 */
public class ProgramListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ErrorCallback {

    private static final String TAG = ProgramListFragment.class.getSimpleName();

    /**
     * Current contextual action bar, set by a long press and cleared in onDestroyActionMode; its
     * tag carries the pressed item's id.
     */
    private ActionMode actionMode;
    /**
     * First visible list position, -1 when none; saved across recreation and reset whenever a new
     * load begins from scrolling or a reset.
     */
    private int listPosition = -1;
    /**
     * Page number passed to the next ProgramSyncTask; reset to 0 by resetAndLoad and advanced to
     * page + 1 in onPageLoaded.
     */
    private int pageOffset = 0;
    /**
     * Gate for onScroll: while true, reaching the end of the list starts no sync. It stays true
     * after a short last page, so paging stops until cancelLoading or the delayed reset in
     * onPageLoaded clears it.
     */
    private boolean loading = false;
    /**
     * When true, scrolling and resetAndLoad start no sync, and the empty text uses the search
     * message.
     */
    private boolean filtered = false;
    /**
     * Keeps createHintView to at most one hint per fragment instance.
     */
    private boolean hintShown = false;
    /**
     * Category code from the arguments; it selects the loader filter, row layout, empty text, menu
     * title and analytics event.
     */
    private int category;

    /**
     * Entries built by loader 1 in reverse cursor order; the adapter reads this list directly, and
     * null means nothing has loaded yet.
     */
    private List<StepUpDetails> entries;
    /**
     * Card ids from loader 1 as strings, bound as the arguments of the IN clause for loaders 2 to
     * 7.
     */
    private List<String> cardIds;
    private EntryAdapter adapter;
    private ProgramSyncTask loadTask;
    /**
     * List footer with the load more button; null once it has been removed after a short last
     * page.
     */
    private FooterView footerView;

    private TextView emptyText;
    private ProgressBar loadingIndicator;
    private ListView listView;
    private CustomSwipeRefreshLayout programListContainer;
    private CustomSwipeRefreshLayout emptyListContainer;

    /**
     * Stores the category in the arguments, which onActivityCreated reads with getArguments; an
     * instance built another way has no arguments to read.
     */
    public static ProgramListFragment newInstance(int category) {
        ProgramListFragment instance = new ProgramListFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // Only the position is restored here; footer and filter state are read back in
        // onActivityCreated, once the views exist.
        if (savedInstances != null) {
            listPosition = savedInstances.getInt("list_position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View view = inflater.inflate(R.layout.fragment_program_list, container, false);
        programListContainer = (CustomSwipeRefreshLayout) view.findViewById(R.id.program_list_container);
        emptyListContainer = (CustomSwipeRefreshLayout) view.findViewById(R.id.empty_list_container);
        listView = (ListView) view.findViewById(R.id.program_list_view);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.list_loading_indicator);
        emptyText = (TextView) view.findViewById(R.id.empty_list_text_view);
        emptyText.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureRefreshLayout(programListContainer);
        configureRefreshLayout(emptyListContainer);
        // The footer is added unless a saved state recorded that it had been removed, so a list
        // that reached its last page stays without one after recreation.
        if (savedInstanceState == null ||
                !savedInstanceState.containsKey("show_footer") ||
                savedInstanceState.getBoolean("show_footer")) {
            footerView = new FooterView(getActivity());
            listView.addFooterView(footerView);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("is_filtered_list")) {
            filtered = savedInstanceState.getBoolean("is_filtered_list");
        }
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Rows are built fresh in getView, so the cleaner empties each scrapped row and releases
        // its card bitmap.
        listView.setRecyclerListener(new RecycledViewCleaner());
        int offwhite = getActivity().getResources().getColor(R.color.offwhite);
        listView.setCacheColorHint(offwhite);
        listView.setBackgroundColor(offwhite);
        adapter = new EntryAdapter(getActivity());
        listView.setAdapter(adapter);
        // With zero adapter items the list is hidden and the empty container shown; both
        // containers got the same refresh setup above, so pull-to-refresh works in either state.
        listView.setEmptyView(emptyListContainer);
        category = getArguments().getInt("category");
        // Needs category, so it runs only after category is read from the arguments.
        updateEmptyText();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                // Rows without a program id tag, such as the footer, return false so no action
                // mode starts.
                if (view.getTag(R.id.tag_program_id) == null) {
                    return false;
                }
                actionMode = ((AppCompatActivity) ProgramListFragment.this.getActivity())
                        .startSupportActionMode(actionModeCallback);
                // The id is kept on the action mode so onActionItemClicked can pass it to
                // showRemoveDialog as a Long.
                actionMode.setTag(view.getTag(R.id.tag_program_id));
                if (actionMode != null) {
                    actionMode.invalidate();
                }
                view.setSelected(true);
                return true;
            }
        });
        // Set before the delayed check so onScroll starts no sync during the first 500 ms;
        // onPageLoaded then decides whether loading is cleared.
        loading = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 500 ms the current item count is handed to onPageLoaded, using 20 as the
                // page size. For example, 45 items give 5 and page 2; because 5 is under 20, the
                // footer is removed and pageOffset becomes 3. A multiple of 20 counts as a full
                // last page, so the footer stays. For 0 items, onPageLoaded gets 0 and page 0,
                // which removes the footer and sets pageOffset to 1.
                int itemCount = ProgramListFragment.this.adapter.getCount();
                int page = (itemCount - 1) / 20;
                int index = itemCount - page * 20;
                if (ProgramListFragment.this.loading) {
                    ProgramListFragment.this.onPageLoaded(index, page);
                }
            }
        }, 500L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Taken at save time, so it reflects the list as it is being left.
        listPosition = listView.getFirstVisiblePosition();
        outState.putInt("list_position", listPosition);
        // False once the footer was removed after the last page, which stops onActivityCreated
        // from adding it back.
        outState.putBoolean("show_footer", footerView != null);
        outState.putBoolean("is_filtered_list", filtered);
    }

    @Override
    public void onDestroyView() {
        // Cancels the sync task, clears the loading flag and stops both spinners while the views
        // still exist.
        cancelLoading();
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle bundle) {
        // Builds a placeholder IN clause for loaders 2 to 7, one question mark per card id, with
        // the ids as its arguments. For three ids the selection is a IN (?,?,?) with a
        // three-element argument array. With no ids the selection stays empty and the array has
        // length 0.
        String[] idsArray = new String[0];
        StringBuilder selection = new StringBuilder();
        if (cardIds != null) {
            idsArray = cardIds.toArray(new String[cardIds.size()]);
            if (idsArray.length > 0) {
                selection.append("a IN (");
                for (int i = 0; i < idsArray.length; i++) {
                    selection.append("?,");
                }
                // Drops the trailing comma left by the loop before closing the parenthesis.
                selection.setLength(selection.length() - 1);
                selection.append(")");
            }
        }
        CursorLoader loader = null;
        switch (type) {
            case 1:
                String where;
                // Loader 1 filters table a by category: 1 uses the deals filter from
                // DatabaseSchema, 3 and 4 match j against 4 and 5, and every other category falls
                // to the default clause.
                switch (category) {
                    case 1:
                        where = "h AND " + DatabaseSchema.Deals.dealsFilter();
                        break;
                    case 3:
                        where = "h AND j IN (4)";
                        break;
                    case 4:
                        where = "h AND j IN (5)";
                        break;
                    default:
                        where = "h AND j IN (-1)";
                }
                // Loader 1 ignores the IN clause and passes no selection arguments; the columns
                // requested here are the ones onLoadFinished reads with getColumnIndexOrThrow.
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("a"),
                        new String[]{"_id", "b", "c", "g", "j",
                                "d", "k", "r", "s",
                                "n"}, where, null, null
                );
                break;
            // Loader 3 reads rows from table c sorted by column b, which onLoadFinished turns into
            // ranks.
            case 3:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("c"),
                        new String[]{"a", "b", "g", "i"},
                        selection.toString(),
                        idsArray,
                        "b"
                );
                break;
            // Loader 2 reads from table n; each matching row becomes the reward info of one entry.
            case 2:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("n"),
                        new String[]{"a", "b", "c", "d", "e", "j"},
                        selection.toString(),
                        idsArray,
                        null
                );
                break;
            // Loader 4 reads from table d sorted by b; each row becomes one reward with points and
            // step count.
            case 4:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("d"),
                        new String[]{"a", "b", "c"},
                        selection.toString(),
                        idsArray,
                        "b"
                );
                break;
            // Loaders 5, 6 and 7 supply level, points and label, then hint, button and share
            // fields, then tags.
            case 5:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("b"),
                        new String[]{"a", "c", "d", "f"},
                        selection.toString(),
                        idsArray,
                        null
                );
                break;
            case 6:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("e"),
                        new String[]{"a", "b", "d", "f", "g"},
                        selection.toString(),
                        idsArray,
                        null
                );
                break;
            case 7:
                loader = new CursorLoader(
                        getActivity(),
                        StampoProvider.contentUri("m"),
                        new String[]{"a", "b"},
                        selection.toString(),
                        idsArray,
                        null
                );
                break;
            // Any other id yields null.
            default:
                loader = null;
        }
        return loader;
    }

    // Loader 1 builds the entries; every later loader adds details to them and starts the next one.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // New lists on every run of loader 1, so data attached by earlier runs of the
                // chain is dropped.
                cardIds = new ArrayList<String>();
                entries = new ArrayList<StepUpDetails>();
                while (data.moveToNext()) {
                    long cardId = data.getLong(data.getColumnIndexOrThrow("b"));
                    String statusLabel = "";
                    // The status text needs resources, so a detached fragment keeps an empty
                    // label.
                    if (isAdded()) {
                        statusLabel = DatabaseSchema.Deals.getStatusText(data,
                                getActivity().getResources(), true);
                    }
                    StepUpDetails entry = new StepUpDetails();
                    entry.setId(cardId);
                    entry.setName(data.getString(data.getColumnIndexOrThrow("g")));
                    entry.setDescription(data.getString(data.getColumnIndexOrThrow("c")));
                    entry.setImageUrl(data.getString(data.getColumnIndexOrThrow("d")));
                    entry.setLinkUrl(data.getString(data.getColumnIndexOrThrow("k")));
                    entry.setCount(data.getInt(data.getColumnIndexOrThrow("j")));
                    // Dates are set only for non-null columns; otherwise the entry keeps its
                    // default, which getView tests with > 0.
                    if (!data.isNull(data.getColumnIndexOrThrow("r"))) {
                        entry.setStartDate(data.getLong(data.getColumnIndexOrThrow("r")));
                    }
                    if (!data.isNull(data.getColumnIndexOrThrow("s"))) {
                        entry.setEndDate(data.getLong(data.getColumnIndexOrThrow("s")));
                    }
                    entry.setCode(statusLabel);
                    entry.setEnabled(data.getInt(data.getColumnIndexOrThrow("n")) > 0);
                    entry.setVisible(true);
                    // Stored as text because it becomes a selection argument in onCreateLoader.
                    cardIds.add(Long.toString(cardId));
                    entries.add(entry);
                }
                // Reverses display order, so the last cursor row is shown first; cardIds keep
                // cursor order, which the IN clause does not need.
                Collections.reverse(entries);
                // restartLoader calls onCreateLoader at once, so loader 2 sees the cardIds just
                // built.
                getLoaderManager().restartLoader(2, getArguments(), this);
                break;
            case 3:
                // Rewinds the cursor before reading, because a delivered cursor may already have
                // been walked.
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            // Several rows with the same id append several ranks to one entry's
                            // list.
                            List<StepUpRank> ranks = entry.getRanks();
                            if (ranks == null) {
                                ranks = new ArrayList<StepUpRank>();
                            }
                            StepUpRank rank = new StepUpRank();
                            rank.setRank(data.getInt(data.getColumnIndexOrThrow("b")));
                            rank.setAchieved(data.getInt(data.getColumnIndexOrThrow("g")) > 0);
                            rank.setBadgeUrl(data.getString(data.getColumnIndexOrThrow("i")));
                            ranks.add(rank);
                            entry.setRanks(ranks);
                        }
                    }
                    // The chain moves on only when entries exist, so without a loader 1 result it
                    // stops here.
                    getLoaderManager().restartLoader(4, null, this);
                }
                break;
            case 2:
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            // Each matching row replaces the entry's reward info, so with
                            // duplicate ids the last row wins.
                            RewardInfo rewardInfo = new RewardInfo();
                            rewardInfo.setLabel(data.getString(data.getColumnIndexOrThrow("b")));
                            rewardInfo.setIconUrl(data.getString(data.getColumnIndexOrThrow("c")));
                            rewardInfo.setDetailText(data.getString(data.getColumnIndexOrThrow("d")));
                            rewardInfo.setCount(data.getInt(data.getColumnIndexOrThrow("e")));
                            rewardInfo.setSortOrder(data.getInt(data.getColumnIndexOrThrow("j")));
                            entry.setRewardInfo(rewardInfo);
                        }
                    }
                    // After reward info, loader 3 runs next; the full order is 1, 2, 3, 4, 5, 6,
                    // 7.
                    getLoaderManager().restartLoader(3, null, this);
                }
                break;
            case 4:
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            // Same append pattern as ranks: one reward per matching row.
                            List<StepUpReward> rewards = entry.getRewards();
                            if (rewards == null) {
                                rewards = new ArrayList<StepUpReward>();
                            }
                            StepUpReward reward = new StepUpReward();
                            reward.setPoints(data.getInt(data.getColumnIndexOrThrow("c")));
                            reward.setStepCount(data.getInt(data.getColumnIndexOrThrow("b")));
                            rewards.add(reward);
                            entry.setRewards(rewards);
                        }
                    }
                    // Starts loader 5 only inside the null check, as loaders 2 and 3 do.
                    getLoaderManager().restartLoader(5, null, this);
                }
                break;
            case 5:
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            // Level and points drive the page count and stamp layout in getView.
                            entry.setLevel(data.getInt(data.getColumnIndexOrThrow("c")));
                            entry.setPoints(data.getInt(data.getColumnIndexOrThrow("d")));
                            entry.setLabel(data.getString(data.getColumnIndexOrThrow("f")));
                        }
                    }
                }
                // Unlike the steps above, loaders 5 and 6 start the next loader even when entries
                // is null.
                getLoaderManager().restartLoader(6, null, this);
                break;
            case 6:
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            entry.setHint(data.getString(data.getColumnIndexOrThrow("d")));
                            entry.setButtonText(data.getString(data.getColumnIndexOrThrow("f")));
                            entry.setShareUrl(data.getString(data.getColumnIndexOrThrow("g")));
                        }
                    }
                }
                // Loader 7 is last and ends the chain.
                getLoaderManager().restartLoader(7, null, this);
                break;
            case 7:
                // Hidden at the end of the chain, whatever the result.
                loadingIndicator.setVisibility(View.GONE);
                if (entries != null) {
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        long cardId = data.getLong(data.getColumnIndexOrThrow("a"));
                        StepUpDetails entry = findEntryById(cardId);
                        if (entry != null) {
                            // Only the first tag row per entry is kept; later rows for the same id
                            // are skipped because tags is no longer null.
                            if (entry.getTags() == null) {
                                String tag = data.getString(data.getColumnIndexOrThrow("b"));
                                List<String> tags = new ArrayList<String>();
                                tags.add(tag);
                                entry.setTags(tags);
                            }
                        }
                    }
                    // The adapter reads entries directly, so this notify is what makes the new
                    // data visible.
                    adapter.notifyDataSetChanged();
                }
                // Shown when the chain ends with no entries.
                if (entries == null || entries != null && entries.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
        // Tapping the footer starts a page sync; startLoadTask refuses a second task while one is
        // running.
        if (view instanceof FooterView) {
            startLoadTask();
        } else {
            Long programId = (Long) view.getTag(R.id.tag_program_id);
            if (programId != null) {
                Intent intent = new Intent(getActivity(),
                        ProgramDetailActivity.class);
                intent.putExtra("card_id", programId);
                intent.putExtra("referer", 6);
                // Request code 1 is the one onActivityResult checks to reload the list.
                startActivityForResult(intent, 1);
                AnalyticsTracker.getInstance().logEventWithPairs(
                        "show_card_detail",
                        "card_id", String.valueOf(programId));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Starts a sync when the last row, footer included, is on screen. For example, first
        // visible 10 with 8 visible and 18 in total meets 18 <= 18 and loads if the fragment is
        // visible and not already loading.
        if (isVisible() && totalItemCount <= firstVisibleItem + visibleItemCount && !loading) {
            listPosition = -1;
            // A filtered list only sets the flag, which blocks further scroll loads without
            // starting a sync.
            if (filtered) {
                loading = true;
            } else {
                loading = true;
                startLoadTask();
            }
        }
    }

    /**
     * Both refresh layouts report to onRefresh and share one color scheme.
     */
    private void configureRefreshLayout(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.orange, R.color.salmon, R.color.red);
    }

    /**
     * Needs the fragment attached for getString. Categories without a case keep the current text.
     */
    private void updateEmptyText() {
        if (isAdded()) {
            if (filtered) {
                emptyText.setText(getString(R.string.search_result_empty));
            } else {
                switch (category) {
                    case 1:
                        emptyText.setText(getString(R.string.card_list_empty));
                        break;
                    case 3:
                        emptyText.setText(getString(R.string.coupon_list_empty));
                        break;
                    case 4:
                        emptyText.setText(getString(R.string.announcement_list_empty));
                        break;
                    case 5:
                        emptyText.setText(getString(R.string.voucher_list_empty));
                        break;
                    case 6:
                        emptyText.setText(getString(R.string.event_list_empty));
                        break;
                }
            }
        }
    }

    /**
     * Linear scan returning the first entry with that id, or null; every caller checks entries for
     * null first.
     */
    private StepUpDetails findEntryById(long id) {
        for (StepUpDetails entry : entries) {
            if (entry.getId() == id) return entry;
        }
        return null;
    }

    /**
     * Reloads from the database by restarting loader 1, which runs the whole chain; it does
     * nothing before onActivityCreated has set the adapter or after the fragment detaches.
     */
    public void reloadList() {
        if (isAdded() && adapter != null) {
            getLoaderManager().restartLoader(1, getArguments(), this);
            // The empty text is refreshed a second later, after the loader chain has had time to
            // run.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateEmptyText();
                }
            }, 1000);
        }
    }

    /**
     * Starts paging over from page 0 and restores the footer if a short page had removed it. When
     * the fragment is not visible only the counters are reset.
     */
    protected void resetAndLoad() {
        pageOffset = 0;
        listPosition = -1;
        if (isVisible()) {
            if (footerView == null) {
                footerView = new FooterView(getActivity());
                listView.addFooterView(footerView);
            }
            if (!filtered) {
                startLoadTask();
            }
        }
    }

    /**
     * Starts one ProgramSyncTask for the current category and pageOffset, and shows both the
     * refresh spinner and the footer loading state.
     */
    private void startLoadTask() {
        // Only one task at a time; the reference is cleared by cancelLoading, by onError3 for any
        // result other than -1, and by onFailure.
        if (loadTask == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                loadTask = new ProgramSyncTask(activity, category, pageOffset, this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The spinner is turned on even when no activity was there to start a task.
            if (!programListContainer.isRefreshing()) {
                programListContainer.setRefreshing(true);
            }
            if (footerView != null) {
                footerView.showLoading();
            }
            // Safety timeout of 400 * 75 = 30000 ms. After 30 s, cancelLoading runs if this task
            // is still the current one.
            final ProgramSyncTask startedTask = loadTask;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (loadTask == startedTask) {
                        cancelLoading();
                    }
                }
            }, 400 * 75L);
        }
    }

    /**
     * Returns paging to idle: drops the current task, clears loading so scrolling can start a sync
     * again, stops both spinners and restores the load more button.
     */
    public void cancelLoading() {
        if (loadTask != null) {
            // cancel(false) lets a background step that is already running finish instead of
            // interrupting its thread.
            loadTask.cancel(false);
            loadTask = null;
        }
        loading = false;
        if (emptyListContainer != null && emptyListContainer.isRefreshing()) {
            emptyListContainer.setRefreshing(false);
        }
        if (programListContainer != null && programListContainer.isRefreshing()) {
            programListContainer.setRefreshing(false);
        }
        if (footerView != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // runOnUiThread runs at once on the UI thread and posts otherwise, so the footer
                // is only touched there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        footerView.showLoadMoreButton();
                    }
                });
            }
        }
    }

    /**
     * Records a finished page. responseCode is compared with the page size of 20 to tell a full
     * page from a short last one; page -1 leaves pageOffset unchanged.
     */
    public void onPageLoaded(int responseCode, int page) {
        if (page > -1) {
            pageOffset = page + 1;
        }
        refreshFooter();
        // A full page, or a hidden fragment, clears loading after 500 ms so scrolling can fetch
        // the next page. A short page removes the footer and keeps loading true, so no further
        // scroll load starts.
        if (responseCode >= 20 || !isVisible()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loading = false;
                }
            }, 500L);
        } else {
            // The removal runs only while the adapter is the header and footer wrapper; footerView
            // is cleared either way.
            if (listView.getFooterViewsCount() > 0) {
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    removeFooter();
                }
                footerView = null;
            }
            loading = true;
        }
        // In every case the list is reloaded from the database and both spinners stop.
        reloadAndStopRefreshing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A detail screen that ends with RESULT_OK triggers a full reload through loader 1.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    getLoaderManager().restartLoader(1, null, this);
                }
                break;
        }
    }

    /**
     * -1 only reloads from the database. Any other result is taken as a page item count: 20 with
     * pageOffset 2 sets pageOffset to 3 and keeps the footer, while 7 also sets it to 3 but
     * removes the footer.
     */
    @Override
    public void onError3(int result) {
        if (result == -1) {
            reloadList();
        } else {
            loadTask = null;
            onPageLoaded(result, pageOffset);
        }
    }

    /**
     * Clears the task reference, restores the load more button and stops the spinners; a server
     * exception also schedules another database reload after 500 ms.
     */
    @Override
    public void onFailure(Exception error) {
        ProgramListActivity activity = (ProgramListActivity) getActivity();
        loadTask = null;
        refreshFooter();
        reloadAndStopRefreshing();
        if (activity != null && (error instanceof StampoServer.ServerException)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ProgramListFragment.this.reloadList();
                }
            }, 500L);
            StampoServer.ServerException ex = (StampoServer.ServerException) error;
            if (ex.getCode() != 401 || !(getActivity() instanceof StampoActivity)) {
                Throwable cause = ex.getCause();
                if (!(cause instanceof UnknownHostException)) {
                    if ((cause instanceof SocketException)) {
                    }
                }
            }
        }
    }

    /**
     * Looks up the c and j columns of the table a row whose b matches the id. When c is non-empty
     * and j is positive, it shows a confirmation dialog. Confirming starts RemoveCardTask, which
     * reports back through this fragment's ErrorCallback methods.
     */
    private void showRemoveDialog(long id, int title, int message) {
        // An id of 0 or a detached fragment skips the lookup.
        if ((id != 0) && isAdded()) {
            Cursor program = null;
            try {
                program = getActivity().getContentResolver().query(
                        StampoProvider.contentUri("a"),
                        new String[]{"c", "j"},
                        "b=?",
                        new String[]{Long.toString(id)},
                        null);
                program.moveToFirst();
                String name = program.getString(program.getColumnIndexOrThrow("c"));
                int count = program.getInt(program.getColumnIndexOrThrow("j"));
                if (!TextUtils.isEmpty(name) && (count > 0)) {
                    RemoveProgramDialog dialog = RemoveProgramDialog
                            .newInstance(name, count);
                    dialog.setListener(new RemoveProgramDialog.RemoveConfirmListener() {
                        @Override
                        public void onConfirm() {
                            RemoveCardTask deleteTask = new RemoveCardTask(
                                    getActivity(), id, ProgramListFragment.this);
                            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "remove_program");
                }
            } finally {
                // The cursor is closed on every path, including when no dialog is shown.
                if (program != null) {
                    program.close();
                }
            }
        }
    }

    /**
     * Empties a row when the list moves it to the scrap heap: a row holding a ProgramCardView
     * first has its card image bitmap released, then loses all its children.
     */
    private class RecycledViewCleaner implements AbsListView.RecyclerListener {

        @Override
        public void onMovedToScrapHeap(View view) {
            // Every row getView returns for categories 1, 3 and 4 is a RelativeLayout, which this
            // cast relies on.
            RelativeLayout holder = (RelativeLayout) view;
            if ((holder.getChildCount() > 0)
                    && (holder.getChildAt(0) instanceof ProgramCardView)) {
                ProgramCardView virtualCard = (ProgramCardView) holder.getChildAt(0);
                ImageView card = (ImageView) virtualCard.findViewById(R.id.img_card);
                if ((card != null)
                        && (card.getDrawable() != null)
                        && (card.getDrawable() instanceof BitmapDrawable)) {
                    card.setImageBitmap(null);
                }
                // Only card rows lose their children; coupon and announcement rows are left as
                // they are.
                holder.removeAllViews();
            }
        }
    }

    /**
     * Uses ArrayAdapter only for its framework plumbing: the item count and the items come from
     * the fragment's entries list, not from the ArrayAdapter's own storage.
     */
    private class EntryAdapter extends ArrayAdapter<StepUpDetails> {

        /**
         * The context is held weakly and used only for layout inflation.
         */
        private final WeakReference<Context> contextRef;

        public EntryAdapter(Context context) {
            super(context, 0);
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public int getCount() {
            return entries != null ? entries.size() : 0;
        }

        /**
         * Builds a new row on every call and ignores convertView. Category 1 gives a stamp card or
         * a paged set of cards, 3 a coupon row and 4 an announcement row; other categories return
         * null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StepUpDetails entry = entries.get(position);
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            if (category == 1) {
                view = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Side margins of 5 dp and top and bottom spacing of 10 dp, converted to pixels
                // for this screen.
                int margin = AppUtil.dpToPx(5, getActivity());
                int padding = AppUtil.dpToPx(10, getActivity());
                params.leftMargin = margin;
                params.rightMargin = margin;
                params.topMargin = padding;
                params.bottomMargin = padding;
                // one card page for every "points" stamps of the level
                int level = entry.getLevel();
                int threshold = entry.getPoints();
                int pages = 0;
                // Counts pages by subtracting points from level until it is no longer positive:
                // level 25 with points 10 goes 25, 15, 5, -5, giving 3 pages. Level 0 gives 0
                // pages and takes the single card path. The loop needs a positive points value
                // whenever level is above zero.
                while (level > 0) {
                    pages++;
                    level -= threshold;
                }
                // Zero or one page shows a single card bound by entry.getCount(): 6, 2 or 3; any
                // other value adds the card unbound.
                if (pages <= 1) {
                    ProgramCardView programCard = new ProgramCardView(getActivity(),
                            entry.getCount(), entry.getRewardInfo() != null);
                    if (entry.getCount() == 6) {
                        programCard.bindProgramInfo(entry);
                        if (entry.getRewardInfo() != null) {
                            programCard.bindCardImage(getActivity(), entry);
                        }
                        // Page index from level and points: level 7 with points 10 gives ceil(0.7)
                        // - 1 = 0. When rewards exist, the smallest reward points value replaces
                        // it, so rewards with points 5, 3 and 8 give 3.
                        int pageNumber = (int) Math.ceil((double) entry
                                .getLevel() / entry.getPoints()) - 1;
                        if ((entry.getRewards() != null)
                                && (entry.getRewards().size() > 0)) {
                            pageNumber = entry.getRewards().get(0).getPoints();
                            for (StepUpReward reward : entry.getRewards()) {
                                int points = reward.getPoints();
                                if (points < pageNumber) {
                                    pageNumber = points;
                                }
                            }
                        }
                        // Stamps are bound only when the entry has both a label and reward info.
                        if (!TextUtils.isEmpty(entry.getLabel()) && entry.getRewardInfo() != null) {
                            programCard.bindStamps(getActivity(), entry, pageNumber, 0, false);
                        }
                    } else if ((entry.getCount() == 2) || (entry.getCount() == 3)) {
                        // Value 2 shows the points image when reward info exists, and otherwise
                        // the program card with its status; value 3 shows the program card with
                        // its background.
                        if (entry.getCount() == 2) {
                            if (entry.getRewardInfo() != null) {
                                programCard.bindPointsImage(getActivity(), entry);
                            } else {
                                programCard.bindProgramCard(entry);
                                programCard.bindStatus(getActivity(), entry);
                            }
                        } else if (entry.getCount() == 3) {
                            programCard.bindProgramCard(entry);
                            programCard.bindBackground(getActivity(), entry);
                        }
                    }
                    ((RelativeLayout) view).addView(programCard, params);
                } else {
                    // Several pages become a ViewPager with one card per page and a circle
                    // indicator.
                    View pagerView = LayoutInflater.from(contextRef.get()).inflate(R.layout.card_view_pager, parent, false);
                    final ViewPager pager = (ViewPager) pagerView.findViewById(R.id.view_pager);
                    ViewGroup.LayoutParams pagerParams = pager.getLayoutParams();
                    pager.setLayoutParams(pagerParams);
                    // The pager's own params object is changed, so the new height applies at the
                    // next layout: a 1080 pixel wide display gives 1080 * 21 / 32 = 708 pixels.
                    // Resources.getSystem() gives the metrics of the whole display.
                    pagerParams.height = Resources.getSystem().getDisplayMetrics().widthPixels * 21 / 32;
                    final int pageStride = pages;
                    pager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return pageStride;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        // Each page is a new card, added to the container and returned as the page
                        // key, which isViewFromObject and destroyItem rely on.
                        public Object instantiateItem(ViewGroup container, int position) {
                            ProgramCardView programCard = new ProgramCardView(getActivity(),
                                    entry.getCount(), entry.getRewardInfo() != null);
                            if (entry.getCount() == 6) {
                                programCard.bindProgramInfo(entry);
                                if (entry.getRewardInfo() != null) {
                                    programCard.bindCardImage(getActivity(), entry);
                                }
                                if (!TextUtils.isEmpty(entry.getLabel()) && entry.getRewardInfo() != null) {
                                    int level = entry.getLevel();
                                    int points = entry.getPoints();
                                    // Stamps shown on this page, capped at points. With level 25
                                    // and points 10, page 0 gets 10, page 1 gets 10 and page 2
                                    // gets 5.
                                    int pageLevel = level - position * points;
                                    if (pageLevel > points) {
                                        pageLevel = points;
                                    }
                                    programCard.bindStamps(getActivity(), entry, position, pageLevel, false);
                                }
                            } else if ((entry.getCount() == 2) || (entry.getCount() == 3)) {
                                // Inside the pager, value 2 always gets the program card and
                                // status, never the points image of the single card path.
                                programCard.bindProgramCard(entry);
                                if (entry.getCount() == 2) {
                                    programCard.bindStatus(getActivity(), entry);
                                } else if (entry.getCount() == 3) {
                                    programCard.bindBackground(getActivity(), entry);
                                }
                            }
                            // Each card handles its own taps and long presses with the same steps
                            // as onItemClick and the list's long click listener: open the detail
                            // screen, or start the action mode with the card's id tag.
                            programCard.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if ((view instanceof FooterView)) {
                                        startLoadTask();
                                    } else {
                                        Long programId = (Long) view.getTag(R.id.tag_program_id);
                                        if (programId != null) {
                                            Intent intent = new Intent(getActivity(), ProgramDetailActivity.class);
                                            intent.putExtra("card_id", programId);
                                            intent.putExtra("referer", 6);
                                            startActivityForResult(intent, 1);
                                            AnalyticsTracker.getInstance().logEventWithPairs(
                                                    "show_card_detail",
                                                    "card_id", String.valueOf(programId));
                                        }
                                    }
                                }
                            });
                            programCard.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    actionMode = ((AppCompatActivity) getActivity())
                                            .startSupportActionMode(actionModeCallback);
                                    actionMode.setTag(view.getTag(R.id.tag_program_id));
                                    if (actionMode != null) {
                                        actionMode.invalidate();
                                    }
                                    view.setSelected(true);
                                    return true;
                                }
                            });
                            // The id tag read by both listeners above and then by the action mode.
                            programCard.setTag(R.id.tag_program_id, entry.getId());
                            container.addView(programCard);
                            return programCard;
                        }

                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((ProgramCardView) object);
                        }

                    });
                    // Opens on the last page, which holds the remaining stamps.
                    pager.setCurrentItem(pages - 1);
                    CirclePageIndicator indicator = (CirclePageIndicator) pagerView
                            .findViewById(R.id.view_pager_indicator);
                    indicator.setViewPager(pager);
                    ((RelativeLayout) view).addView(pagerView, params);
                }
                // The row's id tag lets onItemClick and the list's long click listener open or
                // remove this entry.
                view.setTag(R.id.tag_program_id, entry.getId());
                RelativeLayout holder = (RelativeLayout) view;
                // Only position 0 can get the long press hint, and only once per fragment.
                View hint = createHintView(position);
                if (hint != null) {
                    holder.addView(hint);
                }
            } else if (category == 3) {
                // Coupon row: a logo from the first tag, then title, text and a start or expiry
                // line.
                View itemView = inflater.inflate(R.layout.item_coupon, parent, false);
                RelativeLayout holder = ((RelativeLayout) itemView.findViewById(R.id.root_coupon));
                view = holder;
                holder.setTag(R.id.tag_program_id, entry.getId());
                FadingImageView icon = (FadingImageView) itemView
                        .findViewById(R.id.program_icon);
                TextView title = (TextView) holder.findViewById(R.id.program_name);
                TextView description = (TextView) holder
                        .findViewById(R.id.program_description);
                TextView expiry = (TextView) holder
                        .findViewById(R.id.program_expiry);

                // The logo path is the first tag appended to a fixed base; without tags the icon
                // is left unset. A blank image shows while loading, on failure and for an empty
                // address, and corners are rounded with radius 20.
                if ((entry.getTags() != null) && (entry.getTags().size() > 0)) {
                    String logoUrl = "https://dashboard.stampcards.example/" + entry.getTags().get(0);
                    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .showImageOnLoading(R.drawable.blank)
                            .showImageForEmptyUri(R.drawable.blank)
                            .showImageOnFail(R.drawable.blank)
                            .displayer(new RoundedBitmapDisplayer(20))
                            .build();
                    ImageLoader.getInstance().displayImage(logoUrl, icon, imageOptions);

                }

                // The title shows the value loader 1 stored with setDescription (column c), and
                // the body shows the one stored with setImageUrl (column d) with line breaks
                // removed.
                title.setText(entry.getDescription());
                description.setText(entry.getImageUrl().replace("\n", ""));
                expiry.setVisibility(View.GONE);
                // A start date still in the future shows the starts-in text; 0 or less skips the
                // check.
                if (entry.getStartDate() > 0) {
                    java.util.Date startDate = AppUtil.toDate(entry.getStartDate());
                    java.util.Date nowDate = new java.util.Date();
                    if (nowDate.before(startDate)) {
                        String dateText = String.format(
                                getActivity().getResources().getString(R.string.program_starts_in_long),
                                AppUtil.formatDate(entry.getStartDate()));
                        expiry.setText(dateText);
                        expiry.setVisibility(View.VISIBLE);
                    }
                }

                // An end date overrides the start text: a past date shows the expired message, a
                // later one the expiry date.
                if (entry.getEndDate() > 0) {
                    String expirestitle = getActivity().getResources()
                            .getString(R.string.expires_format);
                    java.util.Date endDate = AppUtil.toDate(entry.getEndDate());
                    java.util.Date nowDate = new java.util.Date();
                    if (endDate.before(nowDate)) {
                        expiry.setText(R.string.expired_coupon);
                    } else {
                        String dateText = String.format(expirestitle,
                                AppUtil.formatDate(entry.getEndDate()));
                        expiry.setText(dateText);
                    }
                    expiry.setVisibility(View.VISIBLE);
                }
                View hint = createHintView(position);
                if (hint != null) {
                    holder.addView(hint);
                }
            } else if (category == 4) {
                // Announcement row: laid out like a coupon row, with a fading logo and only an
                // expiry line.
                View itemView = inflater.inflate(R.layout.item_announcement, parent, false);
                RelativeLayout holder = ((RelativeLayout) itemView
                        .findViewById(R.id.root_announcement));
                view = holder;
                holder.setTag(R.id.tag_program_id, entry.getId());
                ImageView iconImg = (ImageView) holder
                        .findViewById(R.id.program_icon);
                TextView title = (TextView) holder.findViewById(R.id.program_name);
                TextView description = (TextView) holder
                        .findViewById(R.id.program_description);
                TextView expiry = (TextView) holder
                        .findViewById(R.id.program_expiry);
                String logoUrl;
                if ((entry.getTags() != null) && (entry.getTags().size() > 0)) {
                    logoUrl = "https://dashboard.stampcards.example/" + entry.getTags().get(0);
                    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true)
                            .showImageOnLoading(R.drawable.blank)
                            .showImageForEmptyUri(R.drawable.blank)
                            .showImageOnFail(R.drawable.blank)
                            .displayer(new FadeInBitmapDisplayer(500)).build();
                    ImageLoader.getInstance().displayImage(logoUrl,
                            iconImg, imageOptions);
                }
                title.setText(entry.getDescription());
                description.setText(entry.getImageUrl().replace("\n", ""));
                if (entry.getEndDate() > 0) {
                    String dateText = String.format(
                            getActivity().getResources().getString(R.string.expires_format), AppUtil
                                    .formatDate(entry.getEndDate()));
                    expiry.setText(dateText);
                    expiry.setVisibility(View.VISIBLE);
                } else {
                    expiry.setVisibility(View.GONE);
                }
                // Sets a one pixel divider that fades from clear to grey to clear; it is applied
                // to the whole list again on every announcement row built.
                int[] colors = {0, getResources().getColor(R.color.grey72), 0};
                listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
                listView.setDividerHeight(1);
                View hint = createHintView(position);
                if (hint != null) {
                    holder.addView(hint);
                }
            }
            // Null for categories other than 1, 3 and 4.
            return view;
        }
    }

    /**
     * Menu for the long press action mode; the mode's tag holds the pressed entry's id.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_card, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean handled = true;
            MenuItem remove = menu.findItem(R.id.menu_remove);
            // The remove item's title follows the category; other categories return false.
            switch (category) {
                case 1:
                    remove.setTitle(R.string.remove_from_my_cards);
                    break;
                case 3:
                    remove.setTitle(R.string.remove_from_my_coupons);
                    break;
                case 4:
                    remove.setTitle(R.string.remove_from_my_announcements);
                    break;
                case 5:
                    remove.setTitle(R.string.remove_from_my_vouchers);
                    break;
                case 6:
                    remove.setTitle(R.string.remove_from_my_events);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                // Remove shows the confirmation dialog for the tagged id, then ends the mode and
                // logs the event whatever the category.
                case R.id.menu_remove:
                    switch (category) {
                        case 1:
                            showRemoveDialog((Long) mode.getTag(),
                                    R.string.remove_from_my_cards, R.string.remove_card_confirmation);
                            break;
                        case 3:
                            showRemoveDialog((Long) mode.getTag(),
                                    R.string.remove_from_my_coupons, R.string.remove_coupon_confirmation);
                            break;
                        case 4:
                            showRemoveDialog((Long) mode.getTag(),
                                    R.string.remove_from_my_announcements,
                                    R.string.remove_announcement_confirmation);
                            break;
                        case 5:
                            showRemoveDialog((Long) mode.getTag(),
                                    R.string.remove_from_my_vouchers,
                                    R.string.remove_voucher_confirmation);
                            break;
                        case 6:
                            showRemoveDialog((Long) mode.getTag(),
                                    R.string.remove_from_my_events, R.string.remove_event_confirmation);
                            break;
                    }
                    mode.finish();
                    AnalyticsTracker.getInstance().logEvent("remove_card");
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the next long press creates a fresh mode.
            actionMode = null;
        }
    };

    /**
     * Returns a large animated hint view for the first row, or null. It is offered once per
     * fragment instance and at most five times across instances, counted in the tutorial
     * preferences.
     */
    private View createHintView(int position) {
        TextView hint = null;
        if (position == 0 && !hintShown) {
            // Set before the counter check, so the preferences are read once per fragment even
            // when the limit has been reached.
            hintShown = true;
            int hintCount = getActivity().getSharedPreferences("tutorial",
                    Context.MODE_PRIVATE).getInt("hint_delete_long_press_my_stuff",
                    0);
            // Counts 0 to 4 show the hint and store count + 1; at 5 no hint is made.
            if (hintCount < 5) {
                getActivity().getSharedPreferences("tutorial", 0).edit()
                        .putInt("hint_delete_long_press_my_stuff", hintCount + 1)
                        .apply();
                hint = new TextView(getActivity());
                hint.setId(R.id.hint_delete);
                String hintText = getString(R.string.long_press_hint_to_delete);
                hint.setText(hintText);
                hint.setTypeface(Typeface.DEFAULT_BOLD);
                hint.setShadowLayer(2, 2, 0, Color.BLACK);
                hint.setTextColor(getResources().getColor(R.color.white));
                hint.setTextSize(30);
                hint.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // -1 is RelativeLayout.TRUE, the value addRule expects for a yes-or-no rule.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                hint.setLayoutParams(params);
                // The resource entry name of android.R.attr.textSize is textSize, so the animator
                // calls setTextSize with values from 30 down to 22.
                ObjectAnimator textSizeAnim = ObjectAnimator
                        .ofFloat(hint, getResources().getResourceEntryName(
                                android.R.attr.textSize), 30, 22);
                textSizeAnim.setDuration(1500);
                // One repeat runs the 1500 ms shrink twice, about 3 s, before onAnimationEnd hides
                // the hint and drops the listener.
                textSizeAnim.setRepeatCount(1);
                final TextView fadingHint = hint;
                textSizeAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        fadingHint.setVisibility(View.GONE);
                        animator.removeAllListeners();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                textSizeAnim.start();
            }
        }
        return hint;
    }

    /**
     * Logs a category-specific event, then restarts paging from page 0.
     */
    @Override
    public void onRefresh() {
        switch (category) {
            case 1:
                AnalyticsTracker.getInstance().logEvent("refresh_my_cards");
                break;
            case 3:
                AnalyticsTracker.getInstance().logEvent("refresh_coupons");
                break;
            case 4:
                AnalyticsTracker.getInstance().logEvent("refresh_announcements");
                break;
            case 5:
                AnalyticsTracker.getInstance().logEvent("refresh_vouchers");
                break;
            case 6:
                AnalyticsTracker.getInstance().logEvent("refresh_events");
                break;
        }
        resetAndLoad();
    }

    /**
     * Restores the load more button on the UI thread; footerView is checked inside the runnable
     * because it can be cleared in the meantime.
     */
    private void refreshFooter() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (footerView != null) {
                        footerView.showLoadMoreButton();
                    }
                }
            });
        }
    }

    /**
     * Removes the footer on the UI thread and notifies the adapter so the list redraws without it.
     */
    private void removeFooter() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listView.removeFooterView(footerView);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reloads the loader chain and stops both spinners. Any exception from these steps is caught
     * and ignored, so callers carry on.
     */
    protected void reloadAndStopRefreshing() {
        try {
            reloadList();
            if (emptyListContainer != null && emptyListContainer.isRefreshing()) {
                emptyListContainer.setRefreshing(false);
            }
            if (programListContainer != null && programListContainer.isRefreshing()) {
                programListContainer.setRefreshing(false);
            }
        } catch (Exception ex) {
           /* do nothing*/
        }
    }
}
