/*
 * Opens an in-app message view by first starting the host app's own launch activity and then
 * starting the message view activity on top, passing content, URL and view type as string extras.
 * The one-argument overload unpacks a message action and hands its three fields to the
 * three-argument overload.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evdenor.manager.iam.EvdeNorMessageAction;
import com.evdenor.manager.iam.EvdeNorMessageViewType;
import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

import java.net.URL;

/**
 * Enable to launch html view when IAM message may need to show html content.
 */
class EvdeNorContentPresenter {

	private static final String TAG = "evdenor";

	/**
	 * Application context.
	 */
	private Context mContext;

	/**
	 * Default Constructor
	 *
	 * @param context
	 *            The context
	 */
	public EvdeNorContentPresenter(Context context) {
		Log.d(TAG, "EvdeNorContentPresenter init");
		mContext = context;
	}

	/**
	 * Launch message content view.
	 * 
	 * @param messageAction EvdeNorMessageAction
	 */
	protected void showMessageView(EvdeNorMessageAction messageAction) {
		showMessageView(messageAction.getContent(),
				messageAction.getUrl(), messageAction.getViewType());
	}

	protected void showMessageView(String content, URL url,
									EvdeNorMessageViewType viewType) {
		Log.d(TAG, "CP showMessageView: "+ content +", "+ url +", "+ viewType);
		PackageManager pm = mContext.getPackageManager();
		// The launch intent is built from this app's own package name, so the host app is brought
		// up beneath the message view started next.
		Intent i = pm.getLaunchIntentForPackage(mContext.getPackageName());
		mContext.startActivity(i);

		i = new Intent(mContext, EvdeNorMessageViewActivity.class);
		// NEW_TASK is set because the stored context may be an application context, and Android
		// requires this flag to start an activity from a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("content", content);
		// A null URL becomes a null extra instead of calling toString on null.
		i.putExtra("url", url!=null ? url.toString() : null);
		// The view type must be non-null here, since toString is called on it directly.
		i.putExtra("type", viewType.toString());

		mContext.startActivity(i);
	}
}
