/*
 * A JUnit rule that resets shared static state before each test and, after it, tears the activity
 * down and waits for the app's worker threads. Tests bring the activity up with start or login.
 * They then poll with waitFor, which keeps idling the main looper so that messages posted from
 * other threads are handled. texts captures the progress line so tests can check which
 * start-screen messages appeared.
 */
package com.tencent.tmgp.qjctx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.pay.http.APPay;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.tmgp.qjctx.host.GameServer;
import com.tencent.tmgp.qjctx.host.ShadowModMudEngine;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The host's part in each test: the game server stand-in, a card, MainActivity and its looper. */
public class AppHost extends ExternalResource {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/** Every text of the start screen's progress line, in order. */
	final List<String> texts = new ArrayList<String>();
	private Set<Thread> mThreads;

	@Override
	protected void before() throws Exception {
		// Threads alive before the test, so after() only waits on threads the test started.
		mThreads = Thread.getAllStackTraces().keySet();
		GameServer.start();
		// The chained assignment sets both flags to false.
		GameServer.sRefuseLogins = GameServer.sChunked = false;
		ShadowModMudEngine.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.clearProperty("msdk.account");
		System.clearProperty("msdk.friends");
		// Clears the SDK's login record and share outbox so that one test's login or shares do not
		// carry into the next.
		WGPlatform.WGLogout();
		WGPlatform.sOutbox.clear();
		APPay.setPaid(false);
		APPay.setMarketing(null);
		MainActivity.SDEBUGMODE = false;
		MainActivity.sPayState = false;
	}

	@Override
	protected void after() {
		// controller is null before any start, and an activity already destroyed by the test is
		// left alone.
		if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
		// lets the app's worker threads, and those that their messages start, end before what comes next
		for (boolean busy = true; busy; ) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only new threads with the default Thread-N naming are joined. Because idling the
				// looper can start more of them, the loop repeats until a pass finds none.
				if (!mThreads.contains(t) && t.getName().matches("Thread-\\d+")) {
					try {
						t.join(30000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					busy = true;
				}
			}
		}
	}

	MainActivity start(Intent intent) {
		// Tearing down first lets a test call start again, for example with a relaunch intent,
		// without two activities alive.
		after();
		texts.clear();
		controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		activity = controller.get();
		// The watcher is attached after create but before start and resume, so texts set during
		// the later lifecycle steps are captured after the initial one.
		TextView progress = activity.findViewById(R.id.progress);
		if (progress != null) {
			texts.add(progress.getText().toString());
			progress.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					texts.add(s.toString());
				}
			});
		}
		controller.start().postCreate(null).resume().visible();
		return activity;
	}

	MainActivity start() {
		return start(new Intent());
	}

	void waitFor(String what, BooleanSupplier done) {
		// The condition is polled every 20 ms for up to 40 s; the final assert checks it once more
		// so that a timeout fails with the given description.
		long deadline = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("waited for " + what, done.getAsBoolean());
	}

	void waitForText(String text) {
		waitFor(text, () -> texts.contains(text));
	}

	/** Starts, waits for the login choice and logs in with a button as msdk.account. */
	MainActivity login(int button, String account) {
		// The account the SDK login reports; when the property is absent, the login fails.
		System.setProperty("msdk.account", account);
		start();
		waitForText("请选择登陆方式");
		activity.findViewById(button).performClick();
		waitFor("the game view", () -> activity.GetGameView() != null);
		return activity;
	}
}
