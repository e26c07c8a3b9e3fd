/*
 * Builds the temperature menu for a room as a Swing popup and can convert it into an AWT Menu. The
 * popup has a header, an Auto entry, comfort and eco entries, and fixed temperatures. Each
 * temperature gets a submenu created by the private createTempSwitch. It can apply the value
 * permanently, until auto takes over, until one of twelve half-hour times, or until a date picked
 * in a dialog. Every choice ends in ICommandExecutor.changeRoomTemp with an Order. The heavy
 * variants rebuild the same structure from AWT Menu and MenuItem objects.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.ICommandExecutor;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.Order;
import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.Component;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.time.DateUtils;

public class PopupUtil {

	/**
	 * Short time style of the default locale, used for the clock part of each "until" entry label.
	 */
	private static final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Builds one submenu for a target temperature. Double.MAX_VALUE and Double.MIN_VALUE act as
	 * markers for comfort and eco. The marker itself is passed unchanged into every Order; the
	 * room's actual value appears only in the title, and only when a room is given.
	 */
	private static JMenu createTempSwitch(final double temp, final IRoom r, final ICommandExecutor rcv) {
		String title;

		if (Double.MAX_VALUE == temp) {
			title = Messages.getString("mb.comfort"); //$NON-NLS-1$
			if (r != null)
				title += " (" + Utils.toNiceTemp(r.getComfortTemperature()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (Double.MIN_VALUE == temp) {
			title = Messages.getString("mb.eco"); //$NON-NLS-1$
			if (r != null)
				title += " (" + Utils.toNiceTemp(r.getEcoTemperature()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			title = Utils.toNiceTemp(temp);
		}

		// " <" is appended when the value equals the room's current set point, which marks the
		// active choice.
		JMenu menu = new JMenu(title + (r != null && temp == r.getSetPointTemperature() ? " <" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		JMenuItem item = new JMenuItem(new AbstractAction(Messages.getString("mb.permanent")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(r, new Order(temp));
			}
		});
		menu.add(item);

		JMenu until = new JMenu(Messages.getString("mb.until")); //$NON-NLS-1$
		menu.add(until);

		until.add(new JMenuItem(new AbstractAction(Messages.getString("mb.auto-takes-over")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(r, new Order(temp, null));
			}
		}));
		until.addSeparator();

		// The current time is first rounded up to a half hour. Minutes above 30 go to the next
		// full hour, minutes 1 to 29 go to half past, and 0 or 30 stay as they are. Example: at
		// 14:40 the calendar becomes 15:00, so the twelve entries run from 15:30 to 21:00.
		Date today = new Date();
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.MINUTE) > 30) {
			c.add(Calendar.HOUR_OF_DAY, 1);
			c.set(Calendar.MINUTE, 0);
		} else if (c.get(Calendar.MINUTE) < 30 && c.get(Calendar.MINUTE) > 0) {
			c.set(Calendar.MINUTE, 30);
		}
		for (int i = 0; i < 12; i++) {
			c.add(Calendar.MINUTE, 30);
			// Each entry captures its own Date, so every item sends the time shown in its label.
			final Date time = c.getTime();

			// An entry is labelled "today" only if it falls on the same calendar day as now, and
			// "tomorrow" otherwise, e.g. when the six-hour range passes midnight.
			until.add(new JMenuItem(new AbstractAction((DateUtils.isSameDay(today, time) ? Messages.getString("mb.today") : Messages.getString("mb.tomorrow")) + " " + format.format(time)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				public void actionPerformed(ActionEvent e) {
					rcv.changeRoomTemp(r, new Order(temp, time));
				}
			}));
		}
		until.addSeparator();

		// The modal dialog blocks here until it is closed. A null selected date means no choice
		// was made, and then no order is sent.
		until.add(new JMenuItem(new AbstractAction(Messages.getString("mb.until-advanced")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				UntilDialogBuilder builder = new UntilDialogBuilder(temp);
				JDialog dlg = builder.buildDialog();
				dlg.setModal(true);
				// From the tray's AWT menu the source is a MenuItem, which is no Component.
				dlg.setLocationRelativeTo(e.getSource() instanceof Component ? (Component) e.getSource() : null);
				dlg.setVisible(true);
				Date time = builder.getSelectedDate();
				if (time != null)
					rcv.changeRoomTemp(r, new Order(temp, time));
			}
		}));

		return menu;
	}

	/**
	 * Uses a fresh AWT Menu; its placeholder label is replaced by the room header during the
	 * conversion.
	 */
	public static Menu createHeavyTempSwitch(IRoom r, ICommandExecutor rcv) {
		Menu rval = new Menu("Dummy");
		createHeavyTempSwitch(r, rcv, rval);
		return rval;
	}

	/**
	 * Converts the Swing popup into AWT items, for example for a tray menu. Top-level components
	 * are walked from last to first, so the AWT menu shows them in reverse order: 4.5 first and
	 * Auto last. Submenus keep their own order. The header JLabel becomes the menu's label rather
	 * than an item.
	 */
	public static Menu createHeavyTempSwitch(IRoom r, ICommandExecutor rcv, Menu rval) {
		JPopupMenu tempPopup = createTempSwitch(r, rcv);
		for (int i=tempPopup.getComponentCount()-1; i>=0; i--) {
			Component c = tempPopup.getComponent(i);
			if (c instanceof JMenu) {
				JMenu m = (JMenu)c;
				Menu mn = new Menu(m.getText());
				transfer(m, mn);
				rval.add(mn);
			} else if (c instanceof JLabel) {
				rval.setLabel(((JLabel)c).getText());
			} else {
				transferComponent(c, rval);
			}

		}
		// AWT addSeparator adds an item labelled "-", so a separator left at either end of the
		// menu is removed here.
		if ("-".equals(rval.getItem(0).getLabel())) {
			rval.remove(0);
		}
		if ("-".equals(rval.getItem(rval.getItemCount()-1).getLabel())) {
			rval.remove(rval.getItemCount()-1);
		}
		return rval;
	}

	/**
	 * Copies separators and plain items; any other component is ignored. The Swing Action is
	 * reused as the AWT listener, so both menus run the same code. JMenu is a JMenuItem, which is
	 * why callers send submenus to transfer before reaching this method.
	 */
	private static void transferComponent(Component c, Menu menuNew) {
		if (c instanceof JSeparator) {
			menuNew.addSeparator();
		} else if (c instanceof JMenuItem) {
			JMenuItem m = (JMenuItem)c;
			MenuItem temp = new MenuItem(m.getText());
			temp.addActionListener(m.getAction());
			menuNew.add(temp);
		}
	}

	/**
	 * Recursively copies a submenu into AWT objects, keeping the original item order.
	 */
	private static void transfer(JMenu menuOld, Menu menuNew) {
		for (int i=0; i<menuOld.getMenuComponentCount(); i++) {
			Component c = menuOld.getMenuComponent(i);
			if (c instanceof JMenu) {
				JMenu m = (JMenu)c;
				Menu mn = new Menu(m.getText());
				transfer(m, mn);
				menuNew.add(mn);
			} else {
				transferComponent(c, menuNew);
			}
		}
	}

	/**
	 * Builds the Swing popup. The header shows the room name, or "home" for a null room. Auto
	 * sends an Order with no arguments. Comfort and eco follow, then 23 down to 17 in 0.5 steps
	 * (13 entries), then 30.5 and 4.5.
	 */
	public static JPopupMenu createTempSwitch(final IRoom room, final ICommandExecutor rcv) {

		JPopupMenu popup = new JPopupMenu();
		JLabel lblHead = new JLabel(room == null ? Messages.getString("mb.home") : room.getName()); //$NON-NLS-1$
		lblHead.setFont(new Font("Verdana", Font.BOLD, 14)); //$NON-NLS-1$
		lblHead.setBorder(new EmptyBorder(2, 4, 2, 0));
		popup.add(lblHead);
		popup.add(new AbstractAction(Messages.getString("mb.auto")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(room, new Order());
			}
		});
		popup.addSeparator();
		popup.add(createTempSwitch(Double.MAX_VALUE, room, rcv));
		popup.add(createTempSwitch(Double.MIN_VALUE, room, rcv));
		popup.addSeparator();
		for (double t = 23; t >= 17; t = t - 0.5) {
			popup.add(createTempSwitch(t, room, rcv));
		}
		popup.addSeparator();
		popup.add(createTempSwitch(30.5, room, rcv));
		popup.add(createTempSwitch(4.5, room, rcv));

		return popup;
	}

}
