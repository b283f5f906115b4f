/*
 * Shares a web page link to WeChat, either to a chat or to the timeline. init must run first: it
 * creates and registers the shared static API instance that sendToWx reads, and sendToWx throws if
 * init has not run. getWxApi builds a separate, unregistered instance on each call and does not
 * touch the shared one.
 */
package com.ld.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.ld.game.debug.TLog;
import com.ld.game.lsx.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXShareUtils {
	private static final String TAG = "ShareUtils.java";
	/**
	 * Set only by init. It stays null until init runs, and a later init replaces it.
	 */
	private static IWXAPI wxapi;

	public static void init(Context context) {
		wxapi = WXAPIFactory.createWXAPI(context, context.getResources().getString(R.string.wx_share_app_id), true);
		wxapi.registerApp(context.getResources().getString(R.string.wx_share_app_id));
	}

	/**
	 * 分享到微信好友或朋友圈
	 * 
	 * @param context
	 * @param summary
	 *            内容,用于显示子窗口
	 * @param isFriend
	 *            true表示分享到微信好友,false表示分享到朋友圈
	 */
	public static void sendToWx(Context context, String summary, boolean isFriend) {
		TLog.i(TAG, "send");
		if (wxapi == null) {
			throw new RuntimeException("请先调用init去注册微信");
		}
		// The share is sent only if the WeChat package is installed. Otherwise a short toast is
		// shown.
		boolean checkApkExist = CommonUtil.checkApkExist(context, "com.tencent.mm");
		if (checkApkExist) {

			WXWebpageObject webpage = new WXWebpageObject();

			// The link carries the game_id string resource as its query value, and the app_name
			// resource becomes the card title.
			webpage.webpageUrl = "http://rpg.example/game/game.html?gameid=" + context.getResources().getString(R.string.game_id);
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = context.getResources().getString(R.string.app_name);
			msg.description = summary;

			// If the launcher icon cannot be decoded, the message is sent without a thumbnail.
			Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			if (decodeResource != null) {
				msg.setThumbImage(decodeResource);
				TLog.i(TAG, "bitmap");
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// true selects a one-to-one chat share, and false selects a post to the timeline.
			req.scene = isFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			wxapi.sendReq(req);
		} else {
			Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends the current millisecond count to the type, so each request gets a distinct tag, such
	 * as "webpage" followed by the digits. A null type gives only the digits.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 通过appid获取IWXAPI回调类
	 */
	public static IWXAPI getWxApi(Context context) {
		return WXAPIFactory.createWXAPI(context, context.getResources().getString(R.string.wx_share_app_id), false);
	}
}
