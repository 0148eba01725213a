// Stand-in for the pay SDK (not available here): an answer of its HTTP requests.
package com.pay.http;

public class APBaseHttpAns {
	protected int mResultCode;

	public int getResultCode() {
		return mResultCode;
	}
}
