// Stand-in for the operator library (not available here): the role handed to a user center.
package com.joypie.operators;

public class GameRole {
	public int id;
	public int level;
	public String name;
	public int serverId;
	public String serverName;
	public int vip;
	public int yuanbao;
	public String guildName;
}
