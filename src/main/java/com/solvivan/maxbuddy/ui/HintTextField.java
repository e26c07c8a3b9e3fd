package com.solvivan.maxbuddy.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty and has no focus. getText() gives only
 * what was typed.
 */
@SuppressWarnings("serial")
public class HintTextField extends JTextField {

	private final String _hint;

	public HintTextField(String hint) {
		_hint = hint;
		repaintOnFocus(this);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintHint(this, _hint, getText().isEmpty(), g);
	}

	/** The hint shows or hides when the focus comes or goes. */
	static void repaintOnFocus(final JTextField field) {
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				field.repaint();
			}

			public void focusLost(FocusEvent e) {
				field.repaint();
			}
		});
	}

	/** Paints the hint in grey where the text starts, when the field is empty and unfocused. */
	static void paintHint(JTextField field, String hint, boolean empty, Graphics g) {
		if (!empty || field.hasFocus() || hint == null) return;
		Insets insets = field.getInsets();
		g.setColor(Color.GRAY);
		g.setFont(field.getFont());
		g.drawString(hint, insets.left, (field.getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
	}
}
