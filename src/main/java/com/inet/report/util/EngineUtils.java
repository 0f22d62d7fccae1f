package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.RendererUtils;
import com.inet.report.ReportException;
import com.inet.report.Utils;
import com.inet.report.cache.EngineFactory;

import java.util.Properties;

public class EngineUtils {

	public static Engine createEngine( Properties properties, PropertiesChecker propertiesChecker, EngineFactory cache, Object param ) throws ReportException
	{
		// The engine always comes from the given factory; the property check only runs afterwards
		// on the created engine.
		Engine e = cache.createEngine( properties );

		if( propertiesChecker != null ) {
			try {
				// A ReportException from the check is logged and rethrown; any other failure is
				// only logged and the engine is still returned.
				propertiesChecker.checkProperties( e, properties, param );
			} catch( ReportException re ) {
				BaseUtils.printStackTrace( re );
            	throw re;
			} catch( Throwable t ) {
				if( BaseUtils.isWarning() ) {
					BaseUtils.warning( "Could not check properties:" );
				}
				BaseUtils.printStackTrace( t );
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

}
