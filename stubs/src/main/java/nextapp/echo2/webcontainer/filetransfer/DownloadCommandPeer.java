// Stand-in for the Echo2 FileTransfer library class
// nextapp.echo2.webcontainer.filetransfer.DownloadCommandPeer, which no served artifact offers. It
// sends the Download stand-in to the browser.
package nextapp.echo2.webcontainer.filetransfer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.Command;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.filetransfer.DownloadProvider;
import nextapp.echo2.webcontainer.CommandSynchronizePeer;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webcontainer.syncpeer.BrowserCommandPeer;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Keeps the provider of a Download in the session under a fresh id and sends the browser to the
 * download service, which writes the file once.
 */
public class DownloadCommandPeer implements CommandSynchronizePeer {

    /** Session attribute with the providers that wait to be fetched. */
    private static final String ATTRIBUTE_DOWNLOADS = "nextapp.echo2.webcontainer.filetransfer.downloads";

    /** Writes the file of a provider. */
    private static final Service DOWNLOAD_SERVICE = new Service() {

        @Override
        public String getId() {
            return "Echo.Download";
        }

        @Override
        public int getVersion() {
            return DO_NOT_CACHE;
        }

        @Override
        public void service( Connection conn ) throws IOException {
            HttpSession session = conn.getUserInstance().getSession();
            Download download;
            synchronized( session ) {
                download = getDownloads( session ).remove( conn.getRequest().getParameter( "pid" ) );
            }
            HttpServletResponse response = conn.getResponse();
            if( download == null ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            DownloadProvider provider = download.getProvider();
            String contentType = provider.getContentType();
            response.setContentType( contentType == null ? "application/octet-stream" : contentType );
            if( provider.getSize() >= 0 ) {
                response.setContentLength( provider.getSize() );
            }
            String disposition = download.isActive() ? "attachment" : "inline";
            String fileName = provider.getFileName();
            if( fileName != null ) {
                disposition += "; filename*=UTF-8''" + URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
            }
            response.setHeader( "Content-Disposition", disposition );
            provider.writeFile( response.getOutputStream() );
        }
    };

    static {
        WebRenderServlet.getServiceRegistry().add( DOWNLOAD_SERVICE );
    }

    /**
     * @param session the session
     * @return the downloads that wait by their id
     */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Download> getDownloads( HttpSession session ) {
        Map<String, Download> downloads = (Map<String, Download>)session.getAttribute( ATTRIBUTE_DOWNLOADS );
        if( downloads == null ) {
            downloads = new HashMap<>();
            session.setAttribute( ATTRIBUTE_DOWNLOADS, downloads );
        }
        return downloads;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render( RenderContext rc, Command command ) {
        String id = UUID.randomUUID().toString();
        HttpSession session = rc.getContainerInstance().getSession();
        synchronized( session ) {
            getDownloads( session ).put( id, (Download)command );
        }
        String uri = rc.getContainerInstance().getServiceUri( DOWNLOAD_SERVICE, new String[] { "pid" }, new String[] { id } );
        new BrowserCommandPeer().render( rc, new BrowserRedirectCommand( uri ) );
    }
}
