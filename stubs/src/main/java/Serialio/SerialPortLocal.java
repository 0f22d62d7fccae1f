// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: no serial port is ever present, so the port
// list is empty and opening a port fails.
package Serialio;

import java.io.IOException;

/**
 * A local serial port. The settings are kept; every operation on the line fails, because the port
 * is never open.
 */
public class SerialPortLocal {

    private final SerialConfig config = new SerialConfig();
    private String portName;

    /**
     * The names of the serial ports of this machine: none.
     */
    public static String[] getPortList() throws IOException {
        return new String[0];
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
     * @throws IOException always: the port is not present
     */
    public void open() throws IOException {
        throw new IOException("Serial port " + portName + " is not present");
    }

    public boolean isOpen() {
        return false;
    }

    public void close() throws IOException {
    }

    public void reset() throws IOException {
        notOpen();
    }

    /**
     * Whether the driver supports the named signal or event on this port: nothing, on a port that
     * is not present.
     */
    public boolean isSupported(String name) {
        return false;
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
        return 0;
    }

    public int txBufCount() throws IOException {
        notOpen();
        return 0;
    }

    public boolean readSinceRxBufCheck() throws IOException {
        return notOpen();
    }

    public void clearReadSinceRxBufCheck() {
    }

    public boolean sendSinceTxBufEmpty() throws IOException {
        return notOpen();
    }

    public void clearSendSinceTxBufEmpty() {
    }

    private boolean notOpen() throws IOException {
        throw new IOException("Serial port " + portName + " is not open");
    }
}
