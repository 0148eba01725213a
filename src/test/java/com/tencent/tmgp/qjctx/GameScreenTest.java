/*
 * Drives a logged-in GameView directly and checks the ModMudEngine calls that ShadowModMudEngine
 * records as strings of a name and its arguments. Each test first logs in with the QQ button.
 * Input reaches the engine through queueEvent, so most assertions go through waitCalls, which
 * polls until enough calls of that name have arrived.
 */
package com.tencent.tmgp.qjctx;

import static com.tencent.tmgp.qjctx.host.ShadowModMudEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.tencent.tmgp.qjctx.host.ShadowModMudEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/** The game screen, touch, keyboard and text, snapshot, exit. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	@Rule
	public AppHost host = new AppHost();

	private GameView game() {
		return host.login(R.id.imageBtnQQ, "tester").GetGameView();
	}

	private List<String> waitCalls(String name, int count) {
		host.waitFor(count + " " + name, () -> calls(name).size() >= count);
		return calls(name);
	}

	/**
	 * Builds an event with one pointer per x,y pair and ids 0..n-1; touch(ACTION_MOVE, 100, 100,
	 * 100, 300) has two pointers.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void rendererDrivesEngineAndStartScreenHides() {
		GameView view = game();
		MainActivity.triggerHideInitView();
		host.waitFor("the start screen removed", () -> host.activity.GetInitView() == null);
		assertEquals(1, ((ViewGroup) view.getParent()).getChildCount());

		view.onSurfaceChanged(null, 640, 360);
		view.onDrawFrame(null);
		// The trailing 1 is GlobalSettings.mInnerVersion, which goes to the engine in the game
		// id's place.
		assertEquals(List.of("init 640 360 " + InitresView.getResDir() + " " + MainActivity.getDeviceID() + " 1"),
				calls("init"));
		assertEquals(List.of("step"), calls("step"));
	}

	@Test
	public void pauseAndResumeReachEngineExceptWhilePaying() {
		game();
		ShadowModMudEngine.sCalls.clear();
		// The first pause and resume reach the engine; the second, with sPayState set, does not,
		// leaving exactly one of each.
		host.controller.pause().resume();
		MainActivity.sPayState = true;
		host.controller.pause().resume();
		assertEquals(List.of("pause"), calls("pause"));
		assertEquals(List.of("resume"), calls("resume"));
	}

	@Test
	public void oneFingerDragReachesEngine() {
		GameView view = game();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 50));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 50));
		// Down at (10,20); the move to (30,50) is sent as offsets 20,30 from the down point; the
		// up carries (30,50).
		assertEquals(List.of("mouse 0 10 20 0.0 0.0", "mouse 1 10 20 20.0 30.0", "mouse 2 30 50 0.0 0.0"),
				waitCalls("mouse", 3));
	}

	@Test
	public void touchStatesSwitchWithTheFingerCount() {
		GameView view = game();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// (1 << 8) puts pointer index 1 in the action. The two-finger state is entered with
		// distance 100 and angle 0; moving the second finger to (100,300) gives distance 200 and
		// angle atan2(200,0), so scale 2.0 and rotation 90.0.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 100, 300));
		// With one pointer again, the one-finger state is entered at (110,100), so this move has
		// offsets 0,0 and the next one at (120,130) has offsets 10,30.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 130));
		assertEquals(List.of("mouse 0 100 100 0.0 0.0", "mouse 3 0 0 2.0 90.0", "mouse 1 110 100 0.0 0.0",
				"mouse 1 110 100 10.0 30.0"), waitCalls("mouse", 4));
	}

	@Test
	public void keyboardTextAndKeysReachEngine() {
		GameView view = game();
		InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		MainActivity.triggerShowInputView();
		host.waitFor("the keyboard", () -> shadowOf(imm).isSoftInputVisible());
		MainActivity.triggerHideInputView();
		host.waitFor("no keyboard", () -> !shadowOf(imm).isSoftInputVisible());

		// a gives code point 97, and the surrogate pair arrives as one code point, 128512. Each is
		// sent as key type 6 with keyCode 0.
		view.onCreateInputConnection(new EditorInfo()).commitText("a\uD83D\uDE00", 1);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(List.of("key 6 97 0", "key 6 128512 0", "key 4 97 29", "key 5 97 29"), waitCalls("key", 4));

		ShadowModMudEngine.sCalls.clear();
		// The relayout reaches MainActivity.onLayoutChanged through MainLayout, which reports the
		// view height minus the visible frame height as the keyboard height.
		view.getParent().requestLayout();
		Rect r = new Rect();
		view.getWindowVisibleDisplayFrame(r);
		assertEquals("keyboard " + (view.getHeight() - r.height()) + " 0", waitCalls("keyboard", 1).get(0));
	}

	@Test
	public void snapshotGivesEngineAFileInTheResourceDir() {
		game();
		host.activity.SnapshotScreen();
		assertTrue(waitCalls("snapshot", 1).get(0).matches("snapshot " + InitresView.getResDir() + "/snapshot_\\d+\\.png"));
	}

	@Test
	public void backAsksAndExitEndsEngineAndAppWhileMenuDumpsMemory() {
		game();
		// MENU only logs memory use and opens no dialog.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(ShadowLog.getLogsForTag(GameView.TAG).stream().anyMatch(l -> l.msg.startsWith("MENU_KEY_DOWN-[jvm max=")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
		// BACK is not forwarded to the engine as a key; it only asks for confirmation.
		assertTrue(calls("key").isEmpty());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// Confirming runs GameView.exit: engine exit on the GL thread, then finish and kill.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitCalls("exit", 1);
		host.waitFor("the app's end", () -> ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(host.activity.isFinishing());
	}
}
