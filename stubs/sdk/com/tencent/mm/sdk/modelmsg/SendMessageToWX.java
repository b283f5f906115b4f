/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
 * Shares are handed to the WeChat app (package com.tencent.mm) as an activity intent.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX
{
	public static class Req
	{
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
