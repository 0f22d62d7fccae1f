/*
 * Profile read from an XML properties stream. Class initialization prepares the plugin manager
 * first. Loading then applies LOG_LEVEL to the core, presenter and config loggers. It migrates 3.x
 * keys through ProfileValidator and logs any validation problems. Unreadable input turns into an
 * IllegalArgumentException, and the stream is closed in every case.
 */
package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Profile with management of the predefined PDFC profile keys 
 */
@JsonData
@PublicApi
public class SourceProfile extends DefaultProfile
{

    /**
     * All possibilities of text style types
     */
    private static final String TEXTSTYLES = Arrays.asList( TextStyleType.values() ).stream().map( Enum::name ).collect( Collectors.joining( "," ) );

    /**
     * Runs once, before any profile is created: the plugin filter is set first, then plugins are
     * initialized if needed.
     */
    static
    {
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * Create an empty profile
     */
    SourceProfile()
    {
    }

    /**
     * Create a profile from a XML input stream
     *
     * @param xmlConfigFile input stream to configuration
     * @param name name to identify in error messages
     * @throws IllegalArgumentException if the profile file is not readable
     * @throws InvalidPropertiesFormatException if the profile file has not a valid format
     */
    public SourceProfile( InputStream xmlConfigFile, String name ) throws IllegalArgumentException, InvalidPropertiesFormatException
    {
        // The stream is consumed and closed by loadXML.
        loadXML( xmlConfigFile, name );
    }

    protected void loadXML( InputStream xmlConfigFile, String name ) throws InvalidPropertiesFormatException, IllegalArgumentException
    {
        try
        {
            getProperties().loadFromXML( xmlConfigFile );
            // LOG_LEVEL is read straight from the raw properties, before migration and validation.
            Object logLevel = getProperties().get( PDFCProperty.LOG_LEVEL.toString() );
            Logger configLogger = LogManager.getConfigLogger();
            if( logLevel != null )
            {
                // OFF and ALL are mapped to STATUS and DEBUG before the name is passed to
                // LogLevel.valueOf.
                if( "OFF".equals( logLevel ) )
                {
                    logLevel = "STATUS";
                }
                if( "ALL".equals( logLevel ) )
                {
                    logLevel = "DEBUG";
                }
                LogLevel level = LogLevel.valueOf( logLevel.toString() );
                // One level is applied to all three loggers.
                PDFCCore.LOGGER_CORE.setLogLevel( level.getValue() );
                PDFCCore.LOGGER_PRESENTER.setLogLevel( level.getValue() );
                configLogger.setLogLevel( level.getValue() );
            }
            ProfileValidator validator = new ProfileValidator();
            // Migration runs before validation, so converted legacy keys are already gone when
            // verifyConfig looks for unknown keys.
            validator.migrateConfiguration3to4( this );
            String profileName = getProperties().getProperty( "PROFIL_NAME" );
            if( profileName != null && !profileName.isBlank() )
            {
                // Messages name the source together with its profile name, e.g. "a.xml" and
                // "Default" give "a.xml(Default)".
                name += "(" + profileName + ")";
            }
            configLogger.info( Msg.getMsg( "Config.loadingProperties", name ) );
            // Passing false includes the filter-availability check. Problems are only logged at
            // info level; the profile is not cleaned up.
            Map<String, String> problems = validator.verifyConfig( this, false );
            if( !problems.isEmpty() )
            {
                configLogger.info( Msg.getMsg( "Config.validation.problemsHeading", name ) );
                for( String message : problems.values() )
                {
                    configLogger.info( message );
                }
            }
        }
        catch( InvalidPropertiesFormatException e )
        {
            // InvalidPropertiesFormatException extends IOException, so it must be caught first to
            // be rethrown unchanged. Other read errors become an IllegalArgumentException with a
            // localized message.
            throw e;
        }
        catch( IOException e )
        {
            throw new IllegalArgumentException( Msg.getMsg( "Config.fileNotReadable", name, e.getMessage() ) );
        }
        finally
        {
            // Runs on success and on failure. An error while closing is ignored so it cannot
            // replace the real outcome.
            if( xmlConfigFile != null )
            {
                try
                {
                    xmlConfigFile.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Logs an error for each key that no PDFCProperty defines, skipping the profile name and
     * description.
     */
    private void verifyConfig( String name )
    {
        for( Object keys : getProperties().keySet() )
        {
            if( "PROFIL_NAME".equals( keys ) || "PROFIL_DESCRIPTION".equals( keys ) )
            {
                continue;
            }
            if( PDFCProperty.valueOf( keys.toString() ) == null )
            {
                LogManager.getConfigLogger().error( Msg.getMsg( "Config.undefinedKey", keys, name ) );
            }
        }
    }
}
