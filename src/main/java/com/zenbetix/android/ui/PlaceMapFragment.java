/*
 * Shows places from a content-provider query as numbered pins on a Google map. When a place id
 * above zero is given, it instead shows only that place as a route target with walking directions.
 * The arguments are read into fields in onCreate, and onCreateView starts the map asynchronously.
 * onMapReady wires the map listeners, positions the camera and starts loader 1, whose
 * onLoadFinished rebuilds the markers and the marker-id to place lookup used by the info window
 * and its click. A shared Handler delays the camera move and times out nearby requests, and the
 * ignoreCameraChange flag, flipped by camera callbacks and reset by marker and my-location clicks,
 * decides when the search-again button appears.
 */
package com.zenbetix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.model.ItemRecord;
import com.zenbetix.android.model.PlaceItem;
import com.zenbetix.android.task.DirectionsTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.OffersRefreshTask;
import com.zenbetix.android.task.ProgramSyncTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.LocationHelper;
import com.zenbetix.android.util.PositionedImageListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
       GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener,
       GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, ErrorCallback {
   /**
    * Action a local broadcast must carry for redrawReceiver to call refresh; the receiver is
    * registered only after a detail screen returns RESULT_OK and is removed in onPause.
    */
   public static final String REDRAW_MARKERS_ACTION = StampoApplication.packageName
           + ".REDRAW_MARKERS";

   /**
    * Above zero, onLoadFinished draws only the row with this id, as a route marker; zero or below
    * draws a pin for every row.
    */
   private long placeId = 0;
   /**
    * Null unless both latitude and longitude were passed; onMapReady moves the camera here only
    * when there is no saved state.
    */
   private LatLng center;
   /**
    * Tabs 1 and 3 read card marker tables and open ProgramDetailActivity on info-window click; any
    * other value uses the distance-ordered query and PlaceDetailActivity.
    */
   private int tabIndex;
   /**
    * Number of 20-row pages whose pins count toward the camera fit, with 0 meaning every row; a
    * saved value replaces the argument.
    */
   private int pageNumber;

   private MapView mapView;
   private GoogleMap map;
   /**
    * Set only in route mode once the target pin is added; while non-null, info-window clicks
    * finish the activity and the delayed camera move centers on it.
    */
   private Marker routeMarker = null;
   /**
    * Created in onCreate and recreated in onActivityResult if missing; every pending callback is
    * dropped in onDestroy.
    */
   private Handler handler;
   private boolean loading = false;
   /**
    * Cleared only before the reload that follows a detail-screen result, so that redraw keeps the
    * user's camera; onLoadFinished sets it back to true after each drawing pass.
    */
   private boolean shouldAnimate = true;
   private Button searchAgainButton;
   /**
    * Non-null blocks further nearby requests until cancelNearbyTask or onError3 clears it, so at
    * most one runs at a time.
    */
   private OffersRefreshTask nearbyTask;
   /**
    * Collects the positions that count toward the camera fit; rebuilt on every drawing pass.
    */
   private LatLngBounds.Builder boundsBuilder;
   /**
    * Number of positions put into boundsBuilder; 0 or 1 makes the delayed camera move zoom on the
    * user instead of fitting bounds.
    */
   private int addedMarkerCount;
   /**
    * Keyed by Marker.getId(). Entries for image pins are added from image-loader callbacks, so
    * they can appear after onLoadFinished returns. onMarkerClick and onInfoWindowClick read this
    * map to find the PlaceItem.
    */
   private Map<String, PlaceItem> placeByMarkerId;
   private Bitmap markerBitmap = null;
   private BitmapDescriptor markerIcon = null;
   /**
    * Single inflated pin template shared by every fallback pin: its image and number are set and
    * it is drawn to a bitmap immediately, before the next pin changes it.
    */
   private View markerView;
   private ImageView markerImage;
   private TextView storeNumberText;
   /**
    * One info-window view shared by all markers; onMarkerClick refills its holder before the map
    * shows it.
    */
   private View windowView;
   /**
    * False means the next camera change was caused by the code, so it hides the search-again
    * button and flips the flag to true; while true, every camera change shows the button.
    */
   private boolean ignoreCameraChange;

   /**
    * Used for the place-list map: all five values are read back in onCreate, and the coordinates
    * become center.
    */
   public static PlaceMapFragment newInstance(long placeId, double latitude, double longitude,
                                              int pageNumber, int tabIndex) {
       PlaceMapFragment fragment = new PlaceMapFragment();
       final Bundle bundle = new Bundle();
       bundle.putLong("place_id", placeId);
       bundle.putDouble("latitude", latitude);// 위도
       bundle.putDouble("longitude", longitude);// 경도
       bundle.putInt("page_number", pageNumber);
       bundle.putInt("tab_index", tabIndex);
       fragment.setArguments(bundle);
       return fragment;
   }

   /**
    * Route to one place: only the place id is packed, so onCreate leaves center null.
    */
   public static PlaceMapFragment newInstance(long placeId) {
       PlaceMapFragment fragment = new PlaceMapFragment();
       final Bundle bundle = new Bundle();
       bundle.putLong("place_id", placeId);
       fragment.setArguments(bundle);
       return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       final Bundle bundle = getArguments();
       if (bundle != null) {
           // Missing keys fall back to 0, so a fragment built without a place id draws every row.
           placeId = bundle.getLong("place_id", 0);
           if (bundle.containsKey("latitude") && bundle.containsKey("longitude")) {
               center = new LatLng(bundle.getDouble("latitude"), bundle
                       .getDouble("longitude"));
           } else {
               center = null;
           }
           pageNumber = bundle.getInt("page_number", 0);
           tabIndex = bundle.getInt("tab_index", 0);
       }

       // Created on the main thread in onCreate, so the delayed camera moves and timeouts posted
       // to it run on that thread.
       handler = new Handler();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
       final View view = inflater.inflate(R.layout.fragment_map, container, false);

       // If Google Play services is not usable, only the error dialog is shown: mapView, the
       // button and the marker views stay null, the lifecycle methods skip the map, and no markers
       // are drawn.
       final int playServices = GooglePlayServicesUtil
               .isGooglePlayServicesAvailable(this.getActivity().getBaseContext());
       if (playServices != ConnectionResult.SUCCESS) {
           showPlayServicesError(playServices);
       } else {
           mapView = (MapView) view.findViewById(R.id.map_container);
           // MapView needs the host lifecycle forwarded by hand; this call is paired with the
           // onResume, onPause, onLowMemory and onDestroy forwarding below.
           mapView.onCreate(savedInstanceState);

           MapsInitializer.initialize(getActivity());
           // The map arrives later on the main thread; until then map is null, and the methods
           // that check it do nothing.
           mapView.getMapAsync(new OnMapReadyCallback() {
               @Override
               public void onMapReady(GoogleMap googleMap) {
                   map = googleMap;
                   if (map != null) {
                       map.getUiSettings().setMyLocationButtonEnabled(true);
                       map.getUiSettings().setMapToolbarEnabled(false);
                       map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) PlaceMapFragment.this);
                       map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) PlaceMapFragment.this);
                       map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) PlaceMapFragment.this);
                       map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) PlaceMapFragment.this);
                       map.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) PlaceMapFragment.this);

                       // Runs before the camera code below, so its move to the last location can
                       // then be replaced by a saved position or by center.
                       updateMyLocation();

                       final int permissionLocation = ContextCompat.checkSelfPermission(
                               PlaceMapFragment.this.getContext(),
                               Manifest.permission.ACCESS_COARSE_LOCATION);
                       if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                           if (AppUtil.isPlayServicesAvailable(getActivity().getBaseContext())) {
                               // A saved camera position takes priority over the center argument,
                               // and the saved page number replaces the one from the arguments.
                               // The loader only starts when coarse location is granted and
                               // AppUtil.isPlayServicesAvailable holds, so otherwise no markers are loaded.
                               if (savedInstanceState != null) {
                                   CameraPosition position = savedInstanceState
                                           .getParcelable("camera_position");
                                   map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                                   pageNumber = savedInstanceState.getInt(
                                           "page_number", 0);
                               } else if (center != null) {
                                   map.moveCamera(CameraUpdateFactory.newLatLng(center));
                               }
                               // Id 1 is the only loader id that onCreateLoader and onLoadFinished
                               // handle.
                               getLoaderManager().initLoader(1, null,
                                       PlaceMapFragment.this);
                           }
                       }
                   }
               }
           });
           searchAgainButton = (Button) view.findViewById(R.id.map_search_again);
           searchAgainButton.setOnClickListener(this);

           // The container is used only for layout params and the view is not attached, so
           // viewToBitmap can measure and draw it offscreen.
           markerView = inflater.inflate(R.layout.map_marker, container, false);
           markerImage = (ImageView) markerView.findViewById(R.id.img_marker);
           storeNumberText = (TextView) markerView.findViewById(R.id.store_num);

           windowView = createInfoWindow();//마커 클릭 시 나오는 윈도우 뷰

           // Added last, this transparent layer sits above the map at full size in the fragment's
           // view hierarchy.
           final FrameLayout layout = new FrameLayout(getActivity());
           layout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
           ((ViewGroup) view).addView(layout, new ViewGroup.LayoutParams(
                   ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.MATCH_PARENT));
       }
       return view;
   }

   /**
    * With both fine and coarse permission granted, the my-location layer is enabled and the user
    * may be asked to turn location on. If either is missing, the camera jumps to LocationHelper's
    * last location at zoom 16 instead.
    */
   public void updateMyLocation() {
       if (map != null) {
           final int permissionFineLocation = ActivityCompat.checkSelfPermission(getContext(),
                   Manifest.permission.ACCESS_FINE_LOCATION);
           final int permissionCoarseLocation = ActivityCompat.checkSelfPermission(getContext(),
                   Manifest.permission.ACCESS_COARSE_LOCATION);

           if (permissionFineLocation == PackageManager.PERMISSION_GRANTED
                   && permissionCoarseLocation == PackageManager.PERMISSION_GRANTED) {
               map.setMyLocationEnabled(true);
               showLocationSettingsDialog();
           } else {
               final Location location = LocationHelper.getLastLocation(getContext());
               final LatLng latLng = new LatLng(location.getLatitude(),
                       location.getLongitude());
               map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
           }
       }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // The camera and page are saved only while attached and AppUtil.isPlayServicesAvailable holds;
       // onMapReady reads both back.
       if (isAdded() && map != null && AppUtil.isPlayServicesAvailable(getActivity().getBaseContext())) {
           CameraPosition position = map.getCameraPosition();
           outState.putParcelable("camera_position", position);
           outState.putInt("page_number", pageNumber);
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
       // LocalBroadcastManager returns quietly when asked to unregister a receiver it never
       // registered, so this is harmless before any detail-screen result.
       if (isAdded()) {
           LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(redrawReceiver);
       }
       if (mapView != null) {
           mapView.onPause();
       }
       super.onPause();
   }

   @Override
   public void onDestroy() {
       if (handler != null) {
           // Passing null removes every pending callback, including the delayed camera move and
           // the one-minute timeout, so none of them run after destruction.
           handler.removeCallbacksAndMessages(null);
       }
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

   /**
    * Returns null for any id other than 1, or when the fragment is detached.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
       Loader<Cursor> loader = null;
       String selection = null;
       String tableName;

       switch (id) {
           case 1: {
               // Tabs 1 and 3 read marker tables with no ordering. Every other tab queries table
               // "v" with the expression from StampoProvider.distanceExpression around the current
               // position.
               if (this.tabIndex == 1) {//내 카드
                   tableName = "my_card_map_marker";
               } else if (this.tabIndex == 3) {
                   tableName = "deal_map_marker";
               } else {
                   StampoApplication app = StampoApplication.getInstance(getActivity());
                   LatLng latlng = AppUtil.getCurrentLatLng(getActivity(),
                           app.getSessionInfo());
                   selection = StampoProvider.distanceExpression(latlng.latitude,
                           latlng.longitude);
                   tableName = "v";
               }

               if (isAdded()) {
                   // The fifth CursorLoader argument is the sort order, so the string held in
                   // selection orders the rows rather than filtering them. Row order later sets
                   // each pin's number.
                   loader = new CursorLoader(getActivity(), StampoProvider.contentUri(tableName),
                           new String[]{"a", "b", "e", "f", "d", "n", "m", "o", "p", "b", "s"},
                           null, null, selection);
               }
           }
           break;

           default:
               break;
       }

       return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
       if (isAdded()) {
           switch (loader.getId()) {
               case 1: {
                   Cursor count = null;
                   try {
                       // For tabs 1 and 3 the loaded rows are compared with this count (type 1 for
                       // tab 1, otherwise 2); the count cursor is closed in the finally block on
                       // every path.
                       count = StampoQueries.countMatching(getActivity(),
                               tabIndex == 1 ? 1 : 2);
                       count.moveToFirst();

                       // Draws unless a card tab has rows and a non-zero count that differ. For
                       // example, tab 1 with 5 loaded rows and a count of 7 skips drawing and
                       // starts ProgramSyncTask. Counts of 7 and 7, or any count on the nearby
                       // tab, redraw the map.
                       if (!((tabIndex == 1 || tabIndex == 3) && data.getCount() > 0
                               && count.getInt(0) > 0 &&
                               data.getCount() != count.getInt(0))) {

                           // clear previous markers
                           if(placeByMarkerId != null){
                               placeByMarkerId.clear();
                           }
                           // Removes every marker, line and info window left from the previous
                           // pass before new pins go on.
                           map.clear();

                           // add new markers
                           placeByMarkerId = new HashMap<String, PlaceItem>();
                           StampoApplication app = StampoApplication.getInstance(getActivity());
                           LatLng latlng = AppUtil.getCurrentLatLng(getActivity(),
                                   app.getSessionInfo());

                           //화면에 마커를 출력하기 위해 범위를 정하는 빌더 (boundsBuilder)
                           boundsBuilder = new LatLngBounds.Builder();
                           addedMarkerCount = 0;

                           //화면에 표시되는 pin
                           data.moveToPosition(-1);
                           // The cursor is rewound to before the first row just above, since the
                           // loader may hand back a cursor already moved by an earlier pass; the
                           // loop then visits each row once.
                           while (data.moveToNext()) {
                               long id = data.getLong(data
                                       .getColumnIndexOrThrow("a"));
                               long cardId = data.getLong(data
                                       .getColumnIndexOrThrow("b"));
                               String cardName = data.getString(data
                                       .getColumnIndexOrThrow("b"));
                               double latitude = data.getDouble(data
                                       .getColumnIndexOrThrow("e"));
                               double longitude = data.getDouble(data
                                       .getColumnIndexOrThrow("f"));
                               String friends = data.getString(data
                                       .getColumnIndexOrThrow("n"));
                               String icon = data.getString(data
                                       .getColumnIndexOrThrow("d"));
                               String markerImageUrl = data
                                       .getString(data
                                               .getColumnIndexOrThrow("s"));
                               String storeNum = data.getString(data.getColumnIndexOrThrow("m"));

                               // Stays empty when no current position is known.
                               String distance = "";
                               if (latlng != null) {
                                   distance = DatabaseSchema.Places
                                           .distanceLabel(data, latlng.latitude,
                                                   latlng.longitude);
                               }
                               // Joins the names of the first two items and cuts the trailing
                               // separator. Items Latte, Mocha and Tea give "Latte   |   Mocha", a
                               // single item gives just "Latte", and no items leave the summary
                               // empty.
                               StringBuilder menuSummary = new StringBuilder();
                               if (isAdded()) {
                                   List<ItemRecord> itemRecords = ItemRecord
                                           .loadItems(getActivity(), id);
                                   if (itemRecords != null
                                           && itemRecords.size() > 0) {
                                       for (int i = 0; i < itemRecords.size()
                                               && i < 2; i++) {
                                           ItemRecord m = itemRecords.get(i);
                                           menuSummary.append(m.getItemName());
                                           menuSummary.append("   |   ");
                                       }
                                       // 7 is the length of the "   |   " separator appended after
                                       // the last name.
                                       menuSummary.setLength(menuSummary
                                               .length()
                                               - 7);
                                   }
                               }

                               // Left empty when the friends string parses to no entries, which
                               // makes onMarkerClick hide the friends line.
                               String usersStr = "";
                               String friendsFormat = getResources().getString(R.string.friends_like_this_store);
                               if (AppUtil.parseStringList(friends).size() > 0) {
                                   usersStr = String.format(friendsFormat, AppUtil.parseStringList(friends).size());
                               }

                               //리스트에 추가할 place item
                               final PlaceItem item = new PlaceItem(id, cardId, cardName, storeNum, distance,
                                       menuSummary.toString(), icon, usersStr);

                               //클릭을 하지 않았을 때
                               if (placeId <= 0) {
                                   // List mode gives a pin to each row. A row with an image URL
                                   // gets its marker only when the asynchronous load ends, whether
                                   // it succeeds, fails or is cancelled. On the map, those pins
                                   // can therefore appear out of row order.
                                   if (markerImageUrl != null && !markerImageUrl.isEmpty()) {
                                       DisplayImageOptions options =
                                               new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                                                .displayer(new FadeInBitmapDisplayer(500)).build();
                                       // The listener is given the 1-based row number because the
                                       // cursor has moved on by the time the callback runs; row 0
                                       // shows as 01 and row 122 as 123.
                                       ImageLoader.getInstance().loadImage("https://images.example/" + markerImageUrl, options,
                                               new PositionedImageListener(data.getPosition() + 1) {
                                           @Override
                                           public void onLoadingStarted(String imageUri, View view) {
                                           }

                                           @Override
                                           public void onLoadingFailed(String imageUri, View view,
                                                                       FailReason failReason) {
                                               //핀 이미지 세팅
                                               markerImage.setImageResource(R.drawable.ic_map_marker_other);

                                               //사라진 배너 이미지 자리에 storenumber를 씀
                                               storeNumberText.setText(String.format("%02d", position));

                                               //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                               markerBitmap = viewToBitmap(getActivity(), markerView);
                                               // viewToBitmap returns null when the fragment is not
                                               // resumed; the pin is then skipped and never enters
                                               // placeByMarkerId.
                                               if (markerBitmap != null) {
                                                   markerIcon = BitmapDescriptorFactory
                                                           .fromBitmap(markerBitmap);
                                                   //addMaker => 실제 맵에 핀을 추가
                                                   final Marker marker = map
                                                           .addMarker(new MarkerOptions()
                                                           .position(new LatLng(latitude,
                                                           longitude))
                                                           .title(cardName)
                                                           .snippet(storeNum)
                                                           .icon(markerIcon));//marker icon
                                                   markerBitmap.recycle();
                                                   placeByMarkerId.put(marker.getId(), item);
                                               }
                                           }

                                           @Override
                                           public void onLoadingComplete(String imageUri,
                                                                         View view, Bitmap loadedImage) {
                                               //로드한 이미지에 번호를 더함
                                               Bitmap nonCircleDrawable = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                                               Canvas canvas = new Canvas(nonCircleDrawable);
                                               Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                               myPaint.setColor(Color.parseColor("#ffffff"));
                                               myPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                               myPaint.setTextAlign(Paint.Align.CENTER);
                                               myPaint.setTextSize(17f);
                                               // The two-digit number is centered horizontally with
                                               // its baseline at four fifths of the height; on a
                                               // 100 by 120 image it lands at x 50, y 96. The
                                               // result is then scaled to 35 by 40 dp, so the 17px
                                               // text grows or shrinks with the image.
                                               canvas.drawText(String.format("%02d", position), nonCircleDrawable.getWidth() / 2, nonCircleDrawable.getHeight() * 4 / 5, myPaint);

                                               //이미지 크기 조절
                                               nonCircleDrawable = Bitmap.createScaledBitmap(nonCircleDrawable, AppUtil.dpToPxDefault(35f), AppUtil.dpToPxDefault(40f), true);

                                               markerIcon = BitmapDescriptorFactory.fromBitmap(nonCircleDrawable);
                                               final Marker marker = map.addMarker(new MarkerOptions()
                                                       .position(new LatLng(latitude, longitude))
                                                       .title(cardName)
                                                       .snippet(storeNum)
                                                       .icon(markerIcon));
                                               nonCircleDrawable.recycle();
                                               placeByMarkerId.put(marker.getId(), item);
                                           }

                                           @Override
                                           public void onLoadingCancelled(String imageUri, View view) {
                                               //핀 이미지 세팅
                                               markerImage.setImageResource(R.drawable.ic_map_marker_other);
                                               //사라진 배너 이미지 자리에 storenumber를 씀
                                               storeNumberText.setText(String.format("%02d", position));

                                               //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                               markerBitmap = viewToBitmap(getActivity(), markerView);
                                               if (markerBitmap != null) {
                                                   markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                                   //addMaker => 실제 맵에 핀을 추가
                                                   final Marker marker = map.addMarker(new MarkerOptions()
                                                           .position(new LatLng(latitude, longitude))
                                                           .title(cardName)
                                                           .snippet(storeNum)
                                                           .icon(markerIcon));
                                                   markerBitmap.recycle();
                                                   placeByMarkerId.put(marker.getId(), item);
                                               }
                                           }
                                       });
                                   } else {
                                       //핀 이미지 세팅
                                       markerImage.setImageResource(R.drawable.ic_map_marker_other);
                                       //사라진 배너 이미지 자리에 storenumber를 씀
                                       storeNumberText.setText(String.format("%02d", data.getPosition() + 1));

                                       //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                       markerBitmap = viewToBitmap(getActivity(), markerView);
                                       // Rows without an image URL get the fallback pin at once,
                                       // numbered by cursor position plus one, since there is
                                       // nothing to wait for.
                                       if (markerBitmap != null) {
                                           markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                           //addMaker => 실제 맵에 핀을 추가
                                           final Marker marker = map.addMarker(new MarkerOptions()
                                                   .position(new LatLng(latitude, longitude))
                                                   .title(cardName)
                                                   .snippet(storeNum)
                                                   .icon(markerIcon));
                                           markerBitmap.recycle();
                                           placeByMarkerId.put(marker.getId(), item);
                                       }
                                   }

                                   // Only rows on pages up to pageNumber count toward the camera
                                   // fit. With pageNumber 2, rows 0 to 39 are included and later
                                   // rows are drawn but not fitted. pageNumber 0 includes every
                                   // row, and a negative value includes none.
                                   if (pageNumber > 0 && data.getPosition() < (pageNumber * 20)) {
                                       boundsBuilder.include(new LatLng(latitude, longitude));
                                       addedMarkerCount++;
                                   } else if (pageNumber == 0) {//2페이지 전까지 보여질 핀마커
                                       boundsBuilder.include(new LatLng(latitude, longitude));
                                       addedMarkerCount++;
                                   }

                               }
                               //클릭했을 때
                               else if (placeId > 0) {
                                   // Route mode: rows other than placeId draw nothing.
                                   if (id == placeId) {
                                       final LatLng latLng = new LatLng(latitude, longitude);
                                       // The directions task gets the user's current position read
                                       // above, this place's position, the "walking" mode and the
                                       // map.
                                       new DirectionsTask(latlng, latLng,
                                               "walking", map).execute();

                                       if (markerImageUrl != null && !markerImageUrl.isEmpty()) {
                                           DisplayImageOptions options =
                                                   new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                                                    .displayer(new FadeInBitmapDisplayer(500)).build();
                                           ImageLoader.getInstance().loadImage("https://images.example/" + markerImageUrl, options,
                                                   new PositionedImageListener(data.getPosition() + 1) {
                                               @Override
                                               public void onLoadingStarted(String imageUri, View view) {
                                               }

                                               @Override
                                               public void onLoadingFailed(String imageUri, View view,
                                                                           FailReason failReason) {
                                                   //핀 이미지 세팅
                                                   markerImage.setImageResource(R.drawable.ic_map_route_marker_other);
                                                   //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                                   markerBitmap = viewToBitmap(getActivity(), markerView);
                                                   // Route pins use the route drawable; storeNumberText
                                                   // is not set here and keeps whatever an earlier pin
                                                   // left in it.
                                                   if (markerBitmap != null) {
                                                       markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                                       //addMaker => 실제 맵에 핀을 추가
                                                       routeMarker = map
                                                               .addMarker(new MarkerOptions()
                                                               .position(new LatLng(latitude, longitude))
                                                               .title(cardName)
                                                               .snippet(storeNum)
                                                               .icon(markerIcon));
                                                       markerBitmap.recycle();
                                                       // Called only after the marker exists, so
                                                       // applyRouteMarker can register it and lock the map
                                                       // controls.
                                                       applyRouteMarker(item);
                                                   }
                                               }

                                               @Override
                                               public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                   //로드한 이미지에 번호를 더함
                                                   Bitmap nonCircleDrawable = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                                                   Canvas canvas = new Canvas(nonCircleDrawable);
                                                   Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                                   myPaint.setColor(Color.parseColor("#ffffff"));
                                                   myPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                                   myPaint.setTextAlign(Paint.Align.CENTER);
                                                   myPaint.setTextSize(17f);
                                                   canvas.drawText(String.format("%02d", position), nonCircleDrawable.getWidth() / 2, nonCircleDrawable.getHeight() * 4 / 5, myPaint);

                                                   //이미지 크기 조절
                                                   nonCircleDrawable = Bitmap.createScaledBitmap(nonCircleDrawable, AppUtil.dpToPxDefault(35f), AppUtil.dpToPxDefault(40f), true);

                                                   markerIcon = BitmapDescriptorFactory.fromBitmap(nonCircleDrawable);
                                                   routeMarker = map.addMarker(new MarkerOptions()
                                                           .position(new LatLng(latitude, longitude))
                                                           .title(cardName)
                                                           .snippet(storeNum)
                                                           .icon(markerIcon));
                                                   applyRouteMarker(item);
                                               }

                                               @Override
                                               public void onLoadingCancelled(String imageUri, View view) {
                                                   //핀 이미지 세팅
                                                   markerImage.setImageResource(R.drawable.ic_map_route_marker_other);
                                                   //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                                   markerBitmap = viewToBitmap(getActivity(), markerView);
                                                   if (markerBitmap != null) {
                                                       markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                                       //addMaker => 실제 맵에 핀을 추가
                                                       routeMarker = map.addMarker(new MarkerOptions()
                                                               .position(new LatLng(latitude, longitude))
                                                               .title(cardName)
                                                               .snippet(storeNum)
                                                               .icon(markerIcon));
                                                       markerBitmap.recycle();
                                                       applyRouteMarker(item);
                                                   }
                                               }
                                           });
                                       } else {
                                           //핀 이미지 세팅
                                           markerImage.setImageResource(R.drawable.ic_map_route_marker_other);
                                           //위에서 정의한 markerview 정의한 view를 bitmap으로 변환(마커)
                                           markerBitmap = viewToBitmap(getActivity(), markerView);
                                           if (markerBitmap != null) {
                                               markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                               //addMaker => 실제 맵에 핀을 추가
                                               routeMarker = map.addMarker(new MarkerOptions()
                                                       .position(new LatLng(latitude, longitude))
                                                       .title(cardName)
                                                       .snippet(storeNum)
                                                       .icon(markerIcon));
                                               markerBitmap.recycle();
                                           }
                                       }
                                       // Runs right after the branch above for every route row.
                                       // While an image is still loading, routeMarker can still be
                                       // null here and the call does nothing, so the image
                                       // callbacks call it again.
                                       applyRouteMarker(item);
                                   }
                               }
                           }

                           // The 1.5 second delay gives the pins time to be added before the
                           // camera moves; with shouldAnimate false the camera stays where the
                           // user left it.
                           if (shouldAnimate) {
                               handler.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       // Priority: first the route target, then the user's own
                                       // position when 0 or 1 pins were fitted, then the bounds of
                                       // all fitted pins.
                                       if (routeMarker != null) {
                                           map.moveCamera(CameraUpdateFactory.newLatLng(routeMarker.getPosition()));
                                       } else if (addedMarkerCount <= 1) {
                                           if (isAdded()) {
                                               StampoApplication app = StampoApplication
                                                       .getInstance(getActivity());
                                               LatLng latlng = AppUtil.getCurrentLatLng(
                                                       getActivity(),
                                                       app.getSessionInfo());
                                               // Centers first, then animates only the zoom to 15
                                               // over two seconds; CameraMoveListener resets
                                               // ignoreCameraChange when the animation ends.
                                               map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                                               map.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000,
                                                       new CameraMoveListener());
                                           }
                                       } else {
                                           try {
                                               // Fits all counted pins with 100 pixels of padding
                                               // over one second. newLatLngBounds with padding
                                               // throws if the map has not been laid out yet; that
                                               // exception is swallowed and the camera stays put.
                                               map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100), 1000, new CameraMoveListener());
                                           }catch (Exception r) {}
                                       }
                                   }
                               }, 1500);
                           }
                           // Re-armed even when no animation ran, so only the single reload after
                           // a detail-screen result skips the camera move.
                           shouldAnimate = true;
                       } else {
                           // This fragment is passed to the sync task as its ErrorCallback.
                           new ProgramSyncTask(getActivity(), 1,
                                   0, this)
                                   .executeOnExecutor(
                                           AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                   } finally {
                       if (count != null) {
                           count.close();
                       }
                   }
               }
               break;
           }
       }
   }

   /**
    * Id 1 is the only loader here; losing its data removes every marker from the map.
    */
   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
       switch (loader.getId()) {
           case 1:
               map.clear();
               break;
           default:
               break;
       }
   }

   /**
    * Returning the same view for every marker works because onMarkerClick fills it in just before
    * the info window is shown.
    */
   @Override
   public View getInfoContents(Marker marker) {//마커를 클릭했을 때 나타나는
       return windowView;
   }

   /**
    * Null keeps the default info-window frame and makes the map ask getInfoContents for the
    * inside.
    */
   @Override
   public View getInfoWindow(Marker marker) {
       return null;
   }

   /**
    * In route mode any info-window tap closes the host activity. In list mode it opens a detail
    * screen with request code 1, and onActivityResult handles its RESULT_OK. Markers missing from
    * placeByMarkerId are ignored.
    */
   @Override
   public void onInfoWindowClick(Marker marker) {
       if (routeMarker != null) {
           if (isAdded()) {
               // return to parent activity
               getActivity().finish();
           }
       } else {
           final String markerId = marker.getId();
           if (isAdded() && (placeByMarkerId != null)
                   && placeByMarkerId.containsKey(markerId)) {
               final PlaceItem place = placeByMarkerId.get(markerId);

               // Card tabs open the detail screen by card id, the others by place id.
               if (tabIndex == 1 || tabIndex == 3) {
                   final Intent intent = new Intent(getActivity(),
                           ProgramDetailActivity.class);
                   intent.putExtra("card_id",
                           place.cardId);
                   startActivityForResult(intent, 1);
               } else {
                   final Intent intent = new Intent(getActivity(),
                           PlaceDetailActivity.class);
                   intent.putExtra("id", place.id);
                   startActivityForResult(intent, 1);
               }
           }
       }
   }

   /**
    * Request code 1 is used by both the detail screens and the location settings screen; only
    * RESULT_OK redraws.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
           case 1:
               if (resultCode == Activity.RESULT_OK) {
                   if (isAdded()) {
                       // Registered here rather than in onResume, so the redraw broadcast is heard
                       // only after a detail screen returned OK, and only until the next onPause.
                       LocalBroadcastManager.getInstance(getActivity()).registerReceiver(redrawReceiver,
                               new IntentFilter(REDRAW_MARKERS_ACTION));

                       if (handler == null) {
                           handler = new Handler();
                       }

                       if (map != null) {
                           map.clear();
                           // Keeps the user's camera during this reload; onLoadFinished turns the
                           // flag back on afterwards.
                           shouldAnimate = false;
                           getLoaderManager().restartLoader(1, null,
                                   this);
                       }
                   }
               }
               break;

           default:
               break;
       }
   }

   /**
    * Request code 10 goes to Play services' error dialog, which uses it if it starts a resolution
    * activity.
    */
   private void showPlayServicesError(int errorCode) {
       if (isAdded()) {
           final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                   errorCode, getActivity(), 10);
           dialog.show();
       }
   }

   /**
    * Shown only when AppUtil.isLocationEnabled reports location off. The positive button opens the
    * system location settings with request code 1, and the negative one only dismisses.
    */
   private void showLocationSettingsDialog() {
       if (isAdded()) {
           if (!AppUtil.isLocationEnabled(getActivity(), false)) {
               new AlertDialog.Builder(getActivity(), R.style.Theme_Stampo_Dialog)
                       .setTitle(R.string.location_settings_title)
                       .setMessage(R.string.location_instructions)
                       .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               Intent i = new Intent(
                                       Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                               startActivityForResult(i, 1);
                           }
                       }).setNegativeButton(R.string.location_skip, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                   }
               }).show();
           }
       }
   }

   /**
    * Does nothing until routeMarker exists. Once it does, the target becomes clickable through
    * placeByMarkerId, and the my-location button, zoom controls and camera listener are removed.
    * The search-again button therefore never appears in route mode.
    */
   private void applyRouteMarker(PlaceItem item) {
       if (routeMarker != null) {
           placeByMarkerId.put(routeMarker.getId(), item);
           map.getUiSettings().setMyLocationButtonEnabled(false);
           map.getUiSettings().setZoomControlsEnabled(false);
           map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
       }
   }

   /**
    * Stored as the info-window view's tag, so onMarkerClick reaches the text and image views
    * without looking them up again.
    */
   private static class PlaceViewHolder {
       public ImageView icon;
       public TextView cardText;
       public TextView nameText;
       public TextView friendsText;
       public TextView distanceText;
       public TextView categoriesText;
   }

   /**
    * Inflated with a null parent because the map draws the view itself; layout params from the XML
    * root are therefore not applied.
    */
   private View createInfoWindow() {
       final View view = LayoutInflater.from(getActivity()).inflate(
               R.layout.window_place, null);
       final PlaceViewHolder holder = new PlaceViewHolder();
       holder.icon = (ImageView) view.findViewById(R.id.place_icon);
       holder.cardText = (TextView) view.findViewById(R.id.place_card);
       holder.nameText = (TextView) view.findViewById(R.id.place_name);
       holder.friendsText = (TextView) view.findViewById(R.id.place_friends);
       holder.distanceText = (TextView) view.findViewById(R.id.place_distance);
       holder.categoriesText = (TextView) view.findViewById(R.id.place_categories);
       view.setTag(holder);
       return view;
   }

   /**
    * Skipped while the fragment is not visible or loading is set; the request is centered on the
    * current position.
    */
   public void refresh() {
       if (this.isVisible() && !loading) {
           loadNearbyPlaces((LatLng) null);
       }
   }

   /**
    * Ignored while a previous request is still held in nearbyTask; a null center falls back to
    * AppUtil.getCurrentLatLng.
    */
   private void loadNearbyPlaces(LatLng center) {
       if (isAdded() && nearbyTask == null) {
           if (center != null) {
               nearbyTask = new OffersRefreshTask(getActivity(),
                       center.latitude,
                       center.longitude, 0, this);
           } else {
               StampoApplication app = StampoApplication.getInstance(getActivity());
               LatLng latlng = AppUtil.getCurrentLatLng(getActivity(),
                       app.getSessionInfo());
               nearbyTask = new OffersRefreshTask(getActivity(),
                       latlng.latitude,
                       latlng.longitude, 0, this);
           }

           // Runs on the shared thread pool; each request also queues its own one-minute cancel on
           // the handler.
           nearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

           // give up on the request after one minute
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   cancelNearbyTask();
               }
           }, 60000);
       }
   }

   /**
    * cancel(false) lets a running background step finish but makes AsyncTask call onCancelled
    * instead of onPostExecute; clearing the field lets the next request start.
    */
   public void cancelNearbyTask() {
       if (nearbyTask != null) {
           nearbyTask.cancel(false);
           nearbyTask = null;
       }
   }

   /**
    * Ignores the broadcast while detached or when StampoServer has no session; otherwise refresh
    * runs, and it does nothing while the fragment is not visible.
    */
   private final BroadcastReceiver redrawReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           if (isAdded()) {
               final String action = intent.getAction();
               if (REDRAW_MARKERS_ACTION.equals(action)) {
                   if (!StampoServer.getInstance().hasSession()) {
                       return;
                   }

                   refresh();
               }
           }
       }
   };

   /**
    * Returns null unless the fragment is resumed and both arguments are non-null; the context must
    * be an Activity because of the cast below.
    */
   private Bitmap viewToBitmap(Context context, View view) {
       if (!isResumed() || context == null || view == null) {
           return null;
       }

       DisplayMetrics metrics = new DisplayMetrics();
       ((Activity) context).getWindowManager().getDefaultDisplay()
               .getMetrics(metrics);

       view.setLayoutParams(new ViewGroup.LayoutParams(
               ViewGroup.LayoutParams.WRAP_CONTENT,
               ViewGroup.LayoutParams.WRAP_CONTENT));
       // The raw screen pixel counts are passed as measure specs; with no mode bits set, Android
       // reads them as UNSPECIFIED, so the bitmap created below takes the view's own measured
       // content size rather than the screen size.
       view.measure(metrics.widthPixels, metrics.heightPixels);
       view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
       view.buildDrawingCache();

       // Bitmap for pin map marker
       final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
               view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
       final Canvas canvas = new Canvas(bitmap);
       view.draw(canvas);

       return bitmap;
   }

   @Override
   public void onError3(int errorCode) {
       // Clearing nearbyTask lets the next refresh start a new request; then loader 1 is run again
       // after map.clear().
       nearbyTask = null;
       if (map != null && isAdded()) {
           map.clear();
           getLoaderManager().restartLoader(1, null, this);
       }
   }

   /**
    * Does nothing, so nearbyTask stays set until the one-minute timeout or onError3 clears it.
    */
   @Override
   public void onFailure(Exception e) {
   }

   /**
    * The search is centered on where the camera now points, not on the user's position.
    */
   @Override
   public void onClick(View view) {
       switch (view.getId()) {
           case R.id.map_search_again:
               // Passes true to the host activity; the my-location button passes false.
               if (isAdded() && getActivity() instanceof StampoMapActivity) {
                   ((StampoMapActivity) getActivity()).setRefreshPlaceList(true);
               }
               searchAgainButton.setVisibility(View.GONE);
               loadNearbyPlaces(map.getCameraPosition().target);
               break;
           default:
               break;
       }
   }

   /**
    * After a move made by the code ends, the flag is false, so the first change hides the button
    * and sets the flag. The next change, such as a user pan, shows the button.
    */
   @Override
   public void onCameraChange(CameraPosition cameraPosition) {
       if (ignoreCameraChange) {
           searchAgainButton.setVisibility(View.VISIBLE);
       } else {
           searchAgainButton.setVisibility(View.GONE);
           ignoreCameraChange = true;
       }
   }

   /**
    * Passed to each animateCamera call in the delayed camera move, where its callbacks update
    * ignoreCameraChange.
    */
   private class CameraMoveListener implements GoogleMap.CancelableCallback {

       @Override
       public void onFinish() {
           // Treats the finished animation as code-driven, so the camera change that follows hides
           // the button instead of showing it.
           ignoreCameraChange = false;
       }

       @Override
       public void onCancel() {
           // After an interrupted animation, the flag turns true two seconds later; from then on
           // every camera change shows the button.
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   ignoreCameraChange = true;
               }
           }, 2000);

       }

   }

   /**
    * Returns false so the map keeps its default behavior of centering on the pin and showing the
    * info window. The flag reset keeps that centering from showing the search-again button.
    */
   @Override
   public boolean onMarkerClick(final Marker marker) {
       ignoreCameraChange = false;
       searchAgainButton.setVisibility(View.GONE);

       final PlaceItem placeStart = placeByMarkerId.get(marker.getId());
       if (placeStart != null) {
           final PlaceViewHolder holder = (PlaceViewHolder) windowView.getTag();
           if (TextUtils.isEmpty(placeStart.friendsText)) {
               holder.friendsText.setVisibility(View.GONE);
           } else {
               holder.friendsText.setVisibility(View.VISIBLE);
               holder.friendsText.setText(placeStart.friendsText);
           }

           holder.nameText.setText(placeStart.cardName);
           holder.cardText.setText(placeStart.storeNumber);
           holder.distanceText.setText(placeStart.distance);
           holder.categoriesText.setText(placeStart.menuSummary);
           // Clears the previous marker's icon before the new one loads into the shared view.
           holder.icon.setImageDrawable(null);

           final String imageUrl = "https://images.example/" + placeStart.icon;
           ImageLoader.getInstance().displayImage(imageUrl,
                   holder.icon,
                   new SimpleImageLoadingListener() {
                       @Override
                       public void onLoadingComplete(String imageUri, View view,
                                                     Bitmap loadedImage) {
                           // The map draws an info window as a snapshot, so it is shown again to
                           // pick up the icon once it arrives, but only if it is still open.
                           if (marker.isInfoWindowShown()) {
                               marker.showInfoWindow();
                           }
                       }
                   });
       }

       return false;
   }

   /**
    * Returns false so the map still moves to the user's position. Markers are cleared, and refresh
    * requests places around the current position if the fragment is visible.
    */
   @Override
   public boolean onMyLocationButtonClick() {

       if (isAdded()) {
           map.clear();

           if (isAdded() && getActivity() instanceof StampoMapActivity) {
               ((StampoMapActivity) getActivity()).setRefreshPlaceList(false);
           }
           ignoreCameraChange = false;
           searchAgainButton.setVisibility(View.GONE);

           // The "click_my_location_button" label is passed to AppUtil.restartLocationService with
           // the activity before the refresh.
           AppUtil.restartLocationService(getActivity(), "click_my_location_button");

           AppUtil.vibrate(getActivity(), 10);
           refresh();
       }
       return false;
   }
}
