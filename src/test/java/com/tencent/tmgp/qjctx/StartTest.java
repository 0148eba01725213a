package com.tencent.tmgp.qjctx;

import static com.tencent.tmgp.qjctx.host.ShadowModMudEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.tmgp.qjctx.host.GameServer;
import com.tencent.tmgp.qjctx.host.ShadowModMudEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The start screen, the first-run copy and the resource update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public AppHost host = new AppHost();

	@Test
	public void startScreenReadsSettingsAndShowsVersionLine() {
		MainActivity a = host.start();
		assertEquals("aqq", GlobalSettings.mChannel);
		assertEquals("http://127.0.0.1:18611/qjctx/aqq/", GlobalSettings.GetCdnPath());
		assertEquals("/qjctx/kdist/", GlobalSettings.mCdnKdistDir);
		assertEquals("http://127.0.0.1:18611/qjctx/", GlobalSettings.GetCfgPath());
		// subList(0, 2) pins the order: initNetwork must come first, then clientVersion with
		// channel aqq and build 1.
		assertEquals(List.of("initNetwork", "clientVersion aqq 1"), ShadowModMudEngine.sCalls.subList(0, 2));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = a.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof MainLayout);
		assertEquals(a.GetInitView().getView(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals("  Version 1.0_1(1) Model: " + Build.MODEL + " OS: " + Build.VERSION.RELEASE,
				((TextView) a.findViewById(R.id.version_info)).getText().toString());
	}

	@Test
	public void firstRunCopiesPackOnceForTheInnerVersion() throws Exception {
		host.start();
		host.waitForText("正在检查是否需要更新游戏数据");
		assertTrue(host.texts.contains("正在为第一次运行准备资源...10%"));
		// indexOf gives the first place each text appears, so the 50% step must be recorded after
		// the 10% step.
		assertTrue(host.texts.indexOf("正在为第一次运行准备资源...50%") > host.texts.indexOf("正在为第一次运行准备资源...10%"));
		assertTrue(host.texts.contains("正在为第一次运行准备资源...100%"));
		File dir = new File(InitresView.getResDir());
		File pack = new File(dir, "distribute.kpk");
		// The copied pack must be as long as the distribute.kpk asset read through the activity's
		// assets.
		assertEquals(host.activity.getAssets().open("distribute.kpk").available(), pack.length());
		assertEquals("1", new String(Files.readAllBytes(new File(dir, "res_version").toPath())));

		// The pack gets a marked modification time before the second start. Rewriting the file
		// would change that time, so keeping it, with no first-run text shown, proves the copy ran
		// only once.
		pack.setLastModified(1000000L);
		host.start();
		host.waitForText("正在检查是否需要更新游戏数据");
		assertFalse(host.texts.stream().anyMatch(t -> t.startsWith("正在为第一次运行准备资源")));
		assertEquals(1000000L, pack.lastModified());
	}

	@Test
	public void noExternalStorageShowsItsError() {
		// The card is reported removed before start, so the progress line shows the storage error
		// rather than any update step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity a = host.start();
		assertEquals("错误：外置存储卡不存在. 请关闭应用，检查存储卡是否正常连接。",
				((TextView) a.findViewById(R.id.progress)).getText().toString());
	}

	@Test
	public void updateReachesTheLoginChoice() {
		MainActivity a = host.start();
		host.waitForText("请选择登陆方式");
		assertTrue(host.texts.contains("游戏数据更新完毕。"));
		assertEquals(List.of("startUpdateRes http://127.0.0.1:18611/qjctx/kdist/1/"), calls("startUpdateRes"));
		assertEquals("16B", a.GetInitView().mContentSize);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageBtnQQ).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageBtnWX).getVisibility());
	}

	@Test
	public void updateWithServerDownRetriesThenOffersRetry() throws Exception {
		// With the server stopped, every fetch fails and checkUpdateProgress gives -1001. The
		// screen tries six times in all before it shows the dialog with that code.
		GameServer.stop();
		host.start();
		host.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(6, calls("startUpdateRes").size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接错误.(-1001)", shadowOf(dialog).getMessage().toString());

		// Cleared so that the wait below counts only texts shown after the retry click.
		host.texts.clear();
		host.before();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitForText("请选择登陆方式");
	}
}
