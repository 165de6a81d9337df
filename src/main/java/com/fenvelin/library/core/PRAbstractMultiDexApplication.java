/*
 * Performs the same system-database seeding as PRAbstractApplication, on a MultiDexApplication
 * base, then calls onCreateLogic. onCreate is final so the seeding always runs, and createInstance
 * comes before every getInstance call.
 */
package com.fenvelin.library.core;

import androidx.multidex.MultiDexApplication;

import java.util.UUID;

public abstract class PRAbstractMultiDexApplication extends MultiDexApplication implements PRApplication {

    @Override
    public final void onCreate() {
        super.onCreate();

        // システムDBの初期化
        PRSystemDatabase.createInstance(getApplicationContext());

        // Runs only while key 0 reads as empty; writing a random UUID there makes later starts
        // skip it. Key 2000 starts at "0", the never-sent marker for sendAppDownloadStatus.
        if (PRSystemDatabase.getInstance().selectSystem(0L).equals("")) {
            PRSystemDatabase.getInstance().insertSystem(0L, UUID.randomUUID().toString());
            PRSystemDatabase.getInstance().insertSystem(1L, getAppName());
            PRSystemDatabase.getInstance().insertSystem(2L, getAmoadSID());
            PRSystemDatabase.getInstance().insertSystem(3L, String.valueOf(System.currentTimeMillis()));
            PRSystemDatabase.getInstance().insertSystem(4L, String.valueOf(0L));
            PRSystemDatabase.getInstance().insertSystem(5L, String.valueOf(false));
            PRSystemDatabase.getInstance().insertSystem(2000L, String.valueOf(0L));
            PRSystemDatabase.getInstance().insertSystem(3000L, String.valueOf(0L));
        }

        // Keys 6 and 7 are filled only when getMtBurnMediaID is non-empty and key 6 is still
        // empty, independent of the block above, so a later start can fill them.
        if (!getMtBurnMediaID().equals("")) {
            if (PRSystemDatabase.getInstance().selectSystem(6L).equals("")) {
                PRSystemDatabase.getInstance().insertSystem(6L, getMtBurnMediaID());
                PRSystemDatabase.getInstance().insertSystem(7L, getMtBurnSpotID());
            }
        }

        // アプリごとの処理実行
        onCreateLogic();
    }
    @Override
    public String getAppNameForAd() {
        return getAppName();
    }
}
