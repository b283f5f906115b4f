/*
 * Shows a share prompt that neither back nor an outside touch can dismiss, with part of each title
 * line colored. Tapping the share layout initializes WXShareUtils, sends the game_share_des
 * summary and closes the screen.
 */
package com.ld.game;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.game.lsx.R;
import com.ld.game.util.WXShareUtils;

import roboguice.inject.InjectView;

public class ShareActivity extends BaseActivity
{

	private static final String TAG = "ShareActivity.java";

	@InjectView(R.id.share_wx)
	RelativeLayout shareWxLayout;
	@InjectView(R.id.share_title)
	TextView shareTitle;
	@InjectView(R.id.share_title_bottom)
	TextView shareTitleBottom;
	@InjectView(R.id.share_wx_share)
	TextView wxShareText;

	private static final String titleText = "这么好的游戏还不赶快分享给朋友们？";
	private static final String titleText2 = "分享到朋友圈可以继续游戏";
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_share;
	}

	@Override
	protected void initView()
	{
		setFinishOnTouchOutside(false);
		SpannableString spannableString = new SpannableString(titleText);
		ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#E06E8D"));
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#E06E8D"));
		// The span covers indices 10 to 15, the six characters before the final question mark of
		// titleText.
		spannableString.setSpan(foregroundColorSpan, 10, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		shareTitle.setText(spannableString);
		
		SpannableString spannableString2 = new SpannableString(titleText2);
		// Colors the first six characters of titleText2.
		spannableString2.setSpan(foregroundColorSpan2, 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		shareTitleBottom.setText(spannableString2);
		
		shareWxLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				WXShareUtils.init(ShareActivity.this);
				String summary = getResources().getString(R.string.game_share_des);
				WXShareUtils.sendToWx(ShareActivity.this, summary, false);
				// Finishing right after sending is the only way this screen closes.
				finish();
			}
		});
	}

	@Override
	protected void initData()
	{

	}

	@Override
	public void onBackPressed()
	{
		// Back is disabled on this screen
		return;
	}
}
