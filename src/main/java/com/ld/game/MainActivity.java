/*
 * Runs the main launcher screen and makes sure game files exist under the app's files directory
 * before play. If Label shows no copy yet, or a copy made under a different app version code, it
 * adds a shortcut and unpacks the bundled update.zip in the background. Otherwise it starts
 * UpdateService and checks, on a plain thread, for a newer game-code archive, keyed by the frame
 * version stored in Label. LoadProgressBar spins during this work and stops on copy completion,
 * onPause or a local "com.ld.game.close" broadcast. Long-pressing the title opens a search box
 * whose text is passed to ContentActivity as "segmentid".
 */
package com.ld.game;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.game.connection.OkUtil;
import com.ld.game.data.Label;
import com.ld.game.debug.TLog;
import com.ld.game.inter.DownCallBack;
import com.ld.game.lsx.R;
import com.ld.game.servie.UpdateService;
import com.ld.game.util.CommonUtil;
import com.ld.game.util.ConnectionUtil;
import com.ld.game.util.Constant;
import com.ld.game.util.Decompression;
import com.ld.game.util.FileUtil;
import com.ld.game.util.ShortCutUtils;
import com.ld.game.view.LoadProgressBar;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.example.ConversationDetailActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MainActivity extends BaseActivity
{

	private final static String TAG = "MainActivity";
	/**
	 * Spinner started by the copy path and by the update button; it is closed by copy completion,
	 * onPause, a missing network or closeReceiver.
	 */
	@InjectView(R.id.load)
	LoadProgressBar load;
	@InjectView(R.id.main_update)
	View updateGameButtom;
	@InjectView(R.id.main_start_game)
	View startGameButtom;
	@InjectView(R.id.main_top)
	TextView titleTextView;
	@InjectView(R.id.main_search)
	LinearLayout searchLayout;
	@InjectView(R.id.main_search_edit)
	EditText searchEdit;
	@InjectView(R.id.main_search_sure)
	TextView searchSure;
	@InjectView(R.id.main_feedback)
	View feedBackGameButtom;
	@InjectView(R.id.main_update_des) LinearLayout updateHistoryView;
	@InjectView(R.id.main_game_poster) TextView poster;

	/**
	 * Held so onDestroy unregisters closeReceiver on the same instance it was registered with in
	 * initView.
	 */
	private LocalBroadcastManager manager;

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_main;
	}

	/**
	 * Sets or clears only the translucent-status bit, leaving the other window flags alone; the
	 * change takes effect only once the attributes are written back with setAttributes. initView
	 * calls this only on KitKat or newer.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on)
	{
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on)
		{
			winParams.flags |= bits;
		}
		else
		{
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void initView()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			setTranslucentStatus(true);
		}
		// With the status bar translucent, content shows beneath it, so the tint manager paints
		// that area with title_color.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.title_color);
		// Fixes the poster at a 680:410 ratio of the screen width; multiplying before dividing
		// keeps precision, e.g. width 1080 gives 442800 / 680 = 651 px.
		int height = Constant.width * 410 / 680;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		params.leftMargin = CommonUtil.convertdpOrPx(6);
		params.rightMargin = CommonUtil.convertdpOrPx(6);
		params.topMargin = CommonUtil.convertdpOrPx(6);
		poster.setLayoutParams(params);
		
		startGameButtom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, ContentActivity.class);
				startActivity(intent);
			}
		});
		feedBackGameButtom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, ConversationDetailActivity.class);
				FeedbackAgent agent = new FeedbackAgent(MainActivity.this);
				String conversationID = agent.getDefaultConversation().getId();
				intent.putExtra("conversation_id", conversationID);
				startActivity(intent);
			}
		});
		updateGameButtom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Started before the connectivity check; with a network it stays running until a
				// close broadcast or onPause stops it.
				load.start();
				boolean isNet = ConnectionUtil.getInstance().isConnection(MainActivity.this);
				if (isNet)
				{
					Intent intent = new Intent(MainActivity.this, UpdateService.class);
					startService(intent);
				}
				else
				{
					load.close();
					Toast.makeText(MainActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
		titleTextView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v)
			{
				titleTextView.setText("");
				searchLayout.setVisibility(View.VISIBLE);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		searchSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				titleTextView.setText(getResources().getString(R.string.app_name));
				searchLayout.setVisibility(View.GONE);
				Intent intent = new Intent(MainActivity.this, ContentActivity.class);
				// The text is trimmed before it is passed, so an empty box sends an empty
				// "segmentid".
				intent.putExtra("segmentid", searchEdit.getText().toString().trim());
				startActivity(intent);
			}
		});
		manager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ld.game.close");
		filter.addCategory("android.intent.category.DEFAULT");
		// Registration here is paired with the unregister call in onDestroy.
		manager.registerReceiver(closeReceiver, filter);
	}

	@Override
	protected void initData()
	{
		// The copy runs when none exists or when the version code recorded at copy time differs
		// from the current one, so an app upgrade re-extracts the bundled files; otherwise the
		// update check and UpdateService run instead.
		if (!Label.getInstance().hasCopy() || !CommonUtil.getVersionCode().equals(Label.getInstance().getCopyVersion()))
		{
			load.start();
			ShortCutUtils shortCutUtils = new ShortCutUtils(this);
			shortCutUtils.addShortCut(getResources().getString(R.string.app_name));
			copyAssetToData();
		} else
		{
			load.close();
			updateGame();
			Intent intent = new Intent(this, UpdateService.class);
			startService(intent);
		}
		// Reset here and again in onResume, so the value is 0 whenever this screen is showing.
		Label.getInstance().setGameRunId(0);
		showHistory();
	}
	
	private void showHistory()
	{
		// A null set hides the history panel; otherwise each entry is appended as a new TextView
		// in set iteration order, without clearing earlier views.
		Set<String> sets = Label.getInstance().getUpdateHistory();
		if (sets == null)
		{
			updateHistoryView.setVisibility(View.GONE);
		}
		else
		{
			updateHistoryView.setVisibility(View.VISIBLE);
			Iterator<String> iterator = sets.iterator();
			while (iterator.hasNext())
			{
				String next = iterator.next();
				TextView textView = new TextView(this);
				textView.setTextAppearance(this, R.style.text_style);
				textView.setText(next);
				updateHistoryView.addView(textView);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TLog.i(TAG, "MainActivity  onResume");
		Label.getInstance().setGameRunId(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		load.close();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		manager.unregisterReceiver(closeReceiver);
	}

	/**
	 * Unpacks the bundled archive off the UI thread: it deletes files/update, copies update.zip
	 * into the files directory, unzips it there, deletes the zip, and only then records hasCopy
	 * and the copy version. Any exception sets hasCopy to false, so the next initData tries again.
	 * onPostExecute runs on the UI thread, closes the spinner and toasts on failure.
	 */
	private void copyAssetToData()
	{

		AsyncTask<String, String, Boolean> asyncTask = new AsyncTask<String, String, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... params)
			{
				boolean flag = false;
				try
				{
					// Removing the previous tree first keeps files from an older copy out of the
					// fresh extraction.
					File file = new File(getFilesDir().getAbsolutePath() + "/update");
					if (file.exists())
					{
						FileUtil.deleteFile(file);
					}
					FileUtil.deepFileToData(MainActivity.this, "update.zip");
					// unZip reports failure by returning false; throwing here routes that case
					// into the same catch as real exceptions.
					if (!Decompression.unZip(getFilesDir().getAbsolutePath() + "/update.zip", getFilesDir().getAbsolutePath()))
						throw new IOException("update.zip");
					FileUtil.deleteFile(getFilesDir().getAbsolutePath() + "/update.zip");
					Label.getInstance().setHasCopy(true);
					Label.getInstance().setCopyVersion(CommonUtil.getVersionCode());
					flag = true;
				} catch (Exception e)
				{
					Label.getInstance().setHasCopy(false);
				}
				return flag;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				load.close();
				if (!result)
				{
					Toast.makeText(MainActivity.this, "复制游戏失败，请重新打开", Toast.LENGTH_SHORT).show();
				}
			}
		};
		asyncTask.execute();
	}

	/**
	 * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
	 * always prompts.
	 */
	private long exitTime;
	@Override
	public void onBackPressed()
	{
		if (searchLayout.getVisibility() == View.VISIBLE)
		{
			searchLayout.setVisibility(View.GONE);
			titleTextView.setText(getResources().getString(R.string.app_name));
		} else
		{
			// Exit needs a second press within 2000 ms: prompt at 10000 and press at 11500 (1500
			// ms) exits, while a press at 12500 (2500 ms) prompts again and resets the time.
			if (System.currentTimeMillis() - exitTime > 2000)
			{
				Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}

	/**
	 * Resolved under the external storage root by getCacheFile.
	 */
	private static final String cacheFileName = "/game/downCache";

	/**
	 * Runs on a new thread. If "<frameVersion>.zip" is already cached, it is unzipped into
	 * files/update/ and deleted. Otherwise the server is asked for the newest archive, and a
	 * different file name triggers a download. The Label version is saved before downloading, so a
	 * finished zip that was not unpacked matches the cache check on the next call.
	 */
	private void updateGame()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				File file = getCacheFile(Label.getInstance().getUpdataFrameVersion() + ".zip");
				if (file.exists())
				{
					TLog.i(MainActivity.TAG, "文件中已经存在");
					Decompression.unZip(file.getAbsolutePath(), getFilesDir().getAbsolutePath() + "/update/");
					FileUtil.deleteFile(file.getAbsolutePath());
				}
				else
				{
					String url = "http://rpg.game.example/service/gameupdate.ashx?action=getgamecode&gamebaseversion="
							+ Label.getInstance().getUpdataFrameVersion();
					OkUtil.requestByGet(url, new Callback() {

						@Override
						public void onFailure(Request request, IOException e)
						{

						}

						@Override
						public void onResponse(Response response) throws IOException
						{
							final String result = response.body().string();
							if (result != null && !"".equals(result))
							{
								try
								{
									JSONObject object = new JSONObject(result);
									if (object.has("url"))
									{
										String baseUrl = object.getString("url");
										if (baseUrl != null && !"".equals(baseUrl))
										{
											// Takes the last path segment of the URL, e.g.
											// ".../v5.zip" gives "v5.zip", and that name without
											// ".zip" ("v5") is compared with the stored version.
											String fileName = baseUrl.substring((baseUrl.lastIndexOf("/") + 1), baseUrl.length());
											if (!fileName.replace(".zip", "").equals(Label.getInstance().getUpdataFrameVersion()))
											{
												Label.getInstance().setUpdateFrameVersion(fileName.replace(".zip", ""));
												final File file = getCacheFile(fileName);
												TLog.i(TAG, "开始下载");
												OkUtil.downToFile(baseUrl, file, new DownCallBack() {
													
													@Override
													public void progress(long totelLength, long currentLength)
													{
														TLog.i(TAG, currentLength + " ==  一下载");
														// -1 signals that the download has finished
														if (currentLength == -1)
														{
															// Unpacks only when this activity is on top of the
															// task; otherwise the zip stays in the cache for the
															// next updateGame call to find.
															boolean result = judgeActivity(MainActivity.this);
															if (result)
															{
																TLog.i(TAG, "下载完成");
																Decompression.unZip(file.getAbsolutePath(), getFilesDir().getAbsolutePath() + "/update/");
																FileUtil.deleteFile(file.getAbsolutePath());
															}
														}
													}
												});
											}
										}
									}
								} catch (Exception e)
								{

								}
							}
						}
					});
				}
				
			}
		}).start();
	}

	/**
	 * Builds the path under external storage, creating the cache directory when missing; the file
	 * itself is not created.
	 */
	private File getCacheFile(String fileName)
	{
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File cacheDirFile = new File(sdDir + cacheFileName);
		if (!cacheDirFile.exists())
		{
			cacheDirFile.mkdirs();
		}
		File file = new File(cacheDirFile, fileName).getAbsoluteFile();
		return file;
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Acts only while the spinner runs, so a close broadcast that arrives when idle shows
			// no toast.
			if (load.isLoading())
			{
				load.close();
				Toast.makeText(MainActivity.this, "没有更新", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Compares the top activity of the most recent task with this class's simple name, using a
	 * substring match, so a short name like ".MainActivity" counts as a match.
	 */
	private boolean judgeActivity(Context context)
	{
		boolean flag = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName activityName = manager.getRunningTasks(1).get(0).topActivity;
		
		String shortClassName = activityName.getShortClassName();
		TLog.i(TAG, shortClassName  + " = " + this.getClass().getSimpleName());
		if (shortClassName != null && shortClassName.contains(this.getClass().getSimpleName()))
			flag = true;
		return flag;
	}

	/**
	 * Runs logInstalledApplications on a new thread, so the package query and label loading happen
	 * off the caller's thread.
	 */
	public void getAppPackageName()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				logInstalledApplications();
			}
		}).start();
	}
	
	/**
	 * Logs the package name and label of every installed application.
	 */
	private void logInstalledApplications() {
	    final PackageManager pm = getPackageManager();
	    List<ApplicationInfo> appInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo i : appInfo) 
	    {
	    	Log.i(TAG, "Package name : " + i.packageName + "  = name=" + i.loadLabel(pm));
	    }
	}
	
	/**
	 * Logs each byte of the UTF-8 encoding as a signed decimal, e.g. 'é' encodes as 0xC3 0xA9 and
	 * logs -61 and -87.
	 */
	public String getASII(String value, String charFormat)
    {
    	try
    	{
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) 
			{
				Log.i(TAG, bytes[i] + "");
			}
		} catch (UnsupportedEncodingException e)
		{
		}
    	return "";
    }

}
