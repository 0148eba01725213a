// Stand-in for the sign-in and social SDK (not available here): one person of a relation query.
package com.tencent.msdk.remote.api;

public class PersonInfo {
	public String openId = "";
	public String nickName = "";
	public String gender = "";
	public String pictureSmall = "";
	public String pictureMiddle = "";
	public String pictureLarge = "";
}
