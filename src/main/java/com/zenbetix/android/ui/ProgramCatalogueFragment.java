/*
 * Shows the programs or deals offered at one place, taken from the fragment arguments, and lets
 * the user add a program or scan a barcode for it. For category 1, a fixed chain of cursor loaders
 * runs in order: deals, then user data, visible programs, rewards, ranks, details and texts. Each
 * step fills the shared list of program objects and then starts the next, and the last step
 * rebuilds the card pagers. For category 2, the deals cursor becomes a list of plain buttons. All
 * clicks come back to one handler, keyed by view id and a program-id tag.
 */
package com.zenbetix.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.RewardInfo;
import com.zenbetix.android.model.StepUpDetails;
import com.zenbetix.android.model.StepUpRank;
import com.zenbetix.android.model.StepUpReward;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.task.StampSaveTask;
import com.zenbetix.android.task.UserDataSaveTask;
import com.zenbetix.android.ui.helper.ProgramCardView;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.TouchFeedbackListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own loader callback and its own click listener, so every loader id lands in
 * the same two switch statements and every wired view is routed through onClick by its id.
 */
public class ProgramCatalogueFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Loader ids are only keys for the switches in onCreateLoader and onLoadFinished. The order in
     * which the loaders actually run comes from the chain in onLoadFinished, not from these
     * numbers.
     */
    private static final int DEALS_LOADER = 1;
    private static final int VISIBLE_PROGRAMS_LOADER = 2;
    private static final int PROGRAM_REWARDS_LOADER = 3;
    private static final int PROGRAM_RANKS_LOADER = 4;
    private static final int PROGRAM_DETAILS_LOADER = 5;
    private static final int PROGRAM_TEXTS_LOADER = 6;
    private static final int PROGRAM_TERMS_LOADER = 7;
    private static final int USER_DATA_LOADER = 8;
    private static final String TAG = ProgramCatalogueFragment.class.getSimpleName();

    /**
     * Arguments:
     * 1. place_id
     * 2. category
     *
     * @param placeId  place whose programs are listed
     * @param category listing category
     * @return new ProgramCatalogueFragment instance
     */
    public static ProgramCatalogueFragment newInstance(long placeId, int category) {
        ProgramCatalogueFragment fragment = new ProgramCatalogueFragment();
        Bundle args = new Bundle();
        // A place_id of zero or less makes onActivityCreated skip the first loader, so no cards or
        // deals are ever loaded.
        args.putLong("place_id", placeId);
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the single scan row built from the user-data cursor, showing either the scan button or
     * the saved barcode.
     */
    private LinearLayout scanLayout;
    /**
     * Holds one card pager per program in category 1, or one deal button per row in category 2;
     * refreshCards, showDeals and onLoaderReset each clear it first.
     */
    private LinearLayout cardLayout;
    /**
     * Set from the user-data cursor or replaced by a successful delete, and passed to the scanner
     * as an extra.
     */
    private UserData userData;
    /**
     * Built by loadPrograms from the deals cursor and then filled in place by each later loader
     * through findProgram; it stays null until the deals cursor arrives in category 1, and every
     * chained step checks for that.
     */
    private List<StepUpDetails> programs;
    /**
     * Program ids as strings, grouped by the value of column j (6, 2 or 3). They serve as
     * selection arguments for the IN clauses of the detail loaders, so loadPrograms must run
     * before any of those loaders is created.
     */
    private List<String> type6Ids, type2Ids, type3Ids;
    /**
     * Limits the delete hint to one showing per fragment instance, on top of the five-showing
     * limit kept in preferences.
     */
    private boolean hintShown = false;

    /**
     * Rebuilds the cards from the in-memory programs when the fragment comes back, so changes made
     * elsewhere while it was paused appear without rerunning the loaders.
     */
    @Override
    public void onResume() {
        super.onResume();
        // cardLayout is null until onActivityCreated has run, and refreshCards needs it.
        if (cardLayout != null) {
            if (programs != null && programs.size() > 0) {
                refreshCards();
            }
        }
    }

    /**
     * Releases card images held by the pages of the first card pager before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (AppUtil.isVariantThree()) {
            System.gc();
        }
        // Only the first child of cardLayout is examined, and it must be a LinearLayout or the
        // cast throws. In category 2 that child is a deal row without a pager, so findViewById
        // returns null and the loop is skipped.
        if (cardLayout != null && cardLayout.getChildCount() > 0) {
            LinearLayout deal = (LinearLayout) cardLayout.getChildAt(0);
            ViewPager pager = (ViewPager) deal.findViewById(R.id.custom_cards);

            // The null check on pager inside the loop condition covers rows that have no
            // custom_cards view.
            for (int j = 0; pager != null && j < pager.getChildCount(); j++) {
                View deals_deal = pager.getChildAt(j);
                if (deals_deal instanceof ProgramCardView &&
                        deals_deal.findViewById(R.id.img_card) != null) {
                    ImageView cardImage = (ImageView) deals_deal.findViewById(R.id.img_card);
                    if (cardImage != null && cardImage.getDrawable() != null &&
                            cardImage.getDrawable() instanceof BitmapDrawable) {
                        // Clearing the image detaches the bitmap from the ImageView before the
                        // card's children are removed.
                        cardImage.setImageBitmap(null);
                    }
                    ((ProgramCardView) deals_deal).removeAllViews();
                }
            }
            // Empties the first card row after its pages have been cleared.
            deal.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_program_catalogue, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is used below, so the views exist by the time this runs, after onCreateView.
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Only the deals loader starts here, and every other loader is started from
        // onLoadFinished. The fragment arguments are handed to it because onCreateLoader reads
        // place_id and category from them.
        if (args.getLong("place_id") > 0L) {
            getLoaderManager().initLoader(DEALS_LOADER, args, ProgramCatalogueFragment.this);
        }
        // These lookups run after initLoader. If the loader delivers cached data right away, the
        // callbacks that touch cardLayout would see null, so the order of these lines matters on
        // re-creation.
        scanLayout = (LinearLayout) getView().findViewById(R.id.scan_layout);
        cardLayout = (LinearLayout) getView().findViewById(R.id.card_layout);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Each case builds a CursorLoader on a provider table named by a one-letter key. Unknown
        // ids fall through and return null.
        switch (id) {
            case DEALS_LOADER:
                int category = args.getInt("category");
                // Category 1 uses the deals filter and any other value uses the programs filter.
                // The result is ANDed with the active filter and with a subquery that limits
                // column b to the place's ids.
                String filter = (category == 1 ?
                        DatabaseSchema.Deals.dealsFilter() : DatabaseSchema.Deals.programsFilter());
                // Rows are sorted by b ascending. Because loadPrograms overwrites pendingProgramId
                // on every row, the user-data loader ends up querying the row with the largest b.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("a"),
                        new String[]{"b", "c", "d", "g", "h", "k", "j", "v"},
                        DatabaseSchema.Deals.activeFilter() + " AND b IN (" +
                                StampoProvider.selectAByB(args.getLong("place_id")) + ") AND " +
                                filter,
                        new String[]{},
                        "b ASC");
                break;
            case VISIBLE_PROGRAMS_LOADER:
                // No selection is given, so every row of the table comes back. onLoadFinished
                // skips rows whose id does not match a loaded program.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("n"),
                        new String[]{"a", "b", "c", "d", "e", "j"},
                        null,
                        null,
                        null
                );
                break;
            case PROGRAM_REWARDS_LOADER:
                // Builds "a IN (?,?,...)" with one placeholder per id and passes the ids as
                // selection arguments in the same order, so the two always match in count.
                StringBuilder builder = buildInClause(type6Ids);
                String[] idList = type6Ids.toArray(new String[type6Ids.size()]);
                // Sorted by column b, which onLoadFinished stores as the rank number. Ranks are
                // therefore appended to each program in ascending rank order.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("c"),
                        new String[]{"a", "b", "g", "i"},
                        builder.toString(),
                        idList,
                        "b");
                break;
            case PROGRAM_RANKS_LOADER:
                builder = buildInClause(type6Ids);
                idList = type6Ids.toArray(new String[type6Ids.size()]);
                // Also sorted by b, which becomes the reward's step count. Each program's rewards
                // list therefore grows in ascending step order.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("d"),
                        new String[]{"a", "b", "c"},
                        builder.toString(),
                        idList,
                        "b"
                );
                break;
            case PROGRAM_DETAILS_LOADER:
                builder = buildInClause(type6Ids);
                idList = type6Ids.toArray(new String[type6Ids.size()]);
                // The program-details table is filtered by the same type-6 ids as the two loaders
                // above.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("b"),
                        new String[]{"a", "c", "d", "f"},
                        builder.toString(),
                        idList, null);
                break;
            case PROGRAM_TEXTS_LOADER:
                builder = buildInClause(type2Ids);
                idList = type2Ids.toArray(new String[type2Ids.size()]);
                // Texts are loaded only for ids whose column j was 2, so type-6 and type-3
                // programs never receive hint, button text or share URL from here.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("e"),
                        new String[]{"a", "b", "d", "f", "g"},
                        builder.toString(),
                        idList, null);
                break;
            case PROGRAM_TERMS_LOADER:
                builder = buildInClause(type3Ids);
                idList = type3Ids.toArray(new String[type3Ids.size()]);
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("h"),
                        new String[]{"a", "b", "c"},
                        builder.toString(),
                        idList, null);
                break;
            case USER_DATA_LOADER:
                // The selection is built by string concatenation from the long pendingProgramId,
                // for example "a = 42", or "a = -1" when no program row was read.
                loader = new CursorLoader(getActivity(),
                        StampoProvider.contentUri("g"),
                        new String[]{"a", "b", "c", "d", "e", "f", "h", "i", "j"},
                        "a = " + pendingProgramId,
                        null,
                        null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Dispatches on the loader id. In category 1, each case starts the next loader in the
        // chain only after it has merged its rows into programs.
        int id = loader.getId();
        // A cursor delivered again (initLoader on a loader that has data) is read from its first row.
        if (cursor != null) {
            cursor.moveToPosition(-1);
        }
        switch (id) {
            case DEALS_LOADER:
                // Category 1 builds the program list and goes on to the user data. Category 2 only
                // lists deals and starts no further loaders, and any other category does nothing.
                int category = getArguments().getInt("category");
                if (category == 1) {
                    loadPrograms(cursor);
                    // Starts after loadPrograms so that the user-data query uses the
                    // pendingProgramId that loadPrograms just set.
                    getLoaderManager().initLoader(USER_DATA_LOADER, null, this);

                } else if (category == 2) {
                    showDeals(cursor);
                }
                break;
            case VISIBLE_PROGRAMS_LOADER:
                // If programs were never built, this step and every later link of the chain are
                // skipped.
                if (programs != null) {
                    // Each row carries one program id in column a. findProgram returns null for
                    // ids not loaded from the deals cursor, and those rows are ignored.
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            RewardInfo info = new RewardInfo();
                            info.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("b")));
                            info.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("c")));
                            info.setDetailText(cursor.getString(cursor.getColumnIndexOrThrow("d")));
                            info.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("e")));
                            info.setSortOrder(cursor.getInt(cursor.getColumnIndexOrThrow("j")));
                            program.setRewardInfo(info);
                        }
                    }
                    // Moves on to the table read as ranks, whose query needs type6Ids to be
                    // filled.
                    getLoaderManager().initLoader(PROGRAM_REWARDS_LOADER, null, this);
                }
                break;
            case PROGRAM_REWARDS_LOADER:
                if (programs != null) {
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            // Each cursor row adds one rank to the matching program, so a program
                            // with three rows ends up with three ranks. Existing entries are kept,
                            // so a re-delivered cursor appends to them.
                            List<StepUpRank> ranks = program.getRanks();
                            if (ranks == null) {
                                ranks = new ArrayList<>();
                            }
                            StepUpRank rank = new StepUpRank();
                            rank.setRank(cursor.getInt(cursor.getColumnIndexOrThrow("b")));
                            // Any positive value in column g counts as achieved; zero or a
                            // negative value does not.
                            rank.setAchieved(cursor.getInt(cursor.getColumnIndexOrThrow("g")) > 0);
                            rank.setBadgeUrl(cursor.getString(cursor.getColumnIndexOrThrow("i")));
                            ranks.add(rank);
                            // Writing the list back is needed only when a new list was created
                            // above; otherwise it is the same list instance.
                            program.setRanks(ranks);
                        }
                    }
                    // The next loader reads the rewards that refreshCards later uses to choose the
                    // starting page.
                    getLoaderManager().initLoader(PROGRAM_RANKS_LOADER, null, this);
                }
                break;
            case PROGRAM_RANKS_LOADER:
                if (programs != null) {
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            // Works like the rank merge: one reward per row, appended to the
                            // program's existing list or to a new one.
                            List<StepUpReward> rewards = program.getRewards();
                            if (rewards == null) {
                                rewards = new ArrayList<>();
                            }
                            StepUpReward reward = new StepUpReward();
                            reward.setPoints(cursor.getInt(cursor.getColumnIndexOrThrow("c")));
                            reward.setStepCount(cursor.getInt(cursor.getColumnIndexOrThrow("b")));
                            rewards.add(reward);
                            program.setRewards(rewards);
                        }
                    }
                    // Details must land before the texts step ends, because that step rebuilds the
                    // cards from these fields.
                    getLoaderManager().initLoader(PROGRAM_DETAILS_LOADER, null, this);
                }
                break;
            case PROGRAM_DETAILS_LOADER:
                if (programs != null) {
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            // Level, points and label overwrite earlier values. Points later
                            // decide the page count in CardPagerAdapter, and the label decides
                            // whether stamps are drawn.
                            program.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("c")));
                            program.setPoints(cursor.getInt(cursor.getColumnIndexOrThrow("d")));
                            program.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("f")));
                        }
                    }
                    // The last link of the chain. Its result triggers the first full card rebuild.
                    getLoaderManager().initLoader(PROGRAM_TEXTS_LOADER, null, this);
                }
                break;
            case PROGRAM_TEXTS_LOADER:
                if (programs != null) {
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            program.setHint(cursor.getString(cursor.getColumnIndexOrThrow("d")));
                            program.setButtonText(cursor.getString(cursor.getColumnIndexOrThrow("f")));
                            program.setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("g")));
                        }
                    }
                    // The cards are built here, once every earlier loader has merged its data.
                    refreshCards();
                }
                break;
            case PROGRAM_TERMS_LOADER:
                if (programs != null) {
                    while (cursor.moveToNext()) {
                        StepUpDetails program =
                                findProgram(cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                        if (program != null) {
                            program.setTerms(cursor.getString(cursor.getColumnIndexOrThrow("c")));
                            program.setNote(cursor.getString(cursor.getColumnIndexOrThrow("b")));
                        }
                    }
                    // The terms step rebuilds the cards in the same way after merging terms and
                    // notes.
                    refreshCards();
                }
                break;
            case USER_DATA_LOADER:
                // Only the first row is used. When there is no row, the scan row is not built, but
                // the chain still continues below.
                if (cursor != null && cursor.moveToFirst()) {
                    View container = LayoutInflater.from(ProgramCatalogueFragment.this.getActivity()).
                            inflate(R.layout.item_program_rank_scan, null, false);
                    TextView title = (TextView) container.findViewById(R.id.scan_title);
                    TextView subtitle = (TextView) container.findViewById(R.id.scan_subtitle);
                    // Captured as a final local so the delete dialog callbacks, which run later,
                    // can use it.
                    final long userDataProgramId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                    ImageButton scanButton = (ImageButton) container.findViewById(R.id.scan_button);
                    // onClick unboxes this tag unconditionally, so the scan button needs it even
                    // though its own branch does not use the id.
                    scanButton.setTag(R.id.tag_program_id,
                            cursor.getLong(cursor.getColumnIndexOrThrow("a")));
                    final ImageView barcode = (ImageView) container.findViewById(R.id.scan_barcode);
                    final TextView hintDelete = (TextView) container.findViewById(R.id.hint_delete);
                    TextView barcodeNumber = (TextView) container.findViewById(R.id.scan_barcode_number);

                    // Retrieve saved card information
                    userData = new UserData();
                    // The title, subtitle and saved barcode text come from this row.
                    userData.loadFromCursor(cursor);

                    title.setText(userData.title);
                    subtitle.setText(userData.subtitle);

                    // load barcode
                    if (userData.data == null) {
                        // With no saved barcode data, the scan button is offered and routed to
                        // onClick's scan_button case, and the barcode views stay hidden.
                        scanButton.setVisibility(View.VISIBLE);
                        scanButton.setOnTouchListener(new TouchFeedbackListener());
                        barcode.setVisibility(View.GONE);
                        barcodeNumber.setVisibility(View.GONE);
                        hintDelete.setVisibility(View.GONE);
                        scanButton.setOnClickListener(ProgramCatalogueFragment.this);

                    } else {
                        // With saved data, the barcode and its number replace the button and the
                        // texts, and a long press deletes it.
                        scanButton.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                        subtitle.setVisibility(View.GONE);
                        barcode.setVisibility(View.VISIBLE);
                        barcodeNumber.setVisibility(View.VISIBLE);

                        // The delete hint is counted in the "tutorial" preferences so that it
                        // shows at most five times overall. For example, a stored 4 shows the hint
                        // and stores 5, and from then on the hint stays hidden.
                        SharedPreferences prefs = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
                        int hint = prefs.getInt("hint_delete_long_press", 0);
                        // The hint needs both a count below 5 and no earlier showing in this
                        // fragment instance.
                        if (hint < 5 && !hintShown) {
                            hintShown = true;
                            prefs = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = prefs.edit();
                            hint++;
                            // apply() writes the new count without blocking the UI thread.
                            e.putInt("hint_delete_long_press", hint).apply();
                            hintDelete.setVisibility(View.VISIBLE);
                            // Animates the text size property, whose name comes from the
                            // attribute's resource entry name, from 22 down to 16.
                            ObjectAnimator hintFade = ObjectAnimator.ofFloat(hintDelete,
                                    getResources().getResourceEntryName(android.R.attr.textSize),
                                    new float[]{22, 16});
                            hintFade.setDuration(1500L);
                            // A repeat count of 1 plays the 1500 ms animation twice, so the hint
                            // stays up about three seconds before onAnimationEnd hides it.
                            hintFade.setRepeatCount(1);
                            hintFade.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Hides the hint once the animation finishes, and removes the
                                    // listener so it is not called again.
                                    hintDelete.setVisibility(View.GONE);
                                    animator.removeAllListeners();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            hintFade.start();
                        } else {
                            hintDelete.setVisibility(View.GONE);
                        }

                        barcodeNumber.setText(userData.data);
                        barcode.setOnTouchListener(new TouchFeedbackListener());
                        // setBackground exists only from API 16, so older devices use
                        // setBackgroundDrawable with the same barcode drawable.
                        if (Build.VERSION.SDK_INT < 16) {
                            barcode.setBackgroundDrawable(AppUtil.createBarcodeDrawable(getActivity(), userData.data));
                        } else {
                            barcode.setBackground(AppUtil.createBarcodeDrawable(getActivity(), userData.data));
                        }
                        // Long press to delete barcode data
                        barcode.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Asks for confirmation before deleting. The negative button just
                                // closes the dialog.
                                new AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                                        .setTitle(R.string.barcode_delete_dialog_title)
                                        .setMessage(R.string.barcode_delete_dialog_message)
                                        .setPositiveButton(R.string.barcode_delete_dialog_positive_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Runs the save task on the thread-pool executor
                                                // with the captured program id and the current
                                                // userData.
                                                new UserDataSaveTask(ProgramCatalogueFragment.this.getActivity(), userDataProgramId, userData, false, new UserDataSaveTask.Callback() {
                                                    @Override
                                                    public void onSuccess(UserData newUserData) {
                                                        // On success the new user data replaces the field
                                                        // and the scan row is removed, so the barcode
                                                        // disappears until the loader produces a new row.
                                                        userData = newUserData;
                                                        ProgramCatalogueFragment.this.scanLayout.removeAllViews();
                                                    }

                                                    @Override
                                                    public void onError(Exception ex) {
                                                        // Only server errors with a code of 400 or more and
                                                        // a non-empty message are shown as a toast. Any
                                                        // other failure gives no feedback.
                                                        if (ex instanceof StampoServer.ServerException) {
                                                            StampoServer.ServerException serverException = (StampoServer.ServerException) ex;
                                                            if (serverException.getCode() >= 400 && ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                                                                Toast.makeText(ProgramCatalogueFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        })
                                        .setNegativeButton(R.string.barcode_delete_dialog_negative_button, null)
                                        .show();
                                return false;
                            }
                        });
                    }
                    // The scan row is added to scanLayout, which is made visible only once it has
                    // content.
                    scanLayout.addView(container);
                    scanLayout.setVisibility(View.VISIBLE);
                }
                // Runs whether or not a user-data row was found, so the rest of the chain still
                // loads.
                getLoaderManager().initLoader(VISIBLE_PROGRAMS_LOADER, null, this);
                break;
            default:
                break;
        }
    }

    /**
     * For ids [7, 9, 12] the result is "a IN (?,?,?)". The loop appends "?," three times, and the
     * last comma is then cut off.
     */
    private StringBuilder buildInClause(List<String> idList) {
        StringBuilder builder = new StringBuilder();
        builder.append("a IN (");
        for (int x = 0; x < idList.size(); x++) {
            builder.append("?,");
        }
        // Without this guard an empty list would cut off the opening parenthesis. With it, an
        // empty list gives "a IN ()".
        if (idList.size() > 0)
            builder.setLength(builder.length() - 1);
        // Returns the builder itself, with the closing parenthesis appended.
        return builder.append(")");
    }

    /**
     * Rebuilds the program list and the three id groups from scratch, so a re-delivered deals
     * cursor replaces the earlier data instead of adding to it.
     */
    private void loadPrograms(Cursor cursor) {
        type6Ids = new ArrayList<>();
        type2Ids = new ArrayList<>();
        type3Ids = new ArrayList<>();
        programs = new ArrayList<>();
        // Rewinds the cursor because it may already have been read.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Column j selects the card type. Rows with a value other than 6, 2 or 3 still become
            // programs but join no id group, so none of the detail loaders query them.
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("j"));
            if (count == 6) {
                type6Ids.add(Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("b"))));

            } else if (count == 2) {
                type2Ids.add(Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("b"))));

            } else if (count == 3) {
                type3Ids.add(Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("b"))));
            }
            StepUpDetails program = new StepUpDetails();

            program.setId(cursor.getLong(cursor.getColumnIndexOrThrow("b")));
            // Overwritten on every row, so after the loop it holds the id of the last row, or
            // keeps its previous value if the cursor is empty.
            pendingProgramId = program.getId();
            program.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("c")));
            program.setLinkUrl(cursor.getString(cursor.getColumnIndexOrThrow("k")));
            program.setCount(count);
            program.setName(cursor.getString(cursor.getColumnIndexOrThrow("g")));
            // Any positive value in h marks the program as visible. Visible programs hide the add
            // button and may show the page indicator.
            program.setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("h")) > 0);
            program.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("d")));
            programs.add(program);
        }
    }

    /**
     * Throws away all card views and inflates one pager per program, in list order.
     */
    private void refreshCards() {
        cardLayout.removeAllViews();
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Five dp of vertical margin between cards, converted to pixels for the current screen.
        llParams.topMargin = AppUtil.dpToPx(5.0F, getActivity());
        llParams.bottomMargin = AppUtil.dpToPx(5.0F, getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (StepUpDetails program : programs) {
            View cardView = inflater.inflate(R.layout.fragment_custom_card, cardLayout, false);
            ViewPager viewPager = (ViewPager) cardView.findViewById(R.id.custom_cards);
            CirclePageIndicator indicator = (CirclePageIndicator) cardView.findViewById(R.id.custom_cards_indicator);

            // Adjust ViewPager height
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            // The pager height is 21/32 of the screen width. For example, a width of 1080 px gives
            // 1080 * 21 / 32 = 708 px after integer division.
            params.height = displayMetrics.widthPixels * 21 / 32;
            viewPager.setLayoutParams(params);

            // Each program gets its own adapter, which builds that program's pages on demand.
            CardPagerAdapter adapter = new CardPagerAdapter(program);
            viewPager.setAdapter(adapter);
            indicator.setViewPager(viewPager);
            // The indicator stays in the layout as INVISIBLE rather than GONE, so cards keep the
            // same height whether or not it shows.
            if (program.isVisible() && adapter.getCount() > 1) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
            // The smallest reward points value is used as the starting page index. For example,
            // rewards with 30, 10 and 20 points start at index 10, which ViewPager clamps to the
            // last existing page.
            if (program.getRewards() != null && program.getRewards().size() > 0) {
                int minPoints = program.getRewards().get(0).getPoints();
                for (StepUpReward reward : program.getRewards()) {
                    if (reward.getPoints() < minPoints) {
                        minPoints = reward.getPoints();
                    }
                }
                // ViewPager keeps the index within the adapter's range, so a large value selects
                // the last page.
                viewPager.setCurrentItem(minPoints);
            } else {
                // Without rewards, the last page is selected.
                viewPager.setCurrentItem(adapter.getCount() - 1);
            }
            cardLayout.addView(cardView, llParams);
        }
    }

    /**
     * Lists one button per deal row. The cursor was just rewound in onLoadFinished, so reading
     * starts at the first row.
     */
    private void showDeals(Cursor cursor) {
        cardLayout.removeAllViews();
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // An empty cursor leaves cardLayout empty.
        while (cursor.moveToNext()) {
            View cardView = inflater.inflate(R.layout.summary_deal, cardLayout, false);
            Button deal = (Button) cardView.findViewById(R.id.summary_deal_subject);
            deal.setText(cursor.getString(cursor.getColumnIndexOrThrow("c")));
            // The row's id in column b is stored for onClick, which reads it back from this tag.
            deal.setTag(R.id.tag_program_id, cursor.getLong(cursor.getColumnIndexOrThrow("b")));
            // The button is found by its layout id first and then given card_deal, so onClick's
            // switch sends it to the deal detail. Every deal button shares this id.
            deal.setId(R.id.card_deal);
            deal.setOnClickListener(ProgramCatalogueFragment.this);
            cardLayout.addView(cardView, llParams);
        }
    }

    /**
     * Set from the last deals row and then by the add flow for type-3 programs. It is read by the
     * user-data query and by onActivityResult, and reset to -1 once a scan result is saved.
     */
    private long pendingProgramId = -1;
    /**
     * Linear search over programs. It returns the first program with a matching id, or null when
     * none matches, and programs must not be null.
     */
    private StepUpDetails findProgram(long id) {
        StepUpDetails program = null;
        for (StepUpDetails d : programs) {
            if (d.getId() == id) {
                program = d;
                break;
            }
        }
        return program;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the card views when any loader is reset, because every card depends on the
        // loaders' data.
        cardLayout.removeAllViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 389:
                // A non-OK result, such as a cancelled scan, saves nothing and leaves
                // pendingProgramId as it was. An OK result needs a non-null data intent.
                if (resultCode == Activity.RESULT_OK) {
                    // after a scan completes, save the result for the pending program
                    String result = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");

                    // The stamp is saved for the program chosen in the card_add branch before the
                    // scanner was started. The scanned text and format are attached as
                    // credentials.
                    StampSaveTask task = new StampSaveTask(getActivity(), pendingProgramId, getArguments().getLong("place_id"), null);
                    task.setCredentials(result, format);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Broadcasts a sync request locally so that receivers of
                    // MyStuffFragment.SYNC_ACTION refresh after the save has been queued.
                    Intent intent = new Intent(MyStuffFragment.SYNC_ACTION);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    // Resets the id so that a later result cannot be credited to the same program
                    // again.
                    pendingProgramId = -1;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Unboxing the tag requires every view wired to this listener to carry a Long under
        // tag_program_id; a view without it throws a NullPointerException here.
        long programId = (Long) view.getTag(R.id.tag_program_id);
        // Routing depends on view ids set elsewhere: card_deal in showDeals, card_content and
        // custom_card_layout on the pager pages, card_add on page buttons and scan_button in the
        // scan row.
        switch (view.getId()) {
            // Opens the detail screen for the deal and logs the deal id as an analytics event.
            case R.id.card_deal:
                Intent dealIntent = new Intent(getActivity(), ProgramDetailActivity.class);
                dealIntent.putExtra("card_id", programId);
                dealIntent.putExtra("been_in_place_detail", true);
                startActivity(dealIntent);
                AnalyticsTracker.getInstance().logEventWithPairs("show_deal_detail", "deal_id", String.valueOf(programId));
                break;
            case R.id.card_content:
                Intent intent = new Intent(getActivity(), ProgramDetailActivity.class);
                intent.putExtra("card_id", programId);
                intent.putExtra("been_in_place_detail", true);
                startActivity(intent);
                break;
            case R.id.card_add:
                // The type tag holds the program's card type from column j, set together with the
                // id on each add button.
                int programType = (Integer) view.getTag(R.id.tag_program_type);
                // An id of zero adds nothing and logs nothing.
                if (programId != 0L) {
                    // A type-3 program is added by scanning. The id is remembered now because the
                    // scanner's result only comes back later, in onActivityResult with request
                    // code 389.
                    if (programType == 3) {
                        pendingProgramId = programId;
                        String format = (String) view.getTag(R.id.tag_barcode_program_format);
                        // handle scan barcodes
                        Intent i = new Intent(getActivity(), ScanQrBarcodeActivity.class);
                        i.setAction("ACTION_QR_SCAN");
                        // Started from the fragment, so the result returns to this fragment's
                        // onActivityResult.
                        startActivityForResult(i, 389);

                    } else {
                        Intent detailIntent = new Intent(getActivity(), ProgramDetailActivity.class);
                        detailIntent.putExtra("card_id", programId);
                        detailIntent.putExtra("been_in_place_detail", true);
                        startActivity(detailIntent);
                        // Other types are added at once: the detail screen opens, the stamp is
                        // saved in the background, a toast confirms the add and a sync broadcast
                        // follows.
                        StampSaveTask task = new StampSaveTask(getActivity(), programId, getArguments().getLong("place_id"), null);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Intent notification = new Intent(MyStuffFragment.SYNC_ACTION);
                        Toast.makeText(getActivity(), getString(R.string.added_to_my_stuff), Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notification);
                    }
                    AnalyticsTracker.getInstance().logEvent("add_to_my_cards");
                }
                break;
            case R.id.scan_button:
                // Opens the scanner in Code 39 mode and passes the current user data along.
                final Intent barcode = new Intent(getActivity(), ScanQrBarcodeActivity.class);
                barcode.setAction("ACTION_BARCODE_CODE_39");
                barcode.putExtra("userdata", userData);
                // Started through the activity, so request code 50 is delivered to the hosting
                // activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(barcode, 50);
                break;
            // The page id given to type-6 cards. Like card_content, it opens the program detail
            // screen.
            case R.id.custom_card_layout:
                intent = new Intent(getActivity(), ProgramDetailActivity.class);
                intent.putExtra("card_id", programId);
                intent.putExtra("been_in_place_detail", true);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds the pages of one program's card pager. Each page is a ProgramCardView, and the page
     * view also serves as the page key.
     */
    private class CardPagerAdapter extends PagerAdapter {
        /**
         * The program is fixed for the adapter's lifetime. The data shown is whatever the program
         * object holds when a page is created.
         */
        private StepUpDetails program;

        public CardPagerAdapter(StepUpDetails program) {
            this.program = program;
        }

        /**
         * A page holds getPoints() stamps (ProgramCardView.bindStamps), so this gives one page.
         */
        @Override
        public int getCount() {
            // One page when there are no points, else enough pages to hold all points
            return program.getPoints() == 0 ? 1 : (int) Math.ceil((double) program.getPoints() / program.getPoints());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The container is always the ViewPager that this adapter is set on.
            ViewPager v = (ViewPager) container;

            // The card layout is chosen from the program type and from whether a link URL exists.
            ProgramCardView card = new ProgramCardView(getActivity(), program.getCount(),
                    program.getLinkUrl() != null);
            // Type-6 cards show the image when a link exists. Stamps are drawn only when there is
            // both a label and a link, and the page position tells bindStamps which page it is
            // drawing.
            if (program.getCount() == 6) {
                card.setId(R.id.custom_card_layout);
                if (program.getLinkUrl() != null) {
                    card.bindCardImage(getActivity(), program);
                }
                // TextUtils.isEmpty treats both null and "" as empty, so either one skips the
                // stamps.
                if (!TextUtils.isEmpty(program.getLabel()) && program.getLinkUrl() != null) {
                    card.bindStamps(getActivity(), program, position, 0, false);
                }
                ImageButton addButton = (ImageButton) card.findViewById(R.id.card_add);
                // Programs that are not yet visible get the star add button. Its id and type tags
                // feed onClick's card_add branch.
                if (!program.isVisible()) {
                    addButton.setBackgroundResource(R.drawable.ic_star_add);
                    addButton.setTag(R.id.tag_program_id, program.getId());
                    addButton.setTag(R.id.tag_program_type, program.getCount());
                    addButton.setOnClickListener(ProgramCatalogueFragment.this);
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            } else if (program.getCount() == 2 || program.getCount() == 3) {
                card.setId(R.id.card_content);
                if (program.getCount() == 2) {
                    if (program.getLinkUrl() != null) {
                        card.bindPointsImage(getActivity(), program);
                    } else {
                        card.bindProgramCard(program);
                        card.bindStatus(getActivity(), program);
                    }
                } else if (program.getCount() == 3) {
                    card.bindProgramCard(program);
                    card.bindBackground(getActivity(), program);
                }
                ImageButton addButton = (ImageButton) card.findViewById(R.id.card_add);
                if (!program.isVisible()) {
                    addButton.setTag(R.id.tag_program_id, program.getId());
                    addButton.setTag(R.id.tag_program_type, program.getCount());
                    addButton.setOnClickListener(ProgramCatalogueFragment.this);
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
            // Every page carries the program id, even types that get no special layout, because
            // onClick reads this tag on every click.
            card.setTag(R.id.tag_program_id, program.getId());
            card.setOnClickListener(ProgramCatalogueFragment.this);

            // Adds the page at index 0 of the pager's children. ViewPager positions pages from the
            // adapter, not from child order.
            v.addView(card, 0);
            return card;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem for this position.
            container.removeView((View) object);
        }
    }
}
