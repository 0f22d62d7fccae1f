// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.event.DropEvent, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app.event;

import java.util.EventObject;

/**
 * A drag source was dropped on a drop target.
 */
public class DropEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object target;

    /**
     * @param source the dropped drag source
     * @param target the drop target
     */
    public DropEvent( Object source, Object target ) {
        super( source );
        this.target = target;
    }

    /**
     * @return the drop target
     */
    public Object getTarget() {
        return target;
    }
}
