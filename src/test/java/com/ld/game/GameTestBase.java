package com.ld.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ld.game.data.Label;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import updateserver.UpdateServer;

/** Runs the app in Robolectric against the stand-in update server, reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	protected HttpServer server;
	protected Application app;

	@Before
	public void startHost() throws Exception
	{
		// The main thread is named as on Android.
		Thread.currentThread().setName("main");
		app = RuntimeEnvironment.getApplication();
		server = UpdateServer.start(0, serverFolder.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void forget(Class<?> type, String singleton) throws Exception
	{
		Field field = type.getDeclaredField(singleton);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void stopHost() throws Exception
	{
		// The next test has a new app: the singletons made for this one are dropped.
		forget(Label.class, "mLabel");
		forget(LocalBroadcastManager.class, "mInstance");
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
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

	/** A launch that finds the bundled game copied already, as every launch after the first. */
	protected MainActivity laterLaunch()
	{
		Label.getInstance().setHasCopy(true);
		Label.getInstance().setCopyVersion("1");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The first launch, waiting until the bundled game is copied. */
	protected MainActivity firstLaunch() throws Exception
	{
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the bundled game", () -> !main.load.isLoading());
		return main;
	}

	/** Starts the activity that the app asked for last, as Android would. */
	protected <T extends android.app.Activity> ActivityController<T> startNext(Context from, Class<T> type)
	{
		Intent intent = shadowOf((Application) from.getApplicationContext()).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The host's part: Android reports the app's MainActivity as the running task. */
	protected void mainActivityInFront()
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	protected void installWeChat()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Writes a zip holding each named entry with its name as its content. */
	protected static File zip(File file, String... entries) throws IOException
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (String entry : entries)
			{
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes("UTF-8"));
			}
		}
		return file;
	}
}
