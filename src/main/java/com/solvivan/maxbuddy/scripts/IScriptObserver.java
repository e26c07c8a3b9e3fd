/*
 * Receives resets, debug messages and script errors pushed by a running script.
 */
package com.solvivan.maxbuddy.scripts;

import javax.script.ScriptException;

public interface IScriptObserver
{
  void reset();

  void pushDebug( String message );

  void pushException( ScriptException ex );
}
