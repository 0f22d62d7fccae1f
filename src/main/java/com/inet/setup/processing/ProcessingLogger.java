package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class encapsulates methods that are used by multiple custom actions to log exceptions and write a trace to the logs file history.
 */
public class ProcessingLogger {

    //The temporary location for Creating the Web application
    protected static final String SETUP_TMP_DIRECTORY = "setup_tmp";
    /**
     * All output goes to this handler; a null handler makes printTrace fail after the stack trace
     * is printed.
     */
    private AbstractUIProcessHandler handler;

    public ProcessingLogger(AbstractUIProcessHandler handler) {
        this.handler=handler;
    }

    /**
     * Handles the print of the exception trace
     * @param ex The exception
     */
    void printTrace(Exception ex) 
    {
        ex.printStackTrace();
        String method;
        String className;
        StackTraceElement[] element;
        // Only the first cause is reported, not the outer exception or deeper causes, so a wrapper
        // such as InvocationTargetException shows the real error.
        if (ex.getCause() != null)
        {
            Throwable cause = ex.getCause();
            method = cause.toString();
            element = cause.getStackTrace();
        }
        else
        {
            method = ex.toString();
            element = ex.getStackTrace();
        }
        handler.logOutput(method, true);
        for (int i = 0; i < element.length; i++)
        {
            className = element[i].getClassName() + "." + element[i].getMethodName() + "(" + element[i].getFileName() + ":" + element[i].getLineNumber() + ")";
            handler.logOutput(className, true);
        }
    }
    
    /**
     * Creates a  new Thread to log streams and process them so the readings don't lock
     * @param threadSource Source (process, etc) of the stream for logging purposes
     * @param logStream Stream to read
     * @return the daemon thread that reads the stream, not yet started
     */
    protected Thread getLogThread(String threadSource, final InputStream logStream) {
        Thread thread = new Thread(threadSource) 
        {
            @Override
            public void run() 
            {
                StringBuilder output = new StringBuilder();
                try
                {
                    int c = -1;
                    // The stream is read byte by byte, and each byte is cast to a char, so only
                    // single byte characters come out right.
                    while((c = logStream.read())!=-1) {
                        output.append((char)c);
                    }
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                    return;
                }
                finally
                {
                    // The output is logged once, when the stream ends or fails, not line by line.
                    Debug.log(output.toString());
                }
            }
        };
        // A daemon thread does not keep the installer JVM alive if the child process never closes
        // its streams.
        thread.setDaemon(true);
        return thread;
    }
}
