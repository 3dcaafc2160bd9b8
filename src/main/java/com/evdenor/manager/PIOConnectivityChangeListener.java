package com.evdenor.manager;

/**
 * Listener interface, should be used when some part of application would like to be notified on
 * any connectivity change.
 */
public interface PIOConnectivityChangeListener {
	
	/**
	 * Callback method which is invoked upon network connectivity changes.
	 *
	 * @param isConnected - Flag to determine whether the connectivity is in place and active.
	 */
	void onConnectivityChanged(boolean isConnected);
}
