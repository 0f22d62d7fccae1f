package obvatia.comm;

/**
 * This class is used as a container for data being read from the serial port.
 */
public class InputBuffer {
    private byte buffer[];

    /**
     * @param size Buffer size in bytes
     */
    public InputBuffer (int size) {
        buffer = new byte[size];
        reset ();
    }

    /**
     * Adds the contents of the indicated InputBuffer to the current InputBuffer.
     *
     * @param tempBuffer InputBuffer
     */
    public void add (InputBuffer tempBuffer) {
        add (tempBuffer.buffer, tempBuffer.getSize ());
    }

    /**
     * Adds a specified number of characters from the indicated InputBuffer to the current InputBuffer.
     *
     * @param tempBuffer InputBuffer
     * @param tempSize Number of characters to add
     */
    public void add (InputBuffer tempBuffer, int tempSize) {
        add (tempBuffer.buffer, tempSize);
    }

    /**
     * Adds a specified number of characters to this buffer from the indicated byte array.
     *
     * @param tempBuffer byte array
     * @param tempSize Number of characters to add
     */
    public void add (byte tempBuffer[], int tempSize) {
        // When the new bytes would exceed capacity, the current contents are dropped and the new
        // bytes are stored from index 0. Example: capacity 1024, size 1000, adding 30 gives size
        // 30. If tempSize alone exceeds capacity, the copy throws ArrayIndexOutOfBoundsException.
        int iTemp = size;
        int newSize = iTemp + tempSize;
        if (newSize > buffer.length) { // Exceeds buffer size
            reset (); // Reinitialise the buffer...
            iTemp = 0; // ...and start again from the beginning
            newSize = tempSize;
        }
        for (int ix = iTemp; ix < newSize; ix++) {
            buffer[ix] = tempBuffer[ix - iTemp];
        }
        size = newSize;
    }

    /**
     * @param size
     */
    public void setSize (int size) {
        // No range check; a size above capacity makes getString() and formatBuffer() fail.
        this.size = size;
    }

    /**
     * @return size
     */
    public int getSize () {
        return size;
    }

    /**
     * Sets the bufferFilled property.<BR>
     * If true then the buffer containes all of the first data read in this session.
     *
     * @param bufferFilled boolean
     */
    public void setBufferFilled (boolean bufferFilled) {
        this.bufferFilled = bufferFilled;
    }

    /**
     * Returns the bufferFilled property.<BR>
     * If true then the buffer containes all of the first data read in this session.
     *
     * @return boolean
     */
    public boolean isBufferFilled () {
        return bufferFilled;
    }

    /**
     * Resets the buffer the size of which remains unchanged.
     */
    public void reset () {
        // Also zeroes the array, since getString() and getStringForWeigh() decode the whole array
        // before cutting it to size.
        size = 0;
        bufferFilled = false;
        for (int ix = 0; ix < buffer.length; ix++) {
            buffer[ix] = 0;
        }
    }

    /**
     * Returns the contents of the buffer as a string without the last character
     *
     * @return Buffer contents
     */
    public String getStringForWeigh () {
        // Drops the last byte, for example a trailing terminator. Throws when size is 0.
        String strRaw = new String (buffer);
        return strRaw.substring (0, size - 1);
    }

    /**
     * Returns the contents of the buffer as a string including the CR/LF characters
     * (for serial log)
     *
     * @return Buffer contents
     */
    public String getString () {
        String strRaw = new String (buffer);
        return strRaw.substring (0, size);
    }

    /**
     * Returns the contents of the buffer character by character in decimal
     *
     * @return Buffer contents
     */
    public String formatBuffer () {
        String str = "";
        for (int ix = 0; ix < size; ix++) {
            str += "(" + buffer[ix] + ")";
        }
        return str;
    }

    /**
     * Returns the byte array used as buffer
     *
     * @return buffer
     */
    public byte[] getBuffer () {
        return buffer;
    }

    /**
     * Extracts the data before {@code finalPos} (skipping leading non-positive bytes)
     * into a new InputBuffer and removes it, together with the terminator, from this InputBuffer.
     *
     * @param finalPos position of the terminator
     * @param terminatorLength length of terminator bytes
     * @return InputBuffer containing the extracted data, or null if no data precedes {@code finalPos}
     */
    public InputBuffer remove (int finalPos, int terminatorLength) {
        byte[] bytes1 = getBuffer ();
        int firstPos = 0;
        for (firstPos = 0; firstPos < size; firstPos++) {
            // Skips leading bytes that are zero or negative (bytes are signed, so 0x80 to 0xFF
            // count as negative) up to the first positive byte.
            if (bytes1[firstPos] > 0) {
                break;
            }
        }

        // Returns null only when every byte before finalPos is skipped; with firstPos equal to
        // finalPos an empty buffer is returned.
        if (firstPos > finalPos) {
            return null;
        }
        // Extract the barcode
        InputBuffer firstBarCodeBuffer = new InputBuffer (size);
        byte[] bytes2 = new byte[size];
        int i = 0;
        // Copies up to and including finalPos, but the add below keeps only finalPos - firstPos
        // bytes, so the terminator byte is cut off again.
        for (i = firstPos; i <= finalPos; i++) {
            bytes2[i - firstPos] = bytes1[i];
        }
        firstBarCodeBuffer.add (bytes2, finalPos - firstPos);
        // Now remove the barcode 
        int indexAfterTerminator = finalPos + terminatorLength;
        for (i = indexAfterTerminator; i < size; i++) {
            bytes1[i - indexAfterTerminator] = bytes1[i];
        }
        size -= indexAfterTerminator;
        return firstBarCodeBuffer;
    }

    /**
     * Copies the bytes of {@code b} from {@code beginIndex} to {@code endIndex} (exclusive)
     * to the start of this buffer.
     *
     * @param b
     * @param beginIndex
     * @param endIndex
     */
    public void copybuffer (byte[] b, int beginIndex, int endIndex) {
        // Writes into this buffer but does not change size; callers must set it themselves, as
        // subbuffer does.
        for (int i = beginIndex; i < endIndex; i++) {
            buffer[i - beginIndex] = b[i];
        }
    }

    /**
     * Returns a new InputBuffer with the contents of this one from {@code beginIndex} on.
     * @param beginIndex
     * @return the new InputBuffer
     */
    public InputBuffer subbuffer (int beginIndex) {
        // The copy's capacity equals its length, so any later add() to it resets it.
        InputBuffer newBuffer = new InputBuffer (this.getSize () - beginIndex);
        newBuffer.setSize (this.getSize () - beginIndex);
        newBuffer.copybuffer (this.getBuffer (), beginIndex, this.getSize ());
        newBuffer.setBufferFilled (this.isBufferFilled ());
        return newBuffer;
    }

    /**
     * Support method for debugging
     *
     * @param name Buffer name for printout
     */
    protected void printBuffer (String name) {
        System.out.print (name + "=");
        System.out.print (getString () + " ");
        System.out.print (formatBuffer ());
        System.out.println (" size=" + size);
    }

    private int size = 0;
    private boolean bufferFilled = false;
}
