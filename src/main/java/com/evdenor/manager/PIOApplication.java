package com.evdenor.manager;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

/**
 * Application subclass that keeps a static reference to itself and registers
 * for activity lifecycle callbacks.
 *
 * @deprecated
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PIOApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static PIOApplication INSTANCE;

    /**
     * Method to get the application instance
     *
     * @return the application instance
     */
    public static PIOApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is guarded by a flag, so a second registration path elsewhere does not add
        // duplicate callbacks.
        INSTANCE = this;

        //Register for activity life cycle callbacks
        PIOAppLifecycleManager.INSTANCE.registerActivityLifecycleCallbacks(this);
    }

}
