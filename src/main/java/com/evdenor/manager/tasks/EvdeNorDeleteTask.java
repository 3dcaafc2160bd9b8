/*
 * Sends a POST request in the background to remove this device's registration, built from the
 * config's host and key and the shared prefs' registration key and device id. The background step
 * returns the HTTP status code, or null if any exception occurs, and leaves the status message or
 * exception message in mResponse. onPostExecute maps that outcome to the listener: a 202 clears
 * stored categories and publishers before reporting success, and every other outcome reports an
 * error.
 */
package com.evdenor.manager.tasks;

import android.content.Context;
import android.util.Log;

import com.evdenor.manager.EvdeNorConfig;
import com.evdenor.manager.EvdeNorSharedPrefs;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class EvdeNorDeleteTask extends EvdeNorTask<Void, Void, Integer> {

	private final String TAG = EvdeNorDeleteTask.class.getSimpleName();
	EvdeNorListener mListener;
	EvdeNorSharedPrefs mSharedPrefs;
	EvdeNorConfig mEvdeNorConfig;
	/**
	 * Written by doInBackground and read by onPostExecute to build error text.
	 */
	String mResponse;

	public EvdeNorDeleteTask(Context context, EvdeNorListener listener,
			EvdeNorConfig evdeNorConfig, EvdeNorSharedPrefs sharedPrefs) {
		super(context);
		this.mEvdeNorConfig = evdeNorConfig;
		this.mListener = listener;
		this.mSharedPrefs = sharedPrefs;
	}

	@Override
	protected Integer doInBackground(Void... v) {
		try {
			String lBaseUrl = "https://" + mEvdeNorConfig.getEvdeNorApiHost();
			URL lUrl = new URL(lBaseUrl + "/d/" + mEvdeNorConfig.getEvdeNorKey());

			HttpsURLConnection lConnection = (HttpsURLConnection) lUrl.openConnection();
			lConnection.setDoInput(true);
			lConnection.setDoOutput(true);
			lConnection.setRequestMethod("POST");

			OutputStreamWriter lOutputStreamWriter = new OutputStreamWriter(
					lConnection.getOutputStream());
			StringBuffer lRequest = new StringBuffer();
			// The body reads dt=<registration key>&di=<uuid>.
			lRequest.append(String.format("dt=%s&", mSharedPrefs
					.getRegistrationKey()));
			lRequest.append(String.format("di=%s", mSharedPrefs.getUUID()));

			String lRequestString = lRequest.toString();
			Log.d("evdenor", "Delete: sending request");
			lOutputStreamWriter.write(lRequestString);
			lOutputStreamWriter.close();

			// Blocks until the server's status line has been read.
			int lResponseCode = lConnection.getResponseCode();
			mResponse = lConnection.getResponseMessage();
			return lResponseCode;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			mResponse = e.getMessage();
			// Null marks failure, keeping it distinct from any status code.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer aResponseCode) {
		// Checked first so the later comparisons never unbox null.
		if (aResponseCode == null) {
			mListener.onEvdeNorError("Network error: " + mResponse);
		} else if (aResponseCode == HttpURLConnection.HTTP_ACCEPTED) {
			Log.d("evdenor", "Unregistred device from push.io");
			mSharedPrefs.clearCategories();
			mSharedPrefs.clearPublishers();
			// The clears are only saved once commit runs.
			mSharedPrefs.commit();
			mListener.onEvdeNorSuccess();
		} else if (aResponseCode == 406) {
			Log.e("evdenor",
					"push.io registration error. Invalid Request. Error="
							+ mResponse);
			mListener.onEvdeNorError("push.io registration error. Invalid Request. Error="
					+ mResponse);
		} else if (aResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
			Log.e("evdenor",
					"push.io registration error. Error persisting the request in the temporary store.");
			mListener.onEvdeNorError("push.io registration error. Error persisting the request in the temporary store.");
		} else {
			// A 200, for example, lands here because only 202 counts as success.
			mListener.onEvdeNorError("unknown response. code=" + aResponseCode);
		}
	}

}
