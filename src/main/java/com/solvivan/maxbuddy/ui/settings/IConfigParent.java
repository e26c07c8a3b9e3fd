package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.connection.BuddyConnection;

/**
 * Represents the parent component
 *
 */
public interface IConfigParent {

    /**
     * Saves all pending changes and loads the new configuration.
     */
    public void requestRefresh();

    /**
     * The connection handed to every panel created with this parent.
     */
    public BuddyConnection getConnection();

}
