package com.ld.game.inter;

public interface DownCallBack
{
	/**
	 * 进度更新
	 * 
	 * @param total
	 *            总长度
	 * @param length
	 *            本次读到的长度，下载完成时为-1
	 */
	public void progress(long total, long length);

}
