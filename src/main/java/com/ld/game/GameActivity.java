/*
 * Runs the mini game in a WebView with JavaScript on and reports its end to the caller. The
 * loading bar closes on each finished page.
 */
package com.ld.game;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ld.game.lsx.R;
import com.ld.game.view.LoadProgressBar;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * 小游戏界面：加载 game19/yujian.html，页面跳回 game.html 时小游戏结束，返回结果200
 */
public class GameActivity extends RoboActivity
{
	@InjectView(R.id.content_webview)
	WebView gameWeb;
	@InjectView(R.id.content_load)
	LoadProgressBar load;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		gameWeb.getSettings().setJavaScriptEnabled(true);
		gameWeb.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// This is a substring test. The start page .../game19/yujian.html does not match,
				// but any link containing game.html, such as .../game/game.html, sets result 200
				// and finishes. Other links return false, so the WebView follows them itself.
				if (url.contains("game.html"))
				{
					setResult(200);
					finish();
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				load.close();
			}
		});
		gameWeb.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/update/game/game19/yujian.html");
	}
}
