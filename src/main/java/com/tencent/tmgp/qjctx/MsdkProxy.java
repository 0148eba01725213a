package com.tencent.tmgp.qjctx;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.pay.http.APPay;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.TreeMap;

/**
 * The game's side of the sign-in, social and pay SDKs. Their answers come back through
 * mCallback (MsdkCallback) and onPayAnswer.
 */
public class MsdkProxy implements APPay.IAPPayCallBack {

	MainActivity mContext;
	MsdkCallback mCallback;

	String mUserName;
	String mUserId;
	String mNickName;
	String mPF;
	String mPFKey;
	String mAccessToken;
	String mPayToken;
	String mRefreshToken;

	/** What the last relation query asked: 0 QQ own info, 1 QQ friends, 2 WeChat own info, 3 WeChat friends. */
	int mQueryStatus = -1;
	EPlatform mPlatForm = EPlatform.ePlatform_None;

	private int mPayStone;
	private String mPaySeqnum;

	public MsdkProxy(MainActivity context) {
		mContext = context;
		mCallback = new MsdkCallback(this);
	}

	public MainActivity GetActivity() {
		return mContext;
	}

	public void Init() {
		WGPlatform.Initialized(mContext);
		WGPlatform.WGSetObserver(mCallback);
		WGPlatform.handleCallback(mContext.getIntent());

		APPay.init(mContext);
		APPay.queryMp(new MPCallback());
	}

	/**
	 * @param platform 0 for QQ, 1 for WeChat, as InitresView's login buttons send it
	 */
	public void LoginGame(int platform) {
		mPlatForm = (platform == 0) ? EPlatform.ePlatform_QQ : EPlatform.ePlatform_Weixin;
		Log.i(GameView.TAG, "MsdkProxy.LoginGame: " + mPlatForm);
		WGPlatform.WGLogin(mPlatForm);
	}

	/**
	 * Starts the login that the SDK holds a record of, on the same path as LoginGame.
	 */
	public boolean TryLastLogin() {
		LoginRet record = WGPlatform.WGGetLoginRecord();
		if (record.flag != 0) {
			return false;
		}
		mPlatForm = EPlatform.getEnum(record.platform);
		mCallback.OnLoginNotify(record);
		return true;
	}

	public void LogoutGame() {
		WGPlatform.WGLogout();
	}

	/**
	 * The verify server accepted the login: hand it to MainActivity.LaunchGameBySDK.
	 */
	public void OnLoginGame() {
		TreeMap<String, String> data = new TreeMap<String, String>();
		data.put("accessToken", mAccessToken);
		data.put("userName", mUserName);
		data.put("userId", mUserId);
		data.put("nickName", mNickName);
		data.put("gameUserId", mUserId);
		data.put("deviceInfo", MainActivity.getDeviceID());

		Message msg = new Message();
		msg.what = MainActivity.SDKMSG_STARTGAME;
		msg.obj = data;
		MainActivity.sHandlerMain.sendMessage(msg);
	}

	public void GetMyInfo() {
		mQueryStatus = (mPlatForm == EPlatform.ePlatform_QQ) ? 0 : 2;
		WGPlatform.WGQueryMyInfo(mPlatForm);
	}

	public void GetFriendsInfo() {
		mQueryStatus = (mPlatForm == EPlatform.ePlatform_QQ) ? 1 : 3;
		WGPlatform.WGQueryGameFriendsInfo(mPlatForm);
	}

	public void ShareGameFriends(String fopenid, String title, String summary, String targetUrl,
			String imageUrl, String gameTag) {
		WGPlatform.WGSendToGameFriend(mPlatForm, fopenid, title, summary, targetUrl, imageUrl, gameTag);
	}

	public void ShareAllFriends(String title, String summary, String targetUrl, String imageUrl,
			String tag) {
		WGPlatform.WGSendToAllFriends(mPlatForm, title, summary, targetUrl, imageUrl, tag);
	}

	public void ShareAllFriendsPhoto(String filename) {
		WGPlatform.WGSendPhotoToAllFriends(mPlatForm, filename);
	}

	/**
	 * Pays with the login's tokens: QQ pays with its pay token, WeChat with its access token.
	 */
	public void BuyStone(int stone, String seqnum) {
		mPayStone = stone;
		mPaySeqnum = seqnum;
		String token = (mPlatForm == EPlatform.ePlatform_QQ) ? mPayToken : mAccessToken;
		APPay.pay(mUserId, token, mPF, mPFKey, stone, this);
	}

	@Override
	public void onPayAnswer(int resultCode, int saveNum) {
		Log.i(GameView.TAG, "MsdkProxy.onPayAnswer: result=" + resultCode + ", saveNum=" + saveNum);
		MainActivity.sPayState = false;
		if (resultCode == APPay.PAY_OK) {
			ModMudEngine.setPayResult(mPaySeqnum, mPayStone, saveNum, 0, mPlatForm.val());
		}
	}

	public void onNewIntent(Intent intent) {
		WGPlatform.handleCallback(intent);
	}

	public void onPause() {
		WGPlatform.onPause();
	}

	public void onResume() {
		WGPlatform.onResume();
	}

	public void onDestroy() {
		WGPlatform.onDestroy(mContext);
	}
}
