/*
 * Hosts the game in a GLES 2 surface whose renderer initialises ModMudEngine on each size change
 * and steps it once per frame. Touches pass through a one-finger or two-finger ITouchState, picked
 * by pointer count, and those states call back the ITouchListener methods here. Keys and IME text
 * go through OnInputEvent. Engine-bound input and handler messages are wrapped in queueEvent, so
 * they reach the engine in the order queued, between frames. sHandlerGameView lets other classes
 * reach the view without holding it.
 */
package com.tencent.tmgp.qjctx;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen: a GL2 surface whose renderer drives ModMudEngine. Every engine call runs on the
 * GL thread.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer, ITouchListener {

	public static final String TAG = "qjctx";

	// actId of ModMudEngine.mouseEvent
	static final int MOUSE_DOWN = 0;
	static final int MOUSE_MOVE = 1;
	static final int MOUSE_UP = 2;
	static final int MOUSE_SCALE_ROTATE = 3;

	// actId of ModMudEngine.keyEvent; MInputConnection sends 6 for each typed character
	static final int KEY_DOWN = 4;
	static final int KEY_UP = 5;

	/**
	 * Overwritten by each GameView constructor, so messages go to the most recently built view.
	 */
	public static Handler sHandlerGameView;

	private MainActivity mContext;
	private ITouchState mTouchState;
	/**
	 * Both states are built once and reused; mTouchState stays null until the first touch, so that
	 * touch always runs OnEnter.
	 */
	private ITouchState mOneFinger = new OneFingerTouchState(this);
	private ITouchState mTwoFingers = new TwoFingerTouchState(this);

	/**
	 * Holds the view weakly, in the form of MainActivity.MainHandler.
	 */
	static class GameViewHandler extends Handler {

		private WeakReference<GameView> m_wref;

		public GameViewHandler(GameView view) {
			m_wref = new WeakReference<GameView>(view);
		}

		@Override
		public void handleMessage(Message msg) {

			// Once the view has been collected the reference is empty and the message is dropped.
			final GameView hardref = m_wref.get();
			if (hardref == null) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) hardref.mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (msg.what == MainActivity.MSG_PAUSE) {
				hardref.onPause();
			}
			if (msg.what == MainActivity.MSG_RESUME) {
				hardref.onResume();
			}
			if (msg.what == MainActivity.MSG_SHOW_INPUTVIEW) {
				hardref.requestFocus();
				imm.showSoftInput(hardref, 0);
			}
			if (msg.what == MainActivity.MSG_HIDE_INPUTVIEW) {
				imm.hideSoftInputFromWindow(hardref.getWindowToken(), 0);
			}
			if (msg.what == MainActivity.MSG_IME_CHANGED) {
				// Copied into a final local so the queued Runnable can capture it; the engine
				// receives this height with 0 as the second argument.
				final int imeHeight = msg.arg1;
				hardref.queueEvent(new Runnable() {
					@Override
					public void run() {
						ModMudEngine.showKeyboard(imeHeight, 0);
					}
				});
			}
			if (msg.what == MainActivity.MSG_SNAPSHOT) {
				// The name is fixed when the message is handled on this thread, not when the GL
				// thread runs, giving a path like <resDir>/snapshot_<millis>.png.
				final String file = InitresView.getResDir() + "/snapshot_" + System.currentTimeMillis() + ".png";
				hardref.queueEvent(new Runnable() {
					@Override
					public void run() {
						ModMudEngine.snapshotScreen(file);
					}
				});
			}
			if (msg.what == MainActivity.MSG_RETRIEVE_TFRIEND) {
				hardref.queueEvent(new Runnable() {
					@Override
					public void run() {
						ModMudEngine.retrieveTencentFriendDone();
					}
				});
			}
		}
	}

	public GameView(MainActivity context) {
		super(context);
		mContext = context;
		// Must come before setRenderer, which starts the GL thread with the chosen context
		// version.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		sHandlerGameView = new GameViewHandler(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * The settings hold no game id of their own: the inner version stands for it.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Runs on every size change, not only the first, so the engine is initialised again with
		// each new width and height.
		ModMudEngine.init(width, height, InitresView.getResDir(), MainActivity.getDeviceID(),
				GlobalSettings.mInnerVersion);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		ModMudEngine.step();
	}

	/**
	 * One finger drags, two fingers scale and rotate; a change in the finger count enters the
	 * other state.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A second finger raises the count to 2, so the two-finger state is entered and records
		// its start distance and angle; when one pointer remains, the one-finger state is entered
		// and restarts from that finger.
		ITouchState state = (e.getPointerCount() > 1) ? mTwoFingers : mOneFinger;
		if (state != mTouchState) {
			mTouchState = state;
			mTouchState.OnEnter(e);
		}
		mTouchState.OnMouseEvent(e);
		return true;
	}

	private void mouseEvent(final int actId, final int x, final int y, final float w, final float t) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				ModMudEngine.mouseEvent(actId, x, y, w, t);
			}
		});
	}

	@Override
	public void OnMouseDown(int x0, int y0) {
		mouseEvent(MOUSE_DOWN, x0, y0, 0, 0);
	}

	@Override
	public void OnMouseMove(int xdown0, int ydown0, int xdeta, int ydeta) {
		mouseEvent(MOUSE_MOVE, xdown0, ydown0, xdeta, ydeta);
	}

	@Override
	public void OnMouseUp(int x0, int y0) {
		mouseEvent(MOUSE_UP, x0, y0, 0, 0);
	}

	@Override
	public void OnMouseScaleRotate(float scale, float rotation) {
		// No position is used, so 0,0 is sent; the scale ratio goes in w and the rotation in
		// degrees in t.
		mouseEvent(MOUSE_SCALE_ROTATE, 0, 0, scale, rotation);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Keeps the IME from switching to a fullscreen extracted editor that would cover the game.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new MInputConnection(this, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return OnKey(KEY_DOWN, keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return OnKey(KEY_UP, keyCode, event);
	}

	/**
	 * BACK and MENU are left to MainActivity.onKeyDown.
	 */
	private boolean OnKey(int type, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		// For KEYCODE_A the unicode char is 97, so a press sends type 4, unicode 97, keyCode 29.
		OnInputEvent(type, keyCode, event.getUnicodeChar());
		return true;
	}

	public void OnInputEvent(final int type, final int keyCode, final int unicode) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The engine takes the unicode value before the key code, the reverse of this
				// method's parameter order.
				ModMudEngine.keyEvent(type, unicode, keyCode);
			}
		});
	}

	/**
	 * Ends the engine on the GL thread, then the app.
	 */
	public void exit() {
		// finish and killProcess are posted back to the UI thread only after ModMudEngine.exit has
		// returned on the GL thread, so the process is not killed during engine shutdown.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				ModMudEngine.exit();
				post(new Runnable() {
					@Override
					public void run() {
						mContext.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			}
		});
	}
}
