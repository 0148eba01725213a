// Stand-in for the game's servers (the cfg server, the CDN and the login verify server), not
// available here: one small HTTP server on 127.0.0.1 at the port that the manifest's settings name.
// The server list comes from serverlist.cfg beside this file.
package com.tencent.tmgp.qjctx.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {
	public static final int PORT = 18611;
	/** The query of the last login check. */
	public static volatile String sLastLogin;
	/** Set by a test: the verify server refuses every login; the answers go chunked, without a length. */
	public static volatile boolean sRefuseLogins, sChunked;
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer != null) return;
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		sServer.createContext("/", GameServer::handle);
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer == null) return;
		sServer.stop(0);
		sServer = null;
	}

	private static String param(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return "";
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		int code = 200;
		String body;
		if (path.equals("/qjctx/serverlist") && !param(query, "version").isEmpty()
				&& !param(query, "channel").isEmpty()) {
			body = new String(Files.readAllBytes(Paths.get("stubs/host/serverlist.cfg")), StandardCharsets.UTF_8);
		} else if (path.equals("/qjctx/qqlogin") || path.equals("/qjctx/wxlogin")) {
			sLastLogin = path + "?" + query;
			boolean ok = !sRefuseLogins && !param(query, "authCode").isEmpty() && !param(query, "userName").isEmpty();
			body = "{\"ret\":" + (ok ? 0 : 1) + ",\"userName\":\"" + param(query, "userName") + "\"}";
		} else if (path.startsWith("/qjctx/kdist/")) {
			body = "no update for " + path.substring("/qjctx/kdist/".length());
		} else {
			code = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, sChunked ? 0 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
