/*
 * Shows a list of IntTriple rows in a RecyclerView. Each row is inflated from item_more with an
 * icon and a label, except the last row, which is a bare white spacer. getItemViewType returns the
 * position itself, so onCreateViewHolder can tell the last position from its view type and build
 * the spacer instead of inflating. onBindViewHolder tags each row with the item's first value and
 * passes that value to OnItemClickListener on a tap.
 */
package com.zenbetix.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.model.IntTriple;

import java.util.LinkedList;

public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.MoreViewHolder> {

    /**
     * Kept as passed in. For each item, first is the id given to the listener, second is the icon
     * resource (or the spacer height for the last item), and third is the label text resource.
     */
    private LinkedList<IntTriple> items;
    private MoreAdapter.OnItemClickListener listener;

    public MoreAdapter(LinkedList<IntTriple> items, MoreAdapter.OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public MoreAdapter.MoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MoreViewHolder holder;

        // The last row is a blank spacer whose height comes from the last item
        if (viewType == getItemCount() - 1) {
            RelativeLayout layout = new RelativeLayout(parent.getContext());
            // The spacer's height is the last item's second value, used here as a pixel height,
            // while other rows use second as an image resource.
            layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items.get(getItemCount() - 1).second));
            layout.setBackgroundResource(R.color.white);
            // The more_row id lets MoreViewHolder find this layout as row, because findViewById
            // matches a view's own id. This layout has no icon or label views, so those fields
            // stay null for the spacer.
            layout.setId(R.id.more_row);
            holder = new MoreAdapter.MoreViewHolder(layout);
        } else {
            holder = new MoreAdapter.MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more, parent, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(MoreAdapter.MoreViewHolder holder, int position) {
        IntTriple item = items.get(position);

        // Items with id 999 have no icon or label
        if (item.first != 999) {
            holder.icon.setImageResource(item.second);
            holder.label.setText(item.third);
        }

        // The id goes on the row's tag so the click handler reads it back from the tapped view
        // rather than from the bound position.
        holder.row.setTag(item.first);
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unboxes the Integer tag set above, so the listener gets the item's first value,
                // not its position.
                listener.onItemClick((int)view.getTag());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is never reused at a different
        // position.
        return position;
    }

    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        ImageView icon;
        TextView label;

        public MoreViewHolder(View view) {
            super(view);
            row = (RelativeLayout) view.findViewById(R.id.more_row);
            icon = (ImageView) view.findViewById(R.id.more_icon);
            label = (TextView) view.findViewById(R.id.more_etiquette);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int id);
    }
}
