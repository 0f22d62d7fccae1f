package com.inet.drive.api.feature;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The common meta data keys of drive entries.
 */
public final class MetaData
{
    /**
     * The type of the file as named by its file type handler, e.g. "pdf" or "adhoc".
     */
    public static final MetaKey<String> FILETYPE = new MetaKey<>( "filetype", false, false );

    /**
     * The title of a document.
     */
    public static final MetaKey<String> TITLE = new MetaKey<>( "title", false, true );

    /**
     * The author of a document.
     */
    public static final MetaKey<String> AUTHOR = new MetaKey<>( "author", false, true );

    /**
     * The program that has produced a document.
     */
    public static final MetaKey<String> PRODUCER = new MetaKey<>( "producer", false, true );

    /**
     * The creation time of a document, in milliseconds.
     */
    public static final MetaKey<Long> CREATE = new DateKey( "create" );

    /**
     * The last modification time of a document as written in the document, in milliseconds.
     */
    public static final MetaKey<Long> MODIFIED = new DateKey( "modified" );

    private MetaData()
    {
        // constants only
    }

    /**
     * A key for times that are shown as date.
     */
    private static class DateKey extends MetaKey<Long>
    {
        DateKey( String key )
        {
            super( key, false, true );
        }

        @Override
        @Nonnull
        public String formatValue( @Nullable Object value )
        {
            if( value instanceof Number )
            {
                return DateFormat.getDateTimeInstance().format( new Date( ((Number)value).longValue() ) );
            }
            return super.formatValue( value );
        }
    }
}
