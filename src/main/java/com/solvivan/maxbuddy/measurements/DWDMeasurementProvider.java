/*
 * Fetches the newest observation table from the German weather service FTP server and turns each
 * station row into an AdvancedTemperatureMeasurement. The sensor ID is the station name, the
 * temperature is the reading, the advanced string holds the weather description plus wind, and the
 * annotation holds the table's timestamp. The inherited tick() calls updateTemperatures() when
 * "dwd.enabled" is set and at least ten minutes have passed since the last run. That call reads
 * the credentials, downloads the file and parses it with updateTemperatures(InputStream), which
 * sorts the rows and stores them via update().
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWDMeasurementProvider extends AbstractMeasurementProvider {

	private static final Log log = LogFactory
	        .getLog(DWDMeasurementProvider.class);

	@Override
	public boolean isEnabled() {
		return Settings.getBoolean("dwd.enabled", false);
	}

	@Override
	public void setEnabled(boolean enable) {
		Settings.putBoolean("dwd.enabled", enable);
	}

	@Override
	protected long getInterval(TimeUnit unit) {
		// Ten minutes converted into the caller's unit, e.g. 600000 for MILLISECONDS, which tick()
		// compares with the time since the last update.
		return unit.convert(10, TimeUnit.MINUTES);
	}

	@Override
	public void updateTemperatures() throws Exception {
		final String username = Settings.get("dwd.username", null);
		final String password = Utils.decodePW(Settings.get("dwd.password",
		        null));
		// Without credentials nothing is fetched and the previously stored sensors stay in place.
		if (username == null || password == null) {
			log.warn("DWD#updateTemperatures() Username or password not set");
			return;
		}
		updateTemperatures(username, password);
	}

	/**
	 * Parses the observation table read from the given stream and updates the sensors.
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public List<TemperatureMeasurement> updateTemperatures(InputStream is)
	        throws Exception {
		List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();
		// The table is read as ISO-8859-1 so that umlauts in station names and descriptions decode
		// as single characters.
		LineIterator iterator = IOUtils.lineIterator(is, "ISO-8859-1");
		String timestamp = "Unbekannt";
		boolean extendedLog = false;
		boolean validDataReached = false;
		for (String line; iterator.hasNext();) {
			line = iterator.next().trim();
			if (line.isEmpty()) {
				// ignore
				continue;
			}
			if (line.contains("Wetterbeobachtungen von")) {
				int p = line.indexOf(',');
				// Keeps the text after the first comma. With no comma, indexOf gives -1 and
				// substring(0) keeps the whole line.
				timestamp = line.substring(p + 1).trim();
				continue;
			}
			StringTokenizer tok = new StringTokenizer(line);
			// Only lines with at least ten whitespace-separated tokens count as header or data
			// rows; shorter lines are skipped or end the table.
			if (tok.countTokens() >= 10) {
				if (line.startsWith("Station")) {
					// A 14-column header switches to the extended layout, which has four extra
					// columns before the wind direction.
					extendedLog = tok.countTokens() == 14;
					log.debug("Extended log: " + line);
					continue;
				}
				try {
					String name = tok.nextToken();
					String name2 = tok.nextToken();
					try {
						// For a one-word name such as "Hamburg 14 X 5.2", the integer "14" is left
						// out of the name and the next token is skipped, so the temperature is
						// 5.2. For a two-word name, name2 joins the name and two tokens are
						// skipped before the temperature.
						Integer.parseInt(name2);
					}
					catch (NumberFormatException ex) {
						// name 2 actually was part of the station name
						name += " " + name2;
						// in this case another token is superfluous
						tok.nextToken();
					}
					tok.nextToken();
					String temp = tok.nextToken();
					try {
						Double.parseDouble(temp);
						// parser might fail
					}
					catch (NumberFormatException ex) {
						// no number
						log.debug("DWD#updateTemperatures() skip " + line);
						// Rows whose temperature is not a number are dropped without marking the
						// data section as reached.
						continue;
					}

					tok.nextToken();
					if (extendedLog) {
						tok.nextToken();
						tok.nextToken();
						tok.nextToken();
						tok.nextToken();
					}
					String windDir = tok.nextToken();
					// translate to german
					if ("S".equalsIgnoreCase(windDir)) {
						windDir = "Süd";
					}
					else if ("SO".equalsIgnoreCase(windDir)) {
						windDir = "Süd-Ost";
					}
					else if ("SW".equalsIgnoreCase(windDir)) {
						windDir = "Süd-West";
					}
					else if ("N".equalsIgnoreCase(windDir)) {
						windDir = "Nord";
					}
					else if ("NO".equalsIgnoreCase(windDir)) {
						windDir = "Nord-Ost";
					}
					else if ("NW".equalsIgnoreCase(windDir)) {
						windDir = "Nord-West";
					}
					else if ("O".equalsIgnoreCase(windDir)) {
						windDir = "Ost";
					}
					else if ("W".equalsIgnoreCase(windDir)) {
						windDir = "West";
					}
					String windSpeed = tok.nextToken();
					tok.nextToken();

					String desc = "";
					while (tok.hasMoreElements()) {
						desc += tok.nextToken() + " ";
					}
					// pretty up a bit
					desc = desc.replace("---", " - ");
					desc = desc.replace("-   -", "");

					AdvancedTemperatureMeasurement sensor = new AdvancedTemperatureMeasurement(
					        "DWD: " + name, Double.valueOf(temp).intValue());
					sensor.setAdvancedString(desc + windSpeed + " km/h "
					        + windDir);
					sensor.setAdvancedAnnotation("Stand: " + timestamp);
					sensors.add(sensor);
					validDataReached = true;
				}
				catch (Exception ex) {
					log.error("DWD parser errror: " + line);
					// Any other failure, such as running out of tokens on a short row, aborts the
					// whole parse, so update() is not called.
					throw ex;
				}
			}
			else if (validDataReached) {
				// break out on the first invalid line if we reached the data
				// rows
				log.debug("End of data: " + line);
				// Once at least one row has been parsed, the first short line is taken as the end
				// of the table.
				break;
			}
			else {
				log.debug("DWD#updateTemperatures() skip " + line);
			}
		}
		log.debug("DWD#updateTemperatures() " + sensors.size()
		        + " probes retrieved");
		Collections.sort(sensors);
		update(sensors);
		return sensors;
	}

	/**
	 * Downloads the current conditions from German weather service.
	 * 
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	List<TemperatureMeasurement> updateTemperatures(String username,
	        String password) throws Exception {
		log.debug("DWD#updateTemperatures(" + username + ", ****)");
		final FTPClient ftp = new FTPClient();
		log.debug("DWD#updateTemperatures() ftp connect");
		ftp.connect("ftp-outgoing2.dwd.de", 21);
		try {
			log.debug("DWD#updateTemperatures() ftp login");
			ftp.login(username, password);
			String wd = "/gds/gds/specials/observations/tables/germany/";
			log.debug("DWD#updateTemperatures() ftp chwd " + wd);
			ftp.changeDirectory(wd);
			log.debug("DWD#updateTemperatures() ftp pwd "
			        + ftp.currentDirectory());
			ftp.setPassive(true);
			log.debug("DWD#updateTemperatures() ftp list");
			LinkedList<FTPFile> files = new LinkedList<FTPFile>(
			        Arrays.asList(ftp.list()));
			// Orders the files by modification date, newest first, so getFirst() picks the latest
			// table.
			Collections.sort(files, new Comparator<FTPFile>() {
				@Override
				public int compare(FTPFile o1, FTPFile o2) {
					// latest data on top
					return o2.getModifiedDate().compareTo(o1.getModifiedDate());
				}
			});
			log.debug("DWD#updateTemperatures() ftp " + files.size() + " files");
			if (files.isEmpty()) {
				// An empty listing returns null and leaves the stored sensors unchanged.
				return null;
			}
			FTPFile file = files.getFirst();
			String filename = file.getName();
			File temp = File.createTempFile("dwd~", ".temp");
			temp.deleteOnExit();
			log.debug("DWD#updateTemperatures() ftp retr " + filename);
			ftp.download(filename, temp);

			log.debug("DWD#updateTemperatures() parse data...");
			// FIXME Pruefen ob es neue daten sind ueber header check?
			FileInputStream fis = null;
			// The stream is closed and the temporary file deleted whether parsing succeeds or
			// throws.
			try {
				return updateTemperatures(fis = FileUtils.openInputStream(temp));
			}
			finally {
				IOUtils.closeQuietly(fis);
				temp.delete();
			}
		}
		finally {
			// Disconnecting runs on its own thread so the caller does not wait for the FTP quit;
			// any error there is ignored.
			new Thread(new Runnable() {
				@Override
				public void run() {
					log.debug("DWD#updateTemperatures() ftp quit");
					try {
						ftp.disconnect(true);
					}
					catch (Exception e) {
					}
				}
			}).start();
		}
	}

	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
		return new DWDConfigPanel(configParent, this);
	}

	@Override
	public String getProviderName() {
		return "Deutscher Wetterdienst";
	}
}
