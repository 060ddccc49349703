/*
 * Collects a user's gender and birth month and year through three swipe pickers and submits them
 * as a profile update. newInstance packs an optional existing profile, an account type and a
 * QR-scan flag into the arguments. onCreateView sizes the pickers from the screen width. It uses
 * page-selection listeners to highlight whichever label sits in the centre slot, and after a short
 * delay it preselects the pages from the stored profile. submitProfile reads the same centre
 * slots, builds a new Profile and runs an update task whose callback either re-enables the button
 * or broadcasts a refresh and restarts the auth activity.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.TapjoyHelper;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileFragment extends Fragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();
    private ViewPager genderSelector;
    private ViewPager yearSelector;
    private ViewPager monthSelector;
    private Button submitButton;

    /**
     * Analytics is logged only for a non-empty type. The profile key is written only when a
     * profile is given, so the delayed preselect can read null and fall back to defaults.
     */
    public static ProfileFragment newInstance(Profile profile, String type, boolean doQrScan) {
        if (!TextUtils.isEmpty(type)) {
            AnalyticsTracker.getInstance().logEventWithPairs("profile_screen", "type", type);
        }
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        if (profile != null) {
            args.putSerializable("profile", profile);
        }
        args.putString("account_type", type);
        args.putBoolean("do_qr_scan", doQrScan);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        final int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        genderSelector = (ViewPager)view.findViewById(R.id.gender_selector);
        genderSelector.setAdapter(new GenderPagerAdapter());
        genderSelector.setVisibility(View.VISIBLE);
        // A negative margin of 0.6 × screen width pulls neighbouring gender pages in so they
        // overlap the current one. The pager height is fixed at 3/8 of the width.
        genderSelector.setPageMargin((int)(screenWidth * -0.6));
        ViewGroup.LayoutParams lp = genderSelector.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenWidth * 3 / 8;
        genderSelector.setLayoutParams(lp);

        yearSelector = (ViewPager)view.findViewById(R.id.year_selector);
        yearSelector.setAdapter(new YearPagerAdapter());
        // Keeping six pages alive on each side of the current page means the neighbouring year
        // labels exist when the listener and submitProfile look them up with findViewWithTag.
        yearSelector.setOffscreenPageLimit(6);
        lp = yearSelector.getLayoutParams();
        lp.width = getActivity().getResources().getDisplayMetrics().widthPixels;
        lp.height = getActivity().getResources().getDisplayMetrics().widthPixels * 3 / 20;
        yearSelector.setLayoutParams(lp);
        yearSelector.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Don't care
            }

            // Remembers the label last turned white so it can be greyed when another page is
            // selected.
            private TextView centred;

            @Override
            public void onPageSelected(int position) {
                if (centred != null) {
                    centred.setTextColor(android.graphics.Color.GRAY);
                }
                TextView tv = (TextView)yearSelector.findViewWithTag("year" + position);
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
                // With a page width of 0.33, three labels fit, and the middle one is the selected
                // page plus one. For example, selecting page 50 whitens tag "year51", which shows
                // yearValues[50].
                tv = (TextView)yearSelector.findViewWithTag("year" + (position+1));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.WHITE);
                }
                centred = tv;
                tv = (TextView)yearSelector.findViewWithTag("year" + (position+2));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // Don't care
            }
        });

        monthSelector = (ViewPager)view.findViewById(R.id.month_selector);
        monthSelector.setAdapter(new MonthPagerAdapter());
        // Twelve pages on each side keep nearly all 16 month pages instantiated, so the tag
        // lookups find them.
        monthSelector.setOffscreenPageLimit(12);
        lp = monthSelector.getLayoutParams();
        lp.width = getActivity().getResources().getDisplayMetrics().widthPixels;
        lp.height = getActivity().getResources().getDisplayMetrics().widthPixels * 3 / 20;
        monthSelector.setLayoutParams(lp);
        monthSelector.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Don't care
            }

            private TextView centred;

            @Override
            public void onPageSelected(int position) {
                if (centred != null) {
                    centred.setTextColor(android.graphics.Color.GRAY);
                }
                TextView tv = (TextView)monthSelector.findViewWithTag("month" + position);
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
                // Five month labels fit at page width 0.2, so the centre slot is the selected page
                // plus two. Only that label is white, and the two labels on each side are grey.
                tv = (TextView)monthSelector.findViewWithTag("month" + (position+1));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
                tv = (TextView)monthSelector.findViewWithTag("month" + (position+2));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.WHITE);
                }
                centred = tv;
                tv = (TextView)monthSelector.findViewWithTag("month" + (position+3));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
                tv = (TextView)monthSelector.findViewWithTag("month" + (position+4));
                if (tv != null) {
                    tv.setTextColor(android.graphics.Color.GRAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // Don't care
            }
        });

        final Handler handler = new Handler();
        // This runs 50ms after view creation, presumably so the pagers have their adapters laid
        // out before setCurrentItem is called. A missing profile throws inside each try and falls
        // back to the defaults.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Profile profile = (Profile)getArguments().getSerializable("profile");
                try {
                    // Gender 1 selects page 1, the second icon. Any other value, or a null
                    // profile, selects page 0.
                    genderSelector.setCurrentItem(profile.getGender() == 1 ? 1 : 0);
                } catch (Exception e) {
                    genderSelector.setCurrentItem(0);
                }
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sdf.parse(profile.getBirthday()));
                    // The year pager starts 112 years back, so this index centers the birth year
                    int year = 112 - (Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, and the month pager's centre is the index plus
                    // two. March gives 2, so page 4 is centred and shows monthLabels[2] = 3.
                    int month = cal.get(Calendar.MONTH);
                    yearSelector.setCurrentItem(year);
                    monthSelector.setCurrentItem(month);
                } catch (Exception e) {
                    // Year page 87 centres page 88, which shows yearValues[87], the current year
                    // minus 25. Month page 5 centres page 7, which shows label 6.
                    yearSelector.setCurrentItem(87);
                    monthSelector.setCurrentItem(5);
                }
            }
        }, 50);
        // At 650ms, after the preselection has been applied, all three pickers are made visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                genderSelector.setVisibility(View.VISIBLE);
                yearSelector.setVisibility(View.VISIBLE);
                monthSelector.setVisibility(View.VISIBLE);
            }
        }, 650);

        submitButton = (Button)view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled until the task's failure callback re-enables it, which
                // blocks repeated submits while a request is in flight.
                submitButton.setEnabled(false);
                String type = getArguments().getString("account_type");
                boolean doQrScan = getArguments().getBoolean("do_qr_scan");
                submitProfile(type, doQrScan);
            }
        });

        Calendar c = Calendar.getInstance();
        TextView copyright = (TextView)view.findViewById(R.id.copyright);
        copyright.setText(String.format(getResources().getString(R.string.copyright), c.get(Calendar.YEAR)));

        return view;
    }

    private void submitProfile(final String type, final boolean doQrScan) {
        int yearIndex = yearSelector.getCurrentItem();
        int monthIndex = monthSelector.getCurrentItem();
        // These use the same centre offsets as the listeners, +1 for year and +2 for month, so
        // they read the label the user sees highlighted.
        TextView yearItem = (TextView)yearSelector.findViewWithTag("year" + (yearIndex + 1));
        TextView monthItem = (TextView)monthSelector.findViewWithTag("month" + (monthIndex + 2));
        final Profile newProfile = new Profile();
        // The month label has no zero padding and the day is always 01. March of a year Y
        // therefore gives "3/01/" followed by Y.
        newProfile.setBirthday(monthItem.getText() + "/01/" + yearItem.getText());
        // Page 0 maps back to gender 2 and page 1 to gender 1, the inverse of the preselection
        // mapping.
        newProfile.setGender((genderSelector.getCurrentItem() == 0 ? 2 : 1));

        if (!TextUtils.isEmpty(type)) {
            AnalyticsTracker.getInstance().logEventWithPairs("profile_submit", "type", type);
        }
        // The task runs on the thread-pool executor, so it is not queued behind other AsyncTasks
        // on the default serial executor.
        new EmailPasswordUpdateTask(getActivity(), new ErrorCallback() {
            @Override
            public void onFailure(Exception e) {
                if (!TextUtils.isEmpty(type)) {
                    AnalyticsTracker.getInstance().logEventWithPairs("profile_submit_failure", "type", type);
                }
                submitButton.setEnabled(true);
                // A toast appears only for a ServerException with a non-zero code. Other failures
                // re-enable the button without any message.
                if (e instanceof StampoServer.ServerException && ((StampoServer.ServerException)e).getCode() != 0) {
                    Toast.makeText(getActivity(), "profile", Toast.LENGTH_SHORT).show();
                }
            }

            // This path is treated as success. When doQrScan is set, nothing beyond the analytics
            // event happens here.
            @Override
            public void onError3(int code) {
                if (!TextUtils.isEmpty(type)) {
                    AnalyticsTracker.getInstance().logEventWithPairs("profile_submit_complete", "type", type);
                }
                if (!doQrScan) {
                    // The activity may be detached by the time the task finishes. The application
                    // context is used, and the refresh, Tapjoy report and restart are skipped when
                    // there is no activity.
                    Context context = getActivity() != null ? getActivity().getApplicationContext() : null;
                    if (context != null) {
                        Intent intent = new Intent(StampoActivity.REFRESH_MORE_TAB_TILES_ACTION);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        TapjoyHelper.reportTapjoyAction(context);

                        AppUtil.restartAuthActivity(context, false);
                    }
                }
            }
        }, newProfile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Year labels are laid out with one blank padding page at each end, so the first and last real
     * years can still reach the centre slot.
     */
    private class YearPagerAdapter extends PagerAdapter {
        private final int[] yearValues;

        private YearPagerAdapter() {
            yearValues = new int[100];
            for (int i = 0, len = yearValues.length; i < len; i++) {
                // The 100 entries run from the current year minus 112 to the current year minus
                // 13. Page p shows yearValues[p - 1].
                yearValues[i] = Calendar.getInstance().get(Calendar.YEAR) - 112 + i;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_profile, container, false);
            TextView tv = (TextView)view.findViewById(R.id.text);
            tv.setVisibility(View.VISIBLE);
            tv.setTag("year" + position);
            tv.setTextColor(Color.GRAY);
            // Pages 0 and 101 stay empty; they are padding only.
            if (position == 0 || position == getCount() - 1) {
                tv.setText("");
            } else {
                tv.setText(String.valueOf(yearValues[position - 1]));
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // 100 years plus the two padding pages.
            return 102;
        }

        // Each page takes a third of the pager width
        @Override
        public float getPageWidth(int position) {
            return 0.33f;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Month labels 1–12 are laid out with two blank pages at each end, so January and December can
     * still reach the middle of the five visible slots.
     */
    private class MonthPagerAdapter extends PagerAdapter {
        private final int[] monthLabels;

        private MonthPagerAdapter() {
            monthLabels = new int[12];
            for (int i = 0; i < monthLabels.length; i++) {
                monthLabels[i] = i+1;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_profile, container, false);
            TextView tv = (TextView)view.findViewById(R.id.text);
            tv.setVisibility(View.VISIBLE);
            tv.setTag("month" + position);
            tv.setTextColor(Color.GRAY);
            // Pages 0, 1, 14 and 15 are blank. Page p, for p from 2 to 13, shows monthLabels[p -
            // 2].
            if (position == 0 || position == 1 || position == getCount() - 1 || position == getCount() - 2) {
                tv.setText("");
            } else {
                tv.setText(String.valueOf(monthLabels[position-2]));
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // 12 months plus four padding pages.
            return 16;
        }

        // Each page takes a fifth of the pager width
        @Override
        public float getPageWidth(int position) {
            return 0.2f;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    private class GenderPagerAdapter extends PagerAdapter {
        private final int[] genderIcons;

        private GenderPagerAdapter() {
            // Index 0 is the female icon and index 1 the male icon, which matches the
            // page-to-gender mapping in submitProfile.
            genderIcons = new int[] {R.drawable.ic_female, R.drawable.ic_male};
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Like the other adapters, it returns the inflated view itself as the page key, which
            // isViewFromObject compares by identity and destroyItem removes.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_profile, container, false);
            ImageView img = (ImageView)view.findViewById(R.id.img);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(genderIcons[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return genderIcons.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
