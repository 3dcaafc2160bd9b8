/*
 * Shows an in-app message by starting EvdeNorMessageViewActivity with the message under the
 * "action" extra. When the lifecycle manager reports the app CLOSED, it first starts the app's
 * launch intent. It then runs a background task that polls the app status until it becomes OPEN,
 * waits about three seconds and cancels itself. The resulting onCancelled callback opens the
 * message view. In any other status the view is launched directly.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.evdenor.manager.iam.EvdeNorMessageAction;
import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

/**
 * Class used for in-app messages presentation.
 */
class PIOContentPresenter {
	
	/**
	 * Every launch sets FLAG_ACTIVITY_NEW_TASK, so this need not be an Activity context.
	 */
	private Context mContext;
	
	PIOContentPresenter(Context context) {
		PIOLogger.v("PIOCP init");
		this.mContext = context;
	}
	
	/**
	 * Method used to render in-app message on screen. If the app is closed, it is launched first and a
	 * background task waits until the app is open before loading the IAM container; otherwise the IAM
	 * container is launched directly.
	 *
	 * @param message - {@link EvdeNorMessageAction} object.
	 */
	void showMessageView(EvdeNorMessageAction message) {
		PIOAppLifecycleManager.AppStatus status = PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus();
		PIOLogger.v("PIOCP sMV App AppStatus: " + status);
		if(status.equals(PIOAppLifecycleManager.AppStatus.CLOSED)) {
			PackageManager packageManager = mContext.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(this.mContext.getPackageName());
			// If the package has no launch intent, the message is dropped without a log.
			if(intent != null) {
				// REORDER_TO_FRONT brings an existing instance of the launch activity forward
				// instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mContext.startActivity(intent);
				new PIOActivityDetectorTask(message).execute();
			}
		}
		else {
			launchMessageView(message);
		}
	}
	
	private void launchMessageView(EvdeNorMessageAction message) {
		PIOLogger.v("PIOCP launching IAM container...");
		Intent intent = new Intent(mContext, EvdeNorMessageViewActivity.class);
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the message screen out of the back stack and
		// the recents list once the user leaves it.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		);
		intent.putExtra("action", message);
		try {
			mContext.startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			PIOLogger.v(e.getMessage());
		}
	}
	
	private class PIOActivityDetectorTask extends AsyncTask<Void, Void, Void> {
		
		private EvdeNorMessageAction mAction;
		
		PIOActivityDetectorTask(EvdeNorMessageAction action) {
			this.mAction = action;
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			// The loop polls with no pause until the app is OPEN, and it ends only through
			// cancellation.
			while(!isCancelled()) {
				PIOAppLifecycleManager.AppStatus status = PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus();
				if(status.equals(PIOAppLifecycleManager.AppStatus.OPEN)) {
					try {
						//wait for 3 sec
						synchronized(this) {
							// Gives the app about 3000 ms after reporting OPEN before the message
							// view starts.
							wait(3000);
						}
					}
					catch(InterruptedException ignore) {}
					// Cancelling ends the loop and makes AsyncTask call onCancelled on the main
					// thread instead of onPostExecute.
					cancel(true);
				}
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			PIOLogger.v("PIOActDT launching IAM container...");
			// This is the only place the delayed launch happens, because the task always ends by
			// cancellation.
			launchMessageView(this.mAction);
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
		}
	}
}
