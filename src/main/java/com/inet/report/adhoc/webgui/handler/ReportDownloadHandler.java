package com.inet.report.adhoc.webgui.handler;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Sends an export that "adhoc.exportreport" started to the client. The request parameters are the properties of the
 * export response (report name, "export_fmt" and the export id); they find the export in the report cache, whose
 * document is sent as a download once the background thread has rendered it.
 */
public class ReportDownloadHandler extends ServiceMethod<Void, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.reportdownload";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return TYPE_GET;
    }

    /**
     * Writes the exported document of the cache entry that the request parameters name.
     *
     * @param req the request with the properties of the export
     * @param resp the response that gets the document
     * @param data not used
     * @return null
     * @throws IOException if the document can't be written; a ClientMessageException if no such export exists
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void data ) throws IOException {
        Properties props = new Properties();
        for( Enumeration<String> names = req.getParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            if( !"method".equals( name ) ) {
                props.put( name, req.getParameter( name ) );
            }
        }
        String format = props.getProperty( "export_fmt" );
        if( format == null || props.getProperty( "exportreportid" ) == null ) {
            throw new ClientMessageException( "export_fmt and exportreportid are required" );
        }
        try {
            Cache cache = Objects.requireNonNull( Cache.getCache() );
            // the same properties as the export created (checked then), so the key is the one of the export's engine;
            // only the key is made: a missing entry must not start a report of these properties
            ReportCacheKey key = cache.createKey( props, null, req );
            if( !cache.exists( key ) ) {
                throw new ClientMessageException( "No export " + props.getProperty( "exportreportid" ) );
            }
            RendererFactory renderer = RendererFactoryManager.getInstance().getDocumentRenderer( format );
            ToClientCmd cmd = renderer.getToClientCmd( format );
            if( cmd == null ) {
                throw new ClientMessageException( "No download for the format " + format );
            }
            String suffix = format.substring( format.lastIndexOf( '.' ) + 1 );
            ServletUtils.setContentDisposition( resp, props.getProperty( "report", "adhoc" ) + '.' + suffix, false );
            cmd.handle( cache, req, resp, resp.getOutputStream(), () -> key, props, renderer.getMimeType(), Cache.getPropertiesChecker() );
        } catch( IOException | RuntimeException e ) {
            throw e;
        } catch( Exception e ) {
            throw new IOException( e );
        }
        return null;
    }
}
