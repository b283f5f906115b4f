/*
 * Checks a game update server once per service lifetime and parses the reply into an UpdateInfo.
 * If an update is needed and this app is in the foreground, it opens UpdateActivity. It then waits
 * for local broadcasts: a start broadcast downloads the resource zip first (fetching its URL on a
 * background thread), and a later one downloads the APK. A cancel broadcast aborts the download
 * and stops the service. Progress and completion are reported back as local broadcasts. The
 * UpdateInfo flags storyDown and appDown, together with the two byte counters, are the state
 * shared by the network callbacks and the receivers.
 */
package com.ld.game.servie;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ld.game.UpdateActivity;
import com.ld.game.bean.UpdateInfo;
import com.ld.game.connection.OkUtil;
import com.ld.game.debug.TLog;
import com.ld.game.inter.DownCallBack;
import com.ld.game.lsx.R;
import com.ld.game.util.CommonUtil;
import com.ld.game.util.Decompression;
import com.ld.game.util.FileUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class UpdateService extends Service {
	// /游戏检测更新地址
	private static final String baseUrl = "http://update.game.example/service/gameupdate.ashx?";
	private static final String cacheFileName = "/game/downCache";
	private static final String TAG = "UpdateService.java";
	private UpdateInfo updateInfo;
	/**
	 * Set on the first start command so later starts neither repeat the check nor register the
	 * receivers twice.
	 */
	private boolean over = false;
	/**
	 * Assigned in onStartCommand and used by every broadcast helper and by onDestroy.
	 */
	LocalBroadcastManager manager;
	/**
	 * Running byte counts for the current download, reset to 0 when it completes.
	 */
	long hasDownLength = 0;
	long totelDownLength = 0;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!over) {
			over = true;
			TLog.i(TAG, Thread.currentThread().getName());
			manager = LocalBroadcastManager.getInstance(this
					.getApplicationContext());
			registerReceiver();
			// Gives baseUrl + "action=checkversion&gameid=…&uid=…&version=…".
			String url = baseUrl + "action=checkversion" + getUrlPara();

			requestCheck(url);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 向服务器发送请求
	 * 
	 * @param url
	 */
	private void requestCheck(String url) {
		OkUtil.requestByGet(url, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				// OkHttp delivers this callback on its own worker thread rather than the main
				// thread.
				String json = response.body().string();
				if (json != null) {
					TLog.i(TAG, "联网获取的更新信息json==" + json);
					updateInfo = UpdateInfo.analy(json);
					// A reply that UpdateInfo cannot turn into an object ends the flow: listeners
					// get the close action and the service stops.
					if (updateInfo == null) {
						sendMessage("com.ld.game.close");
						stopService();
					} else {
						downFlow();
					}
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {

				sendMessage("com.ld.game.close");
				stopService();

			}
		});

	}

	/**
	 * 判断当前应用程序处于前台
	 */
	private boolean judgeActivity(Context ctx) {
		boolean ishome = false;
		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the most recent task; ishome is true only when that activity
		// belongs to this package.
		ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
		ComponentName cn = info.topActivity;
		String packageName = cn.getPackageName();
		if (packageName != null && packageName.equals(ctx.getPackageName())) {
			ishome = true;
		}
		return ishome;
	}

	/**
	 * 下载流程
	 */
	private void downFlow() {
		// An update is offered when the state is 2 or the server's app version differs from the
		// installed one; otherwise listeners are told to close.
		if (updateInfo.getUpdateState() == 2
				|| (updateInfo.getAppVersion() != null && !updateInfo
						.getAppVersion().equals(CommonUtil.getVersion()))) {
			startDialog();
		} else {
			sendMessage("com.ld.game.close");
			stopService();
		}
	}

	/**
	 * 游戏内进行的更新
	 */
	private void littleUpdate() {
		TLog.i(TAG, Thread.currentThread().getName());
		// getDownUrl makes a blocking network call, so it is moved to a new thread when called on
		// the thread named "main".
		if (Thread.currentThread().getName().equals("main")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					littleUpdate2();
				}
			}).start();
		} else {
			littleUpdate2();
		}
	}

	private void littleUpdate2() {

		// 向服务器发送请求，获取小更新的地址

		String storyUrl = getDownUrl();
		Log.e("test","小更新地址："+storyUrl);
		updateInfo.setStoryDownUrl(storyUrl);

		// A null or empty URL means there is no resource package. It is marked done, and the flow
		// moves to the APK unless that is already done too.
		if (storyUrl == null || "".equals(storyUrl)) {
			updateInfo.setStoryDown(true);
			if (!updateInfo.isAppDown()) {
				downControl();
			} else {
				sendMessage("com.ld.game.close");
				stopService();
			}
		} else {
			downControl();
		}
	}

	/**
	 * 启动更新提示界面
	 */
	private void startDialog() {
		boolean isHome = judgeActivity(getApplicationContext());
		// When the app is not in front, the service stops quietly without showing the dialog.
		if (!isHome) {
			stopService();
		} else {
			Intent intent = new Intent(UpdateService.this, UpdateActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", updateInfo);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * 向服务器发送请求，获取更新地址
	 */
	private String getDownUrl() {
		String result = null;

		try {
			String json = OkUtil.getStringFromServer(baseUrl
					+ "action=getupdate" + getUrlPara());
			JSONObject obj = new JSONObject(json);
			// Any network, parse or missing-key failure leaves result null, which littleUpdate2
			// treats as no resource package.
			result = obj.getString("url");// 取出下载的地址
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 获取与服务器交互的GET参数
	 */
	private String getUrlPara() {
		StringBuilder sb = new StringBuilder();
		sb.append("&gameid=").append(getResources().getString(R.string.game_id));
		sb.append("&uid=").append(CommonUtil.getPhoneOnlyID(getApplicationContext()));
		sb.append("&version=").append(CommonUtil.getVersionCode());
		return sb.toString();
	}

	/**
	 * 获取缓存文件，如果没有该缓存文件目录，则自动创建文件目录
	 * 
	 * @param fileName
	 *            文件名称
	 * @return File 缓存文件
	 */
	private File getCacheFile(String fileName) {

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File cacheDir = new File(path + cacheFileName);
		// Creates the downCache folder under external storage the first time a file is requested.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, fileName);
	}

	/**
	 * 下载控制，先下载游戏的资源包，后下载游戏的安装包
	 */
	private void downControl() {
		// Each call starts at most one download. After the zip finishes, the APK branch is reached
		// only through another start broadcast via startReceiver.
		if (!updateInfo.isStoryDown()) {

			String gameZipName = "game.zip";
			File file = getCacheFile(gameZipName);
			updateInfo.setStoryPath(file.getAbsolutePath());
			downContent(updateInfo.getStoryDownUrl(), file);

		} else if (!updateInfo.isAppDown()) {
			// The timestamp gives each APK download its own file name.
			String gameZipName = "ldgame" + System.currentTimeMillis() + ".apk";
			File file = getCacheFile(gameZipName);
			updateInfo.setAppPath(file.getAbsolutePath());
			downContent(updateInfo.getAppDownUrl(), file);
		}
	}

	/**
	 * 下载内容
	 * 
	 * @param url
	 *            下载地址
	 * @param file
	 *            保存到本地路径
	 */
	private void downContent(String url, final File file) {
		try {
			OkUtil.downToFile(url, file, new DownCallBack() {

				@Override
				public void progress(long totel, long down) {
					// A down value of -1 marks completion; any other value is added as an
					// increment. The total is only overwritten when it is nonzero.
					if (down != -1) {
						hasDownLength += down;
					}
					if (totel != 0) {
						totelDownLength = totel;
					}
					// Type is 1 while the APK is downloading (resources already done) and 0 during
					// the resource zip.
					int type = updateInfo.isStoryDown() ? 1 : 0;
					sendProgressMessage("com.ld.game.dowm_progress", type);
					if (down == -1) {
						// Because storyDown is already true, this completion is the APK's: it is
						// marked done, reported with type 1, and the service stops.
						if (updateInfo.isStoryDown()) {
							updateInfo.setAppDown(true);
							// 更新完成
							sendOverBroad(1);
							stopService();
						} else {

							// This completion is the zip's. It is unpacked into files/update/game,
							// the archive is deleted, the server is asked to drop its copy, and
							// type 0 is reported.
							updateInfo.setStoryDown(true);
							// 解压
							Decompression.unZip(
									updateInfo.getStoryPath(),
									getFilesDir().getAbsolutePath()
											+ "/update/game");
							// 删除文件
							FileUtil.deleteFile(updateInfo
									.getStoryPath());
							// 向服务器发出请求，删除服务中储存的压缩包
							OkUtil.requestByGet(baseUrl + "action=delzip"
									+ getUrlPara());
							// 发出更新成功的消息
							sendOverBroad(0);
							
							if (updateInfo.isAppDown()) {
								stopService();
							}
						}
						// 清空
						totelDownLength = 0;
						hasDownLength = 0;
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 向activity发送更新完毕的消息
	 */
	private void sendOverBroad(int downType) {
		// The intent carries the whole UpdateInfo and downType (0 for resources, 1 for the APK)
		// under the dowm_over action.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", updateInfo);
		bundle.putInt("downType", downType);
		intent.putExtras(bundle);
		intent.setAction("com.ld.game.dowm_over");
		manager.sendBroadcast(intent);
	}

	/**
	 * Resources are fetched first, including the lookup of their URL; once they are done, the same
	 * broadcast starts the APK download.
	 */
	private BroadcastReceiver startReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!updateInfo.isStoryDown()) {
				littleUpdate();
			} else {
				downControl();
			}
		}
	};
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops the transfer in OkUtil before ending the service.
			OkUtil.cancelDown();
			stopService();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		TLog.i(TAG, "service  ondestory");
		// Releases the two receivers added in registerReceiver.
		manager.unregisterReceiver(cancelReceiver);
		manager.unregisterReceiver(startReceiver);
	}

	/**
	 * 停止服务
	 */
	private void stopService() {
		TLog.i(TAG, "stop service");
		stopSelf();
	}

	/**
	 * 向activity发送消息
	 * 
	 * @param action
	 *            广播动作
	 */
	private void sendMessage(String action) {
		// The plain message still carries the current byte counters, which are both 0 when no
		// download has run.
		Intent intent = new Intent();
		intent.putExtra("totel", totelDownLength);
		intent.putExtra("down", hasDownLength);
		intent.setAction(action);
		manager.sendBroadcast(intent);
	}

	/**
	 * 发送携带下载资源类型的信息
	 * 
	 * @param action
	 */
	private void sendProgressMessage(String action, int type) {
		Intent intent = new Intent();
		intent.putExtra("totel", totelDownLength);
		intent.putExtra("down", hasDownLength);
		intent.putExtra("type", type);
		intent.setAction(action);
		manager.sendBroadcast(intent);
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ld.game.cancel_down");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		manager.registerReceiver(cancelReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.ld.game.start_down_game");
		filter2.addCategory(Intent.CATEGORY_DEFAULT);
		manager.registerReceiver(startReceiver, filter2);
	}
}
