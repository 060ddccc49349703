/*
 * Maps each content URI to a SQLite table or view by its last path segment and runs query, insert,
 * update and delete on it through one SQLiteOpenHelper. The parallel arrays tableNames,
 * tableColumns and tableKeys are read together by index when the database is first created, and
 * the view statements run after all the tables. Writes notify the URI they used, and applyBatch
 * wraps the per-operation calls in one transaction.
 */
package com.zenbetix.android;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zenbetix.android.sync.DatabaseSchema;
import com.zenbetix.android.sync.StringPair;

import java.util.ArrayList;

/**
 * The app's local store: one SQLite table per DatabaseSchema class under the short names the
 * callers use, reached as content://com.zenbetix.android.stampoprovider/NAME.
 */
public class StampoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenbetix.android.stampoprovider";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Entry i names the table whose columns are tableColumns[i] and whose unique keys are
     * tableKeys[i]. All three arrays hold 38 entries in the same order, and onCreate indexes the
     * other two with this array's index, so adding or moving a table means changing all three at
     * the same position.
     */
    public static final String[] tableNames = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
            "k", "l", "m", "n", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "aa", "bb",
            "cc", "dd", "ee", "ff", "gg", "hh", "ii", "jj", "ll", "mm", "nn"};

    private static final StringPair[][] tableColumns = {DatabaseSchema.Deals.columns,
            DatabaseSchema.Savepoints.columns, DatabaseSchema.Shops.columns,
            DatabaseSchema.Cities.columns, DatabaseSchema.Categories2.columns,
            DatabaseSchema.Local.columns, DatabaseSchema.Banners.columns,
            DatabaseSchema.Languages.columns, DatabaseSchema.Accounts.columns,
            DatabaseSchema.Counters.columns, DatabaseSchema.Filters.columns,
            DatabaseSchema.Postcodes.columns, DatabaseSchema.Routes.columns,
            DatabaseSchema.Searches.columns, DatabaseSchema.Queries.columns,
            DatabaseSchema.Identifiers.columns, DatabaseSchema.Subscriptions.columns,
            DatabaseSchema.Coupons.columns, DatabaseSchema.Views.columns,
            DatabaseSchema.Ratings.columns, DatabaseSchema.Places.columns,
            DatabaseSchema.Categories.columns, DatabaseSchema.Wallets.columns,
            DatabaseSchema.Histories.columns, DatabaseSchema.Matches.columns,
            DatabaseSchema.Brands.columns, DatabaseSchema.Settings3.columns,
            DatabaseSchema.Categories3.columns, DatabaseSchema.Impression.columns,
            DatabaseSchema.Offers2.columns, DatabaseSchema.Stamps.columns,
            DatabaseSchema.Settings.columns, DatabaseSchema.Routes2.columns,
            DatabaseSchema.Programs.columns, DatabaseSchema.Indexed.columns,
            DatabaseSchema.Offers.columns, DatabaseSchema.Tags.columns,
            DatabaseSchema.Pairs.columns};

    private static final String[][] tableKeys = {DatabaseSchema.Deals.uniqueKeys,
            DatabaseSchema.Savepoints.uniqueKeys, DatabaseSchema.Shops.uniqueKeys,
            DatabaseSchema.Cities.uniqueKeys, DatabaseSchema.Categories2.uniqueKeys,
            DatabaseSchema.Local.uniqueKeys, DatabaseSchema.Banners.uniqueKeys,
            DatabaseSchema.Languages.uniqueKeys, DatabaseSchema.Accounts.uniqueKeys,
            DatabaseSchema.Counters.uniqueKeys, DatabaseSchema.Filters.uniqueKeys,
            DatabaseSchema.Postcodes.uniqueKeys, DatabaseSchema.Routes.uniqueKeys,
            DatabaseSchema.Searches.uniqueKeys, DatabaseSchema.Queries.uniqueKeys,
            DatabaseSchema.Identifiers.uniqueKeys, DatabaseSchema.Subscriptions.uniqueKeys,
            DatabaseSchema.Coupons.uniqueKeys, DatabaseSchema.Views.uniqueKeys,
            DatabaseSchema.Ratings.uniqueKeys, DatabaseSchema.Places.uniqueKeys,
            DatabaseSchema.Categories.uniqueKeys, DatabaseSchema.Wallets.uniqueKeys,
            DatabaseSchema.Histories.uniqueKeys, DatabaseSchema.Matches.uniqueKeys,
            DatabaseSchema.Brands.uniqueKeys, DatabaseSchema.Settings3.uniqueKeys,
            DatabaseSchema.Categories3.uniqueKeys, DatabaseSchema.Impression.uniqueKeys,
            DatabaseSchema.Offers2.uniqueKeys, DatabaseSchema.Stamps.uniqueKeys,
            DatabaseSchema.Settings.uniqueKeys, DatabaseSchema.Routes2.uniqueKeys,
            DatabaseSchema.Programs.uniqueKeys, DatabaseSchema.Indexed.uniqueKeys,
            DatabaseSchema.Offers.uniqueKeys, DatabaseSchema.Tags.uniqueKeys,
            DatabaseSchema.Pairs.uniqueKeys};

    /** Read-only views: the places of added cards and of added deals, and the offers' images. */
    private static final String[] views = {
            "CREATE VIEW my_card_map_marker AS SELECT v.* FROM v JOIN k ON k.b = v.a"
                    + " WHERE k.a IN (SELECT b FROM a WHERE h AND " + DatabaseSchema.Deals.dealsFilter() + ")",
            "CREATE VIEW deal_map_marker AS SELECT v.* FROM v JOIN k ON k.b = v.a"
                    + " WHERE k.a IN (SELECT b FROM a WHERE h AND " + DatabaseSchema.Deals.programsFilter() + ")",
            "CREATE VIEW offer_image AS SELECT * FROM m WHERE a IN (SELECT a FROM q)"};

    /**
     * Set once in onCreate, and every query and write asks it for the database. The first such
     * call opens the file and, if the file is new, runs the inner onCreate, so the tables appear
     * on first access rather than when the provider starts.
     */
    private SQLiteOpenHelper helper;

    public static Uri contentUri(String name) {
        return Uri.withAppendedPath(BASE_URI, name);
    }

    /** Card ids ("a" of table k) linked to a place. */
    public static String selectAByB(long placeId) {
        // The id is written into the text, so the result needs no bind arguments; 42 gives "SELECT
        // a FROM k WHERE b = 42".
        return "SELECT a FROM k WHERE b = " + placeId;
    }

    /** Place ids ("b" of table k) linked to a card. */
    public static String selectBByA(long cardId) {
        return "SELECT b FROM k WHERE a = " + cardId;
    }

    /** Sort order by the distance of a place's "e" (latitude) and "f" (longitude) from a point. */
    public static String distanceExpression(double latitude, double longitude) {
        // A degree of longitude shrinks with the cosine of the latitude, so the longitude term is
        // weighted by cos² to keep both axes comparable; at latitude 60 the cosine is 0.5 and the
        // weight 0.25. The result is a squared distance in degrees, fit for ordering rows but not
        // a length.
        double scale = Math.cos(Math.toRadians(latitude));
        // Coordinates sit in parentheses so negative ones stay valid SQL: longitude -3.7 gives "f
        // - (-3.7)".
        return "((e - (" + latitude + ")) * (e - (" + latitude + ")) + (f - (" + longitude
                + ")) * (f - (" + longitude + ")) * " + scale * scale + ")";
    }

    @Override
    public boolean onCreate() {
        // Database file stampo.db at version 1; the inner onCreate runs only when the file does
        // not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "stampo.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (int i = 0; i < tableNames.length; i++) {
                    db.execSQL(DatabaseSchema.createTableSql(tableNames[i], tableColumns[i], tableKeys[i]));
                }
                // Views run after the loop so the tables they select from already exist.
                for (String view : views) {
                    db.execSQL(view);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The segment goes to SQLite unchecked, so view names such as offer_image work here as
        // well as table names.
        String table = uri.getLastPathSegment();
        Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Views change with the tables under them, so their cursors watch every table.
        c.setNotificationUri(getContext().getContentResolver(), isTable(table) ? uri : BASE_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        // SQLiteDatabase.insert returns -1 on failure; then nothing is notified and the caller
        // gets null instead of a row URI. On success the row id is appended, e.g. .../k/15.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection,
                selectionArgs);
        // Observers are told even when count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection,
                selectionArgs);
        // As in update, observers are notified whatever the count; a null selection deletes every
        // row of the table.
        notifyChange(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch calls this provider's insert, update and delete for each operation, and
        // they get the same database from helper, so all of them run inside this transaction. An
        // exception skips setTransactionSuccessful, and endTransaction then rolls every operation
        // back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }

    private static boolean isTable(String name) {
        // Linear scan of the 38 table names; view names are absent, so query gives their cursors
        // BASE_URI.
        for (String table : tableNames) {
            if (table.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
