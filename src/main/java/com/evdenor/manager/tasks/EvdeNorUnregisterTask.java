package com.evdenor.manager.tasks;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evdenor.manager.EvdeNorManagerListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An asynchronous task that unregisters the specified ASIDs from Push.IO.
 * 
 */
public class EvdeNorUnregisterTask extends EvdeNorTask<Void, Void, Boolean>
{
	private static final String TAG = EvdeNorUnregisterTask.class.getSimpleName();
	
	private static final String UNREGISTER_URL = "https://@@REG_HOST@@/u.xml";
	
	private EvdeNorManagerListener listener;
	
	// Request parameters
	private String[] asids;
	
	// Response parameters
	private String responseStr;
	private int responseCode;
	private Exception responseException;

	/**
	 * Constructor.
	 * 
	 * @param context the Android context
	 * @param listener for notifying the caller about the success or failure of the operation
	 * @param asids the Application Specific Identifiers to unregister
	 */
	public EvdeNorUnregisterTask(Context context, EvdeNorManagerListener listener, String[] asids)
	{
		super(context);
		
		// Copying the array keeps later caller changes from altering what is sent and later
		// removed. A null array throws NullPointerException here.
		this.asids = asids.clone();
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void ... x)
	{
		boolean unregistrationSuccessful = false;
		// An empty list counts as success with no network call. onPostExecute then passes an empty
		// array to the listener and logs nothing.
		if (asids == null || asids.length == 0)
		{
			return true;
		}
		
		// Request initialization
		String urlString = UNREGISTER_URL.replaceFirst("@@REG_HOST@@", prefs.getRegistrationHost());
		
		try
		{
		    URL url = new URL(urlString);
				
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			
			StringBuffer request = new StringBuffer();
			// The body goes in the order dt, di, ch, api_key. api_key must stay last so the log
			// mask "api_key=.*$" hides only the key.
			request.append(String.format("dt=%s&", prefs.getRegistrationId()));
			
			// Reports the device ID (IMEI, serial, Android ID or fallback UUID)
			String deviceId = null;
			// Fallback order: telephony device ID, then Build.SERIAL above FROYO, then ANDROID_ID
			// if the value is still null, empty or "unknown", then the stored UUID.
			TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);		
			deviceId = tManager.getDeviceId();
			
			if ((deviceId == null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO))
			{
				deviceId = Build.SERIAL;
			}
			if ((deviceId == null) || (deviceId.equals("")) || (deviceId.equals("unknown")))
			{
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			// Empty or known shared Android ID falls back to the stored UUID
			if ((deviceId == null) || (deviceId.equals("9774d56d682e549c")) || (deviceId.equals("")))
			{
				deviceId = prefs.getFallbackUUID();
			}

			request.append(String.format("di=%s&", deviceId));

			// Reports the current set channels separated by comma
			request.append("ch=");
			for (String iASID : asids)
			{
				request.append(iASID + ",");
			}
			// For {"a","b"} this turns "ch=a,b," into "ch=a,b". The early return for an empty
			// array keeps this from deleting the "=".
			request.deleteCharAt(request.length() - 1); // Remove last comma
			request.append("&");
			request.append(String.format("api_key=%s", prefs.getAPIKey()));
			
			// The API key is masked in the log output
			Log.v(TAG, String.format("Request param string: %s", request.toString().replaceFirst("api_key=.*$", "api_key=***")));
			osw.write(request.toString());
			
			osw.close();

			// Reading the status code sends the request, so it must come after the body is written
			// and closed.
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
					unregistrationSuccessful = true;
				}
				else
				{
					// Server-side failure occurred
					Log.d(TAG, String.format("Push.IO Unregistration received status %s", responseStr));
				}
			}
			else
			{
				// HTTP error occurred
				Log.d(TAG, String.format("Push.IO Unregistration received HTTP %d", responseCode));
			}
		}
		catch(Exception ex)
		{
			// The stored exception reaches the listener. If the failure came before any response,
			// responseCode stays 0.
			responseException = ex;
			if (responseStr != null)
			{
				Log.d(TAG, String.format("Push.IO Unregistration failed with message: %s",responseStr));				
			}
			else
			{
				Log.d(TAG, String.format("Push.IO Unregistration failed with exception: %s", ex.toString()));
			}
		}
		
		return unregistrationSuccessful;
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) 
	{
		// Without a listener nothing happens, so even on success the ASIDs are not removed from
		// prefs.
		if (listener == null)
			return;
		
		// Prefs are updated and committed before the listener is called, so the listener sees the
		// ASIDs already removed.
		if (isSuccess)
		{
			for (String iASID : asids)
			{
				// Here we're intentionally removing what was unregistered and not just the results from the server
				// We assume this data is valid on the server side as well
				prefs.removeASID(iASID);
			}
			
			// Commit the removed ASIDs
			prefs.commit();
			
			// Notify the listener that the selected ASIDs were unregistered
			listener.unregistrationWithASIDSucceeded(asids);
			
			if (asids.length > 0)
			{
				Log.v(TAG, String.format("ASID(s) '%s%s' successfully unregistered.",asids[0], asids.length > 1 ? "..." : ""));
			}
		}
		else
		{
			// Notify the listener that the selected ASIDs failed to unregister
			listener.unregistrationWithASIDFailedWithError(asids, responseException, responseStr, responseCode);
			
			if (asids.length > 0)
			{
				Log.d(TAG, String.format("ASID(s) '%s%s' failed to unregister.",asids[0], asids.length > 1 ? "..." : ""));
			}
		}
	}
}
