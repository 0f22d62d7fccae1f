/*
 * Keeps one logger per name in a shared static map and writes level-filtered messages to a
 * PrintStream, each line prefixed with a header. getInstance creates and registers a logger on its
 * first request and installs a default date format while none is set. A logger writes nothing
 * until setLogStream gives it a stream. Each passing log call bumps a counter shared by all
 * loggers, and once it reaches notifyInterval, checkArchive runs on the calling logger's observers
 * before the message is written. A Throwable message is followed by its stack trace.
 */
package com.inet.report.logging;

import com.inet.report.Logger;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** A basic logger that writes to a {@link PrintStream}. */
public class StaticStreamLogger implements Logger {
	
	/**
	 * Loglevels
	 */
	static final class LogLevel {
        private final String name;
        private final int value;
        LogLevel(String name, int value) {
            // Names are padded or cut to exactly six characters so the header columns line up;
            // "WARN" gets two spaces and "STATUS" stays as is.
            if (name.length() <= 6) {
                name += "      ".substring(0, 6 - name.length());
            } else {
                name = name.substring(0, 6);
            }
            this.name = name;
            this.value = value;
        }
        @Override
        public String toString() {
            return name;
        }
	}
	
	private static final Map loggers = new HashMap(); //The property: Key: name of the Logger; value:StaticStreamLogger
	
	/**
	 * STATUS and FATAL share value 0, so they pass at every allowed level; TRACE shares 4 with
	 * DEBUG, and paranoid is the DEBUG object itself.
	 */
	private static final LogLevel statusLevel = new LogLevel("STATUS", 0);
    private static final LogLevel fatalLevel = new LogLevel("FATAL", 0);
    private static final LogLevel errorLevel = new LogLevel("ERROR", 1);
    private static final LogLevel warnLevel = new LogLevel("WARN", 2);
    private static final LogLevel infoLevel = new LogLevel("INFO", 3);
    private static final LogLevel debugLevel = new LogLevel("DEBUG", 4);
    private static final LogLevel traceLevel = new LogLevel("TRACE", 4);
    private static final LogLevel paranoidLevel = debugLevel;

    private static int notifyInterval = 100;

    private PrintStream out; //The logOutput;

	private static DateFormat dateFormat;
    
    private final String key; //The name
    private final List<LogObserver> observers = new ArrayList<LogObserver>();

	/**
	 * Starts at the INFO value 3, so DEBUG and paranoid messages are dropped until the level is
	 * raised to 4 or more.
	 */
	private volatile int level = infoLevel.value;
	/**
	 * Static, so it counts log calls across every logger, and only the logger whose call reaches
	 * the interval notifies its observers.
	 */
	private static volatile int logCounter;
    
	//The key is the name of the logger
	protected StaticStreamLogger(String key) {
		this.key = key;
	}

	public static StaticStreamLogger getInstance(String key) {
		StaticStreamLogger log;
		// Lookup and insert happen under the map's lock, so two threads asking for the same key
		// get the same instance.
		synchronized (getLoggers()) {
			log = (StaticStreamLogger) getLoggers().get(key);
			if (log == null) {
				log = new StaticStreamLogger(key);
				getLoggers().put(key, log);
			}
		}
		// The default is only installed while no format is set, so a format given earlier through
		// setDateFormat is kept.
		if(getDateFormat() == null){
			setDateFormat(new SimpleDateFormat("M/d H:mm:ss"));
		}
		return log;
	}
    
	public static void setDateFormat(DateFormat dateFormat) {
		StaticStreamLogger.dateFormat = dateFormat;
	}
	
	private final void writeLine(LogLevel level, String message) {
		DateFormat df = getDateFormat();
		String date;
		// SimpleDateFormat is not thread-safe, so formatting is synchronized on the shared format
		// object.
		synchronized (df) {
			date = df.format(new Date(System.currentTimeMillis()));
		}
		// For key "db" at WARN the header reads "[db,WARN  ,date,id] ", with the formatted date
		// and the LogContext ID.
		final String header = '[' + key + ',' + level + ',' + date + ',' + LogContext.getID() + "] "; 
		// Each line of the message gets its own header. StringTokenizer skips consecutive
		// delimiters, so blank lines are dropped.
		StringTokenizer tokenizer = new StringTokenizer(message, "\n\r");
		while (tokenizer.hasMoreTokens()) {
			out.println(header + tokenizer.nextToken());
        }
    }

	public final void closeLogStream() {
		if (out != null) {
            out.close();
			out = null;
		}
	}
	
	public final void status(Object statusMessage) {
		log(statusLevel, statusMessage);
	}

	public final void fatal(Object errorMessage) {
		log(fatalLevel, errorMessage);
	}
	
	public void error(Object errorMessage) {
		log(errorLevel, errorMessage);
	}

	public void warn(Object warnMessage) {
        log(warnLevel, warnMessage);
	}

	public final void info(Object infoMessage) {
        log(infoLevel, infoMessage);
	}

	public final void debug(Object debugMessage) {
		log(debugLevel, debugMessage);
	}

	public final void paranoid(Object debugMessage) {
		log(paranoidLevel, debugMessage);
	}

	public final int getLogLevel() {
		return level;
	}
	
	public final PrintStream getLogStream() {
		return out;
	}

	public final boolean isEnabled() {
		return out != null;
    }
	
	private final void log(LogLevel level, Object message) {
		final PrintStream o = out;
        // A message passes when its level value is not above this logger's level; at level 3, WARN
        // (2) is written and DEBUG (4) is dropped.
        if (o == null || level.value > this.level) {
            return;
        }
		logCounter++;
		synchronized (o) {
			if(logCounter >= notifyInterval){
				logCounter = 0;
				for (LogObserver observer : observers) {
					observer.checkArchive();
				}
			}
		}
		//The logging:
		writeLine(level, String.valueOf(message));
		if (message instanceof Throwable) {
			logStackTrace((Throwable) message);
		}
	}
	
	public final void setLogLevel(int level) {
        // Levels outside 0 to 99 throw IllegalArgumentException, with the rejected level as its
        // message.
        if ((level < 0) || (level > 99)) {
            throw new IllegalArgumentException(String.valueOf(level));
        }
		this.level = level;
	}

	public final void setLogStream(PrintStream newStream) {
        if (out == newStream) {
            return;
        }
        // The old stream is flushed but not closed.
        if (out != null) {
            out.flush();
        }
        out = newStream;
	}

	final void logStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        // Writes under the TRACE label without checking the level, so the trace appears whenever
        // the stream is set.
        writeLine(traceLevel, writer.toString());
	}
	
	/**
	 * Logs the stack trace of the given throwable.
	 */
	public void printStackTrace(Throwable t) {
		if (out != null)
			logStackTrace(t);
	}

	/**
	 * @param i the number of log calls after which the observers are notified.
	 */
	static void setNotifyInterval(int i){
		notifyInterval = i;
	}
	
	/**
	 * @return the number of log calls after which the observers are notified.
	 */
	static int getNotifyInterval(){
		return notifyInterval;
	}
	
	public void removeLoggingObserver(LogObserver observer){
		observers.remove(observer);
	}
	
	public void addLoggingObserver(LogObserver observer){
		observers.add(observer);
	}
	
	public List<LogObserver> getLoggingObservers(){
		return observers;
	}
	
	public static Map getLoggers(){
		return loggers;
	}

	public static DateFormat getDateFormat() {
		return dateFormat;
	}

}
