/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
 * Shares are handed to the WeChat app (package com.tencent.mm) as an activity intent.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage
{
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject)
	{
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbData = out.toByteArray();
	}
}
