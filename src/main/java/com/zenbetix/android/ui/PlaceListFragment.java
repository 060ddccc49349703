/*
 * Shows places from the app's content provider as a list with a small, non-scrollable map above it
 * that carries numbered markers for the rows on screen. A CursorLoader queries table v, filtered
 * by the category setting and optionally by one program, and ordered by the provider's distance
 * expression for the current position. PlaceCursorAdapter binds each row and tags its view with
 * number, position and marker path; scroll events post coalesced handler messages that rebuild
 * markers from those tags and nudge the camera zoom. For the nearby list, reaching the end or
 * tapping the footer starts an OffersRefreshTask for pageNumber, and onError3 hands the count to
 * onPlacesLoaded, which advances the page, drops the footer on a short page and requeries. The
 * fields loading, placeTask, pageNumber and the three camera fields are shared state between these
 * paths.
 */
package com.zenbetix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.ItemRecord;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.OffersRefreshTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.PositionedImageListener;
import com.zenbetix.android.util.SettingsStore;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PlaceListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMyLocationButtonClickListener, ErrorCallback {

	/**
	 * Null until onMapReady runs, so every use checks it first.
	 */
	private GoogleMap map;
	private MapView mapView;
	/**
	 * Inflated once by createMarkerBitmap and reused for every default marker, only its number and
	 * image being reset each time.
	 */
	private View markerView;

	private SwipeRefreshLayout swipeRefresh;
	private LinearLayout emptyListLayout;
	private TextView emptyText;
	private Button permissionButton;
	private ListView placeList;
	private PlaceCursorAdapter placeAdapter;
	/**
	 * Null when the list shows no footer; onPlacesLoaded sets it to null once a short page marks
	 * the end, and onSaveInstanceState saves whether it exists.
	 */
	private FooterView footerView;

	/**
	 * Non-null while a page fetch runs; startPlaceTask starts nothing while it is set, so at most
	 * one fetch runs at a time. Cleared by stopPlaceTask and onError3.
	 */
	private OffersRefreshTask placeTask;

	/**
	 * -1 when idle, 0 after adjustCamera started a zoom-out, 1 after it started a zoom-in.
	 */
	private int cameraMoveState = -1;
	/**
	 * Set by adjustCamera: 0 when some visible place lies outside the map's visible region, 1 when
	 * all checked places lie inside, -1 after a reset.
	 */
	private int cameraDirection = -1;
	/**
	 * Page the next fetch asks for; reloadList resets it to 0 and onPlacesLoaded sets it to the
	 * loaded page plus one.
	 */
	private int pageNumber = 0;
	/**
	 * While true onScroll starts no fetch. It stays true after a short last page, so scrolling to
	 * the end stops fetching until reloadList or stopPlaceTask changes it.
	 */
	private boolean loading = false;
	/**
	 * First visible row to restore after a load; onLoadFinished only restores values above 0, so
	 * -1 means none.
	 */
	private int listPosition = -1;
	/**
	 * True while adjustCamera wants another zoom step; CameraCallback uses it to choose between
	 * another camera pass and a marker redraw.
	 */
	private boolean cameraMoving = false;
	private BroadcastReceiver refreshReceiver = null;
	/**
	 * The program whose places are listed (newInstance(cardId, ...)), or -1 for the places nearby.
	 * A program's places are all stored already, so its list fetches no pages.
	 */
	private long cardId = -1;

	/**
	 * Message codes for messageHandler; arg1 of a SCROLL_TIMEOUT message is 0 when scrolling
	 * stopped and 1 while it goes on.
	 */
	private final static int SCROLL_TIMEOUT = 1;
	private final static int CAMERA_UPDATE = 2;

	/**
	 * One handler for both message kinds, so each schedule call can drop the pending message of
	 * its kind and only the latest request runs.
	 */
	private final Handler messageHandler = new Handler(new MessageHandler());

	/**
	 * No arguments, so cardId stays -1 and the list shows places nearby with paging.
	 */
	public static PlaceListFragment newInstance() {
		return new PlaceListFragment();
	}

	/** The list of one program's places, as the program's detail shows them. */
	public static PlaceListFragment newInstance(long cardId, int rewardCount, boolean beenInPlaceDetail) {
		PlaceListFragment fragment = new PlaceListFragment();
		Bundle args = new Bundle();
		args.putLong("card_id", cardId);
		args.putInt("reward_count", rewardCount);
		args.putBoolean("been_in_place_detail", beenInPlaceDetail);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The program id selects the program list mode; the saved row position is restored later
		// by onLoadFinished.
		if (getArguments() != null) {
			cardId = getArguments().getLong("card_id");
		}
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt("list_position");
		}

		if (getActivity() != null) {
			MapsInitializer.initialize(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map is set up only when Play services report success; otherwise an error dialog
		// shows and mapView stays null, so every lifecycle forward below is skipped.
		View v = inflater.inflate(R.layout.fragment_place_list, container, false);

		int servicesAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity().getBaseContext());
		if (servicesAvailable != ConnectionResult.SUCCESS) {
			showPlayServicesError(servicesAvailable);
		} else {
			mapView = (MapView) v.findViewById(R.id.map_container);

			if (mapView != null) {
				// MapView needs the host's lifecycle forwarded, starting with the saved state
				// here; onResume, onPause, onDestroy and onLowMemory forward the rest.
				mapView.onCreate(savedInstanceState);
				MapsInitializer.initialize(getActivity());
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
						if (map != null) {
							// Scroll and zoom gestures are off, so the camera moves only through
							// adjustCamera and moveCamera; a tap goes to onMapClick, which opens
							// the full map screen.
							map.getUiSettings().setScrollGesturesEnabled(false);
							map.getUiSettings().setZoomGesturesEnabled(false);
							map.getUiSettings().setZoomControlsEnabled(false);
							map.getUiSettings().setMyLocationButtonEnabled(true);
							map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) PlaceListFragment.this);
							map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) PlaceListFragment.this);
							map.setOnMapClickListener((GoogleMap.OnMapClickListener) PlaceListFragment.this);
							// Default position in Tokyo
							map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.657052,
									139.737421)));

							// The map can become ready after onResume, so the location layer is
							// set here as well.
							refreshLocationLayer();
						}
					}
				});
			}
		}

		swipeRefresh  = (SwipeRefreshLayout) v.findViewById(R.id.place_list_container);
		placeList = (ListView) v.findViewById(R.id.place_list_view);
		emptyListLayout = (LinearLayout) v.findViewById(R.id.empty_list_layout);
		emptyText = (TextView) v.findViewById(R.id.empty_list_text_view);
		permissionButton = (Button) v.findViewById(R.id.empty_list_permission_button);
		// With both location permissions the button either asks the host StampoActivity to check
		// location settings or loads the list; without them it requests both permissions.
		permissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(),	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					if (!AppUtil.isLocationEnabled(getActivity(), false)) {
						if (getActivity() instanceof StampoActivity) {
							((StampoActivity) getActivity()).checkLocationSettings(false);
						}
					} else {
						loadPlaces(getContext());
					}
				} else {
					// Show the permission window
					ActivityCompat.requestPermissions(getActivity(),
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION },
							50);
				}
			}
		});

		return v;
	}

	/**
	 * initLoader reuses an existing loader with id 0, so calling this again does not requery; it
	 * also picks the empty-list text for the filter state and hides or shows the permission
	 * button.
	 */
	public void loadPlaces(Context context) {
		refreshLocationLayer();
		if (AppUtil.isLocationEnabled(context, false)) {
			getLoaderManager().initLoader(0, null, this);
			if (Boolean.parseBoolean(SettingsStore.getValue(getActivity(),
					"category_filter_enabled", "false"))) {
				emptyText.setText(getString(R.string.search_result_empty));
				permissionButton.setVisibility(View.GONE);
			} else {
				emptyText.setText(getString(R.string.place_list_empty));
				permissionButton.setVisibility(View.GONE);
			}
		} else {
			emptyText.setText(getString(R.string.place_list_no_location_access));
			permissionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The my-location layer follows the resumed state; nothing changes without the map or both
	 * permissions.
	 */
	public void refreshLocationLayer() {
		if ((map != null)
				&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			if (isResumed()) {
				map.setMyLocationEnabled(true);
			} else {
				map.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Check whether the fragment is added to an activity or not
		if (isAdded()) {
			// Only read while the fragment is added, since placeList exists only after
			// onCreateView.
			listPosition = placeList.getFirstVisiblePosition();
			outState.putInt("list_position", listPosition);
			outState.putBoolean("show_footer", (footerView != null));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the views found there are ready; footer, adapter and empty
		// view are set here before the loader is started.
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.light_blue,
				R.color.orange,
				R.color.salmon,
				R.color.red);

		// The footer is added on a fresh start, or when the saved state has no flag or says it
		// existed. This way a list that already reached its last page does not get the footer back
		// after recreation. A program's list has none.
		if ((cardId == -1) && ((savedInstanceState == null) || !savedInstanceState.containsKey("show_footer") ||
				savedInstanceState.getBoolean("show_footer"))) {
			footerView = new FooterView(getActivity());
			// Added before setAdapter, so the list wraps the adapter in a HeaderViewListAdapter,
			// which removeFooter checks for.
			placeList.addFooterView(footerView);
		}
		placeList.setDivider(null);
		placeList.setOnItemClickListener(this);
		placeList.setOnScrollListener(this);
		int color = getActivity().getResources().getColor(R.color.offwhite);
		placeList.setCacheColorHint(color);
		placeList.setBackgroundColor(color);
		placeAdapter = new PlaceCursorAdapter(getActivity());
		placeList.setAdapter(placeAdapter);
		placeList.setEmptyView(emptyListLayout);

		// Same branching as loadPlaces, with one more branch whose text asks for the missing
		// permission instead of location access.
		if ((android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(),	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			if (AppUtil.isLocationEnabled(getActivity(), false)) {
				getLoaderManager().initLoader(0, null, this);
				if (Boolean.parseBoolean(SettingsStore.getValue(getActivity(),
						"category_filter_enabled", "false"))) {
					emptyText.setText(getString(R.string.search_result_empty));
					permissionButton.setVisibility(View.GONE);
				} else {
					emptyText.setText(getString(R.string.place_list_empty));
					permissionButton.setVisibility(View.GONE);
				}
			} else {
				emptyText.setText(getString(R.string.place_list_no_location_access));
				permissionButton.setVisibility(View.VISIBLE);
			}
		} else {
			emptyText.setText(R.string.place_list_no_location_permission);
			permissionButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver exists only on Android M and later; on older versions refreshReceiver stays
		// null and onStop unregisters nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			refreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadPlaces(context);
				}
			};
			// Each local broadcast with this action reruns loadPlaces with the broadcast's
			// context.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
					new IntentFilter("dsfmnidg"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (refreshReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels any running fetch and resets the spinner and footer before the views are torn
		// down.
		stopPlaceTask();
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds the selection from two optional parts. Example: filter on and cardId 7 gives "q=?
		// AND a IN (SELECT b FROM k WHERE a = ?)" with arguments "1" and "7"; with neither the
		// selection is empty.
		StringBuilder builder = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();

		if (Boolean.parseBoolean(SettingsStore.getValue(getActivity(),
				"category_filter_enabled", "false"))) {
			builder.append("q=?");
			selectionArgs.add(String.valueOf(1));
		}
		if (cardId != -1) {
			// A program's list keeps the places linked to it in table k.
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			builder.append("a IN (SELECT b FROM k WHERE a = ?)");
			selectionArgs.add(String.valueOf(cardId));
		}

		StampoApplication app = StampoApplication.getInstance(getActivity());
		// The current position from the session info feeds the provider's distance expression,
		// which becomes the sort order.
		LatLng latLng = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());
		String[] projection = new String[] { "_id", "a", "b", "e", "f", "m", "c", "d", "o", "p", "s" };
		return new CursorLoader(getActivity(), StampoProvider.contentUri("v"),
				projection, builder.toString(),	selectionArgs.toArray(new String[selectionArgs.size()]),
				StampoProvider.distanceExpression(latLng.latitude, latLng.longitude));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> objectLoader, Cursor o) {
		if (map != null) {
			// Old markers are cleared because they belong to the previous rows; bindView and
			// updateVisibleMarkers add them again for the new ones.
			map.clear();
		}
		placeAdapter.swapCursor(o);

		// Restores the row saved in onSaveInstanceState or onCreate; onScroll and reloadList set
		// it to -1 so a paged load does not jump back.
		if (listPosition > 0) {
			placeList.setSelectionFromTop(listPosition, 0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> objectLoader) {
		if (map != null) {
			map.clear();
		}
		placeAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer starts the next page; other rows carry the place id tag set in bindView.
		if (view instanceof FooterView) {
			startPlaceTask();
		} else {
			Long adId = (Long) view.getTag(R.id.tag_place_id);
			if (adId != null) {
				openPlaceDetail(adId.longValue());
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, final int scrollState) {
		// Schedules a marker redraw with arg1 0 when scrolling stopped and 1 otherwise; 300 ms
		// later an idle state also runs adjustCamera directly.
		scheduleRefresh(scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE ? 0 : 1);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
					adjustCamera();
				}
			}
		}, 300);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only if the fragment is visible
		if (isVisible()) {
			// True when the last visible item is the last adapter item, footer included. Example:
			// 21 items (20 rows plus footer), first visible 15 and 6 visible gives 21 <= 21, so
			// the next page starts.
			if (totalItemCount <= (firstVisibleItem + visibleItemCount) &&
					(!loading)) {
				listPosition = -1;
				loading = true;
				startPlaceTask();
			}
		}
	}

	private void showPlayServicesError(int servicesAvailable) {
		if (isAdded()) {
			GooglePlayServicesUtil.getErrorDialog(servicesAvailable, getActivity(), 10).show();
		}
	}

	/**
	 * Turns the my-location layer on when the map and both permissions are present;
	 * disableLocation also tolerates a detached fragment.
	 */
	public void enableLocation() {
		if ((map != null) && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(true);
		}
	}

	public void disableLocation() {
		if ((map != null) && (getContext() != null) && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(false);
		}
	}

	/**
	 * Requeries only when the list is empty and location is on; when location is off it drops the
	 * loader and shows the location prompt. With location on and rows present it does nothing.
	 */
	public void restartLoader() {
		if (isAdded() &&
				(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
		        (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			if (AppUtil.isLocationEnabled(getActivity(), false) && (placeAdapter != null)
					&& (placeAdapter.getCount() == 0)) {
				getLoaderManager().restartLoader(0, null, this);
				if (Boolean.parseBoolean(SettingsStore.getValue(getActivity(),
						"category_filter_enabled", "false"))) {
					emptyText.setText(getString(R.string.search_result_empty));
					permissionButton.setVisibility(View.GONE);
				} else {
					emptyText.setText(getString(R.string.place_list_empty));
					permissionButton.setVisibility(View.GONE);
				}
			} else if (!AppUtil.isLocationEnabled(getActivity(), false)) {
				getLoaderManager().destroyLoader(0);
				emptyText.setText(getString(R.string.place_list_no_location_access));
				permissionButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Restarts paging from page 0 and adds the footer back if a short page had removed it.
	 */
	protected void reloadList() {
		pageNumber = 0;
		listPosition = -1;

		if (getActivity() != null) {
			if ((footerView == null) && (placeList != null)) {
				footerView = new FooterView(getActivity());
				placeList.addFooterView(footerView);
			}

			loading = true;
			startPlaceTask();
		}
	}

	/**
	 * Only for the nearby list and only when no fetch runs; without both permissions it resets
	 * loading, spinner and footer through stopPlaceTask.
	 */
	private void startPlaceTask() {
		if ((placeTask == null) && (cardId == -1)) {
			if ((android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(),	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.PermissionChecker.checkSelfPermission(getActivity(),	Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				StampoApplication app = StampoApplication.getInstance(getActivity());
				LatLng latLng = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());
				// The task gets the position and pageNumber as they are now; later changes to
				// pageNumber do not reach it.
				placeTask = new OffersRefreshTask(getActivity(), latLng.latitude, latLng.longitude,
						pageNumber, this);
				// THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
				// instead of on the default serial executor.
				placeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if (!swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(true);
				}
				if (footerView != null) {
					footerView.showLoading();
				}

				// After 30 s the task is cancelled and the spinner and footer are reset, whether
				// or not a result arrived, as long as this task is still the running one.
				final OffersRefreshTask startedTask = placeTask;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (placeTask == startedTask) {
							stopPlaceTask();
						}
					}
				}, 30 * 1000);
			} else {
				stopPlaceTask();
			}
		}
	}

	/**
	 * cancel(false) does not interrupt the running work. Clearing loading lets onScroll start a
	 * fetch again, and the footer reset is posted to the UI thread.
	 */
	public void stopPlaceTask() {
		if (placeTask != null) {
			placeTask.cancel(false);
			placeTask = null;
		}
		loading = false;

		if ((swipeRefresh != null) && swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(false);
		}

		if (footerView != null) {
			Activity activity = getActivity();
			if(activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						footerView.showLoadMoreButton();
					}
				});
			}
		}
	}

	public void clearAdapter() {
		placeList.setAdapter(null);
	}

	/**
	 * An oldPageNumber of -1 leaves pageNumber unchanged. Example: page 2 returning 20 places sets
	 * pageNumber to 3 and clears loading after 500 ms; returning 12 removes the footer and keeps
	 * loading true.
	 */
	public void onPlacesLoaded(int numberOfPlaces, int oldPageNumber) {
		if (oldPageNumber > -1) {
			pageNumber = oldPageNumber + 1;
		}
		updateFooter();

		// Check whether the fragment is visible or not
		if ((numberOfPlaces < 20) && isVisible()) {
			if (placeList.getFooterViewsCount() > 0) {
				if (placeList.getAdapter() instanceof HeaderViewListAdapter) {
					removeFooter();
				}
				// With footerView null, onSaveInstanceState stores show_footer false, so
				// recreation does not add the footer back.
				footerView = null;
			}
			loading = true;
		} else {
			// loading is cleared only after 500 ms, so scroll events arriving before then start no
			// other fetch.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loading = false;
				}
			}, 500);
		}

		finishRefreshing();

		// Markers are rebuilt 800 ms later from the rows then on screen, with arg 0 so no camera
		// pass is scheduled.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				updateVisibleMarkers(0);
			}
		}, 800);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from openPlaceDetail and onMapClick. A result carrying
		// refresh_place_list restarts paging, and markers are redrawn in every case.
		switch (requestCode) {
		case 1:
			if ((resultCode == Activity.RESULT_OK) && (data != null)) {
				Bundle extras = data.getExtras();
				if (extras.getBoolean("refresh_place_list", false)) {
					reloadList();
				}
			}
			scheduleRefresh(0);
			break;
		}
	}

	@Override
	public void onError3(int numberOfPlaces) {
		// Clearing placeTask first lets onPlacesLoaded and later scrolls start the next fetch.
		placeTask = null;
		onPlacesLoaded(numberOfPlaces, pageNumber);
	}

	@Override
	public void onFailure(Exception ex) {
		StampoActivity activity = (StampoActivity) getActivity();
		if ((activity != null) && (ex instanceof StampoServer.ServerException)) {
			StampoServer.ServerException serverException = (StampoServer.ServerException) ex;
			// A 401 from the server is broadcast as the token-expired action for other components
			// to handle.
			if (serverException.getCode() == 401) {
				if (getActivity() instanceof StampoActivity) {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("jp.tamecco.ACTION_TOKEN_EXPIRED"));
				}
			} else {
				Throwable cause = serverException.getCause();
				if (cause instanceof UnknownHostException) {
					// The Internet is not connected
				} else if (cause instanceof SocketException) {
					// The server is not responding
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh does not fetch here; it restarts the location service and starts it when
		// the last fix is older than the given value.
		if (isAdded()) {
			AppUtil.restartLocationService(getActivity(), "pull_down_to_refresh");
			AppUtil.startLocationServiceIfStale(getActivity(), 10L);
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false lets the map also run its default move to the user's location after
		// paging restarts.
		reloadList();
		return false;
	}

	@Override
	public void onMapClick(LatLng location) {
		// Opens the full map centered on the current position, not on the tapped point, and passes
		// the page reached so far.
		StampoApplication app = StampoApplication.getInstance(getActivity());
		LatLng latLng = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());

		Intent intent = new Intent(getActivity(), StampoMapActivity.class);
		intent.putExtra("place_id", -1L);
		intent.putExtra("latitude", latLng.latitude);
		intent.putExtra("longitude", latLng.longitude);
		intent.putExtra("page_number", pageNumber);
		intent.putExtra("tab_index", 0);
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true here and below suppresses the map's default marker handling.
		if (marker == null) {
			return true;
		}

		// Marker titles hold the row numbers set by addMarker, so parsing gives the number that
		// bindView tagged on the matching row. If no visible row matches, nothing opens.
		int markerNumber = Integer.parseInt(marker.getTitle());
		int first = placeList.getFirstVisiblePosition();
		int last = placeList.getLastVisiblePosition();
		// last - first + 1 is the count of visible children, and child i shows adapter position
		// first + i.
		for (int i = 0; i < ((last - first) + 1); i++) {
			View item = placeList.getChildAt(i);
			Integer storeNumber = (Integer) item.getTag(R.id.tag_place_store_number);
			if ((storeNumber != null) && (markerNumber == storeNumber)) {
				Long adId = (Long) item.getTag(R.id.tag_place_id);
				if (adId == null) {
					return true;
				}

				openPlaceDetail(adId.longValue());
				break;
			}
		}

		return true;
	}

	private void updateFooter() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (footerView != null) {
						footerView.showLoadMoreButton();
					}
				}
			});
		}
	}

	/**
	 * Runs on the UI thread and refreshes the adapter so the list drops the footer row.
	 */
	private void removeFooter() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					placeList.removeFooterView(footerView);
					placeAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Any exception from restartLoader or the spinner is swallowed; if restartLoader throws, the
	 * spinner is not turned off.
	 */
	protected void finishRefreshing() {
		try {
			restartLoader();
			swipeRefresh.setRefreshing(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Row views found once in newView and kept as the view's plain tag, so bindView skips
	 * findViewById.
	 */
	private static class ViewHolder {
		public TextView nameText;
		public ImageView iconImage;
		public TextView numberLabel;
		public TextView distanceText;
		public TextView cardText;
		public TextView categoriesText;
	}

	/**
	 * Uses request code 1 so onActivityResult can reload the list, and logs the opened place id.
	 */
	private void openPlaceDetail(long id) {
		Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
		intent.putExtra("id", id);
		startActivityForResult(intent, 1);
		AnalyticsTracker.getInstance().logEventWithPairs(
				"show_place_detail",
				"place_id", String.valueOf(id));
	}

	/**
	 * Drops a pending SCROLL_TIMEOUT and posts a new one 10 ms later, so bursts of scroll
	 * callbacks give one redraw.
	 */
	private void scheduleRefresh(int scrollState) {
		Message refreshMessage = Message.obtain();
		refreshMessage.what = SCROLL_TIMEOUT;
		refreshMessage.arg1 = scrollState;
		messageHandler.removeMessages(SCROLL_TIMEOUT);
		messageHandler.sendMessageDelayed(refreshMessage, 10);
	}

	/**
	 * Coalesced like scheduleRefresh: only the last request within 300 ms runs adjustCamera.
	 */
	private void scheduleCameraUpdate() {
		Message cameraMessage = Message.obtain();
		cameraMessage.what = CAMERA_UPDATE;
		messageHandler.removeMessages(CAMERA_UPDATE);
		messageHandler.sendMessageDelayed(cameraMessage, 300);
	}

	// =============================================================================
	// Inner Class(es)
	// =============================================================================

	private class MessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SCROLL_TIMEOUT:
				updateVisibleMarkers(msg.arg1);
				break;
			case CAMERA_UPDATE:
				adjustCamera();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Clears the map and adds a marker per visible row from the tags bindView set. The footer row
	 * carries no tags, so unboxing its null number throws and the catch skips it.
	 */
	private void updateVisibleMarkers(int passCount) {
		if (isDetached()) {
			return;
		}

		if (map != null) {
			map.clear();
		}
		int first = placeList.getFirstVisiblePosition();
		int last = placeList.getLastVisiblePosition();
		for (int i = 0; i < ((last - first) + 1); i++) {
			try {
				View item = placeList.getChildAt(i);
				loadMarkerImage((Integer) item.getTag(R.id.tag_place_store_number),
						(LatLng) item.getTag(R.id.tag_place_lat_long),
						(Boolean) item.getTag(R.id.tag_place_is_my_place),
						(Boolean) item.getTag(R.id.tag_place_is_friend_place),
						(String) item.getTag(R.id.tag_place_map_marker_path));
			} catch (Exception ex) {
			}
		}
		// Only a redraw made while scrolling goes on also schedules a camera pass.
		if (passCount == 1) {
			scheduleCameraUpdate();
		}
	}

	/**
	 * With a marker path the image is fetched asynchronously, numbered and scaled to 35 by 40 dp;
	 * on failure or without a path the inflated default marker is used.
	 */
	private void loadMarkerImage(final int position, final LatLng latLng,
			final boolean isMyPlace, final boolean isFriendPlace,
			final String mapMarkerPath) {
		if ((mapMarkerPath != null) && !mapMarkerPath.isEmpty()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnFail(R.drawable.ic_map_marker_mycard)
					.displayer(new FadeInBitmapDisplayer(500)).build();
			ImageLoader
					.getInstance()
					.loadImage(
							"https://media.example/" + mapMarkerPath,
							options,
							new PositionedImageListener(position) {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									Bitmap bitmap = createMarkerBitmap(position);
									addMarker(bitmap, latLng, position,
											"loadingFailed");
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									// Canvas needs a mutable bitmap, so the loaded one is copied
									// as ARGB_8888 before drawing on it.
									Bitmap mutableBitmap = loadedImage.copy(
											Bitmap.Config.ARGB_8888, true);
									Canvas canvas = new Canvas(mutableBitmap);
									Paint paint = new Paint(
											Paint.ANTI_ALIAS_FLAG);
									paint.setColor(Color.parseColor("#ffffff"));
									paint.setTypeface(Typeface.create(
											Typeface.DEFAULT, Typeface.BOLD));
									paint.setTextAlign(Paint.Align.CENTER);
									paint.setTextSize(17);

									// Draw the number over the marker image
									canvas.drawText(
											String.format("%02d", position),
											(mutableBitmap.getWidth() / 2),
											(mutableBitmap.getHeight() * 4 / 5),
											paint);

									Bitmap markerBitmap = Bitmap
											.createScaledBitmap(mutableBitmap, AppUtil.dpToPxDefault(35),
													AppUtil.dpToPxDefault(40), true);
									addMarker(markerBitmap, latLng, position,
											"loading complete");
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
		} else {
			Bitmap bitmap = createMarkerBitmap(position);
			addMarker(bitmap, latLng, position, "default marker");
		}
	}

	/**
	 * Renders the shared marker view with the number; if rendering gives null, the plain marker
	 * drawable is returned without a number. Returns null when the fragment has no activity.
	 */
	private Bitmap createMarkerBitmap(int position) {
		if (getActivity() != null) {
			if (markerView == null) {
				markerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.map_marker, null, false);
			}
			ImageView vpin = (ImageView) markerView.findViewById(R.id.img_marker);
			TextView number = (TextView) markerView.findViewById(R.id.store_num);
            vpin.setImageResource(R.drawable.ic_map_marker_other);
			number.setText(String.format("%02d", position));

			Bitmap bitmap = renderViewToBitmap(getActivity(), markerView);
			if (bitmap != null) {
				return bitmap;
			} else {
				if (getResources() != null) {
					Bitmap defaultBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.ic_map_marker_other);
					return defaultBitmap;
				}
			}
		}

		return null;
	}

	/**
	 * The title is the row number as text, which onMarkerClick parses back; a null bitmap adds
	 * nothing, and a NullPointerException, such as from a missing activity, is swallowed.
	 */
	private void addMarker(Bitmap market, LatLng latLng, int position, String text) {
		try {
			if ((market != null) && (MapsInitializer.initialize(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS)) {
				BitmapDescriptor markt = BitmapDescriptorFactory.fromBitmap(market);
				if (map != null) {
					map.addMarker(new MarkerOptions()
							.title(String.valueOf(position))
							.position(latLng).icon(markt));
				}
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * The raw pixel counts carry no mode bits, so they act as UNSPECIFIED measure specs and the
	 * view takes its own wrapped size; the bitmap is created at that measured size. Returns null
	 * without context, view or display metrics.
	 */
	private Bitmap renderViewToBitmap(Context context, View view) {
		Bitmap bitmap = null;

		if ((context != null) && (view != null)) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

			if (displayMetrics != null) {
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
				view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
				view.buildDrawingCache();
				bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				view.draw(canvas);
			}
		}

		return bitmap;
	}

	/**
	 * After a zoom step, either schedules another adjustCamera pass or, once the camera stops
	 * moving, redraws the markers; when the requested direction has reversed against the last move
	 * it resets all three camera fields.
	 */
	private class CameraCallback implements GoogleMap.CancelableCallback {
		@Override
		public void onFinish() {
			if (cameraMoving) {
				scheduleCameraUpdate();
			} else {
				updateVisibleMarkers(0);
			}
			if (((cameraDirection == 1) && (cameraMoveState == 0)) ||
					((cameraDirection == 0) && (cameraMoveState == 1))) {
				cameraMoveState = -1;
				cameraDirection = -1;
				cameraMoving = false;
			}
		}

		@Override
		public void onCancel() {
			// A cancelled animation stops further passes, but keeps the direction and state
			// values.
			cameraMoving = false;
		}
	}

	/**
	 * Zooms toward a fit of the visible rows. Example: zoom 15 with one place outside centers on
	 * the user, animates to 14.5 and sets state 0; a later pass finding all inside gives direction
	 * 1 with state 0, which resets and stops. Starting with all inside zooms in by 0.5 steps until
	 * one falls outside, then one step back out.
	 */
	private void adjustCamera() {
		if (map != null) {
			// Top padding of 90 px keeps part of the map out of the visible region used below.
			map.setPadding(0, 90, 0, 0);

			VisibleRegion region = map.getProjection().getVisibleRegion();
			int first = placeList.getFirstVisiblePosition();
			int last = placeList.getLastVisiblePosition();

			for (int i = 0; i < ((last - first) + 1); i++) {
				View item = placeList.getChildAt(i);
				LatLng latLng = (LatLng) item.getTag(R.id.tag_place_lat_long);

				// Rows without a position keep cameraDirection at its previous value.
				if (latLng != null) {
					if (!region.latLngBounds.contains(latLng)) {
						cameraDirection = 0;
						cameraMoving = true;
						break;
					} else {
						cameraDirection = 1;
						cameraMoving = true;
					}
				}
			}
			if ((cameraDirection == 1) && (cameraMoveState == 0)) {
				cameraMoveState = -1;
				cameraDirection = -1;
				cameraMoving = false;
			}

			if (isAdded()) {
				StampoApplication app = StampoApplication.getInstance(getActivity());
				LatLng latLng = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());

				if (cameraDirection == 0) {
					map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
					map.animateCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom - 0.5F), 250,
							new CameraCallback());
					cameraMoveState = 0;
				} else if (cameraDirection == 1) {
					map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
					map.animateCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 0.5F), 250,
							new CameraCallback());
					cameraMoveState = 1;
				}
			}
		}
	}

	/**
	 * Binds cursor rows to item views and tags each view with the data the marker, camera and
	 * click code read back.
	 */
	private class PlaceCursorAdapter extends CursorAdapter {

		public PlaceCursorAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_new_place, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.place_name);
			holder.iconImage = (ImageView) view.findViewById(R.id.place_icon);
			holder.numberLabel = (TextView) view.findViewById(R.id.place_number_label);
			holder.distanceText = (TextView) view.findViewById(R.id.place_distance);
			holder.cardText = (TextView) view.findViewById(R.id.place_card);
			holder.categoriesText = (TextView) view.findViewById(R.id.place_categories);
			view.setTag(holder);
			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column a is the place id used for detail and category lookups and stored as the
			// click tag.
			long adId = cursor.getLong(cursor.getColumnIndex("a"));
			view.setTag(R.id.tag_place_id, adId);

			int isMyPlace = cursor.getInt(cursor.getColumnIndexOrThrow("o"));
			int isFriendPlace = cursor.getInt(cursor.getColumnIndexOrThrow("p"));
			String mapMarkerPath = cursor.getString(cursor.getColumnIndexOrThrow("s"));

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.nameText.setText(cursor.getString(cursor.getColumnIndex("b")));

			String iconPath = cursor.getString(cursor.getColumnIndex("d"));
			if (!TextUtils.isEmpty(iconPath)) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageOnLoading(R.drawable.blank)
						.showImageForEmptyUri(R.drawable.blank)
						.showImageOnFail(R.drawable.blank)
						.displayer(new FadeInBitmapDisplayer(500)).build();
				imageLoader.displayImage("https://media.example/" + iconPath, holder.iconImage, options);
			}

			holder.numberLabel.setBackgroundResource(R.drawable.ic_store_number_label_other);
			// Label is the 1-based cursor position in two digits: the first row shows "01", the
			// 123rd "123".
			holder.numberLabel.setText(String.format("%02d", (cursor.getPosition() + 1)));
			holder.cardText.setText(cursor.getString(cursor.getColumnIndex("m")));

			StampoApplication app = StampoApplication.getInstance(getActivity());
			LatLng current = AppUtil.getCurrentLatLng(getActivity(), app.getSessionInfo());
			holder.distanceText.setText(DatabaseSchema.Places.distanceLabel(cursor, current.latitude, current.longitude));

			StringBuilder categoriesBuilder = new StringBuilder();
			// Joins the first two category names with a seven-character separator, then cuts the
			// trailing one. Example: three items A, B, C give "A   |   B"; no items give an empty
			// text.
			List<ItemRecord> items = ItemRecord.loadItems(context, adId);
			if ((items != null) && (items.size() > 0)) {
				for (int i = 0; ((i < items.size()) && (i < 2)); i++) {
					categoriesBuilder.append(items.get(i).getItemName());
					categoriesBuilder.append("   |   ");
				}
				categoriesBuilder.setLength(categoriesBuilder.length() - 7);
			}
			holder.categoriesText.setText(categoriesBuilder.toString());

			// Same number as the label, so a marker and its row show the same number and
			// onMarkerClick can match them.
			int position = cursor.getPosition() + 1;
			double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("e"));
			double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("f"));
			// Markers come from binding only when the first visible position is a multiple of 20,
			// such as at the top; otherwise the scroll handler draws them. The coalesced camera
			// update gives one pass per screen of binds.
			if (placeList.getFirstVisiblePosition() % 20 == 0) {
				loadMarkerImage(position, new LatLng(latitude, longitude),
						(isMyPlace != 0), (isFriendPlace != 0), mapMarkerPath);
				scheduleCameraUpdate();
			}

			// Tag for marker update
			view.setTag(R.id.tag_place_store_number, position);
			view.setTag(R.id.tag_place_lat_long, new LatLng(latitude, longitude));
			view.setTag(R.id.tag_place_is_my_place, (isMyPlace != 0));
			view.setTag(R.id.tag_place_is_friend_place, (isFriendPlace != 0));
			view.setTag(R.id.tag_place_map_marker_path, mapMarkerPath);
		}
	}
}
