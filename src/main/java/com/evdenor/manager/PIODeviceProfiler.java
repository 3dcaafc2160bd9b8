/*
 * Collects device and app details into string maps for each context type, and reads and writes a
 * few persisted values: device token, device id, install time, back-off time and last version
 * code. init must run first, since it stores the context and creates the persistence manager. The
 * context builders return null without a context, while the getters and setters use the
 * persistence manager directly. provideContext sends each context type to its own builder. The
 * builders share getUUID, which creates and stores a random device id together with an install
 * timestamp in seconds when none exists. The crash-report map adds a root check and disk sizes in
 * megabytes.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class uses PIOContextProviderListener implementation to provide context values related to
 * profiler such as device token, device model, OS version, device id and installation timestamp
 */
enum PIODeviceProfiler implements PIOContextProviderListener {

    //region Private Variables
    INSTANCE;
    /**
     * Null until init runs, and each context builder checks it first.
     */
    private Context mContext;
    private EvdeNorPersistenceManager mPersistenceManager;

    /**
     * 1024 × 1024, used to turn byte counts into whole megabytes.
     */
    private final int ONE_MB_IN_BYTES = 1048576;
    //endregion

    //region Initialization

    public void init(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    //endregion

    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        // Any type without a case gets null instead of a map.
        switch (contextType) {
            case REGISTER:
                return getRegistrationContext();
            case UNREGISTER:
                return getUnregistrationContext();
            case ENGAGEMENT:
                return getEngagementContext();
            case CONVERSION:
                return getConversionContext();
            case CRASH_REPORT:
                return getCrashReportContext();
            default:
                return null;
        }
    }

    private Map<String, String> getRegistrationContext() {

        if(mContext == null) {
            PIOLogger.w("PIODP gRC Context missing.. call init");
            return null;
        }

        TimeZone timeZone = TimeZone.getDefault();

        Map<String, String> regContext = new HashMap<>();
        regContext.put("dt", getDeviceToken());       // device token
        // getUUID runs before getInstalledAt, so on a first run getUUID stores both the id and
        // installed_at.
        regContext.put("di", getUUID());       // device id
        regContext.put("ins", ""+getInstalledAt());  // installation time

        // app version
        try {
            // If the package is not found, the exception is printed and the "appv" key is simply
            // missing.
            regContext.put("appv", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // carrier
        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE));
        // Stores the operator code of the current network, which is empty when the device is not
        // registered on one.
        regContext.put("cr", telephonyManager.getNetworkOperator());

        // locale
        regContext.put("l", Locale.getDefault().toString());        // locale

        // device manufacturer
        regContext.put("mf", Build.MANUFACTURER);   // manufacturer

        //device model
        regContext.put("mod", Build.MODEL);

        // OS version
        regContext.put("osv", String.valueOf(Build.VERSION.SDK_INT));   // os version

        // screen details
        regContext.put("w", String.valueOf(mContext.getResources().getDisplayMetrics().widthPixels));
        regContext.put("h", String.valueOf(mContext.getResources().getDisplayMetrics().heightPixels));
        regContext.put("d", String.valueOf(mContext.getResources().getDisplayMetrics().density));

        // timezone
        if (timeZone != null) {
            regContext.put("tz", timeZone.getID()); // timezone id
            // getOffset returns milliseconds for the current instant, daylight saving included,
            // and integer division turns it into seconds: 10,800,000 ms becomes "10800".
            regContext.put("utc", String.valueOf(timeZone.getOffset(new Date().getTime()) / 1000)); // utc offset in secs
        }
        return regContext;
    }

    private Map<String, String> getCrashReportContext() {

        if(mContext == null) {
            PIOLogger.w("PIODP gUC Context missing.. call init");
            return null;
        }
        Map<String, String> context = new HashMap<>();
        context.put("deviceId", getUUID());
        context.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
        // isRooted may start up to three shell processes and wait for each one, so building this
        // map can block.
        context.put("jailbroken-rooted", Boolean.toString(isRooted()));
        context.put("model", Build.MODEL);
        context.put("freeDiskSpace", String.valueOf(getFreeDiskSpace(mContext)));
        // The "availableDiskSpace" key is filled from getTotalDiskSpace, the full size of the
        // files-directory volume in MB.
        context.put("availableDiskSpace", String.valueOf(getTotalDiskSpace(mContext)));
        try {
            context.put("appVer", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context;
    }

    private Map<String, String> getUnregistrationContext() {

        if(mContext == null) {
            PIOLogger.w("PIODP gUC Context missing.. call init");
            return null;
        }

        Map<String, String> context = new HashMap<>();
        context.put("dt", getDeviceToken());
        context.put("di", getUUID());
        return context;
    }

    private Map<String, String> getEngagementContext() {

        if(mContext == null) {
            PIOLogger.w("PIODP gEC Context missing.. call init");
            return null;
        }
        Map<String, String> context = new HashMap<>();
        context.put("di", getUUID());
        return context;
    }

    private Map<String, String> getConversionContext() {

        if(mContext == null) {
            PIOLogger.w("PIODP gEC Context missing.. call init");
            return null;
        }
        Map<String, String> context = new HashMap<>();
        context.put("device_id", getUUID());
        // The same id is stored under two keys.
        context.put("di", getUUID());
        return context;
    }

    public String getDeviceToken() {
        PIOLogger.d("PIODP gDT Device token requested");
        return mPersistenceManager.getString("registration_key");
    }

    protected void setDeviceToken(String registrationKey) {
        mPersistenceManager.putString("registration_key", registrationKey);
    }

    /**
     * synchronized so that two threads reading an empty id cannot each create and store different
     * UUIDs. An empty stored id also resets installed_at to now.
     */
    public synchronized String getUUID() {
        String lUUID = mPersistenceManager.getString("uuid");

        if (TextUtils.isEmpty(lUUID)) {
            lUUID = createUUID();
            long time = createInstalledAt();

            mPersistenceManager.putString("uuid", lUUID);
            mPersistenceManager.putLong("installed_at", time);

        }
        PIOLogger.d("PIODP gU Device Id: "+ lUUID);
        return lUUID;
    }

    private String createUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Not synchronized. A stored 0 counts as unset, and then a missing uuid is created as well
     * before the current time is saved.
     */
    public long getInstalledAt() {

        long time = mPersistenceManager.getLong("installed_at");

        if (time == 0) {
            if(TextUtils.isEmpty(mPersistenceManager.getString("uuid"))) {
                String lUUID  = createUUID();
                mPersistenceManager.putString("uuid", lUUID);
            }

            time = createInstalledAt();
            mPersistenceManager.putLong("installed_at", time);

        }
        return time;
    }

    private long createInstalledAt() {
        // Whole seconds since the epoch, with milliseconds dropped by integer division: 5,999 ms
        // becomes 5.
        return System.currentTimeMillis() / 1000;
    }

    protected long getBackOffTime() {
        // Returns whatever is stored under "retry_backoff_time". setBackOffTime writes the same
        // key.
        return mPersistenceManager.getLong("retry_backoff_time");
    }

    protected void setBackOffTime(long backoffTime) {
        mPersistenceManager.putLong("retry_backoff_time", backoffTime);
    }

    protected int getLastVersionCode() {
        // Reads the integer stored under "last_version", which setLastVersionCode writes.
        return mPersistenceManager.getInt("last_version");
    }

    protected void setLastVersionCode(int lastVersionCode) {
        mPersistenceManager.putInt("last_version", lastVersionCode);
    }

    long getFreeDiskSpace(Context context) {
        long freeDiskSpaceInMb = 0;
        long bytesAvailable = 0;
        // Measures the volume that holds this app's internal files directory.
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());

        // getAvailableBytes exists only from API 18. Older builds multiply block size by available
        // blocks, casting to long first so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getAvailableBytes();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        // Integer division rounds down: 5,000,000 bytes gives 4 MB.
        freeDiskSpaceInMb = bytesAvailable / ONE_MB_IN_BYTES;
        return freeDiskSpaceInMb;
    }

    long getTotalDiskSpace(Context context) {
        long totalDiskSpaceInMb = 0;
        long bytesTotal = 0;
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());

        // Same version split as getFreeDiskSpace, but counting all blocks instead of available
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesTotal = stat.getTotalBytes();
        } else {
            bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        }
        totalDiskSpaceInMb = bytesTotal / ONE_MB_IN_BYTES;
        return totalDiskSpaceInMb;
    }

    /**
     * True as soon as any check matches: a test-keys build tag, Superuser.apk present, or one of
     * the "which su" commands finding su.
     */
    private boolean isRooted() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, so it is checked before contains.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            PIOLogger.v("PIODP iR " + e.getMessage());
        }
        // The three paths are tried in order, and the first that finds su stops the check.
        return canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
    }

    private boolean canExecuteCommand(String command) {
        boolean result;
        try {
            // which exits with 0 only when it finds su; the process is waited for, then released.
            Process process = Runtime.getRuntime().exec(command);
            result = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    boolean isPushNotificationEnabled() {
        if (mContext != null) {
            try {
                // Any failure, or a missing context, is reported as enabled (true), so an unknown
                // state never reads as disabled.
                return NotificationManagerCompat.from(mContext).areNotificationsEnabled();
            } catch (Exception e) {
                PIOLogger.v("Could not retrieve notification permission status: " + e.getMessage());
                return true;
            }
        } else {
            PIOLogger.v("Context is null. Call init() first");
            return true;
        }
    }
}
