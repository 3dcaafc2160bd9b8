package com.evdenor.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.FcmStandIn;
import standin.StandInServer;

/**
 * Test rule playing the Android host around the library under Robolectric. Each test starts as a
 * new app process: the library's singletons and static state are put back as they were before
 * the first test, and the stand-in server forgets what it had. The work the app hands to Android
 * (JobIntentService work, AsyncTasks, main-looper tasks) runs when the test lets the host run.
 * Every test class uses it, so that the first snapshot sees the library untouched.
 */
public final class Host extends ExternalResource {

    // a class of each of the library's two packages; their folders hold the classes to snapshot
    private static final Class<?>[] PACKAGES = {EvdeNorManager.class, com.oracle.omc.mobile.ORABaseDataCollector.class};

    private static List<Slot> sSnapshot;
    private static final List<Intent> sJobs = new ArrayList<>();
    private static final List<Runnable> sAsyncTasks = new ArrayList<>();

    @Override
    protected void before() {
        if (sSnapshot == null) {
            sSnapshot = snapshot();
        }
        for (Slot slot : sSnapshot) {
            slot.restore();
        }
        synchronized (sJobs) {
            sJobs.clear();
        }
        synchronized (sAsyncTasks) {
            sAsyncTasks.clear();
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (sAsyncTasks) {
                sAsyncTasks.add(task);
            }
        });
        StandInServer.get().reset();
        FcmStandIn.reset();
        shadowOf(app()).grantPermissions(app().getPackageName() + ".permission.EVDENOR_MESSAGE");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The user opens the app from the launcher, and the host runs what that sets off.
     */
    public static void openApp() {
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        run();
    }

    /**
     * Runs what the app has handed to Android until nothing is left: the main looper's due
     * tasks, AsyncTasks and enqueued JobIntentService work, each on this (the main) thread.
     */
    public static void run() {
        boolean ran = true;
        while (ran) {
            shadowOf(Looper.getMainLooper()).idle();
            ran = false;
            Runnable task = next(sAsyncTasks);
            if (task != null) {
                task.run();
                ran = true;
            }
            Intent work = next(sJobs);
            if (work != null) {
                runJob(work);
                ran = true;
            }
        }
    }

    /**
     * Runs the host until the condition holds, giving the library's own threads and the server up
     * to ten seconds; the main looper's clock moves on as the test waits, so delayed work runs.
     */
    public static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the condition did not hold within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            run();
        }
    }

    private static <T> T next(List<T> queue) {
        synchronized (queue) {
            return queue.isEmpty() ? null : queue.remove(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runJob(Intent work) {
        try {
            Class<? extends JobIntentService> serviceClass =
                    (Class<? extends JobIntentService>) Class.forName(work.getComponent().getClassName());
            JobIntentService service = Robolectric.setupService(serviceClass);
            Method onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, work);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * JobScheduler of the host: JobIntentService enqueues its work here, and Host.run hands each
     * piece to a new instance of the service, as Android would.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            Intent intent = work.getIntent();
            intent.setComponent(job.getService());
            synchronized (sJobs) {
                sJobs.add(intent);
            }
            return JobScheduler.RESULT_SUCCESS;
        }
    }

    /**
     * The static fields of the library's classes and the fields of its enum singletons, as they
     * are before the first test; collections keep a copy of their contents.
     */
    private static List<Slot> snapshot() {
        List<Slot> slots = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        for (Class<?> anchor : PACKAGES) {
            File dir = new File(anchor.getResource(anchor.getSimpleName() + ".class").getFile()).getParentFile();
            for (String name : classNames(dir, anchor.getPackage().getName())) {
                try {
                    Class<?> type = Class.forName(name, true, loader);
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                                && !field.isEnumConstant()) {
                            slots.add(new Slot(field, null));
                        }
                    }
                    if (type.isEnum()) {
                        for (Object constant : type.getEnumConstants()) {
                            for (Field field : type.getDeclaredFields()) {
                                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                                    slots.add(new Slot(field, constant));
                                }
                            }
                        }
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // a class that can't load here (none is expected) keeps its state
                }
            }
        }
        return slots;
    }

    private static List<String> classNames(File dir, String pkg) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                names.addAll(classNames(file, pkg + "." + file.getName()));
            } else if (file.getName().endsWith(".class") && !file.getName().startsWith("R$")
                    && !file.getName().equals("R.class")) {
                names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
        return names;
    }

    private static final class Slot {
        private final Field mField;
        private final Object mOwner;
        private final Object mValue;
        private final Object mContents;

        @SuppressWarnings({"unchecked", "rawtypes"})
        Slot(Field field, Object owner) throws IllegalAccessException {
            field.setAccessible(true);
            mField = field;
            mOwner = owner;
            mValue = field.get(owner);
            if (mValue instanceof Collection) {
                mContents = new ArrayList((Collection) mValue);
            } else if (mValue instanceof Map) {
                mContents = new HashMap((Map) mValue);
            } else {
                mContents = null;
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void restore() {
            try {
                if (!Modifier.isFinal(mField.getModifiers())) {
                    mField.set(mOwner, mValue);
                }
                if (mValue instanceof Collection) {
                    ((Collection) mValue).clear();
                    ((Collection) mValue).addAll((Collection) mContents);
                } else if (mValue instanceof Map) {
                    ((Map) mValue).clear();
                    ((Map) mValue).putAll((Map) mContents);
                }
            } catch (IllegalAccessException | UnsupportedOperationException e) {
                // a final field or a fixed collection keeps what it holds
            }
        }
    }
}
