/*
 * Shows an update dialog driven by the UpdateInfo passed as the "data" extra, first listing story
 * and app update sizes. Confirming broadcasts "com.ld.game.start_down_game" and switches to the
 * progress view, which is fed by progress broadcasts. A finish broadcast either applies the story
 * update or installs the APK. Cancel broadcasts "com.ld.game.cancel_down". Both receivers are
 * registered in initData and unregistered in onDestroy.
 */
package com.ld.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ld.game.bean.UpdateInfo;
import com.ld.game.data.Label;
import com.ld.game.debug.TLog;
import com.ld.game.lsx.R;

import java.io.File;
import java.text.DecimalFormat;

import roboguice.inject.InjectView;

public class UpdateActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "UpdateActivity.java";
	@InjectView(R.id.dialog_select)
	RelativeLayout selectView;
	@InjectView(R.id.dialog_des)
	LinearLayout desView;
	@InjectView(R.id.des_up)
	TextView upDesText;
	@InjectView(R.id.des_down)
	TextView downDesText;
	@InjectView(R.id.dialog_progress)
	LinearLayout progressView;
	@InjectView(R.id.dialog_cancel)
	TextView cancel;
	@InjectView(R.id.dialog_select_now)
	TextView sureNow;
	@InjectView(R.id.dialog_progress_number)
	TextView progressBarText;
	@InjectView(R.id.dialog_progressBar)
	ProgressBar progressBar;
	
	/**
	 * Replaced by the intent's "data" extra in initData and again by each finish broadcast.
	 */
	@Inject 
	UpdateInfo updateInfo;

	private LocalBroadcastManager manager;
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.dialog_update;
	}

	@Override
	protected void initView()
	{
		setFinishOnTouchOutside(false);
		sureNow.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void initData()
	{
		Intent intent = getIntent();
		// The intent must carry extras holding "data", because setDes reads updateInfo at the end
		// of this method.
		updateInfo = (UpdateInfo) intent.getExtras().getSerializable("data");
		manager = LocalBroadcastManager.getInstance(this);
		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction("com.ld.game.dowm_progress");
		progressFilter.addCategory("android.intent.category.DEFAULT");
		manager.registerReceiver(receiver, progressFilter);
		
		IntentFilter overFilter = new IntentFilter();
		overFilter.addAction("com.ld.game.dowm_over");
		overFilter.addCategory("android.intent.category.DEFAULT");
		manager.registerReceiver(overReceiver, overFilter);
		setDes();
	}
	
	/**
	 * Back is ignored; the dialog closes only through its buttons or a finish broadcast.
	 */
	@Override
	public void onBackPressed() {};
	
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Percent uses integer math, e.g. totel 2000000 and down 500000 give 50000000 /
			// 2000000 = 25%; without extras the defaults show 1%.
			long totel = intent.getLongExtra("totel", 100);
			long down = intent.getLongExtra("down", 1);
			int type = intent.getIntExtra("type", 0);
			progressBar.setMax((int) totel);
			progressBar.setProgress((int) down);
			switch (type)
			{
				case 1:
					progressBarText.setText("版本更新下载已完成：" + down * 100 / totel + "%");
					break;
					
				default:
					progressBarText.setText("下载已完成：" + down * 100 / totel + "%");
					break;
			}
		}
	};
	
	private BroadcastReceiver overReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			updateInfo = (UpdateInfo) bundle.getSerializable("data");
			// downType 0 is the game-content path; any other value is treated as an APK download.
			int type = bundle.getInt("downType");
			if (type == 0)
			{
				// 游戏更新
				progressView.setVisibility(View.GONE);
				desView.setVisibility(View.VISIBLE);
				setDesText("下载已完成：100%\t", "正在应用剧情更新……");
				sureNow.setVisibility(View.GONE);
				// When the app download is part of this update, the dialog closes here; otherwise
				// decompression records the story and requests the game download.
				if (updateInfo.isAppDown())
				{
					finish();
				}
				else
				{
					decompression();
				}
			}
			else
			{
				installApk(updateInfo.getAppPath());
				finish();
			}
		}
	};
	
	/**
	 * Does nothing for a null path or a missing file; otherwise it opens the APK with the
	 * package-archive MIME type through a file URI.
	 */
	private void installApk(String apkFileName)
	{
		if (apkFileName != null)
		{
			File file = new File(apkFileName);
			if (file.exists())
			{
				TLog.i(TAG, "安装文件的目录==" + apkFileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}
	
	private void decompression()
	{
		// Saves the story description as update history for the main screen to list.
		Label.getInstance().setUpdateHistory(updateInfo.getStoryDes());
		sendMessage("com.ld.game.start_down_game");
		sureNow.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		desView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.dialog_cancel:
				cancelDown();
				finish();
				break;
				
			case R.id.dialog_select_now:
				// The button's text holds the state: after the first tap it reads "取消", so a
				// second tap cancels instead of starting again.
				if (sureNow.getText().equals("取消"))
				{
					cancelDown();
					finish();
				}
				else
				{
					desView.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					sendMessage("com.ld.game.start_down_game");
					// Hidden once the download starts, leaving sureNow as the only way to cancel.
					cancel.setVisibility(View.GONE);
					sureNow.setText("取消");
				}
				break;

			default:
				break;
		}
	}
	
	private void cancelDown()
	{
		Intent intent = new Intent();
		intent.setAction("com.ld.game.cancel_down");
		manager.sendBroadcast(intent);
	}
	
	private void setDes()
	{
		// The story line shows only when updateState is 2 and the story size is positive; the
		// version line shows only for a non-empty app version.
		if (updateInfo.getUpdateState() == 2 && updateInfo.getStoryLength() > 0)
		{
			upDesText.setText("剧情：" + updateInfo.getStoryDes() + "   大小：" + countNumber(updateInfo.getStoryLength()));
		}
		else
		{
			upDesText.setVisibility(View.GONE);
		}
		
		if (updateInfo.getAppVersion() == null || updateInfo.getAppVersion().equals(""))
		{
			downDesText.setVisibility(View.GONE);
		}
		else
		{
			downDesText.setText("版本：" + updateInfo.getAppVersion() + "可更新    大小：" + countNumber(updateInfo.getAppLength()));
		}
	}
	
	/**
	 * Uses M from 1 MiB upward, else KB, e.g. 1572864 gives "1.5M" and 512000 gives "500KB".
	 */
	private String countNumber(long length)
	{
		long m = length / 1024 / 1024;
		if (m > 0)
		{
			return formatForTwo(length / 1024.0 / 1024) + "M";
		}
		else
		{
			return formatForTwo(length / 1024.0) + "KB";
		}
	}
	
	
	/**
	 * The "#.#" pattern keeps at most one fractional digit and drops a trailing zero, e.g. 2.0
	 * gives "2" and 1.46 gives "1.5".
	 */
	public static String formatForTwo(double length)
	{
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		return decimalFormat.format(length);
	}
	
	/**
	 * Reuses the two description views for status text once the download is over.
	 */
	private void setDesText(String str1, String str2)
	{
		upDesText.setText(str1);
		downDesText.setText(str2);
	}
	
	private void sendMessage(String action)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		manager.sendBroadcast(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both receivers must be unregistered here, as they were registered in initData.
		manager.unregisterReceiver(overReceiver);
		manager.unregisterReceiver(receiver);
	}
}
