// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: no serial port is ever present, so the port
// list is empty and opening a port fails.
package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a serial port; holds the receive threshold, timeout and framing byte.
 */
public class SerInputStream extends InputStream {

    private final SerialPortLocal port;
    private int rcvThreshold = 1;
    private int rcvTimeout;
    private int rcvFrameChar = -1;

    public SerInputStream(SerialPortLocal port) {
        this.port = port;
    }

    public int read() throws IOException {
        throw new IOException("Serial port " + port.getPortName() + " is not open");
    }

    public int getRcvThreshold() {
        return rcvThreshold;
    }

    public void setRcvThreshold(int rcvThreshold) {
        this.rcvThreshold = rcvThreshold;
    }

    public int getRcvTimeout() {
        return rcvTimeout;
    }

    public void setRcvTimeout(int rcvTimeout) {
        this.rcvTimeout = rcvTimeout;
    }

    public int getRcvFrameChar() {
        return rcvFrameChar;
    }

    public void setRcvFrameChar(int rcvFrameChar) {
        this.rcvFrameChar = rcvFrameChar;
    }
}
