package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A logging appender that writes formatted log events to a print stream.
 */
class FormattedLogStream extends StaticInit implements LoggingAppender {

    /**
     * Shared by all streams and replaced whenever the date format config changes.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("M/d H:mm:ss");

    /** Stream used for output */
    private PrintStream stream = System.out;

    /**
     * Counter of logged stack traces to avoid logging recurring stacktraces sequences.
     */
    private TraceCounter traceCounter = new TraceCounter();
    static {
        // The date format ConfigValue is created asynchronously.
        ForkJoinPool.commonPool().execute(() -> new ConfigValue<DateFormat>(ConfigKey.LOG_DATEFORMAT) {

            @Override
            protected DateFormat convert(@Nonnull String strValue) throws IllegalArgumentException {
                // A blank configured value falls back to the key's default pattern.
                if (strValue.trim().isEmpty()) {
                    strValue = ConfigKey.LOG_DATEFORMAT.getDefault();
                }
                return (dateFormat = new SimpleDateFormat(strValue));
            }
        });
    }

    @Override
    public void append(@Nonnull LoggingEvent event) {
        PrintStream out = this.stream;
        // A local copy is used so that a concurrent closeStream cannot null the field between the
        // check and the use.
        if (out != null) { // is null after the stream was closed
            Object msg = event.getMessage();
            if (msg instanceof Throwable) {
                printThrowable(out, (Throwable)msg, event);
            } else {
                printFormatted(out, event.getModule(), event.getLevel(), String.valueOf(msg), event.getLogID());
            }
        }
    }

    /**
     * Prints the first line of the stack trace with the level of the event and the rest with trace level. If the trace
     * limit is exceeded only the throwable summary is printed.
     *
     * @param out the stream used as destination
     * @param t the throwable that is the parameter of the log event
     * @param event the event validated
     */
    private void printThrowable(@Nonnull PrintStream out, @Nonnull Throwable t, LoggingEvent event) {
        // avoid flooding the log with identical stack traces; if the limit is exceeded only a single line is printed
        if (!traceCounter.traceLimitExceeded(event)) {
            StringWriter buf = new StringWriter();
            t.printStackTrace(new PrintWriter(buf));
            // append the chained SQLExceptions
            if (t instanceof SQLException) {
                SQLException s = (SQLException)t;
                // Chained SQLExceptions are not part of printStackTrace, so they are appended one
                // per line.
                while ((s = s.getNextException()) != null) {
                    buf.write("\n\t" + s);
                }
            }
            String lines = buf.toString();
            int eol = lines.indexOf("\n");
            if (eol >= 0) {
                printFormatted(out, event.getModule(), event.getLevel(), lines.substring(0, eol), event.getLogID());
                // Only the first line uses the event level; the stack frames are written at TRACE.
                printFormatted(out, event.getModule(), LogLevel.TRACE, lines.substring(eol), event.getLogID());
            } else {
                printFormatted(out, event.getModule(), event.getLevel(), t.toString(), event.getLogID());
            }
        } else {
            printFormatted(out, event.getModule(), event.getLevel(), t.toString(), event.getLogID());
        }
    }

    /**
     * Write one or more lines of log messages on the stream by using a prefix. The prefix contains the "context names"
     * to identify the message
     *
     * @param out the destination of the log, not null
     * @param module the module name of the log event
     * @param level the {@link LogLevel} of the message
     * @param message the message to log. Maybe more than one line
     * @param logID the context ID, maybe {@code null}
     */
    @SuppressFBWarnings(value = "STCAL_STATIC_SIMPLE_DATE_FORMAT_INSTANCE", justification = "Call from single thread")
    private static final void printFormatted(@Nonnull PrintStream out, String module, LogLevel level, String message, String logID) {
        String prefix = "[" + module + "," + level + "," + dateFormat.format(new Date()) + "," + logID + "] ";
        // with "\n" in the string we have more than one line
        StringTokenizer st = new StringTokenizer(message, "\n\r");
        while (st.hasMoreTokens()) {
            out.println(prefix + st.nextToken());
        }
    }

    /**
     * Sets the stream object the log messages will be stored to.
     *
     * @param stream the stream to log to
     */
    void setStream(PrintStream stream) {
        this.stream = stream;
    }

    /**
     * Get the current stream
     * 
     * @return the stream or null if already closed
     */
    PrintStream getStream() {
        return stream;
    }

    /**
     * Closes the underlying stream. No further message will be logged.
     */
    void closeStream() {
        if (stream != null) {
            // The system streams are never closed, only detached.
            if (stream != System.out && stream != System.err) {
                stream.close();
            }
            stream = null;
        }
    }

    /**
     * @param traceCounter The traceCounter to set.
     */
    void setTraceCounter(TraceCounter traceCounter) {
        this.traceCounter = traceCounter;
    }
}
