/*
 * Renders Double temperatures through Utils.toNiceTemp with a flag that defaults to true; any
 * other value, including null, shows as ERROR.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Utils;

public class TemperaturesRenderer extends AbstractRenderer {

	private final boolean _makeNice;

	public TemperaturesRenderer(String title) {
		this(title, true);
	}

	public TemperaturesRenderer(String title, boolean makeNice) {
		super(title);
		_makeNice = makeNice;
	}

	@Override
	protected String getDisplayValue(Object value) {
		if (value instanceof Double) {
			return Utils.toNiceTemp(((Double) value).doubleValue(), _makeNice);
		} else {
			return "ERROR";
		}
	}
}
