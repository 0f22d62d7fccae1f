package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a class which copies an InputStream to an OutputStream. This Class
 * can be used to connect Streams in any direction. The Connection between
 * the Streams can be persistent. 
 *
 */
public class StreamCopier
{
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Standard Constructor. A OutputStream and InputStream need to be passed
	 * to the class. Ensure, that the data belonging to the OutputStream will
	 * be read if the streams are copied.
	 * @param in the stream to read from, must not be null
	 * @param out the stream to write to, must not be null
	 */
    public StreamCopier(InputStream in,OutputStream out)
    {
        input=in;
        output=out;
        if(input==null||output==null)
        	throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
    }
    /**
     * Connects the Streams until the InputStream or the OutputStream will be
     * closed. All the data of the InputStream will be copied to the 
     * OutputStream.
     * @throws IOException if reading or writing fails
     */
    public void copyAll() throws IOException
    {
    	copyBytes(-1L);
    }
    /**
     * Connects the Streams until bytes were copied or closed. Byte copy value 
     * -1 will set the byte count to the maximum Long value.
     * All the data of the InputStream will be copied to the OutputStream.
     * @param bytes the number of bytes to copy, or -1 for no limit
     * @throws IOException if reading or writing fails
     */
    public void copyBytes(long bytes) throws IOException
    {
        long maxBytes;
        // -1 means unlimited. Any other negative value never reaches 0 and makes the buffer
        // allocation fail.
        maxBytes=bytes!=-1L?bytes:Long.MAX_VALUE;
        // Up to 10 empty reads with a 10 ms pause between them are tolerated before giving up. The
        // counter is reset after data arrives.
        int counter=10;
		byte[] buffer=new byte[3072];
    	while(true)
    	{
    		// Shrinks the buffer for the final part, so no more than the requested number of bytes
    		// is read.
    		if(maxBytes<3072L)
    			buffer=new byte[(int)maxBytes];
    		int ret=input.read(buffer);
    		switch(ret)
    		{
    			case -1:
    				return;
    			case 0:
    				if(counter==0)
    					return;
    				try
    				{
    					Thread.sleep(10);
    				}catch(InterruptedException e){}
					counter--;
					break;
    			default:
    				output.write(buffer,0,ret);
    				maxBytes=maxBytes-(long)ret;
    				counter=10;
    		}
    		if(maxBytes==0L)
        		return;
    	}
    }
    /**
     * Connects the Streams until the InputStream or the OutputStream will be
     * closed. All the data of the InputStream will be copied to the 
     * OutputStream. All streams will be closed just after calling this 
     * Method.
     * @throws IOException if reading, writing or closing fails
     */
    public void copyAndClose() throws IOException
    {
    	copyAll();
    	// The streams are closed only when copying succeeds. An exception leaves both open.
    	input.close();
    	output.close();
    	return;
    	
    }
    
}
