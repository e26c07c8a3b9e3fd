/*
 * Holds the fixed set of agents, sorted by name once at class load. create builds a TimerTask
 * that, on each run, ticks every agent enabled at that moment; each agent's own interval decides
 * whether it actually runs.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.connection.BuddyConnection;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class Agents
{
    public static final List<AbstractAgent> AGENTS = new LinkedList<AbstractAgent>();
    
    static
    {
        AGENTS.add(new FileExport());
        AGENTS.add(new HTTPExport());
        AGENTS.add(new ValveObserver());
        AGENTS.add(new ETHRLYObserver());
        
        Collections.sort(AGENTS);
    }

    /**
     * Builds a new list in name order on each call; tick checks isEnabled again before running an
     * agent.
     */
    private static List<AbstractAgent> getActiveAgents()
    {
        List<AbstractAgent> agents = new LinkedList<AbstractAgent>();
        
        for(AbstractAgent a : AGENTS)
            if(a.isEnabled())
                agents.add(a);
        return agents;
    }
    
    public static TimerTask create(final BuddyConnection connection)
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                for(AbstractAgent agent : getActiveAgents())
                    agent.tick(connection);
            }
        };
    }
}
