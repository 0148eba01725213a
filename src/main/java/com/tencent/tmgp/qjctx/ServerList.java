package com.tencent.tmgp.qjctx;

import android.util.Log;

import java.util.Vector;

/**
 * The cfg server's server list, read with Config: a [verify] section (ip, port), then [server0],
 * [server1], ... (id, name, ip, port, state) up to the first missing one.
 */
public class ServerList {

	public static class Server {
		public String m_name;
		public String m_ip;
		public String m_port;
		public int m_id;
		public int m_state;
	}

	public Vector<Server> serverList = new Vector<Server>();
	public Server verifyServer;

	/**
	 * @return false when the text has no verify server or no server
	 */
	public boolean parse(String data) {
		Config cfg = new Config();
		cfg.Parse(data);

		verifyServer = new Server();
		verifyServer.m_ip = cfg.GetValue("verify", "ip");
		verifyServer.m_port = cfg.GetValue("verify", "port");

		serverList.clear();
		for (int i = 0; cfg.GetValue("server" + i, "ip") != null; i++) {
			String sec = "server" + i;
			Server s = new Server();
			s.m_id = Integer.parseInt(cfg.GetValue(sec, "id"));
			s.m_name = cfg.GetValue(sec, "name");
			s.m_ip = cfg.GetValue(sec, "ip");
			s.m_port = cfg.GetValue(sec, "port");
			s.m_state = Integer.parseInt(cfg.GetValue(sec, "state"));
			serverList.add(s);
		}
		return verifyServer.m_ip != null && verifyServer.m_port != null && !serverList.isEmpty();
	}

	public void dump() {
		Log.i(GameView.TAG, "verify server " + verifyServer.m_ip + ":" + verifyServer.m_port);
		for (Server s : serverList) {
			Log.i(GameView.TAG, "server " + s.m_id + " " + s.m_name + " " + s.m_ip + ":" + s.m_port
					+ " state=" + s.m_state);
		}
	}
}
