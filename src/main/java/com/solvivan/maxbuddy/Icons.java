/*
 * Reads every icon image from classpath resources once, when the class is first used, and keeps
 * them in shared static fields. A failed read stops class initialization with a RuntimeException,
 * so no field is ever left half loaded.
 */
package com.solvivan.maxbuddy;

import com.sun.jna.Platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class Icons {

	/**
	 * Seven logo images, added smallest first, from 16x16 up to 128x128 pixels.
	 */
	public static final LinkedList<BufferedImage> APP_LOGO = new LinkedList<BufferedImage>();

	public static final ImageIcon TEMP_GOOD;
	public static final ImageIcon TEMP_UP;
	public static final ImageIcon TEMP_DOWN;
	public static final ImageIcon TEMP_STEADY;

	public static final ImageIcon WARN_SMALL;

	public static final ImageIcon WARN_NONE;

	public static final ImageIcon CLOCK;

	/**
	 * Package-private and not final; the block below assigns it once, choosing the image by
	 * platform.
	 */
	static BufferedImage TRAY_ICON;

	static {
		try {
			// TEMP_GOOD and TEMP_STEADY both read temp_steady.png, so they show the same picture.
			TEMP_GOOD = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/temp_steady.png")));
			TEMP_UP = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/temp_up.png")));
			TEMP_DOWN = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/temp_down.png")));
			TEMP_STEADY = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/temp_steady.png")));
			WARN_SMALL = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/warn_small.png")));
			WARN_NONE = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/warn_none.png")));
			CLOCK = new ImageIcon(ImageIO.read(Icons.class.getResourceAsStream("/res/clock.png")));

			// macOS gets its own tray image; every other platform uses the 16x16 logo.
			if (Platform.isMac()) {
				TRAY_ICON = ImageIO.read(Icons.class.getResource("/res/buddy_tray.png"));
			} else {
				TRAY_ICON = ImageIO.read(Icons.class.getResource("/res/buddy_16x16.png"));
			}

			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_16x16.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_22x22.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_24x24.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_32x32.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_48x48.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_64x64.png")));
			APP_LOGO.add(ImageIO.read(Icons.class.getResource("/res/buddy_128x128.png")));
		} catch (IOException e) {
			// Only read errors reported as IOException are wrapped here; any other exception
			// leaves the block as it is.
			throw new RuntimeException("Error loading Icons: " + e.getMessage(), e);
		}
	}

}
