/*
 * Builds a small card for one place from its locally stored row and makes the card clickable
 * through the host activity. The place id travels in the arguments. onCreateView queries the
 * provider for the matching row and, if one exists, fills in the name and a distance measured from
 * the current location. The card gets a fixed id and the place id as a tag, so one click handler
 * in the activity can recognise it and find the place.
 */
package com.zenbetix.android.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.util.AppUtil;

/**
 * The one place of a program, shown inside the program's detail from the stored place row: its
 * name and distance. A tap goes to the activity's card_place click, which opens the place.
 */
public class PlaceDetailFragment extends Fragment {

    public static PlaceDetailFragment newInstance(final long placeId) {
        final PlaceDetailFragment fragment = new PlaceDetailFragment();
        final Bundle args = new Bundle();
        args.putLong("place_id", placeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final long placeId = getArguments().getLong("place_id");
        final View view = inflater.inflate(R.layout.summary_place, container, false);
        // Selects the row whose column a equals placeId; the projection order matters, since
        // column 0 becomes the name and distanceLabel reads the same cursor.
        final Cursor cursor = getActivity().getContentResolver().query(StampoProvider.contentUri("v"),
                new String[] { "b", "e", "f" }, "a = ?", new String[] { Long.toString(placeId) }, null);
        try {
            // With no matching row the layout keeps its default texts, but the card is still
            // returned and clickable.
            if (cursor.moveToFirst()) {
                final LatLng current = AppUtil.getCurrentLatLng(getActivity(),
                        StampoApplication.getInstance(getActivity()).getSessionInfo());
                ((TextView) view.findViewById(R.id.summary_place_name)).setText(cursor.getString(0));
                ((TextView) view.findViewById(R.id.summary_place_distance)).setText(
                        DatabaseSchema.Places.distanceLabel(cursor, current.latitude, current.longitude));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading or the location
            // lookup throws.
            cursor.close();
        }
        view.setId(R.id.card_place);
        view.setTag(R.id.tag_place_id, placeId);
        // The host activity must implement View.OnClickListener, or this cast throws.
        view.setOnClickListener((View.OnClickListener) getActivity());
        return view;
    }
}
