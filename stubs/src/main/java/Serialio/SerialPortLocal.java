// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: a port NAME is present when the system property
// serialio.port.NAME names a file; the bytes of that file are what the device sends, and what is sent to
// the device is dropped. Without such a property no port is present and opening one fails.
package Serialio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A local serial port. The settings are kept; the line reads the device's file while the port is open.
 */
public class SerialPortLocal {

    private final SerialConfig config = new SerialConfig();
    private String portName;
    private InputStream device;
    private boolean readSinceCheck;
    private boolean sentSinceEmpty;

    /**
     * The names of the serial ports of this machine: those with a device file.
     */
    public static String[] getPortList() throws IOException {
        List<String> names = new ArrayList<String>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("serialio.port.")) {
                names.add(key.substring(14));
            }
        }
        return names.toArray(new String[0]);
    }

    public SerialConfig getConfig() {
        return config;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * @throws IOException if the port is not present
     */
    public void open() throws IOException {
        String file = System.getProperty("serialio.port." + portName);
        if (file == null) {
            throw new IOException("Serial port " + portName + " is not present");
        }
        device = new FileInputStream(file);
    }

    public boolean isOpen() {
        return device != null;
    }

    public void close() throws IOException {
        if (device != null) {
            device.close();
            device = null;
        }
    }

    int read(byte[] b, int off, int len) throws IOException {
        notOpen();
        int n = device.read(b, off, len);
        readSinceCheck |= n > 0;
        return n;
    }

    void sent() throws IOException {
        notOpen();
        sentSinceEmpty = true;
    }

    public void reset() throws IOException {
        notOpen();
    }

    /**
     * Whether the driver supports the named signal or event on this port: the byte counts of the line
     * (rxReadyCount, txBufCount); a file has no line signals.
     */
    public boolean isSupported(String name) {
        return name.equals("rxReadyCount") || name.equals("txBufCount");
    }

    public int getBitRate() {
        return config.bitRate;
    }

    public void setBitRate(int bitRate) {
        config.bitRate = bitRate;
    }

    public int getDataBits() {
        return config.dataBits;
    }

    public void setDataBits(int dataBits) {
        config.dataBits = dataBits;
    }

    public int getStopBits() {
        return config.stopBits;
    }

    public void setStopBits(int stopBits) {
        config.stopBits = stopBits;
    }

    public int getParity() {
        return config.parity;
    }

    public void setParity(int parity) {
        config.parity = parity;
    }

    public int getHandshake() {
        return config.handshake;
    }

    public void setHandshake(int handshake) {
        config.handshake = handshake;
    }

    public int getTimeoutRx() {
        return 0;
    }

    public int getTimeoutTx() {
        return 0;
    }

    public void setDTR(boolean state) throws IOException {
        notOpen();
    }

    public void setRTS(boolean state) throws IOException {
        notOpen();
    }

    public void sendBreak(int millis) throws IOException {
        notOpen();
    }

    public boolean sigCD() throws IOException {
        return notOpen();
    }

    public boolean sigCTS() throws IOException {
        return notOpen();
    }

    public boolean sigDSR() throws IOException {
        return notOpen();
    }

    public boolean sigRing() throws IOException {
        return notOpen();
    }

    public boolean sigBreak() throws IOException {
        return notOpen();
    }

    public boolean sigFrameErr() throws IOException {
        return notOpen();
    }

    public boolean sigOverrun() throws IOException {
        return notOpen();
    }

    public boolean sigParityErr() throws IOException {
        return notOpen();
    }

    public int rxReadyCount() throws IOException {
        notOpen();
        return device.available();
    }

    public int txBufCount() throws IOException {
        notOpen();
        return 0;
    }

    public boolean readSinceRxBufCheck() throws IOException {
        return notOpen() || readSinceCheck;
    }

    public void clearReadSinceRxBufCheck() {
        readSinceCheck = false;
    }

    public boolean sendSinceTxBufEmpty() throws IOException {
        return notOpen() || sentSinceEmpty;
    }

    public void clearSendSinceTxBufEmpty() {
        sentSinceEmpty = false;
    }

    /**
     * @return false: the line signals nothing
     * @throws IOException if the port is not open
     */
    private boolean notOpen() throws IOException {
        if (device == null) {
            throw new IOException("Serial port " + portName + " is not open");
        }
        return false;
    }
}
