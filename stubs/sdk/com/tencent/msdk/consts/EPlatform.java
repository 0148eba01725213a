// Stand-in for the sign-in and social SDK (not available here): the platforms it logs in with.
package com.tencent.msdk.consts;

public enum EPlatform {
	ePlatform_None(0), ePlatform_Weixin(1), ePlatform_QQ(2), ePlatform_QQHall(3);

	private final int mVal;

	EPlatform(int val) {
		mVal = val;
	}

	public int val() {
		return mVal;
	}

	public static EPlatform getEnum(int val) {
		for (EPlatform p : values()) {
			if (p.mVal == val) return p;
		}
		return ePlatform_None;
	}
}
