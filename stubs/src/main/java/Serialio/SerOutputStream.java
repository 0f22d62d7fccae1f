// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: no serial port is ever present, so the port
// list is empty and opening a port fails.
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

    public void write(int b) throws IOException {
        throw new IOException("Serial port " + port.getPortName() + " is not open");
    }
}
