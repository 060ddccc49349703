/*
 * Builds a JSON support inquiry from the constructor arguments, device and carrier details, the
 * session code and the newest row of a provider table, and submits it on a background thread. The
 * constructor logs a "support_inquiry" analytics event, and onResult, called from onPostExecute,
 * logs success or failure with the server status code. No dialog or toast is shown.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invisible task that sends support inquiry.
 */
public class SupportInquiryTask extends AsyncTask<Void, Void, Exception> {

	/** Inquiry location */
	private Location location;
	/** Inquiry type */
	private int type;
	/** Inquiry step */
	private int step;
	/** Text message */
	private String text;
	/** Problem type */
	private int problemType;
	/** Place id */
	private int placeId;
	/** Weak reference to the context */
	private WeakReference<Context> contextRef;
	
	
	/**
	 * Constructor.
	 * @param context context
	 * @param location inquiry location
	 * @param type inquiry type
	 * @param step inquiry step
	 * @param problemType problem type
	 * @param text text message
	 * @param placeId place ID
	 */
	public SupportInquiryTask(Context context, Location location, int type, int step, int problemType,
			String text, int placeId) {
		// The event is logged when the task is constructed, whether or not it is later executed.
		AnalyticsTracker.getInstance().logEventWithPairs("support_inquiry", 
				"type", String.valueOf(type));
		
		this.contextRef = new WeakReference<Context>(context);
		this.location = location;
		this.type = type;
		this.step = step;
		this.text = text;
		this.problemType = problemType;
		this.placeId = placeId;

	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		Context context = contextRef.get();
		
		// With a collected context nothing is sent and null is returned, which onResult logs as
		// success.
		if (context != null) {
			StampoServer server = StampoServer.getInstance();
			
			Cursor c = null;
			TelephonyManager tMgr =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String carrier = tMgr.getSimOperatorName().toUpperCase();
			String phone = null;
			
			// The phone number is read only when READ_PHONE_STATE is granted; otherwise
			// phone_number is left out of the request.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				phone = tMgr.getLine1Number();
			}
		
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("type", type);
				jsonReq.put("step", step);
				String sessionCode = StampoServer.getInstance().getSessionCode();
				// The support id needs at least six characters; a shorter or missing code ends the
				// task with an IllegalStateException, logged as a failure with status 0.
				if (sessionCode == null || sessionCode.length() < 6) {
					return new IllegalStateException("Session code unavailable");
				}
				// For example a session code "ab12cd9f" gives "AB12CD".
				jsonReq.put("support_id", sessionCode.substring(0, 6).toUpperCase());
				jsonReq.put("app_version", "3.4.7");
				jsonReq.put("os_version", Build.VERSION.RELEASE);
				jsonReq.put("device", Build.MODEL);
				// Milliseconds are divided by a double, so the time is sent in seconds with a
				// fraction, for example 1500 ms becomes 1.5.
				jsonReq.put("occurred_at", System.currentTimeMillis()/1000.);
				jsonReq.put("carrier", carrier);
				if (phone != null) {
					jsonReq.put("phone_number", phone);
				}
				
				if (location != null) {
					jsonReq.put("latitude", location.getLatitude());
					jsonReq.put("longitude", location.getLongitude());
					jsonReq.put("accuracy", location.getAccuracy());
				}
				
				if (text != null) {
					jsonReq.put("text", text);
				}
				
				// Zero or negative place and problem type values mean not given and are left out.
				if (placeId > 0) {
					jsonReq.put("place_id", placeId);
				}
				
				if (problemType > 0) {
					jsonReq.put("problem_type", problemType);
				}
				
				// Get last wifi bssid
				c = context.getContentResolver().query(StampoProvider.contentUri("bb"),
						null, null, null, "g");
				// The query sorts by "g", so moveToLast picks the last row in that order; an empty
				// table leaves both fields out.
				if (c.moveToLast()) {
					jsonReq.put("ssid", c.getString(c.getColumnIndexOrThrow("a")));
					jsonReq.put("bssid", c.getString(c.getColumnIndexOrThrow("b")));
				}								
				
				server.submitSupportInquiry(jsonReq.toString());
				
			} catch (JSONException e) {
				return e;
			} catch (StampoServer.ServerException e) {
				return e;
			} finally {
				// The cursor is closed on every path out of the try, including the early return.
				if (c != null) {
					c.close();
				}
			}
		}						
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		onResult(e);
	}	
	
	
	protected void onResult(Exception e) {
		super.onPostExecute(e);
		
		if (e == null) {
			AnalyticsTracker.getInstance().logEventWithPairs("support_inquiry_success", 
					"type", String.valueOf(type));
		} else {
			// Status stays 0 for any exception that is not a ServerException.
			int code = 0;
			if (e instanceof StampoServer.ServerException) {
				code = ((StampoServer.ServerException)e).getCode();
			}
			
			AnalyticsTracker.getInstance().logEventWithPairs("support_inquiry_failure", 
					"type", String.valueOf(type), "status", String.valueOf(code));
		}
	}	
}
