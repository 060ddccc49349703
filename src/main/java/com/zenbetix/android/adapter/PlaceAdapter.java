/*
 * Lists support places by name in a RecyclerView and reports a tapped place's name and id to
 * OnPlaceClickListener. setPlaces replaces the adapter's own list and refreshes the view. The
 * adapter itself is the click listener for every row and finds the tapped place again from the
 * position stored in the row's tag.
 */
package com.zenbetix.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.model.IdName;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> implements View.OnClickListener {

    private static final String TAG = PlaceAdapter.class.getSimpleName();
    private List<IdName> places;
    private OnPlaceClickListener listener;

    public PlaceAdapter(OnPlaceClickListener listener) {
        this.listener = listener;
        // Starts empty, so getItemCount is 0 until setPlaces gets a non-empty list.
        places = new ArrayList<>();
    }

    public void setPlaces(List<IdName> places) {
        // A null or empty list is ignored and the current places stay shown. Otherwise the
        // elements are copied into this adapter's list, so later changes to the caller's list are
        // not seen.
        if (places != null && places.size() > 0) {
            this.places.clear();
            this.places.addAll(places);
            notifyDataSetChanged();
        }
    }

    @Override
    public PlaceAdapter.PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceAdapter.PlaceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_support_place, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaceAdapter.PlaceViewHolder holder, int position) {
        if (places != null && places.size() > 0) {
            IdName place = places.get(position);

            holder.placeName.setText(place.name);
            holder.placeName.setTag(place.id);

            // Stores the adapter position on the layout so onClick can look the place up again.
            holder.placeLayout.setTag(position);
            holder.placeLayout.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return places != null && places.size() > 0 ? places.size() : 0;
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        // Guards against a stale tag: if a row was bound at position 5 and the list is then
        // replaced with 3 places, a tap on that row is dropped.
        if (position < places.size()) {
            IdName place = places.get(position);
            listener.onPlaceClick(place.name, place.id);
        }
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout placeLayout;
        TextView placeName;

        public PlaceViewHolder(View view) {
            super(view);
            placeLayout = (RelativeLayout) view.findViewById(R.id.support_place_layout);
            placeName = (TextView) view.findViewById(R.id.place_name);

        }
    }

    public interface OnPlaceClickListener {
        void onPlaceClick(String placeName, int placeId);
    }
}
