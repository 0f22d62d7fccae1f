package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This Base-class for different implementation of PDF-Source-Provider.
 */
@JsonData
@PublicApi
public abstract class PdfSource implements Serializable, Comparable<PdfSource>
{
    /**
     * key for the password
     */
    protected static final String KEY_PASSWORD = "PASSWORD";
    /**
     * Keys of the meta property map; their values are the persisted form of each attribute.
     */
    protected static final String KEY_NAME = "NAME";
    protected static final String KEY_PATH = "PATH";
    protected static final String KEY_LAST_MODIFIED = "lastModified";
    protected static final String KEY_SIZE = "size";
    private static final String KEY_PAGE_LIMIT = "LIMIT";
    private static final String KEY_DOCUMENT_LANGUAGE = "LANGUAGE";

    /**
     * All state lives in this string map, so numbers are stored as text and parsed on read.
     */
    private Map<String, String> metaProperties = new HashMap<>();

    /**
     * Creates an empty PdfSource for JSON profile definition
     *
     * @deprecated for JsonObject
     */
    @Deprecated
    public PdfSource()
    {
        // A null path is stored as a map entry, so getPath returns null.
        this("", null, 0L, 0L);
    }

    /**
     * Create a new PdfSource with name, path and meta data
     *
     * @param name of the PDF
     * @param path the location of the PDF
     * @param lastModified last modified of the file
     * @param size the file size
     */
    protected PdfSource( String name, String path, long lastModified, long size)
    {
        getMetaProperties().put( KEY_NAME, name );
        getMetaProperties().put( KEY_PATH, path );
        getMetaProperties().put( KEY_LAST_MODIFIED, Long.toString( lastModified ) );
        getMetaProperties().put( KEY_SIZE, Long.toString( size ) );
    }

    /**
     * Optional language of the document for the extracted metadata
     *
     * @param language tesseract language tag or null
     */
    public void setLanguage( String language )
    {
        getMetaProperties().put( KEY_DOCUMENT_LANGUAGE, language );
    }

    /**
     * Optional language of the document for the extracted metadata.
     *
     * @return tesseract language or null
     */
    public String getLanguage()
    {
        return getMetaProperties().get( KEY_DOCUMENT_LANGUAGE );
    }

    /**
     * Defines the maximum number of pages
     *
     * @param pageLimited &gt;0 for limit, 0 for unlimited
     */
    public void setPageLimit( int pageLimited )
    {
        if( pageLimited > 0 )
        {
            // Only positive limits are stored; zero or a negative value removes the entry and
            // means unlimited.
            getMetaProperties().put( KEY_PAGE_LIMIT, pageLimited + "" );
        }
        else
        {
            getMetaProperties().remove( KEY_PAGE_LIMIT );
        }
    }

    /**
     * The displayed name of the pdf. (Either the given user name or the PDFs file name)
     *
     * @return The display name
     */
    @Nonnull
    public String getName()
    {
        String name = getMetaProperties().get( KEY_NAME );
        // A missing name is returned as "", which keeps sorting and equals free of null checks.
        return name != null ? name : "";
    }

    /**
     * Get the location of the PDF file. This might be null.
     *
     * @return The Path
     */
    public String getPath()
    {
        return getMetaProperties().get(KEY_PATH);
    }

    /**
     * Get the time in millis when the underlying file was modified.
     *
     * @return in millis
     */
    public long getLastModified()
    {
        String time = getMetaProperties().get( KEY_LAST_MODIFIED );
        if( time == null )
        {
            return 0L;
        }
        try
        {
            // Unparseable text returns 0 instead of failing, the same as a missing value.
            return Long.parseLong(time);
        }
        catch( Exception ex )
        {
            // then we give up here
        }
        return 0L;
    }

    /**
     * Get the size of the file.
     *
     * @return size in bytes
     */
    public long getSize()
    {
        String size = getMetaProperties().get( KEY_SIZE );
        if( size == null )
        {
            return 0L;
        }
        try
        {
            return Long.parseLong(size);
        }
        catch( Exception ex )
        {
            // then we give up here
        }
        return 0L;
    }

    /**
     * Get the Pdf as a {@link RandomAccessRead}
     *
     * @return the Pdf content
     * @throws IOException if there is an error during retrieving the content
     */
    public abstract RandomAccessRead getContent() throws IOException;

    /**
     * Get a password set by the sub class
     *
     * @return a password or null if default password is used.
     */
    public String getPassword()
    {
        return metaProperties.get( KEY_PASSWORD );
    }

    /**
     * Sets the password for the PDF file.
     *
     * @param password The PDF document's password.
     */
    public void setPassword( String password)
    {
        metaProperties.put( KEY_PASSWORD, password );
    }

    /**
     * @return the meta properties, if any
     */
    protected Map<String, String> getMetaProperties()
    {
        return metaProperties;
    }

    @Override
    public int compareTo( @Nonnull PdfSource o)
    {
        // Case-insensitive order first; the case-sensitive compare only breaks ties, so "a" and
        // "A" still get a stable order.
        int cName = getName().toLowerCase().compareTo(o.getName().toLowerCase());
        if (cName != 0)
        {
            return cName;
        }
        return getName().compareTo(o.getName());
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof PdfSource)
        {
            PdfSource other = (PdfSource)obj;
            // Equality uses only size and name, so two sources with different paths but the same
            // name and size are equal.
            if( other.getSize() != getSize() )
            {
                return false;
            }
            return getName() != null ? getName().equals( other.getName() ) : other.getName() == null;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Must stay consistent with equals, so it uses only size and name; the long size is
        // truncated to int.
        return (int)getSize() + ( getName() != null ? getName().hashCode() : 0 );
    }
}
