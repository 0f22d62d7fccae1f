// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.webcontainer.DragSourcePeer, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.webcontainer;

import org.w3c.dom.Element;

import echopointng.ui.syncpeer.ContainerExPeer;
import nextapp.echo2.app.Component;
import nextapp.echo2.extras.app.DragSource;
import nextapp.echo2.webcontainer.ActionProcessor;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webrender.output.CssStyle;

/**
 * Renders a DragSource as a div around its component. A client action "drop" whose value is the
 * element id of a drop target is given to the drag source as the input "drop" with the target.
 */
public class DragSourcePeer extends ContainerExPeer implements ActionProcessor {

    /**
     * {@inheritDoc}
     */
    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        if( DragSource.INPUT_DROP.equals( actionElement.getAttribute( ACTION_NAME ) ) ) {
            Component target = ci.getComponentByElementId( actionElement.getAttribute( ACTION_VALUE ) );
            if( target != null ) {
                ci.getUpdateManager().getClientUpdateManager().setComponentAction( component, DragSource.INPUT_DROP, target );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderStyle( CssStyle style, Component component ) {
        super.renderStyle( style, component );
        style.setAttribute( "cursor", "move" );
    }
}
