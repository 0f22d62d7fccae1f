// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

import java.util.EventObject;

/**
 * An event of a serial port: data arrived, the output drained, a line changed or an error
 * happened.
 */
public class SerialPortEvent extends EventObject {

    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int RI = 5;
    public static final int CD = 6;
    public static final int OE = 7;
    public static final int PE = 8;
    public static final int FE = 9;
    public static final int BI = 10;

    private final int eventType;

    /**
     * @param source the port
     * @param eventType one of the constants of this class
     * @param oldValue the state of the line before the change
     * @param newValue the state of the line after the change
     */
    public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
