/*
 * Runs the game inside one Android activity. onCreate builds the SDK proxy, reads update-server
 * and config-server settings from manifest metadata, starts the engine network layer and shows the
 * init view; LaunchGame later adds the game view. The static entry points (trigger*, restartApp,
 * buyStone, getRoleInfo, share*) package their arguments into messages for sHandlerMain.
 * MainHandler delivers these to the live activity on the main thread through a weak reference.
 * Lifecycle callbacks pass pause and resume to the SDK proxy, the engine,
 * GameView.sHandlerGameView and a user center object that arrives by message. sHandlerMain is null
 * until onCreate creates it.
 */
package com.tencent.tmgp.qjctx;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.joypie.operators.GameRole;
import com.joypie.operators.IUserCenter;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.tools.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends Activity {

	/**
	 * When true, LaunchGameBySDK stores the login data but does not call LaunchGame.
	 */
	static boolean SDEBUGMODE = false;

	/**
	 * Shared by the static getServer* accessors, which index into its serverList.
	 */
	static ServerList sServerList = new ServerList();

	/**
	 * Set by BuyStone when the SDK takes a purchase. While it is true, onPause and onResume skip
	 * the engine pause and resume calls.
	 */
	static boolean sPayState = false;

	// Game
	static int ID_GAMEVIEW = 0;
	static int ID_INPUTVIEW = 1;

	// INIT
	public static final int SDK_START_INVALID = 0;
	/**
	 * Values of the "intent" extra read in onCreate. RestartApp writes LOGIN or SWITCH. A missing
	 * bundle or a value of 0 (INVALID) becomes LOGIN. NULL is only the field default before
	 * onCreate reads the extras.
	 */
	public static final int SDK_START_LOGIN = 5;
	public static final int SDK_START_SWITCH = 6;
	public static final int SDK_START_NULL = 7;

	// Message / GameView
	public static final int MSG_SDK_LOGIN = 0x00FF0000;
	/**
	 * Message codes shared by sHandlerMain and GameView.sHandlerGameView. MainHandler tests
	 * msg.what against each code in turn, so every code must stay distinct.
	 */
	public static final int MSG_SHOW_INPUTVIEW = 0x00FF0001;

	public static final int MSG_HIDE_INITVIEW = 0x00FF0002;
	public static final int MSG_EXIT_APP = 0x00FF0003;
	public static final int MSG_RESTART_APP = 0x00FF0005;
	public static final int MSG_HIDE_INPUTVIEW = 0x00FF0004;

	public static final int MSG_PAUSE = 0x00FF0006;
	public static final int MSG_RESUME = 0x00FF0007;

	public static final int MSG_IME_CHANGED = 0x00FF0008;

	public static final int MSG_PAYMENT = 0x00FF0009;

	public static final int MSG_ROLEINFO = 0x00FF000A;

	public static final int MSG_SNAPSHOT = 0x00FF000B;

	public static final int MSG_FRIENDINFO = 0x00FF000C;
	public static final int MSG_RETRIEVE_TFRIEND = 0x00FF000E;

	public static final int MSG_LAUNCH = 0x00FF000D;

	/**
	 * Handled only by MainHandler. STARTGAME carries a TreeMap of login values. REG_USERCENTER
	 * carries the IUserCenter to keep.
	 */
	public static final int SDKMSG_STARTGAME = 0x00FF00F0;
	public static final int SDKMSG_REG_USERCENTER = 0x00FF00F1;

	/**
	 * Each of these carries a HashMap<String,String> built by the matching static share method.
	 * The key names must match those read in MainHandler.
	 */
	public static final int MSG_SHARE_GAME_FRIEND = 0x00FE0000;
	public static final int MSG_SHARE_ALL_FRIEND = 0x00FE0001;
	public static final int MSG_SHARE_PHOTO_FRIEND = 0x00FE0002;
	
	/**
	 * Stays null when onCreate finishes a duplicate activity. Null-checking callers fall back
	 * instead; for example, LaunchSDKLogin goes straight to LaunchGame.
	 */
	protected MsdkProxy mSDK = null;

	/**
	 * Filled by LaunchGameBySDK from the SDK's user map. BuyStone only logs them.
	 */
	private String mAccessToken;
	private String mUserName;
	private String mUserId;
	private String mNickName;
	
	protected int mStartIntent = SDK_START_NULL;

	/**
	 * A FrameLayout in which the init view is added first, at index 0. LaunchGame later inserts
	 * the game view at index 0, so it is drawn beneath the init view until HideInitView removes
	 * that view.
	 */
	private FrameLayout mMainView;
	private GameView mGameView;
	private InitresView mInitresView;

	/**
	 * Created in onCreate on the main thread, so every message posted to it is handled on the main
	 * looper, whatever thread posted it.
	 */
	public static Handler sHandlerMain;

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
	 * Every branch needs a non-null hardref, so a message that arrives after collection is
	 * dropped.
	 */
	static class MainHandler extends Handler {

		private WeakReference<MainActivity> m_wref;

		public MainHandler(MainActivity activity) {
			m_wref = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			MainActivity hardref = m_wref.get();

			// This message starts SDK login with arg1 as the platform.
			// LaunchSDKLogin goes straight to LaunchGame only when there is no SDK.
			if (msg.what == MSG_SDK_LOGIN && hardref != null) {
				hardref.LaunchSDKLogin(msg.arg1);
			}
			if (msg.what == MSG_HIDE_INITVIEW && hardref != null) {
				hardref.HideInitView();
			}
			if (msg.what == MSG_EXIT_APP && hardref != null) {
				hardref.ExitApp();
			}
			if (msg.what == MSG_RESTART_APP && hardref != null) {
				// restartApp encodes the boolean as 1 (change user) or 0.
				hardref.RestartApp(msg.arg1 == 1);
			}
			if (msg.what == MSG_PAYMENT && hardref != null) {
				// arg1 is the stone count and obj the sequence string, as packed by buyStone.
				int stone = msg.arg1;
				String seqnum = (String) msg.obj;
				hardref.BuyStone(stone, seqnum);
			}
			if (msg.what == SDKMSG_STARTGAME && hardref != null) {
				TreeMap<String, String> data = (TreeMap<String, String>) msg.obj;
				hardref.LaunchGameBySDK(data);
				// The user center is created and shown only after an SDK login starts the game. If
				// SDKMSG_REG_USERCENTER has not arrived yet, this step is skipped.
				if (hardref.mUserCenter != null) {
					hardref.mUserCenter.create(hardref);
					hardref.mUserCenter.show();
				}
			}
			if (msg.what == SDKMSG_REG_USERCENTER && hardref != null) {
				hardref.mUserCenter = (IUserCenter) msg.obj;
			}
			if (msg.what == MSG_ROLEINFO && hardref != null) {
				hardref.GetRoleInfo((GameRole) msg.obj);
			}
			if (msg.what == MSG_FRIENDINFO && hardref != null) {
				hardref.GetTencentFriendInfo();
			}
			if (msg.what == MSG_SHARE_ALL_FRIEND && hardref != null) {
				HashMap<String, String> params = (HashMap<String, String>) msg.obj;
				String title = params.get("title");
				String summary = params.get("summary");
				String targetUrl = params.get("targetUrl");
				String imageUrl = params.get("imageUrl");
				String tag = params.get("tag");
				hardref.mSDK.ShareAllFriends(title, summary, targetUrl, imageUrl,
						tag);
			}
			if (msg.what == MSG_SHARE_GAME_FRIEND && hardref != null) {
				HashMap<String, String> params = (HashMap<String, String>) msg.obj;
				String fopenid = params.get("fopenid");
				String title = params.get("title");
				String summary = params.get("summary");
				String targetUrl = params.get("targetUrl");
				String imageUrl = params.get("imageUrl");
				String gameTag = params.get("gameTag");
				hardref.mSDK.ShareGameFriends(fopenid, title, summary, targetUrl,
						imageUrl, gameTag);
			}
			if (msg.what == MSG_SHARE_PHOTO_FRIEND && hardref != null) {
				HashMap<String, String> params = (HashMap<String, String>) msg.obj;
				String filename = params.get("filename");
				hardref.mSDK.ShareAllFriendsPhoto(filename);
			}
			if (msg.what == MSG_LAUNCH && hardref != null) {
				hardref.LaunchGame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {

		Log.i(GameView.TAG, "MainActivity onCreate: " + Thread.currentThread().getId());
		
		// Only the first activity in the process scans for its pid. Later activities skip the scan
		// and leave sFirstInstance pointing at the first one.
		if ( sFirstInstance == null )
		{
			// Find our own process id in the "ps" output for memory dumps
			try
			{
				Process proc = Runtime.getRuntime().exec("ps");
				InputStream is = proc.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line ;
				while ((line = br.readLine()) != null)
				{
					// The first ps line containing "qjctx" is taken. Column 1 is read as the pid,
					// and a parse failure lands in the catch below with processID left at 0. A pid
					// of 0 makes dumpProcessMemory print only the JVM figures.
					if ( line.contains("qjctx"))
					{
						String []columns = line.split("\\s+");
						if ( columns != null && columns.length >= 2 )
						{
							processID = Integer.parseInt(columns[1]);
						}
						break;
					}
				}
				br.close();
				proc.destroy();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			// This is set even when the scan failed. dumpProcessMemory dereferences sFirstInstance
			// without a null check, so it must be set before the first dumpProcessMemory call
			// below.
			sFirstInstance = this;
		}
		
		super.onCreate(icicle);
		
		dumpProcessMemory("MainActivity onCreate: " + Thread.currentThread().getId());
		
		Bundle bdl = getIntent().getExtras();
		
		// A duplicate activity is finished at once. mSDK stays null, and sHandlerMain and the
		// views are not replaced.
		if (WGPlatform.IsDifferentActivity(this)) {
			Logger.d("Warning!Reduplicate game activity was detected."
					+ "Activity will finish immediately.");
			this.finish();
		} else {

			mSDK = new MsdkProxy(this);
			mSDK.Init();
			
			dumpProcessMemory("MainActivity After MSDK Init");

			if (bdl != null) {
				// Bundle.getInt returns 0 for a missing key. That equals SDK_START_INVALID, so an
				// absent "intent" extra also becomes LOGIN.
				mStartIntent = bdl.getInt("intent");
				if (mStartIntent == MainActivity.SDK_START_INVALID)
					mStartIntent = MainActivity.SDK_START_LOGIN;
				Log.i(GameView.TAG, "MainActivity.onCreate: mSDKStartIntent=" + mStartIntent);
			} else {
				Log.i(GameView.TAG, "MainActivity.onCreate: No bundle.");
				mStartIntent = MainActivity.SDK_START_LOGIN;
			}
			
			// Clear the pending notification.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 0 is the same id that notifyUser posts with, so launching clears that
			// notification.
			nm.cancel(0);
			
			// Get IMEI
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// IMEI is stored before getDeviceID runs, so the device id string gets the extra
			// "_IMEI" part.
			if (tm != null) {
				IMEI = tm.getDeviceId();
			}

			// set screen full screen
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The no-title request above and these flags come before setContentView at the end,
			// because requestWindowFeature must run before content is added.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// set screen orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			try {
				// If the metadata bundle is null, the first lookup throws and is only logged. In
				// that case none of the GlobalSettings fields below are assigned.
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);

				GlobalSettings.mChannel = appInfo.metaData.getString("operator.name");
				GlobalSettings.mInnerVersion = appInfo.metaData.getInt("operator.inner.version");

				GlobalSettings.mCdnServer = appInfo.metaData.getString("operator.updateserver.ip");
				// Directory and channel name are joined with slashes; for example, dir "upd" and
				// name "ch1" give "/upd/ch1/". A missing key shows up in the path as "null".
				GlobalSettings.mCdnDir = "/" + appInfo.metaData.getString("operator.updateserver.dir") + "/" + appInfo.metaData.getString("operator.name") + "/";
				GlobalSettings.mCdnKdistDir = "/" + appInfo.metaData.getString("operator.updateserver.dir") + "/kdist/";
				GlobalSettings.mCdnPort = appInfo.metaData.getInt("operator.updateserver.port");

				GlobalSettings.mCfgServer = appInfo.metaData.getString("operator.cfgserver.ip");
				GlobalSettings.mCfgDir = "/" + appInfo.metaData.getString("operator.cfgserver.dir") + "/";
				GlobalSettings.mCfgPort = appInfo.metaData.getInt("operator.cfgserver.port");
			} catch (Exception e) {
				Log.e(GameView.TAG, e.toString());
			}

			dumpProcessMemory("Before ModMudEngine InitNetWork");
			
			// Created only after SDK init and settings are loaded. Static triggers that check
			// sHandlerMain drop their messages before this point.
			sHandlerMain = new MainHandler(this);

			// Get deviceID
			getDeviceID();

			// Init Network
			ModMudEngine.initNetwork();
			// Uses the channel and inner version read from metadata above.
			ModMudEngine.setClientVersion(GlobalSettings.mChannel, GlobalSettings.mInnerVersion);
			
			dumpProcessMemory("After ModMudEngine InitNetWork");
			
			// initialize the LAYERS.
			mMainView = new MainLayout(this);
			mInitresView = new InitresView(this);
			// The init view goes in at index 0 and is the only child until LaunchGame runs.
			mMainView.addView(mInitresView.getView(), 0);
			setContentView(mMainView);
		}

	}

	/**
	 * Returns null when the asset cannot be opened, since the IOException is only printed, or when
	 * decoding fails.
	 */
	public Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}

	/**
	 * Same contract as getImageFromAssetsFile, but reads a file path. A missing file gives null.
	 */
	public Bitmap getImageFromSDCardFile(String filename) {
		Bitmap image = null;
		InputStream is;
		try {
			is = new BufferedInputStream(new FileInputStream(filename));
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 判断当前应用程序处于前台还是后台
	 */
	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only a process whose name equals the package name counts, so other processes of the app
		// are ignored.
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null list counts as background, so onStop then sets mbAppBackground.
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	// wakeup
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(mSDK != null){
			// Forwards wake-up intents to the SDK proxy, which may be null for a duplicate
			// activity.
			mSDK.onNewIntent(intent);
		}
	}
	
	@Override
	protected void onStop() {
		Log.i(GameView.TAG, "Activity OnStop");
		super.onStop();
		
		// Checked after super.onStop. Screen lock or Home leaves no foreground process for the
		// package, which sets the flag that onResume consumes.
		if (!isAppOnForeground()) {
			// 应用程序后台:锁屏 or Home
			mbAppBackground = true;
		}
	}

	/**
	 * Set in onStop when the app went to the background; the next onResume shows the pause page
	 * and clears it.
	 */
	private boolean mbAppBackground = false;

	@Override
	protected void onPause() {
		Log.i(GameView.TAG, "Activity OnPause");
		super.onPause();

		// Invoke WGPlatform OnPause
		if(mSDK != null){
			// Order: SDK first, then the engine unless a payment is running, then the game view
			// handler, then the user center is hidden.
			mSDK.onPause();
		}
		
		// Invoke mud_Engine_Pause
		if (!sPayState)
			ModMudEngine.pause();

		// Even while sPayState skips the engine pause, the game view still receives MSG_PAUSE.
		if (GameView.sHandlerGameView != null)
			GameView.sHandlerGameView.sendEmptyMessage(MSG_PAUSE);

		if( mUserCenter != null )
		{
			mUserCenter.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(GameView.TAG, "Activity OnResume");

		// Invoke WGPlatform OnResume
		if(mSDK  != null ){
			mSDK.onResume();
		}
		// Invoke mud_Engine_Resume
		if (!sPayState)
			ModMudEngine.resume();

		if (GameView.sHandlerGameView != null)
			GameView.sHandlerGameView.sendEmptyMessage(MSG_RESUME);

		if( mUserCenter != null )
		{
			// The user center hidden in onPause is shown again on every resume.
			mUserCenter.show();
		}

		// Clearing the flag first means the pause page appears only once per trip to the
		// background.
		if (mbAppBackground) {
			mbAppBackground = false;
			if( mUserCenter != null )
				mUserCenter.showPausePage(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSDK != null) {
			mSDK.onDestroy();
		}

		Log.i(GameView.TAG, "Activity OnDestroy");

		// The user center is hidden before it is destroyed, the same order onPause uses for
		// hiding.
		if( mUserCenter != null )
		{
			mUserCenter.hide();
			mUserCenter.destroy();
		}
	}

	/**
	 * Posts notification id 0 that reopens MainActivity. The visible title is fixed, and the title
	 * argument is not used; onCreate cancels this id.
	 */
	protected void notifyUser(String title, String content) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intentBackToMain = new Intent(this, MainActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
				intentBackToMain, 0);

		Notification notice = new Notification();
		notice.icon = R.drawable.ic_launcher;
		notice.tickerText = "";
		notice.contentIntent = pendIntent;
		notice.defaults = Notification.DEFAULT_ALL;
		notice.setLatestEventInfo(this, "Q将闯天下", content, pendIntent);
		nm.notify(0, notice);
	}

	/**
	 * Estimates the keyboard height as game view height minus the visible window frame height. For
	 * example, a 720 px view with a visible frame from 0 to 400 gives 320. The result goes to the
	 * game view as arg1 of MSG_IME_CHANGED, and nothing is sent before the game view exists.
	 */
	protected void onLayoutChanged() {
		int imeHeight;
		if (mGameView != null) {
			Rect r = new Rect();
			mMainView.getWindowVisibleDisplayFrame(r);

			int VisibleAreaHeight = r.bottom - r.top;
			int ViewHeight = mGameView.getHeight();

			imeHeight = ViewHeight - VisibleAreaHeight;

			Log.i(GameView.TAG, "IME Height " + imeHeight);

			if (GameView.sHandlerGameView != null) {
				Message msg = new Message();
				msg.what = MSG_IME_CHANGED;
				msg.arg1 = imeHeight;
				GameView.sHandlerGameView.sendMessage(msg);
			}
		}
	}

	/**
	 * Only posts a message, so it can be called from any thread. It does nothing while the game
	 * view handler is null.
	 */
	public static void triggerShowInputView() {
		Log.i(GameView.TAG, "MainActivity: triggerShowInputView");
		if (GameView.sHandlerGameView != null)
			GameView.sHandlerGameView.sendEmptyMessage(MSG_SHOW_INPUTVIEW);
	}

	public static void triggerHideInputView() {
		Log.i(GameView.TAG, "MainActivity: triggerHideInputView");
		if (GameView.sHandlerGameView != null)
			GameView.sHandlerGameView.sendEmptyMessage(MSG_HIDE_INPUTVIEW);
	}

	/**
	 * Routes through sHandlerMain so HideInitView changes the view tree on the main thread.
	 */
	public static void triggerHideInitView() {
		Log.i(GameView.TAG, "MainActivity: triggerHideInitView");

		if (sHandlerMain != null)
			sHandlerMain.sendEmptyMessage(MSG_HIDE_INITVIEW);

	}
	
	/**
	 * Encodes the flag as arg1 (1 means change user), which MainHandler decodes for RestartApp.
	 */
	public static void restartApp(boolean bChangeUser){
		Log.i(GameView.TAG, "MainActivity: restart app");
		
		if( sHandlerMain != null ){
			Message msg = new Message();
			msg.what = MSG_RESTART_APP;
			msg.arg1 = bChangeUser ? 1 : 0;
			sHandlerMain.sendMessage(msg);
		}
	}
	
	public static void retrieveTencentFriend(){
		Log.i(GameView.TAG, "MainActivity: retrieve tencent friend");
		
		if( sHandlerMain != null ){
			sHandlerMain.sendEmptyMessage(MSG_FRIENDINFO);
		}
	}
	
	/**
	 * Set in onCreate when a TelephonyManager is available. getDeviceID appends it only when it is
	 * non-null.
	 */
	static String IMEI = null;
	/**
	 * Joins the build fields with "_" as MANUFACTURER_MODEL_RELEASE_DISPLAY_SERIAL_ID, plus
	 * "_IMEI" when known. onCreate ignores the returned string, so that call only produces the log
	 * lines.
	 */
	public static String getDeviceID(){
		StringBuilder builder = new StringBuilder();
		builder.append(Build.MANUFACTURER);
		builder.append("_");
		builder.append(Build.MODEL);
		builder.append("_");
		builder.append(Build.VERSION.RELEASE);
		builder.append("_");
		builder.append(Build.DISPLAY);
		builder.append("_");
		builder.append(Build.SERIAL);
		builder.append("_");
		builder.append(Build.ID);
		if( IMEI != null ) builder.append("_").append(IMEI);
		
		// Logs every build property for diagnostics. The TOTAL line is the returned id.
		Log.i(GameView.TAG, "       BOARD: " + Build.BOARD);
		Log.i(GameView.TAG, "  BOOTLOADER: " + Build.BOOTLOADER);
		Log.i(GameView.TAG, "       BRAND: " + Build.BRAND);
		Log.i(GameView.TAG, "      DEVICE: " + Build.DEVICE);
		Log.i(GameView.TAG, "         CPU: " + Build.CPU_ABI);
		Log.i(GameView.TAG, "        CPU2: " + Build.CPU_ABI2);
		Log.i(GameView.TAG, "     DISPLAY: " + Build.DISPLAY);
		Log.i(GameView.TAG, " FINGERPRINT: " + Build.FINGERPRINT);
		Log.i(GameView.TAG, "    HARDWARE: " + Build.HARDWARE);
		Log.i(GameView.TAG, "        HOST: " + Build.HOST);
		Log.i(GameView.TAG, "          ID: " + Build.ID);
		Log.i(GameView.TAG, "MANUFACTURER: " + Build.MANUFACTURER);
		Log.i(GameView.TAG, "       MODEL: " + Build.MODEL);
		Log.i(GameView.TAG, "     PRODUCT: " + Build.PRODUCT);
		Log.i(GameView.TAG, "      SERIAL: " + Build.SERIAL);
		Log.i(GameView.TAG, "        TAGS: " + Build.TAGS);
		Log.i(GameView.TAG, "        USER: " + Build.USER);
		Log.i(GameView.TAG, "    CODENAME: " + Build.VERSION.CODENAME);
		Log.i(GameView.TAG, "     RELEASE: " + Build.VERSION.RELEASE);
		Log.i(GameView.TAG, "       TOTAL: " + builder.toString());

		return builder.toString();
	}

	/**
	 * Engine-side code can use this count to bound the index passed to the getServer* accessors
	 * below.
	 */
	public static int getServerListCount() {
		Log.i(GameView.TAG,
				"GetServerListCount " + sServerList.serverList.size());
		return sServerList.serverList.size();
	}

	/**
	 * An index not below the list size returns the empty string instead of a lookup.
	 */
	public static String getServerName(int i) {
		String result = "";
		if (i < sServerList.serverList.size())
			result = sServerList.serverList.get(i).m_name;
		Log.i(GameView.TAG, "GetServerName " + result);
		return result;
	}

	public static String getServerAddr(int i) {
		String result = "";
		if (i < sServerList.serverList.size())
			result = sServerList.serverList.get(i).m_ip;
		Log.i(GameView.TAG, "GetServerAddr " + result);
		return result;
	}

	/**
	 * The stored port goes through Integer.valueOf. An index not below the list size returns 0.
	 */
	public static int getServerPort(int i) {
		int result = 0;
		if (i < sServerList.serverList.size())
			result = Integer.valueOf(sServerList.serverList.get(i).m_port);
		Log.i(GameView.TAG, "GetServerPort " + result);
		return result;
	}

	/**
	 * An index not below the list size returns 0, as in getServerState.
	 */
	public static int getServerId(int i) {
		int result = 0;
		if (i < sServerList.serverList.size())
			result = sServerList.serverList.get(i).m_id;
		Log.i(GameView.TAG, "GetServerId " + result);
		return result;
	}

	public static int getServerState(int i) {
		int result = 0;
		if (i < sServerList.serverList.size())
			result = sServerList.serverList.get(i).m_state;
		Log.i(GameView.TAG, "GetServerState " + result);
		return result;
	}
	
	/**
	 * Needs sHandlerMain to exist, meaning onCreate has run. The purchase then runs on the main
	 * thread through BuyStone, which also sets sPayState.
	 */
	public static void buyStone(int stone, String seqnum){
		Log.i(GameView.TAG, "MainActivity.buyStone: stone=" + stone + ", seq=" + seqnum);
		Message msg = new Message();
		msg.what = MSG_PAYMENT;
		msg.arg1 = stone;
		msg.obj = seqnum;
		MainActivity.sHandlerMain.sendMessage(msg);
	}
	
	/**
	 * Reads every role field from the engine on the calling thread, then hands the finished
	 * GameRole to the main thread. There GetRoleInfo stores it and pushes it to the user center.
	 */
	public static void getRoleInfo(){
		GameRole role = new GameRole();
		role.id = ModMudEngine.getRoleInfoId();
		role.level = ModMudEngine.getRoleInfoLevel();
		role.name = ModMudEngine.getRoleInfoName();
		role.serverId = ModMudEngine.getRoleInfoServerId();
		role.serverName = ModMudEngine.getRoleInfoServerName();
		role.vip = ModMudEngine.getRoleInfoVip();
		role.yuanbao = ModMudEngine.getRoleInfoYuanbao();
		role.guildName = ModMudEngine.getRoleInfoGuildName();
		
		Log.i(GameView.TAG, "MainActivity.getRoleInfo: id=" + role.id + ", name=" + role.name + 
				", level="+ role.level + 
				", serverId=" + role.serverId + ", serverName=" + role.serverName + 
				", yuanbao=" + role.yuanbao + ", vip=" + role.vip +
				", guildName=" + role.guildName);
		
		Message msg = new Message();
		msg.what = MSG_ROLEINFO;
		msg.obj = role;
		MainActivity.sHandlerMain.sendMessage(msg);
	}
	
	/**
	 * The map keys must match those read for MSG_SHARE_GAME_FRIEND in MainHandler. Like buyStone,
	 * this needs sHandlerMain to exist.
	 */
	public static void shareGameFriends(String fopenid, String title,
			String summary, String targetUrl, String imageUrl, String gameTag) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fopenid", fopenid);
		params.put("title", title);
		params.put("summary", summary);
		params.put("targetUrl", targetUrl);
		params.put("imageUrl", imageUrl);
		params.put("gameTag", gameTag);
		Message msg = new Message();
		msg.what = MSG_SHARE_GAME_FRIEND;
		msg.obj = params;
		MainActivity.sHandlerMain.sendMessage(msg);
	}

	public static void shareAllFriends(String title, String summary,
			String targetUrl, String imageUrl, String tag) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("summary", summary);
		params.put("targetUrl", targetUrl);
		params.put("imageUrl", imageUrl);
		params.put("tag", tag);
		Message msg = new Message();
		msg.what = MSG_SHARE_ALL_FRIEND;
		msg.obj = params;
		MainActivity.sHandlerMain.sendMessage(msg);
	}

	/**
	 * Sends only the file name, under the "filename" key.
	 */
	public static void shareAllFriendsWithPhoto(String filename) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("filename", filename);
		Message msg = new Message();
		msg.what = MSG_SHARE_PHOTO_FRIEND;
		msg.obj = params;
		MainActivity.sHandlerMain.sendMessage(msg);
	}
	
	/**
	 * The first activity created in the process. Its context and processID serve every later
	 * dumpProcessMemory call, even from other activities.
	 */
	private static MainActivity sFirstInstance = null;
	private int processID = 0;
	/**
	 * Logs JVM heap figures in KB from Runtime, cast to int; for example, a maxMemory of 268435456
	 * bytes prints as 262144K. Per-process Dalvik, native and other memory is added only when a
	 * pid was found.
	 */
	public static void dumpProcessMemory(String info)
	{
		String memResult = "";
		
		String maxMemStr = "[jvm max="+(int)(Runtime.getRuntime().maxMemory()/1024L)+"K]";
		String totalMemStr = "[jvm total="+(int)(Runtime.getRuntime().totalMemory()/1024L)+"K]";
		String freeMemStr = "[jvm free="+(int)(Runtime.getRuntime().freeMemory()/1024L)+"K]";
		
		memResult += maxMemStr;
		memResult += totalMemStr;
		memResult += freeMemStr;
		
		ActivityManager am = (ActivityManager) sFirstInstance.getSystemService(Context.ACTIVITY_SERVICE);
		
		if( sFirstInstance.processID > 0 )
		{
			int pids[] = new int[]{ sFirstInstance.processID  };
			
			// Only one pid is requested, so pinfos[0] is its only entry.
			Debug.MemoryInfo pinfos[] = am.getProcessMemoryInfo(pids);
			
			memResult += "\n\t{priDalvik=" + pinfos[0].dalvikPrivateDirty + "K}";        
			memResult += "\t{pssDalvik=" + pinfos[0].dalvikPss + "K}";
			memResult += "\t{shareDalvik=" + pinfos[0].dalvikSharedDirty + "K}";
			
			memResult += "\n\t{priNative=" + pinfos[0].nativePrivateDirty + "K}";
			memResult += "\t{pssNative=" + pinfos[0].nativePss + "K}";
			memResult += "\t{shareNative=" + pinfos[0].nativeSharedDirty + "K}";
			
			memResult += "\n\t{priOther=" + pinfos[0].otherPrivateDirty + "K}";
			memResult += "\t{pssOther=" +pinfos[0].otherPss + "K}";
			memResult += "\t{shareOther=" + pinfos[0].otherSharedDirty + "K}";
			
			memResult += "\n\t{uss=" + pinfos[0].getTotalPrivateDirty() + "K}";
			memResult += "\t{pss=" + pinfos[0].getTotalPss() + "K}";
			memResult += "\t{rss=" + pinfos[0].getTotalSharedDirty() + "K}";
			memResult += "\t\t\t\t\t{pss=" + pinfos[0].getTotalPss() + "K}-";
			memResult += info;
			memResult += "\n\n\n";
		}
		
		// info always leads the line. When the detailed block is present, it also closes that
		// block.
		Log.i(GameView.TAG, info + "-" + memResult);
	}
	
	public void GetRoleInfo(GameRole role){
		mGameRole = role;
		if( mUserCenter != null )
			mUserCenter.pushGameRoleInfo(role);
	}
	
	private GameRole mGameRole;
	
	/**
	 * sPayState is raised before the SDK takes over, so the pause caused by its purchase screen
	 * skips the engine. Without an SDK nothing happens and the flag stays unchanged.
	 */
	public void BuyStone(int stone, String seqnum){
		
		Log.i(GameView.TAG, "MainActivity.BuyStone: stone=" + stone + 
				",seqnum=" + seqnum +
				", userName=" + mUserName + ", userId=" + mUserId + 
				", nickName=" + mNickName);
		
		if(mSDK != null ){
			sPayState = true;
			mSDK.BuyStone(stone, seqnum);
		}
	}
	
	/**
	 * The engine login is set only when gameUserId, the access token and the user name are all
	 * present. The device info is passed on separately whenever it is present.
	 */
	public void LaunchGameBySDK(TreeMap<String, String> userInfo){
		mAccessToken = userInfo.get("accessToken");
		mUserName = userInfo.get("userName");
		mUserId = userInfo.get("userId");
		mNickName = userInfo.get("nickName");
		
		String gameUserId = userInfo.get("gameUserId");
		
		String dvcInfo = userInfo.get("deviceInfo");
		Log.i(GameView.TAG, "MainActivity. LaunchGameBySDK:" +
				" userName=" + mUserName + ", userId=" + mUserId + ", nickName=" + mNickName + ", gameUserId=" + gameUserId);
		
		if( gameUserId != null && mAccessToken != null && mUserName != null )
			ModMudEngine.setLoginUserName(gameUserId, mAccessToken,mUserName);
		
		if( dvcInfo != null )
			ModMudEngine.setDeviceInfo(dvcInfo);
		
		if( !SDEBUGMODE )LaunchGame();
	}
	
	/**
	 * Without an SDK, login is skipped and the game starts directly.
	 */
	public void LaunchSDKLogin(int platform){
		if(mSDK == null){
			LaunchGame();
		}else{
			Log.i(GameView.TAG, "Launch SDK to login.");
			mSDK.LoginGame(platform);
		}
	}
	
	/**
	 * Schedules MainActivity to start again 1000 ms later on the wall clock, then terminates the
	 * current game. With an SDK the extra is SWITCH (6) or LOGIN (5). Without one there are no
	 * extras, and onCreate also falls back to LOGIN. FLAG_CANCEL_CURRENT replaces any earlier
	 * pending restart with request code 0.
	 */
	public void RestartApp(boolean bChangeUser){
		if( mSDK != null ){
			Intent startIntent = new Intent(this, MainActivity.class);
			
			Bundle bdl = new Bundle();
			bdl.putInt("intent", bChangeUser ? SDK_START_SWITCH : SDK_START_LOGIN );
			
			startIntent.putExtras(bdl);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent restartIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);            
			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
            
			terminateGame();
		}
		else
		{
			Intent startIntent = new Intent(this, MainActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent restartIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);            
			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
            
			terminateGame();
		}
	}
	
	/**
	 * With a user center, its exit page decides the outcome: termination happens only when
	 * showExitPage returns true.
	 */
	public void ExitApp(){
		
		if( mUserCenter == null )
		{
			terminateGame();
		}
		else
		{
			boolean bTerminate = mUserCenter.showExitPage(this);
			if( bTerminate ) terminateGame();
		}
	}
	
	/**
	 * Safe to call repeatedly, since the view is nulled after the first removal. terminateGame
	 * relies on this.
	 */
	public void HideInitView(){
		
		if( mInitresView != null )
		{
			mMainView.removeView(mInitresView.getView());
			mInitresView.destroy();
			mInitresView = null;
		}
	}
	
	public GameView GetGameView(){
		return mGameView;
	}
	
	public InitresView GetInitView(){
		return mInitresView;
	}
		
	/**
	 * The game view is created once. Later calls only hide the login buttons and request focus
	 * again.
	 */
	public void LaunchGame(){
		
		if( mInitresView != null )
			mInitresView.hideLoginButtons();

		if( mGameView == null )
		{
			mGameView = new GameView(this);
			mMainView.addView(mGameView, 0);
		}

		mGameView.requestFocus();
	}
	
	/**
	 * If the game view exists, its exit() handles shutdown. Otherwise the process exits at once.
	 */
	public void terminateGame(){

		HideInitView();
	
		if( mGameView != null )
		{
			mGameView.exit();
		}
		else
		{
			System.exit(0);
		}
	
	}
	
	public void GetTencentFriendInfo(){
		if(mSDK != null ){
			mSDK.GetFriendsInfo();
		}
	}
	
	/**
	 * Needs GameView.sHandlerGameView to exist, because it is used without a null check.
	 */
	public void SnapshotScreen(){
		Log.i(GameView.TAG, "onKeyDown: snapshotScreen.");
		GameView.sHandlerGameView.sendEmptyMessage(MSG_SNAPSHOT);

	}
	
	/**
	 * super.onKeyDown is never called, so the default Back handling that would finish the activity
	 * does not run. Back instead shows a confirm dialog and is consumed; the dialog's exit button
	 * calls ExitApp and cancel does nothing. Menu dumps memory but returns false, and so do all
	 * other keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bDown = false;
		
		Log.i(GameView.TAG, "keycode " + keyCode + " is pressed");
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("退出").setMessage("确定要退出游戏吗？")
			.setPositiveButton("退出", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					MainActivity.this.ExitApp();
				} 
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			
			alert.create().show();
			bDown = true;
		}
		
		if( keyCode == KeyEvent.KEYCODE_MENU )
		{
		
			dumpProcessMemory("MENU_KEY_DOWN");
			
		}
		
		return bDown;
	}

	/**
	 * Assigned only through SDKMSG_REG_USERCENTER. Every use in this class checks it for null.
	 */
	private IUserCenter mUserCenter = null;
}
