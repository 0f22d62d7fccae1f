package com.inet.persistence;

import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store an event in the persistence.
 */
public interface EventLogPersistence {

    /**
     * Write a event data object into the persistence.
     * 
     * @param eventData the object to write.
     */
    void write( EventLog.EventData eventData );

    /**
     * Try to close this persistence. If is used only for write events. If the close already called, then the next
     * {@link #getEvents(int)} will not return a valid iterator.
     */
    void close();

    /**
     * Delete all the event data. {@link #getEvents(int)} will return a empty iterator after this.
     */
    void delete();

    /**
     * @param heightLimit used for viewer with the specified heights to break chunking, by default 0 to not allow
     *            chunking at all.
     * @return the event data iterator.
     */
    Iterator<String[]> getEvents( int heightLimit );

    /**
     * Get the event log as csv list. Convert each event entry to a line with comma separated values, starting with a
     * UTF-8 byte order mark. All values except the first are quoted if the value is not empty.
     * 
     * @param columnCount passed to {@link #getEvents(int)}.
     * @return an input stream of the event log as csv.
     */
    @Nullable
    default InputStream getContent( int columnCount ) {
        // The iterator is taken once at call time, so the stream reflects the events visible then
        // and can only be read a single time.
        final Iterator<String[]> events = getEvents( columnCount );
        // The three initial bytes are the UTF-8 byte order mark so spreadsheet tools detect the
        // encoding.
        return new ChunkedInputStream( new byte[]{ (byte)0xef, (byte)0xbb, (byte)0xbf } ) {

            @Nonnull
            private final StringBuilder line = new StringBuilder();

            @Override
            protected byte[] nextChunk() {
                if( events.hasNext() ) {
                    String[] data = events.next();
                    // The builder is reused for every line, so each chunk is built from a cleared
                    // buffer.
                    line.setLength( 0 );
                    for( int i = 0; i < data.length; i++ ) {
                        String text = data[i];
                        if( i > 0 ) {
                            line.append( ',' );
                            // An empty value leaves nothing between the commas. For example
                            // ["a","","x"] becomes a,,"x" with the quoting done by
                            // PersistenceHelper.
                            if( !StringFunctions.isEmpty( text ) ) {
                                PersistenceHelper.appendQuotedString( line, text );
                            }
                        } else {
                            // The first column is written without quoting or escaping, so a comma
                            // or line break inside it would shift the columns.
                            line.append( text );
                        }
                    }
                    line.append( '\n' );
                    return line.toString().getBytes( StandardCharsets.UTF_8 );
                }
                // Returning null signals the end of the stream to ChunkedInputStream.
                return null;
            }
        };
    }

}
