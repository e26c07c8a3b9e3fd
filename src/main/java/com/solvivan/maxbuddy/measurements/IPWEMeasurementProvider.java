/*
 * Fetches a sensor status page over HTTP, parses its HTML table with Jsoup and passes the
 * temperature and humidity readings to the base class through update(). The no-argument
 * updateTemperatures() takes the host and credentials from the "ipwe1." settings. The
 * three-argument form, which the config panel's test also calls, normalises the URL, sends Basic
 * credentials up front when both are given, and streams the response body into the InputStream
 * overload. The polling interval is also read from settings, in minutes.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IPWEMeasurementProvider extends AbstractMeasurementProvider
{
	private static final Log log = LogFactory.getLog(IPWEMeasurementProvider.class);

	@Override
	public boolean isEnabled()
	{
		return Settings.getBoolean("ipwe1.enabled", false);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		Settings.putBoolean("ipwe1.enabled", enabled);
	}

	@Override
	protected long getInterval(TimeUnit unit)
	{
		// The setting is in minutes; for example, a stored 5 requested in SECONDS returns 300.
		return unit.convert(Settings.getInt("ipwe1.interval", 5), TimeUnit.MINUTES);
	}

	@Override
	public void updateTemperatures() throws Exception
	{
		String url = Settings.get("ipwe1.url", "ERR");
		if(Settings.getBoolean("ipwe1.authenable", false))
			updateTemperatures(url, Settings.get("ipwe1.username", null), Utils.decodePW(Settings.get("ipwe1.password", null)));
		else
			updateTemperatures(url, null, null);
	}

	void updateTemperatures(String sURL, String username, String password) throws Exception
	{
		log.debug("updateTemperatures("+sURL+")");
		
		String cleanURL = sURL.toLowerCase();
		if(!cleanURL.startsWith("http://"))
			cleanURL = "http://" + cleanURL;
		if(!cleanURL.endsWith("/ipwe.cgi"))
			cleanURL += "/ipwe.cgi";
		
		URL parsedURL = new URL(cleanURL);
		log.debug("cleaned: "+parsedURL);
		
		// getPort() returns -1 when the URL has no explicit port. The same value is passed on to
		// HttpHost and to the AuthScope built below.
		HttpHost targetHost = new HttpHost(parsedURL.getHost(), parsedURL.getPort(), parsedURL.getProtocol());
		DefaultHttpClient client = new DefaultHttpClient();
		BasicHttpContext localcontext= new BasicHttpContext();
		
		// Authentication is set up only when both username and password are non-null; if either is
		// null, the request carries no credentials.
		if((username != null) && (password != null))
		{
			log.debug("Using credentials: "+username+", ***");
			client.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(username, password));		
			
			// Registering a BasicScheme for the host in the auth cache makes the client send the
			// Authorization header on the first request instead of waiting for a 401 challenge.
			AuthCache authCache = new BasicAuthCache();
			BasicScheme basicAuth = new BasicScheme();
			authCache.put(targetHost, basicAuth);
			localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);
		}
	
		HttpGet httpget = new HttpGet(parsedURL.toURI());
	
		log.debug("Execute: " +httpget.getRequestLine());
		try
		{
			HttpResponse response = client.execute(targetHost, httpget, localcontext);
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 becomes an IOException carrying the status line, which the
			// config panel's test shows to the user.
			if(status != HttpStatus.SC_OK)
				throw new IOException("Server returned: "+response.getStatusLine().toString());
			
			HttpEntity entity = response.getEntity();
			updateTemperatures(entity.getContent());
			// Consuming the entity releases whatever content the parser left unread.
			EntityUtils.consume(entity);
		}
		finally
		{
			// Each call creates and shuts down its own client, so no connection is kept between
			// polls.
			client.getConnectionManager().shutdown();
		}
	}
	
	public void updateTemperatures(InputStream stream) throws Exception
	{
		List<TemperatureMeasurement> temperatures = new LinkedList<TemperatureMeasurement>();
		// The body is always decoded as ISO-8859-1, whatever charset the response declares.
		String content = IOUtils.toString(stream, "ISO-8859-1"); 
		Document doc = Jsoup.parse(content);

		Element body = doc.body();
		List<Element> elems = body.getElementsByTag("form");
		// The page must contain at least one form with a table; otherwise get(0) throws
		// IndexOutOfBoundsException, which reaches the caller.
		Element formElement = elems.get(0);

		Element tableElement = formElement.getElementsByTag("table").get(0);
		Elements rows = tableElement.getElementsByTag("tr");
		// The first row is dropped as a header. Row indices used in the IDs below therefore count
		// from 0 at the first data row.
		rows.remove(0);
		
		for(Element row : rows)
		{
			Elements data = row.getElementsByTag("td");
			
			// Cells 1 to 4 hold ID, name, temperature and humidity, and cell 0 is ignored. A row
			// with fewer than five td cells throws and aborts the whole update.
			String sensorID = data.get(1).text();
			String sensorName = data.get(2).text();
			String sensorTemperature = data.get(3).text();
			// Strips the unit, so "21.5 °C" becomes "21.5".
			sensorTemperature = sensorTemperature.replace('°', ' ').replace('C', ' ').trim();
			String sensorHumidity = data.get(4).text();
			// Strips the percent sign. The value is later parsed as a double and truncated, so
			// "45.7 %" gives 45.
			sensorHumidity = sensorHumidity.replace('%', ' ').trim();
			log.debug("Found sensor: "+sensorName + " ["+sensorID+"]");
			
			// With a name and an ID the result is "Kitchen [3]". A name without an ID gets the row
			// index in brackets instead. A row with no name but with both values gets a
			// placeholder label plus the index. Any other row is skipped.
			String exportID = null;
			if(sensorName.length() > 0)
			{
				exportID = sensorName;
				if(sensorID.length() > 0)
					exportID = exportID + " ["+sensorID+"]";
				else
					exportID = exportID + " ["+rows.indexOf(row)  +"]";
			}
			else if((sensorTemperature.length() > 0) && (sensorHumidity.length() > 0))
				exportID = "Unbenannter Sensor ["+rows.indexOf(row)  +"]"; 

			log.debug("Sensor export ID: "+exportID+"/ T:"+sensorTemperature+" / H:"+sensorHumidity);
			
			if(exportID != null)
			{
				double temperature = 0;
				int humidity = 0;
				
				// A value that cannot be parsed is logged and stays 0, so the sensor is still
				// reported with 0 for that reading.
				try
				{
					temperature = Double.valueOf(sensorTemperature).doubleValue();
				}
				catch(NumberFormatException ex)
				{
					log.error("Error parsing sensor temperature ["+sensorTemperature+"]", ex);
				}
				try
				{
					humidity = Double.valueOf(sensorHumidity).intValue();
				}
				catch(NumberFormatException ex)
				{
					log.error("Error parsing sensor humidity ["+sensorHumidity+"]", ex);
				}
				temperatures.add(new TemperatureMeasurement(exportID, temperature, humidity));
			}
		}
		
		log.debug("updateTemperatures() = "+temperatures.size());
		// The full list, which may be empty, is handed to the base class in one call.
		update(temperatures);
	}
		
	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent)
	{
		return new IPWEConfigPanel(configParent, this);
	}

	@Override
	public String getProviderName()
	{
		return "ELV IPWE1";
	}
}
