/*
 * Polls a web thermometer over HTTP every "wut.interval" minutes. The stored host is turned into a
 * URL ending in "/Single" and fetched with a GET request. Any status other than 200 raises an
 * IOException. The semicolon-separated reply yields one measurement named by its second field,
 * which is passed to update().
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Provide measurements of the W&T WebThermometer
 */
class WUTMeasurementProvider extends AbstractMeasurementProvider {

	private static final Log log = LogFactory.getLog(WUTMeasurementProvider.class);
	
	@Override
	public boolean isEnabled() {
		return Settings.getBoolean("wut.enabled", false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		Settings.putBoolean("wut.enabled", enabled);
	}

	@Override
	protected long getInterval(TimeUnit unit) {
		// The stored value is a number of minutes. The default is 5, the first entry the panel
		// offers.
		return unit.convert(Settings.getInt("wut.interval", 5), TimeUnit.MINUTES); 
	}
	
	@Override
	public void updateTemperatures() throws Exception {
		String host = Settings.get("wut.host", "ERR");
		updateTemperatures(host);
	}

	public void updateTemperatures(String host) throws Exception {
		log.debug("updateTemperatures("+host+")");
		// we always want a Single value 
		String cleanURL = host;
		if(!cleanURL.startsWith("http://")){
			cleanURL = "http://"+cleanURL;
		}
		if(!cleanURL.endsWith("/Single")){
			cleanURL += "/Single";
		}
		// build URL object and request a Single value
		URL parsedURL = new URL(cleanURL);
		log.debug("cleaned: "+parsedURL);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(parsedURL.toURI());

			log.debug("Execute: " + httpget.getRequestLine());
			HttpResponse response = client.execute(httpget);
			
			// only handle 200s
			int status = response.getStatusLine().getStatusCode();
			// The IOException propagates to the caller, such as the panel test, which reports it.
			if (status != HttpStatus.SC_OK) {
				throw new IOException("Server returned: " + response.getStatusLine().toString());
			}

			HttpEntity entity = response.getEntity();
			updateTemperatures(entity.getContent());
			// Consumed only after parsing succeeds.
			EntityUtils.consume(entity);
		} finally {
			// Closes the connection, also when the status or the reply was refused.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Tokens are split on ';'. For the sample reply the first token is the quoted empty field,
	 * "REG01" becomes the sensor ID, and "  21,6°C" loses its degree sign and C. The comma then
	 * turns into a dot, giving "  21.6", which Double.parseDouble trims and reads as 21.6. Only
	 * one measurement is produced per call.
	 */
	private void updateTemperatures(InputStream stream) throws Exception {
		List<TemperatureMeasurement> temperatures = new LinkedList<TemperatureMeasurement>();
		
		String content = IOUtils.toString(stream, "ISO-8859-1");
		log.debug("Returned string: "+content);
		// example: "";REG01;  21,6°C; 59.60;57,65;-1,07;2,20;0,924;L;Y;00;1 00:00"
		StringTokenizer strTok = new StringTokenizer(content, ";");
			
		strTok.nextToken(); // bogus
		
		// get sensor name
		String name = strTok.nextToken();
		
		// temperature
		String temp = strTok.nextToken();
		temp = temp.replace("\u00b0", "");
		temp = temp.replace("C", "");
		temp = temp.replace(",", ".");
		
		// add
		temperatures.add(new TemperatureMeasurement(name, Double.parseDouble(temp)));
		
		log.debug("updateTemperatures() = "+temperatures.size());
		// inform listeners
		update(temperatures);
	}

	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
		return new WUTConfigPanel(configParent, this);
	}

	@Override
	public String getProviderName() {
		return "W&T WebThermograph";
	}
}
