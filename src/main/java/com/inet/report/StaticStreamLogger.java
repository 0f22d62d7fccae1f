/*
 * Keeps one logger per name in a static map, and each logger writes tagged lines to its own
 * PrintStream. Every level method goes through logObject. It drops the message unless a stream is
 * set and the level's priority is at most the logger's level. Otherwise log splits the text into
 * lines and prefixes each with the logger name, the level and the current time. The date format is
 * static, shared by all instances and created lazily by getInstance. Throwables also get their
 * stack trace written after the message.
 */
package com.inet.report;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Logs to a java.io.PrintStream.
 */
public class StaticStreamLogger implements Logger
{

    /**
     * Cache keyed by logger name, so repeated getInstance calls with one name return the same
     * object, and its level and stream are shared by every caller of that name.
     */
    protected static final Map instances = new HashMap();

    /**
     * A lower priority means more severe. A level is written when its priority is at most
     * logLevel. STATUS and FATAL share 0, and DEBUG and TRACE share 4.
     */
    private static final Level statusLevel = new Level("STATUS", 0);
    private static final Level fatalLevel = new Level("FATAL", 0);
    private static final Level errorLevel = new Level("ERROR", 1);
    private static final Level warnLevel = new Level("WARN", 2); 
    private static final Level infoLevel = new Level("INFO", 3);
    private static final Level debugLevel = new Level("DEBUG", 4);
    private static final Level traceLevel = new Level("TRACE", 4);
    private static final Level paranoidLevel = new Level("PARANOID", 5);
    
    private PrintStream stream = null;
    private final String name;
    /**
     * The default of 1 writes status, fatal and error messages. Warn (2) and higher priorities are
     * dropped until setLogLevel raises this value.
     */
    private int logLevel = errorLevel.priority;
    protected static java.text.DateFormat dateFormat=null;
    
    /**
     * Creates a logger.
     *
     * @param name the name of this logging instance
     */
    public static StaticStreamLogger getInstance(String name)
    {
    	StaticStreamLogger logger = (StaticStreamLogger) instances.get(name);
    	if (logger == null)
    	{
    		logger = new StaticStreamLogger(name);
    		instances.put(name, logger);
    	}
    	
        // Only filled when still null, so a format passed to setDateFormat before the first
        // getInstance is kept for all loggers.
        if(dateFormat==null)
            dateFormat=new java.text.SimpleDateFormat("M/d H:mm:ss");
    	
    	return logger;
    }

    public static void setDateFormat(java.text.DateFormat dateFormat)
    {
        StaticStreamLogger.dateFormat=dateFormat;
    }
    
    private static final void log(StaticStreamLogger logger, Level level, String msg)
    {
        
        String tag = "["+logger.name+','+level+','+dateFormat.format(new Date(System.currentTimeMillis()))+']';

        // StringTokenizer skips empty tokens, so blank lines produce no output and "a\r\nb" yields
        // exactly two lines, each starting with the same tag.
        StringTokenizer tokenizer = new StringTokenizer(msg,"\n\r");
        while (tokenizer.hasMoreTokens())
        { 
        	logger.stream.println(tag + ' ' + tokenizer.nextToken());
        }
    }
    
    protected StaticStreamLogger(String name)
    {
		this.name = name;
    }
    
    final void closeStream()
    {    	
        if (this.stream != null) {
        	this.stream.close();
        	this.stream = null;
        }
    }
    
    /**
	 * Logs statement
	 * 
	 */
    public final void status(final Object msg)
    {
        logObject(statusLevel, msg); 
    }

    /**
     * Logs fatal error.
     *
     */
    public final void fatal(final Object msg)
    {
        logObject(fatalLevel, msg); 
    }
    
    /**
     * Logs error. If the message is a java.lang.Throwable, its stack trace is logged as well.
     * 
     * @param msg usually a java.lang.Throwable instance
     */
    public void error(final Object msg)
    {
        logObject(errorLevel, msg);

    }

    /**
     * Logs warnings.
     * 
     */
    public void warn(final Object msg)
    {
        logObject(warnLevel, msg);
    }    

    /**
     * Logs info.
     */
    public final void info(Object msg)
    {
        logObject(infoLevel, msg); 
    }    

    /**
     * Logs any operation detail. This kind of logging is disabled by default and activated only for the purpose
     * of debugging.
     * 
     */
    public final void debug(Object msg)
    {
        logObject(debugLevel, msg); 
    }
   
    /**
     * Prints diagnostics messages.
     * <P> Regular installations should never be switched to this level of logging.
     */
    public final void paranoid(Object msg)
    {
        logObject(paranoidLevel, msg); 
    }
   
    /**
     * Gets the current data logging level. 
     * 
     */
    public final int getLogLevel(){
    	return logLevel;
    }
    
    /**
     * Gets log stream
     * 
     */
    public final PrintStream getLogStream(){
    	return stream;
    }
    
    public final boolean isEnabled()
    {
        return stream != null;
    }    
    
    private final void logObject(Level level, Object msg)
    {
    	// Without a stream, every message is discarded regardless of level; isEnabled reports
    	// exactly this condition.
    	if ( stream!=null && level.priority<=logLevel )
    	{
	        log(this, level, String.valueOf(msg));
	        if (msg instanceof Throwable)
	            logStackTrace((Throwable)msg);
    	}
    }
    
    /**
     * Sets the data logging level.
     *
     */
    public final void setLogLevel(int logLevel)
    {
        // Accepts 0 to 99. Any value of 5 or more enables every defined level, including PARANOID.
        if (logLevel < 0 || logLevel > 99)
            throw new IllegalArgumentException(String.valueOf(logLevel));
        else
            this.logLevel = logLevel;
    }
    
    /**
     * Sets the log stream. 
     *
     */
    public final void setLogStream(PrintStream stream)
    {
        // The previous stream is only flushed here, never closed. Closing happens only through
        // closeStream, which also clears the field.
        if(this.stream != stream)
        {
        	if (this.stream != null)
            	this.stream.flush(); 
        	this.stream = stream;       	
        }
    }    
    
    final void logStackTrace(Throwable t)
    {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        // Written directly under the TRACE tag without a level check. logObject checks the level
        // before calling this, while printStackTrace only requires a stream.
        log(this, traceLevel, w.toString());
    }

    public void printStackTrace(Throwable t){
    	if (stream != null)
    		logStackTrace(t);
    }
    
    static final class Level
    {
        final String name;
        final int priority;
        
        Level(String name, int priority)
        {
            this.name = name;
            this.priority = priority;
        }
        
        public final String toString()
        {
            return this.name;
        }
    }
}
