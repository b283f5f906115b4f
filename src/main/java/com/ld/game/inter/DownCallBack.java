package com.ld.game.inter;

public interface DownCallBack
{
	/**
	 * 进度更新
	 * 
	 * @param progress
	 *            程度
	 * @param total
	 *            总长度
	 */
	public void progress(long progress, long total);

}
