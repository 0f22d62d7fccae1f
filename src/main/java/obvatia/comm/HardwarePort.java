package obvatia.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * Base class for devices connected to a communication port
 */
public class HardwarePort implements Runnable, SerialPortEventListener {
    boolean isLinux = false;

    /**
     * Numero del comport sul quale e' attestato il device.
     */
    protected int comport;

    /**
     * Picks the port naming scheme used by open(): an exact match on "linux" gives /dev/ttySn, any
     * other OS name gives COMn.
     */
    public HardwarePort() {
        String osName = System.getProperty("os.name");
        if (osName.equalsIgnoreCase("linux")) {
            isLinux = true;
        } else {
            isLinux = false;
        }
    }

    /**
     * @param comport       Numerical identification of the comunication port to open
     * @param baudrate      Speed in Baud
     * @param databits      Number of bits in a byte
     * @param parity        Parity mode
     * @param stopbits      Number of stop signal bits
     * @throws ComPortCannotInputException
     * @throws ComPortInUseException
     * @throws ComPortNotFoundException
     */

    public synchronized void open (int comport, int baudrate, int databits,
                                   int parity, int stopbits)
            throws ComPortCannotInputException, ComPortInUseException,
            ComPortNotFoundException {

        // Defaults: 2000 ms open timeout, no init string, no verification or weight layout, CR
        // then LF as end characters.
        this.open (comport, baudrate, databits, parity, stopbits, 2000,
                null, null, 0, 0, 0, 0, '\r', '\n');
    }

    /**
     * @param comport          Number of the ComPort
     * @param baudrate         Speed in Baud
     * @param databits         Number of bits in a byte
     * @param parity           Parity mode
     * @param stopbits         Number of stop signal bits
     * @param timeout          Timeout in milliseconds for opening the port
     * @param initString       Initialisation string to send to the device
     * @param verify           Name of the Data Whose Integrity Must Be Verified
     * @param verifyPos        Position In The String Of A Deviece-Generated Alphanumeric Code Used To Verify Data Integrity
     * @param weightPosition
     * @param weightStringSize
     * @param weightDecimals
     * @param endChar1
     * @param endChar2
     * @throws ComPortCannotInputException
     * @throws ComPortInUseException
     * @throws ComPortNotFoundException
     */
    public synchronized void open (int comport, int baudrate, int databits,
                                   int parity, int stopbits,
                                   int timeout,
                                   String initString,
                                   String verify,
                                   int verifyPos,
                                   int weightPosition,
                                   int weightStringSize,
                                   int weightDecimals,
                                   char endChar1,
                                   char endChar2)
            throws ComPortCannotInputException, ComPortInUseException,
            ComPortNotFoundException {

        // A second open() while open is a no-op, even with other parameters. The flag is set
        // only once the port is fully opened, so a failed open() can be called again.
        if (portOpened) {
            return;
        }

        boolean portFound = false;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers ();

        String portNameFound = "";
        while (portList.hasMoreElements ()) {
            // portId holds the last identifier seen; after the loop it is the match only when
            // portFound is true.
            portId = (CommPortIdentifier) portList.nextElement ();
            if (portId.getPortType () == CommPortIdentifier.PORT_SERIAL) {
                portNameFound = portId.getName ();
                boolean found = false;
                String portName = "";
                if (isLinux) {

                    // Port numbers are 1-based: comport 1 maps to /dev/ttyS0 on Linux and to COM1
                    // elsewhere.
                    portName = "/dev/ttyS" + (comport - 1);
                    found = portNameFound.equals (portName);
                } else {
                    portName = "COM" + comport;
                    found = portNameFound.equals (portName);
                }
                if (found == true) {
                    portFound = true;
                    break;
                }
            }
        }

        if (!portFound) {
            throw new ComPortNotFoundException ("Port " + comport +
                    " not found on this workstation.\n" +
                    "Assign a differrent port to this workstation");
        }
        // These settings are stored only once the port is found, so a not-found failure leaves the
        // previous values in place.
        this.initString = initString;
        this.verify = verify;
        this.verifyPos = verifyPos;
        this.weightPosition = weightPosition;
        this.weightStringSize = weightStringSize;
        this.weightDecimals = weightDecimals;
        this.endChar1 = endChar1;
        this.endChar2 = endChar2;

        try {
            // The timeout is passed to the open call as milliseconds to wait for the port to
            // become free.
            serialPort = (SerialPort) portId.open ("Abssolute", timeout);
        } catch (PortInUseException e) {
            throw new ComPortInUseException ("Port " + comport +
                    " cannot be opened.\n" +
                    "The port is in use by another application");
        }
        // Raises DTR once the port is open.
        serialPort.setDTR (true);

        try {
            inputStream = serialPort.getInputStream ();
            if (inputStream == null) {
                close ();
                throw new ComPortCannotInputException ("Port " + comport +
                        " cannot receive input.\n" +
                        "The selected port can be occupied by another device " +
                        "(such as mouse) or it is unidirectional and cannot " +
                        "receive input data");
            }
            // The output stream is fetched only when there is an init string; init(String) fetches
            // it later if it is still null.
            if (initString != null && initString.length () > 0) {
                outputStream = serialPort.getOutputStream ();
            }
        } catch (IOException e) {
        }

        try {
            // A listener that is already registered is ignored and open() goes on.
            serialPort.addEventListener (this);
        } catch (TooManyListenersException e) {
        }

        // Without this flag serialEvent gets no data-available events.
        serialPort.notifyOnDataAvailable (true);

        try {
            // Unsupported line settings are swallowed: the port stays open with its previous
            // parameters and flow control.
            serialPort.setSerialPortParams (baudrate, databits, stopbits, parity);

            serialPort.setFlowControlMode
                    (SerialPort.FLOWCONTROL_RTSCTS_IN);
        } catch (UnsupportedCommOperationException e) {
        }

        // This thread only sleeps two seconds (see run); data arrives through serialEvent.
        readThread = new Thread (this);
        readThread.start ();
        portOpened = true;
    }

    /**
     * Sends the initialisation string to the device
     */
    public synchronized void init () {
        clearBuffer ();
        if (initString != null && initString.length () > 0) {
            try {
                if (initString.length () > 0) {
                    outputStream.write (initString.getBytes ());
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Sends the initialisation string to the device
     *
     * @param initString
     */
    public synchronized void init (String initString) {
        clearBuffer ();
        this.initString = initString;
        if (initString == null || initString.length () == 0) {
            return;
        }

        try {
            // Gets the output stream on demand, for ports opened without an init string.
            if (outputStream == null) {
                outputStream = serialPort.getOutputStream ();
            }

            outputStream.write (initString.getBytes ());
        } catch (IOException e) {
        }
    }

    /**
     * Handles events from the serial port; does nothing in this base class.
     *
     * @param event The serial port event
     */
    public void serialEvent (SerialPortEvent event) {
    }

    /**
     * Close the current communication port
     */
    public synchronized void close () {
        try {

            // Each step is guarded by a null check, so close() can be called on a port that was
            // never opened.
            if (serialPort != null) {
                serialPort.notifyOnDataAvailable (false);
                serialPort.removeEventListener ();
                serialPort.close ();
                serialPort = null;
            }

            clearBuffer ();

            // The streams are closed but not set to null; a later open() without an init string
            // keeps the old closed outputStream.
            if (inputStream != null) {
                inputStream.close ();
            }
            if (outputStream != null) {
                outputStream.close ();
            }
            portId = null;

            if (readThread != null) {
                readThread.interrupt ();
            }

        } catch (Exception e) {
            // Any failure ends the cleanup early and is only printed; portOpened is still reset
            // below.
            e.printStackTrace ();
        }

        portOpened = false;
    }

    /**
     * Sleeps for two seconds, then ends.
     */
    public void run () {
        try {

            Thread.sleep (2000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Empties the shared read buffer so data from before init or close is not mixed with new data.
     */
    private void clearBuffer () {
        if (readBuffer != null) {
            readBuffer.reset ();
        }
    }

    /**
     * Boolean true/false to indicate if the communication port is open
     */
    protected boolean portOpened = false;
    /**
     * Identifier of the port
     */
    protected CommPortIdentifier portId = null;

    /**
     * La porta seriale
     */
    protected SerialPort serialPort;
    /**
     * Stream di Input per la porta seriale
     */
    protected InputStream inputStream;

    /**
     * Stream di Output per la porta seriale
     */
    protected OutputStream outputStream;

    /**
     * Thread avviato all'apertura della porta.
     */
    protected Thread readThread;

    /**
     * Buffer usato per leggere i dati in input dalla porta seriale.
     */
    protected InputBuffer readBuffer =
            new InputBuffer (1024);

    /**
     * Stringa contenente il messaggio di inizializzazione del device.
     */
    protected String initString = null;

    /**
     * Nome del dato del quale validare integrita'
     */
    protected String verify = null;

    /**
     * Posizione del dato alfanumerico da verificare
     */
    protected int verifyPos = 0;

    /**
     * Posizione del peso della bilancia
     */
    protected int weightPosition = 0;

    /**
     * Lunghezza del peso della bilancia
     */
    protected int weightStringSize = 0;

    /**
     * Numero dei decimali del peso della bilancia (solo per bilance)
     */
    protected int weightDecimals = 0;

    protected char endChar1 = 0;
    protected char endChar2 = 0;

}
