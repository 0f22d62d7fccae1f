/*
 * Gathers machine identifiers by running operating-system commands and parsing their output.
 * Detection runs once, and its result is kept in a static field that later calls reuse; each call
 * returns a new copy. Windows and Linux try several sources in order and stop as soon as one
 * yields a value. Values shorter than four characters are dropped, and any failure while running a
 * command is logged at debug level, so the worst case is an empty list.
 */
package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.logging.LogManager;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Get IDs from the system.
 */

// CHECKSTYLE:OFF : CyclomaticComplexityCheck, NPathComplexityCheck
@InternalApi
public class SystemID
// CHECKSTYLE:ON
{

    /**
     * Identifiers shorter than this are ignored.
     */
    private static final int MIN_LENGTH = 4;

    /**
     * Null until the first call to get; an empty result is cached too, so detection never reruns.
     */
    private static List<String> cachedIds = null;

    /**
     * @return a List of detected IDs.
     */
    @Nonnull
    public static List<String> get()
    {
        if( cachedIds == null )
        {
            // not thread save, but the worst case is that a context switch results in the method getting calle
            // twice in a short time.
            cachedIds = detectIds();
        }
        // A copy is returned, so callers cannot change the cached list.
        return new ArrayList<>( cachedIds );
    }

    private static List<String> detectIds()
    {
        List<String> serials = new ArrayList<>();
        if( OS.isWindows() )
        {
            addWindowsSerials( serials );
        }
        else if( OS.isMac() )
        {
            addMacSerials( serials );
        }
        else
        {
            addLinuxSerials( serials );
        }
        return serials;
    }

    /**
     * The order is baseboard serial, then BIOS serial, then the volume serial of the system drive.
     */
    private static void addWindowsSerials( List<String> serials )
    {
        readCommandValue( serials, "WMIC baseboard GET SerialNumber", "SerialNumber" );
        if( serials.size() == 0 )
        {
            readCommandValue( serials, "WMIC bios GET SerialNumber", "SerialNumber" );
        }
        if( serials.size() == 0 )
        {
            String drive = System.getenv( "SystemDrive" );
            if( drive == null )
            {
                // Used when the SystemDrive environment variable is not set.
                drive = "C:";
            }
            readCommandValue( serials, "WMIC logicaldisk WHERE name='" + drive + "' GET VolumeSerialNumber", "VolumeSerialNumber" );
        }
    }

    @SuppressFBWarnings( value = {
                                   "COMMAND_INJECTION"
    }, justification = "No client parameter are used" )
    private static void readCommandValue( List<String> serials, String command, String elementName )
    {
        try
        {
            Process p = Runtime.getRuntime().exec( command );

            try( Scanner sc = new Scanner( p.getInputStream() ) )
            {
                while( sc.hasNext() )
                {
                    if( elementName.equalsIgnoreCase( sc.next() ) )
                    {
                        if( sc.hasNext() )
                        {
                            String serial = sc.next();
                            if( serial.equals( "=" ) )
                            {
                                serial = sc.next();
                            }
                            if( serial.length() >= MIN_LENGTH )
                            {
                                serials.add( serial );
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            // Any failure, including a missing token after "=", leaves the list unchanged.
            LogManager.getApplicationLogger().debug( ex );
        }
    }

    /**
     * Uses the first line containing "Serial Number" and takes the text after its first colon;
     * "Serial Number (system): XYZ1" gives "XYZ1".
     */
    private static void addMacSerials( List<String> serials )
    {
        try
        {
            Process p = Runtime.getRuntime().exec( "/usr/sbin/system_profiler SPHardwareDataType" );
            try( BufferedReader bf = new BufferedReader( new UTF8StreamReader( p.getInputStream() ) ) )
            {
                String line;
                while( ( line = bf.readLine() ) != null )
                {
                    if( line.contains( "Serial Number" ) )
                    {
                        // A matching line without a colon throws here, and the catch below absorbs
                        // it.
                        String serial = line.split( ":" )[1].trim();
                        if( serial.length() >= MIN_LENGTH )
                        {
                            serials.add( serial );
                        }
                        break;
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            LogManager.getApplicationLogger().debug( ex );
        }
    }

    /**
     * Each later source is tried only when the earlier ones added nothing.
     */
    private static void addLinuxSerials( List<String> serials )
    {
        addLsblkUuids( serials );
        if( serials.size() == 0 )
        {
            addDmidecodeSerials( serials );
        }
        if( serials.size() == 0 )
        {
            addLshalSerial( serials );
        }
    }

    /**
     * Tries the partition UUID first, then the filesystem UUID, of the device mounted at "/". A
     * row such as "sda1 / 1234-ABCD" adds "1234-ABCD" and returns at once, so at most one value is
     * added.
     */
    private static void addLsblkUuids( List<String> serials )
    {
        String[] commands = {
                               "lsblk -o KNAME,MOUNTPOINT,PARTUUID",
                               "lsblk -o KNAME,MOUNTPOINT,UUID"
        };
        for( String command : commands )
        {
            try
            {
                Process p = Runtime.getRuntime().exec( command );

                try( BufferedReader bf = new BufferedReader( new UTF8StreamReader( p.getInputStream() ) ) )
                {
                    String line;
                    while( ( line = bf.readLine() ) != null )
                    {
                        String[] lineValues = line.trim().split( "\\s+" );
                        // Rows with an empty column split into fewer than three values and are
                        // skipped.
                        if( lineValues.length == 3 && "/".equals( lineValues[1] ) )
                        {
                            String serial = lineValues[2];
                            if( serial.length() < MIN_LENGTH )
                            {
                                // too short, try the next command
                                break;
                            }
                            serials.add( serial );
                            return;
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                // A failed command is logged and the next one is tried.
                LogManager.getApplicationLogger().debug( e );
            }
        }
    }

    /**
     * Adds the trimmed text that follows "Serial Number" or "UUID" on any line of the system
     * table. Unlike the other readers it keeps reading after a match, so it can add several
     * values.
     */
    private static void addDmidecodeSerials( List<String> serials )
    {
        try
        {
            String command = "dmidecode -t system";
            Process p = Runtime.getRuntime().exec( command );
            try( BufferedReader bf = new BufferedReader( new UTF8StreamReader( p.getInputStream() ) ) )
            {
                String line;
                String[] identifiers = {
                                          "Serial Number",
                                          "UUID"
                };
                while( ( line = bf.readLine() ) != null )
                {
                    for( String identifier : identifiers )
                    {
                        if( line.contains( identifier ) )
                        {
                            // The line is replaced by the remainder, so the next identifier is
                            // checked only against that remainder.
                            line = line.split( identifier )[1].trim();
                            if( line.length() >= MIN_LENGTH )
                            {
                                serials.add( line );
                                // This leaves only the identifier loop, so reading continues with
                                // the next line.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            LogManager.getApplicationLogger().debug( ex );
        }
    }

    /**
     * Takes the value of the first line containing the hardware serial key, removing "(string)"
     * markers and single quotes. For example, "system.hardware.serial = 'ABC123'  (string)" gives
     * "ABC123".
     */
    private static void addLshalSerial( List<String> serials )
    {
        try
        {
            String command = "lshal";
            Process p = Runtime.getRuntime().exec( command );
            try( BufferedReader bf = new BufferedReader( new UTF8StreamReader( p.getInputStream() ) ) )
            {
                String line;
                String identifier = "system.hardware.serial =";
                while( ( line = bf.readLine() ) != null )
                {
                    if( line.contains( identifier ) )
                    {
                        // The variable now holds a regex for the text to strip; the loop breaks
                        // right after, so the changed value is never used as a search key.
                        identifier = "\\(string\\)|(\\')";
                        line = line.split( "system.hardware.serial =" )[1].replaceAll( identifier, "" ).trim();
                        if( line.length() >= MIN_LENGTH )
                        {
                            serials.add( line );
                        }
                        break;
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            LogManager.getApplicationLogger().debug( ex );
        }
    }

}
