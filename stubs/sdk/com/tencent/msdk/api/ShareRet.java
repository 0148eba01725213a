// Stand-in for the sign-in and social SDK (not available here): the answer to a share.
package com.tencent.msdk.api;

public class ShareRet {
	public int flag;
	public int platform;
	public String desc = "";
}
