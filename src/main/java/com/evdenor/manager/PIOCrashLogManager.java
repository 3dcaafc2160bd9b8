package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managerclass to handle management related tasks to Crash Log such as persistence, consuming from
 * listeners, pushing to cloud etc.
 */
final class PIOCrashLogManager implements PIOCompletionListener, PIOEventManager.PIOEventListener {
	
	/**
	 * Static and weak, so the singleton does not keep the context alive.
	 */
	private static WeakReference<Context> weakContext;
	private static PIOCrashLogManager INSTANCE;
	private PIOCrashLogRequestManager mCrashLogRequestManager;
	private EvdeNorPersistenceManager mPersistenceManager;
	private Map<String, String> mDeviceContext;
	private List<PIOContextProviderListener> mContextProviders;
	/**
	 * Trace files are identified only by the ".piotrace" suffix; counting, reading and deleting
	 * all rely on this filter.
	 */
	private static final FilenameFilter STACK_TRACE_FILE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".piotrace");
		}
	};
	
	/**
	 * Private constructor.
	 *
	 * @param context - Application context.
	 */
	private PIOCrashLogManager(Context context) {
		this.mPersistenceManager = new EvdeNorPersistenceManager(context);
		weakContext = new WeakReference<>(context);
		mContextProviders = new ArrayList<>();
		// Must follow setting weakContext, since registerContextProviders returns early while it
		// is null.
		registerContextProviders();
		this.mCrashLogRequestManager = PIOCrashLogRequestManager.getInstance();
		// init must precede registerCompletionListener, which ignores the call until init has
		// created the listener list.
		this.mCrashLogRequestManager.init(context);
		this.mCrashLogRequestManager.registerCompletionListener(this);
		// custom event registration
		PIOEventManager.INSTANCE.registerEventListener(this);
	}
	
	/**
	 * Lazily creates the singleton instance of this class.
	 *
	 * @param context - Application context.
	 * @return - Singleton instance of this class.
	 */
	static PIOCrashLogManager getInstance(Context context) {
		// The context is used only on the first call; later arguments are ignored.
		if(INSTANCE == null) {
			INSTANCE = new PIOCrashLogManager(context);
		}
		return INSTANCE;
	}
	
	/**
	 * To register all existing context providers.
	 */
	private void registerContextProviders() {
		if(weakContext == null) {
			PIOLogger.w("PIOCLM rCP Context missing.. call init");
			return;
		}
		mContextProviders.add(PIODeviceProfiler.INSTANCE);
	}

	/**
	 * To check whether the crash logging feature is enabled or not. Enabled by default.
	 *
	 * @return true - If crash logging feature is enabled.
	 * false - If crash logging feature is disabled.
	 */
	boolean isCrashLoggingEnabled() {
		// Defaults to true while the flag has never been stored.
		return this.mPersistenceManager.getBoolean("crashLoggingEnabled", true);
	}

	/**
	 * To update crash log configuration update (enabling/disabling) crash logging feature.
	 *
	 * @param isEnabled - Flag to denote whether to enable crash logging feature or not.
	 */
	void setCrashLoggingEnabled(boolean isEnabled) {
		this.mPersistenceManager.putBoolean("crashLoggingEnabled", isEnabled);
		// disabling crash logging if flag is set false
		if(!isEnabled) {
			// Stored traces are deleted too, so none are sent after re-enabling.
			deleteCrashLogs();
		}
	}
	
	/**
	 * Method that is used for crash logging. Writes the stack trace of the {@link Exception} together
	 * with device context data to a ".piotrace" file.
	 */
	void handleException(Exception exception, Thread thread) {
		if(!isCrashLoggingEnabled()) {
			PIOLogger.d("PIOCLM hE Crash logging feature disabled.");
			PIOLogger.d("PIOCLM hE Exception: " + exception.getMessage());
			return;
		}
		if(weakContext == null) {
			PIOLogger.d("PIOCLM hE Call init first.");
			return;
		}
		// checking if max limit is already reached or not
		if(getCrashLogFileCount() >= EvdeNorConstants.ORCL_RSYS_MAX_NUMBER_OF_CRASHFILES) {
			PIOLogger.v("PIOCLM hE Max file limit reached. Ignoring the exception.");
			exception.printStackTrace();
			return;
		}
		// converting the stacktrace to string for later logging along with other JSON data
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		exception.printStackTrace(writer);
		// filename refers to the top level crashId node and filePayload is the complete crash payload
		String filename = UUID.randomUUID().toString();
		String stackTrace = out.toString();
		JSONObject jsonPayload = new JSONObject();
		// Refreshes mDeviceContext before its values are copied.
		populateCrashLogData();
		try {
			jsonPayload.put("crashId", filename);
			jsonPayload.put("stackTrace", stackTrace);
			jsonPayload.put("sdkVer", EvdeNorManager.getLibVersion());
			if(this.mDeviceContext != null) {
				if(this.mDeviceContext.containsKey("appVer")) {
					jsonPayload.put("appVer", this.mDeviceContext.get("appVer"));
				}
				if(this.mDeviceContext.containsKey("osVer")) {
					jsonPayload.put("osVer", this.mDeviceContext.get("osVer"));
				}
				if(this.mDeviceContext.containsKey("freeDiskSpace")) {
					// Disk space values are stored as JSON numbers, so they must parse as int.
					int freeDiskSpace = Integer.parseInt(this.mDeviceContext.get("freeDiskSpace"));
					jsonPayload.put("freeDiskSpace", freeDiskSpace);
				}
				if(this.mDeviceContext.containsKey("availableDiskSpace")) {
					int availableDiskSpace = Integer.parseInt(this.mDeviceContext.get("availableDiskSpace"));
					jsonPayload.put("availableDiskSpace", availableDiskSpace);
				}
			}
		}
		catch(JSONException e) {
			PIOLogger.v("PIOCLM hE " + e.getMessage());
		}
		// On JSONException above, the partly built payload is still written.
		boolean result = this.mPersistenceManager.writeToFile(weakContext, filename + ".piotrace", jsonPayload.toString());
		PIOLogger.v("PIOCLM hE result: " + result);
	}
	
	/**
	 * Helper method to prepare contextual data.
	 */
	private void populateCrashLogData() {
		PIOLogger.v("PIOCLM pCLD");
		if(this.mDeviceContext != null) {
			// Cleared each time so keys from an earlier call do not carry over.
			this.mDeviceContext.clear();
		}
		else {
			this.mDeviceContext = new HashMap<>();
		}
		PIOLogger.v("PIOCLM pCD dumping contexts..");
		// dumping all the contexts into this map (provider should return null/empty map if there is no content)
		for(PIOContextProviderListener listener : mContextProviders) {
			Map<String, String> eachMap = listener.provideContext(PIOContextType.CRASH_REPORT);
			// dumping this part of contextual map into the crash log data map
			if(eachMap != null) {
				PIOCommonUtils.dumpMap(eachMap);
				this.mDeviceContext.putAll(eachMap);
			}
		}
	}
	
	/**
	 * Method used to delete the logged crash trace from file system.
	 */
	private void deleteCrashLogs() {
		// filter the filename list using a filename filter which returns only trace files
		String[] files = this.mPersistenceManager.findFilesWithExtension(weakContext, STACK_TRACE_FILE_FILTER);
		if((files != null) && (files.length > 0)) {
			PIOLogger.d("PIOCLM dCL Found " + files.length + " stacktrace(s)");
			for(String file : files) {
				try {
					if(weakContext != null) {
						PIOLogger.d("PIOCLM dCL Delete file: " + file);
						boolean isFileDeleted = this.mPersistenceManager.deleteFile(weakContext, file);
						if(isFileDeleted) {
							PIOLogger.v("PIOCLM dCL " + file + " deleted successfully");
						}
						else {
							PIOLogger.v("PIOCLM dCL Failed to delete file: " + file);
						}
					}
				}
				catch(Exception e) {
					PIOLogger.v("PIOCLM dCL Failed to delete file: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Method exposed to read all the available stack traces.
	 *
	 * @return {@link List<String>} - Contents of the non-empty .piotrace files.
	 */
	private List<String> getStackTraces() {
		List<String> stackTraces = new ArrayList<>();
		String[] files = this.mPersistenceManager.findFilesWithExtension(weakContext, STACK_TRACE_FILE_FILTER);
		if(files == null) {
			return stackTraces;
		}
		for(String file : files) {
			String stackTrace = this.mPersistenceManager.readFromFile(weakContext, file);
			// Empty files are skipped but not deleted, so they still count toward the limit of 10.
			if(!TextUtils.isEmpty(stackTrace)) {
				stackTraces.add(stackTrace);
			}
			else {
				PIOLogger.v("PIOCLM gST file: " + file + " is empty");
			}
		}
		return stackTraces;
	}
	
	/**
	 * To send the stored crash logs to the server.
	 */
	private void sendCrashLog() {
		if(!isCrashLoggingEnabled()) {
			PIOLogger.d("PIOCLM sCL Crash logging feature disabled");
			// no point in proceeding further
			return;
		}
		JSONObject payload = new JSONObject();
		populateCrashLogData();
		if(this.mDeviceContext == null) {
			PIOLogger.v("PIOCLM sCL no context provided");
			return;
		}
		try {
			// A missing value parses as false; putOpt leaves out deviceId and model when they are
			// null.
			payload.putOpt("jailbroken-rooted", Boolean.parseBoolean(this.mDeviceContext.get("jailbroken-rooted")));
			payload.putOpt("deviceId", this.mDeviceContext.get("deviceId"));
			payload.putOpt("model", this.mDeviceContext.get("model"));
			// contruct crashlogs array
			JSONArray crashLogsArray = new JSONArray();
			List<String> stackTraces = getStackTraces();
			// No request is made when there is nothing to send.
			if(stackTraces == null || stackTraces.isEmpty()) {
				PIOLogger.v("PIOCLM sCL No stacktraces found.");
				return;
			}
			for(String stackTrace: stackTraces){
				// An unreadable trace is left out, so the others are still sent
				try {
					JSONObject eachCrashLog = new JSONObject(stackTrace);
					crashLogsArray.put(eachCrashLog);
				} catch(JSONException e) {
					PIOLogger.v("PIOCLM sCL Skipping unreadable trace: " + e.getMessage());
				}
			}
			payload.put("crashLogs", crashLogsArray);
		}
		catch(JSONException e) {
			PIOLogger.v("PIOCLM sCL Error building JSON: " + e.getMessage());
		}
		this.mCrashLogRequestManager.sendCrashLog(payload.toString());
	}
	
	/**
	 * To count the total number of stored crash log files with file extension ".piotrace".
	 *
	 * @return - Available number of crash log files.
	 */
	private int getCrashLogFileCount() {
		String[] files = this.mPersistenceManager.findFilesWithExtension(weakContext, STACK_TRACE_FILE_FILTER);
		return (files != null) ? files.length : 0;
	}
	
	@Override
	public void onSuccess(String response) {
		PIOLogger.d("PIOCLM oS " + response);
		// Traces are deleted only after a successful upload; on failure they stay for the next
		// app-open event.
		deleteCrashLogs();
	}
	
	@Override
	public void onFailure(String reason) {
		PIOLogger.d("PIOCLM oF " + reason);
	}
	
	@Override
	public void onEventTracked(PIOEvent event) {
		PIOLogger.v("PIOCLM oET " + event);
		// Nothing is sent before configuration is done.
		if(!PIOConfigurationManager.INSTANCE.isConfigured()) { return; }
		if(event == null) { return; }
		// Only these three app-open events trigger an upload; other events are ignored.
		switch(event.getEventName()) {
			case "$ExplicitAppOpen":
			case "$PushAppOpen":
			case "$DeepLinkAppOpen":
				sendCrashLog();
		}
	}
}
