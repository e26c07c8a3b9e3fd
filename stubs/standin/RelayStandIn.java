/*
 * Stand-in for the web interface of the two-relay ETH-RLY2 board (not the device itself), so that
 * ETHRLYConnection can be run without one. HTTP on 127.0.0.1 with Basic authentication; a wrong
 * user or password gets 401. It answers:
 *   GET /status          -> "relay1=0|1\nrelay2=0|1\nvoltage=12.0"
 *   GET /toggle?relay=n  -> flips relay n (1 or 2) and answers the new status; other n gets 400
 * Start: java -cp target/classes standin.RelayStandIn <port> <user> <password>  (port 0 = free port)
 */
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RelayStandIn {
	private final HttpServer _server;
	private final boolean[] _relays = new boolean[2];

	public RelayStandIn(int port, final String user, final String password) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		BasicAuthenticator auth = new BasicAuthenticator("ETH-RLY2") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		};
		_server.createContext("/status", exchange -> answer(exchange, 200, status())).setAuthenticator(auth);
		_server.createContext("/toggle", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			if ("relay=1".equals(query) || "relay=2".equals(query)) {
				int n = query.charAt(6) - '0';
				_relays[n - 1] = !_relays[n - 1];
				System.out.println("relay " + n + " -> " + (_relays[n - 1] ? "on" : "off"));
				answer(exchange, 200, status());
			} else
				answer(exchange, 400, "relay must be 1 or 2");
		}).setAuthenticator(auth);
	}

	public void start() {
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void close() {
		_server.stop(0);
	}

	private String status() {
		return "relay1=" + (_relays[0] ? 1 : 0) + "\nrelay2=" + (_relays[1] ? 1 : 0) + "\nvoltage=12.0";
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		RelayStandIn standIn = new RelayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		standIn.start();
		System.out.println("ETH-RLY2 stand-in on 127.0.0.1:" + standIn.getPort());
	}
}
