package obvatia.ftp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends the JSch log messages to the log4j logger of this package, so the log4j configuration
 * decides which of them are written.
 */
public class SftpLogger implements com.jcraft.jsch.Logger {

    private static final Logger LOG = Logger.getLogger(SftpLogger.class.getPackage().getName());

    public boolean isEnabled(int level) {
        return LOG.isEnabledFor(toLevel(level));
    }

    public void log(int level, String message) {
        LOG.log(toLevel(level), message);
    }

    /**
     * Maps a JSch level to the log4j level of the same name; an unknown level counts as DEBUG.
     */
    private static Level toLevel(int level) {
        switch (level) {
            case com.jcraft.jsch.Logger.INFO:
                return Level.INFO;
            case com.jcraft.jsch.Logger.WARN:
                return Level.WARN;
            case com.jcraft.jsch.Logger.ERROR:
                return Level.ERROR;
            case com.jcraft.jsch.Logger.FATAL:
                return Level.FATAL;
            default:
                return Level.DEBUG;
        }
    }
}
