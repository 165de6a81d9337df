/*
 * AsyncTask base whose executeTask starts the task on the shared thread pool so tasks can run in
 * parallel.
 */
package com.fenvelin.library.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class PRAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** 並列でのタスク実行 */
    @SuppressLint("NewApi")
    public PRAsyncTask<Params, Progress, Result> executeTask(Params... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            execute(params);
        } else {
            // From Honeycomb on, plain execute() runs tasks one after another, so the pool
            // executor is named explicitly.
            executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        return this;
    }
}
