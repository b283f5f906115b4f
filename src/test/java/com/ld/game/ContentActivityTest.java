/*
 * Robolectric tests of the game screen ContentActivity. They cover the page and its loader, the
 * JavaScript bridge named control, resuming at a reported segment, the wake lock, link routing,
 * back handling, sharing, the mini game's result and ResourceProvider. Each test reaches the game
 * as a user would, through MainActivity after the bundled game is copied, and then inspects the
 * WebView through its Robolectric shadow.
 */
package com.ld.game;

import static com.ld.game.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ld.game.data.Label;
import com.ld.game.provider.ResourceProvider;
import com.ld.game.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class ContentActivityTest extends GameTestBase
{
	/**
	 * What getCacheRes answers when no resource list is found: every list present and empty, in
	 * this key order, compared as exact text.
	 */
	private static final String EMPTY_RESOURCES = "{\"sgidlist\":[],\"effectlist\":[],\"scene\":[],\"role\":[],\"fmlist\":[],\"bmlist\":[]}";
	/**
	 * Set by startGame so the helpers and tests can drive the lifecycle. Tests that start the game
	 * another way set game alone.
	 */
	private ActivityController<ContentActivity> controller;
	private ContentActivity game;

	/** Starts the game from the main screen's start button after the first launch. */
	private ContentActivity startGame() throws Exception
	{
		MainActivity main = firstLaunch();
		main.startGameButtom.performClick();
		controller = startNext(main, ContentActivity.class);
		game = controller.get();
		return game;
	}

	private ContentActivity.JsInteration control()
	{
		// Returns the object the activity registered under the JavaScript name control, the same
		// object page scripts call.
		return (ContentActivity.JsInteration) shadowOf(game.moreWeb).getJavascriptInterface("control");
	}

	private String page()
	{
		// The shadow records the last URL passed to loadUrl, so javascript: calls made by the
		// activity show up here too.
		return shadowOf(game.moreWeb).getLastLoadedUrl();
	}

	private String gameUrl()
	{
		// The page every game start loads. Searched or resumed starts add &segmentid=N to it.
		return "file://" + app.getFilesDir().getAbsolutePath() + "/update/game/game.html?gameid=1";
	}

	/**
	 * Joins the SegmentId of each entry in segmentlist, so segments 2 and 3 give "23".
	 */
	private static String segmentIds(String segmentData) throws Exception
	{
		JSONArray list = new JSONObject(segmentData).getJSONArray("segmentlist");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
		{
			ids.append(list.getJSONObject(i).getString("SegmentId"));
		}
		return ids.toString();
	}

	@Test
	public void gamePageLoadsAndItsLoaderClosesWhenItHasFinished() throws Exception
	{
		startGame();
		assertEquals(gameUrl(), page());
		assertTrue(game.load.isLoading());
		// Robolectric does not finish loading pages by itself, so the test calls the client's
		// onPageFinished and then idles the main looper so any work that close() posts can run.
		shadowOf(game.moreWeb).getWebViewClient().onPageFinished(game.moreWeb, gameUrl());
		ShadowLooper.idleMainLooper();
		assertFalse(game.load.isLoading());
	}

	@Test
	public void searchedSegmentOpensThePage() throws Exception
	{
		MainActivity main = firstLaunch();
		// A long click on the title opens the search box; typing 2 and confirming starts the game
		// at that segment.
		main.titleTextView.performLongClick();
		main.searchEdit.setText("2");
		main.searchSure.performClick();
		game = startNext(main, ContentActivity.class).get();
		assertEquals(gameUrl() + "&segmentid=2", page());
	}

	@Test
	public void segmentReportedByThePageIsResumed() throws Exception
	{
		startGame();
		// The padded " 4 " is trimmed and stored, and the later "0" does not replace it. On pause
		// the activity asks the page for its segment through a javascript: URL; on resume it
		// reloads at segment 4.
		control().getSegmentId(" 4 ");
		control().getSegmentId("0");
		assertEquals(4, Label.getInstance().getGameRunId());
		controller.pause();
		assertEquals("javascript:getCurrentSegmentId()", page());
		controller.resume();
		assertEquals(gameUrl() + "&segmentid=4", page());
	}

	@Test
	public void screenStaysOnOnlyWhileTheGameIsInFront() throws Exception
	{
		startGame();
		// The latest wake lock is the one the activity took. It is held only between resume and
		// pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void linksOpenTheMiniGameLoadFilesInPlaceAndSendTheRestOut() throws Exception
	{
		startGame();
		WebViewClient client = shadowOf(game.moreWeb).getWebViewClient();
		String yujian = "file://" + app.getFilesDir().getAbsolutePath() + "/update/game/game19/yujian.html";
		// There are three kinds of link, and each returns true. yujian.html starts GameActivity
		// for result with request code 100. Other file pages load in the same WebView. Web links
		// go out as an ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(game.moreWeb, yujian));
		ShadowActivity.IntentForResult forResult = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), forResult.intent.getComponent().getClassName());
		assertEquals(100, forResult.requestCode);

		String other = "file://" + app.getFilesDir().getAbsolutePath() + "/update/game/other.html";
		assertTrue(client.shouldOverrideUrlLoading(game.moreWeb, other));
		assertEquals(other, page());

		assertTrue(client.shouldOverrideUrlLoading(game.moreWeb, "http://www.example.com/"));
		Intent out = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://www.example.com/", out.getDataString());
	}

	@Test
	public void backNeedsTwoPressesAndLeavesWithoutAskingThePage() throws Exception
	{
		startGame();
		game.onBackPressed();
		// The first press only shows the exit toast; the second press finishes.
		assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
		assertFalse(game.isFinishing());
		game.onBackPressed();
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();
		// The last URL is still game.html after destroy, which shows that leaving made no
		// getCurrentSegmentId call. Label's main-activity flag ends false.
		assertEquals(gameUrl(), page());
		assertFalse(Label.getInstance().getMainActivity());
	}

	@Test
	public void bridgeAnswersTheGameData() throws Exception
	{
		startGame();
		String data = app.getFilesDir().getAbsolutePath() + "/update/game/data/";
		// The config and init answers are the copied files' text, unchanged.
		assertEquals(FileUtil.getString(data + "getgamecofig.json"), control().getGameConfig());
		assertEquals(FileUtil.getString(data + "gameinit.json"), control().getGameInitData());

		// Segment 2 returns segments 2 and 3 with one switch entry, and segment 4 returns 4 and 5.
		// An unknown id gives an empty segmentlist rather than an error.
		JSONObject segment = new JSONObject(control().getSegmentData("2"));
		assertEquals("23", segmentIds(segment.toString()));
		assertEquals(1, segment.getJSONArray("switchlist").length());
		assertEquals("45", segmentIds(control().getSegmentData("4")));
		assertEquals("{\"segmentlist\":[]}", control().getSegmentData("99"));

		// Resources for segment 2 are fids 11 to 13 and bids 22 and 23, in order. An unknown
		// segment gives EMPTY_RESOURCES.
		JSONObject resources = new JSONObject(control().getCacheRes("2"));
		assertEquals("[{\"fid\":11},{\"fid\":12},{\"fid\":13}]", resources.getJSONArray("fmlist").toString());
		assertEquals("[{\"bid\":22},{\"bid\":23}]", resources.getJSONArray("bmlist").toString());
		assertEquals(EMPTY_RESOURCES, control().getCacheRes("99"));

		control().startGame();
		// The bridge's startGame loads yujian.html into this same WebView. data.replace turns
		// .../game/data/ into .../game/game19/yujian.html.
		assertEquals("file://" + data.replace("data/", "game19/yujian.html"), page());
	}

	@Test
	public void bridgeAnswersEmptyListsWithoutTheSegmentFile() throws Exception
	{
		MainActivity main = firstLaunch();
		// Deleting getsegmentbuid.json before the game starts shows that both segment queries fall
		// back to empty answers when the file is missing.
		new File(main.getFilesDir(), "update/game/data/getsegmentbuid.json").delete();
		main.startGameButtom.performClick();
		game = startNext(main, ContentActivity.class).get();
		assertEquals("{\"segmentlist\":[]}", control().getSegmentData("2"));
		assertEquals(EMPTY_RESOURCES, control().getCacheRes("2"));
	}

	@Test
	public void shareNeedsWeChatThenSharesTheGamePage() throws Exception
	{
		startGame();
		control().shareToWX();
		// Before installWeChat the share shows a toast and starts nothing.
		assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		installWeChat();
		control().shareToWX();
		Intent timeline = shadowOf(app).getNextStartedActivity();
		// shareToWX sends scene 1 and shareToWxFriend sends scene 0, both to the same package,
		// with the game page's public address as webpageUrl.
		assertEquals("com.tencent.mm", timeline.getPackage());
		assertEquals(1, timeline.getIntExtra("scene", -1));
		assertEquals("LD游戏", timeline.getStringExtra("title"));
		assertEquals("一起来玩这个游戏吧", timeline.getStringExtra("description"));
		assertEquals("http://rpg.example/game/game.html?gameid=1", timeline.getStringExtra("webpageUrl"));
		control().shareToWxFriend();
		assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("scene", -1));
	}

	@Test
	public void forcedShareOpensOncePerSegmentWhenOnlineWithWeChat() throws Exception
	{
		startGame();
		// forceShare needs the app installed and a network, and it opens ShareActivity once per
		// segment. The repeat call for 3, and the call for 4 made after the active network is
		// cleared, start nothing.
		control().forceShare("3");
		assertNull(shadowOf(app).getNextStartedActivity());

		installWeChat();
		control().forceShare("3");
		assertEquals(ShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		control().forceShare("3");
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		control().forceShare("4");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shareWindowSharesToTheTimelineAndIgnoresBack() throws Exception
	{
		installWeChat();
		startGame();
		control().forceShare("5");
		ShareActivity share = startNext(app, ShareActivity.class).get();
		assertEquals("这么好的游戏还不赶快分享给朋友们？", share.shareTitle.getText().toString());
		assertEquals("分享到朋友圈可以继续游戏", share.shareTitleBottom.getText().toString());
		// Back is swallowed, so the window stays open until the user shares. Sharing sends scene 1
		// and closes the window.
		share.onBackPressed();
		assertFalse(share.isFinishing());
		share.shareWxLayout.performClick();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("scene", -1));
		assertTrue(share.isFinishing());
	}

	@Test
	public void miniGameEndsWithResult200AndTheGameResumesAt6587() throws Exception
	{
		startGame();
		WebViewClient client = shadowOf(game.moreWeb).getWebViewClient();
		// This shorter URL still starts GameActivity, so routing looks at the page name, not the
		// full files path. The intent is kept so the mini game can be built twice.
		client.shouldOverrideUrlLoading(game.moreWeb, "file:///update/game/game19/yujian.html");
		Intent intent = shadowOf(game).peekNextStartedActivityForResult().intent;
		GameActivity back = startNext(app, GameActivity.class).get();
		back.onBackPressed();
		// A mini game left with back sets no result, so the caller sees RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

		GameActivity mini = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		assertTrue(shadowOf(mini.gameWeb).getLastLoadedUrl().endsWith("/update/game/game19/yujian.html"));
		WebView web = mini.gameWeb;
		// Inside the mini game, links without game.html load normally, while game.html ends it
		// with result 200.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///update/game/game19/next.html"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///update/game/game.html"));
		assertEquals(200, shadowOf(mini).getResultCode());
		assertTrue(mini.isFinishing());

		// Delivering result 200 for this request makes ContentActivity set the run id to 6587,
		// which the next resume loads as its segment.
		shadowOf(game).receiveResult(intent, shadowOf(mini).getResultCode(), null);
		assertEquals(6587, Label.getInstance().getGameRunId());
		controller.pause().resume();
		assertEquals(gameUrl() + "&segmentid=6587", page());
	}

	@Test
	public void resourceProviderOpensGameFilesOnly() throws Exception
	{
		Robolectric.setupContentProvider(ResourceProvider.class, "com.ld.game.lsx.resource");
		File file = new File(app.getFilesDir(), "update/game/files/images/a.txt");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write("A".getBytes());
		}
		// The URI segment Images resolves to the files/images folder written above.
		Uri uri = Uri.parse("content://com.ld.game.lsx.resource/Images/a.txt");
		try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
				FileInputStream in = new FileInputStream(fd.getFileDescriptor()))
		{
			assertEquals('A', in.read());
		}
		try
		{
			// A path that climbs out of the game's files must throw FileNotFoundException; if a
			// descriptor comes back, the test fails.
			app.getContentResolver().openFileDescriptor(Uri.parse("content://com.ld.game.lsx.resource/../../a.txt"), "r");
			fail("a path outside the game's files was opened");
		} catch (FileNotFoundException e)
		{
		}
	}
}
