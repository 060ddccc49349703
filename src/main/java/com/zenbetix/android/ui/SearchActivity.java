/*
 * Runs keyword searches for nearby places and programs, shows them in a paged list and keeps the
 * last results so they reappear on the next visit. Typing is debounced through a Handler:
 * KeywordWatcher posts message 1, and MessageCallback resets the paging state and starts the
 * first-page request. ScrollListener then requests further pages of 20 near the end of the list,
 * and searchGeneration discards pages from an older keyword. saveSearchResults stores the rows in
 * the provider table and the keyword in settings, and onResume reloads them; tapping a row opens a
 * place or program detail screen chosen by its type.
 */
package com.zenbetix.android.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.model.SearchResultItem;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.task.NearbyPlacesTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows user to search
 *
 */
public class SearchActivity extends StampoBaseActivity implements View.OnClickListener {
    private EditText searchField;
    private SearchResultAdapter resultAdapter;
    /**
     * Created during field initialisation on the main thread, so MessageCallback and its adapter
     * updates run on the UI thread.
     */
    private Handler handler = new Handler(new MessageCallback());
    /**
     * Page number of the next request. 0 is the first page, and each scroll load pre-increments
     * it.
     */
    private int pageIndex = 0;
    /**
     * Adapter size after the last load, used to tell whether a page brought a full 20 new rows.
     */
    private int lastCount;
    /**
     * True while a request is outstanding or after a short page; either way it stops scroll paging
     * until the next search.
     */
    private boolean loadingMore;
    private String lastKeyword;
    /**
     * Captured per search. It stays null until the first non-empty keyword, and scroll paging
     * needs it.
     */
    private LatLng location;
    /**
     * Incremented on each new search, so page callbacks started for an older keyword can drop
     * their results.
     */
    private int searchGeneration;
    /**
     * A single instance, so onResume can remove it before restoring text and add it back
     * afterwards.
     */
    private final KeywordWatcher keywordWatcher = new KeywordWatcher();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Opening search marks its tutorial as done in both the settings store and the "tutorial"
        // preferences.
        SettingsStore.putValue(this, "is_tuto_search_done", String.valueOf(true));
        getSharedPreferences("tutorial", MODE_PRIVATE).edit().putBoolean("search", true).apply();

        searchField = (EditText) findViewById(R.id.search);

        ImageButton clearButton = (ImageButton) findViewById(R.id.search_clear);
        clearButton.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);

        resultAdapter = new SearchResultAdapter(this);

        ListView lv = (ListView) findViewById(R.id.search_result);
        lv.setAdapter(resultAdapter);
        lv.setOnScrollListener(new ScrollListener());
        lv.setOnItemClickListener(new ItemClickListener());

        getSupportActionBar().hide();

        // clear the saved search keyword when the flag is set
        if (StampoApplication.sEnabled) {
            // An empty saved keyword makes onResume drop the restored rows, so the list starts
            // empty. The flag is reset, so this happens only once until something sets it again.
            SettingsStore.putValue(getApplicationContext(), "last_search_keyword", "");
            StampoApplication.sEnabled = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is detached while the saved keyword is put back, so restoring it does not
        // start a new search.
        searchField.removeTextChangedListener(keywordWatcher);

        Cursor c = null;

        try {
            ContentResolver resolver = getContentResolver();
            // Reads the saved results; columns "a", "c" and "j" hold id, name and type, as the
            // reads below show.
            c = resolver.query(
                    StampoProvider.contentUri("y"),
                    new String[]{"a", "c", "j"},
                    null,
                    null,
                    null
            );

            if (c != null) {
                resultAdapter.clear();

                // Rewinds before the loop, so moveToNext starts at the first row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndexOrThrow("a"));
                    String name = c.getString(c.getColumnIndexOrThrow("c"));
                    int type = c.getInt(c.getColumnIndexOrThrow("j"));
                    resultAdapter.add(new SearchResultItem(id, type, name));
                }
                resultAdapter.notifyDataSetChanged();

                String lastSearchKeyword = SettingsStore.getValue(this, "last_search_keyword", null);
                // Rows are kept only when a saved keyword exists; without one, the list is cleared
                // again.
                if (!TextUtils.isEmpty(lastSearchKeyword)) {
                    searchField.setText(lastSearchKeyword);
                    searchField.setSelection(searchField.getText().length());
                } else {
                    resultAdapter.clear();
                }
                resultAdapter.notifyDataSetChanged();
            }
        } finally {
            // Closed in finally, so an absent column, which getColumnIndexOrThrow turns into an
            // exception, still releases the cursor.
            if (c != null) {
                c.close();
            }
        }

        // Re-attached last, so only edits from here on trigger searches.
        searchField.addTextChangedListener(keywordWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear:
                // clear search keyword as well as search results
                searchField.setText("");
                resultAdapter.clear();
                resultAdapter.notifyDataSetChanged();
                break;

            case R.id.search_cancel:
                // save search results in db so we can show it next time
                saveSearchResults();
                // Resets paging before leaving; the saved rows and keyword are what the next visit
                // shows.
                pageIndex = 0;
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Replaces the stored results with the adapter's current rows, then saves the field's keyword.
     * The delete runs outside the batch, so if applyBatch throws, the table stays empty and the
     * keyword is not updated. The exception is swallowed.
     */
    private void saveSearchResults() {
        try {
            // delete all currently saved items
            ContentResolver resolver = getContentResolver();
            resolver.delete(StampoProvider.contentUri("y"), null, null);

            // now insert search results so we can show it next time
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for (int i=0; i < resultAdapter.getCount(); i++) {
                SearchResultItem record = resultAdapter.getItem(i);
                OperationBuilder.addRecord(operations, record);
            }
            // All inserts go to the provider in one batch call.
            resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
            SettingsStore.putValue(this, "last_search_keyword", searchField.getText().toString());
        } catch (RemoteException | OperationApplicationException e) {}
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    private class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {
        private final LayoutInflater inflater;

        public SearchResultAdapter(Context context) {
            // Resource 0 is passed because getView inflates item_search itself.
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder stored.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_search, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.type);
                holder.label = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SearchResultItem item = getItem(position);
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setText(item.getName());
            int type = item.getType();

            // Type -1 shows the store icon; 1, 2 and 6 the card icon; 4 the coupon icon; 5 the
            // announcement icon. Other types show no image.
            switch (type) {
                case -1:
                    holder.icon.setImageResource(R.drawable.ic_search_store);
                    break;

                case 1:
                case 2:
                case 6:
                    holder.icon.setImageResource(R.drawable.ic_search_card);
                    break;

                case 4:
                    holder.icon.setImageResource(R.drawable.ic_search_coupon);
                    break;

                case 5:
                    holder.icon.setImageResource(R.drawable.ic_search_announcement);
                    break;

                default:
                    // default is no icon
                    holder.icon.setImageDrawable(null);
                    break;
            }

            // set item id and type for later use
            convertView.setTag(R.id.tag_search_result_id, item.getId());
            // These keyed tags sit beside the ViewHolder tag, so the click listener can read id
            // and type from the view alone.
            convertView.setTag(R.id.tag_search_result_type, type);

            return convertView;
        }
    }

    /**
     * Saves the current results first, then opens a detail screen chosen by the tapped row's type.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // first save search results so we can show it next time
            saveSearchResults();

            // show details view based on item type
            Long itemId = (Long) view.getTag(R.id.tag_search_result_id);
            Integer itemType = (Integer) view.getTag(R.id.tag_search_result_type);

            // Types -1, 1, 2 and 6 open PlaceDetailActivity with the id. Types 4 and 5 open
            // ProgramDetailActivity with it as card_id. Any other type does nothing after the
            // save.
            if (itemId != null && itemType != null) {
                switch (itemType) {
                    case -1:
                    case 1:
                    case 2:
                    case 6:
                        Intent placeIntent = new Intent(SearchActivity.this, PlaceDetailActivity.class);
                        // NEW_TASK with CLEAR_TASK clears the task and starts the detail screen as
                        // its root, so this search screen leaves the back stack.
                        placeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        placeIntent.putExtra("id", itemId);
                        placeIntent.putExtra("referer", 1);
                        startActivity(placeIntent);
                        break;

                    case 4:
                    case 5:
                        Intent intent = new Intent(SearchActivity.this, ProgramDetailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("card_id", itemId);
                        intent.putExtra("referer", 7);
                        startActivity(intent);
                        break;

                    default:
                        // just do nothing
                        break;
                }
            }
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 is the debounced search posted by KeywordWatcher.
            if (msg.what == 1) {
                // A new search resets paging. loadingMore stays true until the first page arrives,
                // so scrolling cannot fetch page 1 early.
                pageIndex = 0;
                searchGeneration++;
                lastCount = 0;
                loadingMore = true;
                // Trimmed, so a keyword of only spaces counts as empty.
                lastKeyword = searchField.getText().toString().trim();

                if (!TextUtils.isEmpty(lastKeyword)) {
                    StampoApplication application = StampoApplication.getInstance(SearchActivity.this);
                    // The location is taken once here and reused for every later page of this
                    // keyword.
                    location = AppUtil.getCurrentLatLng(SearchActivity.this, application.getSessionInfo());

                    // log the search query
                    com.crashlytics.android.answers.Answers.getInstance().logSearch(new com.crashlytics.android.answers.SearchEvent().putQuery(lastKeyword));

                    // Requests page 0 with a page size of 20.
                    new NearbyPlacesTask(
                            SearchActivity.this,
                            lastKeyword,
                            location.latitude,
                            location.longitude,
                            pageIndex,
                            20,
                            new NearbyPlacesTask.PlacesCallback() {
                                @Override
                                public void onPlacesLoaded(JSONArray nearbyPlaces) {
                                    try {
                                        // The first page replaces the list instead of appending to
                                        // it.
                                        resultAdapter.clear();

                                        for (int i=0; i < nearbyPlaces.length(); i++) {
                                            JSONObject place = nearbyPlaces.getJSONObject(i);
                                            long placeId = 0;

                                            // Types -1, 4 and 5 take their id from "id"; types 1,
                                            // 2 and 6 take it from "place_id"; any other type
                                            // keeps id 0. An absent key throws JSONException,
                                            // which ends the loop with the rows added so far.
                                            int type = place.getInt("type");
                                            switch (type) {
                                                case -1:
                                                case 4:
                                                case 5:
                                                    placeId = place.getLong("id");
                                                    break;

                                                case 1:
                                                case 2:
                                                case 6:
                                                    placeId = place.getLong("place_id");
                                                    break;

                                                default:
                                                    // just ignore here
                                                    break;
                                            }
                                            // Paging is re-enabled only inside the loop, so an
                                            // empty first page leaves loadingMore true and no
                                            // further pages are requested.
                                            loadingMore = false;
                                            resultAdapter.add(new SearchResultItem(placeId, type, place.getString("name")));
                                        }

                                        // Baseline for the next page's full-page check.
                                        lastCount = resultAdapter.getCount();
                                        resultAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    resultAdapter.clear();
                }
                resultAdapter.notifyDataSetChanged();

                // save last search results
                saveSearchResults();
            }
            // Returning true marks every message as handled, including those other than 1.
            return true;
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // hide keypad as we're scrolling search results
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // load the next page near the end of the list, one request at a time
            if (totalItemCount != (firstVisibleItem + visibleItemCount + 3) || loadingMore) {
                return;
            }

            // Set before the request starts, so further scroll events are ignored until it
            // returns.
            loadingMore = true;

            if (location != null) {
                // Captured so the callback can tell whether a new search began while this page was
                // loading.
                final int generation = searchGeneration;
                // The pre-increment means the first scroll load asks for page 1, right after page
                // 0. This request gets the application context rather than the activity.
                new NearbyPlacesTask(
                        getApplicationContext(),
                        lastKeyword,
                        location.latitude,
                        location.longitude,
                        ++pageIndex,
                        20,
                        new NearbyPlacesTask.PlacesCallback() {
                            @Override
                            public void onPlacesLoaded(JSONArray nearbyPlaces) {
                                // Drops pages from a superseded search, so they are not appended
                                // to the new keyword's list.
                                if (generation != searchGeneration) {
                                    return;
                                }
                                try {
                                    for (int i=0; i < nearbyPlaces.length(); i++) {
                                        JSONObject place = nearbyPlaces.getJSONObject(i);
                                        long placeId = 0;

                                        int type = place.getInt("type");
                                        switch (type) {
                                            case -1:
                                            case 4:
                                            case 5:
                                                placeId = place.getLong("id");
                                                break;

                                            case 1:
                                            case 2:
                                            case 6:
                                                placeId = place.getLong("place_id");
                                                break;

                                            default:
                                                // just ignore here
                                                break;
                                        }
                                        resultAdapter.add(new SearchResultItem(placeId, type, place.getString("name")));
                                    }

                                    // Only a page of 20 or more new rows re-enables paging; a
                                    // shorter page is taken as the end. E.g. 35 rows after 20
                                    // gives 15, and paging stops until the next search.
                                    if ((resultAdapter.getCount() - lastCount) >= 20) {
                                        loadingMore = false;
                                    }

                                    lastCount = resultAdapter.getCount();
                                    resultAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Without a location no request is made, so paging is unlocked for a later scroll.
                loadingMore = false;
            }
        }
    }

    private class KeywordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending search and schedules a new one, so the search runs 500
            // ms after the last keystroke. Typing four letters in quick succession yields one
            // search.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }
}
