package com.inet.persistence.file;

import com.inet.logging.EventLog;
import com.inet.logging.LogManager;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * The events of one event log in a CSV file of the {@link FilePersistence}, one event a line in the format of
 * {@link PersistenceHelper#appendTo(StringBuilder, EventLog.EventData)}.
 */
public class FileEventLogPersistence implements EventLogPersistence
{

    /** The columns of an event: time, account id, account name, event, message and data. */
    private static final int DEFAULT_COLUMNS = 6;

    @Nonnull
    private final File       file;

    private Writer           writer;

    /**
     * Create the persistence of an event log.
     *
     * @param file the CSV file
     */
    FileEventLogPersistence( @Nonnull File file )
    {
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write( EventLog.EventData eventData )
    {
        StringBuilder line = new StringBuilder();
        PersistenceHelper.appendTo( line, eventData );
        line.append( '\n' );
        try
        {
            if( writer == null )
            {
                File folder = file.getParentFile();
                if( folder != null )
                {
                    Files.createDirectories( folder.toPath() );
                }
                writer = new OutputStreamWriter( new FileOutputStream( file, true ), StandardCharsets.UTF_8 );
            }
            writer.write( line.toString() );
            writer.flush();
        }
        catch( IOException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close()
    {
        if( writer != null )
        {
            try
            {
                writer.close();
            }
            catch( IOException ex )
            {
                LogManager.getConfigLogger().error( ex );
            }
            writer = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void delete()
    {
        close();
        try
        {
            Files.deleteIfExists( file.toPath() );
        }
        catch( IOException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /**
     * {@inheritDoc} Each row has the given number of columns, or the 6 columns of an event without extra columns if the
     * given number is 0. A value in quotes can span lines.
     */
    @Override
    public synchronized Iterator<String[]> getEvents( int heightLimit )
    {
        if( !file.isFile() )
        {
            return Collections.emptyIterator();
        }
        int columns = heightLimit > 0 ? heightLimit : DEFAULT_COLUMNS;
        BufferedReader reader;
        try
        {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) );
        }
        catch( IOException ex )
        {
            LogManager.getConfigLogger().error( ex );
            return Collections.emptyIterator();
        }
        return new Iterator<String[]>()
        {
            private String[] next;

            private boolean  done;

            @Override
            public boolean hasNext()
            {
                if( next == null && !done )
                {
                    next = readEvent();
                }
                return next != null;
            }

            @Override
            public String[] next()
            {
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                String[] result = next;
                next = null;
                return result;
            }

            /**
             * @return the next event or null at the end of the file
             */
            private String[] readEvent()
            {
                try
                {
                    String line;
                    while( (line = reader.readLine()) != null )
                    {
                        // a line break inside a quoted value continues the event on the next line
                        StringBuilder event = new StringBuilder( line );
                        while( countQuotes( event ) % 2 != 0 && (line = reader.readLine()) != null )
                        {
                            event.append( '\n' ).append( line );
                        }
                        String[] values = new String[columns];
                        if( PersistenceHelper.parseEventLine( event.toString(), values ) )
                        {
                            return values;
                        }
                    }
                }
                catch( IOException ex )
                {
                    LogManager.getConfigLogger().error( ex );
                }
                done = true;
                try
                {
                    reader.close();
                }
                catch( IOException ex )
                {
                    // the file was read
                }
                return null;
            }
        };
    }

    /**
     * @return the number of quote characters
     */
    private static int countQuotes( CharSequence text )
    {
        int count = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            if( text.charAt( i ) == '"' )
            {
                count++;
            }
        }
        return count;
    }
}
