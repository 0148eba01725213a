// Stand-in for the sign-in and social SDK (not available here): the answer to a wake-up intent.
package com.tencent.msdk.api;

import android.os.Bundle;

public class WakeupRet {
	public int flag;
	public int platform;
	public Bundle extras;
}
