/*
 * Serves a weather RSS feed at /forecastrss from the platform HttpServer on port 80, and reads it
 * with YahooMeasurementProvider for a city id. The sensor is named from the feed description and
 * takes its temperature from the condition. Its advanced text and annotation are German renderings
 * of the condition, the wind and the first forecast. An id the server does not know gets 404,
 * which must raise an IOException and leave no sensors.
 */
package com.solvivan.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class YahooMeasurementProviderTest {

	private static final String FEED = """
			<?xml version="1.0" encoding="UTF-8"?>
			<rss version="2.0" xmlns:yweather="http://xml.weather.yahoo.com/ns/rss/1.0">
			<channel>
			<title>Yahoo! Weather - Berlin, DE</title>
			<description>Yahoo! Weather for Berlin, DE</description>
			<yweather:wind chill="5" direction="300" speed="11.27"/>
			<item>
			<yweather:condition text="Cloudy" code="26" temp="7"/>
			<yweather:forecast day="Mon" low="3" high="9" text="Mostly Cloudy" code="28"/>
			<yweather:forecast day="Tue" low="1" high="6" text="Rain" code="12"/>
			</item>
			</channel>
			</rss>
			""";
	private static HttpServer server;

	/** The code names weather.yahooapis.com on port 80; the test hosts file maps it here. */
	@BeforeAll
	static void start() throws IOException {
		TestSupport.init();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/forecastrss", ex -> {
			byte[] feed = FEED.getBytes(StandardCharsets.UTF_8);
			// Only the exact query for id 638242 with u=c is answered; any other id, such as "1"
			// below, gets 404.
			boolean known = "w=638242&u=c".equals(ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(known ? 200 : 404, known ? feed.length : -1);
			if (known) ex.getResponseBody().write(feed);
			ex.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** As the panel's test button calls it, with a city id. */
	@Test
	void readsFeedOfCity() throws Exception {
		List<TemperatureMeasurement> sensors = new YahooMeasurementProvider().updateTemperatures("638242");
		AdvancedTemperatureMeasurement sensor = (AdvancedTemperatureMeasurement) sensors.get(0);
		assertEquals(List.of("Yahoo! Weather for Berlin, DE=7.0/0"), IPWEMeasurementProviderTest.readings(sensors));
		// The wind speed 11.27 is shown as 11 and the direction 300 as NW, while "Cloudy" is shown
		// as "Bewölkt".
		assertEquals("Bewölkt, Wind 11 km/h aus NW", sensor.getAdvancedString());
		// Only the first forecast, with low 3 and high 9, is used; the second one does not appear.
		assertEquals("Vorhersage: Überwiegend bewölkt, 3 bis 9°C", sensor.getAdvancedAnnotation());
	}

	@Test
	void failsOnOtherStatus() {
		YahooMeasurementProvider provider = new YahooMeasurementProvider();
		assertTrue(assertThrows(IOException.class, () -> provider.updateTemperatures("1"))
				.getMessage().contains("404"));
		assertTrue(provider.getSensors().isEmpty());
	}
}
