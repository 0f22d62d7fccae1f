// Stand-in for the EchoPointNG library class echopointng.ui.syncpeer.ContainerExPeer, which no
// served artifact offers. It renders the ContainerEx stand-in, and is the base of the other
// container peers of the stand-ins.
package echopointng.ui.syncpeer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import echopointng.ContainerEx;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ComponentSynchronizePeer;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.DomUpdateSupport;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.SynchronizePeerFactory;
import nextapp.echo2.webcontainer.propertyrender.BorderRender;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webcontainer.image.ImageRenderSupport;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.propertyrender.FillImageRender;
import nextapp.echo2.webcontainer.propertyrender.FontRender;
import nextapp.echo2.webcontainer.propertyrender.InsetsRender;
import nextapp.echo2.webrender.output.CssStyle;
import nextapp.echo2.webrender.servermessage.DomUpdate;

/**
 * Renders a component as a div that holds a div for each visible child. A change of the component
 * renders it anew.
 */
public class ContainerExPeer implements ComponentSynchronizePeer, DomUpdateSupport, ImageRenderSupport {

    /** The id of the background image. */
    private static final String IMAGE_ID_BACKGROUND = "background";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContainerId( Component child ) {
        return ContainerInstance.getElementId( child.getParent() ) + "_cell_" + child.getRenderId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageReference getImage( Component component, String imageId ) {
        if( IMAGE_ID_BACKGROUND.equals( imageId ) ) {
            FillImage image = (FillImage)component.getRenderProperty( ContainerEx.PROPERTY_BACKGROUND_IMAGE );
            return image == null ? null : image.getImage();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderAdd( RenderContext rc, ServerComponentUpdate update, String targetId, Component component ) {
        Element domAddElement = DomUpdate.renderElementAdd( rc.getServerMessage() );
        DocumentFragment htmlFragment = rc.getServerMessage().getDocument().createDocumentFragment();
        renderHtml( rc, update, htmlFragment, component );
        DomUpdate.renderElementAddContent( rc.getServerMessage(), domAddElement, targetId, htmlFragment );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        // nothing is kept on the client beyond the elements
    }

    /**
     * Renders the component and all its children anew.
     * {@inheritDoc}
     */
    @Override
    public boolean renderUpdate( RenderContext rc, ServerComponentUpdate update, String targetId ) {
        DomUpdate.renderElementRemove( rc.getServerMessage(), ContainerInstance.getElementId( update.getParent() ) );
        renderAdd( rc, update, targetId, update.getParent() );
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component ) {
        Document document = rc.getServerMessage().getDocument();
        Element divElement = document.createElement( "div" );
        divElement.setAttribute( "id", ContainerInstance.getElementId( component ) );
        CssStyle style = new CssStyle();
        renderStyle( style, component );
        FillImage backgroundImage = (FillImage)component.getRenderProperty( ContainerEx.PROPERTY_BACKGROUND_IMAGE );
        if( backgroundImage != null ) {
            FillImageRender.renderToStyle( style, rc, this, component, IMAGE_ID_BACKGROUND, backgroundImage, 0 );
        }
        divElement.setAttribute( "style", style.renderInline() );
        parentNode.appendChild( divElement );
        Object scroll = component.getRenderProperty( ContainerEx.PROPERTY_VERTICAL_SCROLL );
        if( scroll instanceof Extent ) {
            JavaScriptEvalPeer.renderEval( rc.getServerMessage(), "var e=document.getElementById('" + ContainerInstance.getElementId( component )
                            + "');if(e){e.scrollTop=" + ExtentRender.toPixels( (Extent)scroll, 0 ) + ";}" );
        }
        renderContent( rc, update, divElement, component );
    }

    /**
     * Renders the visible children, each in a div of its own.
     * @param rc the render context
     * @param update the update
     * @param divElement the element of the component
     * @param component the component
     */
    protected void renderContent( RenderContext rc, ServerComponentUpdate update, Element divElement, Component component ) {
        for( Component child : component.getVisibleComponents() ) {
            renderChild( rc, update, divElement, child );
        }
    }

    /**
     * Renders a child in a div of its own below the element.
     * @param rc the render context
     * @param update the update
     * @param parentElement the element to append the div of the child to
     * @param child the child
     */
    protected void renderChild( RenderContext rc, ServerComponentUpdate update, Element parentElement, Component child ) {
        Element cellElement = rc.getServerMessage().getDocument().createElement( "div" );
        String containerId = getContainerId( child );
        cellElement.setAttribute( "id", containerId );
        if( Boolean.TRUE.equals( child.getParent().getRenderProperty( ContainerEx.PROPERTY_HORIZONTAL ) ) ) {
            Object spacing = child.getParent().getRenderProperty( ContainerEx.PROPERTY_CELL_SPACING );
            int margin = spacing instanceof Extent ? ExtentRender.toPixels( (Extent)spacing, 0 ) : 0;
            cellElement.setAttribute( "style", "display:inline-block;vertical-align:top;margin-right:" + margin + "px;" );
        }
        parentElement.appendChild( cellElement );
        ComponentSynchronizePeer peer = SynchronizePeerFactory.getPeerForComponent( child.getClass() );
        if( peer instanceof DomUpdateSupport ) {
            ((DomUpdateSupport)peer).renderHtml( rc, update, cellElement, child );
        } else {
            peer.renderAdd( rc, update, containerId, child );
        }
    }

    /**
     * Sets the styles of the div of the component: colors, font, border, insets, size, position,
     * outsets and scrolling.
     * @param style the style to fill
     * @param component the component
     */
    protected void renderStyle( CssStyle style, Component component ) {
        ColorRender.renderToStyle( style, component );
        FontRender.renderToStyle( style, component );
        BorderRender.renderToStyle( style, (Border)component.getRenderProperty( ContainerEx.PROPERTY_BORDER ) );
        InsetsRender.renderToStyle( style, "padding", (Insets)component.getRenderProperty( ContainerEx.PROPERTY_INSETS ) );
        InsetsRender.renderToStyle( style, "margin", (Insets)component.getRenderProperty( ContainerEx.PROPERTY_OUTSETS ) );
        renderExtent( style, "width", component, ContainerEx.PROPERTY_WIDTH );
        renderExtent( style, "height", component, ContainerEx.PROPERTY_HEIGHT );
        renderExtent( style, "left", component, ContainerEx.PROPERTY_LEFT );
        renderExtent( style, "top", component, ContainerEx.PROPERTY_TOP );
        renderExtent( style, "right", component, ContainerEx.PROPERTY_RIGHT );
        renderExtent( style, "bottom", component, ContainerEx.PROPERTY_BOTTOM );
        Object position = component.getRenderProperty( ContainerEx.PROPERTY_POSITION );
        if( position instanceof Integer ) {
            switch( ((Integer)position).intValue() ) {
                case ContainerEx.RELATIVE:
                    style.setAttribute( "position", "relative" );
                    break;
                case ContainerEx.ABSOLUTE:
                    style.setAttribute( "position", "absolute" );
                    break;
                case ContainerEx.FIXED:
                    style.setAttribute( "position", "fixed" );
                    break;
                default:
                    style.setAttribute( "position", "static" );
            }
        }
        Object zIndex = component.getRenderProperty( ContainerEx.PROPERTY_Z_INDEX );
        if( zIndex instanceof Integer ) {
            style.setAttribute( "z-index", zIndex.toString() );
        }
        Object policy = component.getRenderProperty( ContainerEx.PROPERTY_SCROLL_BAR_POLICY );
        if( policy instanceof Integer ) {
            switch( ((Integer)policy).intValue() ) {
                case ContainerEx.SCROLLBARS_NEVER:
                    style.setAttribute( "overflow", "hidden" );
                    break;
                case ContainerEx.SCROLLBARS_ALWAYS:
                    style.setAttribute( "overflow", "scroll" );
                    break;
                case ContainerEx.SCROLLBARS_AUTO:
                    style.setAttribute( "overflow", "auto" );
                    break;
                default:
            }
        }
    }

    /**
     * @param style the style to fill
     * @param cssName the CSS attribute
     * @param component the component
     * @param propertyName the property with the Extent
     */
    private static void renderExtent( CssStyle style, String cssName, Component component, String propertyName ) {
        Object value = component.getRenderProperty( propertyName );
        if( value instanceof Extent ) {
            ExtentRender.renderToStyle( style, cssName, (Extent)value );
        }
    }
}
