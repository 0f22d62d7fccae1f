/*
 * Parses multipart POST uploads with commons-fileupload and hands each parsed item, in request
 * order, to the subclass's doPostInternal. An exception from parsing or from a handler becomes a
 * 500 response whose body joins the exception message and every stack frame with the
 * INTERNAL_SERVER_ERROR marker.
 */
package com.inet.gwt.common.server;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

/**
 * A servlet which supports file upload.
 */
@SuppressWarnings("javadoc")
public abstract class UploadServlet extends MiscHttpServlet {

    /**
     * New line identifier.
     */
    public final static String INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR:";

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // Requests without multipart content skip all handling, and the method returns without
        // writing anything to the response.
        if( FileUpload.isMultipartContent( req ) ) {
            DefaultFileItemFactory factory = new DefaultFileItemFactory();
            FileUpload upload = new FileUpload( factory );
            try {
                // parseRequest reads the whole body before any item is handled, so a malformed
                // body fails before doPostInternal is called even once.
                List<FileItem> fileItems = upload.parseRequest( req );
                Iterator<FileItem> iterator = fileItems.iterator();
                while( iterator.hasNext() ) {
                    FileItem fi = iterator.next();
                    // If a handler throws, the items after it are not processed and control jumps
                    // to the error response below.
                    doPostInternal( fi, req, resp );
                }
            } catch( Exception ex ) {
                //if there was an error on the server, we send an error response with the status 500
                StringBuffer message = new StringBuffer();
                // A null exception message is replaced with a generic text, so the body never
                // starts with the string "null".
                message.append( ex.getMessage() == null ? "An error occurred while uploading the file. HTTP ERROR: 500" : ex.getMessage() );
                message.append( INTERNAL_SERVER_ERROR );
                // For a trace of three frames, the body is message, marker, f0, marker, f1,
                // marker, f2; the check below keeps a marker from trailing the last frame.
                for( int i = 0; i < ex.getStackTrace().length; i++ ) {
                    message.append( ex.getStackTrace()[i].toString() );
                    if( i != ex.getStackTrace().length - 1 ) {
                        message.append( INTERNAL_SERVER_ERROR );
                    }
                }
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                resp.setContentType( "text/html" );
                resp.setCharacterEncoding( "UTF-8" );
                ServletOutputStream os = resp.getOutputStream();
                // The content length is the UTF-8 byte count, not the character count, because
                // non-ASCII characters encode to several bytes.
                byte[] messages = message.toString().getBytes( Charset.forName( "UTF-8" ) );
                resp.setContentLength( messages.length );
                os.write( messages );
                os.flush();
                return;
            }
        }
    }

    /**
     * Perform actions on a submitted file item.
     * @param fi the submitted file.
     * @param req the request.
     * @param resp the response.
     * @throws IOException if an I/O related error occurs.
     */
    protected abstract void doPostInternal( FileItem fi, HttpServletRequest req, HttpServletResponse resp ) throws IOException;

}
