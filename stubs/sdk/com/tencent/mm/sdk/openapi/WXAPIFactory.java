/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
 * Shares are handed to the WeChat app (package com.tencent.mm) as an activity intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory
{
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	/**
	 * checkSignature is ignored here, unlike the WeChat SDK, which uses it to verify the WeChat
	 * app's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature)
	{
		return new IWXAPI()
		{
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String id)
			{
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WECHAT_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", registeredAppId);
				intent.putExtra("transaction", req.transaction);
				intent.putExtra("scene", req.scene);
				intent.putExtra("title", req.message.title);
				intent.putExtra("description", req.message.description);
				intent.putExtra("webpageUrl", req.message.mediaObject.webpageUrl);
				intent.putExtra("thumbData", req.message.thumbData);
				try
				{
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e)
				{
					return false;
				}
			}
		};
	}
}
