/*
 * Implements the viewer's RenderData by forwarding almost every call to the server through an
 * AdHocRenderDataCommunicator. Each method sends a request named after itself, with its arguments
 * wrapped as XML-serializable values, and unwraps the typed reply. The report title is the one
 * exception: it lives only in this object. Every ResponseException from the communicator is turned
 * into a WrapException by toWrapException, so callers see viewer errors, including prompt
 * requests, rather than transport errors.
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
 * Client communication to the server via {@link AdHocRenderDataCommunicator}
 */
public class AdHocRenderData implements RenderData {
    
    /**
     * Set once in the constructor and used for every remote call; getCopy builds its new instance
     * around the communicator's copy instead of sharing this one.
     */
    private final AdHocRenderDataCommunicator communicator;

    /**
     * Kept only on the client: setReportTitle and getReportTitle never contact the server. The
     * value is null until set, and an instance made by getCopy starts without a title.
     */
    private String reportTitle;

    /**
     * Create a new instance based on the current client server communication
     * @param communicator communication instance to use
     */
    public AdHocRenderData(AdHocRenderDataCommunicator communicator){
        this.communicator = communicator;
    }

    /**
     * Get a copie of this data. Create a new instance and a new server data cache
     * @return a new instance
     */
    public RenderData getCopy() {
        try {
            // The communicator is copied first, which asks the server to duplicate its data; the
            // new wrapper holds only that new communicator.
            return new AdHocRenderData(communicator.getCopy());
        } catch (ResponseException ex) {
            // WrapException extends ViewerException and is thrown here without a throws clause, so
            // it is unchecked; the same holds for every method below.
            throw toWrapException(ex);
        }
    }

    public int getExportChunkCount( Properties exportProperties ) throws ViewerException {
        try {
            // The export properties are sent as one value. With the shown communicator, a reply
            // that has no return value yields 0.
            return communicator.getIntResult( "getExportChunkCount", new XMLSerializableProperties( exportProperties ) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public byte[] getFontData( int id ) {
        try {
            // Integer arguments are sent as their decimal text, so id 7 goes out as "7". Page
            // indexes and search positions below use the same conversion.
            return communicator.getByteArrayResult( "getFontData", new XMLSerializableInteger( id+"" ) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public byte[] getGroupTree() throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getGroupTree" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public byte[] getNextExportChunk() throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getNextExportChunk" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public int getPageCount() throws ViewerException {
        try {
            return communicator.getIntResult( "getPageCount" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public boolean isPageLimitExceeded() throws ViewerException {
        try {
            return communicator.getBooleanResult( "isPageLimitExceeded" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }
    
    public byte[] getPageData( int pageIndex ) throws ViewerException {
        try {
            return communicator.getByteArrayResult( "getPageData", new XMLSerializableInteger(pageIndex+"") );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public Properties getProperties() {
        try {
            // Can return null when the server's reply carries no return value.
            return communicator.getPropertiesResult( "getProperties" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public String getReportLocation() {
        try {
            return communicator.getStringResult( "getReportLocation" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public String getReportProperty( String key ) {
        try {
            return communicator.getStringResult( "getReportProperty", new XMLSerializableString(key) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public boolean isPromptOnRefresh() {
        try {
            return communicator.getBooleanResult( "isPromptOnRefresh" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public byte[] refreshPageData( int pageIndex ) throws ViewerException {
        try {
            return communicator.getByteArrayResult( "refreshPageData", new XMLSerializableInteger(pageIndex+"") );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public void resetServerCacheTimeout() {
    }

    public byte[] search( String tokens, int fromPageIndex, int fromTokenIndex ) {
        try {
            // The three arguments are sent in parameter order: first the search tokens, then the
            // start page index, then the start token index.
            return communicator.getByteArrayResult( "search", new XMLSerializableString( tokens ), new XMLSerializableInteger( fromPageIndex+"" ), new XMLSerializableInteger( fromTokenIndex+"" ) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public void setPromptOnRefresh( boolean isPromptOnRefresh ) {
        try {
            // The flag is sent as the text "true" or "false". execute discards any return value
            // and only checks the reply for an error.
            communicator.execute( "setPromptOnRefresh", new XMLSerializableBoolean(isPromptOnRefresh+"") );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public void setReportLocation( String location ) {
        try {
            communicator.execute( "setReportLocation", new XMLSerializableString( location ) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public void setReportProperty( String key, String value ) {
        try {
            communicator.execute( "setReportProperty", new XMLSerializableString( key ), new XMLSerializableString( value ) );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    public void setReportTitle(String title) {
        reportTitle = title;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void stop() {
        try {
            communicator.execute( "stop" );
        } catch (ResponseException ex) {
            throw toWrapException(ex);
        }
    }

    /**
     * When the server's failure carries a ViewerException, that exception is wrapped, so
     * WrapException copies its prompts and keeps it for getPromptPage. Otherwise only the message
     * and the stack trace text of the ResponseException are kept.
     */
    private static WrapException toWrapException(ResponseException e) {
        ViewerException viewerException = e.getViewerException();
        if(viewerException != null) {
            return new WrapException(viewerException);
        } else {
            return new WrapException(e);
        }
    }
}
