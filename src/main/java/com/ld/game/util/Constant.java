/*
 * Shared static screen width and height in pixels, zero until set.
 */
package com.ld.game.util;

public class Constant
{
	// 屏幕宽高（像素），由GameApplication设置
	public static int width;
	public static int height;
}
