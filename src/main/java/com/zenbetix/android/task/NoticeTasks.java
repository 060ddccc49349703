/*
 * Holds two tasks for important notices. One fetches all notices and reports them to a listener;
 * the other acknowledges a single notice on the server. Both use the shared server instance and
 * return any failure as the task result.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.ImportantNotice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeTasks {
	
	public interface NoticesCallback {
		void onNoticesLoaded(List<ImportantNotice> notices);
	}
	
	public static class FetchNoticesTask extends AsyncTask<Void, Void, Exception> {
		
		private NoticesCallback listener;
		
		private List<ImportantNotice> notices;
		
		public FetchNoticesTask(NoticesCallback listener) {
			this.listener = listener;
			this.notices = new ArrayList<ImportantNotice>();
		}
		
		@Override
		protected Exception doInBackground(Void... arg0) {
			Exception e = null;
			StampoServer server = StampoServer.getInstance();				
			try {
				JSONArray jsonArray = server.getImportantNotices();
				// A null or empty array leaves the list empty and still counts as success, so the
				// listener receives an empty list.
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0, n = jsonArray.length(); i < n; i++) {
						JSONObject jsonObject;
						try {
							jsonObject = jsonArray.getJSONObject(i);
							// Missing fields fall back to id 0 and an empty title and message.
							ImportantNotice notice = new ImportantNotice(jsonObject.optLong(
									"id", 0), jsonObject.optString("title", ""),
									jsonObject.optString("message", ""));
							// Index i always equals the current size here, so this appends in
							// server order.
							notices.add(i, notice);
						} catch (JSONException e2) {							
							e = e2;
							// The first bad element ends the loop. Notices read before it stay in
							// the list but are never delivered, because deliverResult ignores
							// non-null results.
							break;
						}
					}
				}
			} catch (StampoServer.ServerException e2) {
				e = e2;
			} 
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			deliverResult(result);
		};
		
		protected void deliverResult(Exception result) {
			if (result == null) {
				if (listener != null) {
					listener.onNoticesLoaded(notices);
				}
			}
		}
	}
	
	public static class DeleteNoticeTask extends AsyncTask<Void, Void, Exception> {
		
		private final Long noticeId;
		
		public DeleteNoticeTask(Long noticeId) {
			this.noticeId = noticeId;
		}
		
		/**
		 * Nothing overrides onPostExecute, so the caller never learns whether the acknowledgement
		 * succeeded.
		 */
		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			StampoServer server = StampoServer.getInstance();
			try {
				server.acknowledgeNotice(noticeId);
			} catch (StampoServer.ServerException e2) {
				e = e2;
			}
			return e;
		}
	}
}
