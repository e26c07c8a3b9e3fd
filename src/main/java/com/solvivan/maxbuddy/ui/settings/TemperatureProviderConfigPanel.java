/*
 * Builds a master-detail page for measurement providers. The left-hand list has one row per entry
 * in MeasurementProviders.PROVIDERS, each with an enable checkbox and an underlined, clickable
 * provider name, and the right-hand area shows the configuration panel of the clicked provider.
 * Every provider panel is registered through addSubPanel when the page is built, whether or not it
 * is ever shown. Ticking a checkbox calls the provider's setEnabled straight away. Clicking a name
 * highlights that row and swaps the detail area's content.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.measurements.AbstractMeasurementProvider;
import com.solvivan.maxbuddy.measurements.MeasurementProviders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;

class TemperatureProviderConfigPanel extends AbstractConfigurationPanel {

	public TemperatureProviderConfigPanel(IConfigParent parent) {
		super(parent);
		initComponents();
		// This replaces the placeholder GroupLayout from initComponents with a vertical stack
		// spaced 10 pixels, into which the rows below are added.
		pnlProviderList.setLayout(new VerticalLayout(10));

		// Holds every row so a click can clear the highlight on all the others.
		List<JPanel> panels = new LinkedList<JPanel>();
		for (final AbstractMeasurementProvider provider : MeasurementProviders.PROVIDERS) {
			// Each provider builds its panel against the same parent as this page.
			IConfigurationPanel config = provider.getConfigurationPanel(_parent);
			final JPanel configPanel = config.getPanel();
			addSubPanel(config);

			final JCheckBox chkEnabler = new JCheckBox();
			chkEnabler.setFocusPainted(false);
			chkEnabler.setOpaque(false);
			// The initial tick shows the provider's current state; the listener applies each
			// change at once rather than on save.
			chkEnabler.setSelected(provider.isEnabled());
			chkEnabler.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					provider.setEnabled(chkEnabler.isSelected());
				}
			});

			final JPanel pnl = new JPanel(new BorderLayout());
			// The highlight is derived from this first colour, so repeated clicks give the same one.
			final Color background = pnl.getBackground();
			pnl.add(chkEnabler, BorderLayout.WEST);
			panels.add(pnl);

			JLabel lblProviderName = new JLabel(provider.getProviderName());
			// The underline and hand cursor make the name look like a link.
			Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
			fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			lblProviderName.setFont(lblProviderName.getFont().deriveFont(fontAttributes));
			lblProviderName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lblProviderName.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only one row is opaque at a time: all rows become transparent, then the
					// clicked row is filled with a brighter shade of its first background.
					for (JPanel p : panels) {
						p.setOpaque(false);
					}
					pnl.setOpaque(true);
					pnl.setBackground(background.brighter());
					pnlProviderList.repaint();
					// The detail area holds just the clicked provider's panel; after removeAll and
					// add, revalidate and repaint make Swing lay out and draw the new content.
					pnlProviderPanel.removeAll();
					pnlProviderPanel.add(configPanel);
					pnlProviderPanel.revalidate();
					pnlProviderPanel.repaint();
				}
			});
			pnl.add(lblProviderName, BorderLayout.CENTER);

			pnlProviderList.add(pnl);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void initComponents() {
		jSeparator1 = new JSeparator();
		pnlProviderPanel = new JPanel();
		pnlProviderList = new JPanel();
		jSeparator1.setOrientation(SwingConstants.VERTICAL);
		pnlProviderPanel.setLayout(new BorderLayout());
		GroupLayout pnlProviderListLayout = new GroupLayout(pnlProviderList);
		pnlProviderList.setLayout(pnlProviderListLayout);
		// Placeholder layout; the constructor replaces it with a VerticalLayout.
		pnlProviderListLayout.setHorizontalGroup(
			pnlProviderListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 246, Short.MAX_VALUE)
		);
		pnlProviderListLayout.setVerticalGroup(
			pnlProviderListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(pnlProviderList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(pnlProviderPanel, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
					.addContainerGap()
				)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(pnlProviderPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
						.addComponent(jSeparator1)
						.addComponent(pnlProviderList, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
					.addContainerGap()
				)
		);
	}
	private JSeparator jSeparator1;
	private JPanel pnlProviderList;
	private JPanel pnlProviderPanel;
}
