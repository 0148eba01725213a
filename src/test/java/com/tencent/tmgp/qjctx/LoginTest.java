/*
 * Follows a login from the choice buttons through GameServer's login check to the game view, then
 * reads back the server list that the engine sees. GameServer records the last login request path.
 * It can refuse logins, send chunked replies or be stopped, and the tests use this to reach each
 * failure path.
 */
package com.tencent.tmgp.qjctx;

import static com.tencent.tmgp.qjctx.host.ShadowModMudEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.tmgp.qjctx.host.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The login choice, the login, the engine's server list, restart and switch user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public AppHost host = new AppHost();

	@Test
	public void qqLoginFetchesServersChecksLoginAndLaunchesGame() {
		MainActivity a = host.login(R.id.imageBtnQQ, "tester");
		// The QQ login is checked at the qqlogin path with the account name last.
		assertTrue(GameServer.sLastLogin.startsWith("/qjctx/qqlogin?authCode="));
		assertTrue(GameServer.sLastLogin.endsWith("&userName=tester"));
		String token = WGPlatform.WGGetLoginRecord().token.get(0).value;
		assertEquals(List.of("loginUser tester " + token + " tester"), calls("loginUser"));
		assertEquals(List.of("deviceInfo " + MainActivity.getDeviceID()), calls("deviceInfo"));
		// The game view sits under the start screen: it is child 0 and the start screen is child 1
		// of the same parent.
		ViewGroup main = (ViewGroup) a.GetInitView().getView().getParent();
		assertEquals(a.GetGameView(), main.getChildAt(0));
		assertEquals(a.GetInitView().getView(), main.getChildAt(1));

		assertEquals(2, MainActivity.getServerListCount());
		assertEquals("二区 赤壁", MainActivity.getServerName(1));
		assertEquals("127.0.0.1", MainActivity.getServerAddr(1));
		assertEquals(1107, MainActivity.getServerPort(1));
		assertEquals(2, MainActivity.getServerId(1));
		assertEquals(2, MainActivity.getServerState(1));
		// Index 2 is past the two servers and yields empty strings and zeros instead of failing.
		assertEquals("", MainActivity.getServerName(2));
		assertEquals("", MainActivity.getServerAddr(2));
		assertEquals(0, MainActivity.getServerPort(2) + MainActivity.getServerId(2) + MainActivity.getServerState(2));
	}

	@Test
	public void weChatLoginChecksWithItsAccessToken() {
		// Chunked replies check that the server list and login answers are still read in full.
		GameServer.sChunked = true;
		host.login(R.id.imageBtnWX, "wxer");
		String token = WGPlatform.WGGetLoginRecord().token.get(0).value;
		// For WeChat the authCode is the login record's first token, on the wxlogin path.
		assertEquals("/qjctx/wxlogin?authCode=" + token + "&userName=wxer", GameServer.sLastLogin);
		assertEquals(List.of("loginUser wxer " + token + " wxer"), calls("loginUser"));
	}

	@Test
	public void failedLoginsShowTheButtonsAgain() {
		MainActivity a = host.start();
		host.waitForText("请选择登陆方式");
		// The three failures are: no account property, a refusal from the verify server, and no
		// server at all.
		loginFails(a, R.id.imageBtnQQ); // no account
		System.setProperty("msdk.account", "tester");
		GameServer.sRefuseLogins = true;
		loginFails(a, R.id.imageBtnQQ); // the verify server refuses
		GameServer.stop();
		loginFails(a, R.id.imageBtnWX); // no server
	}

	/** A click on a login button hides the buttons; the login fails: a toast, the buttons again, no game. */
	private void loginFails(MainActivity a, int button) {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// The button is hidden as soon as it is clicked and shown again once the failure toast
		// appears.
		assertEquals(View.INVISIBLE, a.findViewById(button).getVisibility());
		host.waitFor("the toast", () -> "登陆失败请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
		assertNull(a.GetGameView());
	}

	@Test
	public void restartLogsInFromTheRecordAndSwitchUserLogsOut() {
		MainActivity a = host.login(R.id.imageBtnQQ, "tester");
		// restartApp(false) schedules a relaunch alarm carrying SDK_START_LOGIN and ends the
		// engine.
		MainActivity.restartApp(false);
		Intent relaunch = relaunchIntent(a);
		assertEquals(MainActivity.SDK_START_LOGIN, relaunch.getExtras().getInt("intent"));
		host.waitFor("the engine's exit", () -> !calls("exit").isEmpty());

		a = host.start(relaunch);
		host.waitFor("the game view", () -> host.activity.GetGameView() != null);
		// The relaunch logs in from the SDK's record, so the login choice text never appears.
		assertFalse(host.texts.contains("请选择登陆方式"));

		// restartApp(true) relaunches with SDK_START_SWITCH, which brings back the login buttons.
		MainActivity.restartApp(true);
		relaunch = relaunchIntent(host.activity);
		assertEquals(MainActivity.SDK_START_SWITCH, relaunch.getExtras().getInt("intent"));
		host.start(relaunch);
		host.waitForText("请选择登陆方式");
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.imageBtnQQ).getVisibility());
	}

	private Intent relaunchIntent(MainActivity a) {
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		host.waitFor("the relaunch alarm", () -> shadowOf(am).peekNextScheduledAlarm() != null);
		// The relaunch intent is the one saved inside the alarm's PendingIntent.
		return shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
	}
}
