// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.DragSource, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import nextapp.echo2.app.Component;
import nextapp.echo2.extras.app.event.DropEvent;
import nextapp.echo2.extras.app.event.DropListener;

/**
 * Wraps a component that can be dragged onto drop targets. The DragSourcePeer stand-in renders
 * the wrapped component and reports a drop as the input "drop" with the id of the target.
 */
public class DragSource extends Component {

    private static final long serialVersionUID = 1L;

    /** The input of a drop; its value is the drop target component. */
    public static final String INPUT_DROP = "drop";

    private final List<Component> dropTargets = new ArrayList<>();

    /**
     * An empty drag source.
     */
    public DragSource() {
        super();
    }

    /**
     * @param sourceComponent the component to drag
     */
    public DragSource( Component sourceComponent ) {
        add( sourceComponent );
    }

    /**
     * @param target a component this source can be dropped on
     */
    public void addDropTarget( Component target ) {
        if( !dropTargets.contains( target ) ) {
            dropTargets.add( target );
        }
    }

    /**
     * @param target a drop target added before
     */
    public void removeDropTarget( Component target ) {
        dropTargets.remove( target );
    }

    /**
     * @return the drop targets
     */
    public Component[] getDropTargets() {
        return dropTargets.toArray( new Component[dropTargets.size()] );
    }

    /**
     * @param listener told of drops
     */
    public void addDropTargetListener( DropListener listener ) {
        getEventListenerList().addListener( DropListener.class, listener );
    }

    /**
     * @param listener a listener added before
     */
    public void removeDropTargetListener( DropListener listener ) {
        if( hasEventListenerList() ) {
            getEventListenerList().removeListener( DropListener.class, listener );
        }
    }

    /**
     * Tells the drop listeners of a drop on one of the drop targets.
     * {@inheritDoc}
     */
    @Override
    public void processInput( String inputName, Object inputValue ) {
        if( INPUT_DROP.equals( inputName ) && inputValue instanceof Component && dropTargets.contains( inputValue ) ) {
            fireDropEvent( (Component)inputValue );
        } else {
            super.processInput( inputName, inputValue );
        }
    }

    /**
     * @param target the drop target
     */
    protected void fireDropEvent( Component target ) {
        if( !hasEventListenerList() ) {
            return;
        }
        DropEvent event = new DropEvent( this, target );
        for( EventListener listener : getEventListenerList().getListeners( DropListener.class ) ) {
            ((DropListener)listener).dropPerformed( event );
        }
    }
}
