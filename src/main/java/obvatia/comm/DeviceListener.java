/*
 * Callback for each message a device reader extracts and fires.
 */
package obvatia.comm;

import java.util.EventListener;

public
interface DeviceListener extends EventListener
{
    void receiveMessage( DeviceEvent e );
}
