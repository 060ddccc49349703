/*
 * Loads the current user's profile from the server off the main thread, then hands either the
 * parsed profile or the error to a callback on the main thread.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;

import org.json.JSONException;

public class LoadUserTask extends AsyncTask<Void, Void, Exception> {
	
	public interface UserCallback {
		void onUserLoaded(Profile user);
		void onUserError(Exception e);
	}

	private UserCallback callback;
	
	/**
	 * Written by doInBackground and read in onResult only when no error was returned; it stays
	 * null on failure.
	 */
	private Profile user;

	public LoadUserTask(UserCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		StampoServer server = StampoServer.getInstance();
		// Only server and JSON parse errors become the result; any other exception escapes the
		// task.
		Exception ex =  null;
		try {
			user = Profile.fromJson(server.getProfile());
		} catch (StampoServer.ServerException e) {
			ex = e;
		} catch (JSONException e) {
			ex = e;
		}
		return ex;
	}

	@Override
	protected void onPostExecute(Exception ex) {
		onResult(ex);
	}

	protected void onResult(Exception result) {
		super.onPostExecute(result);
		if (result == null) {
			callback.onUserLoaded(user);
		} else {
			callback.onUserError(result);
		}
	}
}
