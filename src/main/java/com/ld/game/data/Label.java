/*
 * Lazily created singleton that keeps app flags and counters in the private "userConfig"
 * SharedPreferences. These are the refresh timestamp, open count, data-copy flag and version, last
 * game run id, frame version, main-activity flag, an update-history set and a set of shown guide
 * ids. Every setter commits synchronously. Set entries are rewritten from fresh copies. hasString
 * remembers the last id it was asked about, so that setPop() with no argument can mark that id as
 * shown.
 */
package com.ld.game.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ld.game.GameApplication;
import com.ld.game.debug.TLog;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

public class Label
{
	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static Label mLabel;
	private SharedPreferences mSharedPreferences;
	private static final String TAG = "Label";
	private static final String OPEN_NUMBER = "open_this_game_number";
	private static final String TIMESTAMP = "Content_refresh_timestamp";
	private static final String HAS_LEADIN = "init_data_has_lead";
	private static final String GAME_RUN_ID_STR = "GAME_RUN_ID";
	private static final String SAVE_HISTORY = "save_update_history";
	private static final String FRAME_VERSION = "framen_update_version";
	private static final String proMain_key = "pro_is_main";
	private static final String COPY_VERSION_TEXT = "copy_versionCode";

	/**
	 * Needs GameApplication.getInstance() to return the application, so the first getInstance call
	 * must come after the application exists.
	 */
	private Label()
	{
		TLog.i(TAG, "Label初始化");
		mSharedPreferences = GameApplication.getInstance()
				.getSharedPreferences("userConfig", Context.MODE_PRIVATE);
	}

	public static Label getInstance()
	{
		if (mLabel == null)
		{
			mLabel = new Label();
		}
		return mLabel;
	}

	/**
	 * 获取内容刷新时间戳
	 */
	public long getRefreshTimestamp()
	{
		// Gives 0 if no timestamp was ever saved.
		return mSharedPreferences.getLong(TIMESTAMP, 0);
	}

	/**
	 * 设置内容刷新时间戳
	 */
	public void setRefreshTimestamp(long timestamp)
	{
		Editor mEditor = mSharedPreferences.edit();
		mEditor.putLong(TIMESTAMP, timestamp);
		mEditor.commit();
	}

	/**
	 * 获取打开次数
	 */
	public long getOpenNumber()
	{
		return mSharedPreferences.getLong(OPEN_NUMBER, 0);
	}

	/**
	 * 每打开一次就自动+1
	 */
	public void setOpenNumber()
	{
		Editor mEditor = mSharedPreferences.edit();
		long nowNumber = getOpenNumber();
		mEditor.putLong(OPEN_NUMBER, nowNumber + 1);
		mEditor.commit();
	}

	public boolean hasCopy()
	{
		// Stays false until setHasCopy(true) is called.
		return mSharedPreferences.getBoolean(HAS_LEADIN, false);
	}

	public void setHasCopy(boolean hasCopy)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putBoolean(HAS_LEADIN, hasCopy);
		edit.commit();
	}

	/**
	 * 将游戏打开的id存下来
	 */
	public void setGameRunId(int id)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putInt(GAME_RUN_ID_STR, id);
		edit.commit();
	}

	public int getGameRunId()
	{
		// Gives 0 if no id was ever saved.
		return mSharedPreferences.getInt(GAME_RUN_ID_STR, 0);
	}

	/**
	 * 更新历史记录
	 * 
	 * @param stroy
	 *            更新的话数
	 */
	public void setUpdateHistory(String stroy)
	{
		Set<String> stringSet = mSharedPreferences.getStringSet(
				SAVE_HISTORY, null);
		if (stringSet == null)
		{
			stringSet = new TreeSet<String>();
		} else
		{
			// 复制一份，直接修改返回的集合不会被保存
			stringSet = new TreeSet<String>(stringSet);
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String format = simpleDateFormat.format(System.currentTimeMillis());
		stringSet.add(stroy + "               " + format);
		Editor edit = mSharedPreferences.edit();
		edit.putStringSet(SAVE_HISTORY, stringSet);
		edit.commit();
	}

	/**
	 * 获取更新历史
	 */
	public Set<String> getUpdateHistory()
	{
		// Gives null when no history has been saved.
		return mSharedPreferences.getStringSet(
				SAVE_HISTORY, null);
	}

	/**
	 * 获取存储在本地的框架版本号
	 */
	public String getUpdataFrameVersion()
	{
		// Gives "1" when no frame version was ever saved.
		return mSharedPreferences.getString(FRAME_VERSION, "1");
	}

	public void setUpdateFrameVersion(String ver)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putString(FRAME_VERSION, ver);
		edit.commit();
	}

	public void setMainActivity(boolean is_pro)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putBoolean(proMain_key, is_pro);
		edit.commit();
	}

	public boolean getMainActivity()
	{
		return mSharedPreferences.getBoolean(proMain_key, false);
	}

	/**
	 * The last id passed to hasString; setPop() does not reset it, so calling setPop() again
	 * re-adds the same id.
	 */
	private String currentId;

	/**
	 * 查看是否含有这个引导
	 */
	public boolean hasString(String txt)
	{
		// Records the id before the lookup, whether or not it is already in the set.
		currentId = txt;
		Set<String> stringSet = mSharedPreferences.getStringSet("pop", null);
		return stringSet != null && stringSet.contains(txt);
	}

	public void setPop()
	{
		// Does nothing until hasString has been called at least once.
		if (currentId != null)
		{
			setPop(currentId);
		}
	}

	/**
	 * 设置显示的引导
	 */
	public void setPop(String txt)
	{
		Set<String> stringSet = mSharedPreferences.getStringSet("pop", null);
		if (stringSet == null)
		{
			stringSet = new TreeSet<String>();
		} else
		{
			// 复制一份，直接修改返回的集合不会被保存
			stringSet = new TreeSet<String>(stringSet);
		}
		stringSet.add(txt);
		Editor edit = mSharedPreferences.edit();
		edit.putStringSet("pop", stringSet);
		edit.commit();
	}

	/**
	 * Removes only the "pop" guide set, so every guide reads as not yet shown while the other keys
	 * are kept.
	 */
	public void clear()
	{
		Editor edit = mSharedPreferences.edit();
		edit.remove("pop");
		edit.commit();
	}

	/**
	 * 保存已拷贝数据的版本号
	 */
	public void setCopyVersion(String versionCode)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putString(COPY_VERSION_TEXT, versionCode);
		edit.commit();
	}

	/**
	 * 第一次时是null
	 */
	public String getCopyVersion()
	{
		return mSharedPreferences.getString(COPY_VERSION_TEXT, null);
	}
}
