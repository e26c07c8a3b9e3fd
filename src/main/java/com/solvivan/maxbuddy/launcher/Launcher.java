/*
 * Starts the application: reads buddy.properties into the shared PARAMETERS at class load, turns
 * command-line flags into properties, then has Prerequisites set up paths, logging and the look
 * and feel. InitialSetup then fetches or checks the extension libraries while a polling thread
 * paints its progress messages onto the splash screen. The resulting jar files plus buddy.jar go
 * into a new class loader, from which MAXBuddy is loaded and its run method is called
 * reflectively. Any startup exception is logged and, unless headless, shown in a dialog before the
 * process exits.
 */
package com.solvivan.maxbuddy.launcher;

import com.sun.jna.Platform;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Launcher {
	private final static Log log = LogFactory.getLog(Launcher.class);
	/** Path where any data is stored */
	public static File DATA_PATH;
	/** Path where extension libraries are stored */
	static File EXT_DIR;
	/** Path where session logs are stored */
	public static File LOG_DIR;
	/** Path where temp files are stored */
	static File TMP_DIR;
	public static File SCRIPT_DIR;
	/**
	 * Both come from app.version and app.minor, default to 0 and appear only in the startup log
	 * banner.
	 */
	public final static int VERSION;
	public final static int MINOR;
	
	private final static String ANNOTATION;
	/**
	 * Holds the bundled properties and later the runtime flags; isHeadless and isPortable read it,
	 * and InitialSetup reads link.url from it.
	 */
	public final static Properties PARAMETERS;
	static {
		Properties settings = new Properties();
		try {
			settings.load(Launcher.class.getResourceAsStream("/buddy.properties"));
		} catch (IOException e) {
			// TODO Generic error dialog
			e.printStackTrace();
		}

		// A non-numeric value throws NumberFormatException here, which makes the class fail to
		// initialise.
		VERSION = Integer.parseInt(settings.getProperty("app.version", "0"));
		MINOR = Integer.parseInt(settings.getProperty("app.minor", "0"));
		ANNOTATION = settings.getProperty("app.annotation", null);
		PARAMETERS = settings;
	}

	public static void main(String[] args) {
		try {
			// Stick arguments into properties
			for (String arg : args) {
				if ("-portable".equals(arg)) {
					PARAMETERS.setProperty("isportable", Boolean.TRUE.toString());
				} else if ("-headless".equals(arg)) {
					PARAMETERS.setProperty("isheadless", Boolean.TRUE.toString());
				}
			}
			// Do basic configuration (LnF, paths, etc.)
			Prerequisites.config();
			
			// Push all uncaught exceptions to the Log file
			Thread
				.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					// Runs for any thread without its own handler; the dialog is queued on the
					// event thread because Swing must not be touched elsewhere.
					public void uncaughtException(Thread t, final Throwable e) {
						log.error("Uncaught exception in Thread " + t.getName()
								+ ": " + e.getMessage(), e);
						// Display error popup:
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								JOptionPane
										.showMessageDialog(
												null,
												String
														.format(Messages
																.getString("launcher.unhandled-exception"),
																e
																		.getClass()
																		.getSimpleName(),
																e
																		.getMessage()),
												Messages
														.getString("launcher.error"),
												JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				});

			// Configure FINALLY
			log.info("====================================");
			log.info("MaxBuddy Launcher r" + VERSION + "." + MINOR + ANNOTATION
					+ " starting...");
			log.info("====================================");
			log.info("WORK_DIR : " + new File(".").getAbsolutePath());
			log.info("DATA_PATH: " + DATA_PATH.getAbsolutePath());
			log.debug("PROPERTY DUMP:");
			Properties sp = System.getProperties();
			for (Map.Entry<Object,Object> e : sp.entrySet()) {
				log.debug(e.toString());
			}
			
			// Callback
			final AtomicReference<String> _message = new AtomicReference<String>(Messages.getString("launcher.loading-libs"));
			// Only stores the latest message; the polling thread below draws it, so setup never
			// blocks on painting.
			InitialSetup.Callback callback = new InitialSetup.Callback() {
				@Override
				public void callback(String progress) {
					_message.set(progress);
				}
			};
			
			// Background info update
			final AtomicBoolean done = new AtomicBoolean();
			// Repaints the current message every 200 ms until done is set; errors are swallowed so
			// a bad paint doesn't stop the loop.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (!done.get()) {
						try {
							updateStatus(_message.get());
							Thread.sleep(200);
						} catch (Exception luc) {
						}
					}
				}
			}).start();

			InitialSetup is = new InitialSetup(callback);
			List<File> extFiles;
			try {
				extFiles = is.doSetup();
			} finally {
				// Set in finally so the polling thread stops even when setup throws.
				done.set(true);
			}
			// Gives the polling thread time to finish its last paint; updateStatus is
			// synchronized, so the next call waits for any paint in progress.
			Thread.sleep(1000); // wait for status update to finish
			updateStatus(Messages.getString("launcher.searching-cube"));
			List<URL> jarURLs = new LinkedList<URL>();
			for (File f : extFiles) {
				jarURLs.add(f.toURI().toURL());
			}
			// Add default dependency
	        if (Platform.isMac()) {
	        	// The relative path resolves against the working directory, so the launcher must
	        	// be started from the install folder.
	        	jarURLs.add(new File("./buddy.jar").toURI().toURL());
			} else {
				jarURLs.add(new File("./app/buddy.jar").toURI().toURL());
			}
			log.info("Create ClassLoader from: " + jarURLs.toString());
			// Extension jars come first, then buddy.jar, and the class loader searches them in
			// that order.
			URLClassLoader urlCL = new URLClassLoader(jarURLs
					.toArray(new URL[jarURLs.size()]));
			Class<?> buddy = urlCL
					.loadClass("com.solvivan.maxbuddy.MAXBuddy");
			
			// Call the run method of MaxBuddy
			Method m = buddy.getMethod("run", new Class[] { String[].class});
			// The Class object is passed as the receiver; reflection ignores the receiver only
			// when run is static.
			try {
				m.invoke(buddy, new Object[] {args});
			} catch (Exception e) {
				// This would be an unexpected situation.
				throw new RuntimeException(e);
			}
			
			// The java.awt.SplashScreen shown at launch is not closed
	        // automatically, so close it here if it is still there.
	        if (!isHeadless() && SplashScreen.getSplashScreen() != null) {
	        	// Any failure while closing is ignored, so an app that is already running is not
	        	// affected.
	        	try{
	        		SplashScreen.getSplashScreen().close();	
	        	}catch(Exception ignorable){
	        		// This can occur because there is a
	        		// JVM incompatibility.
	        	}
	        }
		} catch (Exception e) {
			log.error("Startup error: " + e.getMessage(), e);
			// In headless mode the error is only logged and nothing calls System.exit here.
			if (!isHeadless()) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(null, String.format(Messages.getString("launcher.start-error"), e.getClass().getSimpleName(), e.getMessage()), ":(", JOptionPane.ERROR_MESSAGE);
						System.exit(1);
					}
				});
			}
		}
	}

	/**
	 * @return true if Launcher is running headless (no GUI).
	 */
	public static boolean isHeadless() {
		// Returns false when the flag is absent; any value other than a case-insensitive "true"
		// also gives false.
		return Boolean.parseBoolean(PARAMETERS.getProperty("isheadless", Boolean.FALSE.toString()));
	}

	/**
	 * @return true if Launcher is running portable (special settings).
	 */
	public static boolean isPortable() {
		return Boolean.parseBoolean(PARAMETERS.getProperty("isportable", Boolean.FALSE.toString()));
	}

	/**
	 * Draw text on splash screen
	 * 
	 * @param status text to draw
	 * @throws Exception
	 */
	private static synchronized void updateStatus(String status) throws Exception {
		// Without a splash screen, either because the mode is headless or none was configured at
		// JVM start, status updates do nothing.
		if (isHeadless()) return;
		SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash == null) {
			return;
		}
		// The background is reloaded and redrawn on every call, so each message fully replaces the
		// previous one.
		BufferedImage splashImage = ImageIO.read(new File("./splash.png"));
		Graphics2D g2 = splash.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.drawImage(splashImage, 0, 0, null);

		g2.setFont(new Font("Verdana", Font.BOLD, 16));
		Rectangle rect = splash.getBounds();
		Rectangle2D bounds = g2.getFontMetrics().getStringBounds(status, g2);
		g2.setColor(Color.WHITE);
		g2.setComposite(AlphaComposite.SrcOver.derive(0.7f));
		// The text is centred horizontally and placed 110 px above the bottom edge; for example, a
		// 600 px wide splash and 200 px of text give x = 300 - 100 = 200.
		g2.drawString(status, (int) (rect.getWidth() / 2 - bounds.getWidth() / 2),
				(int) (rect.getHeight() - 110));
		splash.update();
		g2.dispose();
	}
}
