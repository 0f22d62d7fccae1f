package com.inet.report;

import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ViewerResponder;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>
 * Provides method access to the engine.
 * </p>
 * <p>
 * ReportBridge acts as Bridge from outside the engine to Java interfaces for the user.
 * </p>
 */
public class ReportBridge {

    /**
     * Every instance method forwards to this delegate.
     */
    private ReportBridgeBase delegate = null;

    /**
     * Constructs the ReportBridge
     */
    public ReportBridge() {
        delegate = new ReportBridgeContext(new Properties());
    }

    /**
     * Constructs the ReportBridge
     *
     * @param parameter parameter for the context transferred from the servlet to the engine.
     */
    public ReportBridge(Properties parameter) {
        delegate = new ReportBridgeContext(parameter);
    }

    /**
     * Constructs a container (Java Object in memory) for parameters.
     *
     * @return Properties object for the parameters
     */
    public static Properties ParameterContainer() {
        return new Properties();
    }

    /**
     * Constructs a container (Java Object in memory) for List parameters.
     *
     * @return Vector object for the parameter list
     */
    public static Vector ParameterList() {
        return new Vector();
    }

    /**
     * The main interface call to the engine.
     *
     * @param parameters parameter for the context transferred from the servlet to the engine.
     * @return byte array as answer to the runtime call.
     */
    @SuppressWarnings ("deprecation")
    public static byte[] RequestContext(Properties parameters) {
        try {
            try {
                // A decoding failure is only logged, and the request continues with the parameters
                // as they are.
                ReportKeyFactory.decodeProperties(parameters, true);
            } catch (Exception e) {
                BaseUtils.printStackTrace(e);
            }
            if (BaseUtils.isDebug()) {
                EngineUtils.debugProperties(parameters, "in RequestContext");
            }
            Enumeration keys = parameters.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // keys with a leading '&' are stored without it
                if (key.startsWith("&") && key.length() > 1) {
                    Object oldVal = parameters.get(key);
                    parameters.remove(key);
                    parameters.put(key.substring(1), oldVal);
                }
            }
            ReportSocket s;
            s = new ReportSocket(parameters);
            BinaryWriter writer = new BinaryWriter();
            s.setOutputStream(writer);
            // The "context" property, or null when it is absent, is handed to handleRequest.
            String debugDoc = parameters.getProperty("context");
            s.handleRequest(debugDoc);
            return writer.toByteArray();
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            BinaryWriter writer = new BinaryWriter();
            ViewerResponder.sendEngineErrorPage(null, null, e, writer, parameters);
            return writer.toByteArray();
        }
    }

    /**
     * Returns the engine
     *
     * @return the engine
     */
    public Engine getEngine() {
        return delegate.getEngine();
    }

    /**
     * Executes the engine with a given request.
     */
    public void execute() {
        delegate.execute();
    }

    /**
     * Returns response data as byte array from engine.
     *
     * @return byte array as answer to the runtime call.
     */
    public byte[] getResponseData() {
        return delegate.getResponseData();
    }

    /**
     * dispose this engine and all resources.
     */
    public void dispose() {
        delegate.dispose();
    }

    /**
     * Logs a debugging message if debug mode is enabled.
     *
     * @param msg debug message
     */
    public static void logDebug(String msg) {
        // The message is dropped unless debug mode is on.
        if (BaseUtils.isDebug()) {
            com.inet.report.BaseUtils.debug(msg);
        }
    }

    /**
     * Logs an error message.
     *
     * @param msg error message
     */
    public static void logError(String msg) {
        BaseUtils.error(msg);
    }

    /**
     * Logs a Message which is no error nor debug.
     *
     * @param msg message
     */
    public static void logMessage(String msg) {
        BaseUtils.info(msg);
    }

}
