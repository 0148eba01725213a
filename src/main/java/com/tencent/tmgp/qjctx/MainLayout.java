package com.tencent.tmgp.qjctx;

import android.widget.FrameLayout;

/**
 * The activity's root: each layout pass lets MainActivity measure the keyboard's height.
 */
public class MainLayout extends FrameLayout {

	private MainActivity mContext;

	public MainLayout(MainActivity context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mContext.onLayoutChanged();
	}
}
