/*
 * Eagerly created singleton that answers whether the device has a connected active network. Null
 * network info counts as no connection.
 */
package com.ld.game.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil
{
	private static final ConnectionUtil instance = new ConnectionUtil();

	public static ConnectionUtil getInstance()
	{
		return instance;
	}

	private ConnectionUtil()
	{
	}

	/**
	 * 是否有可用的网络连接
	 */
	public boolean isConnection(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
