// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: see SerialPortLocal (a port reads the file that
// the system property serialio.port.NAME names).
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
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return port.read(b, off, len);
    }

    public int available() throws IOException {
        return port.rxReadyCount();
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
