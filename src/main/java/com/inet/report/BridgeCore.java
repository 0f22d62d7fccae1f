package com.inet.report;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Describes basic bridge functionality.
 */
public abstract class BridgeCore {

    /**
     * Builds "key=value" pairs joined by '&', with no URL encoding. The order follows the
     * Properties enumeration, not insertion order. Empty properties give an empty string. Every
     * key must be a String, or the cast throws ClassCastException.
     */
    static String toQueryString(Properties additionalInformation) {
        StringBuffer sb = new StringBuffer();
        // The array is sized before enumerating; index counts the keys actually copied, and only
        // those are written.
        Object[] keys = new Object[additionalInformation.size()];
        int index = 0;
        for (Enumeration e = additionalInformation.keys(); e.hasMoreElements();) {
            keys[index++] = e.nextElement();
        }
        for (int i = 0; i < index; i++) {
            if (i != 0) {
                sb.append("&");
            }
            sb.append(keys[i]).append("=").append(additionalInformation.getProperty((String)keys[i], ""));
        }
        return sb.toString();
    }

    /**
     * Returns the engine.
     *
     * @return a engine
     * @throws IOException
     * @throws ReportException
     */
    public abstract Engine getEngine() throws IOException, ReportException;

    /**
     * Connects the bridge.
     *
     * @throws ReportException
     * @throws IOException
     */
    public abstract void connect() throws IOException, ReportException;

    /**
     * Returns the data of the bridge.
     *
     * @return a byte array
     */
    public abstract byte[] getData();

    /**
     * Closes the bridge.
     *
     * @throws IOException
     */
    public abstract void close() throws IOException;

    /**
     * Called when a call to a server starts.
     *
     * @param server
     * @param method
     * @param parameter
     * @param callTime
     * @param parseTime
     */
    public void onCallStart(Object server, String method, Object[] parameter, long callTime, long parseTime) {
        // does nothing by default
    }

    /**
     * Called when the bridge executes a statement.
     *
     * @param sql
     * @param parameter
     * @param timeInNano
     * @param rowCount
     */
    public void onStatementStart(String sql, Object[] parameter, long timeInNano, long rowCount) {
        // does nothing by default
    }

    /**
     * Called when a call to a server ends.
     *
     * @param server
     * @param method
     * @param parameter
     * @param callTime
     * @param parseTime
     */
    public void onCallEnd(Object server, String method, Object[] parameter, long callTime, long parseTime) {
        // does nothing by default
    }
}
