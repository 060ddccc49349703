/*
 * Shows one tile per content category with a count label and, for some categories, a "new" badge.
 * On first display, labels for cards, coupons and announcements come from local content-provider
 * counts. ProfileFetchTask then replaces every label and badge with server totals through
 * onLoaded. The countsTask field is shared by the first load, the sync receiver and
 * onActivityResult. Each of them starts a fetch only when it is null, and the task callbacks reset
 * it. Tapping a tile opens ProgramListActivity, and a successful result from it triggers another
 * fetch.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.databinding.FragmentMystuff2Binding;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.task.ProfileFetchTask;
import com.zenbetix.android.util.AppUtil;

import java.util.Locale;

import org.json.JSONObject;

public class MyStuffFragment extends Fragment
        implements View.OnClickListener, ProfileFetchTask.Callback {
    /**
     * Set in onCreateView; every later lifecycle method and callback reads views through it.
     */
    private FragmentMystuff2Binding binding;
    /**
     * Attached to the tile icons in onActivityCreated; shown or hidden by setBadgeCount and
     * updateBadge.
     */
    private com.readystatesoftware.viewbadger.BadgeView couponBadge, voucherBadge, eventBadge, announcementBadge;
    /**
     * Non-null while a profile fetch is pending, and set back to null by onLoaded and onFailed.
     */
    private ProfileFetchTask countsTask;

    /**
     * On a sync broadcast with an open session, waits one second and then refetches counts.
     * countsTask stays set until onLoaded or onFailed clears it, so a fetch already under way is not doubled.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SYNC_ACTION.equals(action) && StampoServer.getInstance().hasSession()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the delayed runnable fires, because another fetch may
                        // have started during the one-second wait.
                        if (countsTask == null) {
                            countsTask = new ProfileFetchTask(getActivity(), MyStuffFragment.this);
                            countsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }, 1000);
            }
        }
    };

    /**
     * Prefixed with the application package name; the receiver listens for it only between
     * onResume and onPause.
     */
    protected static final String SYNC_ACTION = StampoApplication.packageName + ".SYNC_BAG";

    /**
     * Passed to startActivityForResult in onClick and matched in onActivityResult.
     */
    private static final int REQUEST_PROGRAM_LIST = 1;

    public MyStuffFragment() {
    }

    public static MyStuffFragment newInstance() {
        return new MyStuffFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentMystuff2Binding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels, which is why createBadge applies it with COMPLEX_UNIT_PX so
        // the size is not scaled twice.
        float textSize = getActivity().getResources().getDimension(R.dimen.medium_text_size);

        // The hide_my_stuff boolean resource removes the event and voucher tiles, though their
        // badges and labels are still created and updated.
        if(getResources().getBoolean(R.bool.hide_my_stuff)) {
            binding.eventsItem.tile.setVisibility(View.GONE);
            binding.vouchersItem.tile.setVisibility(View.GONE);
        }

        setIcon(getActivity(), binding.cardsItem.icon, R.drawable.ic_mystuff_cards);
        setIcon(getActivity(), binding.couponsItem.icon, R.drawable.ic_mystuff_coupons);
        setIcon(getActivity(), binding.announcementsItem.icon, R.drawable.ic_mystuff_announcements);
        setIcon(getActivity(), binding.vouchersItem.icon, R.drawable.ic_mystuff_vouchers);
        setIcon(getActivity(), binding.eventsItem.icon, R.drawable.ic_mystuff_events);

        // The category numbers stored here as tags must match the cases in onClick; queryCount and
        // updateBadge use the same numbering.
        bindCategoryTile(binding.cardsItem.tile, 1, this);
        bindCategoryTile(binding.couponsItem.tile, 3, this);
        bindCategoryTile(binding.announcementsItem.tile, 4, this);
        bindCategoryTile(binding.vouchersItem.tile, 5, this);
        bindCategoryTile(binding.eventsItem.tile, 6, this);

        couponBadge = createBadge(getActivity(), binding.couponsItem.icon, R.string.new_deal, textSize);
        announcementBadge = createBadge(getActivity(), binding.announcementsItem.icon, R.string.new_deal, textSize);
        eventBadge = createBadge(getActivity(), binding.eventsItem.icon, R.string.new_deal, textSize);
        voucherBadge = createBadge(getActivity(), binding.vouchersItem.icon, R.string.new_deal, textSize);

        // Events and vouchers have no local query and show 0 until onLoaded supplies their totals;
        // each queryCount call may also hide the loading indicator.
        setFormattedText(binding.cardsItem.label, R.string.type_card, queryCount(1));
        setFormattedText(binding.couponsItem.label, R.string.type_coupon, queryCount(3));
        setFormattedText(binding.announcementsItem.label, R.string.type_announcement, queryCount(4));
        setFormattedText(binding.eventsItem.label, R.string.type_event, 0);
        setFormattedText(binding.vouchersItem.label, R.string.type_voucher, 0);

        if (countsTask == null) {
            countsTask = new ProfileFetchTask(getActivity(), this);
            countsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Fallback that hides the loading indicator after eight seconds even if the fetch has not
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.loadingIndicatorLayout.setVisibility(View.GONE);
            }
        }, 8000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(syncReceiver,
                            new IntentFilter(SYNC_ACTION));
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so sync broadcasts are ignored while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(syncReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A second unregister after onPause is a no-op in LocalBroadcastManager, which silently
        // ignores receivers it no longer holds.
        if (isAdded()) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }

    /**
     * Counts rows of the "a" content URI where q is positive, narrowed by a category-specific
     * filter. For example, category 3 builds "q > 0 AND j IN (4)", and any unknown category falls
     * to j IN (-1). Returns 0 when the cursor is null or empty.
     */
    private int queryCount(int category) {
        String where;
        switch (category) {
            case 1:
                where = "q > 0 AND "
                        + DatabaseSchema.Deals.dealsFilter();
                break;
            case 3:
                where = "q > 0 AND j IN (4)";
                break;
            case 4:
                where = "q > 0 AND j IN (5)";
                break;
            default:
                where = "q > 0 AND j IN (-1)";
        }

        int count = 0;
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(
                    StampoProvider.contentUri("a"),
                    new String[]{"count(*) AS count" },
                    where, null, null);

            // A zero or missing count leaves count at 0, so only positive values reach the result.
            if (c != null && c.moveToFirst() && c.getInt(0) > 0) {
                count = c.getInt(0);
            }
        } finally {
            // Closing in finally releases the cursor even if moving or reading it throws.
            if (c != null) {
                c.close();
            }
        }

        // A positive local count means there is something to show, so the loading indicator is
        // hidden without waiting for the fetch.
        if (count > 0) {
            binding.loadingIndicatorLayout.setVisibility(View.GONE);
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PROGRAM_LIST:
                // Only RESULT_OK from the program list refreshes counts, and the countsTask guard
                // still prevents a second concurrent fetch.
                if (resultCode == Activity.RESULT_OK) {
                    if (countsTask == null) {
                        countsTask = new ProfileFetchTask(getActivity(), this);
                        countsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views without the category tag produce null and are ignored; all five tagged categories
        // open the same list screen with the category as an extra.
        Integer category = (Integer) v.getTag(R.id.tag_program_category);
        if (category != null) {
            switch (category) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                    Intent intent = new Intent(getActivity(), ProgramListActivity.class);
                    intent.putExtra("category", category);
                    startActivityForResult(intent, REQUEST_PROGRAM_LIST);
                    break;
            }
        }
    }

    /**
     * Handles only categories 3 and 4 and ignores any others. A positive count replaces the badge
     * text with the number: updateBadge(3, 5) shows the coupon badge reading "5". A zero or
     * negative count hides the badge and leaves its previous text in place.
     */
    public void updateBadge(int category, int count) {
        switch (category) {
            case 3:
                setBadgeCount(couponBadge, count);
                if (count > 0) {
                    couponBadge.setText(String.valueOf(count));
                }
                break;
            case 4:
                setBadgeCount(announcementBadge, count);
                if (count > 0) {
                    announcementBadge.setText(String.valueOf(count));
                }
                break;
        }
    }

    @Override
    public void onLoaded(JSONObject data) {
        // Clearing countsTask first lets the next sync broadcast or list result start a new fetch;
        // null data leaves the existing labels untouched.
        binding.loadingIndicatorLayout.setVisibility(View.GONE);
        countsTask = null;
        if (data != null) {
            // optInt returns 0 for missing keys, so an absent total shows 0 and an absent "new_"
            // value hides its badge.
            setFormattedText(binding.cardsItem.label, R.string.type_card, data.optInt("total_cards"));
            setFormattedText(binding.couponsItem.label, R.string.type_coupon, data.optInt("total_coupons"));
            setFormattedText(binding.vouchersItem.label, R.string.type_voucher, data.optInt("total_vouchers"));
            setFormattedText(binding.eventsItem.label, R.string.type_event, data.optInt("total_events"));
            setFormattedText(binding.announcementsItem.label, R.string.type_announcement, data.optInt("total_announcements"));
            setBadgeCount(couponBadge, data.optInt("new_coupons"));
            setBadgeCount(announcementBadge, data.optInt("new_announcements"));
            setBadgeCount(eventBadge, data.optInt("new_events"));
            setBadgeCount(voucherBadge, data.optInt("new_vouchers"));
        }
    }

    @Override
    public void onFailed(Exception error) {
        // On failure the labels keep whatever the local queries or the previous fetch set.
        binding.loadingIndicatorLayout.setVisibility(View.GONE);
        countsTask = null;
    }

    /**
     * The badge starts with the given string resource as its text, sized in raw pixels to match
     * textSize.
     */
    private com.readystatesoftware.viewbadger.BadgeView createBadge(Context context, ImageView parent, int textResId, float textSize) {
        com.readystatesoftware.viewbadger.BadgeView badge = new com.readystatesoftware.viewbadger.BadgeView(context, parent);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        badge.setText(textResId);
        return badge;
    }

    /**
     * The string resource is used as a format pattern taking the count as its argument.
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is. A null view or a
     * non-positive resource id is skipped.
     */
    private void setFormattedText(TextView textView, int resId, int count) {
        if (textView != null && resId > 0) {
            textView.setText(String.format(
                        Locale.ENGLISH, getString(resId), count));
        }
    }

    /**
     * Skips the call when the view or context is null or the resource id is not positive, for
     * example when the activity is gone.
     */
    private void setIcon(Context context, ImageView imageView, int resId) {
        if (imageView != null && context != null && resId > 0) {
            imageView.setImageDrawable(AppUtil.getTintedDrawable(context, resId));
        }
    }

    /**
     * The tag under tag_program_category is what onClick reads back to choose the category for
     * ProgramListActivity.
     */
    private void bindCategoryTile(ConstraintLayout view, int c, View.OnClickListener l) {
        if (view != null) {
            view.setTag(R.id.tag_program_category, c);
            view.setOnClickListener(l);
        }
    }

    // Shows the badge for a positive count, hides it otherwise
    private void setBadgeCount(com.readystatesoftware.viewbadger.BadgeView badge, int count) {
        if (badge != null) {
            if (count > 0) {
                badge.show();
            } else {
                badge.hide();
            }
        }
    }
}
