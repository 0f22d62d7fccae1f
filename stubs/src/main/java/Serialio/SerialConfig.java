// Stand-in for the native serial-port driver of the Serialio library (SerialPort for Java), which no
// registry serves and whose device cannot be had here: see SerialPortLocal (a port reads the file that
// the system property serialio.port.NAME names).
package Serialio;

/**
 * The settings of a serial port; codes as the driver stores them (the bit rate as an index into
 * its rate table, data bits 0..3 for 5..8, stop bits 0..1 for 1..2, parity 0..4).
 */
public class SerialConfig {

    private int rxLen = 4096;
    private int txLen = 4096;
    int bitRate = 7;
    int dataBits = 3;
    int stopBits;
    int parity;
    int handshake;

    public int getRxLen() {
        return rxLen;
    }

    public void setRxLen(int rxLen) {
        this.rxLen = rxLen;
    }

    public int getTxLen() {
        return txLen;
    }

    public void setTxLen(int txLen) {
        this.txLen = txLen;
    }
}
