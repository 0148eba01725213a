// Stand-in for the pay SDK (not available here): the answer of the marketing (MP) query.
package com.pay.network.modle;

import com.pay.http.APBaseHttpAns;

import java.util.List;

public class APMpAns extends APBaseHttpAns {
	private String mBeginTime, mEndTime, mRate, mFirstsavePresentCount;
	private List<String> mMpValueList, mMpPresentList;

	public APMpAns(int resultCode, String beginTime, String endTime, List<String> values,
			List<String> presents, String rate, String firstsavePresentCount) {
		mResultCode = resultCode;
		mBeginTime = beginTime;
		mEndTime = endTime;
		mMpValueList = values;
		mMpPresentList = presents;
		mRate = rate;
		mFirstsavePresentCount = firstsavePresentCount;
	}

	public String getBeginTime() {
		return mBeginTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public List<String> getMpValueList() {
		return mMpValueList;
	}

	public List<String> getMpPresentList() {
		return mMpPresentList;
	}

	public String getRate() {
		return mRate;
	}

	public String getFirstsave_present_count() {
		return mFirstsavePresentCount;
	}
}
