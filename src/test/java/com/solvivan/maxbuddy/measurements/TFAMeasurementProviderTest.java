/*
 * Writes a channel file in the format TFAMeasurementProvider reads and names it in Settings under
 * "tfa.file". It then checks that updateTemperatures reads the file again only when its
 * last-modified time changes.
 */
package com.solvivan.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TFAMeasurementProviderTest {

	/**
	 * Channel 2 holds only dashes and yields no sensor, while channel 3 has no humidity section
	 * and reads with humidity 0.
	 */
	private static final String FILE = """
			[temperature_channel_1]
			deg_C="21.5"
			[humidity_channel_1]
			percent="45.7"
			[temperature_channel_2]
			deg_C="---"
			[humidity_channel_2]
			percent="---"
			[temperature_channel_3]
			deg_C="-4.2"
			""";

	/** As the tick calls it: the file from the settings, read again only once it was modified. */
	@Test
	void readsChannelsOfModifiedFile(@TempDir Path dir) throws Exception {
		TestSupport.init();
		File file = dir.resolve("klimalogg.dat").toFile();
		Files.writeString(file.toPath(), FILE);
		file.setLastModified(1_700_000_000_000L);
		Settings.put("tfa.file", file.getPath());
		TFAMeasurementProvider provider = new TFAMeasurementProvider();
		provider.updateTemperatures();
		List<TemperatureMeasurement> first = provider.getSensors();
		assertEquals(List.of("TFA_1=21.5/45", "TFA_3=-4.2/0"), IPWEMeasurementProviderTest.readings(first));

		// The content changes but the old time is set back, so the provider must keep the very
		// same list object.
		Files.writeString(file.toPath(), FILE.replace("21.5", "22.0"));
		file.setLastModified(1_700_000_000_000L);
		provider.updateTemperatures();
		assertSame(first, provider.getSensors());

		// A time sixty seconds later counts as modified, so the new 22.0 appears.
		file.setLastModified(1_700_000_060_000L);
		provider.updateTemperatures();
		assertEquals(List.of("TFA_1=22.0/45", "TFA_3=-4.2/0"), IPWEMeasurementProviderTest.readings(provider.getSensors()));
	}
}
