/*
 * Script-facing helper that JavaScript binds as util and buddy. It reads rooms and devices from
 * the connection's last known state, sends commands that change room modes, decalcification and
 * profiles, and sends email over SMTP. getRoomMode and setRoomMode(RoomState) use the same format,
 * a mode string plus string parameters, so a script can save a room's state and restore it later.
 * In setRoomMode and setRoomDecalcification, a room ID of 0 stands for every room, through the
 * private getRooms(int). Profiles are files in the profile directory and are identified by their
 * ProfileName= line.
 */
package com.solvivan.maxbuddy.scripts;

import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.profile.ProfileUtil;
import com.solvivan.maxbuddy.ui.ProfileWindowBuilder;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.devices.ShutterContactDeviceState;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptUtil
{
    private static final Log log = LogFactory.getLog(ScriptUtil.class);

    /**
     * These mode strings are accepted by setRoomMode. getRoomMode returns only AUTO, MANUAL and
     * TEMPORARY, never AUTO_TEMPERATURE.
     */
    public static String MODE_AUTO = "AUTO";
    public static String MODE_MANUAL = "MANUAL";
    public static String MODE_AUTO_TEMPERATURE = "AUTO_TEMPERATURE";
    public static String MODE_TEMPORARY = "TEMPORARY";
    private final BuddyConnection _connection;

    public ScriptUtil(final BuddyConnection connection)
    {
        this._connection = connection;
    }

    /**
     * Writes the SMTP host into the system properties and uses the default session. The transport
     * then connects with the given host, username and password. Returns true once the message is
     * sent, or false after logging a MessagingException.
     */
    public boolean sendEmail(final String host, final String username, final String password, final String from,
        final String to, final String subject, final String body)
    {
        Properties properties = System.getProperties();
        properties.setProperty("mail.smtp.host", host);
        Session session = Session.getDefaultInstance(properties);
        try
        {
            log.info("Sending mail to " + to + " via " + host);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setSentDate(new Date());
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            message.setText(body);
            Transport tr = session.getTransport("smtp");
            tr.connect(host, username, password);
            try
            {
                message.saveChanges();
                tr.sendMessage(message, message.getAllRecipients());
            }
            finally
            {
                // Closing in finally releases the transport even when sending throws.
                tr.close();
            }
            return true;
        }
        catch (MessagingException ex)
        {
            log.error("Mail transport failed", ex);
        }
        return false;
    }

    public List<IRoom> getRooms()
    {
        return this._connection.getLastState().getRooms();
    }

    /**
     * Searches rooms in state order and returns the first device whose serial number matches, or
     * null when none does.
     */
    public IDevice getDevice(String serial)
    {
        List<IRoom> rooms = getRooms();
        for (IRoom room : rooms)
        {
            for (IDevice device : room.getDevices())
            {
                if (device.getSerialNumber().equals(serial))
                {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * IDs come in the same order as the rooms in the last state.
     */
    public int[] getRoomIDs()
    {
        List<IRoom> rooms = this._connection.getLastState().getRooms();
        int[] ids = new int[rooms.size()];
        for (int i = 0; i < rooms.size(); ++i)
            ids[i] = rooms.get(i).getId();
        return ids;
    }

    /**
     * Matches names without regard to case. The first match wins among duplicate names, and -1
     * means no room matched.
     */
    public int getRoomID(String name)
    {
        for (IRoom r : this._connection.getLastState().getRooms())
            if (r.getName().equalsIgnoreCase(name))
                return r.getId();
        return -1;
    }

    /**
     * Throws instead of returning null, so scripts get a ScriptException with the missing ID.
     */
    public IRoom getRoom(int roomID) throws ScriptException
    {
        for (IRoom r : this._connection.getLastState().getRooms())
            if (r.getId() == roomID)
                return r;
        throw new ScriptException("No room found for roomID " + roomID);
    }

    /**
     * True as soon as any shutter contact in the room reports an open window. A room with no
     * shutter contacts yields false.
     */
    public boolean isWindowOpen(int roomID) throws ScriptException
    {
        IRoom room = getRoom(roomID);
        for (IDevice device : room.getDevices())
            if ((device.getDeviceType() == DeviceType.ShutterContact) &&
                (((ShutterContactDeviceState) device.getState()).isWindowOpen()))
                return true;
        return false;
    }

    /**
     * Parameters depend on the mode. AUTO has none, MANUAL has the set-point temperature, and
     * TEMPORARY adds the stop date in epoch milliseconds. For example, a temporary 21.0 until
     * millis 1000 gives ["21.0", "1000"], which setRoomMode accepts unchanged.
     */
    public RoomState getRoomMode(int roomID) throws ScriptException
    {
        IRoom room = getRoom(roomID);
        String mode = null;
        if (room.getControlMode() == RoomControlMode.Auto)
            mode = MODE_AUTO;
        else if (room.getControlMode() == RoomControlMode.Permanently)
            mode = MODE_MANUAL;
        else if (room.getControlMode() == RoomControlMode.Temporary)
            mode = MODE_TEMPORARY;
        else
            throw new ScriptException("Room is in invalid state: " + room.getControlMode());

        List parameters = new LinkedList();
        // Reference comparison holds here, because mode was assigned directly from the constants
        // above.
        if (mode != MODE_AUTO)
        {
            parameters.add(String.valueOf(room.getSetPointTemperature()));
            if (mode == MODE_TEMPORARY)
                parameters.add(String.valueOf(room.getTemporaryModeStopDate().getTime()));
        }
        return new RoomState(roomID, mode, (String[])parameters.toArray(new String[parameters.size()]));
    }

    public boolean setRoomMode(RoomState state) throws ScriptException
    {
        return setRoomMode(state.getRoomID(), state.getMode(), state.getParameters());
    }

    public boolean setRoomMode(int roomID, String mode) throws ScriptException
    {
        return setRoomMode(roomID, mode, new String[0]);
    }

    public boolean setRoomMode(int roomID, String mode, String temperature) throws ScriptException
    {
        return setRoomMode(roomID, mode, new String[] { temperature });
    }

    public boolean setRoomMode(int roomID, String mode, String temperature, String stop) throws ScriptException
    {
        return setRoomMode(roomID, mode, new String[] { temperature, stop });
    }

    /**
     * Resolves the target rooms first, so an unknown ID throws before any command is sent. AUTO
     * ignores the parameters, MANUAL and AUTO_TEMPERATURE need exactly one temperature, and
     * TEMPORARY needs a temperature plus an end time in epoch milliseconds. An unrecognized mode
     * sends nothing and still returns true.
     */
    public boolean setRoomMode(int roomID, String mode, String[] parameters) throws ScriptException
    {
        log.debug("Script#setRoomMode(" + roomID + ", " + mode + ", " + Arrays.toString(parameters) + ")");

        List<IRoom> affectedRooms = getRooms(roomID);
        double temperature;
        if (MODE_AUTO.equals(mode))
        {
            for (IRoom r : affectedRooms)
                this._connection.execute(new SetRoomAutoMode(r.getId()));
        }
        else if ((MODE_MANUAL.equals(mode)) || (MODE_AUTO_TEMPERATURE.equals(mode)))
        {
            if (parameters.length != 1)
                throw new ScriptException("Invalid parameters for mode " + mode);
            // Non-numeric temperature text makes getTemperature throw NumberFormatException rather
            // than ScriptException.
            temperature = getTemperature(parameters[0]);
            for (IRoom r : affectedRooms)
            {
                if (MODE_MANUAL.equals(mode))
                    this._connection.execute(new SetRoomPermanentMode(r.getId(), temperature));
                else if (MODE_AUTO_TEMPERATURE.equals(mode))
                    this._connection.execute(new SetRoomAutoModeWithTemperature(r.getId(), temperature));
            }
        }
        else if (MODE_TEMPORARY.equals(mode))
        {
            if (parameters.length != 2)
                throw new ScriptException("Invalid parameters for mode " + mode);
            temperature = getTemperature(parameters[0]);
            // The end time is parsed as epoch milliseconds, so "1000" means one second after the
            // epoch.
            Date endDate = new Date(Long.parseLong(parameters[1]));
            for (IRoom r : affectedRooms)
                this._connection.execute(new SetRoomTemporaryMode(r.getId(), temperature, endDate));
        }
        return true;
    }

    /**
     * An ID of 0 matches every room. Throwing when nothing matches means callers never act on an
     * empty list.
     */
    private List<IRoom> getRooms(int roomID) throws ScriptException
    {
        List<IRoom> rooms = new LinkedList<IRoom>();
        for (IRoom r : this._connection.getLastState().getRooms())
        {
            if ((r.getId() != roomID) && (roomID != 0))
                continue;
            rooms.add(r);
        }
        if (rooms.isEmpty())
            throw new ScriptException("No room(s) found for roomID " + roomID);
        return rooms;
    }

    /**
     * The same day and hour are applied to each matched room, in state order.
     */
    public void setRoomDecalcification(int roomID, int dayOfWeek, int hourOfDay) throws ScriptException
    {
        log.debug("Script#setRoomDecalcification(" + roomID + ", " + dayOfWeek + ", " + hourOfDay + ")");
        DayOfWeek dow = DayOfWeek.fromValue(dayOfWeek);

        List<IRoom> affectedRooms = getRooms(roomID);
        for (IRoom r : affectedRooms)
            this._connection.execute(new SetRoomConfigDecalcification(r.getId(), dow, hourOfDay));
    }

    /**
     * A profile is valid when some file in the profile directory carries a matching ProfileName
     * line.
     */
    public boolean isProfileValid(String profileName) throws ScriptException
    {
        log.debug("Script#isProfileValid(" + profileName + ")");

        return getProfileFile(profileName) != null;
    }

    /**
     * processProfile turns the file into commands, which are executed in order. Any failure is
     * wrapped in a ScriptException, and commands already sent before the failure stay sent.
     */
    public void activateProfile(String profileName) throws ScriptException
    {
        log.debug("Script#activateProfile(" + profileName + ")");

        File profileFile = getProfileFile(profileName);
        if (profileFile == null)
        {
            throw new ScriptException("No suitable script found for name " + profileName);
        }

        try
        {
            List<ClientCommand> cmds = ProfileUtil.processProfile(profileFile);
            for (ClientCommand c : cmds)
                this._connection.execute(c);
        }
        catch (Exception e)
        {
            throw new ScriptException(e);
        }
    }

    /**
     * A roomID of 0 saves every room. The header and ProfileName line are the format getProfileFile
     * searches for.
     */
    public void saveActiveProfile(String fileName, String profileName, int roomID) throws ScriptException
    {
        log.debug("Script#saveActiveProfile(" + fileName + ", " + roomID + ")");

        List profile = new LinkedList();
        profile.add("# MAX!Buddy Profile");
        profile.add("");
        profile.add("ProfileName=" + profileName);
        // Rooms are appended in last-state order, each as the lines from createNewProfile.
        for (IRoom room : this._connection.getLastState().getRooms())
        {
            if ((roomID != 0) && (room.getId() != roomID))
                continue;
            profile.addAll(ProfileUtil.createNewProfile(room));
        }
        try
        {
            // Replaces the file's contents. An IOException is wrapped so scripts see a
            // ScriptException.
            FileUtils.writeLines(new File(fileName), profile);
        }
        catch (IOException ex)
        {
            throw new ScriptException(ex);
        }
    }

    /**
     * Checks each file in the profile directory and returns the first one with a ProfileName line
     * whose value matches exactly, case included. Unreadable files are logged and skipped. Returns
     * null when the directory is empty or cannot be listed.
     */
    private File getProfileFile(String profileName)
    {
        File files[] = ProfileWindowBuilder.PROFILE_PATH.listFiles();
        if ((files == null) || (files.length == 0))
            return null;

        for (File f : files)
        {
            try
            {
                List<String> content = FileUtils.readLines(f, "ISO-8859-1");
                for (String s : content)
                {
                    if (!s.startsWith("ProfileName="))
                        continue;
                    // The name is the text after the first '=', so "ProfileName=Winter" yields
                    // "Winter". A non-matching line does not stop the scan of later lines.
                    String name = s.substring(s.indexOf('=') + 1);
                    if (!name.equals(profileName))
                        continue;
                    return f;
                }
            }
            catch (IOException ex)
            {
                log.error("Error parsing profile: " + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * "OFF" or "AUS" gives 4.5 and "ON" or "EIN" gives 30.5. Any other text is parsed as a number,
     * so "21.5" gives 21.5.
     */
    private double getTemperature(String value)
    {
        if (("OFF".equals(value)) || ("AUS".equals(value)))
            return 4.5D;
        if (("ON".equals(value)) || ("EIN".equals(value)))
            return 30.5D;
        return Double.parseDouble(value);
    }

    /**
     * Holds one room's mode and parameters as returned by getRoomMode. The parameters array is
     * stored as passed in.
     */
    public class RoomState
    {
        private final int _roomID;
        private final String _mode;
        private final String[] _parameters;

        public RoomState(int roomID, String mode, String[] parameters)
        {
            this._roomID = roomID;
            this._mode = mode;
            this._parameters = parameters;
        }

        public String[] getParameters()
        {
            return this._parameters;
        }

        public String getMode()
        {
            return this._mode;
        }

        public int getRoomID()
        {
            return this._roomID;
        }
    }
}
