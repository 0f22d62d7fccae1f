package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.logging.LogManager;
import com.inet.config.ConfigKey;
import com.inet.shared.servlet.ServletUtils;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The servlet class used in web applications. Sets up the parameters used by the Report Engine.
 * <p>
 * ReportServlet is usually configured in the web.xml file.
 * <p>
 * Standard "init-param" from web.xml are provided as properties to the Report Engine.
 *
 * @deprecated do not use this servlet for new implementations
 */
@Deprecated
@PublicApi
public class ReportServlet extends PluginDispatcherServlet implements PropertiesChecker {

    @Override
    public void init( ServletConfig config ) throws ServletException {
        ServletUtils.setServletContext(config.getServletContext());

        // if the ReportServlet is subclassed, set the the PropertiesChecker to this class
        if (this.getClass() != ReportServlet.class) {
            // Only a subclass becomes the global properties checker; a plain ReportServlet leaves
            // the current one in place.
            ReportStartup.propertiesChecker = this;

            // change the configured value and set it back so that the configuration registers a change of this key
            Configuration current = ConfigurationManager.getInstance().getCurrent();
            String pChecker = current.get(ConfigKey.PROPERTY_CHECKER.getKey());
            // Writes a different value and then the original back, so the configuration sees a
            // change of this key even though the final value is the same.
            current.put(ConfigKey.PROPERTY_CHECKER.getKey(), pChecker + ' ');
            current.put(ConfigKey.PROPERTY_CHECKER.getKey(), pChecker);
        }
        // The web.xml settings must be loaded before reinitialize so startup reads them;
        // super.init runs last, on the prepared state.
        com.inet.report.util.ServletUtils.loadConfigurationFromWebXml( config );
        LogManager.getConfigLogger().info( "ReportServlet init: " + config );

        ReportStartup.reinitialize();
        super.init( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void checkProperties( Properties props, Object request ) throws ReportException {
        // The request is dropped; subclasses override the overload without the request.
        checkProperties( props );
    }

    /**
     * Checks the properties of a request. Does nothing by default.
     *
     * @param props the properties to check
     * @throws ReportException if the properties are not allowed
     */
    @Deprecated
    public void checkProperties( Properties props ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void checkProperties( Engine engine, Properties parameter, Object request ) throws ReportException {
        // The request is dropped; subclasses override the overload without the request.
        checkProperties( engine, parameter );
    }

    /**
     * Checks the properties of an engine. Does nothing by default.
     *
     * @param engine the engine
     * @param parameter the properties to check
     * @throws ReportException if the properties are not allowed
     */
    @Deprecated
    public void checkProperties( Engine engine, Properties parameter ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void checkHtmlPageProperties( Properties props ) throws ReportException {
        // do nothing
    }
}
