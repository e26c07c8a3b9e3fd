/*
 * Holds a fixed registry of five measurement providers, sorted once at class load by their natural
 * ordering. It also builds a TimerTask that calls tick() on every provider enabled at that moment
 * each time it runs. Because the enabled flag is checked again on each run, changing a provider's
 * setting takes effect at the next run.
 */
package com.solvivan.maxbuddy.measurements;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class MeasurementProviders
{
	public static final List<AbstractMeasurementProvider> PROVIDERS = new LinkedList<AbstractMeasurementProvider>();
	
	static
	{
		PROVIDERS.add(new IPWEMeasurementProvider());
		PROVIDERS.add(new TFAMeasurementProvider());
		PROVIDERS.add(new DWDMeasurementProvider());
		PROVIDERS.add(new YahooMeasurementProvider());
		PROVIDERS.add(new WUTMeasurementProvider());
		Collections.sort(PROVIDERS);		
	}
	
	public static List<AbstractMeasurementProvider> getActivemeasurementProviders()
	{
		List<AbstractMeasurementProvider> providers = new LinkedList<AbstractMeasurementProvider>();
		for(AbstractMeasurementProvider p : PROVIDERS)
		{
			if(p.isEnabled())
				providers.add(p);
		}
		return providers;
	}
	
	public static TimerTask create()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				for(AbstractMeasurementProvider provider : getActivemeasurementProviders())
				{
					provider.tick();
				}
			}
		};
	}
}
