package com.inet.pdfc.config;

import com.inet.pdfc.i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
* A {@link DefaultConfiguration} that loads its properties from an XML file, by default "config.xml".
*/
public class XMLConfiguration extends DefaultConfiguration {


    /**
     * The log manager instance.
     */
    private static final Logger LOG = Logger.getLogger( "XMLConfig" );
    /**
     * Creates a {@link XMLConfiguration} object with the properties of the given XML file.
     *
     * @param configFile the XML properties file, or null to use "config.xml".
     * @throws IllegalArgumentException thrown if the properties file is not found or cannot be read.
     * @throws InvalidPropertiesFormatException When there is no valid XML key file available.
     */
    public XMLConfiguration( File configFile ) throws IllegalArgumentException, InvalidPropertiesFormatException {
        super();
        // An explicitly given file must exist, whereas a missing default "config.xml" is not an
        // error.
        if( configFile != null ) {
            if( !configFile.exists() ) {
                throw new IllegalArgumentException( Messages.getMsg( "Config.fileDoesNotExist", configFile.getName() ) );
            }
        } else {
            configFile = new File( "config.xml" );
        }

        if( !configFile.exists() ){
            LOG.info( Messages.getMsg( "Config.workingWithDefault" ) );
            // Without a file, the configuration keeps only the enum defaults.
            return;
        }
        FileInputStream fis = null;
        try {
            // open the file as stream
            fis = new FileInputStream( configFile );
            // load the properties
            getProperties().loadFromXML( fis );

            // adjust log level
            Object logLevelProp = getProperties().get( PDFCProperty.LOG_LEVEL.toString() );
            if( logLevelProp != null ) {
                Level level = Level.toLevel( (String)logLevelProp );
                LOG.setLevel( level );
            }
            LOG.info( Messages.getMsg( "Config.loadingProperties", configFile.getName() ) );

            // Unknown keys are only logged; they stay in the properties and can still be read by
            // name.
            checkKeys( configFile.getName() );

        } catch( FileNotFoundException e ) {
            // The file may vanish between the exists check and opening it; that case is treated
            // like a missing default file.
            return;
        } catch( InvalidPropertiesFormatException e ) {
            throw e;
        } catch( IOException e ) {
            throw new IllegalArgumentException( Messages.getMsg( "Config.fileNotReadable", configFile.getName(), e.getMessage() ) );
        } finally {
            if( fis != null ) {
                try {
                    fis.close();
                } catch( IOException e ) {
                    //ignore
                }
            }
        }
    }

    /**
     * Logs every key in the loaded file that is not the name of a PDFCProperty constant, for
     * example a misspelled setting.
     */
    private void checkKeys( String configFileName ){
        Set<Object> keys = getProperties().keySet();
        for( Object key : keys ) {
            boolean found = false;
            try {
                PDFCProperty.valueOf( key.toString() );
                found = true;
            } catch( IllegalArgumentException enumE ) {
                // not a known property
            }
            
            if( !found ) {
                LOG.error( Messages.getMsg( "Config.undefinedKey", key, configFileName ) );
            }
        }
    }
}
