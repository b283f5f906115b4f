/*
 * Log wrappers that write to Android's log only in debug builds; release builds drop every
 * message.
 */
package com.ld.game.debug;

import android.util.Log;

import com.ld.game.lsx.BuildConfig;

public class TLog
{

	public static void i(String tag, String msg)
	{
		if (BuildConfig.DEBUG)
		{
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		if (BuildConfig.DEBUG)
		{
			Log.e(tag, msg);
		}
	}
}
