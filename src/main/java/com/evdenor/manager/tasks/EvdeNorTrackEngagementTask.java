package com.evdenor.manager.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An asynchronous task that tracks engagements and does not pass user-defined information.
 * It can be used for any analytics purpose and does not directly affect any push messaging behaviour.
 *
 */
public class EvdeNorTrackEngagementTask extends EvdeNorTask<Void, Void, Boolean>
{
	private static final String TAG = EvdeNorTrackEngagementTask.class.getSimpleName();
	
	private static final String ENGAGEMENT_URL = "https://@@REG_HOST@@/e";
	
	// Response parameters
	private String originatingServerCode = "a";
	private String notificationId = "-1";
	private String responseStr;
	private int responseCode;
	private boolean hasId = false;

	/**
	 * Constructor.
	 * 
	 * @param context the Android context
	 * @param intent the intent that started the task. This should include
	 *               the encoded "ei" notification identifier extra.
	 */
	public EvdeNorTrackEngagementTask(Context context, Intent intent)
	{
		super(context);
		
		if (intent != null)
		{
			String id = intent.getStringExtra("ei");
			if (id != null)
			{
				// hasId is set whenever the "ei" extra exists, even if it does not split into
				// exactly two parts. In that case the defaults "a" and "-1" are sent. For example,
				// "b-42" sends s=b and n=42, while "b-4-2" sends the defaults.
				hasId = true;
				String[] parts = id.split("-");
				if (parts.length == 2)
				{
					originatingServerCode = parts[0];
					notificationId = parts[1];
				}
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void ... x)
	{
		boolean trackSuccessful = false;
		
		// Without the notification ID being set it's not possible to complete the task
		if (!hasId)
		{
			return false;
		}

		// Request initialization
		String urlString = ENGAGEMENT_URL.replaceFirst("@@REG_HOST@@", prefs.getRegistrationHost());
		
		// Parameters go in the order s, n, api_key. api_key must stay last so the log mask
		// "api_key=.*$" hides only the key.
		String params = String.format("s=%s&", originatingServerCode);
		params = String.format("%sn=%s&", params, notificationId);
		params = String.format("%sapi_key=%s", params, prefs.getAPIKey());
		
		// The API key is masked in the log output
		Log.v(TAG, String.format("Request param string: %s", params.replaceFirst("api_key=.*$", "api_key=***")));
		
		try
		{
			// The parameters travel in the query string. Nothing is written to the request body.
			urlString = String.format("%s%s%s", urlString, "?", params);
		    URL url = new URL(urlString);
				
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			
			conn.setDoOutput(true);
			responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStreamReader isr = new InputStreamReader(conn.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				responseStr = br.readLine(); // This will receive 'ok' on success
				br.close();
				conn.disconnect();
				
				if (responseStr.equals("ok"))
				{
					// Assume everything was successful
					trackSuccessful = true;
				}
				else 
				{
					// Server-side failure occurred
					Log.d(TAG, String.format("Push.IO Engagement Tracking received status %s", responseStr));
				}
			}
			else
			{
				// HTTP error occurred
				Log.d(TAG, String.format("Push.IO Engagement Tracking received HTTP %d", responseCode));
			}
		}
		catch(Exception ex)
		{
			// A non-null responseStr here means the first response line was read before the
			// failure.
			if (responseStr != null)
			{
				Log.d(TAG, String.format("Push.IO Engagement Tracking failed with message: %s",responseStr));				
			}
			else
			{
				Log.d(TAG, String.format("Push.IO Engagement Tracking failed with exception: %s", ex.toString()));
			}
		}
		
		// The result is false on any exception, any non-200 status, or any first line other than
		// "ok".
		return trackSuccessful;
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) 
	{
		Log.d(TAG, String.format("Push.IO Engagement Tracking status: %s", isSuccess ? "Successful" : "Failed"));
	}
}
