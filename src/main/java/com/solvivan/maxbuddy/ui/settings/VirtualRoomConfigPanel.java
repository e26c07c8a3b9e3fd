/*
 * Lets the user choose between zero and six virtual rooms and shows one
 * SingleVirtualRoomConfigPanel per room, numbered from 1. Changing the count, either in the combo
 * box or through load, rebuilds the list of room panels, registers each new panel through
 * addSubPanel and loads it from Settings at once. save stores the count under virtual.rooms and
 * then calls the superclass save.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.launcher.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.VerticalLayout;

class VirtualRoomConfigPanel extends AbstractConfigurationPanel {

	public VirtualRoomConfigPanel(IConfigParent parent) {
		super(parent);
		initComponents();
		// The fixed text set in initComponents is replaced by the localized hint.
		jLabel1.setText(Messages.getString("settings.virtual-rooms-hint"));

		jLabel1.setFont(UIUtils.FONT_BOLD.deriveFont(18f));
		jLabel1.setBorder(
			BorderFactory.createEmptyBorder(10, 0, 10, 0)
		);

		pnlContents.setLayout(new VerticalLayout(10));

		DefaultComboBoxModel mdlVRooms = new DefaultComboBoxModel();
		// Seven Integer counts, 0 through 6, replace the placeholder strings; the renderer and the
		// rebuild both cast entries to Integer.
		for (int i = 0; i <= 6; i++) {
			mdlVRooms.addElement(i);
		}
		cmbVirtualRooms.setModel(mdlVRooms);

		// Example: 0 shows the no-virtual-rooms text, 1 gives "1 " plus the singular text, and 3
		// gives "3 " plus the plural text.
		cmbVirtualRooms.setRenderer(new AbstractRenderer(Messages.getString("settings.room-count")) {
			@Override
			protected String getDisplayValue(Object value) {
				int cnt = ((Integer) value).intValue();
				if (cnt == 0) {
					return Messages.getString("settings.no-virtual-rooms");
				} else if (cnt == 1) {
					return cnt + " " + Messages.getString("settings.single-virtual-room");
				} else {
					return cnt + " " + Messages.getString("settings.multi-virtual-rooms");
				}
			}
		});
	}

	@Override
	public void load() {
		// A stored count outside 0 to 6 matches no entry, so JComboBox keeps its current
		// selection.
		cmbVirtualRooms.setSelectedItem(
			Settings.getInt("virtual.rooms", 0)
		);
		// Rebuilds the room panels for the restored count and loads each from Settings.
		cmbVirtualRoomsActionPerformed(null);
	}

	@Override
	public void save() {
		// The count is written before the superclass save runs.
		Settings.putInt("virtual.rooms", (Integer) cmbVirtualRooms.getSelectedItem());
		super.save();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void initComponents() {
		cmbVirtualRooms = new JComboBox();
		pnlContents = new JPanel();
		jLabel1 = new JLabel();

		// Placeholder entries, which the constructor replaces with the counts 0 to 6.
		cmbVirtualRooms.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
		cmbVirtualRooms.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				VirtualRoomConfigPanel.this.cmbVirtualRoomsActionPerformed(evt);
			}
		});

		GroupLayout pnlContentsLayout = new GroupLayout(pnlContents);
		pnlContents.setLayout(pnlContentsLayout);
		pnlContentsLayout.setHorizontalGroup(
			pnlContentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		pnlContentsLayout.setVerticalGroup(
			pnlContentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 245, Short.MAX_VALUE)
		);

		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("Virtuelle Räume können verwendet werden um Außentemperatursensoren anzuzeigen");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(pnlContents, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup()
							.addComponent(cmbVirtualRooms, GroupLayout.PREFERRED_SIZE, 370, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 433, Short.MAX_VALUE)
						)
						.addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
					.addContainerGap()
				)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabel1)
					.addGap(18, 18, 18)
					.addComponent(cmbVirtualRooms, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(pnlContents, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addContainerGap()
				)
		);
	}

	private void cmbVirtualRoomsActionPerformed(ActionEvent evt) {
		int count = (Integer) cmbVirtualRooms.getSelectedItem();
		// Old room panels leave the view and fresh ones are built for rooms 1 to count; each new
		// panel is loaded at once, so it opens with its stored name and sensor.
		pnlContents.removeAll();
		for (int i = 1; i <= count; i++) {
			SingleVirtualRoomConfigPanel panel = new SingleVirtualRoomConfigPanel(_parent, i);
			JXTitledPanel titledPane = new JXTitledPanel(Messages.getString("settings.virtual-room-prefix") + " " + i, panel);
			pnlContents.add(titledPane);
			addSubPanel(panel);
			panel.load();
		}
		// revalidate and repaint make Swing lay out and draw the replaced children.
		pnlContents.revalidate();
		pnlContents.repaint();
	}
	private JComboBox cmbVirtualRooms;
	private JLabel jLabel1;
	private JPanel pnlContents;
}
