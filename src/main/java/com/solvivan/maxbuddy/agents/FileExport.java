/*
 * Scheduled agent that appends one CSV row of the connection's last cube state to the file named
 * by the "export.file" setting. After writing, it can start a configured program on that file. The
 * interval, enable flag and launch options come from settings shared with FileExportConfigPanel.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileExport extends AbstractAgent  {

    private static final Log log = LogFactory.getLog(FileExport.class);

    public String getAgentName() {
        return Messages.getString("fileexport");
    }

    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
        return new FileExportConfigPanel(configParent);
    }

    @Override
    protected long getInterval(TimeUnit unit) {
        // The stored value is in minutes with a default of 5; converting to SECONDS gives 300.
        return unit.convert(Settings.getInt("export.interval", 5), TimeUnit.MINUTES);
    }

    @Override
    public boolean isEnabled() {
        return Settings.getBoolean("export.enable", false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Settings.putBoolean("export.enable", enabled);
    }

    @Override
    public void runAgent(BuddyConnection connection) throws Exception {
        FileOutputStream fos = null;
        try {
            IMaxCubeState state = connection.getLastState();
            File target = new File(Settings.get("export.file", null));
            log.debug("Exporting to " + target);
            // Checked before opening, because opening in append mode creates a missing file. A new
            // file receives the header row first, while an existing one receives only the data
            // row.
            boolean exists = target.isFile();
            // The true flag appends, so each run adds one row below the earlier ones.
            fos = FileUtils.openOutputStream(target, true);
            ExportUtils.writeCSV(state, fos, !exists, false);
        } finally {
            // Closes the stream even when writing throws. The exception still propagates, which
            // also skips the launch below.
            IOUtils.closeQuietly(fos);
        }
        if (Settings.getBoolean("export.launch.enable", false)) {
            // The program gets the export file path as its only argument. The process is started
            // but not waited for; it shares this program's console, so no pipes are left open.
            String[] exec = new String[]{
                Settings.get("export.launch.file", "ERROR"),
                Settings.get("export.file", "ERROR")};
            log.debug("Executing: " + Arrays.toString(exec));
            ProcessBuilder pb = new ProcessBuilder(exec);
            pb.inheritIO();
            pb.start();
        }
    }

}
