/*
 * Holds the result of an update check: whether the app package and the story package still need
 * downloading, with their sizes, URLs, description and local paths. analy builds a new instance
 * from a JSON string and decides both done flags. Other code can then set the paths and flags
 * through the setters as downloads finish.
 */
package com.ld.game.bean;

import com.ld.game.util.CommonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo implements Serializable
{

	private static final String TAG = "UpdateInfo.java";
	private String storyDownUrl;// 故事包下载路径
	private String storyDes;// 故事包更新文字描述
	private long storyLength;// 故事包大小
	private String appVersion;// App 版本更新
	private long appLength;// App大小
	private String appDownUrl;// App下载路径
	/**
	 * Copied straight from the "updatestate" key; analy treats 0 as meaning no story package is
	 * needed.
	 */
	private int updateState;// 故事包更新类型
	/**
	 * Starts false; analy sets it true when there is no story package to fetch, either because
	 * updatestate is 0 or because the length is 0.
	 */
	private boolean storyDown = false;// 故事包是否完成下载
	private boolean appDown = false;// App 是否完成下载
	private String storyPath;// 故事包zip路径
	private String appPath;// App 路径

	public int getUpdateState()
	{
		return updateState;
	}

	public void setUpdateState(int updateState)
	{
		this.updateState = updateState;
	}

	public long getStoryLength()
	{
		return storyLength;
	}

	public void setStoryLength(long storyLength)
	{
		this.storyLength = storyLength;
	}

	public String getStoryDes()
	{
		return storyDes;
	}

	public void setStoryDes(String storyDes)
	{
		this.storyDes = storyDes;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public long getAppLength()
	{
		return appLength;
	}

	public void setAppLength(long appLength)
	{
		this.appLength = appLength;
	}

	public String getAppDownUrl()
	{
		return appDownUrl;
	}

	public void setAppDownUrl(String appDownUrl)
	{
		this.appDownUrl = appDownUrl;
	}

	public static String getTag()
	{
		return TAG;
	}

	public boolean isStoryDown()
	{
		return storyDown;
	}

	public void setStoryDown(boolean storyDown)
	{
		this.storyDown = storyDown;
	}

	public boolean isAppDown()
	{
		return appDown;
	}

	public void setAppDown(boolean appDown)
	{
		this.appDown = appDown;
	}

	public String getStoryPath()
	{
		return storyPath;
	}

	public void setStoryPath(String storyPath)
	{
		this.storyPath = storyPath;
	}

	public String getAppPath()
	{
		return appPath;
	}

	public void setAppPath(String appPath)
	{
		this.appPath = appPath;
	}

	public String getStoryDownUrl()
	{
		return storyDownUrl;
	}

	public void setStoryDownUrl(String storyDownUrl)
	{
		this.storyDownUrl = storyDownUrl;
	}

	/**
	 * Returns null when the text is not valid JSON or a key read here is missing. "updatestate" is
	 * always required. Once "appversion" is present, "applength" and "appdownurl" are required
	 * too, and "length" and "memo" are required when updatestate is nonzero. Fields that are never
	 * set keep their defaults.
	 */
	public static UpdateInfo analy(String json)
	{
		UpdateInfo bean = null;
		try
		{
			bean = new UpdateInfo();
			JSONObject jb = new JSONObject(json);
			if (jb.has("appversion"))
			{
				// app是否需要能更新
				String appversion = jb.getString("appversion");
				// An empty applength string counts as 0, which means no app download rather than a
				// parse error; any other value goes through getLong, so "1048576" gives 1048576.
				long applength = jb.getString("applength").equals("") ? 0 : jb
						.getLong("applength");
				String appdownurl = jb.getString("appdownurl");
				if (applength == 0)// 不需要下载App
				{
					bean.setAppDown(true);
				} else
				{
					// The app is marked as needing a download only when the length is nonzero, the
					// version differs from CommonUtil.getVersion() and the URL is non-empty. Only
					// in that branch are the URL, length and version stored.
					if (appversion.equals(CommonUtil.getVersion())
							|| appdownurl == null || "".equals(appdownurl))// 安装包与更新版本一样或者下载地址不可用，就不下载安装包
					{
						bean.setAppDown(true);
					} else
					{
						bean.setAppDownUrl(appdownurl);
						bean.setAppLength(applength);
						bean.setAppVersion(appversion);
						bean.setAppDown(false);
					}
				}
			} else
			{
				// 不需要更新安装包
				bean.setAppDown(true);
			}
			// If this key is missing, analy throws and returns null, even after the app fields
			// were parsed.
			int updatestate = jb.getInt("updatestate");
			bean.setUpdateState(updatestate);
			if (updatestate == 0)
			{
				bean.setStoryDown(true);
			} else
			{
				// A length of 0 marks the story as done, but the description and length are still
				// stored. For example, updatestate 2 with length 0 gives storyDown true and
				// storyLength 0; a nonzero length leaves storyDown false.
				long storylength = jb.getLong("length");
				if (storylength == 0)
				{
					bean.setStoryDown(true);
				}
				String storydes = jb.getString("memo");
				bean.setStoryDes(storydes);
				bean.setStoryLength(storylength);
			}

		} catch (JSONException e)
		{
			// Drops the partly filled bean, so callers get null for any parse error.
			bean = null;
		}
		return bean;
	}
}
