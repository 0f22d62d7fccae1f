package obvatia.bl.applicationaccess;

/**
 * Settings of a serial device (weighing scale or bar-code reader) as stored by the application server.
 */
public class SerialDevice {

    private String devicetype;
    private String brandtype;
    private int baudrate;
    private int databits;
    private int stopbits;
    private String parity;
    private String initstring;
    private int initchar1;
    private int initchar2;
    private int initchar3;
    private String verifystring;
    private int verifyposition;
    private int weightposition;
    private int weightstringsize;
    private int weightdecimals;
    private int endchar1;
    private int endchar2;
    private int weightSequencePosition;
    private int weightSequenceLength;

    /** The device type: WEI for a weighing scale, BAR for a bar-code reader. */
    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    /** The brand of the device; scemtec readers frame their messages with STX/ETX. */
    public String getBrandtype() {
        return brandtype;
    }

    public void setBrandtype(String brandtype) {
        this.brandtype = brandtype;
    }

    /** The speed in baud. */
    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    /** The data bits of a byte. */
    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    /** The stop bits. */
    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    /** The parity: N, O or E. */
    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    /** The string sent to the device to ask for a message, may be null. */
    public String getInitstring() {
        return initstring;
    }

    public void setInitstring(String initstring) {
        this.initstring = initstring;
    }

    /** The byte sent before the init string, 0 for none. */
    public int getInitchar1() {
        return initchar1;
    }

    public void setInitchar1(int initchar1) {
        this.initchar1 = initchar1;
    }

    /** The byte sent after the init string, 0 for none. */
    public int getInitchar2() {
        return initchar2;
    }

    public void setInitchar2(int initchar2) {
        this.initchar2 = initchar2;
    }

    /** The second byte sent after the init string, 0 for none. */
    public int getInitchar3() {
        return initchar3;
    }

    public void setInitchar3(int initchar3) {
        this.initchar3 = initchar3;
    }

    /** The text a valid message holds at the verify position. */
    public String getVerifystring() {
        return verifystring;
    }

    public void setVerifystring(String verifystring) {
        this.verifystring = verifystring;
    }

    /** The 1-based position of the verify string. */
    public int getVerifyposition() {
        return verifyposition;
    }

    public void setVerifyposition(int verifyposition) {
        this.verifyposition = verifyposition;
    }

    /** The 1-based position of the weight in a message. */
    public int getWeightposition() {
        return weightposition;
    }

    public void setWeightposition(int weightposition) {
        this.weightposition = weightposition;
    }

    /** The length of the weight. */
    public int getWeightstringsize() {
        return weightstringsize;
    }

    public void setWeightstringsize(int weightstringsize) {
        this.weightstringsize = weightstringsize;
    }

    /** The decimals of the weight that are kept. */
    public int getWeightdecimals() {
        return weightdecimals;
    }

    public void setWeightdecimals(int weightdecimals) {
        this.weightdecimals = weightdecimals;
    }

    /** The first byte of the message terminator, 0 for none. */
    public int getEndchar1() {
        return endchar1;
    }

    public void setEndchar1(int endchar1) {
        this.endchar1 = endchar1;
    }

    /** The second byte of the message terminator, 0 for none. */
    public int getEndchar2() {
        return endchar2;
    }

    public void setEndchar2(int endchar2) {
        this.endchar2 = endchar2;
    }

    /** The 1-based position of the sequence number, 0 if the scale sends none. */
    public int getWeightSequencePosition() {
        return weightSequencePosition;
    }

    public void setWeightSequencePosition(int weightSequencePosition) {
        this.weightSequencePosition = weightSequencePosition;
    }

    /** The length of the sequence number. */
    public int getWeightSequenceLength() {
        return weightSequenceLength;
    }

    public void setWeightSequenceLength(int weightSequenceLength) {
        this.weightSequenceLength = weightSequenceLength;
    }
}
