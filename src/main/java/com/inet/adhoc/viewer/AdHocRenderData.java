/*
 * Adapts the viewer's RenderData interface to an AdHocRenderDataCommunicator by sending each data
 * request as a named remote method, with its arguments serialized as XML values. Report properties
 * and the title are also kept locally. Properties set here or passed to getExportChunkCount are
 * stored in a local Properties object that getProperties and getReportProperty read without a
 * remote call, and the title never leaves this object. Every ResponseException from the
 * communicator goes through wrapException and is rethrown as a WrapException, which must be
 * unchecked since methods such as getFontData declare no throws clause.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.Properties;

/**
 * A RenderData implementation for Adhoc
 */
public class AdHocRenderData implements RenderData
{
    private final AdHocRenderDataCommunicator communicator;

    /**
     * Local copy of the report properties; it is replaced wholesale by getExportChunkCount,
     * extended by setReportProperty, and copied into any RenderData made by getCopy.
     */
    private Properties properties = new Properties( );

    /**
     * Held only here; setReportTitle does not forward it to the communicator.
     */
    private String title;

    /**
     * Creates a new instance of this class
     *
     * @param communicator a communicator
     */
    public AdHocRenderData( AdHocRenderDataCommunicator communicator )
    {
        super( );
        this.communicator=communicator;
    }

    /*
     * @see com.inet.viewer.RenderData#getCopy()
     */
    @Override
    public RenderData getCopy()
    {
        try
        {
            // The communicator copy is made first, so a failing copy request throws before any
            // local state is copied.
            AdHocRenderData renderData = new AdHocRenderData(communicator.getCopy());
            // putAll copies the entries into the new object's own Properties, so later
            // setReportProperty calls on either object do not show up in the other's map.
            renderData.properties.putAll(properties);
            renderData.title = title;
            return renderData;
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExportChunkCount( Properties exportProperties ) throws ViewerException
    {
        // Clearing before putAll makes the export properties replace, not merge with, what earlier
        // setReportProperty calls stored; a name set earlier but absent from exportProperties then
        // gives null from getReportProperty. This happens before the remote call, so it holds even
        // when that call fails.
        properties.clear();
        properties.putAll(exportProperties);
        try
        {
            return communicator.getIntResult( "getExportChunkCount", new XMLSerializableProperties( exportProperties ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#getFontData(int)
     */
    @Override
    public byte[] getFontData( int fontID )
    {
        try
        {
            // Integer arguments are sent as their decimal text, e.g. fontID 12 becomes "12".
            return communicator.getByteArrayResult( "getFontData", new XMLSerializableInteger( fontID + "" ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        try
        {
            // With AdHocRenderDataCommunicatorImpl, a response that carries no return value yields
            // null here rather than an error.
            return communicator.getByteArrayResult( "getGroupTree" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            return communicator.getByteArrayResult( "getNextExportChunk" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    @Override
    public int getPageCount() throws ViewerException
    {
        try
        {
            // With AdHocRenderDataCommunicatorImpl, a response without a return value gives a page
            // count of 0.
            return communicator.getIntResult( "getPageCount" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }


    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        try
        {
            return communicator.getBooleanResult( "isPageLimitExceeded" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }


    @Override
    public byte[] getPageData( int page ) throws ViewerException
    {
        try
        {
            return communicator.getByteArrayResult( "getPageData", new XMLSerializableInteger( page + "" ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#getProperties()
     */
    @Override
    public Properties getProperties()
    {
        // Returns the live local object, not a copy, so changes made through it are seen by
        // getReportProperty and by later getCopy calls.
        return properties;
    }

    /*
     * @see com.inet.viewer.RenderData#getReportLocation()
     */
    @Override
    public String getReportLocation()
    {
        // A constant answer with no remote call; setReportLocation forwards its location to the
        // communicator but does not change this value.
        return "adhoc";
    }

    /*
     * @see com.inet.viewer.RenderData#getReportProperty(java.lang.String)
     */
    @Override
    public String getReportProperty( String name )
    {
        // Read from the local map only, so it returns values set through setReportProperty or
        // passed to getExportChunkCount, and null for any other name.
        return properties.getProperty( name );
    }

    /* (non-Javadoc)
     * @see com.inet.viewer.RenderData#isPromptOnRefresh()
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        try
        {
            return communicator.getBooleanResult( "isPromptOnRefresh" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#refreshPageData(int)
     */
    @Override
    public byte[] refreshPageData( int page ) throws ViewerException
    {
        try
        {
            return communicator.getByteArrayResult( "refreshPageData", new XMLSerializableInteger( page + "" ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.viewer.RenderData#resetServerCacheTimeout()
     */
    @Override
    public void resetServerCacheTimeout()
    {
        try
        {
            communicator.execute( "resetServerCacheTimeout" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#search(java.lang.String, int, int)
     */
    @Override
    public byte[] search( String text, int page, int start )
    {
        try
        {
            // The three arguments are sent in this order: search text, page and start, the two
            // numbers as decimal text, e.g. page 2 and start 0 become "2" and "0".
            return communicator.getByteArrayResult( "search", new XMLSerializableString( text ),
                                                    new XMLSerializableInteger( page + "" ), new XMLSerializableInteger( start + "" ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.viewer.RenderData#setPromptOnRefresh(boolean)
     */
    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        try
        {
            // The flag is sent as the text "true" or "false".
            communicator.execute( "setPromptOnRefresh", new XMLSerializableBoolean( promptOnRefresh + "" ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#setReportLocation(java.lang.String)
     */
    @Override
    public void setReportLocation( String location )
    {
        try{
            communicator.execute( "setReportLocation", new XMLSerializableString(location ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#setReportProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void setReportProperty( String name, String value )
    {
        // Stored locally before the remote call, so the local value stays set even when the call
        // below throws.
        properties.setProperty( name, value );
        try
        {
            communicator.execute( "setReportProperty", new XMLSerializableString( name ), new XMLSerializableString( value ) );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /*
     * @see com.inet.viewer.RenderData#setReportTitle(java.lang.String)
     */
    @Override
    public void setReportTitle( String title )
    {
        this.title = title;
    }

    /*
     * @see com.inet.viewer.RenderData#getReportTitle()
     */
    @Override
    public String getReportTitle()
    {
        return title;
    }

    /*
     * @see com.inet.viewer.RenderData#stop()
     */
    @Override
    public void stop()
    {
        try
        {
            communicator.execute( "stop" );
        }
        catch( ResponseException e )
        {
            throw wrapException( e );
        }
    }

    /**
     * Wraps a {@link ResponseException}, within a {@link WrapException}
     *
     * @param e the exception
     * @return the new exception
     */
    private static WrapException wrapException( ResponseException e )
    {
        // A ViewerException carried by the ResponseException is wrapped in preference, so callers
        // see the viewer's own error; only when there is none is the ResponseException itself
        // wrapped.
        final ViewerException ve = e.getViewerException();
        if( ve != null )
        {
            return new WrapException( ve );
        }
        return new WrapException( e );
    }

}
