/*
 * Callbacks for press, move with deltas, release, and a combined scale and rotation gesture.
 */
package com.tencent.tmgp.qjctx;

public interface ITouchListener {
	void OnMouseDown(int x0, int y0);
	void OnMouseMove(int xdown0, int ydown0,int xdeta, int ydeta);
	void OnMouseUp(int x0, int y0);

	void OnMouseScaleRotate( float scale, float rotation);
}
