/*
 * Reads a sensor log text file whose path comes from the "tfa.file" setting, polling it once a
 * minute. Each poll compares the file's modification time with the last one seen and parses only
 * when it differs. Parsing turns temperature channel sections into measurements, attaches humidity
 * sections to the measurement with the same ID, and hands the list to update(). The settings
 * panel's test can also call the File overload directly.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TFAMeasurementProvider extends AbstractMeasurementProvider {
	
	private static final Log log = LogFactory.getLog(TFAMeasurementProvider.class);
	/**
	 * Modification time of the last file parsed; it starts at 0, which is also what
	 * File.lastModified() returns for a missing file, so a missing file is never read.
	 */
	private long _lastTimestamp;

	public TFAMeasurementProvider() {
		_lastTimestamp = 0;
	}
	
	public boolean isEnabled() {
		return Settings.getBoolean("tfa.enabled", false);
	}

	public void setEnabled(boolean enabled) {
		Settings.putBoolean("tfa.enabled", enabled);
	}

	@Override
	protected long getInterval(TimeUnit unit) {
		return unit.convert(1, TimeUnit.MINUTES); // every minute
	}
	
	@Override
	public void updateTemperatures() throws Exception {
		// With no path set the default "NOT_SET" is used; if no such file exists, lastModified()
		// gives 0, equal to the initial value, and the poll returns early.
		File f = new File (Settings.get("tfa.file", "NOT_SET"));
		
		// not modified -> skip
		if(_lastTimestamp == f.lastModified()){
			return;
		}
		
		// The timestamp is stored before parsing, so a file that fails to parse is not read again
		// until it changes.
		_lastTimestamp = f.lastModified();
		updateTemperatures(f);
	}

	@Override
	public String getProviderName() {
		return "TFA KlimaLogg Pro";
	}

	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
		return new TFAConfigPanel(configParent, this);
	}

	/**
	 * Each section header must be followed directly by its value line: "[temperature_channel_1]"
	 * then deg_C="21.5" gives ID "TFA_1" with 21.5. A humidity section only reaches readings
	 * already built from earlier temperature sections, so it must come after its temperature
	 * section. "---" values skip the section, and the method returns false only when the file
	 * cannot be read.
	 */
	public boolean updateTemperatures(File f) {
		log.debug("TFA.updateTemperatures("+f.getAbsolutePath()+")");
		List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();
		try {
			List<String> lines = FileUtils.readLines(f);
			Iterator<String> iterator = lines.iterator();
			while(iterator.hasNext()) {
				String line = iterator.next();
				if(line.startsWith("[temperature_channel_")){
					line = line.replace("[temperature_channel_", "");
					line = line.replace("]", "");
					String temp = iterator.next();
					temp = temp.replace("deg_C=", "");
					temp = temp.replace("\"", "");
					if(temp.equals("---")) {
						// invalid data, skip
						continue;
					}
					TemperatureMeasurement sensor = new TemperatureMeasurement("TFA_"+line, Double.parseDouble(temp));
					sensors.add(sensor);
				} else if(line.startsWith("[humidity_channel_")){
					line = line.replace("[humidity_channel_", "");
					line = line.replace("]", "");
					String humidity = iterator.next();
					humidity = humidity.replace("percent=", "");
					humidity = humidity.replace("\"", "");
					if(humidity.equals("---")) {
						// invalid data, skip
						continue;
					}
					String sensorID = "TFA_"+line;
					for (Iterator<TemperatureMeasurement> iterator2 = sensors.iterator(); iterator2.hasNext();) {
						TemperatureMeasurement tm = iterator2.next();
						if(sensorID.equals(tm.getSensorID())) {
							// The value is parsed as a double and truncated, so "45.7" is stored
							// as 45.
							tm.setHumidity(Double.valueOf(humidity).intValue());
						}
					}
				}	
			}
		} catch (IOException e) {
			// readLines fails before any parsing, so after a read error nothing is broadcast.
			log.error("Error loading file: "+e.getMessage(), e);
			return false;
		}
		// broadcast
		update(sensors);
		return true;
	}
}
