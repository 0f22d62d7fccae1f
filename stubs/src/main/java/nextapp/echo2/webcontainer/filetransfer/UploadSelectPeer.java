// Stand-in for the Echo2 FileTransfer library class
// nextapp.echo2.webcontainer.filetransfer.UploadSelectPeer, which no served artifact offers. It
// renders the UploadSelect stand-in.
package nextapp.echo2.webcontainer.filetransfer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ActionProcessor;
import nextapp.echo2.webcontainer.ComponentSynchronizePeer;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.DomUpdateSupport;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.ContentType;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.output.CssStyle;
import nextapp.echo2.webrender.servermessage.DomUpdate;

/**
 * Renders an UploadSelect as an iframe that holds a form with a file field. The form posts the
 * file to the upload service, which keeps it in the session and has the page in the iframe tell
 * the client engine; the next synchronization gives the file to the component as its input.
 */
public class UploadSelectPeer implements ComponentSynchronizePeer, DomUpdateSupport, ActionProcessor {

    /** Session attribute with the files that arrived and wait for the synchronization. */
    private static final String ATTRIBUTE_PENDING = "nextapp.echo2.webcontainer.filetransfer.pending";

    /** Serves the page with the form. */
    private static final Service FORM_SERVICE = new Service() {

        @Override
        public String getId() {
            return "Echo.UploadForm";
        }

        @Override
        public int getVersion() {
            return DO_NOT_CACHE;
        }

        @Override
        public void service( Connection conn ) throws IOException {
            renderForm( conn, null );
        }
    };

    /** Takes the posted file. */
    private static final Service RECEIVER_SERVICE = new Service() {

        @Override
        public String getId() {
            return "Echo.UploadReceiver";
        }

        @Override
        public int getVersion() {
            return DO_NOT_CACHE;
        }

        @Override
        public void service( Connection conn ) throws IOException {
            String elementId = conn.getRequest().getParameter( "cid" );
            @SuppressWarnings( "unchecked" )
            List<MultipartRequestParser.FilePart> files = (List<MultipartRequestParser.FilePart>)conn.getRequest()
                            .getAttribute( MultipartRequestParser.ATTRIBUTE_FILES );
            MultipartRequestParser.FilePart file = files == null || files.isEmpty() ? null : files.get( 0 );
            if( file == null ) {
                file = new MultipartRequestParser.FilePart( "", null, new byte[0] );
            }
            HttpSession session = conn.getUserInstance().getSession();
            synchronized( session ) {
                getPending( session ).put( elementId, file );
            }
            boolean valid = file.fileName.length() > 0;
            renderForm( conn, valid ? UploadSelect.INPUT_UPLOAD : UploadSelect.INPUT_INVALID_UPLOAD );
        }
    };

    static {
        WebRenderServlet.getServiceRegistry().add( FORM_SERVICE );
        WebRenderServlet.getServiceRegistry().add( RECEIVER_SERVICE );
        if( WebRenderServlet.getMultipartRequestWrapper() == null ) {
            WebRenderServlet.setMultipartRequestWrapper( new MultipartRequestParser() );
        }
    }

    /**
     * Writes the page of the iframe: the form, and after an upload a script that makes the client
     * engine send the action to the server.
     * @param conn the connection
     * @param action the action to send, or null
     * @throws IOException if writing fails
     */
    private static void renderForm( Connection conn, String action ) throws IOException {
        String elementId = conn.getRequest().getParameter( "cid" );
        boolean send = !"0".equals( conn.getRequest().getParameter( "send" ) );
        String background = conn.getRequest().getParameter( "bg" );
        UserInstance user = conn.getUserInstance();
        String[] names = { "cid", "send", "bg" };
        String[] values = { elementId, send ? "1" : "0", background == null ? "" : background };
        String receiver = user.getServiceUri( RECEIVER_SERVICE, names, values );
        conn.setContentType( ContentType.TEXT_HTML );
        PrintWriter out = conn.getWriter();
        out.print( "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body style=\"margin:0;" );
        if( background != null && background.matches( "[0-9a-fA-F]{6}" ) ) {
            out.print( "background-color:#" + background + ";" );
        }
        out.print( "\"><form method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"UTF-8\" action=\"" );
        out.print( receiver.replace( "&", "&amp;" ) );
        out.print( "\"><input type=\"file\" name=\"file\"" );
        if( !send ) {
            out.print( " onchange=\"this.form.submit();\"" );
        }
        out.print( ">" );
        if( send ) {
            out.print( "<input type=\"submit\" value=\"Send\">" );
        }
        out.print( "</form>" );
        if( action != null && elementId != null && elementId.matches( "[\\w.]+" ) ) {
            out.print( "<script>parent.EchoClientMessage.setActionValue('" + elementId + "','" + action
                            + "');parent.EchoServerTransaction.connect();</script>" );
        }
        out.print( "</body></html>" );
    }

    /**
     * @param session the session
     * @return the files that arrived by the element id of their component
     */
    @SuppressWarnings( "unchecked" )
    private static Map<String, MultipartRequestParser.FilePart> getPending( HttpSession session ) {
        Map<String, MultipartRequestParser.FilePart> pending = (Map<String, MultipartRequestParser.FilePart>)session.getAttribute( ATTRIBUTE_PENDING );
        if( pending == null ) {
            pending = new HashMap<>();
            session.setAttribute( ATTRIBUTE_PENDING, pending );
        }
        return pending;
    }

    /**
     * Gives the file that arrived for the component to it as input.
     * {@inheritDoc}
     */
    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        String action = actionElement.getAttribute( ACTION_NAME );
        MultipartRequestParser.FilePart file;
        HttpSession session = ci.getSession();
        synchronized( session ) {
            file = getPending( session ).remove( ContainerInstance.getElementId( component ) );
        }
        if( file != null ) {
            UploadEvent e = new UploadEvent( (UploadSelect)component, file.fileName, file.contentType, file.data );
            ci.getUpdateManager().getClientUpdateManager().setComponentAction( component, action, e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContainerId( Component child ) {
        throw new UnsupportedOperationException( "UploadSelect has no children" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderAdd( RenderContext rc, ServerComponentUpdate update, String targetId, Component component ) {
        Element domAddElement = DomUpdate.renderElementAdd( rc.getServerMessage() );
        org.w3c.dom.DocumentFragment fragment = rc.getServerMessage().getDocument().createDocumentFragment();
        renderHtml( rc, update, fragment, component );
        DomUpdate.renderElementAddContent( rc.getServerMessage(), domAddElement, targetId, fragment );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        HttpSession session = rc.getContainerInstance().getSession();
        synchronized( session ) {
            getPending( session ).remove( ContainerInstance.getElementId( component ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean renderUpdate( RenderContext rc, ServerComponentUpdate update, String targetId ) {
        DomUpdate.renderElementRemove( rc.getServerMessage(), ContainerInstance.getElementId( update.getParent() ) );
        renderAdd( rc, update, targetId, update.getParent() );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component ) {
        UploadSelect select = (UploadSelect)component;
        String elementId = ContainerInstance.getElementId( component );
        Color background = (Color)component.getRenderProperty( Component.PROPERTY_BACKGROUND );
        String[] names = { "cid", "send", "bg" };
        String[] values = { elementId, select.isSendButtonDisplayed() ? "1" : "0", background == null ? "" : ColorRender.renderCssAttributeValue( background ).substring( 1 ) };
        Element iframe = rc.getServerMessage().getDocument().createElement( "iframe" );
        iframe.setAttribute( "id", elementId );
        iframe.setAttribute( "src", rc.getContainerInstance().getServiceUri( FORM_SERVICE, names, values ) );
        iframe.setAttribute( "frameborder", "0" );
        iframe.setAttribute( "scrolling", "no" );
        CssStyle style = new CssStyle();
        Extent width = (Extent)component.getRenderProperty( UploadSelect.PROPERTY_WIDTH );
        Extent height = (Extent)component.getRenderProperty( UploadSelect.PROPERTY_HEIGHT );
        ExtentRender.renderToStyle( style, "width", width == null ? new Extent( 300 ) : width );
        ExtentRender.renderToStyle( style, "height", height == null ? new Extent( 40 ) : height );
        style.setAttribute( "border", "none" );
        if( !component.isRenderEnabled() ) {
            style.setAttribute( "pointer-events", "none" );
            style.setAttribute( "opacity", "0.5" );
        }
        iframe.setAttribute( "style", style.renderInline() );
        parentNode.appendChild( iframe );
    }
}
