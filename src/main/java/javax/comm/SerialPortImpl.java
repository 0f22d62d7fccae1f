/*
 * Adapts a Serialio port driver to the javax.comm SerialPort API. The constructor opens the driver
 * port, wraps it in one input stream and starts an event task that watches the port, and every
 * listener and notify call is forwarded to that task. Line settings are translated between
 * javax.comm values and driver codes through paired lookup tables. Changes to line parameters,
 * flow control and buffer sizes end in reOpen, which pauses the event task, resets the driver
 * port, restores DTR and resumes the task.
 */
package javax.comm;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPortImpl extends SerialPort {
    private SerialConfig	cfg;
    private SerialPortLocal	jsp;
    private SerInputStream	inpStream;
    private SerialPortEventTask	seTask;
    /**
     * Guards close, so a second close returns at once without touching the driver or the task.
     */
    private boolean		portOpen = false;
    /**
     * Last requested RTS and DTR states; isRTS and isDTR return these instead of reading the line,
     * and reOpen reads the DTR value back to restore it after a reset.
     */
    private boolean		softRTS;
    private boolean		softDTR;
    private String		osName;

    // These bit rates are indexed by the port's bit rate setting.
    private static final int bitRate[] = { 110, 150, 300, 600, 1200, 2400,
					   4800, 9600, 19200, 38400, 57600,
					   115200, /* last in list */ 230400 };

    /**
     * Paired tables: the driver code at position i matches the javax.comm value at the same
     * position in the jx table, so driver code 3 means 8 data bits.
     */
    private static final int jspDataBits[] = { 0, 1, 2, 3 };
    private static final int jxDataBits[] = { 5, 6, 7, 8 };

    private static final int jspStopBits[] = { 0, 1, };
    private static final int jxStopBits[] = { 1, 2 };

    /**
     * Driver parity codes pair by position with jxParity, so driver code 0 pairs with the
     * javax.comm value 0 in position 0.
     */
    private static final int jspParity[] = { 0, 1, 2, 3, 4 };

    private static final int jxParity[] = { 0, SerialPort.PARITY_ODD,
					    SerialPort.PARITY_EVEN,
					    SerialPort.PARITY_MARK,
					    SerialPort.PARITY_SPACE };

    private static final int jspFlow[] = { 0, 1, 2, 3 };

    private String rightWayMsg = "The correct thing to do is to throw an " +
	 "UnsupportedCommOperationException however Sun's API does not " +
	 "define this. For source code compatability with Sun's API we " +
	 "can not do it the correct way. You should contact Sun and " +
	 "encourage them to fix their API. " +
	 "(We suggested they do this in early 1998)";

    /**
     * Opens the named port and starts the event task that delivers
     * its serial port events.
     */
    public SerialPortImpl(String name) throws IOException {
	// Compared with "EPOC" in close and reOpen to decide whether to wait for the event task.
	osName = new String(System.getProperty("os.name"));
        jsp = new SerialPortLocal();
        cfg = jsp.getConfig();
	jsp.setPortName(name);
	// The port must be open before the input stream and event task are built, since both work on
	// this driver object.
	jsp.open();
	inpStream = new SerInputStream(jsp);
	portOpen = true;
	this.name = name;
	if (seTask == null) {
	    seTask = new SerialPortEventTask(this, jsp);
	    seTask.start();
	}
    }

    public int  getBaudRate() {
	// The driver setting is an index, so setting 7 gives bitRate[7] = 9600.
	return bitRate[jsp.getBitRate()];
    }

    public int getDataBits() {
	int thisKnobY = jsp.getDataBits();
        int result = -1;
        // Linear search of the paired tables, so driver code 2 gives 7 data bits; a code not in
        // the table gives -1.
        for (int i = 0; i < jspDataBits.length; ++i) {
            if (thisKnobY == jspDataBits[i]) {
    	        result = jxDataBits[i];
    	    }
    	}
        return result;
    }

    public int getStopBits() {
	int thisKnobY = jsp.getStopBits();
        int result = -1;
        for (int i = 0; i < jspStopBits.length; ++i) {
            if (thisKnobY == jspStopBits[i]) {
    	        result = jxStopBits[i];
	    }
    	}
        return result;
    }

    public int getParity() {
        int thisKnobY = jsp.getParity();
        int result = -1;
        for (int i = 0; i < jspParity.length; ++i) {
            if (thisKnobY == jspParity[i]) {
    	        result = jxParity[i];
	    }
	}
        return result;
    }

    public int getFlowControlMode() {
	// Turn the driver's handshake flags into javax.comm
	// flow control modes.
	boolean comverStr = true;
	// Each driver flag bit maps to one javax.comm mode: 0x40 to XON/XOFF in, 0x80 to XON/XOFF out,
	// 0x10 to RTS/CTS in and 0x20 to RTS/CTS out, so flags 0x30 give RTSCTS_IN | RTSCTS_OUT and 0
	// gives FLOWCONTROL_NONE.
	int jsFlags = jsp.getHandshake();
	int result = 0;
	if (comverStr) {
	    if ((jsFlags & 0x40) == 0x40) {
		result |= SerialPort.FLOWCONTROL_XONXOFF_IN;
	    }
	    if ((jsFlags & 0x80) == 0x80) {
		result |= SerialPort.FLOWCONTROL_XONXOFF_OUT;
	    }
	    if ((jsFlags & 0x10) == 0x10) {
		result |= SerialPort.FLOWCONTROL_RTSCTS_IN;
	    }
	    if ((jsFlags & 0x20) == 0x20) {
		result |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
	    }
	} else {
	    if (jsFlags == 0) {
		result = SerialPort.FLOWCONTROL_NONE;
	    } else if (jsFlags == 1) {
		result = SerialPort.FLOWCONTROL_XONXOFF_IN |
		SerialPort.FLOWCONTROL_XONXOFF_OUT;
	    } else {
		result = SerialPort.FLOWCONTROL_RTSCTS_IN |
		SerialPort.FLOWCONTROL_RTSCTS_OUT;
	    }
	}
        return result;
    }

    public void         setFlowControlMode(int flowcontrol)
	 						throws
							UnsupportedCommOperationException {
	// Turn javax.comm flow control modes into the driver's
	// handshake flags.
	boolean comverStr = true;
	if (comverStr) {
	    // The reverse of getFlowControlMode: each requested mode sets its driver bit, bits for
	    // other modes are ignored, and FLOWCONTROL_NONE yields 0.
	    int jSFlags = 0;
	    if ((flowcontrol & SerialPort.FLOWCONTROL_XONXOFF_IN) ==
		SerialPort.FLOWCONTROL_XONXOFF_IN) {
		jSFlags |= 0x40;
	    }
	    if ((flowcontrol & SerialPort.FLOWCONTROL_XONXOFF_OUT) ==
		SerialPort.FLOWCONTROL_XONXOFF_OUT) {
		jSFlags |= 0x80;
	    }
	    if ((flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_IN) ==
		SerialPort.FLOWCONTROL_RTSCTS_IN) {
		jSFlags |= 0x10;
	    }
	    if ((flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_OUT) ==
		SerialPort.FLOWCONTROL_RTSCTS_OUT) {
		jSFlags |= 0x20;
	    }
	    jsp.setHandshake(jSFlags);
	    
	} else {
	    if (flowcontrol == SerialPort.FLOWCONTROL_NONE) {
		jsp.setHandshake(0);
	    } else if ((flowcontrol & SerialPort.FLOWCONTROL_XONXOFF_IN) ==
		SerialPort.FLOWCONTROL_XONXOFF_IN ||
		(flowcontrol & SerialPort.FLOWCONTROL_XONXOFF_OUT) ==
		SerialPort.FLOWCONTROL_XONXOFF_OUT) {
		jsp.setHandshake(1);
	    } else if ((flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_IN) ==
		SerialPort.FLOWCONTROL_RTSCTS_IN ||
		(flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_OUT) ==
		SerialPort.FLOWCONTROL_RTSCTS_OUT) {
		jsp.setHandshake(2);
	    } else {
		throw new UnsupportedCommOperationException(
			"FlowControl not supported: " + flowcontrol);
	    }
	}
	// The new handshake reaches the hardware only through the port reset in reOpen.
	reOpen();
    }
    public void         sendBreak(int milis){
	try {
	    jsp.sendBreak(milis);
	} catch (IOException eIO) {
	    // Wrapped in an unchecked exception because this method declares no checked exceptions.
	    throw new RuntimeException("sendBreak failed");
	}
    }
    public void         setSerialPortParams(int baudBits,
					    int dataBits,
					    int stopBits,
					    int parity)
						throws
	 						UnsupportedCommOperationException {
	// find bit rate setting
	boolean bitRateSet = false;
	// Each supported rate is stored as its table index, so 19200 is sent to the driver as 8; a
	// rate missing from the table throws.
	for (int i = 0; i < bitRate.length; ++i) {
	    if (baudBits == bitRate[i]) {
		jsp.setBitRate(i);
		bitRateSet = true;
	    }
	}
	if (!bitRateSet) {
	    throw new UnsupportedCommOperationException("Unsupported bitrate");
	}

	// Find dataBits set method
	boolean setDataBits = false;
	// The values are applied to the driver one at a time, so if a later value is rejected, the
	// earlier ones stay set on the driver without a reOpen.
	for (int i = 0; i < jxDataBits.length; ++i) {
	    if (dataBits == jxDataBits[i]) {
		jsp.setDataBits(jspDataBits[i]);
		setDataBits = true;
	    }
	}
	if (!setDataBits) {
	    throw new UnsupportedCommOperationException("Unsupported dataBits");
	}

	// Find stopBits set method
	boolean setStopBits = false;
	for (int i = 0; i < jxStopBits.length; ++i) {
	    if (stopBits == jxStopBits[i]) {
		jsp.setStopBits(jspStopBits[i]);
		setStopBits = true;
	    }
	}
	if (!setStopBits) {
	    throw new UnsupportedCommOperationException("Unsupported stopBits");
	}

	// Find parity set method
	boolean setParity = false;
	for (int i = 0; i < jxParity.length; ++i) {
	    if (parity == jxParity[i]) {
		jsp.setParity(jspParity[i]);
		setParity = true;
	    }
	}
	if (!setParity) {
	    throw new UnsupportedCommOperationException("Unsupported parity");
	}

	// Reached only once all four values were accepted.
	reOpen();
    }
    public void         setDTR(boolean state) {
	// Recorded before the support check, so isDTR reports the requested state even when the driver
	// call is skipped.
	softDTR = state;
	if (!jsp.isSupported("setDTR")) {
	    System.out.println("eMsg");
	    return;
	}
	try {
	    jsp.setDTR(state);
	} catch (IOException eIO) {
	    throw new RuntimeException("setDTR failed");
	}
    }
    public boolean      isDTR() {
	return softDTR;
    }
    public void         setRTS(boolean state) {
	// Recorded before the support check, so isRTS reports the requested state even when the driver
	// call is skipped.
	softRTS = state;
	if (!jsp.isSupported("setDTR")) {
	    System.out.println("eMsg");
	    return;
	}
	try {
	    jsp.setRTS(state);
	} catch (IOException eIO) {
	    throw new RuntimeException("setRTS failed");
	}
    }
    public boolean      isRTS()        {
	return softRTS;
    }
    public boolean      isCTS() {
	try {
	    // Unlike isDTR and isRTS, the modem status inputs are read live from the driver each time,
	    // with IOException turned into RuntimeException.
	    return jsp.sigCTS();
	} catch (IOException eIO) {
	    throw new RuntimeException("isCTS failed");
	}
    }
    public boolean      isDSR() {
	try {
	    return jsp.sigDSR();
	} catch (IOException eIO) {
	    throw new RuntimeException("isDSR failed");
	}
    }
    public boolean      isRI() {
	try {
	    return jsp.sigRing();
	} catch (IOException eIO) {
	    throw new RuntimeException("isRI failed");
	}
    }
    public boolean      isCD() {
	try {
	    return jsp.sigCD();
	} catch (IOException eIO) {
	    throw new RuntimeException("isCD failed");
	}
    }
    public void         addEventListener(SerialPortEventListener aListener)
				throws TooManyListenersException {
	// Registration is held by the event task; a TooManyListenersException from it passes straight
	// to the caller.
	seTask.addEventListener(aListener);
    }
    public void         removeEventListener() {
	seTask. removeEventListener();
    }
    public void         notifyOnDataAvailable(boolean watch) {
	// Each notify method turns one event type on or off in the task's watch set.
	seTask.setWatchEvent(SerialPortEvent.DATA_AVAILABLE, watch);
    }
    public void         notifyOnOutputEmpty(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, watch);
    }
    public void         notifyOnCTS(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.CTS, watch);
    }
    public void         notifyOnDSR(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.DSR, watch);
    }
    public void         notifyOnRingIndicator(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.RI, watch);
    }
    public void         notifyOnCarrierDetect(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.CD, watch);
    }
    public void         notifyOnOverrunError(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.OE, watch);
    }
    public void         notifyOnParityError(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.PE, watch);
    }
    public void         notifyOnFramingError(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.FE, watch);
    }
    public void         notifyOnBreakInterrupt(boolean watch) {
	seTask.setWatchEvent(SerialPortEvent.BI, watch);
    }
    public InputStream  getInputStream() throws IOException {
	// The same stream object is returned on every call, so the threshold, timeout and framing
	// settings below apply to whatever reads it.
	return inpStream;
    }
    public OutputStream getOutputStream() throws IOException {
	// A new output stream on the same driver port is made on each call.
	return new SerOutputStream(jsp);
    }
    public String getName() {
	// Reads the name back from the driver rather than from the name field set in the constructor.
	return jsp.getPortName();
    }
    public void close() {
	if (!portOpen) {
	    return;
	}
	try {
	    // The task is told to stop before the driver is closed. On EPOC the join waits at most the
	    // longer timeout plus 5000 ms, so tx 2000 and rx 3000 give join(8000); elsewhere there is
	    // no wait.
	    seTask.abort();
	    // On EPOC wait for the event task to finish, allowing for
	    // the longer of the port timeouts.
	    if (osName.equals("EPOC")) {
		int tx = jsp.getTimeoutTx();
		int rx = jsp.getTimeoutRx();
		if (tx > rx) {
		    rx = tx;
		}
		seTask.join(rx + 5000);
	    }
	    jsp.close();
	    // The task reference is dropped and portOpen cleared only after every step succeeds; any
	    // failure prints the trace and throws with portOpen still true.
	    seTask = null;
	    super.close();
	    portOpen = false;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new
	        RuntimeException(getClass().getName()+
			         ": Close failed: " + e.getMessage());
	}
    }

    public void setInputBufferSize(int s){
	// Buffer sizes live in the config taken from the driver in the constructor, and take effect
	// through the reset in reOpen.
	cfg.setRxLen(s);
	reOpen();
    }

    public int  getInputBufferSize(){
	return cfg.getRxLen();
    }

    public void setOutputBufferSize(int s){
	cfg.setTxLen(s);
	reOpen();
    }

    public int  getOutputBufferSize(){
	return cfg.getTxLen();
    }

    public void reOpen() {
	// Some com initaliaztion functions should trigger
	// hardware and/or software setings.  For them we
	// reset the port.
	try {
	    // DTR is read before the reset and set again afterwards, so the requested DTR state is
	    // reasserted once the port is reset.
	    boolean dtr = isDTR();
	    // The reset sits between begPause and endPause on the event task; any exception becomes a
	    // RuntimeException, and endPause is then not reached.
	    seTask.begPause();
	    // On EPOC wait for the event task to pause, allowing for
	    // the longer of the port timeouts.
	    if (osName.equals("EPOC")) {
		int tx = jsp.getTimeoutTx();
		int rx = jsp.getTimeoutRx();
		if (tx > rx) {
		    rx = tx;
		}
		seTask.waitPause(rx + 5000);
	    }
	    jsp.reset();
	    setDTR(dtr);
	    seTask.endPause();
	} catch (Exception e) {
	    throw new
		RuntimeException("reOpen failed: " + e.getMessage());
	}
    }
    protected void finalize() {
	// Stops the event task when this object is finalized.
	seTask.abort();
    }
    public String toString() {
	// Gives the class name followed by empty brackets, with no port details.
	return (getClass().getName() + "[" +
		"" +
		"]"
		);
    }

    public void enableReceiveThreshold(int threshold) {
	inpStream.setRcvThreshold(threshold);
    }
    public void disableReceiveThreshold() {
	// A threshold of 1 stands for disabled: only values above 1 count as enabled, so
	// enableReceiveThreshold(1) reads back as disabled.
	inpStream.setRcvThreshold(1);
    }
    public boolean isReceiveThresholdEnabled() {
	if (inpStream.getRcvThreshold() > 1) {
	    return true;
	}
	return false;
    }
    public int getReceiveThreshold() {
	return inpStream.getRcvThreshold();
    }

    public void enableReceiveTimeout(int timeout) {
	inpStream.setRcvTimeout(timeout);
    }
    public void disableReceiveTimeout() {
	// A timeout of 0 stands for disabled; only positive timeouts count as enabled.
	inpStream.setRcvTimeout(0);
    }
    public boolean isReceiveTimeoutEnabled() {
	if (inpStream.getRcvTimeout() > 0) {
	    return true;
	}
	return false;
    }
    public int getReceiveTimeout() {
	return inpStream.getRcvTimeout();
    }

    public void enableReceiveFraming(int framing) {
	inpStream.setRcvFrameChar(framing);
    }
    public void disableReceiveFraming() {
	// -1 marks framing as off; any other value, 0 included, counts as enabled.
	inpStream.setRcvFrameChar(-1);
    }
    public boolean isReceiveFramingEnabled() {
	if (inpStream.getRcvFrameChar() != -1) {
	    return true;
	}
	return false;
    }
    public int getReceiveFramingByte() {
	return inpStream.getRcvFrameChar();
    }
}
