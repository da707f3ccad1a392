package com.obrenor.seadroid2;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks side by side on the thread pool instead of one after another.
 */
public class ConcurrentAsyncTask {

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
