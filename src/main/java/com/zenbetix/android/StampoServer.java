/*
 * Wraps a JSON-over-HTTP backend for an Android client as a single process-wide object that holds
 * the session code and sends it with each request. Public endpoint methods build a RequestParam
 * list, turn it into a query string for GET or a JSON body for POST, and pass it to shared
 * transport helpers. Those helpers open an HTTPS or a plain connection depending on the scheme of
 * the base URL. POST bodies over HTTPS are encrypted and signed through EncryptedPayload by
 * default. Each transport helper maps HTTP and I/O failures onto ServerException codes and
 * disconnects in a finally block, and most of them also broadcast connectivity and token-expiry
 * events. getInstance(Context) must run first, because it stores the application context that the
 * helpers use for broadcasts and device identifiers.
 */
package com.zenbetix.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.ui.StampoBaseActivity;
import com.zenbetix.android.ui.helper.RequestParam;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.EncryptedPayload;
import com.zenbetix.android.util.SettingsStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static except sessionCode. The constructor is private and getInstance(Context)
 * creates at most one object, so that one field is effectively process-wide too.
 */
public class StampoServer {

	public static int apiVersion = 1;

	private static final String tag = StampoServer.class.getSimpleName();

	/**
	 * Read once at class load from the system property stampo.base_url, with a built-in fallback.
	 * Its scheme decides, in every transport helper, whether an HttpsURLConnection with the custom
	 * socket factory or a plain HttpURLConnection is used.
	 */
	private static final String baseUrl5 = System.getProperty("stampo.base_url", "https://api.pointly.example:20443");
	private static final String defaultTrustCert = "";

	//SSL接続周り
	private static SSLSocketFactory sslSocketFactory;

	/**
	 * Wraps the application context rather than the caller's, so the long-lived singleton never
	 * keeps an Activity alive. It is set by the first getInstance(Context) call and never
	 * replaced.
	 */
	private static ContextWrapper appContext = null;

	/**
	 * Created lazily by getInstance(Context). The no-argument getInstance() returns null until
	 * that has happened. requestJsonObject relies on the no-argument form when it clears the
	 * session after a 403 from an auth path.
	 */
	private static StampoServer instance = null;

	/**
	 * Sent as the AvailableSns header on every request unless snsHeaderDisabled is true. It is
	 * written through an instance setter but shared statically.
	 */
	private static int availableSns;

	private static String availableSnsText;

	/**
	 * Defaults to false, so the AvailableSns header is sent until a caller disables it.
	 */
	private static boolean snsHeaderDisabled;

	/**
	 * Token from the last successful open*Session call, sent as Authorization with a code= prefix.
	 * Null means no session, and most data methods then return null without making any request.
	 */
	private String sessionCode;

	/*
	* singleton
	*/
	private StampoServer() {
		//No arg constructor
		loadTrustedCertificate();
	}

	/**
	 * Returns the singleton without creating it, so it yields null if getInstance(Context) has not
	 * yet run in this process.
	 */
	public static StampoServer getInstance() {
		return instance;
	}

	/**
	 * Synchronized so that two threads racing on first use cannot build two instances or load the
	 * certificate twice. Only the first context is kept; later ones are ignored. An
	 * IllegalStateException from loadTrustedCertificate propagates out of here and leaves instance
	 * null, although appContext is already set.
	 */
	public static synchronized StampoServer getInstance(Context context) {

		if (appContext == null) {
			appContext = new ContextWrapper(context.getApplicationContext());
		}
		if (instance == null) {
			instance = new StampoServer();
		}
		return instance;
	}

	/**
	 * Performs a GET and parses the body as one JSON object. Success requires three things: status
	 * 200, a content type containing exactly application/json;charset=utf-8, and a final URL that
	 * still contains the requested path. Any other outcome throws ServerException. For example, a
	 * 200 served as text/html falls to the error branch and throws with code 200 and a null
	 * message.
	 */
	private static JSONObject getJsonObject(String apiUrlPath, List<RequestParam> params, String code)
    throws ServerException {
		JSONObject json = null;
		String requestUrl;
		HttpURLConnection connection = null;
		HttpsURLConnection secureConnection = null;
		// The transport is chosen by scheme alone. The same test is repeated below when reading,
		// so the connection variable that was opened is the one that gets read and disconnected.
		boolean needToSync = baseUrl5.startsWith("https");
		try {
			String responseType = null;
			int responseCode;
			if (needToSync) {
				secureConnection = openSecureGetConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = secureConnection.getContentType();
				responseCode = secureConnection.getResponseCode();
				// Read after getResponseCode, so it reflects any redirect the connection followed.
				// Comparing it with apiUrlPath below rejects a response that came from a different
				// path.
				requestUrl = secureConnection.getURL().toString();
			} else {
				connection = openGetConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = connection.getContentType();
				responseCode = connection.getResponseCode();
				requestUrl = connection.getURL().toString();
			}
			if (requestUrl.contains(apiUrlPath)) {
			}
			if (responseCode == HttpURLConnection.HTTP_OK
				&& responseType != null && responseType.contains("application/json;charset=utf-8")
				&& requestUrl.contains(apiUrlPath)) {
				// Runs on each successful call, so the connectivity broadcasts are re-sent and the
				// stored flag is rewritten every time.
				notifyConnected(appContext);
				if (needToSync) {
					json = readJsonObject(secureConnection.getInputStream());
				} else {
					json = readJsonObject(connection.getInputStream());
				}
			} else {
				JSONObject jsonE = null;
				String error = null;
				// The error body is parsed only when it declares the same JSON content type. Its
				// optional error field becomes the exception message; otherwise the message stays
				// null.
				if (responseType != null && responseType.contains("application/json;charset=utf-8")
					&& requestUrl.contains(apiUrlPath)) {
					if (needToSync) {
						jsonE = readJsonObject(secureConnection.getErrorStream());
					} else {
						jsonE = readJsonObject(connection.getErrorStream());
					}
					if (jsonE != null && jsonE.has("error")) {
						error = jsonE.getString("error");
					}
				}

				// A 401 from the requested path tells listeners, through a local broadcast, that
				// the session token has expired. The exception is still thrown afterwards, so
				// callers get both signals.
				if ((HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) && requestUrl.contains(apiUrlPath)) {
					Intent i = new Intent("jp.tamecco.ACTION_TOKEN_EXPIRED");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				}
				throw new ServerException(responseCode, error, apiUrlPath);
			}
		} catch (IOException e) {
			int errorCode = 0;
			if (e instanceof SocketTimeoutException) {
				errorCode = -1;
			} else if (e instanceof UnknownHostException) {
				errorCode = -2;
				notifyDisconnected(appContext);
			} else if (e instanceof IOException) {
				errorCode = -3;
			}
			String errStrFormat = null;
			if (e.getMessage() != null) {
				errStrFormat = e.getMessage();
			}
			throw new ServerException(errorCode, null, apiUrlPath);

		} catch (JSONException e) {
			throw new ServerException(0, null,
									  apiUrlPath);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (secureConnection != null) {
				secureConnection.disconnect();
			}
		}
		// Can be null even after a 200, because readJsonObject returns null for a body that is not
		// a JSON object and raises nothing.
		return json;
	}

	/**
	 * Uses the same success test, error mapping and cleanup as getJsonObject, but parses the
	 * success body as a JSON array. Error bodies are still read as JSON objects.
	 */
	private static JSONArray getJsonArray(String apiUrlPath, List<RequestParam> params, String code)
    throws ServerException {
		JSONArray json = null;
		String requestUrl;
		HttpURLConnection connection = null;
		HttpsURLConnection secureConnection = null;
		boolean needToSync = baseUrl5.startsWith("https");
		try {
			int responseCode;
			String responseType = null;
			if (needToSync) {
				secureConnection = openSecureGetConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = secureConnection.getContentType();
				responseCode = secureConnection.getResponseCode();
				requestUrl = secureConnection.getURL().toString();
			} else {
				connection = openGetConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = connection.getContentType();
				responseCode = connection.getResponseCode();
				requestUrl = connection.getURL().toString();
			}
			if (requestUrl.contains(apiUrlPath)) {
			}
			if (responseCode == HttpURLConnection.HTTP_OK
				&& responseType != null && responseType.contains("application/json;charset=utf-8")
				&& requestUrl.contains(apiUrlPath)) {
				notifyConnected(appContext);
				if (needToSync) {
					json = readJsonArray(secureConnection.getInputStream());
				} else {
					json = readJsonArray(connection.getInputStream());
				}
			} else {
				JSONObject jsonE = null;
				String error = null;
				if (responseType != null && responseType.contains("application/json;charset=utf-8")
					&& requestUrl.contains(apiUrlPath)) {
					if (needToSync) {
						jsonE = readJsonObject(secureConnection.getErrorStream());
					} else {
						jsonE = readJsonObject(connection.getErrorStream());
					}
					if (jsonE != null && jsonE.has("error")) {
						error = jsonE.getString("error");
					}
				}
				if ((HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) && requestUrl.contains(apiUrlPath)) {
					Intent i = new Intent("jp.tamecco.ACTION_TOKEN_EXPIRED");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				}
				throw new ServerException(responseCode, error, apiUrlPath);
			}
		} catch (IOException e) {
			int errorCode = 0;
			if (e instanceof SocketTimeoutException) {
				errorCode = -1;
			} else if (e instanceof UnknownHostException) {
				errorCode = -2;
				notifyDisconnected(appContext);
			} else if (e instanceof IOException) {
				errorCode = -3;
			}
			String errStrFormat = null;
			if (e.getMessage() != null) {
				errStrFormat = e.getMessage();
			}
			throw new ServerException(errorCode, null, apiUrlPath);

		} catch (JSONException e) {
			throw new ServerException(0, null,
									  apiUrlPath);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (secureConnection != null) {
				secureConnection.disconnect();
			}
		}
		// Null when a 200 body is not a JSON array, since readJsonArray swallows read and parse
		// errors.
		return json;
	}

	/**
	 * Every POST made through this entry point uses the encryption path when the base URL is
	 * HTTPS. Only requestJsonObject with encrypt false, used by the signal and sensor uploads,
	 * sends plain JSON over HTTPS.
	 */
	private static JSONObject postJsonObject(String apiUrlPath, String params, String code)
    throws ServerException {

		return requestJsonObject(apiUrlPath, params, code, true);
	}

	/**
	 * Sends a POST and parses a JSON object, with a dedicated branch for 403 responses. On the
	 * plain HTTP scheme, encrypt has no effect, since openPlainPostConnection always writes params
	 * as given.
	 */
	private static JSONObject requestJsonObject(String apiUrlPath, String params, String code, boolean encrypt)
	throws ServerException {

		JSONObject json = null;
		String requestUrl;
		HttpURLConnection plainConnection = null;
		HttpsURLConnection secureConnection = null;
		boolean needToSync = baseUrl5.startsWith("https");
		try {
			String responseType = null;
			int responseCode;
			if (needToSync) {
				secureConnection = openPostConnection(apiUrlPath, params, code, encrypt);
				//Parse response//
				responseType = secureConnection.getContentType();
				responseCode = secureConnection.getResponseCode();
				requestUrl = secureConnection.getURL().toString();
			} else {
				plainConnection = openPlainPostConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = plainConnection.getContentType();
				responseCode = plainConnection.getResponseCode();
				requestUrl = plainConnection.getURL().toString();
			}
			if (responseCode == HttpURLConnection.HTTP_OK
				&& responseType != null && responseType.contains("application/json;charset=utf-8")
				&& requestUrl.contains(apiUrlPath)) {
				notifyConnected(appContext);
				if (needToSync) {
					json = readJsonObject(secureConnection.getInputStream());
				} else {
					json = readJsonObject(plainConnection.getInputStream());
				}
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN
					   && responseType != null && responseType.contentEquals("application/json;charset=utf-8")) {
				JSONObject jsonE = null;
				String error = null;
				if (needToSync) {
					jsonE = readJsonObject(secureConnection.getErrorStream());
				} else {
					jsonE = readJsonObject(plainConnection.getErrorStream());
				}
				if (jsonE != null && jsonE.has("error")) {
					error = jsonE.getString("error");
				}
				// Turns a 403 from a social login path into a provider number instead of the HTTP
				// status: 1 for Facebook, 2 for Google, 3 for Twitter, and 4 for Firebase, which
				// only occurs on the auth path. For example, a 403 from /api5/session/open/google
				// throws code 2 with the server's error text.
				if ("/api5/session/open/facebook".equals(apiUrlPath)) {
					throw new ServerException(1, error, apiUrlPath);
				} else if ("/api5/session/open/google".equals(apiUrlPath)) {
					throw new ServerException(2, error, apiUrlPath);
				} else if ("/api5/session/open/twitter".equals(apiUrlPath)) {
					throw new ServerException(3, error, apiUrlPath);
				} else if ("/api5/auth/google".equals(apiUrlPath)) {
					getInstance().setSessionCode(null);
					throw new ServerException(2, error, apiUrlPath);
				} else if ("/api5/auth/facebook".equals(apiUrlPath)) {
					getInstance().setSessionCode(null);
					throw new ServerException(1, error, apiUrlPath);
				} else if ("/api5/auth/twitter".equals(apiUrlPath)) {
					getInstance().setSessionCode(null);
					throw new ServerException(3, error, apiUrlPath);
				} else if ("/api5/auth/firebase".equals(apiUrlPath)) {
					getInstance().setSessionCode(null);
					throw new ServerException(4, error, apiUrlPath);
				} else {
					throw new ServerException(responseCode, error, apiUrlPath);
				}
			} else {
				JSONObject jsonE = null;
				String error = null;
				if (responseType != null && responseType.contains("application/json;charset=utf-8")
					&& requestUrl.contains(apiUrlPath)) {
					if (needToSync) {
						jsonE = readJsonObject(secureConnection.getErrorStream());
					} else {
						jsonE = readJsonObject(plainConnection.getErrorStream());
					}
					if (jsonE != null && jsonE.has("error")) {
						error = jsonE.getString("error");
					}
				}
				if ((HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) && requestUrl.contains(apiUrlPath)) {
					Intent i = new Intent("jp.tamecco.ACTION_TOKEN_EXPIRED");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				}
				throw new ServerException(responseCode, error, apiUrlPath);
			}
		} catch (IOException e) {
			int errorCode = 0;
			if (e instanceof SocketTimeoutException) {
				errorCode = -1;
			} else if (e instanceof UnknownHostException) {
				errorCode = -2;
				notifyDisconnected(appContext);
			} else if (e instanceof IOException) {
				errorCode = -3;
			}
			String errStrFormat = null;
			if (e.getMessage() != null) {
				errStrFormat = e.getMessage();
			}
			throw new ServerException(errorCode, null, apiUrlPath);

		} catch (JSONException e) {
			throw new ServerException(0, null,
									  apiUrlPath);
		} finally {
			if (plainConnection != null) {
				plainConnection.disconnect();
			}
			if (secureConnection != null) {
				secureConnection.disconnect();
			}
		}
		return json;
	}

	/**
	 * Encrypted POST that returns a JSON array. It is used for notice acknowledgement, program
	 * activation and the Wi-Fi level lookup.
	 */
	private static JSONArray postJsonArray(String apiUrlPath, String params, String code)
    throws ServerException {

		return requestJsonArray(apiUrlPath, params, code, true);
	}

	/**
	 * Success here needs only status 200 and a content type containing application/json, with no
	 * charset or final-URL check, and there is no 403 branch. The error branch still requires the
	 * exact charset and the path match before it reads an error message.
	 */
	private static JSONArray requestJsonArray(String apiUrlPath, String params, String code, boolean encrypt)
	throws ServerException {

		JSONArray json = null;
		String requestUrl;
		HttpURLConnection plainConnection = null;
		HttpsURLConnection secureConnection = null;
		boolean needToSync = baseUrl5.startsWith("https");
		try {
			int responseCode;
			String responseType = null;
			if (needToSync) {
				secureConnection = openPostConnection(apiUrlPath, params, code, encrypt);
				//Parse response//
				responseType = secureConnection.getContentType();
				responseCode = secureConnection.getResponseCode();
				requestUrl = secureConnection.getURL().toString();
			} else {
				plainConnection = openPlainPostConnection(apiUrlPath, params, code);
				//Parse response//
				responseType = plainConnection.getContentType();
				responseCode = plainConnection.getResponseCode();
				requestUrl = plainConnection.getURL().toString();
			}
			if (responseCode == HttpURLConnection.HTTP_OK
				&& responseType != null && responseType.contains("application/json")) {
				notifyConnected(appContext);
				if (needToSync) {
					json = readJsonArray(secureConnection.getInputStream());
				} else {
					json = readJsonArray(plainConnection.getInputStream());
				}
			} else {
				JSONObject jsonE = null;
				String error = null;
				if (responseType != null && responseType.contains("application/json;charset=utf-8")
					&& requestUrl.contains(apiUrlPath)) {
					if (needToSync) {
						jsonE = readJsonObject(secureConnection.getErrorStream());
					} else {
						jsonE = readJsonObject(plainConnection.getErrorStream());
					}
					if (jsonE != null && jsonE.has("error")) {
						error = jsonE.getString("error");
					}
				}
				if ((HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) && requestUrl.contains(apiUrlPath)) {
					Intent i = new Intent("jp.tamecco.ACTION_TOKEN_EXPIRED");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				}
				throw new ServerException(responseCode, error, apiUrlPath);
			}
		} catch (IOException e) {
			int errorCode = 0;
			if (e instanceof SocketTimeoutException) {
				errorCode = -1;
			} else if (e instanceof UnknownHostException) {
				errorCode = -2;
				notifyDisconnected(appContext);
			} else if (e instanceof IOException) {
				errorCode = -3;
			}
			String errStrFormat = null;
			if (e.getMessage() != null) {
				errStrFormat = e.getMessage();
			}
			throw new ServerException(errorCode, null, apiUrlPath);

		} catch (JSONException e) {
			throw new ServerException(0, null,
									  apiUrlPath);
		} finally {
			if (plainConnection != null) {
				plainConnection.disconnect();
			}
			if (secureConnection != null) {
				secureConnection.disconnect();
			}
		}
		return json;
	}

	/**
	 * Opens a POST over plain HTTP and always sends params unencrypted. Headers, doOutput and
	 * fixed-length mode must all be set before connect, because request properties cannot be
	 * changed once connected.
	 */
	private static HttpURLConnection openPlainPostConnection(String apiUrlPath, String params, String code)
	throws IOException {

		URL url = new URL(baseUrl5 + apiUrlPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");

		//Set headers//
		connection = applyHeaders(connection, code);

		boolean hasPayload = false;

		if (params != null && !params.isEmpty()) {
			hasPayload = true;
			// The declared length uses the default charset, while the write below uses UTF-8; on
			// Android the default charset is UTF-8, so both counts agree. Fixed-length mode needs
			// the written byte count to equal the declared size exactly; for example, é counts as
			// 2 bytes in both.
			byte[] bytes = params.getBytes();
			int payloadSize = bytes.length;
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(payloadSize);
		}
		// With params null or empty, the request goes out with no body and doOutput stays false.
		connection.connect();
		if (hasPayload) {
			//Write payload//
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(params.getBytes(Charset.forName("UTF-8")));
			//Clean up //
			out.flush();
			out.close();
		}
		return connection;
	}

	/**
	 * Opens an HTTPS POST, optionally encrypting the body first. With a payload, its body replaces
	 * params and its signature goes into a Signature header; without one, params are written as
	 * plain JSON. Each encrypted request also logs the encryption time as an Answers custom event.
	 */
	private static HttpsURLConnection openPostConnection(String apiUrlPath, String params, String code, boolean encrypt)
	throws IOException {

		EncryptedPayload payload = null;
		if (encrypt) {
			// elapsedRealtime is monotonic, so the measured duration stays valid even if the wall
			// clock changes during encryption.
			long startTime = SystemClock.elapsedRealtime();
			// Offline zone activities are encrypted with the session code alone. Every other path
			// also binds the device identifier, which is sent again as the UDID header below, so
			// the two path tests must stay in step.
			if (apiUrlPath.contains("zone/offline/activities")) {
				payload = EncryptedPayload.encrypt(params, code);
			} else {
				String udid = AppUtil.getDeviceIdentifier(appContext);
				payload = EncryptedPayload.encrypt(params, code, udid);
			}
			long endTime = SystemClock.elapsedRealtime();
			long elapsedMillis = endTime - startTime;
			CustomEvent event = new CustomEvent("Encrypt Network Request");
			event.putCustomAttribute("Request Type", AppUtil.stripApiPath(apiUrlPath));
			event.putCustomAttribute("Encrypt Time (ms)", Long.valueOf(elapsedMillis));

			// Buckets the duration for the analytics event. For example, 0 ms is logged as Less
			// than 1 ms and 1500 ms as more than 1000 ms.
			String elapsedRange;
			if (elapsedMillis < 1L) {
				elapsedRange = "Less than 1 ms";
			} else if (elapsedMillis <= 10L) {
				elapsedRange = "";
			} else if (elapsedMillis <= 100L) {
				elapsedRange = "";
			} else if (elapsedMillis <= 300L) {
				elapsedRange = "";
			} else if (elapsedMillis < 1000L) {
				elapsedRange = "";
			} else {
				elapsedRange = "more than 1000 ms";
			}
			event.putCustomAttribute("Speed Range", elapsedRange);

			// The logged size is the character count of the plaintext params, not the size of the
			// encrypted body. A null params counts as 0.
			String data;
			if (params != null) {
				data = params;
			} else {
				data = "";
			}
			event.putCustomAttribute("Data size", Integer.valueOf(data.length()));
			Answers.getInstance().logCustom(event);
		}

		URL url = new URL(baseUrl5 + apiUrlPath);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Set only when loadTrustedCertificate built a factory; otherwise the connection uses the
		// platform's default TLS trust.
		if (sslSocketFactory != null) {
			connection.setSSLSocketFactory(sslSocketFactory);
		}
		connection.setRequestMethod("POST");
		boolean hasPayload = false;

		// Mirrors the encryption branch above: the UDID header is added exactly for requests whose
		// payload was bound to the device identifier.
		if (encrypt && !apiUrlPath.contains("zone/offline/activities")) {
			String udid = AppUtil.getDeviceIdentifier(appContext);
			connection.setRequestProperty("UDID", udid);
		}

		// A payload from the encrypt step means the signed body is sent. No payload, which
		// includes every call with encrypt false, falls to the plain branch below.
		if (payload != null) {
			connection = applyHeaders(connection, code, payload.getSignature());
			// A payload without a body is sent with headers only, still carrying its signature.
			if (payload.getBody() != null) {
				hasPayload = true;
			}
			if (hasPayload) {
				// The same byte-count rule as in openPlainPostConnection applies to the encrypted
				// body string.
				byte[] bytes = payload.getBody().getBytes();
				int payloadSize = bytes.length;
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(payloadSize);
			}
			connection.connect();
			if (hasPayload) {
				//Write payload//
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(payload.getBody().getBytes(Charset.forName("UTF-8")));
				//Clean up //
				out.flush();
				out.close();
			}
		} else {
			//Set headers//
			connection = applyHeaders(connection, code);
			if (params != null && !params.isEmpty()) {
				hasPayload = true;
			}

			if (hasPayload) {
				byte[] bytes = params.getBytes();
				int payloadSize = bytes.length;
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(payloadSize);
			}
			connection.connect();
			if (hasPayload) {
				//Write payload//
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(params.getBytes(Charset.forName("UTF-8")));
				//Clean up //
				out.flush();
				out.close();
			}
		}
		return connection;
	}

	/**
	 * Builds a plain HTTP GET with the parameters as a query string. Uri.Builder percent-encodes
	 * each name and value, so a value like a b&c arrives as a%20b%26c.
	 */
	private static HttpURLConnection openGetConnection(String apiUrlPath, List<RequestParam> params, String code)
	throws IOException {

		Uri.Builder uriBuilder;
		// Both branches start from the same base URL; the only difference is whether query
		// parameters are appended.
		if (params != null && !params.isEmpty()) {
			uriBuilder = Uri.parse(baseUrl5 + apiUrlPath).buildUpon();
			for (RequestParam p : params) {
				uriBuilder.appendQueryParameter(p.getName(), p.getValue());
			}
		} else {
			uriBuilder = Uri.parse(baseUrl5 + apiUrlPath).buildUpon();
		}
		URL url = new URL(uriBuilder.toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");

		//Set headers//
		connection = applyHeaders(connection, code);

		// Only connects; getJsonObject or getJsonArray reads the response later.
		connection.connect();
		return connection;
	}

	/**
	 * HTTPS counterpart of openGetConnection. It applies the custom socket factory when present
	 * and always adds the device identifier as a UDID header, which the plain GET does not.
	 */
	private static HttpsURLConnection openSecureGetConnection(String apiUrlPath, List<RequestParam> params, String code)
	throws IOException {

		Uri.Builder uriBuilder = Uri.parse(baseUrl5 + apiUrlPath).buildUpon();
		if (params != null && !params.isEmpty()) {
			for (RequestParam p : params) {
				uriBuilder.appendQueryParameter(p.getName(), p.getValue());
			}
		}

		URL url = new URL(uriBuilder.toString());

		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

		if (sslSocketFactory != null) {
			connection.setSSLSocketFactory(sslSocketFactory);
		}
		connection.setRequestMethod("GET");

		//Set headers//
		connection = applyHeaders(connection, code);

		String udid = AppUtil.getDeviceIdentifier(appContext);
		connection.setRequestProperty("UDID", udid);

		connection.connect();

		return connection;
	}

	/**
	 * Sets the headers shared by every plain HTTP request. Both timeouts are 60000 ms, so a
	 * stalled call can wait up to a minute to connect and up to a minute of silence per read
	 * before a SocketTimeoutException, which callers map to code -1.
	 */
	private static HttpURLConnection applyHeaders(HttpURLConnection connection, String code) {

		//Set headers//
		if (code != null) {
			connection.setRequestProperty("Authorization", "code=" + code);
		}
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		connection.setRequestProperty("Provider", "Android");
		// This variant sends the build number as AppVersion; the HTTPS variant below sends the
		// same value under the name Version.
		connection.setRequestProperty("AppVersion", String.valueOf(100));
		connection.setRequestProperty("User-Agent", "Android " + Build.VERSION.RELEASE + " Pointly 3.4.7/"
																	 + Build.MANUFACTURER + " " + Build.MODEL);
		if (!snsHeaderDisabled) {
			connection.setRequestProperty("AvailableSns", String.valueOf(availableSns));
		}
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);

		return connection;
	}

	/**
	 * Java picks this overload whenever the static type is HttpsURLConnection, as in
	 * openSecureGetConnection and the secure upload. It adds no Signature header.
	 */
	private static HttpsURLConnection applyHeaders(HttpsURLConnection connection, String code) {
		return applyHeaders(connection, code, null);
	}

	/**
	 * Sets the same headers as the plain variant, plus an optional Signature and a client key
	 * header, with the version sent under the name Version.
	 */
	private static HttpsURLConnection applyHeaders(HttpsURLConnection connection, String code, String signature) {
		//Set headers//
		if (code != null) {
			connection.setRequestProperty("Authorization", "code=" + code);
		}
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		connection.setRequestProperty("Provider", "Android");
		connection.setRequestProperty("Version", String.valueOf(100));
		connection.setRequestProperty("User-Agent", "Android " + Build.VERSION.RELEASE + " Pointly 3.4.7/"
																	 + Build.MANUFACTURER + " " + Build.MODEL);
		if (!snsHeaderDisabled) {
			connection.setRequestProperty("AvailableSns", String.valueOf(availableSns));
		}
		// signature is null for every unencrypted call, so the Signature header appears only when
		// an encrypted payload supplied one.
		if (signature != null) {
			connection.setRequestProperty("Signature", signature);
		}

		connection.setRequestProperty("TameccoClientKey", "");

		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);

		return connection;
	}

	/**
	 * Reads the whole stream as UTF-8 and parses it as one JSON array, returning null instead of
	 * throwing on read or parse errors. readLine drops line endings and newlines are re-added;
	 * JSON treats them as whitespace, so the parse result is unchanged.
	 */
	private static JSONArray readJsonArray(InputStream inputStream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			reader.close();
			return new JSONArray(stringBuilder.toString());
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Object counterpart of readJsonArray that also accepts a null stream, which getErrorStream
	 * returns when there is no error body. It returns null for null input, unreadable input, or
	 * text that is not a JSON object.
	 */
	private static JSONObject readJsonObject(InputStream inputStream) {
		try {
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				return new JSONObject(stringBuilder.toString());
			}
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
		return null;
	}

	/**
	 * Posts a JPEG as multipart form data and parses a JSON object reply. Unlike the other
	 * helpers, it has no final-URL check, no connectivity broadcast and no 401 broadcast. I/O and
	 * JSON failures are wrapped through ServerException(Throwable), so they reach the caller with
	 * code 0 and the original cause, not the negative codes.
	 */
	private static JSONObject uploadImage(String apiUrlPath, byte[] jpegBytes, long timestamp, String code)
    throws ServerException {
		JSONObject json = null;
		HttpURLConnection plainConnection = null;
		HttpsURLConnection secureConnection = null;
		boolean needToSync = baseUrl5.startsWith("https");
		try {
			int responseCode;
			String responseType = null;
			if (needToSync) {
				secureConnection = openSecureUploadConnection(apiUrlPath, jpegBytes, timestamp, code);
				//Parse response//
				responseType = secureConnection.getContentType();
				responseCode = secureConnection.getResponseCode();
			} else {
				plainConnection = openUploadConnection(apiUrlPath, jpegBytes, timestamp, code);
				//Parse response//
				responseType = plainConnection.getContentType();
				responseCode = plainConnection.getResponseCode();
			}
			if (responseCode == HttpURLConnection.HTTP_OK
				&& responseType != null && responseType.contains("application/json")) {
				if (needToSync) {
					json = readJsonObject(secureConnection.getInputStream());
				} else {
					json = readJsonObject(plainConnection.getInputStream());
				}
			} else {
				JSONObject jsonE = null;
				String error = null;
				if (responseType != null && responseType.contains("application/json;charset=utf-8")) {
					if (needToSync) {
						jsonE = readJsonObject(secureConnection.getErrorStream());
					} else {
						jsonE = readJsonObject(plainConnection.getErrorStream());
					}
					if (jsonE != null && jsonE.has("error")) {
						error = jsonE.getString("error");
					}
				}

				throw new ServerException(responseCode, error, apiUrlPath);
			}
		} catch (IOException e) {
			throw new ServerException(e);
		} catch (JSONException e) {
			throw new ServerException(e);
		} finally {
			if (plainConnection != null) {
				plainConnection.disconnect();
			}
			if (secureConnection != null) {
				secureConnection.disconnect();
			}
		}
		return json;
	}

	/**
	 * Writes a single-part multipart body. The boundary is asterisks around the current time in
	 * milliseconds; multipart framing only requires that it not appear inside the JPEG bytes.
	 * Fixed-length mode needs the exact body size, which is computed before anything is written.
	 */
	private static HttpURLConnection openUploadConnection(String apiUrlPath, byte[] jpegBytes, long timestamp,
														  String code) throws IOException {
		String boundary = "***" + System.currentTimeMillis() + "***";

		URL url = new URL(baseUrl5 + apiUrlPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		//Set headers//
		connection = applyHeaders(connection, code);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		boolean hasPayload = false;

		if (jpegBytes != null && jpegBytes.length != 0) {
			hasPayload = true;
			String contentDisposition =
				"Content-Disposition: form-data; name=\"file\"; filename=\"" + timestamp + ".jpg\"";
			String contentType = "Content-Type: image/jpeg";
			int payloadSize = contentDisposition.getBytes().length + contentType.getBytes().length
							  + "--".getBytes().length * 3
							  + boundary.getBytes().length * 2
							  + "\r\n".getBytes().length * 5
							  + jpegBytes.length;
			connection.setRequestProperty("Content-Length", String.valueOf(jpegBytes.length));
			connection.setFixedLengthStreamingMode(payloadSize);
		}
		// With no image bytes, nothing is written and connect is not called here; getResponseCode
		// in uploadImage then opens the connection.
		if (hasPayload) {
			connection.connect();
			//Write payload//
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			//written by TEXT ---
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						   + timestamp + ".jpg" + "\"" + "\r\n");
			out.writeBytes("Content-Type: image/jpeg" + "\r\n");
			out.writeBytes("\r\n");
			//written by BINARY ---
			out.write(jpegBytes);
			out.writeBytes("\r\n");
			// The closing delimiter is the boundary followed by -- with no trailing CRLF, which
			// the size sum above assumes.
			out.writeBytes("--" + boundary + "--");

			//Clean up //
			out.flush();
			out.close();
		}
		return connection;
	}

	/**
	 * HTTPS copy of openUploadConnection with the same body layout and size arithmetic. It does
	 * not apply the custom socket factory and sends no UDID header, so the upload runs under the
	 * platform's default trust.
	 */
	private static HttpsURLConnection openSecureUploadConnection(String apiUrlPath, byte[] jpegBytes, long timestamp,
																 String code) throws IOException {
		String boundary = "***" + System.currentTimeMillis() + "***";

		URL url = new URL(baseUrl5 + apiUrlPath);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		//Set headers//
		connection = applyHeaders(connection, code);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		boolean hasPayload = false;

		if (jpegBytes != null && jpegBytes.length != 0) {
			hasPayload = true;
			String contentDisposition =
				"Content-Disposition: form-data; name=\"file\"; filename=\"" + timestamp + ".jpg\"";
			String contentType = "Content-Type: image/jpeg";
			int payloadSize = contentDisposition.getBytes().length + contentType.getBytes().length
							  + "--".getBytes().length * 3
							  + boundary.getBytes().length * 2
							  + "\r\n".getBytes().length * 5
							  + jpegBytes.length;
			connection.setRequestProperty("Content-Length", String.valueOf(jpegBytes.length));
			connection.setFixedLengthStreamingMode(payloadSize);
		}
		if (hasPayload) {
			connection.connect();
			//Write payload//
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			//written by TEXT ---
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						   + timestamp + ".jpg" + "\"" + "\r\n");
			out.writeBytes("Content-Type: image/jpeg" + "\r\n");
			out.writeBytes("\r\n");
			//written by BINARY ---
			out.write(jpegBytes);
			out.writeBytes("\r\n");
			out.writeBytes("--" + boundary + "--");

			//Clean up //
			out.flush();
			out.close();
		}
		return connection;
	}

	/**
	 * Flattens a parameter list into one JSON object with string values, so a page of 2 is sent as
	 * the string 2. A repeated name keeps its last value, since put replaces. A null or empty
	 * list, or a failed put, yields null, which makes the POST helpers send no body.
	 */
	private static String toJsonString(List<RequestParam> params) {
		if (params != null && !params.isEmpty()) {
			JSONObject json = new JSONObject();
			try {
				for (RequestParam p : params) {
					json.put(p.getName(), p.getValue());
				}
				return json.toString();
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * Called only for UnknownHostException. Tells in-process listeners through a local broadcast
	 * that connectivity is lost, and stores false as text under the connectivity key.
	 */
	private static void notifyDisconnected(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, StampoBaseActivity.class);
			intent.setAction("jp.tamecco.ACTION_CONNECTIVITY");
			intent.putExtra("extra_connectivity", false);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			SettingsStore.putValue(context, "connectivity", String.valueOf(false));
		}
	}

	/**
	 * Broadcasts restored connectivity locally, sends an explicit system broadcast addressed to
	 * NewWifiScanReceiver, and stores true as text under the connectivity key.
	 */
	private static void notifyConnected(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, StampoBaseActivity.class);
			intent.setAction("jp.tamecco.ACTION_CONNECTIVITY");
			intent.putExtra("extra_connectivity", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Intent wifiIntent = new Intent(context, NewWifiScanReceiver.class);
			wifiIntent.setAction("jp.tamecco.ACTION_CONNECTIVITY");
			context.sendBroadcast(wifiIntent);
			SettingsStore.putValue(context, "connectivity", String.valueOf(true));
		}
	}

	public String getSessionCode() {
		return this.sessionCode;
	}

	public void setSessionCode(String code) {
		this.sessionCode = code;
	}

	/**
	 * True once an open*Session call has stored a code; false after close, clear, or a 403 from an
	 * auth path.
	 */
	public boolean hasSession() {
		return (this.sessionCode != null);
	}

	public void setAvailableSnsText(int availableSns) {
		this.availableSnsText = String.valueOf(availableSns);
	}

	/**
	 * Because the field is static, this changes the AvailableSns header for every later request in
	 * the process.
	 */
	public void setAvailableSns(int availableSns) {
		this.availableSns = availableSns;
	}

	public void setSnsHeaderDisabled(boolean disabled) {
		this.snsHeaderDisabled = disabled;
	}

	/**
	 * Opens a session with no credentials. Any existing session is closed first; if that close
	 * fails, closeSession has still cleared the code, but its ServerException propagates and no
	 * new session is opened. On success, the reply's code field becomes the session code for all
	 * later calls.
	 */
	public JSONObject openTemporarySession(String deviceToken) throws ServerException {
		JSONObject result = null;
		if (sessionCode != null) {
			closeSession();
		}
		// device_token is optional, while provider and lang are always sent. No Authorization
		// header goes out, because the code argument is null.
		List<RequestParam> params = new ArrayList<RequestParam>();
		if (deviceToken != null) {
			params.add(new RequestParam("device_token", deviceToken));
		}
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = postJsonObject("/api5/session/open/temporary", toJsonString(params), null);

		try {
			sessionCode = result.getString("code");
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return result;
	}

	/**
	 * Same close-then-open sequence as openTemporarySession, with email and password in the POST
	 * body, which is encrypted when the base URL is HTTPS.
	 */
	public JSONObject openNativeSession(String deviceToken, String email, String password) throws ServerException {
		JSONObject result = null;
		if (sessionCode != null) {
			closeSession();
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		if (deviceToken != null) {
			params.add(new RequestParam("device_token", deviceToken));
		}
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("email", email));
		params.add(new RequestParam("password", password));
		result = postJsonObject("/api5/session/open/native", toJsonString(params), null);

		try {
			sessionCode = result.getString("code");
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return result;
	}

	/**
	 * A 403 throws code 1 instead of the HTTP status. Any earlier session has already been closed
	 * by then.
	 */
	public JSONObject openFacebookSession(String deviceToken, String fbToken, long fbExpiresAt)
	throws ServerException {

		JSONObject result = null;
		if (sessionCode != null) {
			closeSession();
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		if (deviceToken != null) {
			params.add(new RequestParam("device_token", deviceToken));
		}
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", fbToken));
		// The expiry arrives in milliseconds and is sent in whole seconds; for example, 1500999
		// becomes 1500.
		params.add(new RequestParam("expires_at", String.valueOf(fbExpiresAt / 1000)));
		result = postJsonObject("/api5/session/open/facebook", toJsonString(params), null);

		try {
			sessionCode = result.getString("code");
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return result;
	}

	/**
	 * A 403 throws code 2. Any earlier session has already been closed by then.
	 */
	public JSONObject openGoogleSession(String deviceToken, String gpToken) throws ServerException {
		JSONObject result = null;
		if (sessionCode != null) {
			closeSession();
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		if (deviceToken != null) {
			params.add(new RequestParam("device_token", deviceToken));
		}
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", gpToken));
		result = postJsonObject("/api5/session/open/google", toJsonString(params), null);

		try {
			sessionCode = result.getString("code");
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return result;
	}

	/**
	 * A 403 throws code 3 instead of the HTTP status.
	 */
	public JSONObject openTwitterSession(String deviceToken, String accessToken, String accessTokenSecret)
	throws ServerException {

		JSONObject result = null;
		if (sessionCode != null) {
			closeSession();
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		if (deviceToken != null) {
			params.add(new RequestParam("device_token", deviceToken));
		}
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", accessToken));
		params.add(new RequestParam("token_secret", accessTokenSecret));
		result = postJsonObject("/api5/session/open/twitter", toJsonString(params), null);

		try {
			sessionCode = result.getString("code");
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return result;
	}

	/**
	 * Clears the local session code even if the server call throws, so no code survives an
	 * attempted close; the exception still reaches the caller. With no session, the request goes
	 * out without an Authorization header.
	 */
	public void closeSession() throws ServerException {
		try {
			postJsonObject("/api5/session/close", (String) null, sessionCode);
		} finally {
			sessionCode = null;
		}
	}

	/**
	 * Unlike closeSession, a failed request leaves the session code in place, so the same code can
	 * be used for a retry.
	 */
	public void closeSessionNow() throws ServerException {
		postJsonObject("/api5/session/close", (String) null, sessionCode);
		sessionCode = null;
	}

	/**
	 * Forgets the session locally without contacting the server.
	 */
	public void clearSession() {
		this.sessionCode = null;
	}

	/**
	 * Links credentials to the current session, keeping sessionCode and sending it for
	 * authorization. A 403 here keeps code 403, since /api5/auth/native is not among the paths
	 * requestJsonObject maps.
	 */
	public JSONObject authenticateNative(String email, String password) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("email", email));
		params.add(new RequestParam("password", password));
		result = postJsonObject("/api5/auth/native", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * A 403 clears the session and throws code 1. The expiry is converted to seconds, as in
	 * openFacebookSession.
	 */
	public JSONObject authenticateFacebook(String fbToken, long fbExpiresAt) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", fbToken));
		params.add(new RequestParam("expires_at", String.valueOf(fbExpiresAt / 1000)));
		result = postJsonObject("/api5/auth/facebook", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * A 403 clears the session and throws code 2.
	 */
	public JSONObject authenticateGoogle(String gpToken) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", gpToken));
		result = postJsonObject("/api5/auth/google", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Either password may be null and is then left out. The reply is discarded.
	 */
	public void changePassword(String currentPassword, String newPassword) throws ServerException {
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (currentPassword != null) {
			params.add(new RequestParam("current_password", currentPassword));
		}
		if (newPassword != null) {
			params.add(new RequestParam("new_password", newPassword));
		}
		postJsonObject("/api5/profile/password", toJsonString(params), sessionCode);
	}

	/**
	 * A 403 clears the session and throws code 3.
	 */
	public JSONObject authenticateTwitter(String accessToken, String accessTokenSecret) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("token", accessToken));
		params.add(new RequestParam("token_secret", accessTokenSecret));
		result = postJsonObject("/api5/auth/twitter", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * The token is sent as access_token. A 403 clears the session and throws code 4.
	 */
	public JSONObject authenticateFirebase(String fbToken) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("access_token", fbToken));
		result = postJsonObject("/api5/auth/firebase", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * No session check: with a null code, the GET goes out without an Authorization header.
	 */
	public JSONObject getProfile() throws ServerException {
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		return getJsonObject("/api5/profile", params, sessionCode);
	}

	/**
	 * Unpacks the profile into the long overload, whose filters decide which values are actually
	 * sent.
	 */
	public JSONObject updateProfile(Profile profile) throws ServerException {
		return updateProfile(
			profile.getEmail(),
			profile.getPassword(),
			profile.getLastName(),
			profile.getFirstName(),
			profile.getGender(),
			profile.getBirthday(),
			profile.getPostalCode(),
			profile.getActivity(),
			profile.getMyCardsDeals(),
			profile.getStoresNearbyDeals()
		);
	}

	/**
	 * Sends only fields that carry a value: strings when non-null, gender only when 1 or 2, and
	 * the three flags only when 0 or 1, converted to false or true. For example, gender 0 with
	 * activity 1 sends no gender and is_private true, while activity -1 leaves is_private out.
	 */
	public JSONObject updateProfile(
		String email, String password, String lastName, String firstName,
		int gender, String birthday, String postCode, int activity, int myCardsDeals, int storesNearbyDeals)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (password != null) {
			params.add(new RequestParam("password", password));
		}
		if (email != null) {
			params.add(new RequestParam("email", email));
		}
		if (lastName != null) {
			params.add(new RequestParam("last_name", lastName));
		}
		if (firstName != null) {
			params.add(new RequestParam("first_name", firstName));
		}
		if (gender == 1 || gender == 2) {
			params.add(new RequestParam("gender", String.valueOf(gender)));
		}
		if (postCode != null) {
			params.add(new RequestParam("postal_code", postCode));
		}
		if (birthday != null) {
			params.add(new RequestParam("birthday", birthday));
		}
		if (activity == 0 || activity == 1) {
			params.add(new RequestParam("is_private", String.valueOf(activity > 0)));
		}
		if (myCardsDeals == 0 || myCardsDeals == 1) {
			params.add(new RequestParam("push_notification", String.valueOf(myCardsDeals > 0)));
		}
		if (storesNearbyDeals == 0 || storesNearbyDeals == 1) {
			params.add(new RequestParam("geofence", String.valueOf(storesNearbyDeals > 0)));
		}
		result = postJsonObject("/api5/profile", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Posts to the same profile endpoint with only the date, sent as a decimal string.
	 */
	public JSONObject updateNeedsTosDate(long date) throws ServerException {
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("needs_tos_date", String.valueOf(date)));
		return postJsonObject("/api5/profile", toJsonString(params), sessionCode);
	}

	/**
	 * The user data id goes into the path. The float coordinates are sent as decimal strings.
	 */
	public JSONObject addUserData(UserData userData, float latitude, float longitude)
	throws ServerException {
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("data", userData.data));
		params.add(new RequestParam("format", String.valueOf(userData.format)));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		return postJsonObject("/api5/user_data/" + userData.userDataId + "/add",
							  toJsonString(params), sessionCode);
	}

	/**
	 * Mirrors addUserData without coordinates, posting to the remove path.
	 */
	public JSONObject removeUserData(UserData userData) throws ServerException {
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("data", userData.data));
		params.add(new RequestParam("format", String.valueOf(userData.format)));
		return postJsonObject("/api5/user_data/" + userData.userDataId + "/remove",
							  toJsonString(params), sessionCode);
	}

	/**
	 * Forwards both values exactly as given.
	 */
	public JSONObject verifyDigits(String provider, String credentials) throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("x_auth_service_provider", provider));
		params.add(new RequestParam("x_verify_credentials_authorization", credentials));
		result = postJsonObject("/api5/verification/digits", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * With no session, the request carries no Authorization header.
	 */
	public JSONObject resetPassword(String email) throws ServerException {
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("email", email));
		return postJsonObject("/api5/profile/password/reset", toJsonString(params), sessionCode);
	}

	/**
	 * The address is sent as new_email and the reply is discarded.
	 */
	public void updateEmail(String email) throws ServerException {
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("new_email", email));
		postJsonObject("/api5/profile/email", toJsonString(params), sessionCode);
	}

	/**
	 * Returns null without a request when there is no session.
	 */
	public JSONArray getCategories() throws ServerException {
		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = getJsonArray("/api5/categories", params, sessionCode);
		return result;
	}

	/**
	 * No session check and no lang. The selected value is sent as given.
	 */
	public void updateCategories(String selected) throws ServerException {
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("selected", selected));
		postJsonObject("/api5/categories", toJsonString(params), sessionCode);
	}

	public JSONArray getImportantNotices() throws ServerException {
		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = getJsonArray("/api5/important_notices", params, sessionCode);
		return result;
	}

	/**
	 * Does nothing for an id of zero or less, or without a session. The body is raw JSON rather
	 * than toJsonString output, so the id stays a number in a one-element array; for example, 42
	 * is sent as [42]. The array reply is discarded.
	 */
	public void acknowledgeNotice(long id) throws ServerException {
		if (id <= 0 || sessionCode == null) return;
		JSONObject params = new JSONObject();
		JSONArray ids = new JSONArray();
		try {
			ids.put(0, id);
			params.put("lang", AppUtil.getLanguage2());
			params.put("important_notice_ids", ids);
		} catch (JSONException ignored) {
			return;
		}
		postJsonArray("/api5/important_notices", params.toString(), sessionCode);
	}

	/**
	 * Returns null without a session. Every parameter is always sent, including zero coordinates.
	 */
	public JSONArray searchPlaces(String query, double latitude, double longitude, int page, int limit)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("", query));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		params.add(new RequestParam("page", String.valueOf(page)));
		params.add(new RequestParam("limit", String.valueOf(limit)));
		result = getJsonArray("/api5/search", params, sessionCode);
		return result;
	}

	public JSONArray searchSupportPlaces(String query, double latitude, double longitude, int page, int limit)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("", query));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		params.add(new RequestParam("page", String.valueOf(page)));
		params.add(new RequestParam("limit", String.valueOf(limit)));
		result = getJsonArray("/api5/search/support_places", params, sessionCode);
		return result;
	}

	public JSONArray getPlaces(double latitude, double longitude, int page, int limit)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		params.add(new RequestParam("page", String.valueOf(page)));
		params.add(new RequestParam("limit", String.valueOf(limit)));
		result = getJsonArray("/api5/places", params, sessionCode);
		return result;
	}

	/**
	 * No session check, unlike getPlaces. The id goes into the path.
	 */
	public JSONObject getPlace(long id) throws ServerException {
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		return getJsonObject("/api5/place/" + id, params, sessionCode);
	}

	/**
	 * Zero counts as unset: a latitude, longitude or page of 0 is left out, so a real coordinate
	 * of exactly 0 is omitted too. The page size is fixed at 10, and there is no session check.
	 */
	public JSONArray getRelatedPlaces(long placeId, double latitude, double longitude, int page)
	throws ServerException {

		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (latitude != 0) {
			params.add(new RequestParam("latitude", String.valueOf(latitude)));
		}
		if (longitude != 0) {
			params.add(new RequestParam("longitude", String.valueOf(longitude)));
		}
		if (page != 0) {
			params.add(new RequestParam("page", String.valueOf(page)));
		}
		params.add(new RequestParam("limit", String.valueOf(10)));
		return getJsonArray("/api5/place/" + placeId + "/related_places", params,
							sessionCode);
	}

	/**
	 * Category ids are joined by AppUtil.joinInts into one type value. A null array leaves the
	 * parameter out.
	 */
	public JSONArray getPrograms(int[] categories, int page, int limit)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (categories != null) {
			params.add(new RequestParam("type", AppUtil.joinInts("", categories)));
		}
		params.add(new RequestParam("page", String.valueOf(page)));
		params.add(new RequestParam("limit", String.valueOf(limit)));
		result = getJsonArray("/api5/programs", params, sessionCode);
		return result;
	}

	/**
	 * Returns a JSON object rather than an array, unlike getPlaces, and null without a session.
	 */
	public JSONObject getOffers(double latitude, double longitude, int page, int limit)
	throws ServerException {

		JSONObject result = null;
		if (sessionCode == null) return null;
		List<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		params.add(new RequestParam("page", String.valueOf(page)));
		params.add(new RequestParam("limit", String.valueOf(limit)));
		result = getJsonObject("/api5/offers", params, sessionCode);
		return result;
	}

	public JSONObject getZoneInfo() throws ServerException {
		return sessionCode != null ? getJsonObject("", (List<RequestParam>) null, sessionCode) : null;
	}

	public JSONObject getProgram(long id, double latitude, double longitude)
	throws ServerException {

		JSONObject result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		result = getJsonObject("/api5/program/" + id, params,
							   sessionCode);
		return result;
	}

	/**
	 * Adds the program without a barcode; the four-argument form then omits both barcode and
	 * format.
	 */
	public JSONObject addProgram(long id, long placeId)
	throws ServerException {
		return addProgram(id, placeId, null, null);
	}

	public JSONObject addProgram(long id, long placeId, String barcodeData, String barcodeFormat)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("place_id", String.valueOf(placeId)));
		// Barcode data and format are sent together or not at all; if only one is given, it is
		// dropped.
		if (barcodeData != null && barcodeFormat != null) {
			params.add(new RequestParam("barcode", barcodeData));
			params.add(new RequestParam("format", barcodeFormat));
		}
		result = postJsonObject("/api5/program/" + id + "/add",
								toJsonString(params), sessionCode);
		return result;
	}

	public JSONObject removeProgram(long id)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = postJsonObject("/api5/program/" + id + "/remove",
								toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Shared by redeemProgram and redeemProgramByBarcode, each of which fills one of the two
	 * content slots. rank_index is sent only when it is 0 or more, so -1 means no rank.
	 */
	private JSONObject redeemProgramByContent(long id, int rankIndex, String contentData, String barcodeData)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (contentData != null) {
			params.add(new RequestParam("content", contentData));
		}
		if (barcodeData != null) {
			params.add(new RequestParam("", barcodeData));
		}
		if (-1 < rankIndex) {
			params.add(new RequestParam("rank_index", String.valueOf(rankIndex)));
		}
		result = postJsonObject("/api5/program/" + id + "/redeem",
								toJsonString(params), sessionCode);
		return result;

	}

	/**
	 * ssid and bssid are sent only when ssidOverride is true, and each only if non-null. With the
	 * override off, only lang and the rank reach the same redeem endpoint.
	 */
	public JSONObject redeemProgramByWifi(long id, int rankIndex, String ssid, String bssid, boolean ssidOverride)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (ssidOverride) {
			if (ssid != null) {
				params.add(new RequestParam("ssid", ssid));
			}
			if (bssid != null) {
				params.add(new RequestParam("bssid", bssid));
			}
		}
		if (-1 < rankIndex) {
			params.add(new RequestParam("rank_index", String.valueOf(rankIndex)));
		}
		result = postJsonObject("/api5/program/" + id + "/redeem",
								toJsonString(params), sessionCode);
		return result;

	}

	/**
	 * Same zero-as-unset rules and fixed page size of 10 as getRelatedPlaces.
	 */
	public JSONArray getProgramPlaces(long programId, double latitude, double longitude, int page)
	throws ServerException {

		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (latitude != 0) {
			params.add(new RequestParam("latitude", String.valueOf(latitude)));
		}
		if (longitude != 0) {
			params.add(new RequestParam("longitude", String.valueOf(longitude)));
		}
		if (page != 0) {
			params.add(new RequestParam("page", String.valueOf(page)));
		}
		params.add(new RequestParam("limit", String.valueOf(10)));
		return getJsonArray("/api5/program/" + programId + "/places", params,
							sessionCode);
	}

	public JSONObject redeemProgram(long id, int rankIndex, String qrCodeData)
	throws ServerException {
		return redeemProgramByContent(id, rankIndex, qrCodeData, null);
	}

	public JSONObject redeemProgramByBarcode(long id, int rankIndex, String barcodeData)
	throws ServerException {
		return redeemProgramByContent(id, rankIndex, null, barcodeData);
	}

	/**
	 * Sends latitude, longitude and accuracy as decimal strings. The access point's ssid and bssid
	 * are added only when one is given.
	 */
	public JSONObject sendLocation(Location location, WifiAp wifiAp)
	throws ServerException {

		JSONObject result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("latitude", String.valueOf(location.getLatitude())));
		params.add(new RequestParam("longitude", String.valueOf(location.getLongitude())));
		params.add(new RequestParam("accuracy", String.valueOf(location.getAccuracy())));
		if (wifiAp != null) {
			params.add(new RequestParam("ssid", wifiAp.getSsid()));
			params.add(new RequestParam("bssid", wifiAp.getBssid()));
		}
		result = postJsonObject("/api5/location", toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Returns null without a session. Coordinates are always sent, even when zero.
	 */
	public JSONArray getProgramFence(double latitude, double longitude)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		result = getJsonArray("/api5/program/fence", params, sessionCode);
		return result;
	}

	/**
	 * Fetches one program through the activation endpoint with a single id and returns its only
	 * element. No session, a null reply, or an array of any other length gives null.
	 */
	public JSONObject getProgramById(long id)
	throws ServerException {

		JSONArray result = activatePrograms(new long[]{id});
		JSONObject program = null;
		if (result == null || result.length() != 1) {
			return null;
		}
		try {
			program = result.getJSONObject(0);
		} catch (JSONException e) {
			throw new ServerException(e);
		}
		return program;
	}

	/**
	 * AppUtil.joinLongs joins the ids into one path segment, so all the programs are activated in
	 * a single POST.
	 */
	public JSONArray activatePrograms(long[] id)
	throws ServerException {

		JSONArray result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = postJsonArray("/api5/program/" + AppUtil.joinLongs("", id) + "/activate",
							   toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Location and referer are sent only for a positive type, with the type itself as the referer.
	 * The session check comes after the list is built, so without a session nothing is sent and
	 * null is returned.
	 */
	public JSONObject openProgram(long programId, double latitude, double longitude, int type)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (type > 0) {
			params.add(new RequestParam("latitude", String.valueOf(latitude)));
			params.add(new RequestParam("longitude", String.valueOf(longitude)));
			params.add(new RequestParam("referer", String.valueOf(type)));
		}
		if (sessionCode == null) {
			return null;
		}
		result = postJsonObject("/api5/program/" + programId + "/open",
								toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * Collects whichever identifiers are non-null and picks the endpoint from them. A mac address,
	 * or a complete uuid, major and minor triple, switches to /api5/accumulate/lowtouch; otherwise
	 * /api5/accumulate is used. ssid and bssid are sent only as a pair, and the coordinates are
	 * always sent.
	 */
	private JSONObject accumulatePoints(String content, String query, String ssid, String bssid,
										String devId, String macId, String uuid, String major, String minor,
										double latitude, double longitude)
	throws ServerException {

		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		boolean highTouch = true;
		if (content != null) {
			params.add(new RequestParam("content", content));
		}
		if (query != null) {
			params.add(new RequestParam("", query));
		}
		if (ssid != null && bssid != null) {
			params.add(new RequestParam("ssid", ssid));
			params.add(new RequestParam("bssid", bssid));
		}
		if (devId != null) {
			params.add(new RequestParam ("model_name", devId));
		}
		if (macId != null) {
			params.add(new RequestParam ("mac_address", macId));
			highTouch = false;
		}
		if (uuid != null && major != null && minor != null) {
			params.add(new RequestParam("uuid", uuid));
			params.add(new RequestParam("major", major));
			params.add(new RequestParam("minor", minor));
			highTouch = false;
		}
		params.add(new RequestParam("latitude", String.valueOf(latitude)));
		params.add(new RequestParam("longitude", String.valueOf(longitude)));
		if (sessionCode == null) {
			return null;
		}
		if (highTouch) {
			result = postJsonObject("/api5/accumulate", toJsonString(params), sessionCode);
		} else {
			result = postJsonObject("/api5/accumulate/lowtouch", toJsonString(params), sessionCode);
		}
		return result;
	}

	public JSONObject accumulateByContent(String qrCodeData, double latitude, double longitude)
	throws ServerException {
		return accumulatePoints(qrCodeData, null, null,
								null, null, null, null, null, null, latitude, longitude);
	}

	/**
	 * The address is passed in the second slot, not the macId slot, so highTouch stays true and
	 * the call goes to /api5/accumulate.
	 */
	public JSONObject accumulateByMacAddress(String macAddress, double latitude, double longitude)
	throws ServerException {
		return accumulatePoints(null, macAddress, null, null, null, null,
								null, null, null, latitude, longitude);
	}

	public JSONObject accumulateByWifi(String ssid, String bssid, double latitude, double longitude)
	throws ServerException {
		return accumulatePoints(null, null, ssid, bssid, null, null, null, null, null, latitude, longitude);
	}

	/**
	 * A non-null macId routes the call to the low-touch endpoint. With macId null and only devId,
	 * it stays on /api5/accumulate.
	 */
	public JSONObject accumulateByBeacon(String devId, String macId, double latitude, double longitude)
	throws ServerException {
		return accumulatePoints(null, null, null, null, devId, macId, null, null, null, latitude, longitude);
	}

	/**
	 * The beacon triple counts only when all three values are non-null; a partial triple is
	 * dropped without an error.
	 */
	public JSONObject accumulateByModelAndWifi(String uuid, String major, String minor, String devId,
											   String macId, double latitude, double longitude)
	throws ServerException {
		return accumulatePoints(null, null, null, null, devId, macId, uuid, major, minor, latitude, longitude);
	}

	/**
	 * Works without a session. provider and version are always sent.
	 */
	public JSONObject checkClientVersion(int versionCode)
	throws ServerException {
		JSONObject result = null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		params.add(new RequestParam("provider", "android"));
		params.add(new RequestParam("version", String.valueOf(versionCode)));
		result = getJsonObject("/api5/check_client_version", params, sessionCode);
		return result;
	}

	public JSONObject getSurvey(long surveyId) throws ServerException {
		JSONObject result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = getJsonObject("/api5/survey/" + surveyId, params,
							   sessionCode);
		return result;
	}

	/**
	 * Each map entry becomes one parameter. lang is added last, so it replaces any answer keyed
	 * lang when toJsonString builds the body.
	 */
	public JSONObject answerSurvey(long surveyId, Map<String, String> answers) throws ServerException {
		JSONObject result = null;
		if (sessionCode == null) {
			return null;
		}
		List<RequestParam> params = new ArrayList<RequestParam>();
		for (String key : answers.keySet()) {
			params.add(new RequestParam(key, answers.get(key)));
		}
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		result = postJsonObject("/api5/survey/" + surveyId,
								toJsonString(params), sessionCode);
		return result;
	}

	/**
	 * GET with no query parameters at all, not even lang. Returns null without a session.
	 */
	public JSONArray getWifiApSsids() throws ServerException {
		return sessionCode != null ? getJsonArray("/api5/zone/wifi_ap/ssid", (List<RequestParam>) null, sessionCode) : null;
	}

	/**
	 * Builds the body as raw JSON so each access point stays a nested object with ssid and bssid.
	 * A JSONException while building is ignored and whatever was already put is still sent. With a
	 * null or empty list, only lang is sent.
	 */
	public JSONArray getWifiApLevels(List<WifiAp> wifiAps) throws ServerException {
		if (sessionCode == null) return null;

		final JSONObject requestBody = new JSONObject();

		try {
			requestBody.put("lang", AppUtil.getLanguage2());

			if (wifiAps != null && !wifiAps.isEmpty()) {
				final JSONArray params = new JSONArray();

				for (WifiAp ap : wifiAps) {
					final JSONObject jsonAp = new JSONObject();
					jsonAp.put("ssid", ap.getSsid());
					jsonAp.put("bssid", ap.getBssid());
					params.put(jsonAp);
				}

				requestBody.put("", params);
			}
		} catch (JSONException e) {
		}

		return postJsonArray("/api5/zone/wifi_ap/levels", requestBody.toString(), sessionCode);
	}

	/**
	 * Like getWifiApSsids, sends no query parameters and returns null without a session.
	 */
	public JSONArray getBeacons() throws ServerException {
		return sessionCode != null ? getJsonArray("/api5/zone/beacons", (List<RequestParam>) null, sessionCode) :
			   null;
	}

	public JSONObject getZoneStatus(String ssid, String bssid) throws ServerException {
		if (sessionCode == null) return null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("ssid", ssid));
		params.add(new RequestParam("bssid", bssid));
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		return getJsonObject("/api5/zone/status", params, sessionCode);
	}

	public JSONObject preRedeemCheck(long programId) throws ServerException {
		if (sessionCode == null) return null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		return getJsonObject("/api5/program/" + programId + "/pre_redeem_check", params, sessionCode);
	}

	/**
	 * The path contains zone/offline/activities, so openPostConnection encrypts with the session
	 * code alone and sends no UDID header. body is the caller's ready-made JSON text.
	 */
	public JSONObject sendZoneOfflineActivities(String body) throws ServerException {
		if (sessionCode == null) return null;
		return postJsonObject("/api5/zone/offline/activities", body, sessionCode);
	}

	/**
	 * Unlike the zone variant, this one rejects a null body. Its path does not match the offline
	 * zone test, so it uses the device-bound encryption and the UDID header.
	 */
	public JSONObject sendProgramOfflineActivities(String body) throws ServerException {
		if (sessionCode == null || body == null) return null;
		return postJsonObject("/api5/program/offline/activities", body, sessionCode);
	}

	/**
	 * updated_at is sent only for a positive timestamp, and coordinates only with a location, so
	 * passing 0 and null sends lang alone.
	 */
	public JSONObject getOffersOffline(long timestamp, Location location) throws ServerException {
		if (sessionCode == null) return null;
		List<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("lang", AppUtil.getLanguage2()));
		if (timestamp > 0) {
			params.add(new RequestParam("updated_at", String.valueOf(timestamp)));
		}
		if (location != null) {
			params.add(new RequestParam("latitude", String.valueOf(location.getLatitude())));
			params.add(new RequestParam("longitude", String.valueOf(location.getLongitude())));
		}
		return getJsonObject("/api5/offers/offline", params, sessionCode);
	}

	/**
	 * The timestamp only names the file part, as <timestamp>.jpg. Returns null without a session.
	 */
	public JSONObject uploadQrImage(byte[] jpegBytes, long timestamp) throws ServerException {
		return sessionCode != null ? uploadImage("/api5/qr/upload", jpegBytes, timestamp, sessionCode) : null;
	}

	/**
	 * With encrypt false, the body goes out as plain JSON with no Signature or UDID header, even
	 * over HTTPS.
	 */
	public JSONObject sendSignalData(String body) throws ServerException {
		return sessionCode != null ? requestJsonObject("/api5/data/signal", body, sessionCode, false) : null;
	}

	/**
	 * Encrypted like every other postJsonObject call when the base URL is HTTPS.
	 */
	public JSONObject submitSupportInquiry(String body) throws ServerException {
		return sessionCode != null ? postJsonObject("/api5/support_inquiry", body, sessionCode) : null;
	}

	/**
	 * Takes the same unencrypted path as sendSignalData.
	 */
	public JSONObject sendSensorData(String body) throws ServerException {
		return sessionCode != null ? requestJsonObject("/api5/data/sensor", body, sessionCode, false) : null;
	}

	/**
	 * The meaning of code depends on the source: an HTTP status; a provider number from 1 to 4 for
	 * refused social logins; -1, -2 or -3 for a timeout, an unknown host or another I/O failure;
	 * or 0 for JSON errors and wrapped exceptions.
	 */
	public static class ServerException extends Exception {

		private int code;

		/**
		 * Leaves code at 0 and logs no analytics event. The cause keeps the original exception.
		 */
		public ServerException(Throwable t) {
			super(t);
		}

		/**
		 * Each construction logs a network_error event with the status and endpoint, so building
		 * one has that side effect even if it is never thrown.
		 */
		public ServerException(int code, String errStr, String endPointStr) {
			super(errStr);
			this.code = code;
			AnalyticsTracker.getInstance().logEventWithPairs("network_error",
															 "status", String.valueOf(code),
															 "end_point", endPointStr
			);
		}

		/**
		 * Delegates with code 0 and a null endpoint, so it also logs a network_error event.
		 */
		public ServerException(String msg) {
			this(0, msg, null);
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Builds an SSL socket factory that trusts only the embedded CA certificate, decoded from
	 * base64, and stores it in the static field read by the HTTPS helpers. A failure caught here
	 * leaves the factory null, and those helpers then fall back to the platform's default trust.
	 */
	private void loadTrustedCertificate() {
		InputStream inputStream = null;

		Certificate ca = null;
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("");
			if (cf == null) return;
			final byte[] caBa = Base64.decode(
					defaultTrustCert,
				Base64.DEFAULT
			);
			inputStream = new BufferedInputStream(new ByteArrayInputStream(caBa));
			// A CertificateException here is swallowed and leaves ca null, so the whole trust
			// setup below is skipped.
			ca = cf.generateCertificate(inputStream);
		} catch (CertificateException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		String keyStoreType = KeyStore.getDefaultType();

		if (ca != null) {
			try {
				//trust用のKeyStoreの作成
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// load(null, null) initialises an empty key store; setCertificateEntry would throw
				// KeyStoreException on an uninitialised one.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("", ca);

				//ファクトリ作成
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Initialised from this key store, the trust managers accept only chains that end
				// in the single entry added above.
				tmf.init(keyStore);

				TrustManager[] tms = tmf.getTrustManagers();
				// Expects exactly one X509TrustManager. IllegalStateException is not among the
				// exceptions caught below, so it propagates out of the constructor and
				// getInstance(Context).
				if (tms.length != 1 || !(tms[0] instanceof X509TrustManager)) {
					throw new IllegalStateException("Unexpected default trust managers:"
													+ Arrays.toString(tms));
				}

				SSLContext ctx;
				ctx = SSLContext.getInstance("TLS");
				// No key managers are given, so no client certificate is offered, and the null
				// third argument selects the default SecureRandom.
				ctx.init(null, tms, null);

				// Written once per process, from the constructor, before getInstance(Context)
				// publishes the singleton.
				StampoServer.sslSocketFactory = ctx.getSocketFactory();
			} catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException |
				KeyManagementException e) {
				Log.e(tag, "addCertificate: ", e);
			}
		}
	}

}
