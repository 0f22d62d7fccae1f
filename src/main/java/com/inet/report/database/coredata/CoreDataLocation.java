/*
 * Turns the configured core file setting into an absolute core directory and a file name prefix
 * ending in a dot, creating directories as needed. The setValue override computes both: the
 * directory goes into the static coreDirectory, and the prefix becomes the stored value that
 * getCoreFilePath returns. A second setting tells whether data logging is on.
 */
package com.inet.report.database.coredata;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Configuration for the Corefile location.
 */
public class CoreDataLocation
{

    private static final String CORE_FILE_SUFFIX = File.separator + "CCcore";

    private static File coreDirectory;

    private static final ConfigValue<String> coreFilePathConfig = new ConfigValue<String>( ConfigKey.CORE_FILE )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // An unset value falls back to CCcore in the working directory. A path ending in
            // CCcore that is not a directory names the prefix itself, so /data/CCcore gives
            // directory /data and value /data/CCcore.
            if( strValue == null || strValue.isEmpty() )
            {
                strValue = "CCcore";
            }
            coreDirectory = new File( strValue ).getAbsoluteFile();
            strValue = coreDirectory.getPath();
            if( strValue.endsWith( CORE_FILE_SUFFIX ) && !coreDirectory.isDirectory() )
            {
                coreDirectory = coreDirectory.getParentFile();
                coreDirectory.mkdirs();
            }
            else
            {
                if( !coreDirectory.exists() )
                {
                    coreDirectory.mkdirs();
                }
                // An existing directory gets CCcore appended, so /data/cores gives
                // /data/cores/CCcore. When the path is neither a directory nor a file after
                // mkdirs, the working-directory default is used.
                if( coreDirectory.isDirectory() )
                {
                    strValue = coreDirectory.getAbsolutePath() + CORE_FILE_SUFFIX;
                }
                else if( !coreDirectory.isFile() )
                {
                    strValue = "CCcore";
                    coreDirectory = new File( strValue ).getAbsoluteFile();
                    coreDirectory = coreDirectory.getParentFile();
                    coreDirectory.mkdirs();
                }
            }
            // The trailing dot separates the prefix from the rest of the core file name.
            strValue = strValue + '.';
            super.setValue( strValue );
        }
    };

    private static final ConfigValue<Boolean> logDataConfig = new ConfigValue<Boolean>( ConfigKey.LOG_DATA );

    /**
     * Returns if Logging of Core-Data is activated.
     *
     * @return true if Logging of Core-Data is activated.
     */
    public static boolean isLogDataEnabled()
    {
        return logDataConfig.get().booleanValue();
    }

    /**
     * Returns the base name for corefiles.
     *
     * @return base name for corefiles
     *         {@link com.inet.config.ConfigKey#CORE_FILE}
     */
    public static String getCoreFilePath()
    {
        return coreFilePathConfig.get();
    }

    /**
     * Returns the core directory.
     *
     * @return core directory
     *         {@link com.inet.config.ConfigKey#CORE_FILE}
     */
    public static File getCoreDirectory()
    {
        // Assigned only inside setValue above.
        return coreDirectory;
    }

}
