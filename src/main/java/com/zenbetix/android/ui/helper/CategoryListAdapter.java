/*
 * Backs an ExpandableListView of two-level categories held in a JSON array, where each group row
 * is a category and each child row is one of its "subs", and every row uses the same inflated
 * layout with an indicator, a label and a checkbox. Checked state lives in one SparseBooleanArray
 * keyed by id, and a second array marks parents whose subs are only partly checked. Click
 * listeners set up in the two view methods update both arrays and call notifyDataSetChanged so the
 * rows are redrawn. setCategories loads the initial state from "selected" flags in the JSON.
 * getSelectedIds reads the result back and also writes it to a content provider and a settings
 * flag.
 */
package com.zenbetix.android.ui.helper;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListAdapter extends BaseExpandableListAdapter {

    /**
     * Must be an Activity, because both view methods cast it to inflate rows; it also supplies
     * resources, the content resolver and settings.
     */
    private Context       context;
    /**
     * Array of category objects, each with an int "id", a "name" and an optional "subs" array of
     * objects with their own "id" and "name"; group and child positions index straight into it.
     */
    private JSONArray     categories;
    /**
     * Holds only true entries, because unchecking deletes the key. Category and sub ids share this
     * one key space, so a sub id equal to a category id would read as the same checkbox.
     */
    private SparseBooleanArray selectedIds;
    /**
     * Ids of categories whose subs are some but not all checked; group rows use it to pick the
     * partial checkbox drawable.
     */
    private SparseBooleanArray partialIds;

    /**
     * Label colour, and group indicator tint, for checked rows; the next constant is used for
     * unchecked ones.
     */
    private static final int selectedColor = Color.parseColor("#6ADBD7");
    private static final int unselectedColor = Color.parseColor("#787878");

    public CategoryListAdapter(Context context, JSONArray categories) {
        super();

        this.context = context;
        this.categories = categories;

        selectedIds = new SparseBooleanArray();
        partialIds = new SparseBooleanArray();
    }

    /**
     * Groups and children are identified only by position, and the views read their data from the
     * JSON directly.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.view_category_list, parent, false);
        }

        // The view may be recycled from a group view, so reset its background.
        convertView.setBackgroundColor(Color.WHITE);

        // Child rows keep the indicator slot but hide it, so with weights 2 and 9 the label is
        // pushed right and the child is indented under its group.
        ImageView indicator = (ImageView) convertView.findViewById(R.id.category_group_indicator);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        param.weight = 2;
        indicator.setLayoutParams(param);
        indicator.setVisibility(View.INVISIBLE);

        try {
            JSONObject category = categories.getJSONObject(groupPosition);
            JSONObject sub = null;
            // Without "subs", sub stays null and the following getInt throws; the outer catch then
            // returns the row unfilled.
            if (category.has("subs"))
                sub = category.getJSONArray("subs").getJSONObject(childPosition);

            int id = sub.getInt("id");
            String name = sub.getString("name");

            final TextView text = (TextView) convertView.findViewById(R.id.category_text);
            text.setText((name != null ? name : ""));
            text.setTextColor((selectedIds.get(id, false) ? selectedColor : unselectedColor));
            LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) text.getLayoutParams();
            textParam.weight = 9;
            text.setLayoutParams(textParam);

            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.category_checkbox);
            checkbox.setChecked(selectedIds.get(id, false));
            // The listener outlives this call, so the id and the parent object it needs are
            // captured in finals.
            final int finalId = id;
            final JSONObject finalCategory = category;
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v;
                    // Unchecking deletes the key instead of storing false, which keeps selectedIds
                    // true-only for getSelectedIds.
                    if (checkbox.isChecked())
                        selectedIds.put(finalId, true);
                    else
                        selectedIds.delete(finalId);

                    text.setTextColor((selectedIds.get(finalId, false) ? selectedColor
                            : unselectedColor));

                    try {
                        JSONArray subs = null;
                        boolean checkAll = true;
                        boolean checkNone = true;
                        int bigId = finalCategory.getInt("id");
                        subs = finalCategory.getJSONArray("subs");
                        // Each loop stops at the first sub that settles its flag. With subs 11 and
                        // 12 and only 11 checked, the first loop clears checkAll at 12 and the
                        // second clears checkNone at 11, so the parent becomes partial.
                        for (int i = 0; i < subs.length() && checkAll; i++) {
                            int id = subs.getJSONObject(i).getInt("id");
                            if (!selectedIds.get(id, false))
                                checkAll = false;
                        }
                        for (int i = 0; i < subs.length() && checkNone; i++) {
                            int id = subs.getJSONObject(i).getInt("id");
                            if (selectedIds.get(id, false))
                                checkNone = false;
                        }

                        // The parent is checked only when every sub is. In every other case,
                        // partial included, it is deleted from selectedIds and only partialIds
                        // carries the partial look. Both branches call notifyDataSetChanged so the
                        // group row redraws with the new state.
                        if (null != subs) {
                            // if only some sub-categories are selected, mark the parent category as partial
                            if (!checkAll && !checkNone)
                                partialIds.append(bigId, true);
                            else
                                partialIds.delete(bigId);

                            /// if all sub-categories are selected, check the parent category
                            if (checkAll) {
                                selectedIds.put(bigId, true);
                                /// notify parent view to update
                                CategoryListAdapter.this.notifyDataSetChanged();
                            } else if (!checkAll || checkNone) {
                                selectedIds.delete(bigId);
                                /// notify parent view to update
                                CategoryListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (Exception e) {
        }

        return convertView;
    }

    /**
     * Returns 0 when the category has no "subs" or the position is out of range (the exception is
     * printed); getGroupView relies on this to treat a group as empty.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            JSONObject category = categories.getJSONObject(groupPosition);
            if (category.has("subs"))
                return category.getJSONArray("subs").length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return categories.length();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.view_category_list, parent, false);
        }

        // The view may be recycled from a child view, so reset its background.
        convertView.setBackgroundColor(context.getResources().getColor(R.color.tiffany_blue));
        // An alpha of 50 out of 255 turns the colour into a faint tint behind the group row.
        convertView.getBackground().setAlpha(50);

        final ImageView indicator = (ImageView) convertView.findViewById(R.id.category_group_indicator);

        // A category without subs is drawn like a child row, with no indicator and an opaque white
        // background.
        if (getChildrenCount(groupPosition) == 0) {
            // empty group, set to invisible
            indicator.setVisibility(View.INVISIBLE);
            convertView.setBackgroundColor(Color.WHITE);
            // The background drawable may still carry the alpha of 50 set above, so it is raised
            // back to 255.
            convertView.getBackground().setAlpha(255);
        } else {
            indicator.setVisibility(View.VISIBLE);
            indicator
                    .setImageResource(isExpanded ? R.drawable.ic_group_view_expanded : R.drawable.ic_group_view_collapsed);
            // The indicator and the label both toggle expansion using isExpanded as captured in
            // this bind; parent must be the ExpandableListView for the casts to work.
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded)
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    else
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                }
            });
        }

        try {
            final JSONObject category = categories.getJSONObject(groupPosition);

            final int id = category.getInt("id");
            String name = category.getString("name");
            final TextView text = (TextView) convertView.findViewById(R.id.category_text);
            text.setText((name != null ? name : ""));
            text.setTextColor((selectedIds.get(id, false) ? selectedColor : unselectedColor));
            // The indicator tint follows the checked state, just like the label colour.
            indicator.setColorFilter(selectedIds.get(id, false) ? selectedColor : unselectedColor);
            text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isExpanded)
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    else
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                }
            });

            // if only some sub-categories are selected, mark the category as partial
            if (category.has("subs")) {
                // Recomputed on every group bind, so partialIds follows changes made through child
                // checkboxes and setCategories. An empty subs array leaves both flags true, so
                // that category is never partial.
                JSONArray subs = null;
                boolean checkAll = true;
                boolean checkNone = true;
                subs = category.getJSONArray("subs");
                for (int i = 0; i < subs.length() && checkAll; i++) {
                    int subId = subs.getJSONObject(i).getInt("id");
                    if (!selectedIds.get(subId, false))
                        checkAll = false;
                }
                for (int i = 0; i < subs.length() && checkNone; i++) {
                    int subId = subs.getJSONObject(i).getInt("id");
                    if (selectedIds.get(subId, false))
                        checkNone = false;
                }
                if (!checkAll && !checkNone)
                    partialIds.append(id, true);
                else
                    partialIds.delete(id);
            }

            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.category_checkbox);
            checkbox.setChecked(selectedIds.get(id, false));
            // setChecked above still reflects selectedIds; partial state only swaps the button
            // drawable.
            if (partialIds.get(id, false))
                checkbox.setButtonDrawable(R.drawable.checkbox_partial_checked);
            else
                checkbox.setButtonDrawable(R.drawable.checkbox_category);

            // toggling the category applies its selected state to all subcategories
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v;
                    if (checkbox.isChecked())
                        selectedIds.put(id, true);
                    else
                        selectedIds.delete(id);
                    // A click resolves the partial state: the normal drawable is restored and the
                    // new choice is pushed to every sub.
                    checkbox.setButtonDrawable(R.drawable.checkbox_category);
                    text.setTextColor((selectedIds.get(id, false) ? selectedColor : unselectedColor));

                    try {
                        if (category.has("subs")) {
                            JSONArray subs = category.getJSONArray("subs");
                            for (int i = 0; i < subs.length(); i++) {
                                JSONObject sub = subs.getJSONObject(i);
                                // Reads the clicked checkbox on each pass, so all subs take the
                                // parent's new state. The rebind after notifyDataSetChanged then
                                // finds all or none checked and clears the partial mark.
                                if (checkbox.isChecked())
                                    selectedIds.put(sub.getInt("id"), true);
                                else
                                    selectedIds.delete(sub.getInt("id"));
                            }
                            /// notify parent view to update
                            CategoryListAdapter.this.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                    }
                }
            });

        } catch (Exception e) {
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the data but adds to selectedIds without clearing it, so ids checked earlier stay
     * checked. Each "selected" flag is removed from the JSON as it is read, so a second call with
     * the same objects adds nothing new.
     */
    public void setCategories(JSONArray categories) {
        this.categories = categories;

        for (int i = 0; i < this.categories.length(); i++) {
            try {
                JSONObject category = this.categories.getJSONObject(i);
                Integer id = category.getInt("id");
                // remove returns the stored value, or null when the key is absent; a present value
                // must be a Boolean for this cast.
                Boolean checked = (Boolean) category.remove("selected");
                if (null != checked && checked)
                    selectedIds.put(id, true);

                if (category.has("subs")) {
                    JSONArray subs = category.getJSONArray("subs");
                    for (int j = 0; j < subs.length(); j++) {
                        JSONObject sub = subs.getJSONObject(j);
                        id = sub.getInt("id");
                        checked = (Boolean) sub.remove("selected");
                        if (null != checked && checked)
                            selectedIds.put(id, true);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Also persists the selection through saveSelectionToProvider on every call. Returns the
     * checked ids in ascending key order, but empty when nothing is left unchecked. With ids 1, 2,
     * 3 all checked the result is empty; with 1 and 3 checked it is [1, 3]; with none checked it
     * is also empty.
     */
    public List<Integer> getSelectedIds() {
        // get selected categories first
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.valueAt(i))
                selected.add(selectedIds.keyAt(i));
        }

        // collect the ids of all categories and subcategories
        List<Integer> allIds = new ArrayList<Integer>();
        try {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                allIds.add(category.getInt("id"));
                if (category.has("subs")) {
                    JSONArray subs = category.getJSONArray("subs");
                    for (int j = 0; j < subs.length(); j++) {
                        JSONObject sub = subs.getJSONObject(j);
                        allIds.add(sub.getInt("id"));
                    }
                }
            }
        } catch (JSONException e) {
        }

        saveSelectionToProvider(allIds, selected);
        Set<Integer> unselected = new HashSet<Integer>(allIds);
        unselected.removeAll(selected);

        // an empty list means everything is selected
        return (unselected.size() == 0 ? new ArrayList<Integer>() : selected);
    }

    /**
     * Writes a "selected" column for every known id in one batch against the "w" content URI. It
     * also stores a settings flag that is true only when the selection is partial.
     */
    private void saveSelectionToProvider(List<Integer> allIds, List<Integer> selected) {
        // see if unselected exist
        Set<Integer> unselected = new HashSet<Integer>(allIds);
        unselected.removeAll(selected);

        // Example: all ids {1, 2, 3} and selected {2} give unselected {1, 3}, so the filter is
        // enabled. An empty selection, or everything selected, disables it.
        if (unselected.size() > 0 && selected.size() > 0)
            SettingsStore.putValue(context, "category_filter_enabled", String
                    .valueOf(true));
        else
            SettingsStore.putValue(context, "category_filter_enabled", String
                    .valueOf(false));

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (Integer id : selected) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(StampoProvider.contentUri("w"))
                    .withValue("selected", true)
                    .withSelection("id=?", new String[]{Long.toString(id)}).build();
            ops.add(operation);
        }
        // Unchecked ids get false while anything is checked, but true when nothing is. An empty
        // selection is therefore stored as everything selected, matching the empty list
        // getSelectedIds returns.
        for (Integer id : unselected) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(StampoProvider.contentUri("w"))
                    .withValue("selected", !(selected.size() > 0))
                    .withSelection("id=?", new String[]{Long.toString(id)}).build();
            ops.add(operation);
        }

        try {
            // All updates go in a single applyBatch call. RemoteException and
            // OperationApplicationException are swallowed, so a failed write does not change what
            // getSelectedIds returns.
            resolver.applyBatch("com.zenbetix.android.stampoprovider", ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }
}
