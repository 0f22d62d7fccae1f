package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactory;

import java.util.Properties;

public class EngineUtils {

    /**
     * Creates the Engine to be used. In addition the engine is checked with the given <code>properties</code> using the
     * given <code>PropertiesChecker</code> if one was set.
     *
     * @param properties   the properties set to check the engine for.
     * @param propertiesChecker the checker for the properties, may be null.
     * @param engineFactory the factory to be used to create the engine.
     * @param backEndInfo additional information passed to the checker.
     * @return a <code>Engine</code> to be used for this system.
     * @throws ReportException if the checker reports an error
     */
    public static Engine createEngine( Properties properties, PropertiesChecker propertiesChecker,
            EngineFactory engineFactory, Object backEndInfo ) throws ReportException
    {
        // The engine is created before the check because the checker receives it and may inspect
        // it.
        Engine engine = engineFactory.createEngine( properties );
        if( propertiesChecker != null ) {
            // If a PropertyChecker exists we always check for the other properties
            try {
                // A ReportException from the checker is logged and rethrown so that creation
                // fails.
                propertiesChecker.checkProperties( engine, properties, backEndInfo );
            } catch( ReportException e ) {
                BaseUtils.printStackTrace( e );
                throw e;
            } catch( Throwable e ) { // something went wrong within the property checker.
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Could not check properties:" );
                }
                BaseUtils.printStackTrace( e );
            }
        }
        return engine;
    }
}
