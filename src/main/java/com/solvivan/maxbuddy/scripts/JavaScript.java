/*
 * Loads a JavaScript file into a script engine, reads its metadata through the script's getInfo
 * function and runs its run function on a separate daemon thread with a timeout. execute is the
 * entry point. It first reloads the file when its modification time has changed, then runs the
 * script either once for an attached observer or on the interval schedule. An attached observer
 * receives reset, debug and exception notifications. The script's own debug function is appended
 * to its source and calls back into debug here through the _mbscript binding. The enabled flag is
 * kept in Settings under a key built from the file name.
 */
package com.solvivan.maxbuddy.scripts;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Messages;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaScript implements Comparable<JavaScript>
{

  private static final Log log = LogFactory.getLog(JavaScript.class);

  /**
   * Metadata that the script's getInfo function fills in. interval and timeout are in seconds,
   * because executeNow multiplies both by 1000.
   */
  public static class ScriptInfo
  {
    public String name = Messages.getString("script.unnamed");
    public String description = Messages.getString("script.default-description");
    public int interval = 60;
    public int timeout = 30;

    public String getName()
    {
      return this.name;
    }

    public String getDescription()
    {
      return this.description;
    }

    public int getInterval()
    {
      return this.interval;
    }

    public int getTimeout()
    {
      return this.timeout;
    }
  }

  private final File _scriptFile;
  /**
   * Holds the file's lastModified value from the last load. It starts at 0, so the first reload
   * loads the file. A missing file also reports 0, so a missing file is never loaded.
   */
  private long _lastReload;
  /**
   * Set to the engine after a successful eval and null before or after a failed load; executeNow
   * does nothing else while it is null.
   */
  private Invocable _invocable;
  private ScriptInfo _info = new ScriptInfo();
  private IScriptObserver _observer;
  /**
   * Set by setListener so the next execute runs the script once for the newly attached observer.
   */
  private boolean _executeOnce;
  /**
   * Epoch milliseconds at which the next scheduled run is due. 0 means it is due at once.
   */
  private long _nextExecution;

  JavaScript( final File scriptFile ) throws Exception
  {
    this._scriptFile = scriptFile;
    reload();
  }

  public File getScriptFile()
  {
    return this._scriptFile;
  }

  public ScriptInfo getInfo()
  {
    return this._info;
  }

  /**
   * Orders scripts by their info names and falls back to file names when either info name is null.
   */
  public int compareTo( JavaScript o )
  {
    if( (this._info.name != null) && (o._info.name != null) )
      return this._info.name.compareTo( o._info.name );
    return this._scriptFile.getName().compareTo( o._scriptFile.getName() );
  }

  public boolean isEnabled()
  {
    return Settings.getBoolean( "script.enabled." + this._scriptFile.getName(), false );
  }

  public void setEnabled( boolean selected )
  {
    Settings.putBoolean( "script.enabled." + this._scriptFile.getName(), selected );
  }

  /**
   * reload() is always evaluated first, so every call picks up file changes. A changed file or a
   * pending one-time run starts an immediate run only while an observer is attached. Otherwise the
   * script runs when it is enabled or observed and its due time has passed.
   */
  synchronized void execute( BuddyConnection connection ) throws Exception
  {
    if( ((reload()) || (this._executeOnce)) && (this._observer != null) )
    {
      this._executeOnce = false;
      executeNow( connection );
    }
    else if( ((isEnabled()) || (this._observer != null)) && (System.currentTimeMillis() >= this._nextExecution) )
    {
      executeNow( connection );
    }
  }

  /**
   * The next due time is set before anything else, so an unloaded or failing script still waits a
   * full interval; with interval 60 it becomes now + 60000 ms. The script then gets util, buddy
   * and connection bindings, and run executes on its own thread while this thread polls.
   */
  private void executeNow( BuddyConnection connection ) throws Exception
  {
    // The observer is read once into a local, so a listener change during the run does not switch
    // targets halfway.
    IScriptObserver observer = this._observer;
    try
    {
      this._nextExecution = (System.currentTimeMillis() + this._info.interval * 1000L);
      if( this._invocable == null )
        return;
      log.debug( "executeScript(" + this._scriptFile.getName() + ")" );
      if( observer != null )
        observer.pushDebug( "Skript ausführen..." );
      ScriptUtil util = new ScriptUtil( connection );
      ((ScriptEngine)this._invocable).put( "util", util );
      ((ScriptEngine)this._invocable).put( "buddy", util );
      ((ScriptEngine)this._invocable).put( "connection", connection );
      // These carry the worker thread's completion and failure back to the polling thread.
      final AtomicBoolean done = new AtomicBoolean();
      final AtomicReference exception = new AtomicReference();
      Thread t = new Thread( new Runnable()
      {
        public void run()
        {
          try
          {
            JavaScript.this._invocable.invokeFunction( "run" );
          }
          catch( Exception e )
          {
            exception.set( e );
          }
          done.set( true );
        }
      } );
      t.setName( "Script:" + this._scriptFile.getName() );
      t.setDaemon( true );
      t.start();
      long start = System.currentTimeMillis();
      // With timeout 30, the loop gives up once more than 30000 ms have passed, stops the worker
      // and leaves.
      while( !done.get() )
      {
        Utils.sleep( 0.05D );
        if( System.currentTimeMillis() - start <= this._info.timeout * 1000L )
          continue;
        log.error( "Cancelling script: " + this._scriptFile.getName() + ", timeout limit exceeded: " + this._info.timeout );
        t.stop();
        done.set( true );
      }
      long stop = System.currentTimeMillis();
      log.debug( "Script execution time: " + (stop - start) + "ms" );
      // A failure inside run is rethrown here on the caller's thread. A ScriptException is also
      // passed to the observer before it propagates.
      if( exception.get() != null )
        throw ((Exception)exception.get());
    }
    catch( ScriptException ex )
    {
      if( observer != null )
        observer.pushException( ex );
      throw ex;
    }
  }

  /**
   * Returns false when the file's modification time is unchanged, and true after any reload
   * attempt, whether or not it succeeded.
   */
  private boolean reload() throws Exception
  {
    if( this._lastReload == this._scriptFile.lastModified() )
      return false;

    this._lastReload = this._scriptFile.lastModified();
    // The invocable is cleared before evaluation, so after a failure executeNow returns early.
    // The info and the schedule start anew, so a script fixed after a failure runs again.
    this._invocable = null;
    this._info = new ScriptInfo();
    this._nextExecution = 0;

    IScriptObserver observer = this._observer;
    if( observer != null )
      observer.reset();

    log.debug( "Loading script: " + this._scriptFile.getName() );

    String script = FileUtils.readFileToString( this._scriptFile, "UTF-8" );
    // The appended helper lets scripts call debug(str), which reaches this object's debug method
    // through the _mbscript binding.
    script = script + "\n\nfunction debug( str ) { _mbscript.debug( str ); }";
    ScriptEngineManager factory = new ScriptEngineManager();
    ScriptEngine engine = factory.getEngineByName( "JavaScript" );
    engine.put( "_mbscript", this );
    try
    {
      engine.eval( script );
      this._invocable = ((Invocable)engine);
      // getInfo fills a fresh ScriptInfo. Any fields the script leaves unset keep their defaults.
      this._invocable.invokeFunction( "getInfo", this._info );
    }
    catch( ScriptException ex )
    {
      // On failure the info shows the file name and a failure text. The interval of 86400000
      // seconds pushes each later scheduled run far out, until a file change resets the schedule.
      log.error( "Error evaluating script", ex );
      this._info.name = this._scriptFile.getName();
      this._info.description = Messages.getString( "script.evaluation-failed" );
      this._info.interval = 86400000;
      if( observer != null )
        observer.pushException( ex );
    }
    return true;
  }

  public void debug( String message )
  {
    log.debug( "[" + this._scriptFile.getName() + "]: " + message );

    IScriptObserver observer = this._observer;
    if( observer == null )
      return;
    observer.pushDebug( message );
  }

  public IScriptObserver getListener()
  {
    return this._observer;
  }

  /**
   * Attaching an observer reloads the file and ignores any error, then flags one run. While the
   * observer is null, execute leaves the flag set until an observer is attached.
   */
  public void setListener( IScriptObserver observer )
  {
    this._observer = observer;
    try
    {
      reload();
    }
    catch( Exception ignored )
    {
    }
    this._executeOnce = true;
  }
}
