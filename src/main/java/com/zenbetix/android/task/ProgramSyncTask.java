/*
 * Refreshes the locally cached programs for one section type from a single server page, queuing
 * every change into one batch of provider operations that is applied at the end. doInBackground
 * maps the section type to program types and queues a delete of the rows tagged with that section
 * type. It adds one section row per returned section and collects all programs. On the first page
 * it queues a scoped delete of stale programs, then queues per-program child deletes, survey syncs
 * and card loads. onPostExecute reports the program count or the error to the callback.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramSyncTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = ProgramSyncTask.class.getSimpleName();
    /**
     * Only 1, 3 and 4 lead to a sync; any other value ends the task with a count of 0 and nothing
     * written.
     */
    private final int sectionType;
    /**
     * Number of programs on the fetched page, read by onPostExecute; set to 0 when there is
     * nothing to write or the task was cancelled.
     */
    private int resultCount = 0;
    private final WeakReference<Context> contextRef;
    /**
     * Paging offset passed to the server; 0 marks a refresh that also prunes cached programs.
     */
    private final int offset;
    private final ErrorCallback callback;

    public ProgramSyncTask(Context context, int sectionType, int offset, ErrorCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.sectionType = sectionType;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            int[] types = null;
            StampoServer server = StampoServer.getInstance(contextRef.get());
            switch (sectionType) {
                case 1:
                    types = DatabaseSchema.Deals.dealTypes;
                    break;
                case 4:
                    types = new int[]{5};
                    break;
                case 3:
                    types = new int[]{4};
                    break;
            }
            if (types == null) {
                resultCount = 0;
                return null;
            }
            ContentResolver resolver = contextRef.get().getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // first delete all already populated cache
            operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("p"))
                    .withSelection("c=?", new String[]{String.valueOf(sectionType)}).build());
            // Requests one page with page size 20, starting at offset, for the chosen types.
            JSONArray sections = server.getPrograms(types, offset, 20);
            // Returning before applyBatch drops every queued operation, including the delete
            // above, so the cache is left as it was.
            if (sections == null) {
                resultCount = 0;
                return null;
            }
            JSONArray programList = new JSONArray();
            // Section ids are positions counted from 1 in this reply, so the first section gets 1;
            // each program is tagged with its section's id before it is flattened into
            // programList.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                OperationBuilder.addSection(operations, i + 1, section.getString("section_name"), sectionType);
                JSONArray programs = section.getJSONArray("programs");
                for (int j = 0; j < programs.length(); j++) {
                    JSONObject program = programs.getJSONObject(j);
                    program.put("section_id", i + 1);
                    programList.put(program);
                }
            }
            if (programList == null || programList.length() == 0) {
                resultCount = 0;
                return null;
            }
            StringBuilder ignoredTypes = new StringBuilder();
            // Only the first page (offset 0) clears the cached programs for this section's scope;
            // later pages add to them. This delete is queued in the batch.
            if (offset == 0) { // refresh
                // collect the ids that must survive the cleanup
                Cursor cursor = null;
                try {
                    cursor = resolver.query(StampoProvider.contentUri("q"),
                            new String[]{"a"}, null, null, null);
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        ignoredTypes.append(cursor.getInt(cursor.getColumnIndexOrThrow("a")) + ",");
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // delete all cached programs
                String where = null;
                if (ignoredTypes.length() > 0) {
                    // Example: values 7 and 9 build "7,9,", which is trimmed to "7,9", so where
                    // becomes " AND b NOT IN (7,9)".
                    ignoredTypes.setLength(ignoredTypes.length() - 1);
                    where = " AND b NOT IN (" + ignoredTypes + ")";
                }
                // scope is set for every type that reaches this point, since any other section
                // type has already returned above.
                String scope = null;
                switch (sectionType) {
                    case 1:
                        scope = DatabaseSchema.Deals.dealsFilter();
                        break;
                    case 3:
                        scope = DatabaseSchema.Deals.typeFourFilter();
                        break;
                    case 4:
                        scope = DatabaseSchema.Deals.typeFiveFilter();
                        break;
                }
                // This page's programs are kept: loadCard below finds them stored and queues
                // updates, which a row deleted in the same batch would not take.
                StringBuilder marks = new StringBuilder();
                // For three programs this yields marks "?,?,?" and the three ids as bound
                // arguments, so rows whose b matches one of them are spared.
                String[] pageIds = new String[programList.length()];
                for (int i = 0; i < pageIds.length; i++) {
                    pageIds[i] = String.valueOf(programList.getJSONObject(i).getLong("id"));
                    marks.append(i > 0 ? ",?" : "?");
                }
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("a"))
                        .withSelection((where != null ? scope + where : scope)
                                + " AND b NOT IN (" + marks + ")", pageIds).build());
            }
            resultCount = programList.length();
            // Walks programList from last to first, so the last program's operations come first in
            // the batch.
            for (int i = resultCount - 1; i >= 0; i--) {
                JSONObject program = programList.getJSONObject(i);
                if (program.has("survey")) {
                    // Each program with a survey costs one synchronous server call here, before
                    // the batch is applied.
                    JSONObject surveyJson = server.getSurvey(program.getJSONObject("survey").getInt("id"));
                    StampoQueries.syncSurvey(contextRef.get(), operations, program.getLong("id"), surveyJson);
                }
                // This program's rows in f, c, d, k and m are queued for deletion before loadCard
                // queues the program's own operations.
                String[] idTmp = new String[]{String.valueOf(program.getLong("id"))};
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("f"))
                        .withSelection("a=?", idTmp).build());
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("c"))
                        .withSelection("a=?", idTmp).build());
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("d"))
                        .withSelection("a=?", idTmp).build());
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("k"))
                        .withSelection("a=?", idTmp).build());
                // ignoredTypes is filled only when offset is 0, so on later pages this delete has
                // no extra NOT IN clause.
                operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("m"))
                        .withSelection("a=?" + (ignoredTypes.length() > 0 ? " AND a NOT IN (" + ignoredTypes + ")" : ""),
                                idTmp).build());
                OperationBuilder.loadCard(contextRef.get(), operations, programList.getJSONObject(i));
            }
            // A cancel during the network calls discards the whole batch.
            if (isCancelled()) {
                resultCount = 0;
                return null;
            }
            // When the context has been collected the batch is dropped, but resultCount keeps the
            // page size.
            if (contextRef.get() == null) {
                return null;
            }
            resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
        } catch (StampoServer.ServerException | RemoteException | JSONException | OperationApplicationException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null) {
            if (callback != null) {
                callback.onFailure(e);
            }
            // error toast is only shown at logging level 3
            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            if (e instanceof StampoServer.ServerException) {
                StampoServer.ServerException ex = (StampoServer.ServerException) e;
                // Integer division picks out 4xx codes: 404 / 100 is 4, while 500 / 100 is 5 and
                // shows no toast.
                if (ex.getCode() / 100 == 4) {
                    Toast.makeText(contextRef.get(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (callback != null) {
                // Success hands the page's program count to onError3; a section type without a
                // sync reports 0.
                callback.onError3(resultCount);
            }
        }
    }
}
