/*
 * Keeps one WebView for the whole process; the first getWebView call builds it with that call's
 * context, and later calls ignore their context.
 */
package com.ld.game.data;

import android.content.Context;
import android.webkit.WebView;

/**
 * 管理缓存的WebView
 * 
 */
public class Tab
{
	private final static String TAG = "Tab.java";
	private static WebView mWebView;
	private static final Tab tab = new Tab();

	public static Tab getInstance()
	{
		return Tab.tab;
	}

	private Tab()
	{
	}

	public WebView getWebView(Context context)
	{
		if (mWebView == null)
		{
			mWebView = new WebView(context);// 初始化WebView
		}
		return mWebView;
	}

}
