// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.event.DropListener, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app.event;

import java.util.EventListener;

/**
 * Is told when a drag source was dropped on one of its drop targets.
 */
public interface DropListener extends EventListener {

    /**
     * @param event the drop
     */
    void dropPerformed( DropEvent event );
}
