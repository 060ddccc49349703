// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: its native library is Android-only, and the app's provider uses android.database.sqlite.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    /** Loads nothing: no SQLCipher database is opened by the app. */
    public static void loadLibs(Context context) {
    }
}
