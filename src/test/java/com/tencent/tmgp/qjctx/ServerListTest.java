/*
 * Tests ServerList.parse on sectioned key=value text. It needs a [verify] section with ip and port
 * and at least [server0]. It then reads the server sections in rising number into serverList: ids
 * and states come out as numbers and ports stay as text. It answers false when the text falls
 * short of this.
 */
package com.tencent.tmgp.qjctx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ServerList.parse, through the project's Config. */
public class ServerListTest {
	static final String VERIFY = "[verify]\nip=127.0.0.1\nport=9000\n";
	static final String SERVER0 = "[server0]\nid=7\nname=a\nip=10.1.1.1\nport=1106\nstate=2\n";

	@Test
	public void readsServersInOrderUntilASectionIsMissing() {
		ServerList list = new ServerList();
		// Sections server0, server1 and server3 are given. The "=a" replace gives server1 the name
		// b. server3 is dropped because server2 is missing, so the list holds 2 entries.
		assertTrue(list.parse(VERIFY + SERVER0 + SERVER0.replace("server0", "server1").replace("=a", "=b")
				+ SERVER0.replace("server0", "server3")));
		assertEquals(2, list.serverList.size());
		assertEquals("b", list.serverList.get(1).m_name);
		assertEquals(7, list.serverList.get(0).m_id);
		assertEquals("1106", list.serverList.get(0).m_port);
		assertEquals(2, list.serverList.get(0).m_state);
		assertEquals("9000", list.verifyServer.m_port);
	}

	@Test
	public void refusesTextWithoutVerifyServerOrServer() {
		// Each of these is refused: no verify section, a verify section without a port, no server
		// section, servers that start at server1 rather than server0, and empty text.
		assertFalse(new ServerList().parse(SERVER0));
		assertFalse(new ServerList().parse("[verify]\nip=127.0.0.1\n" + SERVER0));
		assertFalse(new ServerList().parse(VERIFY));
		assertFalse(new ServerList().parse(VERIFY + SERVER0.replace("server0", "server1")));
		assertFalse(new ServerList().parse(""));
	}
}
