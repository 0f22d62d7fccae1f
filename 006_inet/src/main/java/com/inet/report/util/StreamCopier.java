package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used to copy streams
 */
public class StreamCopier
{
    private InputStream input = null;

    private OutputStream output = null;

    public StreamCopier(InputStream in, OutputStream out)
    {
        super();
        input = in;
        output = out;

        // Fields are assigned before the check, but a null argument still fails the constructor.
        if (input == null || output == null)
        {
            throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
        }
    }

    public void copyAll() throws IOException
    {
        copy(-1);
    }

    /**
     * Copies the given amount of bytes from the InputStream to the OutputStream.
     * @param numberOfBytes the number of bytes to copy, -1 for all
     * @throws IOException when an error occurrs
     */
    public void copy(long numberOfBytes) throws IOException
    {
        if (numberOfBytes == -1)
        {
            // -1 means unlimited; copying then runs until end of stream.
            numberOfBytes = Long.MAX_VALUE;
        }

        // Up to ten empty reads about 10 ms apart are tolerated before giving up, i.e. roughly 100
        // ms of no data.
        int timesToWait = 10;

        int bytesRead = 0;
        byte[] buffer = new byte[3072];
        do
        {
            // The final read is shrunk to the bytes still wanted, so no more than numberOfBytes is
            // copied.
            if (numberOfBytes < 3072)
            {
                buffer = new byte[(int)numberOfBytes];
            }

            bytesRead = input.read(buffer);
            switch (bytesRead)
            {
                case -1:
                {
                    return; // eof file
                }
                case 0:
                {
                    if (timesToWait == 0)
                    {
                        return;
                    }

                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (final InterruptedException e)
                    {
                    }
                    // Only consecutive empty reads count; the counter is reset
                    // after data arrives.
                    timesToWait--;
                    break;
                }
                default:
                {
                    output.write(buffer, 0, bytesRead);
                    numberOfBytes -= bytesRead;
                    timesToWait = 10;
                    break;
                }
            }
        } while (numberOfBytes != 0);
    }

    /**
     * Copies all bytes from the InputStream to the OutputStream and closes them
     * @throws IOException when an error occurrs
     */
    public void copyAndClose() throws IOException
    {
        // If copying throws, neither stream is closed.
        copyAll();
        input.close();
        output.close();
    }
}
