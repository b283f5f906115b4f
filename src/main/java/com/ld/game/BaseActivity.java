/*
 * Template for activities: onCreate sets the subclass's layout, then calls initView before
 * initData, so views exist before any data fills them.
 */
package com.ld.game;

import android.os.Bundle;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView fills the @InjectView fields before initView uses them
		setContentView(getLayoutResourceId());
		initView();
		initData();
	}

	protected abstract int getLayoutResourceId();

	protected abstract void initView();

	protected abstract void initData();
}
