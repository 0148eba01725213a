/*
 * OnEnter resets the start point from the event that switched into this state, so a drag that goes
 * on after a second finger lifts is measured from that moment. Cancel is reported like an up, at
 * the last position.
 */
package com.tencent.tmgp.qjctx;

import android.view.MotionEvent;

/**
 * One finger: down, then moves as offsets from where it went down, then up.
 */
public class OneFingerTouchState implements ITouchState {

	private ITouchListener mListener;
	private int mDownX;
	private int mDownY;

	public OneFingerTouchState(ITouchListener listener) {
		mListener = listener;
	}

	@Override
	public void OnEnter(MotionEvent e) {
		mDownX = (int) e.getX();
		mDownY = (int) e.getY();
	}

	@Override
	public void OnMouseEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mListener.OnMouseDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mListener.OnMouseMove(mDownX, mDownY, x - mDownX, y - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mListener.OnMouseUp(x, y);
			break;
		}
	}
}
