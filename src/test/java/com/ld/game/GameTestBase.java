package com.ld.game;

import static com.ld.game.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ld.game.data.Label;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		app = Host.app();
		// Port 0 lets the system pick a free port. The app's HTTP requests are routed through this
		// server as a proxy, whatever host they name.
		server = UpdateServer.start(0, serverFolder.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void forget(Class<?> type, String singleton) throws Exception
	{
		// Clears a private static through reflection, so the next getInstance builds a fresh
		// object.
		Field field = type.getDeclaredField(singleton);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void stopHost() throws Exception
	{
		// The next test has a new app: the singletons made for this one are dropped.
		forget(Label.class, "mLabel");
		// LocalBroadcastManager keeps the context of the app it was first made for.
		forget(LocalBroadcastManager.class, "mInstance");
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A launch that finds the bundled game copied already, as every launch after the first. */
	protected MainActivity laterLaunch()
	{
		// hasCopy with copy version "1" skips the copy. MainActivityTest shows that version "0"
		// forces it again.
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

	/**
	 * Makes the package named here appear installed to the app's package manager.
	 */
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
				// Each entry's content is its own name in UTF-8, so an unpacked file can be
				// checked by reading it.
				out.write(entry.getBytes("UTF-8"));
			}
		}
		return file;
	}
}
