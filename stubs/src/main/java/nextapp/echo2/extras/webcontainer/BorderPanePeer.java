// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.webcontainer.BorderPanePeer, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.webcontainer;

import org.w3c.dom.Element;

import echopointng.ui.syncpeer.ContainerExPeer;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.extras.app.BorderPane;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.image.ImageRenderSupport;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webcontainer.propertyrender.InsetsRender;
import nextapp.echo2.webrender.output.CssStyle;

/**
 * Renders a BorderPane as a div filling its parent, with the color of its border around a body
 * that holds the child. The images of the border are served by the ids borderTopLeft, borderTop,
 * borderTopRight, borderLeft, borderRight, borderBottomLeft, borderBottom, borderBottomRight.
 */
public class BorderPanePeer extends ContainerExPeer implements ImageRenderSupport {

    private static final String[] IMAGE_IDS = { "borderTopLeft", "borderTop", "borderTopRight", "borderLeft",
                    "borderRight", "borderBottomLeft", "borderBottom", "borderBottomRight" };

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageReference getImage( Component component, String imageId ) {
        FillImageBorder border = (FillImageBorder)component.getRenderProperty( BorderPane.PROPERTY_BORDER );
        if( border == null ) {
            return null;
        }
        for( int i = 0; i < IMAGE_IDS.length; i++ ) {
            if( IMAGE_IDS[i].equals( imageId ) ) {
                FillImage fillImage = border.getFillImage( i );
                return fillImage == null ? null : fillImage.getImage();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderStyle( CssStyle style, Component component ) {
        ColorRender.renderToStyle( style, component );
        style.setAttribute( "position", "absolute" );
        style.setAttribute( "top", "0px" );
        style.setAttribute( "left", "0px" );
        style.setAttribute( "width", "100%" );
        style.setAttribute( "height", "100%" );
        style.setAttribute( "overflow", "auto" );
        style.setAttribute( "box-sizing", "border-box" );
        FillImageBorder border = (FillImageBorder)component.getRenderProperty( BorderPane.PROPERTY_BORDER );
        if( border != null ) {
            if( border.getColor() != null ) {
                ColorRender.renderToStyle( style, null, border.getColor() );
            }
            InsetsRender.renderToStyle( style, "padding", border.getContentInsets() );
        }
    }

    /**
     * Renders the child in a body of the pane's background, padded by the pane's insets.
     * {@inheritDoc}
     */
    @Override
    protected void renderContent( RenderContext rc, ServerComponentUpdate update, Element divElement, Component component ) {
        Element body = rc.getServerMessage().getDocument().createElement( "div" );
        CssStyle bodyStyle = new CssStyle();
        bodyStyle.setAttribute( "position", "relative" );
        bodyStyle.setAttribute( "width", "100%" );
        bodyStyle.setAttribute( "height", "100%" );
        ColorRender.renderToStyle( bodyStyle, null, component.getBackground() );
        InsetsRender.renderToStyle( bodyStyle, "padding", (Insets)component.getRenderProperty( BorderPane.PROPERTY_INSETS ) );
        body.setAttribute( "style", bodyStyle.renderInline() );
        divElement.appendChild( body );
        super.renderContent( rc, update, body, component );
    }
}
