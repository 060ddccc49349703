/*
 * Installs a custom action-bar view carrying search and category-filter buttons, and sets title
 * text on such a view. setupActionBar reuses the custom view tagged "generic" if one is present
 * and otherwise inflates a new one. It then wires both buttons to start their activities, picks
 * the filter icon from the stored "category_filter_enabled" setting, and puts the view on the bar.
 * setActionBarTitle expects a view holding action_bar_title, such as the one setupActionBar
 * installs.
 */
package com.zenbetix.android.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.CategoryFilterActivity;
import com.zenbetix.android.ui.SearchActivity;
import com.zenbetix.android.util.SettingsStore;

public class ActionBarHelper {

	/**
	 * The context must be an Activity, since it is cast to one for the toolbar lookup and the
	 * filter transition; both visibility arguments go straight to setVisibility, so they take
	 * View.VISIBLE, INVISIBLE or GONE.
	 */
	public static void setupActionBar(final Context context, android.support.v7.app.ActionBar actionBar, int searchVisibility, int categoryFilterVisibility) {

		View v = null;

		// The tag marks a view this method inflated, so a repeat call reuses it instead of
		// building a second copy.
		if (actionBar.getCustomView() != null && actionBar.getCustomView().getTag() == "generic") {

			// Has already set.
			v = actionBar.getCustomView();

		} else {

			v = LayoutInflater.from(context).inflate(R.layout.action_bar, null);
			v.setTag("generic");
		}

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar)((Activity) context).findViewById(R.id.action_bar);

        // Zero insets let the custom view start at the toolbar's left edge.
        toolbar.setContentInsetsAbsolute(0, 0);

		actionBar.setDisplayShowTitleEnabled(false);

		ImageButton searchBtn = (ImageButton) v.findViewById(R.id.btn_search);
		searchBtn.setVisibility(searchVisibility);
		// Listeners are replaced on every call, so a reused view starts activities from the
		// current context.
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				context.startActivity(new Intent(context, SearchActivity.class));
			}
		});

		ImageButton categoryFilterBtn = (ImageButton) v.findViewById(R.id.btn_filter);
		categoryFilterBtn.setVisibility(categoryFilterVisibility);
		categoryFilterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Go to Category Filters.
				context.startActivity(new Intent(context, CategoryFilterActivity.class));
				((Activity) context).overridePendingTransition(R.anim.category_filter_enter, R.anim.category_filter_exit);
			}
		});

		// The setting is stored as a string; parseBoolean is true only for "true" in any case, and
		// a missing entry reads as "false".
		if (Boolean.parseBoolean(SettingsStore.getValue(context, "category_filter_enabled", "false"))) {
			// Applied
			categoryFilterBtn.setImageResource(R.drawable.ic_action_filter_on);
		} else {
			categoryFilterBtn.setImageResource(R.drawable.ic_action_filter);
		}

		actionBar.setCustomView(v);
	}

	public static void setActionBarTitle(View v, int titleRid) {

		TextView title = (TextView) v.findViewById(R.id.action_bar_title);
		title.setText(titleRid);
	}
}
