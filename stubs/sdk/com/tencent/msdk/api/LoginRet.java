// Stand-in for the sign-in and social SDK (not available here): the answer to a login.
package com.tencent.msdk.api;

import java.util.Vector;

public class LoginRet {
	public int flag;
	public String desc = "";
	public int platform;
	public String open_id = "";
	public String pf = "";
	public String pf_key = "";
	public Vector<TokenRet> token = new Vector<TokenRet>();
}
