/*
 * Uploads image bytes for one photo id on a background thread through the shared StampoServer
 * instance, catching any exception and returning it as the task result instead of throwing.
 * onPostExecute passes that result, null on success, to onResult on the UI thread, which is
 * protected so a subclass can react to it.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;

/**
 * Image upload task.
 */
public class ImageUploadTask extends AsyncTask<Void, Integer, Exception> {

	/** Tag */
	@SuppressWarnings("unused")
	private static final String TAG = ImageUploadTask.class.getSimpleName();
	/** Image data */
	private byte[] imageData;
	/** Photo id */
	private long photoId;
	

	/**
	 * Constructor.
	 * @param imageData image data
	 * @param photoId photo id
	 */
	public ImageUploadTask(byte[] imageData, long photoId) {
		this.imageData = imageData;
		this.photoId = photoId;
	}
	
	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			StampoServer.getInstance().uploadQrImage(imageData, photoId);
			
		} catch (Exception e) {
			// Any exception, checked or runtime, ends up here, so a failed upload never crashes
			// the worker thread.
			return e;
		}
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Exception result) {
		onResult(result);		
	}
	
	
	protected void onResult(Exception e) {
		super.onPostExecute(e);
		
		if (e != null && e instanceof StampoServer.ServerException) {
			StampoServer.ServerException serverException = (StampoServer.ServerException) e;
		}
	}
}
