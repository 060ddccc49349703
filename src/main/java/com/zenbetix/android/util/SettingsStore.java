/*
 * Stores string settings as key/value rows behind the app's content provider, with column "a" as
 * the key and column "b" as the value under the "nn" path. The synchronous methods query, insert,
 * update, delete or batch through the ContentResolver. The async variants run the same calls on a
 * new thread, except putValuesAsync, which uses a Handler tied to the calling thread. Every cursor
 * is closed in a finally block.
 */
package com.zenbetix.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;

import com.zenbetix.android.StampoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class SettingsStore {
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static String getValue(Context context, String key, String def) {
		String value = def;
		Cursor c = null;
		try {
			ContentResolver r = context.getContentResolver();

			String selection = "a=?";
			String selectionArgs[] = {key};
			c = r.query(StampoProvider.contentUri("nn"), new String[]{"b"}, selection, selectionArgs, null);

			// A key with no row returns the supplied default; if several rows match, the first one
			// wins.
			if (c.getCount() == 0) {
				return def;
			}
			c.moveToFirst();
			value = c.getString(0);
		}
		finally {
			if (c != null)
				c.close();
		}
		return value;
	}

	public static Map<String, String> getValues(Context context,
			String[] ids) {
		Cursor c = null;
		try {
			ContentResolver r = context.getContentResolver();
			c = r.query(StampoProvider.contentUri("nn"), new String[]{"a",
					"b"}, "a IN (" + placeholders("?", ",", ids.length) + ")", ids, null);
			Map<String, String> items = new HashMap<>();
			if (c.moveToFirst()) {
				do {
					items.put(
							c.getString(c.getColumnIndex("a")),
							c.getString(c.getColumnIndex("b")));
				} while (c.moveToNext());
			}

			return items;
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	public static void putValue(Context context, String id,
			String value) {
		Cursor c = null;
		try {
			ContentResolver r = context.getContentResolver();
			String selection = "a=?";
			String selectionArgs[] = {id};
			c = r.query(StampoProvider.contentUri("nn"), new String[]{"b"}, selection, selectionArgs, null);
			ContentValues v = new ContentValues();
			v.put("b", value);
			// Looks the key up first, then inserts a new row or updates the existing one.
			if (c.getCount() == 0) {
				v.put("a", id);
				r.insert(StampoProvider.contentUri("nn"), v);
			}
			else {
				r.update(StampoProvider.contentUri("nn"), v, "a=?", new String[]{id});
			}
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	public static void putValueAsync(Context context, String id,
			String value) {
		final Context tcontext = context;
		final String tid = id;
		final String tvalue = value;
		// Each call starts its own thread, so several async writes have no guaranteed order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				putValue(tcontext, tid, tvalue);
			}
		}).start();
	}

	public static void putValues(Context context,
			Map<String, String> map) {
		if (context == null || map == null || map.size() <= 0)
			return;
		ContentResolver r = context.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<>(
				map.size());
		// A single ContentValues is reused, and each entry overwrites both columns before its
		// operation is built.
		ContentValues v = new ContentValues(map.size() * 2);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			v.put("a", entry.getKey());
			v.put("b", entry.getValue());

			// Only inserts are issued, with no lookup first, unlike putValue.
			ops.add(ContentProviderOperation
					.newInsert(StampoProvider.contentUri("nn"))
					.withValues(v).build());
		}
		try {
			// The authority string must match the provider's; errors are printed and the method
			// returns normally.
			r.applyBatch("com.zenbetix.android.stampoprovider", ops);
		}
		catch (RemoteException | OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	public static void putValuesAsync(final Context context,
			final Map<String, String> map) {
		if (context == null || map == null || map.isEmpty())
			return;

		// The Handler binds to the calling thread's Looper, so the write runs later on that same
		// thread, and a thread without a Looper throws here.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				putValues(context, map);
			}
		});
	}

	public static void removeValues(Context context,
			String[] ids) {
		ContentResolver r = context.getContentResolver();
		r.delete(StampoProvider.contentUri("nn"), "a IN ("
				+ placeholders("?", ",", ids.length) + ")", ids);
	}

	public static void removeValuesAsync(Context context,
			final String[] ids) {
		final Context tcontext = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				removeValues(tcontext, ids);
			}
		}).start();
	}

	/**
	 * Joins count copies of symbol with separator: ("?", ",", 3) gives "?,?,?", and a count of 0
	 * gives an empty string.
	 */
	private static String placeholders(String symbol, String separator,
			int count) {
		StringBuilder sb = new StringBuilder();
		boolean firstPrepared = true;
		for (int i = 0; i < count; i++) {
			if (firstPrepared) {
				firstPrepared = false;
			}
			else {
				sb.append(separator);
			}
			sb.append(symbol);
		}
		return sb.toString();
	}
}
