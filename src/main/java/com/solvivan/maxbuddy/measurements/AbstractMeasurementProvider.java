package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents an object collecting measurements from a configurable source.
 * 
 */
public abstract class AbstractMeasurementProvider implements Comparable<AbstractMeasurementProvider> {

	private static final Log log = LogFactory
	        .getLog(AbstractMeasurementProvider.class);

	private List<TemperatureMeasurement> _temperatures = new LinkedList<TemperatureMeasurement>();
	private long _lastUpdate = 0;

	/**
	 * 
	 * @return a list of all sensors; may be null
	 */
	public List<TemperatureMeasurement> getSensors() {
		return _temperatures;
	}

	protected void update(List<TemperatureMeasurement> sensors) {
		_temperatures = sensors;
	}

	public long getLastUpdate() {
		return _lastUpdate;
	}

	/**
	 * @param unit the unit of the returned value
	 * @return the minimum time between two updates
	 */
	protected abstract long getInterval(TimeUnit unit);

	public abstract void updateTemperatures() throws Exception;

	/**
	 * @return name of this provider
	 */
	public abstract String getProviderName();

	/**
	 * Return the configuration panel if there are configurable properties for this implementation; may be null.
	 * 
	 * @param configParent
	 * @return
	 */
	public abstract IConfigurationPanel getConfigurationPanel(IConfigParent configParent);

	void tick() {
		if (!isEnabled()) {
			return;
		}
		if ((System.currentTimeMillis() - _lastUpdate) < getInterval(TimeUnit.MILLISECONDS)) {
			return;
		}
		try {
			log.debug("updateTemperatures()");
			updateTemperatures();
		}
		catch (Exception e) {
			log.error("Error in tick()", e);
		}
		_lastUpdate = System.currentTimeMillis();
	}

	/**
	 * 
	 * @return true to enable
	 */
	public abstract boolean isEnabled();

	public abstract void setEnabled(boolean enable);

	@Override
	public int compareTo(AbstractMeasurementProvider o) {
		return getProviderName().compareTo(o.getProviderName());
	}

}
