/*
 * Base splash screen that runs subclass setup in onCreate, then background work, and keeps the
 * splash up at least 1.5 seconds from onCreate before onPostExecuteLogic runs. Subclasses supply
 * the three hooks, and the time spent in onCreateLogic and doInBackgroundLogic counts toward that
 * minimum.
 */
package com.fenvelin.library.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvelin.library.util.PRAsyncTask;

/**
 * スプラッシュActivity
 */
public abstract class PRAbstractSplashActivity extends AppCompatActivity {

    /** 開始時刻 */
    private long mStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 開始時刻をセット
        mStartTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        onCreateLogic(savedInstanceState);

        // 非同期処理の実行
        BackgroundTask task = new BackgroundTask();
        task.executeTask();
    }

    public abstract void onCreateLogic(Bundle savedInstanceState);

    public abstract void doInBackgroundLogic();

    public abstract void onPostExecuteLogic();

    /**
     * バックグラウンド実行処理のクラス
     */
    private class BackgroundTask extends PRAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            doInBackgroundLogic();
            // Example: if the background work ends 400 ms after onCreate, the thread sleeps 1100
            // ms more; if it ends after 2000 ms, no sleep happens.
            long elapsed = System.currentTimeMillis() - mStartTime;
            if (elapsed < 1500) {
                try {
                    Thread.sleep(1500 - elapsed);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onPostExecuteLogic();
        }
    }
}
