/*
 * Hooks that each application base class supplies: app name, ad ids, tracker configuration and
 * other app values, plus onCreateLogic, which the base classes call at the end of onCreate.
 */
package com.fenvelin.library.core;

public interface PRApplication {
    // ロジック
    void onCreateLogic();
    boolean isDebugMode();
    String getAppName();
    String getAmoadSID();
    String getMtBurnMediaID();
    String getMtBurnSpotID();
    int getCommonTrackerInfo();
    int getWeekFromBirthday();
    int getPregnancyWeek();
    String getReferrer();
    String getAppNameForAd();
}
