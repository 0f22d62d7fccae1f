package com.inet.report.util;

import com.inet.classloader.I18nMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.RendererUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.Utils;
import com.inet.report.cache.EngineFactory;
import com.inet.report.prompt.Prompt;

import java.util.Properties;

public class EngineUtils {

	/** The localized texts of the chart engine (operation names, chart types), the same bundle the renderer reads for charts. */
	public static final I18nMessages CHART_MSG = new I18nMessages( "com.inet.report.chart.LanguageResources", EngineUtils.class );

	public static Engine createEngine( Properties properties, PropertiesChecker propertiesChecker, EngineFactory cache, Object param ) throws ReportException
	{
		// The engine always comes from the given factory; the property check only runs afterwards
		// on the created engine.
		Engine e = cache.createEngine( properties );

		if( propertiesChecker != null ) {
			try {
				// A ReportException from the check is logged and rethrown; any other failure is
				// logged and stops the engine creation too.
				propertiesChecker.checkProperties( e, properties, param );
			} catch( ReportException re ) {
				BaseUtils.printStackTrace( re );
            	throw re;
			} catch( Throwable t ) {
				if( BaseUtils.isWarning() ) {
					BaseUtils.warning( "Could not check properties:" );
				}
				BaseUtils.printStackTrace( t );
				throw ReportExceptionFactory.createReportExceptionWithCause( t );
			}
		}

    	// a refresh command drops the cached report data
    	if( "rfsh".equals( properties.getProperty( "cmd" ) ) ) {
    		// This drops the cache key of the renderer's data provider, so the next run does not
    		// reuse cached data.
    		Utils.getRenderer( e ).getDataProvider().deleteCacheReportKey();
    	}
    	return e;
	}

    /**
     * Checks the prompts of the engine's renderer against the user properties of the engine.
     *
     * @param engine engine
     * @param checkDefaults passed on to the prompt check
     */
	public static void checkPrompts( Engine engine, boolean checkDefaults ) throws ReportException, PromptRequestWarning
	{
		Properties props = engine.getUserProperties();

		RendererUtils.checkPrompts( Utils.getRenderer( engine ), props ,checkDefaults);
	}

    /**
     * Creates the report generator for the properties: an {@link EngineBundle} of all reports in the property
     * "reports" (separated by ';') if there is no property "report", else one engine.
     *
     * @param props the properties of the request
     * @param checker the checker of the properties or null
     * @param factory the factory for a single engine
     * @param req the origin of the request, passed to the checker
     * @return the generator
     * @throws ReportException if a report can't be loaded or the checker refuses the properties
     */
    public static ReportGenerator createReportGenerator( Properties props, PropertiesChecker checker, EngineFactory factory, Object req ) throws ReportException
    {
        String reports = props.getProperty( "reports" );
        if( props.getProperty( "report" ) != null || reports == null ) {
            return createEngine( props, checker, factory, req );
        }
        EngineBundle bundle = new EngineBundle( props.getProperty( "export_fmt" ) );
        for( String file : reports.split( ";" ) ) {
            Engine engine = bundle.addReportFile( file );
            Properties subprops = (Properties)props.clone();
            subprops.put( "report", file );
            engine.setUserProperties( subprops );
            if( checker != null ) {
                checker.checkProperties( engine, subprops, req );
            }
        }
        return bundle;
    }

    /**
     * Creates the prompts of a generator in a serializable form; for a bundle the prompts of its first report.
     *
     * @param generator an engine or an engine bundle
     * @return the prompts
     * @throws ReportException if the bundle has no report
     */
    public static Prompt[] createSerializablePrompts( ReportGenerator generator ) throws ReportException
    {
        Engine engine = generator instanceof EngineBundle ? ((EngineBundle)generator).getEngine0() : (Engine)generator;
        return Utils.createSerializablePrompts( engine );
    }

}
