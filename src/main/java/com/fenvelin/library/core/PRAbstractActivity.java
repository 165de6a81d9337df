/*
 * Base activity that requires each subclass to name its screen through getScreenName.
 */
package com.fenvelin.library.core;

import android.app.Activity;

public abstract class PRAbstractActivity extends Activity {

    /**
     * スクリーン名を取得
     *
     * @return スクリーン名
     */
    protected abstract String getScreenName();
}
