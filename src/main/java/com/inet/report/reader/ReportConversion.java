package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.util.Base64;
import com.inet.report.util.MemoryStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * manage one conversion command
 */
class ReportConversion implements Runnable {
    
    /**
     * A result starting with these two bytes is treated as Base64 text and decoded.
     */
    private static final byte[] BASE_64_ZIP_FILE_SIGNATURE = new byte[]{(byte)0x55,(byte)0x45};

    private byte[] result = new byte[0];
    
    private ReportException storedException = null;
        
    /**
     * Volatile because another thread polls this flag while this thread runs.
     */
    private volatile boolean isDone = false;
    
    private boolean shutDown = false;
    
    private File file;
    
    private final OutputStream out;
    
    private final InputStream in;
    
    /**
     * create command
     * 
     * @param file the file to convert
     * @param out the outputstream of the report reader process
     * @param in the inputstream of the report reader process
     */
    ReportConversion(File file, OutputStream out, InputStream in) {
        this.file = file;
        this.out = out;
        this.in = in;
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // The streams belong to the running process; they are not closed here so the process can
        // be reused for later conversions.
        PrintStream printStream = new PrintStream(out);
        BufferedInputStream bis = new BufferedInputStream(in);
        byte[] ibuff = new byte[1024];
        try {
            // Request the file with a GET command; the answer ends with EOT, CR, LF.
            printStream.println("GET\t-c\t" + file.toString());
            printStream.flush();
            MemoryStream ostream = new MemoryStream();
            int len;
            int olen;
            while( true )
            {
                // End of stream or a shutdown request ends the run without a result; end of stream
                // also stores an error. The finally block still marks it done.
                if( shutDown || (len = bis.read( ibuff )) == -1 )
                {
                    result = new byte[0];
                    if( !shutDown ) {
                        throw new IOException( "Unexpected end of stream from report reader process" );
                    }
                    return;
                }
                ostream.write( ibuff, 0, len );
                
                // check end
                result = ostream.getBuffer();
                olen = ostream.getLength();
                // The reply ends with EOT, CR, LF (4, 13, 10); the check needs more than five
                // bytes so an empty or tiny reply is never taken as complete.
                if( olen > 5 && result[olen - 3] == //
                    ((byte)4) && //
                    result[olen - 2] == ((byte)13) && //
                    result[olen - 1] == ((byte)10) )
                    break;
            }
            
            // Removes the three terminator bytes; for example, a 10 byte buffer keeps its first 7
            // bytes.
            ostream.setLength( olen - 3 );
            
            result = ostream.toByteArray();
            // check if the convert is base 64 zipped            
            if (result[0] == BASE_64_ZIP_FILE_SIGNATURE[0] && result[1] == BASE_64_ZIP_FILE_SIGNATURE[1]) {
                result = Base64.decode( new String(result) );
            }
        } catch (IOException e) {
            // Stored instead of thrown because run() cannot throw checked exceptions; the waiting
            // caller reads it afterwards.
            storedException = ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            // Set in every case, including failure, so a polling caller stops waiting.
            isDone = true;
        }
    }
    
    /**
     * the conversion result
     * 
     * @return the conversion result
     */
    byte[] getResult() {
        return result;
    }
    
    /**
     * returns a storedException, if an error occurred
     * 
     * @return a storedException, if an error occurred
     */
    ReportException getStoredException() {
        return storedException;
    }
    
    /**
     * is this conversion done
     * 
     * @return true, if this conversion is done, or has failed, false otherwise
     */
    boolean isDone() {
        return isDone;
    }
        
}
