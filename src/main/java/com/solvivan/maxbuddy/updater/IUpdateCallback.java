/*
 * Receives version details when the update check reports a newer release.
 */
package com.solvivan.maxbuddy.updater;

public interface IUpdateCallback {
    void updateAvailable(UpdateCheck.UpdateInfo info);
}
