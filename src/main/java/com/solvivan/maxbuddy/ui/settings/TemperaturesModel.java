/*
 * Combo box model of temperatures from 4.5 to 30.5 in half-degree steps, 53 Double entries.
 */
package com.solvivan.maxbuddy.ui.settings;

import javax.swing.DefaultComboBoxModel;

public class TemperaturesModel extends DefaultComboBoxModel {

	public TemperaturesModel() {
		this(4.5, 30.5);
	}

	private TemperaturesModel(double min, double max) {
		for (double d = min; d <= max; d += .5) {
			addElement(d);
		}
	}
}
