/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
 * Shares are handed to the WeChat app (package com.tencent.mm) as an activity intent.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject
{
	public String webpageUrl;
}
