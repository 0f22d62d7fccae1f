/*
 * Forwards each viewer rendering request for an ad hoc report to an AdHocRenderDataCommunicator as
 * a named command. The arguments are wrapped in XML-serializable values, and the method returns
 * the communicator's int, boolean or byte array result. Report properties and the title are also
 * held locally: setReportProperty and getExportChunkCount update the local Properties, while
 * getReportProperty, getProperties and getReportTitle answer from local state without a request.
 * Each ResponseException from the communicator becomes an unchecked WrapException through
 * toWrapException, so methods without a throws clause can still report failures.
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
 * The {@link RenderData} implementation for ad hoc reports
 */
public class AdHocRenderData implements RenderData {
    /**
     * Used by every call of this instance; getCopy gives the copy its own communicator obtained
     * from communicator.getCopy().
     */
    private final AdHocRenderDataCommunicator communicator;
    /**
     * Local mirror of report properties, filled entry by entry by setReportProperty and replaced
     * as a whole by getExportChunkCount. getProperties returns this very object, so changes made
     * by callers show up here.
     */
    private Properties properties  = new Properties();
    /**
     * Kept only on this side; no request sends or fetches the title.
     */
    private String reportTitle;

    /**
     * @param communicator the communicator which executes all requests of this render data
     */
    public AdHocRenderData( AdHocRenderDataCommunicator communicator ) {
        super();
        this.communicator = communicator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getCopy() {
        try {
            // The copy gets its own communicator; if creating it fails, the ResponseException
            // surfaces as a WrapException before anything is copied. putAll then copies the
            // entries into the copy's fresh Properties, so later property changes on either
            // instance stay separate, and the title reference is carried over.
            RenderData result = new AdHocRenderData( communicator.getCopy() );
            ((AdHocRenderData)result).properties.putAll( properties );
            ((AdHocRenderData)result).reportTitle = this.reportTitle;
            return result;
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExportChunkCount( Properties exportProperties ) throws ViewerException {
        // The local properties are replaced by the export properties before the request is sent,
        // so they hold the last export settings even if the request fails, and getReportProperty
        // reads these values afterwards.
        properties.clear();
        properties.putAll( exportProperties );
        try {
            return communicator.getIntResult( "getExportChunkCount", new XMLSerializableProperties( exportProperties ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int startID ) {
        try {
            // Integer arguments travel as their decimal string; for example, startID 7 is sent as
            // "7".
            return communicator.getByteArrayResult( "getFontData", new XMLSerializableInteger( String.valueOf( startID ) ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getGroupTree" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getNextExportChunk" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ViewerException {
        try {
            return communicator.getIntResult( "getPageCount" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException {
        try {
            return communicator.getBooleanResult( "isPageLimitExceeded" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pageIndex ) throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getPageData", new XMLSerializableInteger( String.valueOf( pageIndex ) ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getProperties() {
        return properties;
    }


    @Override
    public String getReportLocation() {
        // Constant answer; it does not consult the communicator and is not changed by
        // setReportLocation, which only sends the value onward.
        return "adhoc";
    }

    @Override
    public String getReportProperty( String name ) {
        // Reads the local copy only, so a name never set here or passed in through
        // getExportChunkCount yields null.
        return properties.getProperty( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPromptOnRefresh() {
        try {
            return communicator.getBooleanResult( "isPromptOnRefresh" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] refreshPageData( int currentTab ) throws ViewerException {
        try {
            byte[] data = communicator.getByteArrayResult( "refreshPageData", new XMLSerializableInteger( String.valueOf( currentTab ) ) );
            return data;
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetServerCacheTimeout() {
        try {
            communicator.execute( "resetServerCacheTimeout" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] search( String text, int pageIndex, int fileID ) {
        try {
            // Three arguments in this order: search text, page index and file id.
            return communicator.getByteArrayResult( "search", new XMLSerializableString( text ), new XMLSerializableInteger( String.valueOf( pageIndex ) ),
                                                    new XMLSerializableInteger( String.valueOf( fileID ) ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPromptOnRefresh( boolean flag ) {
        try {
            communicator.execute( "setPromptOnRefresh", new XMLSerializableBoolean( String.valueOf( flag ) ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportLocation( String location ) {
        try {
            communicator.execute( "setReportLocation", new XMLSerializableString( location ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportProperty( String name, String value ) {
        // The local value is set before the request, so it stays changed when the request fails.
        // Properties rejects a null name or value with a NullPointerException before any request
        // is made.
        properties.setProperty( name, value );
        try {
            communicator.execute( "setReportProperty", new XMLSerializableString( name ), new XMLSerializableString( value ) );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportTitle( String title ) {
        // Only the local field changes; getCopy carries it over to copies.
        reportTitle = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        try {
            communicator.execute( "stop" );
        } catch( ResponseException e ) {
            throw toWrapException( e );
        }
    }

    /**
     * Prefers the ViewerException carried by the response, so callers see the viewer's own error;
     * the ResponseException itself is wrapped only when none is attached. WrapException must be
     * unchecked, since methods such as getCopy throw it without declaring it.
     */
    private static WrapException toWrapException( ResponseException e ) {
        ViewerException ve = e.getViewerException();
        if( ve == null ) {
            return new WrapException( e );
        }
        return new WrapException( ve );
    }
}
