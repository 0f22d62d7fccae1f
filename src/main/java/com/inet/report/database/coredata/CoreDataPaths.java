package com.inet.report.database.coredata;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Derives the core file directory and name prefix from the CORE_FILE configuration value.
 */
public class CoreDataPaths
{
    private static final String PREFIX = File.separator + "CCcore";

    /**
     * Set only as a side effect of corePrefixValue.setValue; null until then.
     */
    private static File coreDir; //core file directory

    private static final ConfigValue<String> corePrefixValue = new ConfigValue<String>( ConfigKey.CORE_FILE )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // Null or empty falls back to "CCcore", relative to the working directory.
            if( strValue == null || strValue.isEmpty() )
            {
                strValue = "CCcore";
            }

            coreDir = new File( strValue );//the config entry is a file specification not directory so it might not exist
            coreDir = coreDir.getAbsoluteFile();
            strValue = coreDir.getPath();
            // A path ending in "CCcore" that is not a directory is a name prefix: "/data/CCcore"
            // gives the directory "/data" and the prefix "/data/CCcore.".
            if( strValue.endsWith( PREFIX ) && !coreDir.isDirectory() )
            {
                //the last part of the path is the allocated name, not a directory
                coreDir = coreDir.getParentFile();
                coreDir.mkdirs(); //prepare path for creating corezip files
            }
            else
            {
                if( !coreDir.exists() )
                {
                    coreDir.mkdirs();
                }

                // An existing directory gets the default name inside it: "/data/cores" gives
                // "/data/cores/CCcore.".
                if( coreDir.isDirectory() )
                {
                    strValue = coreDir.getAbsolutePath() + PREFIX;
                }
                else if( !coreDir.isFile() )
                {
                    //zip file exists but it is not a file?
                    //go back to default
                    strValue = "CCcore";
                    coreDir = new File( strValue ).getAbsoluteFile();
                    coreDir = coreDir.getParentFile();
                    coreDir.mkdirs(); //prepare path for creating corezip files
                }
            }
            // The trailing dot separates the prefix from the rest of the file name.
            strValue = strValue + '.';
            super.setValue( strValue );
        }
    };
    private static final ConfigValue<Boolean> logDataValue = new ConfigValue<Boolean>( ConfigKey.LOG_DATA );

    public static boolean isLogData( )
    {
        return logDataValue.get().booleanValue();
    }

    public static String getCorePrefix( )
    {
        return corePrefixValue.get();
    }

    public static File getCoreDir()
    {
        return coreDir;
    }

}
