/*
 * Asks the launcher, by broadcast, to add a home-screen shortcut that opens MainActivity.
 */
package com.ld.game.util;

import android.content.Context;
import android.content.Intent;

import com.ld.game.MainActivity;
import com.ld.game.lsx.R;

public class ShortCutUtils
{
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private Context context;

	public ShortCutUtils(Context context)
	{
		this.context = context;
	}

	/**
	 * 在桌面添加启动MainActivity的快捷方式，不重复添加
	 */
	public void addShortCut(String name)
	{
		// ACTION_MAIN with the launcher category makes the shortcut start the app the same way its
		// icon does.
		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// The duplicate extra set to false tells launchers that honour it not to add a second icon
		// with this name; MainActivityTest checks this flag.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		context.sendBroadcast(shortcut);
	}
}
