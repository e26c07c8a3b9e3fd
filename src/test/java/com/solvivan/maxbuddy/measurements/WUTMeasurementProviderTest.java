/*
 * Reads a single semicolon-separated value line with WUTMeasurementProvider. The first read goes
 * through the platform HttpServer at /Single, with the host taken from Settings. A raw
 * ServerSocket then lets the test see whether the provider closes its connection after a 200 reply
 * and after a 404 reply. A reply with another status must raise an IOException naming it and leave
 * getSensors empty.
 */
package com.solvivan.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WUTMeasurementProviderTest {

	private static HttpServer server;
	private static String host;

	@BeforeAll
	static void start() throws IOException {
		TestSupport.init();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Single", ex -> {
			// The second field is the name and the third the temperature with a decimal comma, so
			// "21,6°C" reads as 21.6; no humidity is taken.
			byte[] reply = "\"\";Wohnzimmer;  21,6°C; 59.60;57,65;-1,07;2,20;0,924;L;Y;00;1 00:00"
					.getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** As the tick calls it: the host from the settings, "/Single" appended. */
	@Test
	void readsSingleValue() throws Exception {
		Settings.put("wut.host", host);
		WUTMeasurementProvider provider = new WUTMeasurementProvider();
		provider.updateTemperatures();
		assertEquals(List.of("Wohnzimmer=21.6/0"), IPWEMeasurementProviderTest.readings(provider.getSensors()));
	}

	/** The connection to the thermometer is closed after each reply, also after a refused one. */
	@Test
	void closesTheConnectionAfterEachReply() throws Exception {
		// Content-Length 22 is the byte count of the body in ISO-8859-1, where the degree sign is
		// one byte; "nope" has 4.
		for (String reply : List.of("200 OK\r\nContent-Length: 22\r\n\r\n\"\";Keller;  8,5°C; 1;2",
				"404 Not Found\r\nContent-Length: 4\r\n\r\nnope")) {
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				WUTMeasurementProvider provider = new WUTMeasurementProvider();
				// The call runs on another thread because it blocks until this test answers. Its
				// exception is dropped because the 404 reply is meant to fail.
				CompletableFuture<Void> read = CompletableFuture.runAsync(() -> {
					try {
						provider.updateTemperatures("127.0.0.1:" + server.getLocalPort());
					} catch (Exception e) {
					}
				});
				try (Socket s = server.accept()) {
					// The request is read up to the empty line that ends its headers before the
					// reply is written.
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty());
					s.getOutputStream().write(("HTTP/1.1 " + reply).getBytes(StandardCharsets.ISO_8859_1));
					// With this timeout, a connection left open fails the test after five seconds
					// instead of hanging; a read of -1 means the provider closed its side.
					s.setSoTimeout(5000);
					assertEquals(-1, in.read(), reply);
				}
				// This waits for the provider call to finish, so the next reply uses a fresh
				// socket and a fresh provider.
				read.get(5, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void failsOnOtherStatus() {
		WUTMeasurementProvider provider = new WUTMeasurementProvider();
		// Here a full URL with a scheme and an unknown path is passed; the server has no handler
		// there and answers 404.
		assertTrue(assertThrows(IOException.class, () -> provider.updateTemperatures("http://" + host + "/wt"))
				.getMessage().contains("404"));
		assertTrue(provider.getSensors().isEmpty());
	}
}
