package com.solvivan.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Basic IConfigurationPanel implementation for
 * configuration panels to extend.
 */
@SuppressWarnings("serial")
public abstract class AbstractConfigurationPanel extends JPanel implements IConfigurationPanel {

	/** The parent. */
	protected final IConfigParent _parent;

	/** The sub panels. */
	private final List<IConfigurationPanel> _subPanels = new LinkedList<IConfigurationPanel>();

	/**
	 * Instantiates a new basic config panel.
	 *
	 * @param parent the parent
	 */
	public AbstractConfigurationPanel(final IConfigParent parent) {
		_parent = parent;
	}

	/**
	 * Adds a sub panel.
	 *
	 * @param subPanel the sub panel
	 */
	protected void addSubPanel(final IConfigurationPanel subPanel) {
		// Children are visited in the order they were added, for load, loadCube, saveCube and save
		// alike. Adding the same panel twice makes it run twice.
		_subPanels.add(subPanel);
	}

	/*
	 * (non-Javadoc)
	 * @see IConfigurationPanel#getPanel()
	 */
	@Override
	public final JPanel getPanel() {
		// The panel is both the configuration handler and its own Swing view. Being final,
		// subclasses cannot hand out a different component.
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see IConfigurationPanel#load()
	 */
	@Override
	public void load() {
		// Forward to children
		for (final IConfigurationPanel sub : _subPanels) {
			sub.load();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IConfigurationPanel#loadCube()
	 */
	@Override
	public void loadCube() {
		// Forward to children
		for (final IConfigurationPanel sub : _subPanels) {
			sub.loadCube();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IConfigurationPanel#saveCube(java.util.List)
	 */
	@Override
	public void saveCube(final List<ClientCommand> commands) {
		// Forward to children
		for (final IConfigurationPanel sub : _subPanels) {
			// All children append to the same command list, so the command order follows the order
			// in which the sub panels were added.
			sub.saveCube(commands);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IConfigurationPanel#save()
	 */
	@Override
	public void save() {
		// Forward to children
		for (final IConfigurationPanel sub : _subPanels) {
			sub.save();
		}
	}
}
