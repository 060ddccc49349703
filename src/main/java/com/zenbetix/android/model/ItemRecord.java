/*
 * Reconciles the item rows stored for one owner with a JSON array of items. syncItems parses the
 * array into records and loads the stored ones through loadItems. It then queues a DELETE for each
 * stored record missing from the array and an INSERT for each array record not yet stored, and
 * leaves the caller to apply the list. The set differences rely on equals and hashCode, which
 * compare id, owner and name together.
 */
package com.zenbetix.android.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.sync.OperationBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemRecord {
    private int itemId;
    private long ownerId;
    private String itemName;

    /**
     * Operations are only appended to the given list, with deletes before inserts. Example: stored
     * {1 "A", 2 "B"} and JSON {2 "B", 3 "C"} queue DELETE 1 and INSERT 3. A renamed record, such
     * as 2 "B" becoming 2 "B2", is queued as a DELETE of the old one and an INSERT of the new one.
     */
    public static void syncItems(Context context, ArrayList<ContentProviderOperation> operations, JSONArray jsonItems, long ownerId) throws JSONException {
        List<ItemRecord> itemAll = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            ItemRecord itemRecord = new ItemRecord();
            itemRecord.setOwnerId(ownerId);
            // A JSON entry lacking "id" or "name" throws JSONException while parsing, before this
            // call queues any operation.
            itemRecord.setItemId(jsonItems.getJSONObject(i).getInt("id"));
            itemRecord.setItemName(jsonItems.getJSONObject(i).getString("name"));
            itemAll.add(itemRecord);
        }

        List<ItemRecord> itemFromProvider = loadItems(context, ownerId);

        Set<ItemRecord> toDelete = new HashSet<>();
        // A null result from loadItems means the load failed; then nothing is deleted and every
        // JSON item is inserted.
        if (itemFromProvider != null) {
            toDelete = new HashSet<>(itemFromProvider);
        }
        toDelete.removeAll(itemAll);
        for (ItemRecord item : toDelete) {
            OperationBuilder.addItemRecord(operations, item,
                    OperationBuilder.Operation.DELETE);
        }

        Set<ItemRecord> toAdd = new HashSet<>(itemAll);
        if (itemFromProvider != null) {
            toAdd.removeAll(itemFromProvider);
        }
        for (ItemRecord item : toAdd) {
            OperationBuilder.addItemRecord(operations, item, OperationBuilder.Operation.INSERT);
        }
    }

    /**
     * Returns each stored row for the owner in cursor order, or null if the query or any read
     * throws. A null cursor also lands in the catch, so callers must tell null apart from an empty
     * list.
     */
    public static List<ItemRecord> loadItems(Context context, long ownerId) {
        List<ItemRecord> itemRecordList = null;
        Cursor cursor = null;
        try {
            itemRecordList = new ArrayList<>();
            cursor = context.getContentResolver().query(StampoProvider.contentUri("x"),
                    new String[]{"b", "c"},
                    "a=?",
                    new String[]{Long.toString(ownerId)}, null
            );

            // Moving to -1 puts the cursor before the first row, so the loop's first moveToNext
            // lands on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("b"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("c"));
                ItemRecord itemRecord = new ItemRecord();
                itemRecord.setOwnerId(ownerId);
                itemRecord.setItemId(id);
                itemRecord.setItemName(name);
                itemRecordList.add(itemRecord);
            }
        } catch (Exception e) {
            itemRecordList = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return itemRecordList;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemRecord)) return false;
        ItemRecord other = (ItemRecord) o;
        return itemId == other.itemId
                && ownerId == other.ownerId
                && (itemName == null ? other.itemName == null : itemName.equals(other.itemName));
    }

    /**
     * Mixes the same three fields that equals compares, folding the long owner id into an int by
     * xoring its high and low halves.
     */
    @Override
    public int hashCode() {
        int result = itemId;
        result = 31 * result + (int) (ownerId ^ (ownerId >>> 32));
        result = 31 * result + (itemName != null ? itemName.hashCode() : 0);
        return result;
    }
}
