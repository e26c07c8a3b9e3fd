package com.solvivan.maxbuddy.ui;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * A password field that shows a grey hint while it is empty and has no focus. getPassword() gives
 * only what was typed.
 */
@SuppressWarnings("serial")
public class HintPasswordField extends JPasswordField {

	private final String _hint;

	public HintPasswordField(String hint) {
		_hint = hint;
		HintTextField.repaintOnFocus(this);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		HintTextField.paintHint(this, _hint, getDocument().getLength() == 0, g);
	}
}
