package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseCore;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.Report;
import com.inet.report.ReportConfig;
import com.inet.report.config.Configuration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * CoreFileDumper writes engines and properties into core files. The file name prefix
 * can be configured with the key "coreFile".
 *
 */
public class CoreFileDumper {
    /**
     * File name prefix, relative by default, so dumps land in the working directory.
     */
    private static String coreFile = "CCcore";

    private CoreFileDumper() {

    }
    
    public static void configure(Configuration config) {
        // The current prefix is passed as the default, so it is kept when the key is absent.
        coreFile = config.get("coreFile", coreFile);
    }

    /**
     * Returns the core name.
     * @return the core name.
     */
    public static String getCoreFile() {
        return coreFile;
    }

    /**
     * Writes an {@link Engine} object into a XML file.
     * 
     * @param engine the Engine object.
     * @param version a suffix for the file name.
     */
    public static void writeEngine( Engine engine, String version ) {
        // A null suffix becomes empty so the file name never contains "null".
        if( version == null ) {
            version = "";
        }
        FileOutputStream stream = null;
        try {
            String key = DatabaseCore.getCoreFileKey(ReportConfig.getEngineState( engine ), true);
            // Example: prefix CCcore, key abc and version 2 give CCcore.abc2.xml.rpt.
            String filename = getCoreFile() + "." + key + version + ".xml.rpt";
            BaseUtils.logInfo( (Object) ( "write engine called: " + filename + " file: " + filename ) );
            stream = new FileOutputStream( filename );
            RDC.saveEngine( stream, engine );
            // Closed here and again in finally; a second close of a FileOutputStream has no
            // effect.
            stream.close();
        } catch( Throwable e ) {
            // Every Throwable is caught, so a failing dump never reaches the caller; it is only
            // logged.
            BaseUtils.logInfo( (Object) "Could not capture engine:" );
            BaseUtils.printStackTrace( e );
        } finally {
            if( stream != null ) {
                try {
                    stream.close();
                } catch( IOException ex ) {
                    BaseUtils.printStackTrace( ex );
                }
            }
        }
    }

    /**
     * Writes an {@link Engine} Object into a XML file.
     * 
     * @param engine the Engine object.
     */
    public static void writeEngine( Engine engine ) {
        writeEngine( engine, "" );
    }

    /**
     * Writes a list of {@link Properties} into a properties file.
     * 
     * @param prop the properties.
     * @param report the report object to get the core file key.
     */
    public static void writeProperties( Properties prop, Report report ) {
        FileOutputStream stream = null;
        try {
            String key = DatabaseCore.getCoreFileKey(report, true );
            String filename = getCoreFile() + "." + key + ".properties";
            BaseUtils.logInfo( (Object) ( "write properties called: " + filename + " file: " + filename ) );
            stream = new FileOutputStream( filename );
            // Works on a copy so the caller's properties keep their non-String entries.
            prop = (Properties) prop.clone();
            Enumeration keys = prop.keys();
            // getProperty returns null for a non-String value, so every such entry is removed;
            // Properties.store would otherwise fail on it.
            while( keys.hasMoreElements() ) {
                String str = (String) keys.nextElement();
                if( !( prop.getProperty( str ) instanceof String ) ) {
                    prop.remove( str );
                }
            }
            // The file name is also written as the comment line at the top of the file.
            prop.store( new PrintStream( stream ), filename );
        } catch( Throwable e ) {
            BaseUtils.logInfo( (Object) "Could not capture properties:" );
            BaseUtils.printStackTrace( e );
        } finally {
            if( stream != null ) {
                try {
                    stream.close();
                } catch( IOException ex ) {
                    BaseUtils.printStackTrace( ex );
                }
            }
        }
    }
}
