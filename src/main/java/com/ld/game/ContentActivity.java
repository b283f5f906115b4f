/*
 * Runs the game's HTML page in a full-screen WebView loaded from app-private files and gives that
 * page a JavaScript bridge named "control". Through the bridge the page reads the config and init
 * JSON files, asks for segment and resource lists, reports its current segment, and starts
 * sharing. The segment file is parsed once in onCreate into segmentGroups, and both segment query
 * methods walk it. Each onResume reloads the page at a segment chosen from the shared Label run id
 * or the launching intent, and onPause runs the page's getCurrentSegmentId(). Finishing a page
 * load posts CLOSE_LOADING to the main-looper handler, which closes the loading bar.
 */
package com.ld.game;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ld.game.data.Label;
import com.ld.game.debug.TLog;
import com.ld.game.lsx.R;
import com.ld.game.util.CommonUtil;
import com.ld.game.util.ConnectionUtil;
import com.ld.game.util.FileUtil;
import com.ld.game.util.WXShareUtils;
import com.ld.game.view.LoadProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ContentActivity extends RoboActivity implements Handler.Callback {
	static private final String TAG = "ContentActivity";
	/**
	 * These paths are relative to getFilesDir() and are read through getGameFile, so each must
	 * begin with '/'.
	 */
	private static final String gameConfig = "/update/game/data/getgamecofig.json";
	private static final String gameInit = "/update/game/data/gameinit.json";
	private static final String gameSegment = "/update/game/data/getsegmentbuid.json";
	@InjectView(R.id.content_webview)
	WebView moreWeb;
	/**
	 * Filled from resources at the end of onCreate, before onResume builds any page URL from it.
	 */
	private static String gameId;
	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none yet.
	 */
	private long exitTime = 0;

	private static final int CLOSE_LOADING = 1;
	/**
	 * Holds the parsed segment file, an array of group objects that each carry a "segmentlist"
	 * array and a "switchlist" value.
	 */
	private JSONArray segmentGroups;
	@InjectView(R.id.content_load)
	LoadProgressBar load;
	private PowerManager.WakeLock wakeLock;
	private Handler mHandler;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 硬件加速，并且全屏

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity上面的标题
		setContentView(R.layout.activity_content);
		// WebView加载web资源
		WebSettings setting = moreWeb.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setAppCacheEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置 缓存模式
		setting.setDomStorageEnabled(true);
		// This overrides the LOAD_DEFAULT set above, so cached content is used whenever it is
		// present.
		setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		String USER_AGENT_STRING = setting.getUserAgentString() + " LDGame";
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		setting.setSupportZoom(false);
		setting.setBuiltInZoomControls(false);
		setting.setDisplayZoomControls(false);
		moreWeb.setInitialScale(1);
		setting.setUseWideViewPort(true);
		setting.setUserAgentString(USER_AGENT_STRING);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setLoadWithOverviewMode(true);
		setting.setDefaultTextEncodingName("utf-8"); // 设置编码格式

		// Exposes JsInteration to the page as window.control.
		moreWeb.addJavascriptInterface(new JsInteration(), "control");
		moreWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		// Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		moreWeb.requestFocus();
		moreWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Every navigation returns true, so the WebView never follows one itself. Links to
				// game.html are dropped, yujian.html starts GameActivity with request code 100,
				// other file: URLs are loaded directly, and anything else goes to an external
				// viewer.
				if (!url.startsWith("file:///game/game.html")) {
					if (url.contains("yujian.html")) {
						Intent intent = new Intent(ContentActivity.this, GameActivity.class);
						startActivityForResult(intent, 100);
					} else if (url.startsWith("file://")) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							TLog.i(TAG, "no activity for " + url);
						}
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				TLog.i(TAG, "onPageFinished：" + url);

				moreWeb.setVisibility(View.VISIBLE);
				// The loading bar is closed through the main-looper handler created later in
				// onCreate; pages only load from onResume, after that handler exists.
				mHandler.sendEmptyMessage(CLOSE_LOADING);
			}

		});

		moreWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});

		// A missing or invalid segment file leaves segmentGroups null. The segment queries then
		// return empty lists.
		String json = getGameFile(gameSegment);
		try {
			segmentGroups = json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
		}

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The dim wake lock keeps the screen on while the activity is between onResume and
		// onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag");
		mHandler = new Handler(getMainLooper(), this);
		// 初始化微信授权
		WXShareUtils.init(this);
		gameId = getResources().getString(R.string.game_id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so this run id is what the next reload passes as
		// segmentid.
		if (resultCode == 200) {
			Label.getInstance().setGameRunId(6587);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// 这里直接加载游戏连接
		if (Label.getInstance().getGameRunId() == 0) {
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("segmentid")) {
					String segmentid = intent.getStringExtra("segmentid");
					moreWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game.html?gameid="
							+ gameId + "&segmentid=" + segmentid);
				} else {
					moreWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game.html?gameid="
							+ gameId);
				}
			} else {
				moreWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game.html?gameid="
						+ gameId);
			}
		} else {
			moreWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game.html?gameid=" + gameId
					+ "&segmentid=" + Label.getInstance().getGameRunId());
		}

		// The page is reloaded on every resume, so it always restarts at the segment chosen above.
		moreWeb.onResume();
		// Acquired on every resume and released in onPause.
		wakeLock.acquire();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		TLog.i(TAG, "onpause =  " + Label.getInstance().getMainActivity());
		// The flag is true only after a confirmed back-exit; otherwise the page is asked for its
		// current segment before the activity goes to the background.
		if (!Label.getInstance().getMainActivity()) {
			String url = "javascript:getCurrentSegmentId()";
			moreWeb.loadUrl(url);
		}
		MobclickAgent.onPause(this);
	}

	private void forceShareWindow() {
		Intent intent = new Intent(ContentActivity.this, ShareActivity.class);
		startActivity(intent);
		// Records in Label that the share window was shown.
		Label.getInstance().setPop();

	}

	@Override
	public void onBackPressed() {

		// Two presses within 2000 ms exit. For example, a press at t=0 shows the toast, a press at
		// 1500 ms exits, but a press at 2500 ms shows the toast again and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			// 弹出提示，可以有多种方式
			Toast.makeText(ContentActivity.this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			TLog.i(TAG, "onbackPress");
			// Set before finishing so the onPause that follows skips the JavaScript segment query.
			Label.getInstance().setMainActivity(true);
			super.onBackPressed();

		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		moreWeb.destroy();
		segmentGroups = null;
		// Clears the exit flag so that a later instance queries the page again on pause.
		Label.getInstance().setMainActivity(false);
	}

	public class JsInteration {
		@JavascriptInterface
		public String getGameConfig() {
			String config = getGameFile(gameConfig);
			TLog.i(TAG, "configinit");
			return config;
		}

		@JavascriptInterface
		public String getGameInitData() {
			String data = getGameFile(gameInit);
			TLog.i(TAG, "gameinit" + data);
			return data;
		}

		@JavascriptInterface
		public String getSegmentData(String segmentId) {
			String data = getSegmentJson(segmentId);
			TLog.i(TAG, "getSegmentData");
			return data;
		}

		@JavascriptInterface
		public void getSegmentId(String segmentid) {

			TLog.i(TAG, "segmentID = " + segmentid);
			// Integer.valueOf throws NumberFormatException on non-numeric text. A value of 0 is
			// skipped so that an already stored run id is kept.
			Integer runid = Integer.valueOf(segmentid.trim());
			if (runid != 0) {
				// 防止非法的值传来。
				Label.getInstance().setGameRunId(runid);
			}
		}

		@JavascriptInterface
		public String getCacheRes(String segmentId) {
			return getSegmentResourceJson(segmentId);
		}

		@JavascriptInterface
		public void shareToWX() {
			sendToWx(false);

		}

		@JavascriptInterface
		public void shareToWxFriend() {
			sendToWx(true);
		}

		@JavascriptInterface
		public void forceShare(String segmentID) {
			// 如果当前弹出过了，那么不会再弹出。
			boolean net = ConnectionUtil.getInstance().isConnection(ContentActivity.this);
			// The WeChat package is checked only when there is a connection.
			boolean isinstall = net && CommonUtil.checkApkExist(ContentActivity.this, "com.tencent.mm");// 是否安装微信
			if (!net || !isinstall) {

				TLog.i(TAG, "没网或者没有安装微信");
				return;
			}
			// Label remembers the segments whose share window was already shown, so each segment
			// prompts at most once.
			if (Label.getInstance().hasString(segmentID)) {
				TLog.i(TAG, "已经弹出过");
				return;
			}
			TLog.i(TAG, "segmentdi==" + segmentID);
			forceShareWindow();
		}

		@JavascriptInterface
		public void startGame() {
			TLog.i(TAG, "startgame");
			moreWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game19/yujian.html");
		}
	}

	/**
	 * 
	 * 获取从指定时间段开始的时间段列表及其所在分组的 switchlist。
	 * 
	 * @param segmentid
	 *            输入时间段id
	 * @return 字符串
	 */
	private String getSegmentJson(String segmentid) {
		// Finds the group containing segmentid, then emits that segment and every later one in the
		// same group, plus the group's switchlist. For example, a list [A,B,C] with id B gives
		// {"segmentlist":[B,C],"switchlist":...}. If there is no match or no data, the result is
		// {"segmentlist":[]}; a JSONException gives null.
		String data = null;
		try {

			StringBuilder segmentJson = new StringBuilder();
			segmentJson.append("{\"segmentlist\":[");
			boolean has = false;
			if (segmentGroups != null) {
				int size = segmentGroups.length();

				for (int i = 0; i < size; i++) {
					JSONObject json = segmentGroups.getJSONObject(i);
					JSONArray list = json.getJSONArray("segmentlist");
					int listSize = list.length();
					for (int j = 0; j < listSize; j++) {
						JSONObject segment = list.getJSONObject(j);
						String segmentId = segment.getString("SegmentId");
						if (segmentId.equals(segmentid)) {
							has = true;
						}
						if (has)
							segmentJson.append(segment.toString() + ",");
					}
					if (has) {

						// When has is true at least one segment was appended, so the last
						// character is a comma and is removed here.
						segmentJson.replace(segmentJson.length() - 1, segmentJson.length(), "");
						segmentJson.append("]," + "\"switchlist\":");

						// The switchlist text is inserted as-is, so it must already be valid JSON.
						segmentJson.append(json.getString("switchlist"));
						break;
					}
				}
				if (!has) {

					segmentJson.append("]");

				}
			} else {
				segmentJson.append("]");

			}
			segmentJson.append("}");
			data = segmentJson.toString();

		} catch (JSONException e) {
		}
		return data;
	}

	private String getSegmentResourceJson(String segmentId) {
		// Starting at the matching segment, reads up to 10 segments, continuing into later groups.
		// It collects the distinct fmid and bmid values that are not "0" into sorted TreeSets. For
		// example, fmids 3,0,3,5 give "fmlist":[{"fid":3},{"fid":5}]. The ids are inserted
		// unquoted, and the other lists are always empty.
		String data = null;
		try {

			StringBuilder resJson = new StringBuilder();
			resJson.append("{\"sgidlist\":[]," + "\"effectlist\":[]," + "\"scene\":[],\"" + "role\":[]," + "\"fmlist\":[");
			boolean has = false;
			int count = 0;// 当count为10的时候就截断
			Set<String> set = null;
			Set<String> bset = null;
			if (segmentGroups != null) {
				int size = segmentGroups.length();

				for (int i = 0; i < size; i++) {
					JSONObject json = segmentGroups.getJSONObject(i);
					JSONArray list = json.getJSONArray("segmentlist");
					int listSize = list.length();
					for (int j = 0; j < listSize; j++) {
						JSONObject segment = list.getJSONObject(j);
						String segmentId1 = segment.getString("SegmentId");
						if (segmentId1.equals(segmentId)) {
							has = true;

							// The sets are created only on a match; a second occurrence of the
							// same id would start them again.
							set = new TreeSet<String>();
							bset = new TreeSet<String>();
						}
						if (has && count < 10) {
							String id = segment.getString("fmid");
							if (!id.equals("0")) {
								set.add(id);

							}
							String backid = segment.getString("bmid");
							if (!backid.equals("0")) {
								bset.add(backid);
							}
							count++;
						} else if (count >= 10) {
							break;
						}
					}
				}
			}
			if (set != null && set.size() > 0) {
				for (String id : set) {
					resJson.append("{\"fid\":" + id + "},");
				}
				// Turns the comma after the last entry into the closing "],".
				int resindex = resJson.lastIndexOf(",");
				resJson.replace(resindex, resJson.length(), "],");
			} else {

				resJson.append("],");
			}
			if (bset != null && bset.size() > 0) {
				resJson.append("\"bmlist\":[");
				for (String id : bset) {
					resJson.append("{\"bid\":" + id + "},");
				}
				int resindex = resJson.lastIndexOf(",");
				resJson.replace(resindex, resJson.length(), "]");
			} else {

				resJson.append("\"bmlist\":[]");
			}
			resJson.append("}");
			data = resJson.toString();
		} catch (JSONException e) {
		}

		return data;
	}

	public String getGameFile(String path) {
		// The File's path string is concatenated with the relative path; a missing or unreadable
		// file shows up as a null result to the callers.
		return FileUtil.getString(getFilesDir().getAbsoluteFile() + path);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == CLOSE_LOADING) {
			load.close();
		}
		// Returning false reports the message as not handled, after the loading bar has been
		// closed.
		return false;
	}

	private void sendToWx(boolean flag) {
		// flag is true for shareToWxFriend and false for shareToWX.
		WXShareUtils.sendToWx(ContentActivity.this, getResources().getString(R.string.game_share_des), flag);
	}
}
