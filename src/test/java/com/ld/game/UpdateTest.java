/*
 * Tests the app's update path under Robolectric. A check starts from the main screen's update
 * button or from a later launch, and it runs UpdateService against a server whose folder each test
 * fills with story, app and frame files, laid out as UpdateServer reads them. The helpers build
 * those files, run the next service start the app asked for, and poll with waitFor until the
 * asynchronous work ends before asserting. The field keeps the last service's controller, so a
 * test can check that the service stopped itself and can destroy it before making a second offer.
 */
package com.ld.game;

import static com.ld.game.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import com.ld.game.bean.UpdateInfo;
import com.ld.game.data.Label;
import com.ld.game.servie.UpdateService;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends GameTestBase
{
	/**
	 * Set only by runService, so it always holds the most recently run service, and it stays null
	 * until a test calls that helper.
	 */
	private ServiceController<UpdateService> service;

	private File story(String name) throws Exception
	{
		// The server offers the story zip that sorts first by name, and its name becomes the memo,
		// so story("chapter5") makes the dialog read chapter5.
		return zip(new File(serverFolder.getRoot(), "story/" + name + ".zip"), "data/story.json", "story/" + name + ".txt");
	}

	private File cache(String name)
	{
		// Downloads wait here before they are unpacked, and the tests expect this folder to empty
		// once an update is applied.
		return new File(Environment.getExternalStorageDirectory(), "game/downCache/" + name);
	}

	private UpdateService runService()
	{
		// Picks up the next service start that the app requested and runs it, keeping the
		// controller in the field for later checks.
		service = runNextService(app);
		return service.get();
	}

	/** Checks for updates on main_update and waits for the service to answer. */
	private UpdateService checkOnButton(final MainActivity main) throws Exception
	{
		// Earlier starts are cleared so that runService picks up the one this click asks for, not
		// a leftover from the launch.
		shadowOf(app).clearStartedServices();
		main.updateGameButtom.performClick();
		// The loader must already show before the service runs, and it hides only when the service
		// answers, which is why the check polls for it.
		assertTrue(main.load.isLoading());
		UpdateService service = runService();
		waitFor("the check", () -> !main.load.isLoading());
		return service;
	}

	/** Runs the check of a later launch and opens the update dialog that it asks for. */
	private UpdateActivity offer() throws Exception
	{
		mainActivityInFront(app);
		laterLaunch();
		runService();
		// The dialog is requested as an activity start once the check answers, so the test polls
		// for that start before it builds UpdateActivity.
		waitFor("the dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
		return startNext(app, UpdateActivity.class).get();
	}

	@Test
	public void checkWithoutNetworkSaysSo()
	{
		MainActivity main = laterLaunch();
		shadowOf(app).clearStartedServices();
		// With no active network the click must fail at once: no loader, a toast, and no service
		// started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.updateGameButtom.performClick();
		assertFalse(main.load.isLoading());
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void checkWithNothingNewOrNoServerClosesTheLoader() throws Exception
	{
		MainActivity main = laterLaunch();
		UpdateService service = checkOnButton(main);
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).peekNextStartedActivity());

		// With the server stopped the request fails, yet the service must still report no update
		// and stop itself, so the loader closes.
		server.stop(0);
		ShadowToast.reset();
		service = checkOnButton(main);
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void updateInfoReadsTheServersAnswer()
	{
		// analy returns null when updatestate is missing, when state 2 has no length, and when
		// appversion comes without appdownurl.
		assertNull(UpdateInfo.analy("{}"));
		assertNull(UpdateInfo.analy("{\"updatestate\":2}"));
		assertNull(UpdateInfo.analy("{\"appversion\":\"2.0\",\"updatestate\":0}"));
		UpdateInfo none = UpdateInfo.analy("{\"updatestate\":0}");
		assertTrue(none.isStoryDown() && none.isAppDown());
		UpdateInfo empty = UpdateInfo.analy("{\"updatestate\":2,\"length\":0,\"memo\":\"第2话\"}");
		assertTrue(empty.isStoryDown());
		assertEquals("第2话", empty.getStoryDes());
		String app = "{\"updatestate\":0,\"appdownurl\":\"http://x/a.apk\",\"appversion\":";
		// Version 1.0, or an empty applength, leaves isAppDown true; only 2.0 with a numeric
		// length makes it false and keeps the version and the length.
		assertTrue(UpdateInfo.analy(app + "\"1.0\",\"applength\":9}").isAppDown());
		assertTrue(UpdateInfo.analy(app + "\"2.0\",\"applength\":\"\"}").isAppDown());
		UpdateInfo newer = UpdateInfo.analy(app + "\"2.0\",\"applength\":9}");
		assertFalse(newer.isAppDown());
		assertEquals("2.0", newer.getAppVersion());
		assertEquals(9, newer.getAppLength());
	}

	@Test
	public void updateNowAppliesTheStoryPackage() throws Exception
	{
		File story = story("chapter5");
		final UpdateActivity dialog = offer();
		assertEquals("剧情：chapter5   大小：0.3KB", dialog.upDesText.getText().toString());
		// No apk is on the server, so the app line stays hidden.
		assertEquals(View.GONE, dialog.downDesText.getVisibility());

		dialog.sureNow.performClick();
		// After the click the same button acts as cancel, and the second click in the cancel test
		// relies on that.
		assertEquals("取消", dialog.sureNow.getText().toString());
		waitFor("the story", () -> dialog.isFinishing());
		assertEquals("下载已完成：100%\t", dialog.upDesText.getText().toString());
		assertEquals("正在应用剧情更新……", dialog.downDesText.getText().toString());
		assertTrue(new File(app.getFilesDir(), "update/game/story/chapter5.txt").isFile());
		assertFalse(cache("game.zip").exists());
		// The server's delzip action deletes the story zip, so its disappearance shows that the
		// service reported the package as applied.
		waitFor("delzip", () -> !story.exists());
		assertNull(Label.getInstance().getUpdateHistory());
	}

	@Test
	public void updateNowInstallsTheNewAppAfterTheStory() throws Exception
	{
		story("chapter6");
		zip(new File(serverFolder.getRoot(), "app/2.0.apk"), "classes.dex");
		final UpdateActivity dialog = offer();
		assertTrue(dialog.downDesText.getText().toString().startsWith("版本：2.0可更新    大小："));

		dialog.sureNow.performClick();
		// The story is applied first, and then the apk is downloaded and handed to the package
		// installer with ACTION_VIEW.
		waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).isFile());
		assertEquals("版本更新下载已完成：100%", dialog.progressBarText.getText().toString());
		assertTrue(dialog.isFinishing());
		assertTrue(new File(app.getFilesDir(), "update/game/story/chapter6.txt").isFile());
		assertTrue(Label.getInstance().getUpdateHistory().iterator().next().startsWith("chapter6 "));
	}

	@Test
	public void cancelStopsTheServiceAndClosesTheDialog() throws Exception
	{
		story("chapter7");
		UpdateActivity dialog = offer();
		dialog.cancel.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying the first service lets the second offer start a fresh one.
		service.destroy();

		dialog = offer();
		dialog.sureNow.performClick();
		// This click lands on the button while it acts as cancel, so it stops the running
		// download.
		dialog.sureNow.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void laterLaunchUpdatesTheGameFrame() throws Exception
	{
		// The server offers the highest frame at or above the app's base version, so frame 3 is
		// unpacked and frame 2 never is.
		zip(new File(serverFolder.getRoot(), "frame/3.zip"), "game/frame3.js");
		zip(new File(serverFolder.getRoot(), "frame/2.zip"), "game/frame2.js");
		mainActivityInFront(app);
		final MainActivity main = laterLaunch();
		waitFor("the frame", () -> new File(main.getFilesDir(), "update/game/frame3.js").isFile());
		assertEquals("3", Label.getInstance().getUpdataFrameVersion());
		assertFalse(new File(main.getFilesDir(), "update/game/frame2.js").exists());
		waitFor("the cache to be emptied", () -> !cache("3.zip").exists());

		// The server offers frame 3 again: it is installed already and not fetched once more.
		new File(main.getFilesDir(), "update/game/frame3.js").delete();
		laterLaunch();
		// Nothing signals that no download happened, so the test waits a fixed time and then
		// checks that the deleted file stays absent.
		Thread.sleep(1000);
		assertFalse(new File(main.getFilesDir(), "update/game/frame3.js").exists());
	}

	@Test
	public void laterLaunchUnzipsAWaitingFrameWithoutAsking() throws Exception
	{
		// A frame already waiting in the cache is unpacked on launch without any dialog, and
		// version 1 is recorded even though frame 5 sits on the server.
		zip(cache("1.zip"), "game/frame1.js");
		zip(new File(serverFolder.getRoot(), "frame/5.zip"), "game/frame5.js");
		final MainActivity main = laterLaunch();
		waitFor("the waiting frame", () -> !cache("1.zip").exists());
		assertTrue(new File(main.getFilesDir(), "update/game/frame1.js").isFile());
		assertEquals("1", Label.getInstance().getUpdataFrameVersion());
	}
}
