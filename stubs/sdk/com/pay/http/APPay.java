// Stand-in for the pay SDK (not available here). Nothing is charged: a payment answers unpaid
// unless a test's own call to setPaid says otherwise, and the marketing query fails unless a test's
// own call to setMarketing gives it an answer. Answers come on the main thread.
package com.pay.http;

import android.app.Activity;
import android.os.Handler;

import com.pay.network.modle.APMpAns;

public class APPay {
	public static final int PAY_OK = 0;
	public static final int PAY_UNPAID = -1;

	public interface IAPPayCallBack {
		void onPayAnswer(int resultCode, int saveNum);
	}

	private static boolean sPaid = false;
	private static APMpAns sMarketing = null;
	private static Handler sHandler;

	public static void init(Activity activity) {
		sHandler = new Handler(activity.getMainLooper());
	}

	/** For tests only. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/** For tests only. */
	public static void setMarketing(APMpAns ans) {
		sMarketing = ans;
	}

	public static void pay(String openId, String token, String pf, String pfKey, final int amount,
			final IAPPayCallBack callback) {
		final boolean paid = sPaid && openId != null && token != null;
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onPayAnswer(paid ? PAY_OK : PAY_UNPAID, paid ? amount : 0);
			}
		});
	}

	public static void queryMp(final IAPHttpAnsObserver observer) {
		final APMpAns ans = sMarketing;
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ans == null) {
					observer.onError(new APMpAns(-1, null, null, null, null, null, null));
				} else {
					observer.onFinish(ans);
				}
			}
		});
	}
}
