package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.schedule.Scheduler;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * <p> The main class of the listener. It starts an HTTP server that serves requests from clients.
 */
public class Listener implements PropertiesChecker
{

    /**
     * This holds the port actually in use. After port finding it may be higher than the one
     * requested.
     */
    private int port;

    private HttpServer server;

    /**
     * Override config properties.
     */
    private Properties configOverrides = new Properties();

    private static final String CC_PROP_PREFIX = "cc:";

    /**
     * Default contructor. Starts the listener on the configured port.
     */
    public Listener()
    {
        try {
            // Startup errors are swallowed here, so a failed start leaves a Listener with no
            // server, and getPort returns whatever was set before the failure.
            startServer(false, 0);
        } catch (IOException e) {
            // no handling here for compatibility
        }
    }

    /**
     * As first Listener() with additional parameter to allow listener find
     * open port.
     * @param portFinding
     */
    public Listener(boolean portFinding) {
        try {
            startServer(portFinding, 0);
        } catch (IOException e) {
            // no handling here for compatibility
        }
    }

    /**
     * Only the command line path collects "cc:" overrides. The args parameter itself is not read.
     */
    private Listener(boolean portFinding , String[] args) {

        //Collect property overrides for the deployed configuration.
        for (@SuppressWarnings("unchecked") Iterator<Map.Entry<Object, Object>> it = System.getProperties().entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Object> e = it.next();
            Object k = e.getKey();
            if (k instanceof String) {
                // The prefix is matched case-insensitively, but the rest of the key keeps its
                // case. "CC:foo" becomes "foo".
                if (((String) k).toLowerCase().startsWith(CC_PROP_PREFIX)) {
                    configOverrides.put(((String) k).substring(CC_PROP_PREFIX.length()), e.getValue());
                }
            }
        }

        try {
            startServer(portFinding, 0);
        } catch (IOException e) {
            // no handling here for compatibility
        }
    }

    /**
     * @param port the port the listener will listen on.
     */
    public Listener(int port)
    {
        try {
            startServer(false, port);
        } catch (IOException e) {
            // no handling here for compatibility
        }
    }

    /**
     * @param port the port the listener will listen on.
     * @param throwException
     * @throws IOException
     */
    public Listener(final int port, boolean throwException) throws IOException {
        try {
            startServer(false, port);
        } catch (IOException e) {
            BaseUtils.printStackTrace(e);
            if(throwException) {
                throw e;
            }
        }
    }
    /**
     * As first Listener(int) with additional parameter to allow listener find
     * open port.
     * @param portFinding
     * @param port
     */
    public Listener(boolean portFinding, int port) {
        try {
            startServer(portFinding, port);
        } catch (IOException e) {
            // no handling here for compatibility
        }
    }
     public Listener(boolean portFinding, int port, boolean throwException) throws IOException {
         try {
            startServer(portFinding, port);
         } catch (IOException e) {
             BaseUtils.printStackTrace(e);
             if(throwException) {
                 throw e;
             }
        }
     }

    /**
     * Starts the server. Found port can be accessed trough getPort()
     *
     * @param portFinding
     * @param port
     * @throws IOException
     */
    private void startServer(boolean portFinding, int port) throws IOException {
        // A context class loader is set if missing, so that classes loaded later by name can be
        // found.
        if (Thread.currentThread().getContextClassLoader() == null)
        {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        }

        // Override configuration settings with system properties prefixed "cc:"
        if (configOverrides.size() > 0) {
            ConfigurationManager cm = ConfigurationManager.getInstance();
            Configuration orig = cm.getCurrent();
            // The time-based name keeps successive temporary copies in scope 4 apart. The copy is
            // then patched and made current, so the original configuration is never changed.
            String keyTemp = "temp " + System.currentTimeMillis();
            cm.copy(orig.getScope(), orig.getName(), 4, keyTemp);
            Configuration tempConfig = cm.get(4, keyTemp);
            tempConfig.putAll(configOverrides);
            cm.setCurrent(tempConfig);
        }

        // Init the Listener
        ServerEnvironment.init();

        // check jetty is in classpath
        try
        {
           // This checks early for Jetty, so a missing library gives a clear message instead of a
           // later class error.
           getClass().getClassLoader().loadClass("org.mortbay.jetty.Server");
        }
        catch( Throwable t )
        {
           String msg = "Could not start Listener. Library CCjetty.jar, CCjetty-util.jar or CCservlet-api-2.5.jar is missing in the classpath.";
           BaseUtils.printStackTrace(t);
           BaseUtils.error( msg );
           throw new IOException( msg );
        }

        // This must be set before the HTTP server is created, so that Jetty logging goes through
        // JettyLogger.
        System.setProperty("org.mortbay.log.class", JettyLogger.class.getName());

        // Run jetty http server
        if (port <= 0)
            port = ServerEnvironment.getIntProperty("listener.port", 9000);
        this.port = port;

        int maxThreads = ServerEnvironment.getIntProperty("MaxConcurrentRequests", 500);

        // Search for a free port if "portFinding" is true.
        if (portFinding)
        {
            ServerSocket serverSocket = null;
            this.port = port;
            // Ports are probed upward until one binds, stopping at 65000. Each probe socket is
            // closed right away so the server can bind the port itself, which leaves a short
            // window in which another process could take it.
            while (this.port < 65000)
            {
               try
               {
                  serverSocket = new ServerSocket(this.port, maxThreads);
                  break;
               }
               catch( IOException throwable )
               {
                  // It was not possible to create the ServerSocket, try next one
               }
               finally
               {
                   // This runs even on the successful break, so the probe socket never stays open.
                   if (serverSocket != null)
                       serverSocket.close();
               }
               this.port++;
            }
        }

        try{
            BaseUtils.info("TCP/IP port number:               " + this.port);
        }catch( Throwable t )
        {
            // logging failures are ignored
        }

        PropertiesChecker pc = null;
        // A subclass acts as its own checker unless a configured class loads successfully.
        if(this.getClass() != Listener.class)
            pc = this;
        String propChecker = ServerEnvironment.propertyProvider.get("PropertyChecker", "PropertyChecker").trim();
        try
        {
            if( propChecker.length() > 0 )
            {
                pc = (PropertiesChecker)BaseUtils.classForName(propChecker).newInstance();
                if(BaseUtils.isDebug())
                   BaseUtils.debug("[PropertiesChecker] using class \"" + propChecker + "\"" );
            }
        }
        catch( Throwable t )
        {
            // handle as non existing class => Ok
            if( propChecker.equals("PropertyChecker") )
            {
                if(BaseUtils.isDebug())
                    BaseUtils.debug("[PropertiesChecker] no default PropertiesChecker found");
            }
            else
            {
                if( BaseUtils.isWarn() )
                    BaseUtils.warning("[PropertiesChecker] could not load class \"" + propChecker + "\" reason:" + t.getClass().getName() );
                if( BaseUtils.isParanoid() )
                    BaseUtils.paranoid(t);
            }
        }
        ServerEnvironment.propertiesChecker = pc;

        try
        {
            // create server on address and port used
            server = new HttpServer(this.port, maxThreads);
            // set up the server
            server.init();
            // Start it
            server.start();
        }
        catch( Throwable e )
        {
            // Bind and other startup failures both stop the listener. Only IOExceptions reach the
            // caller; any other error returns quietly.
            if( e instanceof BindException)
                BaseUtils.error("Listener can not create a server socket because the specified port: " + this.port + " is already in use.");
            else
                BaseUtils.printStackTrace(e);
            stop();
            if( e instanceof IOException )
                throw ((IOException)e);
            return;
        }

        try
        {
            // The scheduler is started only after the server is up. A failure there is logged but
            // does not stop the listener.
            Scheduler.getInstance();
        }
        catch( Throwable t )
        {
            BaseUtils.warning("Loading scheduler interface failed.");
            BaseUtils.warning2( t );
        }

        BaseUtils.status("Waiting for client requests on port "+this.port+".");
    }

    /**
     * Run the servlet for command line invocation.
     *
     * @param args
     *            legal options
     */
    public static void main(final String[] args)
    {
        try
        {
            new Listener(false, args);
        }
        catch (final Throwable ex)
        {
           BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * Returns the URL the listener is listen on.
     *
     * @return the url.
     */
    public String getUrlString()
    {
        // The port field is used, so after port finding this reports the port actually found.
        return "http://LocalHost:" + port;
    }

    /**
     * Returns the port the listener is listen on.
     *
     * @return the port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Checks whether the base properties make sense.
     *
     * @throws ReportException thow exception if the proeprties are not logical correct.
     * @see #checkProperties(Engine,Properties)
     */
    public void checkProperties( Properties properties ) throws ReportException
    {
    }

    /**
     * Checks whether the base properties make sense. Delegates to {@link #checkProperties(Properties)}.
     *
     * @throws ReportException thow exception if the proeprties are not logical correct.
     */
    public void checkProperties( Properties properties, Object server ) throws ReportException
    {
        // This delegates so that a subclass need only override the shorter form.
        checkProperties( properties );
    }

    /**
     * Checks whether the engine properties make sense.
     *
     * @throws ReportException thow exception if the proeprties are not logical correct.
     */
    public void checkProperties( Engine engine, Properties properties ) throws ReportException
    {
    }

    /**
     * Checks whether the engine properties make sense.
     *
     * @throws ReportException thow exception if the proeprties are not logical correct.
     */
    public void checkProperties( Engine engine, Properties properties, Object server )
       throws ReportException
   {
       checkProperties( engine, properties );
    }

    /**
     * Checks whether the html page properties make sense.
     *
     * @throws ReportException thow exception if the proeprties are not logical correct.
     */
    public void checkHtmlPageProperties( Properties properties ) throws ReportException
    {
    }

    /**
     * Try to stop this listener without system.exit.
     */
    public void stop() throws IOException
    {
        if (server != null)
        {
            BaseUtils.warning("Listener.stop");
            try
            {
                server.stop();
            }
            catch( Exception e )
            {
                BaseUtils.warning("Stopping listener failed.");
                BaseUtils.warning2(e);
            }
            // The server is cleared even if stop fails, so a second stop does not try it again.
            server = null;
        }

        // This shutdown always runs, even when no server was started.
        ServerEnvironment.shutdown();
    }
}
