/*
 * Exercises the paths between MainActivity, MsdkProxy, APPay, the SDK observer and the engine: pay
 * results, marketing info, shares, friend queries, role info, wake-up intents, notifications,
 * device id, an IUserCenter registered by message, and the debug buttons. SDK and pay answers
 * arrive on other threads. Each check therefore polls with waitFor, usually on a log line under
 * GameView.TAG, a recorded engine call or the SDK's share outbox.
 */
package com.tencent.tmgp.qjctx;

import static com.tencent.tmgp.qjctx.host.ShadowModMudEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.joypie.operators.GameRole;
import com.joypie.operators.IUserCenter;
import com.pay.http.APPay;
import com.pay.network.modle.APMpAns;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.tmgp.qjctx.host.ShadowModMudEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Pay, share, friends, role, wake-up, notification, device, user center, debug. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	@Rule
	public AppHost host = new AppHost();

	/** A user center as an operator's library hands it in; it says no to the exit page. */
	static class UserCenter implements IUserCenter {
		/**
		 * The order of lifecycle calls that MainActivity makes on this center, compared as a whole
		 * in userCenterFollowsTheGame.
		 */
		final List<String> calls = new ArrayList<String>();
		GameRole role;

		public void create(Activity activity) { calls.add("create"); }
		public void show() { calls.add("show"); }
		public void hide() { calls.add("hide"); }
		public void destroy() { calls.add("destroy"); }
		public boolean showExitPage(Activity activity) { calls.add("exitPage"); return false; }
		public void showPausePage(Activity activity) { calls.add("pausePage"); }
		public void pushGameRoleInfo(GameRole r) { role = r; }
	}

	/**
	 * The center is handed over through sHandlerMain, so MainActivity takes it on the main thread
	 * when the looper is idled.
	 */
	private UserCenter register() {
		UserCenter center = new UserCenter();
		Message msg = new Message();
		msg.what = MainActivity.SDKMSG_REG_USERCENTER;
		msg.obj = center;
		MainActivity.sHandlerMain.sendMessage(msg);
		return center;
	}

	private boolean logged(String start) {
		return ShadowLog.getLogsForTag(GameView.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
	}

	@Test
	public void payClearsPayStateAndOnlyPaidAnswerReachesEngine() {
		host.login(R.id.imageBtnQQ, "tester");
		MainActivity.buyStone(6, "seq1");
		// An unpaid answer, result -1, still clears sPayState, but only PAY_OK reaches
		// ModMudEngine.setPayResult.
		host.waitFor("the unpaid answer", () -> logged("MsdkProxy.onPayAnswer: result=-1"));
		assertFalse(MainActivity.sPayState);
		assertTrue(calls("payResult").isEmpty());

		APPay.setPaid(true);
		MainActivity.buyStone(6, "seq2");
		host.waitFor("the pay result", () -> !calls("payResult").isEmpty());
		assertFalse(MainActivity.sPayState);
		// The fields in order are: seqnum seq2, stone 6, saveNum 6 from the pay answer, 0, and the
		// QQ platform's val(), here 2.
		assertEquals(List.of("payResult seq2 6 6 0 2"), calls("payResult"));
	}

	@Test
	public void marketingAnswerReachesMPCallback() {
		APPay.setMarketing(new APMpAns(0, "2026-12-01", "2026-12-31", List.of("60"), List.of("6"), "10", "1"));
		host.start();
		host.waitFor("the marketing answer", () -> logged("MPCallback. onFinish. retcode=0"));
		assertTrue(logged("首冲赠送: 1"));
	}

	@Test
	public void sharesReachTheSdk() {
		host.login(R.id.imageBtnWX, "tester");
		MainActivity.shareGameFriends("f1", "t", "s", "u", "i", "MSG_HEART_SEND");
		MainActivity.shareAllFriends("t", "s", "u", "i", "MSG_INVITE");
		MainActivity.shareAllFriendsWithPhoto("/sdcard/shot.png");
		host.waitFor("three shares", () -> WGPlatform.sOutbox.size() == 3);
		// Each entry starts with the platform of the WeChat login, followed by game, all or photo
		// for the three share methods and then their arguments in order.
		assertEquals(List.of("ePlatform_Weixin|game|f1|t|s|u|i|MSG_HEART_SEND", "ePlatform_Weixin|all|t|s|u|i|MSG_INVITE",
				"ePlatform_Weixin|photo|/sdcard/shot.png"), WGPlatform.sOutbox);
	}

	@Test
	public void friendsReachTheEngine() {
		// Two friends come back from the friends query, in the given order.
		System.setProperty("msdk.friends", "o1:Ann,o2:Bob");
		host.login(R.id.imageBtnQQ, "tester");
		MainActivity.retrieveTencentFriend();
		host.waitFor("the friends", () -> !calls("friendsDone").isEmpty());
		assertEquals(List.of("o1", "o2"), TFriendList.sFriends.stream().map(p -> p.openId).collect(Collectors.toList()));
		// GetFriendsInfo on a QQ login sets mQueryStatus to 1.
		assertEquals(1, host.activity.mSDK.mQueryStatus);
	}

	@Test
	public void roleInfoGoesFromEngineToUserCenter() {
		host.start();
		UserCenter center = register();
		GameRole role = new GameRole();
		role.id = 9;
		role.name = "关羽";
		role.guildName = "蜀";
		// The role that the engine side returns when asked; MainActivity.getRoleInfo passes it to
		// the registered center's pushGameRoleInfo.
		ShadowModMudEngine.sRole = role;
		MainActivity.getRoleInfo();
		host.waitFor("the role", () -> center.role != null);
		assertEquals(9, center.role.id);
		assertEquals("关羽", center.role.name);
		assertEquals("蜀", center.role.guildName);
	}

	@Test
	public void userCenterFollowsTheGame() {
		host.start();
		UserCenter center = register();
		System.setProperty("msdk.account", "tester");
		host.waitForText("请选择登陆方式");
		host.activity.findViewById(R.id.imageBtnQQ).performClick();
		host.waitFor("the game view", () -> host.activity.GetGameView() != null);
		// The center is created and shown once the game view appears, and each pause and resume
		// after that hides it and shows it again.
		assertEquals(List.of("create", "show"), center.calls);
		host.controller.pause().resume();
		assertEquals(List.of("create", "show", "hide", "show"), center.calls);
		// to the background once (Home), then back: the pause page shows on that resume alone
		shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of());
		host.controller.pause().stop().restart().resume().pause().resume();
		// After stop, restart and resume, pausePage follows show only on that resume; the plain
		// pause and resume after it add just hide and show.
		assertEquals(List.of("create", "show", "hide", "show", "hide", "show", "pausePage", "hide", "show"), center.calls);

		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the exit page", () -> center.calls.contains("exitPage"));
		// The center's showExitPage returned false, so the confirmed exit does not end the engine.
		assertTrue(calls("exit").isEmpty());
	}

	@Test
	public void newIntentReachesTheSdk() {
		MainActivity a = host.start();
		List<WakeupRet> wakeups = new ArrayList<WakeupRet>();
		// Swaps in an observer that keeps each wake-up, so the intent that onNewIntent passes to
		// WGPlatform.handleCallback can be checked.
		WGPlatform.WGSetObserver(new MsdkCallback(a.mSDK) {
			@Override
			public void OnWakeupNotify(WakeupRet ret) {
				wakeups.add(ret);
			}
		});
		host.controller.newIntent(new Intent().putExtra("platform", "qq"));
		host.waitFor("the wake-up", () -> !wakeups.isEmpty());
		assertEquals("qq", wakeups.get(0).extras.getString("platform"));
	}

	@Test
	public void noticeIsPostedAndClearedOnStart() {
		MainActivity a = host.start();
		a.notifyUser("t", "体力已满");
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(0));
		// Starting the activity again removes notification 0.
		host.start();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void deviceAndMemoryInfo() {
		host.start();
		// The device id joins these build fields with underscores, and a non-null IMEI is appended
		// as one more field.
		String id = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY
				+ "_" + Build.SERIAL + "_" + Build.ID;
		MainActivity.IMEI = null;
		assertEquals(id, MainActivity.getDeviceID());
		MainActivity.IMEI = "86";
		assertEquals(id + "_86", MainActivity.getDeviceID());

		File card = android.os.Environment.getExternalStorageDirectory();
		// The resource dir is qjctx under external storage.
		assertEquals(new File(card, "qjctx").getAbsolutePath(), InitresView.getResDir());
		MainActivity.dumpProcessMemory("probe");
		assertTrue(logged("probe-[jvm max="));
	}

	@Test
	public void debugControls() {
		// Debug mode shows the debug buttons, and after login it waits for btnLaunch before
		// building the game view.
		MainActivity.SDEBUGMODE = true;
		System.setProperty("msdk.friends", "o1:Ann");
		System.setProperty("msdk.account", "tester");
		MainActivity a = host.start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnPay).getVisibility());
		host.waitForText("请选择登陆方式");
		a.findViewById(R.id.imageBtnQQ).performClick();
		host.waitFor("the login toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("收到QQ游戏中心登录回调"));
		host.waitFor("the login", () -> !calls("loginUser").isEmpty());
		// The login has reached the engine, yet no game view exists until btnLaunch is clicked.
		assertNull(a.GetGameView());
		a.findViewById(R.id.btnLaunch).performClick();
		host.waitFor("the game view", () -> a.GetGameView() != null);

		a.findViewById(R.id.btnMy).performClick();
		host.waitFor("own info", () -> ((TextView) a.findViewById(R.id.progress)).getText().toString().endsWith("nick:tester;gender:"));
		a.findViewById(R.id.btnFriend).performClick();
		host.waitFor("the friends", () -> !calls("friendsDone").isEmpty());
		a.findViewById(R.id.btnInvite).performClick();
		a.findViewById(R.id.btnShareAll).performClick();
		host.waitFor("the shares", () -> WGPlatform.sOutbox.size() == 2);
		// The invite goes to the first friend, o1, on the QQ platform of this login.
		assertTrue(WGPlatform.sOutbox.get(0).startsWith("ePlatform_QQ|game|o1|邀请快来玩Q将"));
		a.findViewById(R.id.btnPay).performClick();
		// APPay is unpaid here, so the pay answer is result -1.
		host.waitFor("the pay answer", () -> logged("MsdkProxy.onPayAnswer: result=-1"));
		a.findViewById(R.id.btnLogout).performClick();
		// Logging out ends the engine.
		host.waitFor("the engine's exit", () -> !calls("exit").isEmpty());
	}
}
