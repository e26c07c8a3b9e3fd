package com.solvivan.maxbuddy.connection;

/**
 * A connection to no cube. Nothing creates one; the update check tells it apart.
 */
public abstract class DummyConnection extends BuddyConnection {
}
