// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: see SerialPortLocal (a port reads the file that
// the system property serialio.port.NAME names).
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a serial port.
 */
public class SerOutputStream extends OutputStream {

    private final SerialPortLocal port;

    public SerOutputStream(SerialPortLocal port) {
        this.port = port;
    }

    /**
     * Sends a byte to the device, which drops it.
     */
    public void write(int b) throws IOException {
        port.sent();
    }
}
