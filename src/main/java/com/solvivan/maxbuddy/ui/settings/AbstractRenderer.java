package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Abstract list cell renderer to minimize overhead
 * when creating several similar cell renderers.
 */
@SuppressWarnings("serial")
public abstract class AbstractRenderer extends JPanel implements ListCellRenderer {

	/** The header. */
	private final String _strTitle;

	/** The title. */
	private JLabel _title = new JLabel("", JLabel.RIGHT);

	/** The value. */
	private JLabel _value = new JLabel();

	/** The background color. */
	private final Color _backgroundColor;

	/**
	 * Instantiates a new abstract renderer.
	 *
	 * @param header the header
	 */
	public AbstractRenderer(final String header) {
		setBorder(new EmptyBorder(2, 2, 2, 2));
		_strTitle = header;

		_title.setText(_strTitle + ": ");
		_title.setFont(UIUtils.FONT_BOLD);
		_backgroundColor = getBackground();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// One component is reused for every cell, so the previous children and layout must be
		// cleared before each cell is built.
		this.removeAll();
		// _backgroundColor is taken once in the constructor. Selection therefore brightens the
		// original colour, and repeated renders do not compound.
		this.setBackground(isSelected ? _backgroundColor.brighter() : _backgroundColor);
		// A combo box renders its closed display with index -1. Only there is the title label
		// shown beside the value; list entries show the value alone.
		if (index < 0) {
			// Display Header
			setLayout(new GridLayout(1, 2, 5, 0));
			this.add(_title);
			this.add(_value);
		} else {
			// Display Value
			setLayout(new BorderLayout());
			this.add(_value, BorderLayout.CENTER);
		}
		validate();

		_value.setText(getDisplayValue(value));

		return this;
	}

	/**
	 * Gets the display value.
	 *
	 * @param o the value
	 * @return the display value
	 */
	protected abstract String getDisplayValue(Object o);
}
