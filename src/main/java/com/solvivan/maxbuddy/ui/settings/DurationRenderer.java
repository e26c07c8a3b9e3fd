package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.launcher.Messages;

/**
 * Displays the time duration for a given duration value.
 */
@SuppressWarnings("serial")
public class DurationRenderer extends AbstractRenderer {

	/**
	 * Create a new instance.
	 * @param title the title
	 */
	public DurationRenderer(final String title) {
		super(title);
	}

	/* (non-Javadoc)
	 * @see com.solvivan.maxbuddy.ui.settings.AbstractRenderer#getDisplayValue(java.lang.Object)
	 */
	@Override
	protected String getDisplayValue(final Object value) {
		// The singular is used only for a value equal to Integer 1: 1 gives "1 " plus
		// settings.minute, and 5 gives "5 " plus settings.minutes. A Long 1 gets the plural.
		return value.toString() + " " + (Integer.valueOf(1).equals(value) ? Messages.getString("settings.minute") : Messages.getString("settings.minutes"));
	}
}
