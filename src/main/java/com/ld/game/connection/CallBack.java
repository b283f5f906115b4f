/*
 * Holds a static story-update hook whose body is empty.
 */
package com.ld.game.connection;

public class CallBack
{
	private final static String TAG = "CallBack.java";

	public static void storyUpdateCallBack()
	{
	}



}
