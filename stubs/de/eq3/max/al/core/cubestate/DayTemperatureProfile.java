/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DayTemperatureProfile implements IDayTemperatureProfile, Serializable {
	private static final long serialVersionUID = 1L;
	private final DayOfWeek _day;
	private List<ITemperatureProfileSwitchPoint> _switchPoints = new LinkedList<ITemperatureProfileSwitchPoint>();

	public DayTemperatureProfile(DayOfWeek day) {
		_day = day;
	}

	public DayOfWeek getDayOfWeek() {
		return _day;
	}

	public List<ITemperatureProfileSwitchPoint> getSwitchPoints() {
		return _switchPoints;
	}

	public void setSwitchPoints(List<ITemperatureProfileSwitchPoint> switchPoints) {
		_switchPoints = switchPoints;
	}

	/** Minutes of the day at which a switch point stops; 00:00 counts as 24:00. */
	private static int stopMinutes(ITemperatureProfileSwitchPoint sp) {
		int m = sp.getStop().get(Calendar.HOUR_OF_DAY) * 60 + sp.getStop().get(Calendar.MINUTE);
		return m == 0 ? 24 * 60 : m;
	}

	public List<ITemperatureProfileSwitchPoint> getSwitchPointsNormalized() {
		List<ITemperatureProfileSwitchPoint> sorted = new ArrayList<ITemperatureProfileSwitchPoint>(_switchPoints);
		sorted.sort(Comparator.comparingInt(DayTemperatureProfile::stopMinutes));
		List<ITemperatureProfileSwitchPoint> normalized = new LinkedList<ITemperatureProfileSwitchPoint>();
		for (ITemperatureProfileSwitchPoint sp : sorted) {
			normalized.add(sp);
			if (stopMinutes(sp) == 24 * 60) break;
		}
		return normalized;
	}

	public ITemperatureProfileSwitchPoint switchPointAt(int hour) {
		List<ITemperatureProfileSwitchPoint> normalized = getSwitchPointsNormalized();
		for (ITemperatureProfileSwitchPoint sp : normalized)
			if (stopMinutes(sp) > hour * 60) return sp;
		return normalized.isEmpty() ? null : normalized.get(normalized.size() - 1);
	}
}
