/*
 * Lets the user pick a place from a searchable list and hands that choice, or an unspecified
 * place, to the activity through PlaceListener. Each keystroke restarts an 800 ms timer on a
 * Handler. When message 123 fires, the callback runs searchPlaces, which saves the query and
 * starts a NearbyFetchTask; its onLoaded or onFailed then updates the list and the spinner.
 * Tapping a row opens a confirmation dialog whose positive button calls submitPlace. The handler
 * exists only between onStart and onStop, and those two methods carry a pending search across a
 * stop.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.adapter.PlaceAdapter;
import com.zenbetix.android.model.IdName;
import com.zenbetix.android.task.NearbyFetchTask;
import com.zenbetix.android.util.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportPlaceListFragment extends Fragment implements TextWatcher, View.OnClickListener,
        PlaceAdapter.OnPlaceClickListener, NearbyFetchTask.Callback {

    private static final String TAG = SupportPlaceListFragment.class.getSimpleName();

    private PlaceListener listener;

    private ProgressBar progressBar;
    private EditText searchEdit;
    private ImageView searchIcon;

    private TextView emptyListText;

    private PlaceAdapter placeAdapter;

    /**
     * Built once in onStart and reused for every row tap; onPlaceClick puts a fresh view into it
     * each time.
     */
    private android.support.v7.app.AlertDialog.Builder placeDialog;

    /**
     * Written by onPlaceClick and read by the dialog's positive button, so the button always
     * submits the most recently tapped row.
     */
    private int selectedPlaceId = 0;
    private String selectedPlaceName;
    private List<IdName> places;

    private Handler handler;
    private Message searchMessage = new Message();
    /**
     * Records in onStop whether a delayed search was still waiting, so that onStart can post it
     * again.
     */
    private boolean searchPending = false;
    /**
     * Kept so that the next search can cancel it.
     */
    private NearbyFetchTask currentTask;

    private SharedPreferences prefs;

    private int requestCode;

    public interface PlaceListener {
        void submitPlace(int requestCode, int placeId, String placeName);

        void onPlacesLoaded(JSONArray places);
    }

    public static SupportPlaceListFragment newInstance(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        SupportPlaceListFragment fragment = new SupportPlaceListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The custom action bar view carries the title and a skip button; it is inflated without a
        // parent and attached further down with setCustomView.
        View actionBarLayout = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_support_place_list, null, false);
        prefs = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_view);

        TextView helpTitle = (TextView) actionBarLayout.findViewById(R.id.title);
        Button helpSkip = (Button) actionBarLayout.findViewById(R.id.skip);
        ImageButton searchClear = (ImageButton) view.findViewById(R.id.search_clear);

        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.action_bar);


        emptyListText = (TextView) view.findViewById(R.id.empty_list_text_view);
        searchEdit = (EditText) view.findViewById(R.id.search);
        searchIcon = (ImageView) view.findViewById(R.id.icon_search);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        searchClear.setOnClickListener(this);
        // The saved query is restored before the TextWatcher is added, so restoring it does not
        // schedule a search.
        searchEdit.setText(prefs.getString("support_place_list_last_query", ""));
        searchEdit.addTextChangedListener(this);
        helpTitle.setText(R.string.title_support_place);
        helpSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                        .setMessage(getString(R.string.support_receipt_request))
                        .setPositiveButton(getString(R.string.support_place_dialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Skipping submits id 0 with the unspecified-place string instead
                                // of an entry from the list.
                                listener.submitPlace(requestCode, 0, getString(R.string.support_unspecified_place));
                            }
                        })
                        .setNegativeButton(getString(R.string.support_place_dialog_negative), null);
                builder.show();
            }
        });

        actionBar.setCustomView(actionBarLayout);
        // Zero insets let the custom view span the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        actionBar.setDisplayShowTitleEnabled(false);

        requestCode = getArguments().getInt("requestCode");

        searchMessage.what = 123;
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        placeAdapter = new PlaceAdapter(this);
        listView.setAdapter(placeAdapter);
        listView.addItemDecoration(new DividerItemDecoration(getResources(), 0));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PlaceListener) activity;
        } catch (ClassCastException e) {
            // don't care
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created only once per fragment instance; later onStart calls reuse this builder and its
        // buttons.
        if (placeDialog == null) {
            placeDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.support_place_dialog_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Request code 1 adds a second dialog asking for a receipt before
                            // submitting; any other code submits at once.
                            if (requestCode == 1) {
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.support_receipt_request))
                                        .setPositiveButton(getString(R.string.support_place_dialog_positive), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                listener.submitPlace(requestCode, selectedPlaceId, selectedPlaceName);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.support_place_dialog_negative), null);
                                builder.show();
                            } else {
                                listener.submitPlace(requestCode, selectedPlaceId, selectedPlaceName);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.support_place_dialog_negative), null);
        }
        // A new Handler is made on each start and dropped in onStop, so afterTextChanged ignores
        // typing while the fragment is stopped.
        handler = new Handler(handlerCallback);
        if (searchPending) {
            searchPending = false;
            // A search that was waiting at onStop is posted again with the full 800 ms delay, not
            // with the time that was left.
            handler.sendEmptyMessageDelayed(123, 800L);
        }

        // When the activity's placeList is set it is shown directly, without a search; otherwise
        // the last saved query is searched again.
        JSONArray cachedPlaces = ((SupportActivity) getActivity()).placeList;
        if (cachedPlaces != null) {
            showPlaces(cachedPlaces);
        } else {
            searchPlaces(prefs.getString("support_place_list_last_query", ""));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            // Checking for the message before removing it is what lets onStart know a search was
            // dropped.
            searchPending = handler.hasMessages(123);
            handler.removeMessages(123);
            handler = null;
        }
    }

    private void searchPlaces(final String query) {
        // A null query is treated as the empty string, both when saving it and when passing it to
        // the task.
        final String searchQuery = (query == null) ? "" : query;
        prefs.edit().putString("support_place_list_last_query", searchQuery).apply();
        if (currentTask != null) {
            // cancel(false) doesn't interrupt a fetch that is already running; the task is only
            // marked as cancelled.
            currentTask.cancel(false);
        }
        NearbyFetchTask task = new NearbyFetchTask(
                getActivity(), searchQuery, 0.0, 0.0, 0, 20, this);
        currentTask = task;
        // Runs on the shared thread pool. Starting a search cancels the previous one, so only the
        // latest query delivers its results.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onLoaded(JSONArray result) {
        showPlaces(result);
        // The list is updated before the activity is told, and the activity receives the raw JSON
        // array.
        listener.onPlacesLoaded(result);
    }

    @Override
    public void onFailed() {
        // On failure only the spinner is hidden and the search icon restored; the list keeps its
        // previous entries.
        progressBar.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.VISIBLE);
    }

    // Runs the search once the delayed message from afterTextChanged arrives
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Shows the spinner in place of the search icon until showPlaces or onFailed swaps
            // them back. Returning false also lets the Handler's own handleMessage see the
            // message.
            progressBar.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);
            searchPlaces(searchEdit.getText().toString());
            return false;
        }
    };

    @Override
    public void onPlaceClick(String placeName, int placeId) {
        // The selection is stored before the dialog opens, because the dialog's positive button
        // reads these fields.
        selectedPlaceName = placeName;
        selectedPlaceId = placeId;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View placeDialogView = inflater.inflate(R.layout.alert_dialog_place_selected, null, false);
        TextView selectedPlace = (TextView) placeDialogView.findViewById(R.id.message2);
        selectedPlace.setText(placeName);
        placeDialog.setView(placeDialogView).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_clear:
                // Clearing the field also fires afterTextChanged, so while the fragment is started
                // an empty-query search follows 800 ms later. The adapter, however, is emptied at
                // once.
                searchEdit.setText("");
                placeAdapter.setPlaces((List) null);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (handler != null) {
            // Removing the pending message first restarts the delay. Typing "cafe" quickly
            // therefore runs one search 800 ms after the last key, rather than four searches.
            handler.removeMessages(123);
            handler.sendEmptyMessageDelayed(123, 800L);
        }
    }

    private void showPlaces(JSONArray result) {
        progressBar.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.VISIBLE);
        // A null result leaves the adapter as it was; only the spinner, the icon and the empty
        // text are updated.
        if (result != null) {
            // The same list instance is cleared and refilled for each result.
            if (places != null) {
                places.clear();
            } else {
                places = new ArrayList<>();
            }
            // A malformed item stops parsing at that point while earlier items stay. For example,
            // of three items, if the second lacks "name", only the first is shown.
            try {
                int length = result.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = result.getJSONObject(i);
                    IdName place = new IdName(item.getInt("id"), item.getString("name"));
                    places.add(place);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            placeAdapter.setPlaces(places);
        }
        // The empty text follows the adapter's count, so it also appears after a null result when
        // the adapter holds nothing.
        if (placeAdapter.getItemCount() == 0) {
            emptyListText.setVisibility(View.VISIBLE);
        } else {
            emptyListText.setVisibility(View.INVISIBLE);
        }
    }
}
