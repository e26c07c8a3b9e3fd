/*
 * Fetches the current weather for a configured city ID as an XML feed over HTTP and turns it into
 * one temperature measurement. The no-argument updateTemperatures reads the city ID from Settings
 * and hands it to the String overload. That overload performs the GET and passes the response
 * stream to the private parser, which builds an AdvancedTemperatureMeasurement and hands it to the
 * inherited update. The enabled flag and the city ID are read from Settings on every call, so
 * changes there take effect on the next update.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

class YahooMeasurementProvider extends AbstractMeasurementProvider
{
    private static final Log log = LogFactory.getLog(YahooMeasurementProvider.class);

    @Override
    public boolean isEnabled()
    {
        // Defaults to disabled when the yahoo.enabled key has never been stored.
        return Settings.getBoolean("yahoo.enabled", false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Persists the flag under the same key isEnabled reads, so its next call sees the change.
        Settings.putBoolean("yahoo.enabled", enabled);
    }
    
    @Override
    protected long getInterval(TimeUnit unit)
    {
        // Ten minutes expressed in the caller's unit, e.g. 600 for TimeUnit.SECONDS or 600000 for
        // TimeUnit.MILLISECONDS.
        return unit.convert(10, TimeUnit.MINUTES);
    }

    @Override
    public void updateTemperatures() throws Exception
    {
        // There is no default: without a stored city ID nothing is fetched, a warning is logged
        // and update is not called.
        String cityID = Settings.get("yahoo.cityid", null);
        if(cityID == null)
        {
            log.warn("Yahoo#updateTemperatures() cityid not set");
            return;
        }
        updateTemperatures(cityID);
    }
    
    /**
     * Expects channel and item elements plus the yweather condition, forecast and wind elements;
     * if any of them is absent, the code dereferences null and throws NullPointerException rather
     * than returning a partial result.
     */
    private List<TemperatureMeasurement> updateTemperatures(InputStream input) throws Exception
    {
        List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();
        SAXBuilder builder = new SAXBuilder();
        // the feed needs no external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(input);
        Element root = doc.getRootElement();
        Element channel = root.getChild("channel");
        Element item = channel.getChild("item");
        Element condition = item.getChild("condition", item.getNamespace("yweather"));
        // getChild returns only the first matching element, so the annotation describes the first
        // forecast listed.
        Element forecast = item.getChild("forecast", item.getNamespace("yweather"));
        Element wind = channel.getChild("wind", channel.getNamespace("yweather"));
        
        // The condition code selects a localized description; a non-numeric code attribute throws
        // NumberFormatException.
        int code = Integer.parseInt(condition.getAttributeValue("code"));
        String weatherState = getWeatherFromCode(code);

        // The measurement is named after the channel description and carries the current
        // temperature from the condition element's temp attribute.
        AdvancedTemperatureMeasurement sensor = new AdvancedTemperatureMeasurement(channel.getChildText("description"), Double.parseDouble(condition.getAttributeValue("temp")));
        // The yahoo.weather message receives three arguments in order: condition text, wind speed
        // and direction label. The speed is parsed as a double and truncated, so "12.9" becomes
        // "12".
        sensor.setAdvancedString(String.format(Messages.getString("yahoo.weather"),
                                               weatherState,
                                               String.valueOf(Double.valueOf(wind.getAttributeValue("speed")).intValue()),
                                               getWindDir(wind.getAttributeValue("direction"))));
        // The yahoo.forecast message gets the forecast condition text followed by the low and high
        // attributes, passed on as raw strings without parsing.
        sensor.setAdvancedAnnotation(String.format(Messages.getString("yahoo.forecast"),
                                                   getWeatherFromCode(Integer.parseInt(forecast.getAttributeValue("code"))),
                                                   forecast.getAttributeValue("low"),
                                                   forecast.getAttributeValue("high")));
        sensors.add(sensor);
        // The inherited update receives the one-element list before the same list is returned to
        // the caller.
        update(sensors);
        return sensors;
    }
    
    /**
     * Maps a bearing in whole degrees to a localized eight-point label; each lower bound is
     * exclusive, so 340 gives NW and 341 gives N. Example: 300 fails the test against 340, passes
     * the test against 290 and yields NW. A decimal string such as "22.5" throws
     * NumberFormatException.
     */
    private Object getWindDir(String direction)
    {
        int dir = Integer.parseInt(direction);
        if(dir > 340)
        {
            return Messages.getString("yahoo.wind.N");
        }
        else if(dir > 290)
        {
            return Messages.getString("yahoo.wind.NW");
        }
        else if(dir > 250)
        {
            return Messages.getString("yahoo.wind.W");
        }
        else if(dir > 210)
        {
            return Messages.getString("yahoo.wind.SW");
        }
        else if(dir > 150)
        {
            return Messages.getString("yahoo.wind.S");
        }
        else if(dir > 110)
        {
            return Messages.getString("yahoo.wind.SE");
        }
        else if(dir > 70)
        {
            return Messages.getString("yahoo.wind.E");
        }
        else if(dir > 30)
        {
            return Messages.getString("yahoo.wind.NE");
        }
        // Covers the lower end of north: bearings up to 30, including negatives, land here, while
        // bearings above 340 were caught first.
        return Messages.getString("yahoo.wind.N");
    }

    /**
     * Codes 0 to 47 each select the message key yahoo.<code>. Any other value, e.g. 48 or -1,
     * yields an empty string, so the formatted text has a blank where the condition would be.
     */
    private String getWeatherFromCode(int code)
    {
        if(0 == code) return Messages.getString("yahoo.0");
        if(1 == code) return Messages.getString("yahoo.1");
        if(2 == code) return Messages.getString("yahoo.2");
        if(3 == code) return Messages.getString("yahoo.3");
        if(4 == code) return Messages.getString("yahoo.4");
        if(5 == code) return Messages.getString("yahoo.5");
        if(6 == code) return Messages.getString("yahoo.6");
        if(7 == code) return Messages.getString("yahoo.7");
        if(8 == code) return Messages.getString("yahoo.8");
        if(9 == code) return Messages.getString("yahoo.9");
        if(10 == code) return Messages.getString("yahoo.10");
        if(11 == code) return Messages.getString("yahoo.11");
        if(12 == code) return Messages.getString("yahoo.12");
        if(13 == code) return Messages.getString("yahoo.13");
        if(14 == code) return Messages.getString("yahoo.14");
        if(15 == code) return Messages.getString("yahoo.15");
        if(16 == code) return Messages.getString("yahoo.16");
        if(17 == code) return Messages.getString("yahoo.17");
        if(18 == code) return Messages.getString("yahoo.18");
        if(19 == code) return Messages.getString("yahoo.19");
        if(20 == code) return Messages.getString("yahoo.20");
        if(21 == code) return Messages.getString("yahoo.21");
        if(22 == code) return Messages.getString("yahoo.22");
        if(23 == code) return Messages.getString("yahoo.23");
        if(24 == code) return Messages.getString("yahoo.24");
        if(25 == code) return Messages.getString("yahoo.25");
        if(26 == code) return Messages.getString("yahoo.26");
        if(27 == code) return Messages.getString("yahoo.27");
        if(28 == code) return Messages.getString("yahoo.28");
        if(29 == code) return Messages.getString("yahoo.29");
        if(30 == code) return Messages.getString("yahoo.30");
        if(31 == code) return Messages.getString("yahoo.31");
        if(32 == code) return Messages.getString("yahoo.32");
        if(33 == code) return Messages.getString("yahoo.33");
        if(34 == code) return Messages.getString("yahoo.34");
        if(35 == code) return Messages.getString("yahoo.35");
        if(36 == code) return Messages.getString("yahoo.36");
        if(37 == code) return Messages.getString("yahoo.37");
        if(38 == code) return Messages.getString("yahoo.38");
        if(39 == code) return Messages.getString("yahoo.39");
        if(40 == code) return Messages.getString("yahoo.40");
        if(41 == code) return Messages.getString("yahoo.41");
        if(42 == code) return Messages.getString("yahoo.42");
        if(43 == code) return Messages.getString("yahoo.43");
        if(44 == code) return Messages.getString("yahoo.44");
        if(45 == code) return Messages.getString("yahoo.45");
        if(46 == code) return Messages.getString("yahoo.46");
        if(47 == code) return Messages.getString("yahoo.47");
        return "";
    }
    
    /**
     * Can also be called directly with a city ID; it fetches, parses and returns the measurements
     * built. A status other than 200 throws IOException before the body is read. Parse errors
     * propagate only after the entity is consumed and the client is shut down.
     */
    public List<TemperatureMeasurement> updateTemperatures(String cityID) throws Exception
    {
        log.debug("DWD#updateTemperatures("+cityID+")");
        // The city ID is appended to the query exactly as given, alongside the unit parameter u=c.
        String uri = "http://weather.yahooapis.com/forecastrss?w="+cityID+"&u=c";
        // A new client is created on each call and its connection manager is shut down in the
        // outer finally, so no connection is reused between updates.
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            HttpGet httpget = new HttpGet(uri);
            log.debug("Execute: "+httpget.getRequestLine());
            HttpResponse response = client.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            if(status != HttpStatus.SC_OK)
                throw new IOException("Server returned: "+ response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            try
            {
                return updateTemperatures(entity.getContent());
            }
            finally
            {
                // Consumes whatever the parser left of the body, even after a parse failure,
                // before the connection manager is shut down.
                EntityUtils.consume(entity);    
            }
        }
        finally
        {
            // Closes the connection, also after a refused status.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent)
    {
        // Each call builds a fresh panel bound to this provider instance.
        return new YahooConfigPanel(configParent, this);
    }

    @Override
    public String getProviderName()
    {
        return Messages.getString("yahoo.provider-name");
    }
}
