// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

import java.util.EventListener;

/**
 * Is told when the ownership of a port changes.
 */
public interface CommPortOwnershipListener extends EventListener {

    int PORT_OWNED = 1;

    int PORT_UNOWNED = 2;

    int PORT_OWNERSHIP_REQUESTED = 3;

    void ownershipChange(int type);
}
