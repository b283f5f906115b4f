/*
 * Static helpers for screen size, dp conversion, package version, installed-app checks and the
 * device ID. Helpers without a Context argument use the GameApplication instance, which must
 * already exist.
 */
package com.ld.game.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ld.game.GameApplication;

public class CommonUtil
{

	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * dp转px
	 */
	public static int convertdpOrPx(int dp)
	{
		float density = GameApplication.getInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest. For example, 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.0, so the result is 5, where a plain cast of 4.5 would give 4.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 应用的versionCode
	 */
	public static String getVersionCode()
	{
		return String.valueOf(getPackageInfo().versionCode);
	}

	/**
	 * 应用的versionName
	 */
	public static String getVersion()
	{
		return getPackageInfo().versionName;
	}

	private static PackageInfo getPackageInfo()
	{
		GameApplication application = GameApplication.getInstance();
		try
		{
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			// Looking up the app's own package name is not expected to fail. The checked exception
			// is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 是否安装了某个应用
	 */
	public static boolean checkApkExist(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * 设备的唯一标识
	 */
	public static String getPhoneOnlyID(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
