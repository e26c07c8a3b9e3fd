package com.solvivan.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;

import java.util.List;

import javax.swing.JPanel;

/**
 * Contract for a settings tab. save and load work on the local settings, while saveCube and
 * loadCube work on the cube configuration.
 */
public interface IConfigurationPanel {

    /**
     * Saves the settings to the parent filesystem, not the cube.
     */
    public void save();

    /**
     *
     * @param commands a list of all change commands to send after successfully saving the configuration
     */
    public void saveCube(List<ClientCommand> commands);

    /**
     * Loads all settings from the parents saved settings
     */
    public void load();

    /**
     * Loads all settings from the cubes current configuration
     */
    public void loadCube();

    /**
     * The component that shows this panel.
     */
    public JPanel getPanel();
}
