package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.PromptHandler;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.cache.EngineFactory;
import com.inet.report.config.LicenseKeyInfo;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Helper methods that make the CC partly compatible to designer.
 *
 */
@InternalApi
public class EngineUtils
{

    /**
     * Helper function to create an engine.
     *
     * @param properties the report properties
     * @param checker The PropertiesChecker to use or null to ignore the properties.
     * @param factory Factory for the engine.
     * @param session The session to use for the properties checker.
     * @return The Engine
     * @throws ReportException If the ReportProperties cannot be checked
     */
    public static Engine createEngine( Properties properties, PropertiesChecker checker, EngineFactory factory,
                                       Object session )
        throws ReportException
    {
        // Properties are checked after the engine is created, because the checker needs the
        // engine.
        Engine engine = factory.createEngine( properties );
        if( checker != null )
        {
            try
            {
                //Check the properties
                checker.checkProperties( engine, properties, session );
            }
            catch( ReportException re )
            {
                BaseUtils.printStackTrace( re );
                // Rethrown after logging, so a property that fails the check still aborts
                // creation.
                throw re;
            }
            catch( Throwable t )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Could not check properties:" );
                }
                BaseUtils.printStackTrace( t );
            }
        }
        // Passing the command "rfsh" forces the engine's data to reload before the engine is
        // returned.
        if( "rfsh".equals( properties.getProperty( "cmd" ) ) )
        {
            //refresh
            ReportStartup.getEngineData( engine ).getDataManager().refresh();
        }
        return engine;
    }

    /**
     * Get the underlying engine from a Datasource.
     *
     * @param dataSource The {@link Datasource} for that the engine should be returned.
     * @return The engine.
     */
    @Nonnull
    public static Engine getEngine( @Nonnull Datasource dataSource )
    {
        return ColumnQueryFactory.getEngine( dataSource );
    }

    /**
     * Checks whether we should ask for a prompt and if this should happen it asks the {@link PromptHandler}.
     * <p>
     * <ul>
     * <li>If there is no missing prompt then nothing is done</li>
     * <li>If there is a missing prompt it will ask the {@link PromptHandler}</li>
     * <li>If there is still a missing prompt after the {@link PromptHandler}s response then an exception is
     * thrown</li>
     * </ul>
     *
     * @param engine The opened engine.
     * @param autoPrompt if this is true then all static prompts are being evaluated.
     * @exception ReportException if the backend still detects missing prompt(s) after this method returns
     * @throws PromptRequestWarning if prompt values are requested
     */
    public static void checkPrompts( Engine engine, boolean autoPrompt )
        throws ReportException, PromptRequestWarning
    {
        Properties properties = engine.getUserProperties();
        // Prompt values come from the engine's own user properties, not from a separate parameter.
        PromptHandler.checkPrompts( ReportStartup.getEngineData( engine ), properties, autoPrompt );
    }

    /**
     * Indicates whether or not the Report Engine SDK is being run within the Report Design Component.
     *
     * @return true if the Report Engine SDK is running within the Report Design Component otherwise false
     */
    public static boolean isDesigner()
    {
        return AbstractStructureProvider.isDesigner();
    }

    /**
     * Get the name of the corresponding clear reports version of this engine.
     * @param info the license
     * @return engine name
     */
    public static String getClearReportsName( LicenseKeyInfo info )
    {
        // If LicenseKeyInfo has been renamed or replaced, the runtime class name no longer
        // matches, and the free edition name is reported.
        if( !LicenseKeyInfo.class.getName().equals( "com.inet.report.config.LicenseKeyInfo" ) )
        {
            return "i-net Clear Reports Free Edition";
        }
        if( info.isPlus() )
        {
            return "i-net Clear Reports Plus";
        }
        return "i-net Clear Reports";
    }
}
