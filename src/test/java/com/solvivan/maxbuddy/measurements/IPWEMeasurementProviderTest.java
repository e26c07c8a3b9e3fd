/*
 * Serves a sensor table page at /ipwe.cgi from the platform's built-in HttpServer behind Basic
 * authentication, and reads it with IPWEMeasurementProvider. One read takes the URL and login from
 * Settings; the others pass them as arguments. A wrong or missing login gets 401 and an unknown
 * path gets 404, and each must surface as an IOException naming the status while getSensors stays
 * empty. The readings helper turns sensors into "id=temperature/humidity" strings and is shared by
 * the other provider tests.
 */
package com.solvivan.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IPWEMeasurementProviderTest {

	/**
	 * The rows test the parser with an empty name, an empty ID, a decimal humidity, and a row
	 * holding nothing but an ID, which yields no sensor.
	 */
	private static final String PAGE = """
			<html><body><form action="ipwe.cgi"><table>
			<tr><th>Typ</th><th>ID</th><th>Name</th><th>Temperatur</th><th>Feuchte</th></tr>
			<tr><td>T/F</td><td>1</td><td>Keller</td><td>12.5 °C</td><td>71 %</td></tr>
			<tr><td>T</td><td></td><td>Garage</td><td>-3.5 °C</td><td></td></tr>
			<tr><td>T/F</td><td>3</td><td></td><td>19.4 °C</td><td>45.7 %</td></tr>
			<tr><td></td><td>4</td><td></td><td></td><td></td></tr>
			</table></form></body></html>
			""";
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void start() throws IOException {
		TestSupport.init();
		// The expected header is built once; any request whose Authorization header differs from
		// it gets the challenge below.
		String auth = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ipwe.cgi", ex -> {
			// ISO-8859-1 keeps the degree sign as one byte, and the length sent in the header is
			// the byte count of this array.
			byte[] page = PAGE.getBytes(StandardCharsets.ISO_8859_1);
			boolean ok = auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
			ex.getResponseHeaders().add(ok ? "Content-Type" : "WWW-Authenticate", ok ? "text/html" : "Basic realm=\"IPWE\"");
			// A length of -1 sends the 401 reply with no body.
			ex.sendResponseHeaders(ok ? 200 : 401, ok ? page.length : -1);
			if (ok) ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		// The address carries no scheme, and the tests pass it to the provider as it is.
		url = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static List<String> readings(List<TemperatureMeasurement> sensors) {
		return sensors.stream().map(s -> s.getSensorID() + "=" + s.getTemperature() + "/" + s.getHumidity()).toList();
	}

	/** As the tick calls it: URL, login and encoded password from the settings. */
	@Test
	void readsSensorTableWithLogin() throws Exception {
		Settings.put("ipwe1.url", url);
		Settings.putBoolean("ipwe1.authenable", true);
		Settings.put("ipwe1.username", "admin");
		// The password is stored encoded with Utils.encodePW, as the settings hold it.
		Settings.put("ipwe1.password", Utils.encodePW("secret"));
		IPWEMeasurementProvider provider = new IPWEMeasurementProvider();
		provider.updateTemperatures();
		// The bracketed numbers do not come from the ID column: Garage has an empty ID yet gets
		// [1], and the row with ID 3 gets [2]. The unnamed row is given a default name, and 45.7 %
		// reads as 45.
		assertEquals(List.of("Keller [1]=12.5/71", "Garage [1]=-3.5/0", "Unbenannter Sensor [2]=19.4/45"),
				readings(provider.getSensors()));
	}

	/** As the panel's test button calls it: a refused login and a missing page both fail. */
	@Test
	void failsOnRefusedLoginAndOtherStatus() {
		IPWEMeasurementProvider provider = new IPWEMeasurementProvider();
		assertTrue(assertThrows(IOException.class, () -> provider.updateTemperatures(url, "admin", "wrong"))
				.getMessage().contains("401"));
		assertTrue(assertThrows(IOException.class, () -> provider.updateTemperatures(url, null, null))
				.getMessage().contains("401"));
		// Appending "/cgi" gives a path with no handler, for which HttpServer answers 404.
		assertTrue(assertThrows(IOException.class, () -> provider.updateTemperatures(url + "/cgi", "admin", "secret"))
				.getMessage().contains("404"));
		assertTrue(provider.getSensors().isEmpty());
	}
}
