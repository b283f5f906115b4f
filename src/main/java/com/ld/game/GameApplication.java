/*
 * Stores the Application in a static field and saves the screen width and height into Constant
 * when the process starts, then calls Label's setOpenNumber.
 */
package com.ld.game;

import com.ld.game.data.Label;
import com.ld.game.util.CommonUtil;
import com.ld.game.util.Constant;

import roboguice.application.RoboApplication;

public class GameApplication extends RoboApplication {

	private static final String TAG = "GameApplication.java";
	private static GameApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Constant.width = CommonUtil.getScreenWidth(instance);
		Constant.height = CommonUtil.getScreenHeight(instance);
		Label.getInstance().setOpenNumber();

	}

	public static  GameApplication getInstance() {
		return instance;
	}

}
