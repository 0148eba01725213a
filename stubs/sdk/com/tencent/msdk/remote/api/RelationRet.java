// Stand-in for the sign-in and social SDK (not available here): the answer to a relation query.
package com.tencent.msdk.remote.api;

import java.util.Vector;

public class RelationRet {
	public int flag;
	public String desc = "";
	public Vector<PersonInfo> persons = new Vector<PersonInfo>();
}
