/*
 * Shows a dialog-sized screen where the user turns a category filter on or off and ticks
 * categories in a two-level expandable list, then sends the choice to the server. On creation it
 * looks up a stored "category_filter_enabled" row through the content provider. If that row is
 * missing it starts a CategorySyncTask, whose onResult or onFailure callback fills the list;
 * otherwise it rebuilds the category tree from locally cached rows. Tapping the apply button sends
 * either a comma-separated id list or "-1", stores the resulting flag, broadcasts a refresh and
 * finishes. progressDialog is shared state: each load or apply path creates it, and the callback
 * that ends that work dismisses it.
 */
package com.zenbetix.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.task.CategorySyncTask;
import com.zenbetix.android.ui.helper.CategoryListAdapter;
import com.zenbetix.android.util.SettingsStore;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFilterActivity extends StampoBaseActivity implements
        View.OnClickListener, CategorySyncTask.CategoriesCallback {

    /**
     * Action of the local broadcast that enables or disables the apply button; the receiver reads
     * the boolean extra "enable_done_button" from it.
     */
    public static final String ACTION_ENABLE_DONE_BUTTON = StampoApplication.packageName + ".ENABLE_DONE_BUTTON";
    private static final String TAG = CategoryFilterActivity.class.getSimpleName();

    private SwitchCompat filterToggle;
    private ExpandableListView categoryList;
    private TextView emptyView;
    private CategoryListAdapter adapter;
    private Button applyButton;
    /**
     * Holds the most recently shown progress dialog. loadFilterState and every apply task replace
     * it, and whichever callback completes that work dismisses it.
     */
    private ProgressDialogFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, so this call must stay ahead
        // of the layout inflation below.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // Opening this screen marks the filter tutorial as done in both the settings store and the
        // "tutorial" shared preferences.
        SettingsStore.putValue(this, "is_tuto_filter_done", String.valueOf(true));

        getSharedPreferences("tutorial", MODE_PRIVATE).edit().putBoolean("filter", true).apply();

        setContentView(R.layout.activity_category_filter_new);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The adapter starts with an empty array so the list can be attached before any categories
        // exist; loadCategories or onResult later swaps in real data.
        adapter = new CategoryListAdapter(this, new JSONArray());
        categoryList = (ExpandableListView) findViewById(R.id.category_list);
        categoryList.setAdapter(adapter);
        // Consuming every group click means a tap never collapses or expands a group.
        categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // need to disable group collapse
                return true;
            }
        });
        emptyView = (TextView) findViewById(R.id.category_list_empty);

        // For any display language other than English, one character of the empty-view text
        // (offsets 89 to 90) gets a colour span. setSpan throws if the translated string is
        // shorter than 90 characters.
        if(!Locale.getDefault().getDisplayLanguage().equals("English")){
            SpannableString s=new SpannableString(emptyView.getText());
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tiffany_blue)), 89, 90, 0);
            // set back the annotated text.
            emptyView.setText(s);
        }

        filterToggle = (SwitchCompat) findViewById(R.id.toggle_filter);
        filterToggle.setThumbResource(R.drawable.filter_toggle_thumb);
        filterToggle.setTrackResource(R.drawable.filter_toggle_track);
        // Sets the initial visibility from the switch's inflated state, before loadFilterState may
        // change it.
        updateListVisibility(filterToggle.isChecked());
        // The listener is attached before loadFilterState runs. As a result, whenever the
        // setChecked calls there or in onResult actually change the state, the empty view is also
        // shown or hidden along with the list.
        filterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateListVisibility(filterToggle.isChecked());
            }
        });
        applyButton = (Button) findViewById(R.id.update_filter);
        applyButton.setOnClickListener(this);

        loadFilterState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ENABLE_DONE_BUTTON);
        // Registering here and unregistering in onPause means the apply button reacts to these
        // broadcasts only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(enableDoneReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enableDoneReceiver);
        super.onPause();
    }

    private BroadcastReceiver enableDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_ENABLE_DONE_BUTTON.equals(action)) {
                // getExtras returns null for an intent without extras, so senders must attach the
                // boolean. A bundle that lacks the key reads as false and disables the button.
                boolean enableDone = intent.getExtras().getBoolean("enable_done_button");
                applyButton.setEnabled(enableDone);
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View decorView = getWindow().getDecorView();
        // Resizes the window so the activity appears as a side panel. For example, a 1080x1920
        // screen gives a width of 1026 and a height of 1728, anchored to the end edge.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // set width of dialog to be 95% of the screen
        lp.width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.95f);
        // set height of dialog to be 90% of the screen
        lp.height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.90f);
        // align the dialog to the end side of the screen
        lp.gravity = Gravity.END;
        getWindowManager().updateViewLayout(decorView, lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_filter:
                // This toast appears at tap time, before the server request starts.
                Toast.makeText(CategoryFilterActivity.this, getString(R.string.apply_filter), Toast.LENGTH_SHORT).show();
                AsyncTask<Void, Void, Exception> updateTask = new AsyncTask<Void, Void, Exception>() {
                    // Captured in onPreExecute on the UI thread, so doInBackground never reads the
                    // switch from a worker thread.
                    boolean filterEnabled;
                    // Set in doInBackground, then read in onPostExecute to choose the toast text
                    // and the stored flag.
                    private boolean categoriesSelected = false;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = ProgressDialogFragment.newInstance();
                        progressDialog.showDialog(getSupportFragmentManager(), "dialog");
                        filterEnabled = filterToggle.isChecked();
                    }

                    @Override
                    protected Exception doInBackground(Void... params) {
                        Exception ex = null;
                        try {
                            StampoServer s = StampoServer.getInstance(CategoryFilterActivity.this);
                            StringBuilder catList = new StringBuilder();
                            if (filterEnabled) {
                                // Example: selected ids 3, 7 and 12 build "3,7,12,"; the trailing
                                // comma is then cut, leaving "3,7,12".
                                for (Integer id : adapter.getSelectedIds()) {
                                    catList.append(id).append(",");
                                }
                                if (catList.length() > 0) {
                                    catList.setLength(catList.length() - 1);
                                    categoriesSelected = true;
                                } else {
                                    // no manually selected categories, then we set the filter back off
                                    catList = new StringBuilder();
                                    catList.append("-1");
                                    categoriesSelected = false;
                                }
                            } else {
                                catList.append("-1");
                                categoriesSelected = false;
                            }
                            // Only ServerException is caught. It is returned rather than thrown so
                            // that onPostExecute can show it on the UI thread.
                            s.updateCategories(catList.toString());
                        } catch (StampoServer.ServerException e) {
                            ex = e;
                        }
                        return ex;
                    }

                    @Override
                    protected void onPostExecute(Exception ex) {
                        if (progressDialog != null) {
                            // dismissAllowingStateLoss avoids an exception if the activity has
                            // already saved its instance state.
                            progressDialog.dismissAllowingStateLoss();
                        }
                        // On failure the screen stays open with the stored flag unchanged, so the
                        // user can apply again.
                        if (ex != null) {
                            Toast.makeText(CategoryFilterActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CategoryFilterActivity.this,
                                    categoriesSelected ? getString(R.string.filter_enabled) : getString(R.string.filter_off),
                                    Toast.LENGTH_SHORT).show();
                            // The flag is stored as the string "true" or "false", matching the
                            // form that loadFilterState parses with Boolean.parseBoolean.
                            SettingsStore.putValue(CategoryFilterActivity.this, "category_filter_enabled", categoriesSelected ? String.valueOf(true) : String.valueOf(false));
                            // The refresh broadcast uses the action constant defined on
                            // StampoActivity and is sent just before this screen closes.
                            Intent refresh = new Intent(StampoActivity.REFRESH_BY_CATEGORY_FILTER_UPDATE_ACTION);
                            LocalBroadcastManager.getInstance(CategoryFilterActivity.this).sendBroadcast(refresh);
                            finish();
                        }
                    }
                };
                // THREAD_POOL_EXECUTOR lets the update run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    @Override
    public void onResult(JSONArray categories) {
        if (categories != null) {
            // check for change in the "selected" attribute
            boolean foundSelected = false;
            try {
                for (int i = 0; i < categories.length() && !foundSelected; i++) {
                    JSONObject category = categories.getJSONObject(i);
                    // getBoolean throws if "selected" is missing. The catch below then returns
                    // without updating the list, the flag or the dialog.
                    if (!category.getBoolean("selected")) {
                        foundSelected = true;
                    }
                    if (category.has("subs")) {
                        JSONArray subs = category.getJSONArray("subs");
                        for (int j = 0; j < subs.length() && !foundSelected; j++) {
                            if (!subs.getJSONObject(j).getBoolean("selected")) {
                                foundSelected = true;
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                // shouldn't happen, ignore..
                return;
            }
            // foundSelected true here means at least one category is unticked, and that is stored
            // as an enabled filter.
            SettingsStore.putValue(this, "category_filter_enabled", foundSelected ? "true" : "false");
            if (foundSelected) {
                filterToggle.setChecked(true);
                categoryList.setVisibility(View.VISIBLE);
            } else {
                filterToggle.setChecked(false);
                categoryList.setVisibility(View.GONE);
            }
            // The adapter receives the array as the server sent it, including any nested "subs"
            // arrays.
            adapter.setCategories(categories);
            adapter.notifyDataSetChanged();

            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onFailure(Exception ex) {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        Toast.makeText(CategoryFilterActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The list and the empty view are always shown in exclusive pairs: exactly one of them is
     * visible.
     */
    private void updateListVisibility(boolean enableList) {
        if (enableList) {
            categoryList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up column "b" of the row whose "a" equals "category_filter_enabled". The outcome
     * decides between a server fetch and a local load.
     */
    private void loadFilterState() {

        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.showDialog(getSupportFragmentManager(), "dialog");

        Cursor c = null;
        try {
            c = getContentResolver().query(StampoProvider.contentUri("nn"), new String[] { "b" }, "a = ?", new String[] { "category_filter_enabled" }, null);
            // With no row, the server sync's callbacks later fill the list and dismiss the dialog.
            // With a row, loadCategories runs synchronously, dismisses the dialog, and the switch
            // is then set from the stored value.
            if (c.getCount() == 0) {
                // nothing stored yet, fetch the categories from the server
                new CategorySyncTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadCategories();
                c.moveToFirst();
                // parseBoolean accepts "true" in any letter case; any other value, including null,
                // yields false and hides the list.
                if (Boolean.parseBoolean(c.getString(0)) ) {
                    filterToggle.setChecked(true);
                    categoryList.setVisibility(View.VISIBLE);
                } else {
                    filterToggle.setChecked(false);
                    categoryList.setVisibility(View.GONE);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Rebuilds the nested tree from flat rows sorted by id, then parent_id. Each row becomes {id,
     * name, selected}, with selected true when the stored int is above zero. insertCategory then
     * places it at top level (parent -1) or under its parent. Any exception discards the partial
     * list and leaves both the adapter and the progress dialog as they were.
     */
    private void loadCategories() {
        Cursor c = null;
        try {
            JSONArray list = new JSONArray();
            c = getContentResolver().query(StampoProvider.contentUri("w"), new String[] { "id", "parent_id", "name", "selected" }, null, null, "id, parent_id");
            // moveToPosition(-1) puts the cursor before the first row, so the first moveToNext
            // lands on row 0.
            for (c.moveToPosition(-1); c.moveToNext(); ) {
                int id = c.getInt(c.getColumnIndexOrThrow("id"));
                int parentId = c.getInt(c.getColumnIndexOrThrow("parent_id"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                boolean selected = c.getInt(c.getColumnIndexOrThrow("selected")) > 0;

                JSONObject o = new JSONObject();
                o.put("id", id);
                o.put("name", name);
                o.put("selected", selected);

                // A row is attached only if its parent was inserted earlier. Sorting by id puts
                // parents first only when their ids are lower than their children's.
                insertCategory(parentId, list, o);
            }
            adapter.setCategories(list);
            adapter.notifyDataSetChanged();
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        } catch (Exception ex) {
            // leave the list as it is
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Depth-first insert. A parentId of -1 appends the object to the top level. Otherwise the
     * method scans this level, appends the object to a matching node's "subs" (creating that array
     * if needed), and recurses into the subs of non-matching nodes. Example: inserting {id:9} with
     * parent 4 into [{id:1, subs:[{id:4}]}] passes over id 1, recurses, matches id 4 and creates
     * subs [{id:9}]. Any exception is swallowed, leaving the object uninserted.
     */
    private void insertCategory(int parentId, JSONArray list, JSONObject object) {
        boolean foundParent = false;
        try {
            if (parentId == -1) {
                list.put(object);
            } else {
                for (int i = 0; i < list.length() && !foundParent; i++) {
                    JSONObject o = list.getJSONObject(i);
                    int id = o.getInt("id");
                    if (id == parentId) {
                        foundParent = true;
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case starts a new subs array.
                        if (o.isNull("subs")) {
                            JSONArray subs = new JSONArray();
                            subs.put(object);
                            o.put("subs", subs);
                        } else {
                            JSONArray subs = o.getJSONArray("subs");
                            subs.put(object);
                        }
                    }
                    if (!foundParent && !o.isNull("subs")) {
                        // recurse to one deeper level
                        insertCategory(parentId, o.getJSONArray("subs"), object);
                    }
                }
            }
        } catch (Exception e) {
            // ignore, this shouldn't happen
        }
    }

}
