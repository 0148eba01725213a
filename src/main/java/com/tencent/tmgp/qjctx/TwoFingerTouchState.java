package com.tencent.tmgp.qjctx;

import android.view.MotionEvent;

/**
 * Two fingers: each move gives the scale (distance over the distance on entering) and the
 * rotation (angle less the angle on entering, in degrees) of the line between them.
 */
public class TwoFingerTouchState implements ITouchState {

	private ITouchListener mListener;
	private float mStartDistance;
	private float mStartAngle;

	public TwoFingerTouchState(ITouchListener listener) {
		mListener = listener;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}

	@Override
	public void OnEnter(MotionEvent e) {
		mStartDistance = distance(e);
		mStartAngle = angle(e);
	}

	@Override
	public void OnMouseEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mStartDistance > 0) {
			mListener.OnMouseScaleRotate(distance(e) / mStartDistance, angle(e) - mStartAngle);
		}
	}
}
