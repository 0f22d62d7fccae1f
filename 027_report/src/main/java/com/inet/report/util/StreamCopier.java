package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies a InputStream to a OutputStream.
 */
public final class StreamCopier {

	/** Our source and destination Streams */
	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * Constructor with two parameters. Checks if we have valid objects to work
	 * with.
	 * 
	 * @param i
	 *            An InputStream object. This Stream will be copied.
	 * @param o
	 *            An OutputStream object. The Stream will be copied to this
	 *            Stream.
	 * @throws IllegalArgumentException
	 *             This Exception will be thrown when any of the parameters is
	 *             NULL.
	 */
	public StreamCopier(InputStream i, OutputStream o) {
		// The fields are assigned before the check, but a null argument still aborts construction
		// with an exception.
		this.input = i;
		this.output = o;
		if ((this.input != null) && (this.output != null)) {
			return;
		}
		throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
	}

	/**
	 * Copies all bytes from input to output until end of file is reached.
	 * 
	 * @throws IOException
	 *             This Exception will be thrown when a problem occurs during
	 *             the copy process.
	 */
	public final void copy() throws IOException {
		copy(-1);
	}
    
    /**
     * A length of -1 means copy until end of stream; any other value caps the number of bytes
     * copied.
     */
    private void copy(long length) throws IOException {
        long needToCopy = length != -1 ? length : Long.MAX_VALUE;
        int i;
        int waitSteps = 10;
        byte[] buffer = new byte[3072];
        while (true) {
            // Near the cap the buffer shrinks so a read cannot overshoot it, e.g. 100 bytes left
            // gives a 100-byte buffer.
            if (needToCopy < 3072) {
                // create a smaller buffer
                buffer = new byte[(int) needToCopy];
            }
            switch (i = this.input.read(buffer)) {
                case -1:
                    return;
                // A read of zero bytes is retried 10 ms later. The ten retries are counted per
                // stall, so about 100 ms of one stall ends the copy without an error.
                case 0:
                    if (waitSteps == 0) {
                        return;
                    }
                    // the InputStream is not ready
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                    }
                    --waitSteps;
                    break;
                default:
                    this.output.write(buffer, 0, i);
                    needToCopy -= i;
                    waitSteps = 10;
            }
            if (needToCopy == 0) {
                return;
            }
        }
    }

	/**
	 * Copies all bytes from input to output until end of file is reached. Will
	 * also close the input and output streams automatically after the copy
	 * process.
	 * 
	 * @throws IOException
	 *             This Exception will be thrown when a problem occurs during
	 *             the copy process.
	 */
	public final void copyAndClose() throws IOException {
		// The streams are closed only after the copy returns normally; if it throws, neither is
		// closed here.
		copy();
		this.input.close();
		this.output.close();
	}
}
