/*
 * Wraps a container in a SwingX titled panel whose title bar uses the shared bold font at 14
 * points. The title bar background is a vertical gray-to-dark-gray gradient, drawn by a matte
 * painter set to stretch it across the bar.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.UIUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;

import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.plaf.PainterUIResource;

/**
 * A common title pane.
 */
public class BuddyTitledPane extends JXTitledPanel {
	
	public BuddyTitledPane(final String title, final Container component) {
		super(title, component);
		
		// Fonts
		setTitleFont(UIUtils.FONT_BOLD.deriveFont(14f));
		
		// Titlebar background
		setTitlePainter(new PainterUIResource(
				new MattePainter(new GradientPaint(0, 0, Color.GRAY, 0, 1, Color.DARK_GRAY), true)));
	}

}
