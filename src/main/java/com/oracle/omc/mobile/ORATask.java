/*
 * Base for background tasks that can run as either a Runnable or a Callable. Both entry points go
 * through execute, which runs runTask only when the module is enabled or the task ignores that
 * switch. It then sends the task's debug event unless the task was cancelled. Any RuntimeException
 * is logged, and the result is null.
 */
package com.oracle.omc.mobile;

import java.util.concurrent.Callable;

/**
 * A base class for tasks executed in the background.
 */
abstract class ORATask<T> implements Callable<T>, Runnable {

    /**
     * Subclasses must set this before the task runs; it selects which module's settings apply.
     */
    protected String mModuleId;
    private boolean isCancelled;

    @Override
    public void run() {
        execute();
    }

    @Override
    public T call() throws Exception{
        return execute();
    }

    private T execute() {
        T data = null;

        try {

            if (ORABaseConfigSettings.ENABLED.getBoolValue(mModuleId) || !canBeDisabled()) {
                data = runTask();
                ORADebugHook.ORADebugEventType taskType = getTaskType();
                if (null != taskType && !isCancelled) {
                    ORADebugHook.getInstance().debugEvent(taskType, null, mModuleId);
                }
            }
        } catch (final RuntimeException e) {
            ORALog.e("RuntimeException: Unable to run debug task", e,
                    ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
        }

        return data;
    }

    void cancelTask() {
        isCancelled = true;
    }

    abstract T runTask();

    ORADebugHook.ORADebugEventType getTaskType() {
        return null;
    }

    boolean canBeDisabled() {
        return false;
    }
}
