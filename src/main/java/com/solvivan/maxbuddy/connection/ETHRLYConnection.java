/*
 * Reads and switches the board's relays with plain HTTP GET requests: getRelayStates fetches
 * /status and parses it into an ETHRLYRelayState, toggleRelay requests /toggle, and both go
 * through get. The object only keeps address and credentials; get builds a fresh HTTP client for
 * each call and shuts it down afterwards, so no socket stays open between calls.
 */
package com.solvivan.maxbuddy.connection;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

/**
 * Talks HTTP with Basic authentication to the web interface of a two-relay ETH-RLY2 board.
 * GET /status answers lines "relay1=0|1", "relay2=0|1" and "voltage=..."; GET /toggle?relay=n
 * switches relay n to its other state.
 */
public class ETHRLYConnection
{
	private static final Log log = LogFactory.getLog(ETHRLYConnection.class);

	private final String _address;
	private final String _username;
	private final String _password;

	public static class ETHRLYRelayState
	{
		private final boolean _relay1;
		private final boolean _relay2;
		private final double _voltage;

		private ETHRLYRelayState(boolean relay1, boolean relay2, double voltage)
		{
			_relay1 = relay1;
			_relay2 = relay2;
			_voltage = voltage;
		}

		public boolean isRelay1()
		{
			return _relay1;
		}

		public boolean isRelay2()
		{
			return _relay2;
		}

		public double getVoltage()
		{
			return _voltage;
		}
	}

	/** Uses the address, user name and stored (encoded) password from the settings. */
	public ETHRLYConnection() throws Exception
	{
		// The stored password is decoded with Utils.decodePW first; an unset address falls back to
		// the empty string, and an unset user name stays null, which makes get send no
		// credentials.
		this(Settings.get(Settings.EXPORT_ETHRLY_ADDRESS, ""), Settings.get(Settings.EXPORT_ETHRLY_USERNAME, null),
				Utils.decodePW(Settings.get(Settings.EXPORT_ETHRLY_PASSWORD, null)));
	}

	/** The address is "IP[:Port]"; without a port, 80 is used. */
	public ETHRLYConnection(String address, String username, String password)
	{
		_address = address;
		_username = username;
		_password = password;
	}

	public ETHRLYRelayState getRelayStates() throws Exception
	{
		Properties values = new Properties();
		// Properties.load reads the body's name=value lines, so "relay1=1" means relay 1 is on;
		// any other value or a missing line counts as off.
		values.load(new StringReader(get("/status")));
		// A missing voltage line gives 0, while a non-numeric one throws NumberFormatException.
		return new ETHRLYRelayState("1".equals(values.getProperty("relay1")), "1".equals(values.getProperty("relay2")),
				Double.parseDouble(values.getProperty("voltage", "0")));
	}

	/**
	 * The board only toggles, so reaching a wanted state needs the current one from getRelayStates
	 * first; the response body is ignored.
	 */
	public void toggleRelay(int relay) throws Exception
	{
		get("/toggle?relay=" + relay);
	}

	private String get(String path) throws Exception
	{
		URL parsedURL = new URL("http://" + _address.trim() + path);
		// URL.getPort() returns -1 when no port is given, and HttpHost then uses port 80.
		HttpHost targetHost = new HttpHost(parsedURL.getHost(), parsedURL.getPort(), parsedURL.getProtocol());
		DefaultHttpClient client = new DefaultHttpClient();
		BasicHttpContext localcontext = new BasicHttpContext();

		// Basic auth is sent preemptively, as for the IPWE1.
		if((_username != null) && (_password != null))
		{
			// The credentials are scoped to exactly this host and port.
			client.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(_username, _password));
			AuthCache authCache = new BasicAuthCache();
			authCache.put(targetHost, new BasicScheme());
			localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);
		}

		try
		{
			HttpGet httpget = new HttpGet(parsedURL.toURI());
			log.debug("Execute: " + httpget.getRequestLine());
			HttpResponse response = client.execute(targetHost, httpget, localcontext);
			int status = response.getStatusLine().getStatusCode();
			// A 401 gets its own "Login refused" message so a wrong password can be told apart;
			// any other status than 200 also becomes an IOException.
			if(status == HttpStatus.SC_UNAUTHORIZED)
				throw new IOException("Login refused: " + response.getStatusLine().toString());
			if(status != HttpStatus.SC_OK)
				throw new IOException("Server returned: " + response.getStatusLine().toString());
			// Decoded with the charset the response declares, ISO-8859-1 when it declares none.
			return EntityUtils.toString(response.getEntity(), "ISO-8859-1");
		}
		finally
		{
			// Runs after success and after every exception, releasing the connections of this
			// call's client.
			client.getConnectionManager().shutdown();
		}
	}
}
