/*
 * Wraps one shared OkHttp client with three kinds of request. Asynchronous GETs run their
 * callbacks on OkHttp's worker threads. A blocking GET returns the body text. A streamed download
 * writes to a file and reports progress. The last download started is kept in a static field so
 * cancelDown can stop it, and each new downToFile call replaces it.
 */
package com.ld.game.connection;

import com.ld.game.debug.TLog;
import com.ld.game.inter.DownCallBack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OkUtil
{
	private static final String TAG = "OkUtil";
	private static final OkHttpClient client = new OkHttpClient();
	/**
	 * Holds only the most recent downToFile call; earlier downloads can no longer be cancelled
	 * through cancelDown.
	 */
	private static Call downCall;

	private static Call newCall(String url)
	{
		return client.newCall(new Request.Builder().url(url).build());
	}

	/**
	 * 异步GET请求
	 */
	public static void requestByGet(String url, Callback callback)
	{
		newCall(url).enqueue(callback);
	}

	/**
	 * 异步GET请求，不关心返回内容
	 */
	public static void requestByGet(String url)
	{
		requestByGet(url, new Callback()
		{
			@Override
			public void onFailure(Request request, IOException e)
			{
				TLog.e(TAG, "request failed: " + request.urlString() + " " + e);
			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				// The body is closed even though it is unused, so the connection is released.
				response.body().close();
			}
		});
	}

	/**
	 * 同步GET请求，返回内容
	 */
	public static String getStringFromServer(String url) throws IOException
	{
		Response response = newCall(url).execute();
		if (!response.isSuccessful())
		{
			response.body().close();
			throw new IOException("Unexpected code " + response.code() + " for " + url);
		}
		// string() reads the whole body into memory and closes it.
		return response.body().string();
	}

	/**
	 * 异步下载到文件：每读一块回调progress(总长度, 本块长度)，完成后回调progress(总长度, -1)
	 */
	public static void downToFile(String url, final File file, final DownCallBack callBack)
	{
		downCall = newCall(url);
		downCall.enqueue(new Callback()
		{
			@Override
			public void onFailure(Request request, IOException e)
			{
				TLog.e(TAG, "download failed: " + request.urlString() + " " + e);
			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				if (!response.isSuccessful())
				{
					response.body().close();
					TLog.e(TAG, "download failed: " + response.code());
					return;
				}
				// contentLength() is -1 when the server sends no length, and that -1 is passed on
				// to progress as the total.
				long total = response.body().contentLength();
				InputStream is = response.body().byteStream();
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					byte[] buf = new byte[4096];
					int length;
					while ((length = is.read(buf)) != -1)
					{
						fos.write(buf, 0, length);
						// Progress is per chunk, not cumulative. A 10000-byte body read with the
						// 4096 buffer may report 4096, 4096, 1808, then -1 at the end.
						callBack.progress(total, length);
					}
				} finally
				{
					fos.close();
					is.close();
				}
				callBack.progress(total, -1);
			}
		});
	}

	/**
	 * 取消正在进行的下载
	 */
	public static void cancelDown()
	{
		if (downCall != null)
		{
			downCall.cancel();
		}
	}
}
