package obvatia.bl.applicationaccess;

/**
 * A serial port of a workstation and the device connected to it.
 */
public class ComportConfiguration {

    private int comport;
    private SerialDevice serialDevice;

    /** The number of the port: 1 for COM1 or /dev/ttyS0. */
    public int getComport() {
        return comport;
    }

    public void setComport(int comport) {
        this.comport = comport;
    }

    /** The device on the port, or null if none is connected. */
    public SerialDevice getSerialDevice() {
        return serialDevice;
    }

    public void setSerialDevice(SerialDevice serialDevice) {
        this.serialDevice = serialDevice;
    }
}
