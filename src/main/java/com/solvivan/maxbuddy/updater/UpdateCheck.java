/*
 * Checks a remote endpoint for a newer release and wraps that check in a timer task.
 * createUpdateTask hashes the device serial number into an id, and the task passes it to
 * checkUpdate with a start build type on its first run and a periodic one afterwards. checkUpdate
 * builds a query from launcher parameters and parses the reply as major.minor. It returns details
 * only when the remote release is newer and no notice was recorded in the past week. The task
 * forwards at most one result to the callback.
 */
package com.solvivan.maxbuddy.updater;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.DummyConnection;
import com.solvivan.maxbuddy.launcher.Launcher;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCheck {
	private static final String BUILD_TYPE_GUI_START = "10";
	private static final String BUILD_TYPE_GUI_PERIODIC = "11";

	public static class UpdateInfo {
		public final String	available;
		public final String	installed;
		public final String	url;

		private UpdateInfo(final String version, final String installed, final String url) {
			this.available = version;
			this.installed = installed;
			this.url = url;
		}
	}

	private static final Log	log	= LogFactory.getLog(UpdateCheck.class);

	/**
	 * Returns null when either URL parameter is missing, the reply lacks a dot, or any step
	 * throws; missing version parameters count as 0.
	 */
	private static UpdateInfo checkUpdate(final String id, final String buildType) {
		final Properties settings = Launcher.PARAMETERS;
		String updateURL = settings.getProperty("app.update", null);
		final String updateSite = settings.getProperty("app.url", null);
		final int localMajor = Integer.parseInt(settings.getProperty("app.version", "0"));
		final int localMinor = Integer.parseInt(settings.getProperty("app.minor", "0"));

		if (updateURL == null || updateSite == null) {
			return null;
		}

		try {
			final String osname = URLEncoder.encode(System.getProperty("os.name"), "ISO-8859-1");

			// For example, local version 3.5 sends build=3_5 with the hashed id, build type and
			// URL-encoded OS name.
			updateURL += "?build=" + localMajor + "_" + localMinor + "&buildid=" + id + "&buildtype=" + buildType + "&os=" + osname;

			String remoteVersion = IOUtils.toString(new URL(updateURL));

			if (remoteVersion == null) {
				return null;
			}

			if (!remoteVersion.contains(".")) {
				System.out.println("invalid remoteversion format: " + remoteVersion);
				return null;
			}

			// Splits at the first dot, so a reply of 3.7 gives major 3 and minor 7; a non-numeric
			// part throws and the method returns null.
			final int remoteMajor = Integer.parseInt(remoteVersion.substring(0, remoteVersion.indexOf('.')));
			final int remoteMinor = Integer.parseInt(remoteVersion.substring(remoteVersion.indexOf('.') + 1));

			if (remoteMajor > localMajor || (remoteMajor == localMajor && remoteMinor > localMinor)) {
				final long lastNotify = Settings.getLong("update.notification", 0);

				// Allows one notice per week; the new timestamp is stored and flushed before the
				// result is returned.
				if ((System.currentTimeMillis() - lastNotify) < 7 * 24 * 60 * 60 * 1000) {
					return null;
				}

				log.info("Update detected: " + remoteVersion + " / " + localMajor);
				Settings.putLong("update.notification", System.currentTimeMillis());
				Settings.flush();

				return new UpdateInfo("r" + remoteVersion, "r" + localMajor + "." + localMinor, updateSite);
			}
		} catch (final Exception e) {
			// ignore
		}

		return null;
	}

	public static TimerTask createUpdateTask(final BuddyConnection connection, final IUpdateCallback callback) {
		final String id = Hex.encodeHexString(DigestUtils.md5(connection.getLastState().getSerialNumber()));

		return new TimerTask() {
			private boolean	first	= true;
			private boolean	notify	= true;

			@Override
			public void run() {
				if (connection instanceof DummyConnection) {
					return;
				}
				String buildType = first ? BUILD_TYPE_GUI_START : BUILD_TYPE_GUI_PERIODIC;

				UpdateInfo info;
				if ((info = checkUpdate(id, buildType)) != null) {
					// Only the first detected update reaches the callback; later detections end
					// the run early.
					if (!notify) {
						return;
					}

					notify = false;

					if (callback != null) {
						callback.updateAvailable(info);
					}
				}

				first = false;
			}
		};
	}
}
