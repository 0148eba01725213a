package com.tencent.tmgp.qjctx;

import com.tencent.msdk.remote.api.PersonInfo;

import java.util.Vector;

/**
 * The friends that the last friends query gave, kept for the engine.
 */
public class TFriendList {
	public static Vector<PersonInfo> sFriends = new Vector<PersonInfo>();
}
