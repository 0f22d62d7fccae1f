package com.inet.encoder.pdf;

import com.inet.annotations.InternalApi;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.util.Calendar;

import org.apache.pdfbox.util.DateConverter;

/**
 * The PDF parser plugin. Its presence tells the comparison core that PDF documents can be read;
 * the core then registers the PDF document factory and the pattern paint factories.
 */
@InternalApi
@PluginInfo( //
    id = "parser.pdf", //
    dependencies = "", //
    group = "pdfc.supported.documents;comparisons", //
    packages = "com.inet.encoder.pdf", //
    version = "26.10.237" //
)
public class PDFParserPlugin implements ServerPlugin {

    /**
     * Convert a PDF date string (D:YYYYMMDDHHmmSSOHH'mm') to milliseconds since 1970.
     *
     * @param pdfTime the date as written in the PDF
     * @return the milliseconds as decimal string, or null if the date cannot be read
     */
    public static String convertPDFTimeToMillis( String pdfTime ) {
        if( pdfTime == null ) {
            return null;
        }
        Calendar calendar = DateConverter.toCalendar( pdfTime );
        return calendar == null ? null : Long.toString( calendar.getTimeInMillis() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager ) {
        // the comparison core registers the PDF document factory when this plugin is loaded
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }
}
