/*
 * No-op DeviceListener for subclasses that override only what they need.
 */
package obvatia.comm;

public
class DeviceAdapter implements DeviceListener
{
    // Implementing DeviceListener methods
    public void receiveMessage(DeviceEvent e)
    {
    }
}
