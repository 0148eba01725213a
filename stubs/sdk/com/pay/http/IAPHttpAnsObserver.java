// Stand-in for the pay SDK (not available here): who hears the answers of its HTTP requests.
package com.pay.http;

public interface IAPHttpAnsObserver {
	void onError(APBaseHttpAns ans);

	void onFinish(APBaseHttpAns ans);

	void onStop(APBaseHttpAns ans);
}
