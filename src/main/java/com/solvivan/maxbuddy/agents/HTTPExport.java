/*
 * Scheduled agent that posts the same flat data set ExportUtils builds to the URL in
 * "export.push.url", one form field per column. runAgent checks the setting and delegates to
 * runPush. runPush creates a fresh HTTP client for each call and shuts it down afterwards. The
 * interval and enable flag come from their own "export.push.*" settings.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;

class HTTPExport extends AbstractAgent {

    private static final Log log = LogFactory.getLog(HTTPExport.class);

    public String getAgentName() {
        return "HTTP-Export";
    }

    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
        return new HTTPExportConfigPanel(configParent);
    }

    @Override
    protected long getInterval(TimeUnit unit) {
        // Reads minutes with a default of 5 and converts them to the caller's unit.
        return unit.convert(Settings.getInt("export.push.interval", 5), TimeUnit.MINUTES);
    }

    @Override
    public boolean isEnabled() {
        return Settings.getBoolean("export.push.enabled", false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Settings.putBoolean("export.push.enabled", enabled);
    }


    @Override
    public void runAgent(BuddyConnection connection) throws Exception {
        log.debug("runPush()");
        String url = Settings.get("export.push.url", null);
        // Only reached when the setting is missing, so the message ends in "null".
        if (url == null) {
            throw new IOException("URL invalid: " + url);
        }
        runPush(connection, url);
    }

    /**
     * Returns the server's status line. A status other than 200 is only logged, so the caller sees
     * no exception for it, while I/O failures do propagate.
     */
    public StatusLine runPush(BuddyConnection connection, String url) throws IOException {
        log.debug("runPush(" + url + ")");
        final IMaxCubeState state = connection.getLastState();

        final HttpParams params = new SyncBasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Sent as "MAXBuddy/" followed by VERSION, a dot and MINOR.
        HttpProtocolParams.setUserAgent(params, "MAXBuddy/" + Launcher.VERSION+"."+Launcher.MINOR);

        ExportUtils.DataSet ds = ExportUtils.createData(state, false);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        // Column names become field names and values become field values, e.g.
        // "Room.1.Name=Living+room" after URL encoding. Indexing both arrays with one counter
        // works because createData adds them in pairs.
        for (int i = 0; i < ds._header.length; i++) {
            data.add(new BasicNameValuePair(ds._header[i], ds._record[i]));
        }

        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
        HttpClient client = new DefaultHttpClient(params);
        try {
            HttpResponse response = client.execute(post);
            // Reads the response body with the platform default charset and logs only the
            // non-blank lines at debug level.
            List<String> lines = IOUtils.readLines(response.getEntity().getContent());
            for(String l : lines){
                if(!l.trim().isEmpty())
                    log.debug("HTTP Response: " + l);
            }
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                log.error("Http POST error, status " + response.getStatusLine());
            }
            return response.getStatusLine();
        } finally {
            // Releases the client's connections whether the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }

}
