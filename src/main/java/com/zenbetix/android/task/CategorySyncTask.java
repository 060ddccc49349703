/*
 * Fetches the category tree from StampoServer on a background thread and turns it into a flat list
 * in which each entry carries a parent_id. It then reconciles that list with the categories stored
 * behind the provider, deleting local rows that have no equal remote one and inserting remote ones
 * that have no equal local one, all in a single batch. An unmodified copy of the server tree is
 * kept in categoryTree. On the main thread, the callback receives that copy after a successful
 * sync, or a tree rebuilt from the database by buildTreeFromDb after any returned exception.
 * flattenTree reports through the flatCategories and flattenFailed fields rather than through a
 * return value.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Category;
import com.zenbetix.android.sync.OperationBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySyncTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = com.zenbetix.android.task.CategorySyncTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;
    private final CategoriesCallback callback;
    private JSONArray categoryTree;

    public CategorySyncTask(Context context, CategoriesCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The weak reference is cleared once the context has been collected; returning null then
        // skips the sync and leaves categoryTree null, so the callback later receives null.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        JSONArray categories;
        try {
            categories = StampoServer.getInstance(context).getCategories();
            if (categories == null) {
                return null;
            }

            // create copy for tree
            this.categoryTree = new JSONArray(categories.toString());

            // create flat category array
            flatCategories = new JSONArray();
            // flattenTree changes the objects it walks, removing "subs" and adding "parent_id", so
            // the tree copy has to be parsed from the text before this call. Top-level entries get
            // -1 as their parent.
            flattenTree(-1, categories);
            // Any JSONException during flattening only sets this flag, so it is turned into a
            // returned exception here, which sends notifyResult to the database fallback.
            if (flattenFailed) {
                return new JSONException("malformed category data");
            }

            ContentResolver resolver = context.getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            List<Category> localCategories = queryCategories(resolver);

            Gson gson = new Gson();
            java.lang.reflect.Type categoryListType = new TypeToken<List<Category>>() { }.getType();
            // Each flattened object, now holding parent_id in place of subs, is deserialized into
            // a Category.
            List<Category> remoteCategories = gson.fromJson(flatCategories.toString(), categoryListType);

            // Both set differences rely on Category.equals and hashCode. For example, local
            // {1,2,3} and remote {2,3,4} queue a delete for 1 and an insert for 4.
            Set<Category> categoriesToRemove = new HashSet<>(localCategories);
            categoriesToRemove.removeAll(remoteCategories);
            for (Category category : categoriesToRemove) {
                OperationBuilder.addCategory(operations, category, OperationBuilder.Operation.DELETE);
            }

            Set<Category> categoriesToAdd = new HashSet<>(remoteCategories);
            categoriesToAdd.removeAll(localCategories);

            for (Category category : categoriesToAdd) {
                OperationBuilder.addCategory(operations, category, OperationBuilder.Operation.INSERT);
            }

            // Every queued delete and insert is applied in one call, and the list is empty when
            // the two sides already match. Exceptions are returned rather than thrown, so
            // onPostExecute still receives them on the main thread.
            resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
        } catch (StampoServer.ServerException | RemoteException | OperationApplicationException | JSONException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }

    protected void notifyResult(Exception e) {
        // use server tree if success
        if (callback != null) {
            if (e == null) {
                callback.onResult(categoryTree);
            } else {
                // buildTreeFromDb replaces categoryTree, so even when the server copy was made
                // before a later step failed, the callback gets the tree read from the database.
                buildTreeFromDb();
                callback.onResult(categoryTree);
            }
        }
    }

    public interface CategoriesCallback {
        void onResult(JSONArray result);
    }

    /**
     * Output of flattenTree: flatCategories is recreated before each flattening, and flattenFailed
     * starts false and is only ever set to true by flattenTree.
     */
    private JSONArray flatCategories;
    private boolean flattenFailed;

    // create a flat array, passing each parent id down through recursion
    private void flattenTree(int parentId, JSONArray tree) {
        // Children are appended before their parent, depth first. For example, [{id:1,
        // subs:[{id:2}]}] called with -1 gives [{id:2, parent_id:1}, {id:1, parent_id:-1}]. A
        // JSONException raised in a nested call is caught by that call, so only the rest of that
        // level is skipped, but the shared flag still fails the sync.
        try {
            for (int i = 0; i < tree.length(); i++) {
                JSONObject obj = tree.getJSONObject(i);
                if (obj.has("subs")) {
                    // process subs and remove key
                    JSONArray subs = (JSONArray)obj.remove("subs");
                    flattenTree(obj.getInt("id"), subs);
                }
                obj.put("parent_id", parentId);
                flatCategories.put(obj);
            }
        } catch (JSONException e) {
            // stop flattening on malformed data
            flattenFailed = true;
        }
    }

    /**
     * Reads every row behind contentUri("w") into Category objects for the set comparison, and the
     * cursor is closed in finally even when reading throws.
     */
    private List<Category> queryCategories(ContentResolver resolver) {
        Cursor cursor = null;
        List<Category> categories = new ArrayList<>();
        try {
            cursor = resolver.query(StampoProvider.contentUri("w"),
                    new String[]{"id", "parent_id", "name", "selected"}, null, null, null);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int parentId = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // selected is stored as an integer, and any value above zero counts as true.
                boolean selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) > 0;

                categories.add(new Category(id, parentId, name, selected));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * Fallback: read from database instead and construct the json tree from it.
     */

    private void buildTreeFromDb() {
        Cursor cursor = null;

        try {
            categoryTree = new JSONArray();
            ContentResolver resolver = contextRef.get().getContentResolver();
            // Rows are sorted by id and then by parent_id.
            cursor = resolver.query(StampoProvider.contentUri("w"),
                    new String[] {"id", "parent_id", "name", "selected"}, null, null,
                    "id, parent_id");

            // Placing the cursor before the first row lets the moveToNext loop start at row zero.
            cursor.moveToPosition(-1);
            List<JSONObject> rows = new ArrayList<>();
            List<Integer> rowParents = new ArrayList<>();
            Map<Integer, JSONObject> rowsById = new HashMap<>();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int parentId = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                boolean selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) > 0;

                JSONObject obj = new JSONObject();
                obj.put("id", id);
                obj.put("name", name);
                obj.put("selected", selected);
                rows.add(obj);
                rowParents.add(parentId);
                // The same JSONObject instance is stored in both rows and rowsById, so adding a
                // child to an object taken from the map also changes the object that appears in
                // the tree.
                rowsById.put(id, obj);
            }
            // attach after all rows are read, so a parent is found whatever its id
            for (int i = 0; i < rows.size(); i++) {
                int parentId = rowParents.get(i);
                // Top-level rows go straight into categoryTree, since addUnderParent simply
                // appends when the parent id is -1.
                if (parentId == -1) {
                    addUnderParent(parentId, categoryTree, rows.get(i));
                    continue;
                }
                JSONObject parent = rowsById.get(parentId);
                // A row whose parent_id matches no row that was read is left out of the tree.
                if (parent == null) {
                    continue;
                }
                JSONArray subs = parent.optJSONArray("subs");
                if (subs == null) {
                    subs = new JSONArray();
                    parent.put("subs", subs);
                }
                // For example, a row with id 5 and parent 9 that is read before row 9 is still
                // attached, because attaching starts only after every row has been read.
                subs.put(rows.get(i));
            }
        } catch (Exception e) {
            // keep the tree built so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends object to array when parentId is -1; otherwise it searches depth first for the entry
     * with that id and appends object to its subs, creating the array if needed. Within this class
     * it is only called with -1.
     */
    private void addUnderParent(int parentId, JSONArray array, JSONObject object) {
        boolean found = false;
        try {
            if (parentId == -1) {
                array.put(object);
            } else {
                for (int i = 0; i < array.length() && !found; i++) {
                    JSONObject tmp = array.getJSONObject(i);
                    if (tmp.getInt("id") == parentId) {
                        found = true;
                        // isNull is true both when "subs" is missing and when it is JSON null, and
                        // in either case a new array is created.
                        if (tmp.isNull("subs")) {
                            JSONArray newSubs = new JSONArray();
                            newSubs.put(object);
                            tmp.put("subs", newSubs);
                        } else {
                            JSONArray subs = tmp.getJSONArray("subs");
                            subs.put(object);
                        }
                    }

                    // recurse over subs
                    if (!found && !tmp.isNull("subs")) {
                        JSONArray subs = tmp.getJSONArray("subs");
                        addUnderParent(parentId, subs, object);
                    }
                }
            }
        } catch (Exception e) {
            // skip the entry on malformed data
        }
    }
}
