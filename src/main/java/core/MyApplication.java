/*
 * Application subclass. In onCreateLogic it creates the PRAnalytics instance from the
 * R.xml.analytics_common tracker settings, applies the fixed false debug flag, and caches the
 * default SharedPreferences. The remaining overrides return fixed values: empty strings and -1 for
 * the two week counts.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvelin.library.core.PRAbstractApplication;
import com.fenvelin.library.core.PRAnalytics;

import jp.co.fenvelin.android.okusurinote.R;

public class MyApplication extends PRAbstractApplication
{
	private SharedPreferences pref;

	@Override
	public void onCreateLogic()
	{
		// 共通のトラッカーのパラメータをセットする
		PRAnalytics.createInstance(this.getApplicationContext(), this.getCommonTrackerInfo());

		// デバッグモードかどうかをセットする
		PRAnalytics.setDebugMode(this.isDebugMode());

		// プリファレンスを取得する
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}


	@Override
	public String getAppName()
	{
		return AppConsts.APP_ID;
	}

	@Override
	public int getCommonTrackerInfo()
	{
		return R.xml.analytics_common;
	}

	@Override
	public boolean isDebugMode()
	{
		return false;
	}

	@Override
	public String getAmoadSID()
	{
		return "";
	}

	/**
	 * The context argument is ignored and the cached instance is returned. That instance is null
	 * until onCreateLogic has run.
	 */
	public SharedPreferences getPreferences(Context context)
	{
		return pref;
	}

	@Override
	public String getMtBurnMediaID()
	{
		return "";
	}
	@Override
	public String getMtBurnSpotID()
	{
		return "";
	}

	@Override
	public int getWeekFromBirthday() {
		return -1;
	}

	@Override
	public int getPregnancyWeek() {
		return -1;
	}

	@Override
	public String getReferrer() {
		return "";
	}
}
