/*
 * Writes diagnostic files to disk: an engine saved through RDC.saveEngine as an ".xml.rpt" file,
 * or a set of properties as a ".properties" file. Both file names are built the same way: the
 * static prefix from getCoreFilePrefix, then a key from DatabaseCore.getCoreFileKey, then an
 * optional suffix and the extension. The prefix defaults to "CCcore" and is replaced only when
 * setCoreFile is called, so a configured prefix applies only to writes made after that call.
 * Failures are logged and swallowed, never thrown to the caller.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.DatabaseCore;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportRenderer;
import com.inet.report.config.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class CoreFileWriter {

    private static String coreFile = "CCcore";

    private CoreFileWriter() {
        // not instantiable
    }

    public static void setCoreFile( Configuration config ) {
        // When the configuration has no "coreFile" entry, the current prefix is kept as the
        // default.
        coreFile = config.get( "coreFile", coreFile );
    }

    public static String getCoreFilePrefix() {
        StringBuilder cf = new StringBuilder( coreFile.trim() );
        // A blank prefix makes the file name just the key and extension.
        if( cf.length() == 0 ) { // when explicitly cleared
            return "";
        }
        // separate the prefix from the key unless it ends with a path separator
        if( cf.lastIndexOf( File.separator ) != cf.length() - 1 ) {
            // Example: "out/CCcore" becomes "out/CCcore.", giving "out/CCcore.<key>.xml.rpt"; with
            // '/' as the separator, "out/" stays as it is.
            cf.append( '.' );
        }
        return cf.toString();
    }

    public static void writeEngine( final Engine engine, final String suffix2 ) {
        String suffix = suffix2;
        if (suffix == null) {
            // Keeps the text "null" out of the file name.
            suffix = "";
        }
        FileOutputStream fos = null;
        try {
            // write file
            final String coreFileKey = DatabaseCore.getCoreFileKey(CrossTabColorUtil.toEngineContext(engine), true);
            final String fn = getCoreFilePrefix() + coreFileKey + suffix + ".xml.rpt";
            BaseUtils.info( "write engine called: " + fn + " file: " + fn );
            String path = new File( fn ).getParent();
            // A name without a directory part has no parent, so the engine is not written; the
            // prefix must contain a path.
            if( path == null ) {
                if (BaseUtils.isError()) {
                    BaseUtils.error("The core file prefix is invalid and contains no path info: \"" + getCoreFilePrefix() + "\".");
                }
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Could not write engine.");
                }
                return;
            }
            (new File( path )).mkdirs();
            // Any failure from mkdirs shows up here as an exception, which the catch below logs.
            fos = new FileOutputStream( fn );
            RDC.saveEngine( fos, engine );
            fos.close();
        } catch( Throwable t ) {
            BaseUtils.info( "Could not capture engine:" );
            BaseUtils.printStackTrace( t );
        } finally {
            if( fos != null ) {
                try {
                    // Closing a stream that is already closed is harmless, so this covers both the
                    // normal path and the error path.
                    fos.close();
                } catch( IOException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    /**
     * Variant of writeEngine() to capture properties
     */
    public static void writeProperties( final Properties properties, final ReportRenderer context ) {
        // Nothing is written for null or empty properties.
        if( properties == null || properties.isEmpty() ) {
            BaseUtils.info( "The core properties are empty" );
            return;
        }
        FileOutputStream fos = null;
        try {
            final String coreFileKey = DatabaseCore.getCoreFileKey( context, true );
            final String fn = getCoreFilePrefix() + coreFileKey + ".properties";
            BaseUtils.info( "write properties called: " + fn + " file: " + fn );
            String path = new File( fn ).getParent();
            if( path == null ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "The core file prefix is invalid and contains no path info: \"" + getCoreFilePrefix() + "\"." );
                }
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( "Could not write properties." );
                }
                return;
            }
            new File( path ).mkdirs();
            fos = new FileOutputStream( fn );
            // clone properties and remove all objects
            Properties p2 = (Properties)properties.clone();
            // Works on a clone, so the caller's object is unchanged, and drops entries that
            // getProperty does not return as a String.
            for( Enumeration en = p2.keys(); en.hasMoreElements(); ) {
                String key = (String)en.nextElement();
                Object value = p2.getProperty( key );
                if( !( value instanceof String ) ) {
                    p2.remove( key );
                }
            }
            // The file name is also written as the header comment of the file.
            p2.store( new PrintStream( fos ), fn );
        } catch( Throwable t ) {
            BaseUtils.info( "Could not capture properties:" );
            BaseUtils.printStackTrace( t );
        } finally {
            if( fos != null ) {
                try {
                    fos.close();
                } catch( IOException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

}
