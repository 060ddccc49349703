/*
 * Reads rows from StampoProvider content URIs through the ContentResolver, either handing back
 * open cursors or copying rows into lists and model objects, and builds ContentProviderOperation
 * lists that bring stored survey data in line with incoming JSON. Methods that return a Cursor
 * leave closing it to the caller and return null when the query throws, while the list and value
 * methods close their cursor in a finally block. syncSurvey reads the stored survey, questions and
 * choices through loadSurvey, loadQuestions and loadChoices, compares them with Gson-parsed JSON,
 * and appends delete and insert operations for the differences without applying them. The
 * page-based counters share filter fragments from DatabaseSchema.Deals.
 */
package com.zenbetix.android.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.model.Survey;
import com.zenbetix.android.model.SurveyChoice;
import com.zenbetix.android.model.SurveyQuestion;
import com.zenbetix.android.model.WifiAp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampoQueries {
	private static final String TAG = StampoQueries.class.getSimpleName();

	/**
	 * Returns an open cursor over rows of the "v" URI whose a column equals clientId, or null if
	 * the query throws; the caller must close it.
	 */
	public static Cursor queryVersion(Context context, long clientId) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("v"),
					new String[] { "a",
							"b",
							"q" },
							"a=?",
							new String[] { Long.toString(clientId) }, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Same pattern as queryVersion, matching the "a" URI on column b; exceptions are swallowed, so
	 * null means the query failed, while a non-null cursor may still be empty.
	 */
	public static Cursor queryDetails(Context context, long appId) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("a"),
					new String[] { "b",
							"j", "g",
							"h",
							"l", "n",
							"m",
							"s",
							"o", },
							"b=?",
							new String[] { Long.toString(appId) }, null);
		} catch (Exception e) {
		}
		return c;
	}

	public static Cursor queryItems(Context context, long appId) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("i"),
					new String[] { "a",
							"i", "h",
							"j", "k" },
							"a=?",
							new String[] { Long.toString(appId) }, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Builds a selection of the form a IN (SELECT b FROM a WHERE h AND <filter>), where page 1 to
	 * 4 picks dealsFilter, programsFilter, typeFourFilter or typeFiveFilter, and counts the
	 * matching "k" rows; the cursor holds one row whose count column carries the result.
	 */
	public static Cursor countMatching(Context context, int page) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			StringBuilder select = new StringBuilder();
			select.append("a IN ("
					+ "SELECT b FROM a WHERE h AND ");
			if (page == 1) {
				select.append(DatabaseSchema.Deals.dealsFilter());
			} else if (page == 2) {
				select.append(DatabaseSchema.Deals.programsFilter());
			} else if (page == 3) {
				select.append(DatabaseSchema.Deals.typeFourFilter());
			} else if (page == 4) {
				select.append(DatabaseSchema.Deals.typeFiveFilter());
			}
			select.append(")");
			c = cr.query(StampoProvider.contentUri("k"),
					new String[] { "count(*) AS count" }, select.toString(),
					null, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * The cutoff is computed once from the device clock, so at now = 100000 ms the condition is g
	 * >= 65000; the returned cursor is left open for the caller.
	 */
	public static Cursor queryRecentSessions(Context context) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			long now = System.currentTimeMillis();
			// only sessions started within the last 35 seconds
			String selection = "e = 1" + " AND "
					+ "g" + " >= " + (now - 35000L);
			c = cr.query(StampoProvider.contentUri("bb"),
					new String[] { "a",
							"b",
							"c" }, selection, null, null);
		} catch (Exception e) {
		}
		return c;
	}
	
	/**
	 * Applies the same 35-second window as queryRecentSessions but also requires d to be 2 or 3,
	 * and only answers yes or no, so the cursor is closed here on every path.
	 */
	public static boolean hasRecentSessions(Context context) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			long now = System.currentTimeMillis();
			String selection = "e = 1" + " AND ( "
					+ "d" + " = " + 2 + " OR "
					+ "d" + " = " + 3 + " ) AND "
					+ "g" + " >= " + (now - 35000L);
			c = cr.query(StampoProvider.contentUri("bb"),
					new String[] { "a",
							"b",
							"d" }, selection, null, null);
			// moveToFirst succeeds only when at least one row exists, so reaching the count check
			// means true; a null cursor throws inside the try, which is caught and yields false.
			if (c.moveToFirst()) {
				int count = c.getCount();
				return count > 0;
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return false;
	}

	/**
	 * Unlike countMatching, counts rows of "a" directly, requiring h and n plus the page filter
	 * chosen by the same 1 to 4 mapping.
	 */
	public static Cursor countPending(Context context, int page) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			StringBuilder select = new StringBuilder();
			select.append("h" + " AND "
					+ "n" + " AND ");
			if (page == 1) {
				select.append(DatabaseSchema.Deals.dealsFilter());
			} else if (page == 2) {
				select.append(DatabaseSchema.Deals.programsFilter());
			} else if (page == 3) {
				select.append(DatabaseSchema.Deals.typeFourFilter());
			} else if (page == 4) {
				select.append(DatabaseSchema.Deals.typeFiveFilter());
			}
			c = cr.query(StampoProvider.contentUri("a"),
					new String[] { "count(*) AS count" },
					select.toString(), null, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * A negative id drops its condition, and AND is written only when both ids are kept; for
	 * bssid_id 5 and category_id -1 the selection is "a = ? " with args ["5"], so the args list
	 * stays in step with the placeholders.
	 */
	public static Cursor queryFiltered(Context context, long bssid_id,
			long category_id) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			StringBuilder selection = new StringBuilder();
			List<String> selArgs = new ArrayList<String>();
			if (bssid_id > -1) {
				selection.append("a = ? ");
				selArgs.add(Long.toString(bssid_id));
			}
			if (bssid_id > -1 && category_id > -1)
				selection.append(" AND ");
			if (category_id > -1) {
				selection.append("b = ? ");
				selArgs.add(Long.toString(category_id));
			}
			String[] selectionArgs = selArgs.toArray(new String[selArgs.size()]);
			c = cr.query(StampoProvider.contentUri("k"),
					new String[] { "a",
							"b",
							"j",
							"c",
							"d" }, selection.toString(),
							selectionArgs, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Unlike queryFiltered, both ids are always bound, so a value of -1 is matched literally
	 * rather than ignored.
	 */
	public static Cursor countPair(Context context, long bssid_id,
			long category_id) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("k"),
					new String[] { "count(*) AS count" },
					"a=? AND b=?",
					new String[] { Long.toString(bssid_id),
							Long.toString(category_id) }, null);
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Page 1 uses dealsFilter and every other page value falls to programsFilter; rows come sorted
	 * by _id.
	 */
	public static Cursor queryOrdered(Context context, long category_id,
			int page) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String sub = page == 1 ? DatabaseSchema.Deals.dealsFilter() : DatabaseSchema.Deals
					.programsFilter();
			String select = "b=?"
					+ " AND " + sub;
			c = cr.query(StampoProvider.contentUri("k"),
					new String[] { "_id",
							"a",
							"j" }, select,
							new String[] { Long.toString(category_id) },
							"_id");
		} catch (Exception e) {
		}
		return c;
	}

	public static Cursor queryIdsByParent(Context context, long parent_id) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("k"),
					new String[] { "_id",
							"b" },
							"a=?",
							new String[] { Long.toString(parent_id) },
							"_id");
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Collects column a of every "z" row; the list is created only on the first row, so the result
	 * is null both when there are no rows and when the query throws, never an empty list.
	 */
	public static List<String> queryNames(Context context) {
		Cursor c = null;
		List<String> names = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("z"),
					new String[] { "a" }, null, null, null);
			if (c.moveToFirst()) {
				do {
					String ssid = c.getString(c
							.getColumnIndexOrThrow("a"));
					if (names == null)
						names = new ArrayList<String>();
					names.add(ssid);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return names;
	}

	/**
	 * The GROUP BY is carried inside the selection text after the IS NOT NULL test, so rows are
	 * grouped by b and sorted by d; like queryNames it returns null for no rows or on error.
	 */
	public static List<WifiAp> queryGroups(Context context) {
		Cursor c = null;
		List<WifiAp> groups = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("ee"),
					new String[] { "a",
							"b" },
							"b" + " IS NOT NULL GROUP BY "
									+ "b", null,
									"d");
			if (c.moveToFirst()) {
				do {
					String ssid = c
							.getString(c
									.getColumnIndexOrThrow("a"));
					String bssid = c
							.getString(c
									.getColumnIndexOrThrow("b"));
					if (groups == null)
						groups = new ArrayList<WifiAp>();
					groups.add(new WifiAp(ssid, bssid));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return groups;
	}

	/**
	 * Differs from queryNames by starting with an empty list, so callers get an empty list rather
	 * than null both for no rows and when the query throws.
	 */
	public static List<String> queryNameList(Context context) {
		Cursor c = null;
		List<String> names = new ArrayList<String>();
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("hh"),
					new String[] { "a" }, null,
					null, null);
			if (c.moveToFirst()) {
				do {
					String name = c
							.getString(c
									.getColumnIndexOrThrow("a"));
					names.add(name);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return names;
	}

	/**
	 * Walks every "gg" row sorted by _id and overwrites lastId each time, so the result is column
	 * a of the row with the highest _id; with rows _id 1, 2, 3 holding a = 10, 40, 25 it returns
	 * 25. Zero means no rows or a failed query.
	 */
	public static long queryLastId(Context context) {
		Cursor c = null;
		long lastId = 0;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("gg"),
					new String[] { "a" }, null,
					null, "_id");
			if (c.moveToFirst()) {
				do {
					lastId = c
							.getLong(c
									.getColumnIndexOrThrow("a"));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return lastId;
	}

	/**
	 * Same overwrite loop as queryLastId but with no sort order, so the value comes from whichever
	 * row the provider returns last; 0 means no rows or failure.
	 */
	public static int queryTotal(Context context) {
		Cursor c = null;
		int total = 0;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("gg"),
					new String[] { "b" }, null, null, null);
			if (c.moveToFirst()) {
				do {
					total = c
							.getInt(c
									.getColumnIndexOrThrow("b"));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return total;
	}

	/**
	 * Cursor over every "ff" row sorted by b; the caller closes it, and null means the query
	 * threw.
	 */
	public static Cursor queryOrderedRows(Context context) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("ff"), new String[] {
				"c",
				"a",
				"b",
				"f",
				"d",
				"e",
				"g", 
				"h",
				"i" },
				null, null, "b");
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Keeps only rows with c = 1 and returns their a values, null when none match or the query
	 * fails.
	 */
	public static List<String> queryActiveNames(Context context) {
		Cursor c = null;
		List<String> names = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("cc"),
					new String[] { "a",
							"b",
							"c" },
							"c = 1", null,
							null);
			if (c.moveToFirst()) {
				do {
					String ssid = c.getString(c
							.getColumnIndexOrThrow("a"));
					if (names == null)
						names = new ArrayList<String>();
					names.add(ssid);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return names;
	}

	/**
	 * moveToPosition(-1) before the loop lets moveToNext visit the first row; if several rows
	 * match dealId the last one wins, and null means either no row or an exception, including a
	 * null cursor.
	 */
	public static Survey loadSurvey(Context context, long dealId) {
		Cursor c = null;
		Survey survey = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("r"),
					new String[] { "a",
							"c",
							"d" },
							"b=?",
							new String[] { Long.toString(dealId) }, null);
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				long id = c.getLong(c
						.getColumnIndexOrThrow("a"));
				String qsId = c.getString(c
						.getColumnIndexOrThrow("c"));
				int title = c.getInt(c
						.getColumnIndexOrThrow("d"));
				survey = new Survey(id, qsId, title);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return survey;
	}

	/**
	 * Questions come sorted by a; c and d are stored as integers and read as true when greater
	 * than zero. No rows gives an empty list while any exception gives null, and syncSurvey relies
	 * on that difference.
	 */
	public static List<SurveyQuestion> loadQuestions(Context context, long surveyId) {
		Cursor c = null;
		List<SurveyQuestion> questions = null;
		try {
			questions = new ArrayList<SurveyQuestion>();
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("s"),
					new String[] { "a",
							"b",
							"c",
							"d",
							"e" },
							"b=?",
							new String[] { Long.toString(surveyId) },
							"a");
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				long id = c.getLong(c
						.getColumnIndexOrThrow("a"));
				boolean freetext = c.getInt(c
						.getColumnIndexOrThrow("c")) > 0;
				boolean required = c.getInt(c
						.getColumnIndexOrThrow("d")) > 0;
				String sentence = c.getString(c
						.getColumnIndexOrThrow("e"));
				SurveyQuestion question = new SurveyQuestion(id, freetext, required, sentence);
				questions.add(question);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return questions;
	}

	/**
	 * Same empty-versus-null contract as loadQuestions, with choices sorted by a.
	 */
	public static List<SurveyChoice> loadChoices(Context context, long questionId) {
		Cursor c = null;
		List<SurveyChoice> choices = null;
		try {
			choices = new ArrayList<SurveyChoice>();
			ContentResolver cr = context.getContentResolver();
			c = cr.query(StampoProvider.contentUri("t"),
					new String[] { "a",
							"c" },
							"b=?",
							new String[] { Long.toString(questionId) },
							"a");
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				long id = c.getLong(c
						.getColumnIndexOrThrow("a"));
				String choice = c.getString(c
						.getColumnIndexOrThrow("c"));
				SurveyChoice answer = new SurveyChoice(id, choice);
				choices.add(answer);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return choices;
	}
	
	/**
	 * Only appends operations; nothing is written until the caller applies the batch, and the
	 * comparison is against what the provider holds at call time. A null json adds nothing.
	 */
	public static void syncSurvey(Context context, ArrayList<ContentProviderOperation> operations,
			long dealId, JSONObject json) throws JSONException {
		Gson gson = new Gson();
		if (json != null) {
			String surveyJsonString = json.toString();
			Survey survey = gson.fromJson(surveyJsonString, Survey.class);
			Survey loaded = StampoQueries.loadSurvey(context, dealId);
			if (loaded == null)
				OperationBuilder.addSurvey(operations, survey, dealId, OperationBuilder.Operation.INSERT);
			else {
				// Survey equality decides replacement: an equal stored survey produces no
				// operations, while a different one yields a delete of the stored row followed by
				// an insert, in that order in the list.
				if (!loaded.equals(survey)) {
					OperationBuilder.addSurvey(operations, loaded, dealId, OperationBuilder.Operation.DELETE);
					OperationBuilder.addSurvey(operations, survey, dealId, OperationBuilder.Operation.INSERT);
				}
			}
			if (json.has("questions")) {
				JSONArray jsonQuestions = json.getJSONArray("questions");
				String questionsJsonString = jsonQuestions.toString();
				Type collectionType = new TypeToken<List<SurveyQuestion>>() {
				}.getType();
				List<SurveyQuestion> questions = gson.fromJson(questionsJsonString, collectionType);
				// Questions are looked up under the id parsed from the JSON survey, not under
				// dealId.
				List<SurveyQuestion> loadedQuestions = StampoQueries.loadQuestions(context, survey.getId());
				if (loadedQuestions != null) {
					// Two set differences using SurveyQuestion equality: stored minus incoming is
					// deleted and incoming minus stored is inserted, so with stored {1,2} and
					// incoming {2,3} question 1 is deleted, 3 inserted and 2 left alone. A null
					// from loadQuestions skips this step, but choices are still processed below.
					Set<SurveyQuestion> deleteQuestions = new HashSet<SurveyQuestion>(loadedQuestions);
					deleteQuestions.removeAll(questions);
					for (SurveyQuestion question : deleteQuestions) {
						OperationBuilder.addSurveyQuestion(operations, question, survey.getId(), OperationBuilder.Operation.DELETE);
					}
					Set<SurveyQuestion> insertQuestions = new HashSet<SurveyQuestion>(questions);
					insertQuestions.removeAll(loadedQuestions);
					for (SurveyQuestion question : insertQuestions) {
						OperationBuilder.addSurveyQuestion(operations, question, survey.getId(), OperationBuilder.Operation.INSERT);
					}
				}
				// Index i walks the parsed list and the raw JSON array together, which lines up
				// because both come from the same array; the raw object is needed to reach each
				// question's choices and id.
				for (int i = 0; i < questions.size(); i++) {
					JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
					if (jsonQuestion.has("choices")) {
						JSONArray jsonChoices = jsonQuestion.getJSONArray("choices");
						String choicesJsonString = jsonChoices.toString();
						Type colType = new TypeToken<List<SurveyChoice>>() {
						}.getType();
						List<SurveyChoice> choices = gson.fromJson(choicesJsonString, colType);
						int questId = jsonQuestion.getInt("id");
						List<SurveyChoice> loadedChoices = StampoQueries.loadChoices(context, questId);
						// A failed choice lookup skips only this question; the loop goes on with
						// the next one.
						if (loadedChoices == null)
							continue;
						// Same set-difference rule as for questions, keyed to the question id read
						// from the JSON.
						Set<SurveyChoice> deleteChoices = new HashSet<SurveyChoice>(loadedChoices);
						deleteChoices.removeAll(choices);
						for (SurveyChoice choice : deleteChoices) {
							OperationBuilder.addSurveyChoice(operations, choice, questId, OperationBuilder.Operation.DELETE);
						}
						Set<SurveyChoice> insertChoices = new HashSet<SurveyChoice>(choices);
						insertChoices.removeAll(loadedChoices);
						for (SurveyChoice choice : insertChoices) {
							OperationBuilder.addSurveyChoice(operations, choice, questId, OperationBuilder.Operation.INSERT);
						}
					}
				}
			}
		}
	}
}
