package com.solvivan.maxbuddy;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Creating the JLabel makes this class load Swing when it is initialised.
 */
public class UIUtils {

	/**
	 * A default font with bold style
	 */
	public static final Font FONT_BOLD   = new JLabel().getFont().deriveFont(Font.BOLD);

}
