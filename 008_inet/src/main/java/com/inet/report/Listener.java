package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.schedule.Scheduler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The class Listener starts an embedded server that waits for client requests
 * on a TCP/IP port.
 */
public class Listener implements PropertiesChecker {

    /**
     * The embedded server that serves the client requests
     */
    private ReportServer server;
    private int port;

    /**
     * Stays empty unless the command-line constructor copies "cc:" system properties into it.
     * start() only builds a session configuration when it is non-empty.
     */
    private Properties properties = new Properties();

    /**
     * Create a listener on listener.port
     */
    public Listener() {
        try {
            // A failed bind is swallowed here. The object still exists, and getPort() reports the
            // port that was tried.
            start(false, 0);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Create a listener on listener.port
     *
     * @param findPort specify if at listener.port a new free port should be searched
     */
    public Listener(boolean findPort) {
        try {
            start(findPort, 0);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Create a listener on listener.port. System properties with the prefix
     * "cc:" are used as configuration properties.
     *
     * @param findPort specify if at listener.port a new free port should be searched
     * @param args     the command line arguments
     */
    private Listener(boolean findPort, String[] args) {
        //init properties
        Set<Map.Entry<Object, Object>> p = System.getProperties().entrySet();
        // Every system property is scanned. Only String keys are considered, because non-String
        // keys cannot carry the prefix.
        for (final Map.Entry<Object, Object> element : p) {
            Object key = element.getKey();
            // The prefix match ignores case, and the first three characters are removed. For
            // example, "CC:listener.port=9100" becomes "listener.port=9100".
            if (key instanceof String && ((String) key).toLowerCase().startsWith("cc:")) {
                properties.put(((String) key).substring(3), element.getValue());
            }
        }
        try {
            start(findPort, 0);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Create a listener on the given port
     *
     * @param port the port to listen on
     */
    public Listener(int port) {
        try {
            start(false, port);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Create a listener on the given port
     *
     * @param port   the port to listen on
     * @param throwe if true an IOException is thrown on creation of the listener fail
     * @throws IOException if the listener could not bind the port to listen on
     */
    public Listener(int port, boolean throwe) throws IOException {
        // On failure the stack trace is always printed. The exception only reaches the caller when
        // throwe is true; otherwise the listener is left unstarted.
        try {
            start(false, port);
        } catch (IOException ex) { // NOSONAR: must be catched
            BaseUtils.printStackTrace(ex);
            if (throwe) {
                throw ex;
            }
        }
    }

    /**
     * Create a listener on the given port
     *
     * @param findPort specify if the port should be search a new free port between listener.port
     * @param port     the port to listen on
     */
    public Listener(boolean findPort, int port) {
        try {
            start(findPort, port);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Create a listener on the given port
     *
     * @param findPort specify if the port should be search a new free port between listener.port
     * @param port     the port to listen on
     * @param throwe   if true an IOException is thrown on creation of the listener fail
     * @throws IOException if the listener could not bind the port to listen on
     */
    public Listener(boolean findPort, int port, boolean throwe) throws IOException {
        try {
            start(findPort, port);
        } catch (IOException ex) { // NOSONAR: must be catched
            BaseUtils.printStackTrace(ex);
            if (throwe) {
                throw ex;
            }
        }
    }

    /**
     * Start the listener
     *
     * @param findPort if true a free port to listen should found
     * @param port     the port to listen on
     * @throws IOException if the listener could not bind the port to listen on
     */
    private void start(boolean findPort, int port) throws IOException {
        // initialize limits and properties
        if (properties.size() > 0) {
            // The current configuration is copied under a unique timestamped name, and the copy is
            // made current. This way the "cc:" overrides apply to this run without being written
            // into the source configuration.
            ConfigurationManager ConfigMgr = ConfigurationManager.getInstance();
            Configuration current = ConfigMgr.getCurrent();
            String name = "temp " + System.currentTimeMillis();
            ConfigMgr.copy(current.getScope(), current.getName(), 4, name);
            Configuration sessionConfig = ConfigMgr.get(4, name);
            sessionConfig.putAll(properties);
            ConfigMgr.setCurrent(sessionConfig);
        }
        // Must run after the session configuration is set, so that the ServerContext lookups below
        // see the overrides.
        ServerContext.init();

        // check jetty components
        try {
            // Probing for the embedded server class turns a missing library into a readable error.
            // Any Throwable, including class loading errors, is rethrown as an IOException.
            getClass().getClassLoader().loadClass("org.mortbay.jetty.Server");
        } catch (Throwable e) {
            String message =
                    "Could not start Listener. Library CCjetty.jar, CCjetty-util.jar or CCservlet-api-2.5.jar is missing in the classpath.";
            BaseUtils.printStackTrace(e);
            BaseUtils.error(message);
            throw new IOException(message);
        }

        // add logging interface to embedded server
        System.setProperty("org.mortbay.log.class", BaseUtilsLogger.class.getName());

        // create listener port
        if (port <= 0) {
            // A port of zero or below means "use the configuration". The fallback is 9000 when
            // listener.port is not set.
            port = ServerContext.getInt("listener.port", 9000);
        }
        this.port = port;
        // This value is used both as the accept backlog of the probe socket and as the request
        // limit of the server.
        int MaxConcurrentRequests = ServerContext.getInt("MaxConcurrentRequests", 500);

        if (findPort) {
            ServerSocket socket = null;
            this.port = port;
            // Probing starts at the requested port and stops at 65000. If no port binds, this.port
            // ends at 65000 and the server start below reports the bind failure.
            while (this.port < 65000) {
                try {
                    socket = new ServerSocket(this.port, MaxConcurrentRequests);
                    break;
                } catch (IOException e) {
                    // try another port
                } finally {
                    // The probe socket is closed again right away so that ReportServer can bind
                    // the same port. On success the break still runs this finally block.
                    if (socket != null) {
                        socket.close();
                    }
                }
                ++this.port;
            }
        }
        try {
            // Logging failures are ignored so that they cannot stop the listener from starting.
            BaseUtils.info((Object) ("TCP/IP port number:               " + this.port));
        } catch (Throwable ex) { // NOSONAR : if debugging cant be used
        }

        // set the default Properties checker, change when it is a subclass of Listener
        PropertiesChecker defaultPropertiesChecker = null;
        // A subclass acts as its own properties checker. The base class has no checker unless one
        // is loaded below.
        if (getClass() != Listener.class) {
            defaultPropertiesChecker = this;
        }

        // check if an PropertiesChecker should be loadad
        String propertiesCheckerclass = ServerContext.settings.get("PropertyChecker", "PropertyChecker").trim();
        try {
            if (propertiesCheckerclass.length() > 0) {
                // The configured class needs a public no-arg constructor. A loaded class replaces
                // the subclass checker.
                defaultPropertiesChecker = (PropertiesChecker) BaseUtils.loadClass(propertiesCheckerclass).newInstance();
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) ("[PropertiesChecker] using class \"" + propertiesCheckerclass + "\""));
                }
            }
        } catch (Throwable e) {
            // The default name is allowed to be missing, so that case is only logged at debug
            // level. A configured name that fails is logged as a warning.
            if (propertiesCheckerclass.equals("PropertyChecker")) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "[PropertiesChecker] no default PropertiesChecker found");
                }
            } else {
                if (BaseUtils.isWarning()) {
                    BaseUtils
                            .warning("[PropertiesChecker] could not load class \"" + propertiesCheckerclass + "\" reason:"
                                    + e.getClass().getName());
                }
                if (BaseUtils.isTrace()) {
                    BaseUtils.trace((Object) e); // only as debug
                }
            }
        }
        // A static, process-wide setting. The last started listener wins, and it can be null.
        ServerContext.PropertyChecker = defaultPropertiesChecker;

        // create and start the embedded server
        try {
            server = new ReportServer(this.port, MaxConcurrentRequests);
            server.configureServer();
            server.startServer();
        } catch (Throwable e) { // catch all exceptions
            BaseUtils.printStackTrace(e);
            // an IOException means that the port can not be bound
            if (e instanceof IOException) {
                BaseUtils.error("Listener can not create a server socket because the specified port: " + this.port
                        + " is already in use.");
                // Only IOException, which is treated as a bind failure, aborts start(). Other
                // failures are printed, and startup continues to the scheduler and the status
                // message.
                throw (IOException) e;
            }
        }
        // preload the scheduler
        try {
            // Loading the scheduler eagerly here is not required for serving. A failure is only
            // logged.
            Scheduler.getInstance();
        } catch (Throwable e) {
            BaseUtils.warning("Loading scheduler interface failed.");
            BaseUtils.error(e);
        }
        // show that we reach this point
        BaseUtils.status((Object) ("Waiting for client requests on port " + this.port + "."));
    }

    /**
     * Start the command line version of the embedded listener
     *
     * @param args the commandline array
     */
    public static void main(String[] args) {
        try {
            // Uses the private constructor, so "cc:" system properties become configuration
            // overrides. Bind errors are swallowed by that constructor.
            new Listener(false, args);
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Gets the URL that the listener listens on.
     *
     * @return Current urlString
     */
    public String getUrlString() {
        // Built from the stored port even if binding failed.
        return "http://LocalHost:" + this.port;
    }


    /**
     * Gets the port that the listener listens on.
     *
     * @return Current port number.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Will be called from system to check the given paramters if they contain
     * malicious or invalid data. The default implementation will do nothing.
     * When adding own PropertyChecker, it will be called instead of the default.
     *
     * @param parameters the parameter set to check
     * @throws ReportException if checking will fail
     */
    public void checkProperties(Properties parameters) throws ReportException {
        // do nothing;
    }

    /**
     * Will be called from system to check the given paramters if they contain
     * malicious or invalid data. The default implementation delegates to
     * checkProperties(Properties).
     * When adding own PropertyChecker, it will be called instead of the default.
     *
     * @param properties    the new Properties
     * @param oldProperties the old Properties
     * @throws ReportException if checking will fail
     */
    public void checkProperties(Properties properties, Object oldProperties) throws ReportException {
        // Ignores oldProperties, so subclasses that only override the one-argument form still take
        // part.
        checkProperties(properties);
    }

    /**
     * Will be called from system to check the given paramters if they contain
     * malicious or invalid data. The default implementation will do nothing.
     * When adding own PropertyChecker, it will be called instead of the default.
     *
     * @param engine     the engine to check
     * @param parameters the parameter set to check
     * @throws ReportException if checking will fail
     */
    public void checkProperties(Engine engine, Properties parameters) throws ReportException {
        // do nothing;
    }

    /**
     * Will be called from system to check the given paramters if they contain
     * malicious or invalid data. The default implementation delegates to
     * checkProperties(Engine, Properties).
     * When adding own PropertyChecker, it will be called instead of the default.
     *
     * @param engine        the engine to check
     * @param properties    the parameter set to check
     * @param oldProperties a old properties object or null
     * @throws ReportException if checking will fail
     */
    public void checkProperties(Engine engine, Properties properties, Object oldProperties) throws ReportException {
        // Ignores oldProperties and delegates to the two-argument form.
        checkProperties(engine, properties);
    }

    /**
     * Will be called from system to check the given paramters if they contain
     * malicious or invalid data. The default implementation will do nothing.
     * When adding own PropertyChecker, it will be called instead of the default.
     *
     * @param parameter the parameter set to check
     * @throws ReportException if checking will fail
     */
    public void checkHtmlPageProperties(Properties parameter) throws ReportException {
        // do nothing;
    }

    /**
     * Stops the embedded server if it is running and releases the shared
     * server state.
     *
     * @exception IOException if shutting down fails
     */
    public void stop() throws IOException {
        // Stopping the server is skipped when it never started or was already stopped.
        // ServerContext.shutdown() runs in every case.
        if (server != null) {
            BaseUtils.warning("Listener.stop");
            try {
                server.stopServer();
            } catch (Exception ex) {
                BaseUtils.warning("Stopping listener failed.");
                BaseUtils.error(ex);
            }
            // Clearing the reference makes a second stop() skip the server part.
            server = null;
        }
        // This releases state shared by all listeners in the process, not only this one.
        ServerContext.shutdown();
    }
}
