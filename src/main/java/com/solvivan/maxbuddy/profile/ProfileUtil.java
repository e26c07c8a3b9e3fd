/*
 * Converts room week temperature profiles between the cube state and an editable text format, and
 * works out when a room's temperature will next change. createNewProfile writes per-room blocks of
 * RoomID=, DayID= and time=temperature lines. processProfile parses such lines back into one
 * SetRoomWeekTemperatureProfile command per room. getNextSwitchPoint chooses by control mode: in
 * Auto it converts stop times into start times and scans forward in five-minute steps, and in
 * Temporary it reads the profile at the temporary mode's end. Both directions use the default
 * locale's short time format, so a file parses back only under a locale that formats times the
 * same way.
 */
package com.solvivan.maxbuddy.profile;

import com.solvivan.maxbuddy.Utils;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IDayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.Temperature;
import de.eq3.max.al.core.cubestate.TemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.WeekTemperatureProfile;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for profile handling and operations
 */
public class ProfileUtil
{
    private static final Log log = LogFactory.getLog(ProfileUtil.class);
    
    /**
     * Creates a new profile from the current cube state
     */
    public static List<String> createNewProfile(IMaxCubeState state)
    {
        List<String> lines = new LinkedList<String>();
        for(IRoom room : state.getRooms())
        {
            lines.addAll(createNewProfile(room));
        }
        return lines;
    }
    
    /**
     * Emits a header block for the room, then for each day a localized day-name comment, the DayID
     * line and one line per switch point, e.g. "22:00=17.0" under a 24-hour locale. Lines starting
     * with # are skipped by processProfile, so only the RoomID, DayID and time lines matter when
     * the file is read back.
     */
    public static List<String> createNewProfile(IRoom room)
    {
        List<String> lines = new LinkedList<String>();
        
        lines.add("");
        lines.add("#####################################");
        lines.add("# Profile for Room " + room.getName());
        lines.add("RoomID="+ room.getId());
        lines.add("#####################################");
        
        IWeekTemperatureProfile profile = room.getWeekTemperatureProfile();
        List<IDayTemperatureProfile> profiles = profile.getDayTemperatureProfiles();
        // Sorts the returned day profiles by numeric day value so the days are written in that
        // order.
        Collections.sort(profiles, new Comparator<IDayTemperatureProfile>() {

            @Override
            public int compare(IDayTemperatureProfile o1, IDayTemperatureProfile o2)
            {
                return Integer.valueOf(o1.getDayOfWeek().getValue()).compareTo(Integer.valueOf(o2.getDayOfWeek().getValue()));
            }

        });
        
        for (IDayTemperatureProfile day : profile.getDayTemperatureProfiles())
        {
            lines.add("");
            lines.add("# " + day.getDayOfWeek().getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                Locale.getDefault()));
            lines.add("DayID="+ day.getDayOfWeek().getValue());
            for (ITemperatureProfileSwitchPoint sp : day.getSwitchPoints())
            {
                // Writes the stop time, where this temperature ends; processProfile stores it back
                // as the stop.
                lines.add(DateFormat.getTimeInstance(DateFormat.SHORT).format(sp.getStop().getTime()) + "=" + sp.getTemperature().getValue());
            }
        }
        
        return lines;
    }
    
    public static List<ClientCommand> processProfile(File f) throws Exception
    {
        // Works as a small state machine: RoomID= opens a new command and day list, DayID= adds a
        // day to the current room, and every other non-comment line is a time=temperature switch
        // point for the current day.
        List<String> contents = FileUtils.readLines(f, "ISO-8859-1");
        List<ClientCommand> cmds = new LinkedList<ClientCommand>();
        List<IDayTemperatureProfile> profiles = null;
        List<ITemperatureProfileSwitchPoint> switchpoints = null;
        
        log.debug("Start parsing profile...");
        for(String line : contents)
        {
            line = line.trim();
            // Trimming first lets indented comments and whitespace-only lines be skipped too,
            // which covers the headers createNewProfile writes.
            if(line.startsWith("#") || line.length() == 0)
                continue;
            
            log.debug("Parse: "+line);
            
            // ProfileName lines are accepted but carry nothing into the commands.
            if(line.startsWith("ProfileName="))
            {
                continue;
            }
            
            if(line.startsWith("RoomID="))
            {
                WeekTemperatureProfile profile = new WeekTemperatureProfile();
                profiles = new LinkedList<IDayTemperatureProfile>();
                profile.setDayTemperatureProfiles(profiles);
                // A time line belongs to a day of this room, never to the previous room.
                switchpoints = null;
                
                SetRoomWeekTemperatureProfile command;
                cmds.add(command = new SetRoomWeekTemperatureProfile());
                // The room ID is the text after the first '='; a non-numeric value throws
                // NumberFormatException.
                command.setRoomId(Integer.parseInt(line.substring(line.indexOf('=')+1)));
                command.setWeekTemperatureProfile(profile);
                continue;
            }
            
            if(line.startsWith("DayID="))
            {
                // profiles stays null until the first RoomID, so a day appearing before any room
                // is rejected here.
                if(profiles == null)
                    throw new IllegalArgumentException("Profile error: Detected DayID without previous RoomID");
                DayTemperatureProfile currentDay;
                profiles.add(currentDay = new DayTemperatureProfile(DayOfWeek.fromValue(Integer.parseInt(line.substring(line.indexOf('=')+1)))));
                // The new list receives the following time lines until the next DayID or RoomID
                // replaces or clears it.
                currentDay.setSwitchPoints(switchpoints = new LinkedList<ITemperatureProfileSwitchPoint>());
                continue;
            }
            
            
            // Reached only by lines that are neither comments nor RoomID or DayID lines, so a time
            // line before any DayID of the current room fails here.
            if(switchpoints == null)
                throw new IllegalArgumentException("Profile error: Misplaced time");
            
            // A line without '=' makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            String time = line.substring(0, line.indexOf('='));
            String temp = line.substring(line.indexOf('=') + 1);
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateFormat.getTimeInstance(DateFormat.SHORT).parse(time));
            
            TemperatureProfileSwitchPoint switchPoint = new TemperatureProfileSwitchPoint();
            switchPoint.setStop(cal);
            switchPoint.setTemperature(new Temperature(Double.parseDouble(temp)));
            switchpoints.add(switchPoint);
        }
        
        return cmds;
    }
    
    /**
     * Only Auto and Temporary rooms have a next profile change, and every other mode throws. The
     * Auto path returns null when no change is found within eight days.
     */
    public static SwitchPoint getNextSwitchPoint(IRoom room)
    {
        if(room.getControlMode() == RoomControlMode.Auto)
        {
            return getNextSwitchPoint(room, Calendar.getInstance());
        }
        else if(room.getControlMode() == RoomControlMode.Temporary)
        {
            return getNextTemperatureAfterTemporary(room);
        }
        else
        {
            throw new IllegalArgumentException("Invalid room control mode: "+ room.getControlMode());
        }
    }
    
    /**
     * Flattens the week profile into one list of stop times, merges neighbours with equal
     * temperatures, then turns each stop time into the start time of the following temperature.
     */
    private static List<ProfileSwitchPoint> convertSwitchPoints(IRoom room)
    {
        LinkedList<ProfileSwitchPoint> convertedSwitchPoints = new LinkedList<ProfileSwitchPoint>();
        LinkedList<ITemperatureProfileSwitchPoint> switchPoints = new LinkedList<ITemperatureProfileSwitchPoint>();
        
        List<IDayTemperatureProfile> profiles = room.getWeekTemperatureProfile().getDayTemperatureProfiles();
        for(IDayTemperatureProfile profile : profiles)
        {
            for(ITemperatureProfileSwitchPoint sp : profile.getSwitchPointsNormalized())
            {
                ITemperatureProfileSwitchPoint clone = cloneSP(sp);
                // Moves the cloned stop onto the weekday of the profile it came from, keeping its
                // hour and minute.
                clone.getStop().set(Calendar.DAY_OF_WEEK, profile.getDayOfWeek().getCalendar().get(Calendar.DAY_OF_WEEK));
                // A stop of 00:00 marks the end of that day, so it is moved one day forward to
                // become the start of the next day.
                if(clone.getStop().get(Calendar.HOUR_OF_DAY) == 0 &&
                   clone.getStop().get(Calendar.MINUTE) == 0)
                {
                   clone.getStop().add(Calendar.DAY_OF_MONTH, 1);
                }
                switchPoints.add(clone);
            }
        }
        
        //remove duplicate switchpoints (same temperatures in a row)
        for(int i = 0; i < switchPoints.size()-1; ++i)
        {
            ITemperatureProfileSwitchPoint p1 = switchPoints.get(i);
            ITemperatureProfileSwitchPoint p2 = switchPoints.get(i+1);
            if(p1.getTemperature().getValue() == p2.getTemperature().getValue())
            {
                // Removing the earlier point keeps the later stop, so the shared temperature lasts
                // until then. Setting i to -1 restarts the scan at 0, e.g. 17,17,21 becomes 17,21
                // with the second 17's stop. The last and first points are not compared with each
                // other.
                switchPoints.remove(i);
                i = -1;
            }
        }
        
        //convert to new format
        for(int i = 0; i < switchPoints.size(); ++i)
        {
            ITemperatureProfileSwitchPoint newTemperature = switchPoints.get(i);
            ITemperatureProfileSwitchPoint startTime;
            // Each temperature starts where the previous one stopped, and the first wraps round to
            // the last stop. Example: stops 06:00 at 17 and 22:00 at 21 give 17 starting at 22:00
            // and 21 starting at 06:00.
            if(i == 0)
            {
                startTime = switchPoints.getLast();
            }
            else
            {
                startTime = switchPoints.get(i-1);
            }
            // Only day of week, hour and minute are copied onto a current-time calendar, which is
            // all that ProfileSwitchPoint's getters read.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, startTime.getStop().get(Calendar.DAY_OF_WEEK));
            cal.set(Calendar.HOUR_OF_DAY, startTime.getStop().get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, startTime.getStop().get(Calendar.MINUTE));
            convertedSwitchPoints.add(new ProfileSwitchPoint(cal, newTemperature.getTemperature().getValue()));
        }
        
        return convertedSwitchPoints;
    }
    
    /**
     * Returns the first five-minute slot from the given time onward whose day, hour and minute
     * equal a converted start and whose temperature differs from the room's current set point.
     */
    private static SwitchPoint getNextSwitchPoint(IRoom room, Calendar time)
    {
        List<ProfileSwitchPoint> switchPoints = convertSwitchPoints(room);
        
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(time.getTime());
        // Rounds up to a multiple of five minutes, e.g. 10:02 becomes 10:05 while 10:05 stays, so
        // the scan runs on the :00, :05, ... grid and never matches start times off that grid.
        while(calTime.get(Calendar.MINUTE) % 5 != 0)
        {
            calTime.add(Calendar.MINUTE, 1);
        }

        //look up to eight days into the future in 5 minute steps
        for(int i = 0; i < 576*4; ++i)
        {
            for(ProfileSwitchPoint psp : switchPoints)
            {
                if(psp.getDay() == calTime.get(Calendar.DAY_OF_WEEK) &&
                   psp.getHour() == calTime.get(Calendar.HOUR_OF_DAY) &&
                   psp.getMinute() == calTime.get(Calendar.MINUTE) && 
                   psp.getTemperature() != room.getSetPointTemperature())
                {
                    //we found the next switchpoint!
                    return new SwitchPoint(calTime.getTime(), psp.getTemperature());
                }
            }
            // 576*4 = 2304 steps of 5 minutes is 11520 minutes, or eight days; when none of them
            // matches, null is returned.
            calTime.add(Calendar.MINUTE, 5);
        }
        return null;
    }
    
    /**
     * Looks up the day profile for the temporary mode's stop date and the switch point it reports
     * for the stop hour; the returned start is the stop date itself.
     */
    private static SwitchPoint getNextTemperatureAfterTemporary(IRoom room)
    {
        Calendar stopDay = Calendar.getInstance();
        IWeekTemperatureProfile profile = room.getWeekTemperatureProfile();
        
        Date stop = room.getTemporaryModeStopDate();
        stopDay.setTime(stop);
        DayOfWeek stopDayOfWeek = Utils.getSafeDay(stopDay);
        
        IDayTemperatureProfile stopDayProfile = profile.getDayTemperatureProfile(stopDayOfWeek);
        ITemperatureProfileSwitchPoint sp = stopDayProfile.switchPointAt(stopDay.get(Calendar.HOUR_OF_DAY));
        return new SwitchPoint(stop, sp.getTemperature().getValue());
    }
    
    /**
     * Copies the stop time and temperature value into new objects, so convertSwitchPoints can
     * shift day and date without touching the room's profile.
     */
    private static ITemperatureProfileSwitchPoint cloneSP(ITemperatureProfileSwitchPoint originalSP) {
        ITemperatureProfileSwitchPoint sp = new TemperatureProfileSwitchPoint();
        Calendar cal = Calendar.getInstance();
        cal.setTime(originalSP.getStop().getTime());
        sp.setStop(cal);
        Temperature temperature = new Temperature();
        temperature.setValue(originalSP.getTemperature().getValue());
        sp.setTemperature(temperature);
        return sp;
    }
    
    /**
     * Result of the next-change lookup: when the temperature changes and to what value. The
     * constructor is private, so only ProfileUtil creates instances.
     */
    public static class SwitchPoint
    {
        public final Date start;
        public final double temp;
        
        private SwitchPoint(Date start, double temp)
        {
            this.start = start;
            this.temp = temp;
        }
        
        @Override
        public String toString()
        {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + " -> " + temp;
        }
    }
}
