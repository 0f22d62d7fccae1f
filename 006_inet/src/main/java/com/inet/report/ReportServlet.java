package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.logging.LogManager;
import com.inet.shared.servlet.ServletUtils;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet that dispatches to the plugins. Derived classes are registered as properties checker.
 *
 * @deprecated do not use in new code
 */
@Deprecated
@PublicApi
public class ReportServlet extends PluginDispatcherServlet implements PropertiesChecker {

    /**
     * Create a new ReportServlet.
     */
    public ReportServlet() {
        // Only subclasses log the deprecation notice. A plain ReportServlet does not.
        if( getClass() != ReportServlet.class ) {
            // for all classes derived from ReportServlet
            LogManager.deprecatedMessage();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        // The servlet context is stored before the configuration is loaded and the server is set
        // up.
        ServletUtils.setServletContext( config.getServletContext() );
        if( getClass() != ReportServlet.class ) {
            // for all classes derived from ReportServlet
            ReportServerSetup.propertiesChecker = this;
            // change the property checker value back and forth so that configuration listeners are notified
            Configuration cc = ConfigurationManager.getInstance().getCurrent();
            String propertyCheckerName = cc.get( ConfigKey.PROPERTY_CHECKER.getKey() );
            // The trailing space makes the interim value differ from the stored one. Restoring the
            // original afterwards still counts as a change.
            cc.put( ConfigKey.PROPERTY_CHECKER.getKey(), propertyCheckerName + ' ' );
            cc.put( ConfigKey.PROPERTY_CHECKER.getKey(), propertyCheckerName );
        }
        com.inet.report.util.ServletUtils.loadConfigurationFromWebXml( config );
        LogManager.getConfigLogger().info( "ReportServlet init: " + config );
        ReportServerSetup.initServer();
        // The dispatcher is initialized only after the configuration and server setup are done.
        super.init( config );
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void checkProperties( Properties props, Object request ) throws ReportException {
        // The request is dropped. Subclasses that override only the one-argument form are still
        // called.
        checkProperties( props );
    }

    /**
     * @param props properties
     * @throws ReportException if report engine exception occurred
     * @deprecated override {@link #checkProperties(Engine,Properties,Object)} instead
     */
    @Deprecated
    public void checkProperties( Properties props ) throws ReportException {
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void checkProperties( Engine engine, Properties immutableProps, Object request ) throws ReportException {
        checkProperties( engine, immutableProps );
    }

    /**
     * @param engine the engine to debug
     * @param immutableProps url properties
     * @throws ReportException if report engine exception occurred
     * @deprecated override {@link #checkProperties(Engine,Properties,Object)} instead
     */
    @Deprecated
    public void checkProperties( Engine engine, Properties immutableProps ) throws ReportException {
    }

    /**
     * @param props properties which will be checked and maybe changed
     * @throws ReportException if report engine exception occurred
     */
    @Deprecated
    @Override
    public void checkHtmlPageProperties( Properties props ) throws ReportException {
    }
}
