/*
 * Base for agents that run periodically. tick gates each call to runAgent on the enabled flag and
 * on the time since the last run, compared in milliseconds against the subclass interval. Agents
 * sort by name.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAgent implements Comparable<AbstractAgent>
{
    private static final Log log = LogFactory.getLog(AbstractAgent.class);
    
    /**
     * Set at construction, so an agent first runs one full interval after it is created, not on
     * the first tick.
     */
    private long                  _lastExecution = System.currentTimeMillis();
    
    public long getLastExecution() { return _lastExecution; }

    protected abstract long getInterval(TimeUnit unit);
    public abstract void runAgent(BuddyConnection connection) throws Exception;
    
    public abstract String getAgentName();
    public abstract IConfigurationPanel getConfigurationPanel(IConfigParent configParent);
    
    /**
     * Exceptions from runAgent are logged and swallowed, and _lastExecution is still updated. A
     * failing agent therefore waits a whole interval before it retries, instead of running again
     * on every tick.
     */
    void tick(BuddyConnection connection)
    {
        if(!isEnabled())
            return;
        
        if(System.currentTimeMillis() - _lastExecution < getInterval(TimeUnit.MILLISECONDS))
            return;
        
        try
        {
            log.debug("runAgent()");
            runAgent(connection);
        }
        catch(Exception e)
        {
            log.error("Error in tick()", e);
        }
        
        _lastExecution = System.currentTimeMillis();
    }
    
    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean enable);

    @Override
    public int compareTo(AbstractAgent o)
    {
        return getAgentName().compareTo(o.getAgentName());
    }
}
