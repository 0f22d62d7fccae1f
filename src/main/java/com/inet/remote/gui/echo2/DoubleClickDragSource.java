/*
 * A drag source that also turns a double-click input into ActionEvents. The peers queue that input
 * under PROPERTY_DBLCLICK_ACTION_COMMAND; processInput sends it to fireDoubleClick and passes
 * every other input to DragSource.
 */
package com.inet.remote.gui.echo2;

import java.util.EventListener;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.extras.app.DragSource;

public class DoubleClickDragSource extends DragSource {

    /**
     * ActionEvent command string sent when the component is double clicked.
     */
    public static final String PROPERTY_DBLCLICK_ACTION_COMMAND = "dblActionCommand";

    public DoubleClickDragSource( Component sourceComponent ) {
        super( sourceComponent );
    }

    @Override
    public void processInput( String name, Object value ) {
        if( PROPERTY_DBLCLICK_ACTION_COMMAND.equals( name ) ) {
            fireDoubleClick();
        } else {
            super.processInput( name, value );
        }
    }

    /**
     * Returns at once if no listener list exists, so no list is created. Otherwise one event is
     * created when the first listener is found, and that same instance, with this drag source as
     * its source, is passed to each listener in turn.
     */
    private void fireDoubleClick() {
        if( !hasEventListenerList() ) {
            return;
        }
        EventListener[] listeners = getEventListenerList().getListeners( ActionListener.class );
        ActionEvent e = null;
        for( int i = 0; i < listeners.length; ++i ) {
            if( e == null ) {
                e = new ActionEvent( this, PROPERTY_DBLCLICK_ACTION_COMMAND );
            }
            ( (ActionListener)listeners[ i ] ).actionPerformed( e );
        }
    }

    public void addActionListener( ActionListener listener ) {
        getEventListenerList().addListener( ActionListener.class, listener );
    }

    /**
     * The early return keeps removal from creating an empty listener list; addActionListener
     * creates one on first use.
     */
    public void removeActionListener( ActionListener listener ) {
        if( !hasEventListenerList() ) {
            return;
        }
        getEventListenerList().removeListener( ActionListener.class, listener );
    }
}
