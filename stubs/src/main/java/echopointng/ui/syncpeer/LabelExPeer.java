// Stand-in for the EchoPointNG library class echopointng.ui.syncpeer.LabelExPeer, which no served
// artifact offers. It renders the LabelEx stand-in.
package echopointng.ui.syncpeer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import echopointng.LabelEx;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.propertyrender.FontRender;
import nextapp.echo2.webcontainer.propertyrender.InsetsRender;
import nextapp.echo2.webrender.output.CssStyle;
import nextapp.echo2.webcontainer.syncpeer.LabelPeer;

/**
 * Renders a LabelEx without icon as a span with its size and insets, and with its line breaks
 * when it interprets them. A label with icon is rendered by Echo2's label peer.
 */
public class LabelExPeer extends LabelPeer {

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component ) {
        LabelEx label = (LabelEx)component;
        if( label.getIcon() != null ) {
            super.renderHtml( rc, update, parentNode, component );
            return;
        }
        Document document = rc.getServerMessage().getDocument();
        Element span = document.createElement( "span" );
        span.setAttribute( "id", ContainerInstance.getElementId( component ) );
        CssStyle style = new CssStyle();
        ColorRender.renderToStyle( style, component );
        FontRender.renderToStyle( style, component );
        Extent width = (Extent)component.getRenderProperty( LabelEx.PROPERTY_WIDTH );
        Extent height = (Extent)component.getRenderProperty( LabelEx.PROPERTY_HEIGHT );
        if( width != null || height != null ) {
            style.setAttribute( "display", "inline-block" );
            ExtentRender.renderToStyle( style, "width", width );
            ExtentRender.renderToStyle( style, "height", height );
        }
        InsetsRender.renderToStyle( style, "padding", (Insets)component.getRenderProperty( LabelEx.PROPERTY_INSETS ) );
        if( !label.isLineWrap() ) {
            style.setAttribute( "white-space", "nowrap" );
        }
        if( style.hasAttributes() ) {
            span.setAttribute( "style", style.renderInline() );
        }
        if( label.getToolTipText() != null ) {
            span.setAttribute( "title", label.getToolTipText() );
        }
        String text = label.getText() == null ? "" : label.getText();
        if( label.isIntepretNewlines() ) {
            String[] lines = text.split( "\r\n|\r|\n", -1 );
            for( int i = 0; i < lines.length; i++ ) {
                if( i > 0 ) {
                    span.appendChild( document.createElement( "br" ) );
                }
                span.appendChild( document.createTextNode( lines[i] ) );
            }
        } else {
            span.appendChild( document.createTextNode( text ) );
        }
        parentNode.appendChild( span );
    }
}
