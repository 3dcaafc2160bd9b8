package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton to connectivity related utility methods such as checking whether the device is having
 * active network connection or not and registering {@link PIOConnectivityChangeListener}.
 */
enum PIOConnectionManager {
	
	/**
	 * The single enum constant gives one process-wide instance.
	 */
	INSTANCE;
	
	private Context mContext;
	private List<PIOConnectivityChangeListener> mConnectivityChangeListeners = new ArrayList<>();
	
	/**
	 * Necessary to initialize the connection manager, should be called once from application startup.
	 *
	 * @param context - Application context
	 */
	public void init(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Used to register network connectivity related listeners.
	 *  @param connectivityChangeListener - Listener to be notified on every connectivity change.
	 */
	void registerConnectivityChangeListener(PIOConnectivityChangeListener connectivityChangeListener) {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		this.mConnectivityChangeListeners.add(connectivityChangeListener);
	}
	
	/**
	 * Used to check whether the device has active network connectivity or not.
	 *
	 * @return true - If there is an active network connection
	 * false - If there is no active network connection
	 */
	public boolean hasInternetConnection() {
		if(this.mContext == null) {
			PIOLogger.w("PIOCM hIC Context missing.. call init");
			// Without init there is no context to query, so the device is reported offline.
			return false;
		}
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getAllNetworks and getNetworkInfo(Network) exist only from API 21, so older devices use
		// getAllNetworkInfo.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			NetworkInfo[] networks = cm.getAllNetworkInfo();
			if(networks != null) {
				for (NetworkInfo networkInfo : networks) {
					PIOLogger.v("PIOCM hIC network: " + networkInfo.toString());
					// A network that is still connecting counts as connected.
					if (networkInfo.isConnectedOrConnecting()) {
						isConnected = true;
						break;
					}
				}
			}
		}
		else {
			Network[] networks = cm.getAllNetworks();
			if(networks != null) {
				for (Network network : networks) {
					NetworkInfo networkInfo = cm.getNetworkInfo(network);
					// A network can vanish between getAllNetworks and getNetworkInfo, giving null;
					// such entries are skipped.
					if (networkInfo != null) {
						PIOLogger.v("PIOCM hIC network: " + networkInfo.toString());
						if (networkInfo.isConnectedOrConnecting()) {
							isConnected = true;
							break;
						}
					}
				}
			}
		}
		PIOLogger.v("PIOCM hIC " + isConnected);
		return isConnected;
	}
	
	/**
	 * To be called when the network connectivity status changes. Upon change to the connectivity
	 * status each {@link PIOConnectivityChangeListener} will be notified via invoking this method.
	 *
	 * @param intent - The received connectivity change intent.
	 */
	public void notifyConnectivityChange(Intent intent) {
		// Connectivity is read again from the system rather than from the intent.
		boolean isConnected = hasInternetConnection();
		if(this.mConnectivityChangeListeners == null) {
			return;
		}
		// Listeners are called synchronously, in registration order, on the caller's thread.
		for(PIOConnectivityChangeListener connectivityChangeListener : this.mConnectivityChangeListeners) {
			connectivityChangeListener.onConnectivityChanged(isConnected);
		}
	}
}
