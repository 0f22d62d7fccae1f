// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.webcontainer.TabPanePeer, which
// no served artifact offers. It renders the TabPane stand-in.
package nextapp.echo2.extras.webcontainer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import echopointng.ui.syncpeer.ContainerExPeer;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.LayoutData;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.extras.app.TabPane;
import nextapp.echo2.extras.app.layout.TabPaneLayoutData;
import nextapp.echo2.webcontainer.ActionProcessor;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.BorderRender;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webrender.output.CssStyle;

/**
 * Renders a TabPane as a row of tab titles above the active child. Clicking a title sends the
 * client action "tabSelect" with the index of the tab.
 */
public class TabPanePeer extends ContainerExPeer implements ActionProcessor {

    /**
     * {@inheritDoc}
     */
    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        if( TabPane.INPUT_TAB_SELECT.equals( actionElement.getAttribute( ACTION_NAME ) ) ) {
            ci.getUpdateManager().getClientUpdateManager().setComponentAction( component, TabPane.INPUT_TAB_SELECT,
                                                                               actionElement.getAttribute( ACTION_VALUE ) );
        }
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderContent( RenderContext rc, ServerComponentUpdate update, Element divElement, Component component ) {
        TabPane tabPane = (TabPane)component;
        Document document = rc.getServerMessage().getDocument();
        String elementId = ContainerInstance.getElementId( component );
        Component[] children = component.getVisibleComponents();
        int active = tabPane.getActiveTabIndex();

        Element tabRow = document.createElement( "div" );
        tabRow.setAttribute( "style", "white-space:nowrap;" );
        divElement.appendChild( tabRow );
        for( int i = 0; i < children.length; i++ ) {
            boolean isActive = component.indexOf( children[i] ) == active;
            Element tab = document.createElement( "span" );
            CssStyle tabStyle = new CssStyle();
            tabStyle.setAttribute( "display", "inline-block" );
            tabStyle.setAttribute( "padding", "3px 8px" );
            tabStyle.setAttribute( "cursor", "pointer" );
            ColorRender.renderToStyle( tabStyle,
                                       (Color)component.getRenderProperty( isActive ? TabPane.PROPERTY_TAB_ACTIVE_FOREGROUND : TabPane.PROPERTY_TAB_INACTIVE_FOREGROUND ),
                                       (Color)component.getRenderProperty( isActive ? TabPane.PROPERTY_TAB_ACTIVE_BACKGROUND : TabPane.PROPERTY_TAB_INACTIVE_BACKGROUND ) );
            Object border = component.getRenderProperty( isActive ? TabPane.PROPERTY_TAB_ACTIVE_BORDER : TabPane.PROPERTY_TAB_INACTIVE_BORDER );
            if( border instanceof Border ) {
                BorderRender.renderToStyle( tabStyle, (Border)border );
            } else {
                tabStyle.setAttribute( "border", "1px solid #a0a0a0" );
            }
            if( isActive ) {
                tabStyle.setAttribute( "font-weight", "bold" );
            }
            tab.setAttribute( "style", tabStyle.renderInline() );
            tab.setAttribute( "onclick", "EchoClientMessage.setActionValue('" + elementId + "', '" + TabPane.INPUT_TAB_SELECT + "', '"
                            + component.indexOf( children[i] ) + "'); EchoServerTransaction.connect();" );
            LayoutData layoutData = children[i].getLayoutData();
            String title = layoutData instanceof TabPaneLayoutData ? ((TabPaneLayoutData)layoutData).getTitle() : null;
            tab.appendChild( document.createTextNode( title == null ? "" : title ) );
            tabRow.appendChild( tab );
        }
        for( Component child : children ) {
            if( component.indexOf( child ) == active ) {
                renderChild( rc, update, divElement, child );
            }
        }
    }
}
