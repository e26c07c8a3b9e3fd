/*
 * Keeps the global list of scripts found in the script directory and supplies two timer tasks: one
 * executes every script, the other rescans the directory. The list is first filled when the class
 * loads. checkScripts builds the new list from the current one, so existing script objects keep
 * their state, and then replaces the shared list's contents. Because the list is a
 * CopyOnWriteArrayList, a task that is executing scripts iterates over a snapshot.
 */
package com.solvivan.maxbuddy.scripts;

import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Launcher;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Scripts
{
  private static final Log log = LogFactory.getLog(Scripts.class);

  public static final List<JavaScript> SCRIPTS = new CopyOnWriteArrayList<JavaScript>();

  static
  {
    checkScripts();
  }

  public static void checkScripts()
  {
    File[] scriptFiles = Launcher.SCRIPT_DIR.listFiles();
    // An empty or unlistable directory drops every script.
    if( (scriptFiles == null) || (scriptFiles.length == 0) )
    {
      SCRIPTS.clear();
      return;
    }

    List<JavaScript> newScripts = new LinkedList<JavaScript>( SCRIPTS );
    for( File f : scriptFiles )
    {
      if( f.getName().endsWith( ".js" ) )
      {
        // Files are matched by File equality, so each file is loaded only once.
        boolean alreadyAdded = false;
        for( JavaScript js : newScripts )
        {
          if( js.getScriptFile().equals( f ) )
            alreadyAdded = true;
        }
        if( !alreadyAdded )
          try
          {
            newScripts.add( new JavaScript( f ) );
          }
          catch( Exception ex )
          {
            log.error( "Script evaluation failed", ex );
          }
      }
    }
    // Iterating over an array copy lets entries whose files were deleted be removed from the list
    // safely.
    for( JavaScript js : newScripts.toArray( new JavaScript[newScripts.size()] ) )
    {
      if( !js.getScriptFile().isFile() )
        newScripts.remove( js );
    }
    Collections.sort( newScripts );
    SCRIPTS.clear();
    SCRIPTS.addAll( newScripts );
  }

  public static TimerTask create( final BuddyConnection connection )
  {
    return new TimerTask()
    {
      public void run()
      {
        // A failing script is logged, and the remaining scripts still run.
        for( JavaScript script : Scripts.SCRIPTS )
          try
          {
            script.execute( connection );
          }
          catch( Exception ex )
          {
            Scripts.log.error( "Error while executing script", ex );
          }
      }
    };
  }

  public static TimerTask createObserver( final BuddyConnection connection )
  {
    return new TimerTask()
    {
      public void run()
      {
        Scripts.checkScripts();
      }
    };
  }
}
