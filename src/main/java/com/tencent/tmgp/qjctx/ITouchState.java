/*
 * Touch state contract: OnEnter takes the starting MotionEvent, OnMouseEvent each later one.
 */
package com.tencent.tmgp.qjctx;

import android.view.MotionEvent;

public interface ITouchState {
	public void OnEnter(MotionEvent e);
	public void OnMouseEvent(MotionEvent e); 
}
