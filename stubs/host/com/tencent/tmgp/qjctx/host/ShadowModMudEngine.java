// Stand-in for the native engine (libgl2jni with libzip, libiconv and libopenal, not available here):
// a Robolectric shadow of ModMudEngine in place of its natives and its static block. It keeps what it
// is told and answers from that state; the role getters answer sRole, the role that a test or run
// gives it. startUpdateRes asks the CDN address it is handed for the resource URL.
package com.tencent.tmgp.qjctx.host;

import com.joypie.operators.GameRole;
import com.tencent.tmgp.qjctx.ModMudEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(ModMudEngine.class)
public class ShadowModMudEngine {
	/** Calls in order, one line each, e.g. "init 640 360 /path device 1", "mouse 0 10 20 0.0 0.0". */
	public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile GameRole sRole = new GameRole();
	private static volatile int sProgress = 0;
	private static volatile int sContentSize = -1;

	public static void reset() {
		sCalls.clear();
		sRole = new GameRole();
		sProgress = 0;
		sContentSize = -1;
	}

	/** The calls that start with the given name. */
	public static List<String> calls(String name) {
		List<String> found = new ArrayList<String>();
		synchronized (sCalls) {
			for (String c : sCalls) {
				if (c.equals(name) || c.startsWith(name + " ")) found.add(c);
			}
		}
		return found;
	}

	private static void call(Object... parts) {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) b.append(b.length() == 0 ? "" : " ").append(p);
		sCalls.add(b.toString());
	}

	/**
	 * This empty body replaces ModMudEngine's static initializer under Robolectric. As a result,
	 * none of that class's static setup runs when it loads, unlike the real class, whose static
	 * block runs on first use.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static void init(int w, int h, String datapath, String phoneinfo, int gameId) {
		call("init", w, h, datapath, phoneinfo, gameId);
	}

	@Implementation
	public static void step() {
		call("step");
	}

	@Implementation
	public static void pause() {
		call("pause");
	}

	@Implementation
	public static void resume() {
		call("resume");
	}

	@Implementation
	public static void exit() {
		call("exit");
	}

	@Implementation
	public static boolean mouseEvent(int actId, int x, int y, float w, float t) {
		call("mouse", actId, x, y, w, t);
		return true;
	}

	@Implementation
	public static boolean keyEvent(int actId, int unicode, int keyCode) {
		call("key", actId, unicode, keyCode);
		return true;
	}

	@Implementation
	public static void setDeviceInfo(String devinfo) {
		call("deviceInfo", devinfo);
	}

	@Implementation
	public static void initNetwork() {
		call("initNetwork");
	}

	@Implementation
	public static void retrieveTencentFriendDone() {
		call("friendsDone");
	}

	@Implementation
	public static void setPayResult(String seqnum, int amount, int coin, int support, int chargetype) {
		call("payResult", seqnum, amount, coin, support, chargetype);
	}

	@Implementation
	public static void setLoginUserName(String gameUserId, String accessToken, String userName) {
		call("loginUser", gameUserId, accessToken, userName);
	}

	@Implementation
	public static int getRoleInfoId() {
		return sRole.id;
	}

	@Implementation
	public static int getRoleInfoLevel() {
		return sRole.level;
	}

	@Implementation
	public static int getRoleInfoYuanbao() {
		return sRole.yuanbao;
	}

	@Implementation
	public static int getRoleInfoVip() {
		return sRole.vip;
	}

	@Implementation
	public static String getRoleInfoName() {
		return sRole.name;
	}

	@Implementation
	public static String getRoleInfoGuildName() {
		return sRole.guildName;
	}

	@Implementation
	public static int getRoleInfoServerId() {
		return sRole.serverId;
	}

	@Implementation
	public static String getRoleInfoServerName() {
		return sRole.serverName;
	}

	@Implementation
	public static void setClientVersion(String version, int buildnum) {
		call("clientVersion", version, buildnum);
	}

	@Implementation
	public static void showKeyboard(int state, int type) {
		call("keyboard", state, type);
	}

	@Implementation
	public static void snapshotScreen(String filepath) {
		call("snapshot", filepath);
	}

	@Implementation
	public static void startUpdateRes(String cfgIp, int cfgPort, String cdnIp, int cdnPort, String resUrl, String resDir) {
		call("startUpdateRes", "http://" + cdnIp + ":" + cdnPort + resUrl);
		sProgress = 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + cdnIp + ":" + cdnPort + resUrl).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			InputStream is = conn.getInputStream();
			sContentSize = is.readAllBytes().length;
			is.close();
			sProgress = 1000;
		} catch (Exception e) {
			sProgress = -1001;
		}
	}

	@Implementation
	public static int checkUpdateProgress() {
		return sProgress;
	}

	@Implementation
	public static int getUpdateContentSize() {
		return sContentSize;
	}
}
