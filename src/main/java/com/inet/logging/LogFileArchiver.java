/*
 * Keeps the JDBC driver log and the engine log pointed at the configured log file. Each of the
 * three config values calls archiveFile when it is set. archiveFile opens the file in append mode,
 * gives the resulting stream to DriverManager and LogManager according to the two flags, and then
 * closes the previous file stream. With no file, or with both flags off, output goes to
 * System.out. As an appender, the class checks for archiving on every log event.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Backup and archive log files.
 *
 */
public class LogFileArchiver extends FileArchiver implements LoggingAppender {

    private static final ConfigValue<Boolean> driverEnabled = new ConfigValue<>(ConfigKey.LOG_DRIVER)
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Any change of the flag reopens the streams, so the new setting takes effect at once.
            archiveFile();
        }
    };

    private static PrintStream driverStream;

    private static FileOutputStream fileStream;

    private static final ConfigValue<Boolean> engineEnabled = new ConfigValue<>(ConfigKey.LOG_ENGINE)
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            archiveFile();
        }
    };

    private static ConfigValue<File> logFile = new ConfigValue<>(
                                                                 ConfigKey.LOG_FILE )
    {
        @Override
        @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Admin config the file" )
        protected File convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            if( strValue.length() > 0 )
            {
                File file = new File( strValue ).getAbsoluteFile();
                // The path is made absolute first, so getParentFile is not null for a bare file
                // name. Missing folders are created so that opening the file can succeed.
                file.getParentFile().mkdirs();
                return file;
            }
            else
            {
                // An empty value means no log file, and archiveFile then writes to System.out.
                return null;
            }
        }

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // The field is assigned before archiveFile runs, because archiveFile returns early
            // while the field is still null.
            logFile = this;
            archiveFile();
        }

    };

    private static final ConfigValue<Integer> maxSize = new ConfigValue<>(
                                                                  ConfigKey.LOG_MAXSIZE );

    private static final ConfigValue<Integer> maxNumber = new ConfigValue<>(
                                                                    ConfigKey.LOG_MAXNUMBER );

    static void archiveFile()
    {
        if( logFile == null )
        {
            return;
        }

        File logFilePath = logFile.get();
        boolean driverEnabledValue = driverEnabled.get();
        boolean engineEnabledValue = engineEnabled.get();
        if( !driverEnabledValue && driverStream != null )
        {
            // The driver log is cleared only if it still holds the stream set here, so a stream
            // set by other code is kept.
            if( DriverManager.getLogStream() == driverStream )
            {
                DriverManager.setLogStream( null );
                driverStream = null;
            }
        }

        FileOutputStream oldFileStream = fileStream;
        Exception exception = null;
        PrintStream printStream;
        if( logFilePath == null || (!driverEnabledValue && !engineEnabledValue ) )
        {
            printStream = System.out;
        }
        else
        {
            try
            {
                fileStream = new FileOutputStream( logFilePath, true );
                // The three-byte header is written only to an empty file, so reopening in append
                // mode never repeats it in the middle of the file.
                if( logFilePath.length() == 0 )
                {
                    fileStream.write( 239 );
                    fileStream.write( 187 );
                    fileStream.write( 191 );
                }
                printStream = new PrintStream( fileStream, false, "UTF8" );
            }
            catch( Exception ex )
            {
                // Falling back to System.out keeps logging going when the file cannot be opened.
                printStream = System.out;
                // the error is logged later
                exception = ex;
            }
        }

        if( driverEnabledValue )
        {
            driverStream = printStream;
            DriverManager.setLogStream( driverStream );
        }

        LogManager.setLogStream( engineEnabledValue ? printStream : null );

        // The old stream is closed only after both logs point at the new one, so no writer is left
        // on a closed stream.
        if( oldFileStream != null )
        {
            try
            {
                oldFileStream.close();
            }
            catch( IOException ex )
            {
                exception = ex;
            }
        }

        // The error is reported last, so it goes through the newly installed stream.
        if( exception != null )
        {
            Logger configLogger = LogManager.getConfigLogger();
            configLogger.error( "Could not create log stream to file: " + logFilePath );
            configLogger.error( exception );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Every event triggers the archive check from the base class.
        archivIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected File getFile()
    {
        return logFile.get();
    }

}
