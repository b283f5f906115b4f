package com.ld.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ld.game.servie.UpdateService;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** What Android does for the app that Robolectric leaves to its caller. */
public class Host
{
	/** The app, with the main thread named as on Android. */
	public static Application app()
	{
		// Named "main" as on a device, before the application is fetched.
		Thread.currentThread().setName("main");
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// Ten seconds in all. Each round runs posted main-thread work and sleeps 20 ms so that
		// background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Starts the activity that the app asked for last. */
	public static <T extends Activity> ActivityController<T> startNext(Context from, Class<T> type)
	{
		// Takes the newest started intent off the app's queue, so each call uses up one.
		Intent intent = shadowOf((Application) from.getApplicationContext()).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the update service that the app started last. */
	public static ServiceController<UpdateService> runNextService(Application app)
	{
		Intent intent = shadowOf(app).getNextStartedService();
		// No flags and start id 1, as for the service's first start.
		return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
	}

	/** Reports the app's MainActivity as the running task. */
	public static void mainActivityInFront(Application app)
	{
		// Only the top activity is set, which is enough for MainActivity to read as in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}
}
