/*
 * Defines the column layout and the unique key of each table in a local SQLite database as static
 * arrays on nested classes that extend DatabaseSchema, which gives them the inherited
 * BaseColumns._ID ("_id") column. createTableSql takes one table's columns and uniqueKeys arrays
 * and builds the matching CREATE TABLE statement, adding a replace-on-conflict UNIQUE clause. Two
 * tables carry cursor helpers. Places turns a row's "e"/"f" coordinates into a distance label.
 * Deals builds SQL WHERE fragments on columns "j" and "s" and picks a status string from the start
 * time in "r" and the end time in "s". Apart from the shared DecimalFormat in Places, the classes
 * hold only constants.
 */
package com.zenbetix.android.sync;

import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zenbetix.android.R;
import com.zenbetix.android.util.AppUtil;

import java.text.DecimalFormat;

/**
 * Table definitions of the local SQLite database.
 * Each nested class lists the columns of one table and the columns that form its unique key.
 */
public class DatabaseSchema implements BaseColumns {
  /**
   * The key is "a" alone, so inserting a row whose "a" already exists deletes the old row through
   * ON CONFLICT REPLACE. The new row then gets a fresh _ID unless the insert supplies one.
   */
  public static class Indexed extends DatabaseSchema {
    /**
     * createTableSql emits the pairs in this order, first name then type. Changing the order or
     * adding a column only affects tables created afterwards, because the statement is CREATE
     * TABLE only.
     */
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT")
    };
    /**
     * Every name in uniqueKeys must also appear in the columns array; SQLite rejects a UNIQUE
     * clause that names an unknown column.
     */
    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Same shape as Indexed, but "a" is TEXT here, so uniqueness compares text values, and "1" and
   * "01" count as different keys.
   */
  public static final class Pairs extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT"),
      new StringPair("b", "TEXT")
    };
    public static final String[] uniqueKeys = new String[]{"a"};
  }

  public static class Savepoints extends DatabaseSchema {
    /**
     * The trailing comma after the last pair is legal Java and adds no element.
     */
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("language", "TEXT"),
      new StringPair("g", "INTEGER"),
      new StringPair("h", "INTEGER"),
    };
    public static final String[] uniqueKeys = new String[]{"a"};
  }

  public static class Postcodes extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "TEXT"),
    };
    /**
     * This is a composite key, so a row is replaced only when both "a" and "b" match an existing
     * row. SQLite treats NULLs in a UNIQUE constraint as distinct, so a row with a NULL in either
     * column never collides and is always added.
     */
    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * SQLite has no boolean storage class: a column declared BOOLEAN gets numeric affinity, so such
   * values are written and read back through a Cursor as integers.
   */
  public static class Accounts extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "BOOLEAN"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "BOOLEAN"),
      new StringPair("f", "BOOLEAN"),
      new StringPair("g", "BOOLEAN"),
      new StringPair("h", "INTEGER"),
      new StringPair("i", "TEXT"),
      new StringPair("language", "TEXT"),
      new StringPair("j", "TEXT"),
      new StringPair("k", "BOOLEAN"),
    };
    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Key "a" plus "j": for example, rows (a=1, j=2) and (a=1, j=3) coexist, but a second (a=1, j=2)
   * replaces the first.
   */
  public static class Histories extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("j", "INTEGER"),
      new StringPair("c", "TEXT"),
    };
    public static final String[] uniqueKeys = new String[]{"a", "j"};
  }

  /**
   * The key is the "id" column, not _ID. This table keeps at most one row per "id", and each
   * replacement gets a new _ID.
   */
  public static class Categories extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("id", "INTEGER"),
      new StringPair("parent_id", "INTEGER"),
      new StringPair("name", "TEXT"),
      new StringPair("selected", "BOOLEAN"),
    };
    public static final String[] uniqueKeys = new String[]{"id"};
  }

  /**
   * Keyed only by _ID. An insert that leaves _ID out gets a new autoincrement value and therefore
   * always adds a row rather than replacing one.
   */
  public static class Offers extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "BOOLEAN"),
      new StringPair("f", "INTEGER"),
      new StringPair("g", "INTEGER"),
    };
    public static final String[] uniqueKeys = new String[]{_ID};
  }

  /**
   * Three-column key: a row is replaced only when "a", "b" and "c" all match an existing row.
   */
  public static class Cities extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "INTEGER"),
    };
    public static final String[] uniqueKeys = new String[]{"a", "b", "c"};
  }

  /**
   * "e" and "f" are DOUBLE because distanceLabel reads them with getDouble as the target latitude
   * and longitude.
   */
  public static class Places extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "DOUBLE"),
      new StringPair("f", "DOUBLE"),
      new StringPair("g", "TEXT"),
      new StringPair("h", "TEXT"),
      new StringPair("i", "TEXT"),
      new StringPair("j", "TEXT"),
      new StringPair("k", "TEXT"),
      new StringPair("l", "TEXT"),
      new StringPair("m", "TEXT"),
      new StringPair("n", "TEXT"),
      new StringPair("o", "BOOLEAN"),
      new StringPair("p", "BOOLEAN"),
      new StringPair("q", "BOOLEAN"),
      new StringPair("r", "TEXT"),
      new StringPair("language", "TEXT"),
      new StringPair("s", "TEXT"),
      new StringPair("t", "INTEGER"),
    };
    public static final String[] uniqueKeys = new String[]{"a"};

    /**
     * The pattern "#.0" keeps exactly one fraction digit. It uses the default locale's symbols, so
     * the separator may be a comma, e.g. "2,5".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("#.0");

    /**
     * Distance from the given point to the place in the cursor's current row ("e"/"f" columns),
     * in metres below one kilometre, otherwise in kilometres.
     */
    public static String distanceLabel(final Cursor cursor, final double latitude, final double longitude) {
      // Location.distanceBetween writes the distance in metres to results[0]; with a length of
      // three it also fills the bearings in [1] and [2].
      final float[] results = new float[3];
      // The given point is the start and the row's "e"/"f" the end. getColumnIndexOrThrow throws
      // IllegalArgumentException if the cursor's projection lacks either column.
      Location.distanceBetween(latitude, longitude,
        cursor.getDouble(cursor.getColumnIndexOrThrow("e")),
        cursor.getDouble(cursor.getColumnIndexOrThrow("f")),
        results);

      // The int cast truncates the metre value rather than rounding it, e.g. 999.9 gives "999 m".
      // A value of 1000 or more is divided by 1000 and formatted, e.g. 1000 gives "1.0 km" and
      // 2470 gives "2.5 km".
      return results[0] < 1000 ? (int)results[0] + " m" : distanceFormat.format(results[0] / 1000) + " km";
    }
  }

  /**
   * Keyed by "a" alone; the three BOOLEAN columns are stored as integers.
   */
  public static class Programs extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "BOOLEAN"),
      new StringPair("e", "BOOLEAN"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
      new StringPair("f", "TEXT"),
      new StringPair("g", "TEXT"),
      new StringPair("h", "TEXT"),
      new StringPair("i", "TEXT"),
      new StringPair("j", "INTEGER"),
      new StringPair("k", "BOOLEAN"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Composite key "a" plus "b"; either column being NULL lets a duplicate row through.
   */
  public static class Views extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Only _ID and "a", and "a" is the key, so the table holds at most one row per distinct non-null
   * "a".
   */
  public static class Counters extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Same two-column shape as Counters: one row per "a".
   */
  public static class Identifiers extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Composite key "a" plus "b"; "c" is the only column not in the key.
   */
  public static class Wallets extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * All three data columns form the key, so a replaced row can differ from the old one only in its
   * _ID.
   */
  public static class Queries extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b", "c"};
  }

  /**
   * Keyed by "a"; its "language" column is a literal name, unlike the one-letter columns.
   */
  public static class Settings2 extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "BOOLEAN"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "BOOLEAN"),
      new StringPair("e", "BOOLEAN"),
      new StringPair("f", "BOOLEAN"),
      new StringPair("g", "INTEGER"),
      new StringPair("language", "TEXT"),
      new StringPair("h", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Keyed by "a". There is no "e" column, so the names here run a, b, c, d, f, g.
   */
  public static class Categories2 extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("g", "TEXT"),
      new StringPair("language", "TEXT"),
    };
    public static final String[] uniqueKeys = new String[]{"a"};
  }

  public static class Settings3 extends DatabaseSchema {
    /**
     * "TEXT NULL" just states that the column allows NULL, which is already SQLite's default for a
     * column without NOT NULL.
     */
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT NULL"),
      new StringPair("b", "TEXT NULL"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "BOOLEAN"),
      new StringPair("f", "BOOLEAN"),
      new StringPair("g", "INTEGER"),
      new StringPair("h", "INTEGER"),
    };

    /**
     * Both key columns may be NULL, and NULLs never collide in a UNIQUE constraint, so rows whose
     * "a" or "b" is NULL are never replaced by later inserts.
     */
    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Keyed by _ID, so an insert without an explicit _ID always adds a row.
   */
  public static class Settings extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{_ID};
  }

  public static class Matches extends DatabaseSchema {
    /**
     * "a" is NOT NULL and is also the key, so an insert with a missing or null "a" fails with a
     * constraint error instead of replacing anything. Every stored row takes part in key
     * replacement.
     */
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT NOT NULL"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Keyed by "a", which is TEXT here, so uniqueness is compared on text values.
   */
  public static class Categories3 extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * The key is "b", not "a": two rows with the same "a" and different "b" both stay.
   */
  public static class Tags extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"b"};
  }

  /**
   * Composite key "a" plus "b"; "j" and the two BOOLEAN columns are ordinary data.
   */
  public static class Filters extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("j", "INTEGER"),
      new StringPair("c", "BOOLEAN"),
      new StringPair("d", "BOOLEAN"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Composite key "a" plus "b"; the row is replaced whole, so every column not supplied in the new
   * insert reverts to NULL.
   */
  public static class Coupons extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "BOOLEAN"),
      new StringPair("d", "BOOLEAN"),
      new StringPair("e", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Both data columns form the key.
   */
  public static class Routes extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Composite key "a" plus "b"; all other columns are TEXT.
   */
  public static class Local extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("g", "TEXT"),
      new StringPair("language", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Keyed by "a"; "e" and "j" are the only integer data columns.
   */
  public static class Searches extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "INTEGER"),
      new StringPair("j", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Composite key "a" plus "b".
   */
  public static class Sessions extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("g", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Composite key "a" plus "b". There is no "c" column here.
   */
  public static class Shops extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("g", "BOOLEAN"),
      new StringPair("h", "TEXT"),
      new StringPair("language", "TEXT"),
      new StringPair("i", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Keyed by "a".
   */
  public static class Languages extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  /**
   * Keyed by "b", so rows with equal "a" values may coexist.
   */
  public static class Banners extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("h", "TEXT"),
      new StringPair("i", "TEXT"),
      new StringPair("j", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"b"};
  }

  /**
   * Composite key "a" plus "b".
   */
  public static class Subscriptions extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Smallest layout: _ID plus key column "a". createTableSql would produce "CREATE TABLE x (_id
   * INTEGER PRIMARY KEY AUTOINCREMENT, a INTEGER, UNIQUE (a) ON CONFLICT REPLACE);" for a table
   * named x.
   */
  public static class Routes2 extends DatabaseSchema {

    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
    };

    public static final String[] uniqueKeys = new String[]{"a"};
  }

  public static class Brands extends DatabaseSchema {
    /**
     * A DEFAULT applies only when an insert leaves the column out; an explicit null is stored as
     * NULL. So "g" becomes 1800000 only for inserts that omit it.
     */
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT NULL"),
      new StringPair("b", "TEXT NULL"),
      new StringPair("c", "INTEGER DEFAULT -101"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "INTEGER DEFAULT -101"),
      new StringPair("f", "INTEGER DEFAULT 1"),
      new StringPair("g", "INTEGER DEFAULT 1800000"),
      new StringPair("h", "INTEGER"),
    };

    /**
     * The key columns are nullable TEXT; a NULL in either one means the row is never matched for
     * replacement.
     */
    public static final String[] uniqueKeys = new String[]{"a", "b"};
  }

  /**
   * Keyed by _ID. "f" and "i" fall back to -1 when an insert omits them.
   */
  public static class Stamps extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "INTEGER DEFAULT -1"),
      new StringPair("g", "TEXT"),
      new StringPair("h", "TEXT"),
      new StringPair("i", "INTEGER DEFAULT -1"),
    };

    public static final String[] uniqueKeys = new String[]{_ID};
  }

  /**
   * There is no "a" column; "b" is the key.
   */
  public static final class Deals extends DatabaseSchema {

    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("b", "INTEGER"),
      new StringPair("c", "TEXT"),
      new StringPair("d", "TEXT"),
      new StringPair("e", "TEXT"),
      new StringPair("f", "TEXT"),
      new StringPair("g", "TEXT"),
      new StringPair("h", "BOOLEAN"),
      new StringPair("i", "BOOLEAN"),
      new StringPair("j", "INTEGER"),
      new StringPair("k", "TEXT"),
      new StringPair("l", "BOOLEAN"),
      new StringPair("m", "BOOLEAN"),
      new StringPair("n", "BOOLEAN"),
      new StringPair("o", "BOOLEAN"),
      new StringPair("p", "TEXT"),
      new StringPair("q", "INTEGER"),
      new StringPair("r", "INTEGER"),
      new StringPair("s", "INTEGER"),
      new StringPair("language", "TEXT"),
      new StringPair("t", "INTEGER"),
      new StringPair("u", "BOOLEAN"),
      new StringPair("v", "BOOLEAN"),
      new StringPair("w", "BOOLEAN"),
    };

    public static final String[] uniqueKeys = new String[]{"b"};

    /** Values of column "j" that mark a deal. */
    public static final int[] dealTypes = new int[]{1, 2, 3, 6};

    /** Values of column "j" that mark a program. */
    public static final int[] programTypes = new int[]{4, 5};

    /**
     * The IN list is a literal, not built from dealTypes. Changing the constant array leaves this
     * filter unchanged, so both must be edited together.
     */
    public static String dealsFilter() {
      return "j IN (1, 2, 3, 6)";
    }

    /**
     * Literal copy of programTypes. isProgramType also repeats the values 4 and 5, so all three
     * must stay in step.
     */
    public static String programsFilter() {
      return "j IN (4, 5)";
    }

    /**
     * Matches only rows whose "j" is 4.
     */
    public static String typeFourFilter() {
      return "j IN (4)";
    }

    /**
     * Matches only rows whose "j" is 5.
     */
    public static String typeFiveFilter() {
      return "j IN (5)";
    }

    /** Rows without an end time ("s", in seconds) or whose end time is still in the future. */
    public static String activeFilter() {
      // The current time in whole seconds is written into the string when it is built, so a stored
      // copy keeps that moment. At 1700000000123 ms it yields "(s IS NULL OR 1700000000 < s)". A
      // row whose "s" equals that second is already excluded.
      return "(s IS NULL OR " + System.currentTimeMillis() / 1000 + " < s)";
    }

    /**
     * Checks run in a fixed order, and the first match wins. Example with now = 1000: r = 1500
     * gives the "starts" text even if "s" is NULL. r = 500 with a NULL "s" gives "". s = 4600
     * passes 3600 seconds to formatDuration. s = 1000 gives the "expired" text.
     */
    public static String getStatusText(Cursor cursor, Resources res, boolean isDeal) {
      // Read before the NULL check; when "s" is NULL this value is never used, because the
      // isTemporary branch comes before the only comparison with validUntil.
      final long validUntil = cursor.getLong(cursor.getColumnIndexOrThrow("s"));
      final boolean isTemporary = cursor.isNull(cursor.getColumnIndexOrThrow("s"));
      final long startDate = cursor.getLong(cursor.getColumnIndexOrThrow("r"));
      // Seconds, so it can be compared directly with "r" and "s", which this method treats as
      // seconds.
      final long now = System.currentTimeMillis() / 1000;
      // A future start wins over every other state, including a row with no end time.
      if (now < startDate) {
        return res.getString(isDeal ? R.string.deal_starts_in : R.string.program_starts_in_long, AppUtil.formatDate(startDate));
      } else if (isTemporary) {
        return "";
      } else if (now < validUntil) {
        return res.getString(isDeal ? R.string.deal_expires_in : R.string.program_expires_in_long, AppUtil.formatDuration(res, validUntil - now));
      } else {
        return res.getString(isDeal ? R.string.deal_already_expired : R.string.program_already_expired_long);
      }
    }

    /**
     * Reads "j" with getInt and accepts the same values, 4 and 5, as programsFilter.
     */
    public static boolean isProgramType(Cursor cursor) {
      final int typeId = cursor.getInt(cursor.getColumnIndexOrThrow("j"));
      return typeId == 4 || typeId == 5;
    }
  }

  /**
   * Keyed by _ID. "TEXT DEFAULT NULL" behaves the same as plain TEXT, since NULL is already the
   * default.
   */
  public static class Offers2 extends DatabaseSchema {

    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "TEXT"),
      new StringPair("b", "TEXT"),
      new StringPair("c", "INTEGER"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "TEXT DEFAULT NULL"),
      new StringPair("f", "TEXT DEFAULT NULL"),
      new StringPair("g", "TEXT DEFAULT NULL"),
    };

    public static final String[] uniqueKeys = new String[]{_ID};
  }

  /**
   * The key is "e" plus "g", not "a"; "language" is an ordinary column here.
   */
  public static class Ratings extends DatabaseSchema {

    public static final StringPair[] columns = new StringPair[]{
      new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
      new StringPair("a", "INTEGER"),
      new StringPair("b", "DOUBLE"),
      new StringPair("c", "DOUBLE"),
      new StringPair("d", "INTEGER"),
      new StringPair("e", "INTEGER"),
      new StringPair("g", "INTEGER"),
      new StringPair("f", "TEXT"),
      new StringPair("h", "TEXT"),
      new StringPair("i", "INTEGER"),
      new StringPair("language", "TEXT"),
    };

    public static final String[] uniqueKeys = new String[]{"e", "g"};
  }

  /**
   * Keyed by _ID, so every insert that omits _ID adds a row. The lower-case "null" default is the
   * same SQL NULL.
   */
  public static class Impression extends DatabaseSchema {
    public static final StringPair[] columns = new StringPair[]{
            new StringPair(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
            new StringPair("a", "TEXT"),
            new StringPair("b", "TEXT"),
            new StringPair("c", "TEXT"),
            new StringPair("d", "INTEGER"),
            new StringPair("e", "TEXT"),
            new StringPair("f", "TEXT"),
            new StringPair("g", "TEXT"),
            new StringPair("h", "TEXT"),
            new StringPair("i", "TEXT"),
            new StringPair("j", "TEXT DEFAULT null"),
            new StringPair("k", "TEXT DEFAULT null"),
            new StringPair("l", "TEXT DEFAULT null"),
    };

    public static final String[] uniqueKeys = new String[]{_ID};
  }

  /**
   * Builds the CREATE TABLE statement; rows that collide on the unique keys replace the old ones.
   */
  public static String createTableSql(String tableName, StringPair[] columnNames, String[] uniqueKeys) {
    // The table name and the column definitions are concatenated without quoting, so each must be
    // a plain SQL identifier or type text.
    StringBuilder s = new StringBuilder("CREATE TABLE ");
    s.append(tableName);
    s.append(" (");
    // The flag puts ", " before every column except the first. An empty columns array gives
    // "CREATE TABLE t ();", which SQLite does not accept.
    boolean first = true;
    for(StringPair column : columnNames) {
      if (first) {
        first = false;
      } else {
        s.append(", ");
      }
      s.append(column.getFirst());
      s.append(' ');
      // The second element is copied verbatim, so constraints such as "NOT NULL" or "DEFAULT -1"
      // ride along with the type.
      s.append(column.getSecond());
    }
    // A null array leaves the constraint out. An empty array would produce "UNIQUE ()", which
    // SQLite rejects; every table here passes a non-empty one.
    if (uniqueKeys != null) {
      s.append(", UNIQUE (");
      s.append(TextUtils.join(", ", uniqueKeys));
      // With REPLACE, an insert or update that collides on the key makes SQLite delete the
      // existing row first, so the stored row ends up with the new values and a new _ID.
      s.append(") ON CONFLICT REPLACE");
    }
    // The statement ends with ";", which SQLite accepts for a single statement.
    s.append(");");
    return s.toString();
  }
}
