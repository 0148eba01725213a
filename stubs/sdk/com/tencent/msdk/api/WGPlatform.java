// Stand-in for the sign-in and social SDK (not available here). A login succeeds for the account
// that the system property msdk.account names and fails (flag 1) without one; the last good login is
// kept as the login record until logout. Friends are the property msdk.friends ("openid:nick,...").
// Shares are kept in sOutbox and answered with flag 0. Answers come on the main thread.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WGPlatform {
	/** What the shares sent, one line each: the platform and the share's fields. */
	public static final List<String> sOutbox = new ArrayList<String>();

	private static WeakReference<Activity> sActivity;
	private static WGPlatformObserver sObserver;
	private static LoginRet sRecord;
	private static Handler sHandler;

	public static void Initialized(Activity activity) {
		sActivity = new WeakReference<Activity>(activity);
		sHandler = new Handler(activity.getMainLooper());
	}

	public static boolean IsDifferentActivity(Activity activity) {
		Activity other = sActivity == null ? null : sActivity.get();
		return other != null && other != activity && !other.isFinishing() && !other.isDestroyed();
	}

	public static void WGSetObserver(WGPlatformObserver observer) {
		sObserver = observer;
	}

	public static void handleCallback(Intent intent) {
		final WakeupRet ret = new WakeupRet();
		ret.platform = sRecord == null ? 0 : sRecord.platform;
		ret.extras = intent == null ? null : intent.getExtras();
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sObserver.OnWakeupNotify(ret);
			}
		});
	}

	/**
	 * Unlike the real SDK, which hands sign-in to the chosen platform's app and answers once that
	 * app returns, this stub answers at once. It makes up the pf_key and both token values from
	 * random UUIDs.
	 */
	public static void WGLogin(EPlatform platform) {
		String account = System.getProperty("msdk.account", "");
		final LoginRet ret = new LoginRet();
		ret.platform = platform.val();
		if (account.isEmpty()) {
			ret.flag = 1;
			ret.desc = "no account";
		} else {
			boolean qq = platform == EPlatform.ePlatform_QQ;
			ret.open_id = account;
			ret.pf = platform.name();
			ret.pf_key = UUID.randomUUID().toString();
			ret.token.add(new TokenRet(qq ? 1 : 3, UUID.randomUUID().toString()));
			ret.token.add(new TokenRet(qq ? 2 : 5, UUID.randomUUID().toString()));
			sRecord = ret;
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sObserver.OnLoginNotify(ret);
			}
		});
	}

	/** The last good login, or a LoginRet with flag 1 when there is none. */
	public static LoginRet WGGetLoginRecord() {
		if (sRecord != null) return sRecord;
		LoginRet none = new LoginRet();
		none.flag = 1;
		return none;
	}

	public static void WGLogout() {
		sRecord = null;
	}

	public static void WGQueryMyInfo(EPlatform platform) {
		RelationRet ret = new RelationRet();
		if (sRecord == null || sRecord.platform != platform.val()) {
			ret.flag = 1;
		} else {
			ret.persons.add(person(sRecord.open_id, sRecord.open_id));
		}
		answer(ret);
	}

	public static void WGQueryGameFriendsInfo(EPlatform platform) {
		RelationRet ret = new RelationRet();
		if (sRecord == null || sRecord.platform != platform.val()) {
			ret.flag = 1;
		} else {
			for (String friend : System.getProperty("msdk.friends", "").split(",")) {
				String[] f = friend.split(":", 2);
				if (f.length == 2) ret.persons.add(person(f[0], f[1]));
			}
		}
		answer(ret);
	}

	public static void WGSendToGameFriend(EPlatform platform, String fopenid, String title,
			String summary, String targetUrl, String imageUrl, String gameTag) {
		share(platform, "game", fopenid, title, summary, targetUrl, imageUrl, gameTag);
	}

	public static void WGSendToAllFriends(EPlatform platform, String title, String summary,
			String targetUrl, String imageUrl, String tag) {
		share(platform, "all", title, summary, targetUrl, imageUrl, tag);
	}

	public static void WGSendPhotoToAllFriends(EPlatform platform, String filename) {
		share(platform, "photo", filename);
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onDestroy(Activity activity) {
		if (sActivity != null && sActivity.get() == activity) sActivity = null;
	}

	private static PersonInfo person(String openId, String nickName) {
		PersonInfo p = new PersonInfo();
		p.openId = openId;
		p.nickName = nickName;
		return p;
	}

	private static void answer(final RelationRet ret) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sObserver.OnRelationNotify(ret);
			}
		});
	}

	private static void share(EPlatform platform, String... fields) {
		sOutbox.add(platform.name() + "|" + String.join("|", fields));
		final ShareRet ret = new ShareRet();
		ret.platform = platform.val();
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sObserver.OnShareNotify(ret);
			}
		});
	}
}
