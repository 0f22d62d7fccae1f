/*
 * Drives the spreadsheet export by forwarding each renderer lifecycle call to two helpers built in
 * setOutput. The XmlWriter owns the ZIP package and its parts. The LayoutWriter, which is handed
 * out as the DocLayout, writes the sheet content through that XmlWriter. Settings from
 * setUserProperties, setMetaData, setPageLayout and setColumnWidths are stored on the XmlWriter,
 * and parts such as meta, styles and the thumbnail are only written when endDocument runs.
 * setOutput has to come first, because every other method uses the objects it creates.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.opendocument.DocumentPageStream;

import java.util.Map;
import java.util.Properties;

/**
 * Document renderer that writes ODS spreadsheets.
 */
public class OdsDocumentWriter extends AbstractDocumentRenderer {

    /**
     * The OO content writer.
     */
    private LayoutWriter        layoutWriter;

    /**
     * Writer for the output stream.
     */
    private DocumentPageStream  odOutput;

    /**
     * The ODS file writer.
     */
    private XmlWriter            odsWriter;

    private OdsCapabilities        capabilities;

    /**
     *  ConfigValue for the cell distribution.
     */
    private static final ConfigValue<String> cellDistributionConfig = new ConfigValue<>( ConfigKey.XLS_CELLDISTRIBUTION );

    /**
     *  ConfigValue for the cell truncation.
     */
    private static final ConfigValue<Boolean> cellTruncateConfig = new ConfigValue<>( ConfigKey.XLS_CELLTRUNCATE );

    @Override
    public void setOutput( DocumentOutput output ) throws ReportException {
        super.setOutput( output );

        // The objects are built in dependency order: the page stream wraps the output, the
        // XmlWriter opens its ZIP on that stream, and the layout writer and the capabilities share
        // that one XmlWriter.
        odOutput = new DocumentPageStream( output );
        odsWriter = createXmlWriter( odOutput );
        layoutWriter = createLayoutWriter( odsWriter );
        capabilities = new OdsCapabilities( odsWriter );
    }

    /**
     * Creates an {@linkplain XmlWriter} instance.
     * 
     * @param out document output stream
     * @return content stream writer
     * @throws ReportException if the stream cannot be initialized
     */
    protected XmlWriter createXmlWriter( DocumentPageStream out ) throws ReportException {
        return new XmlWriter( out);
    }

    /**
     * Creates a {@linkplain LayoutWriter} instance.
     * 
     * @param xwriter the XML stream writer
     * @return layout writer
     * @throws ReportException if the layout writer cannot be initialized
     */
    protected LayoutWriter createLayoutWriter( XmlWriter xwriter ) throws ReportException {
        return new LayoutWriter( xwriter );
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        // This call writes the mimetype and settings entries and redirects XML to a temporary body
        // file, so it must run before the layout writer emits any sheet content.
        odsWriter.startDocument();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OdsDocumentWriter.startDocument" );
        }

        layoutWriter.startDocument();
    }

    @Override
    public void endDocument() throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OdsDocumentWriter.endDocument" );
        }

        // The layout writer finishes first. The XmlWriter then closes the body, appends the style,
        // content, meta, thumbnail and manifest parts, and closes the ZIP, after which nothing
        // more can be written.
        layoutWriter.endDocument();

        odsWriter.endDocument();

        super.endDocument();
    }

    @Override
    public void setUserProperties( Properties properties ) {
        super.setUserProperties( properties );

        // A null map becomes an empty one, so every setting below takes its default: group level
        // 0, no sheet per first group, and the configured truncation and distribution.
        if( properties == null ) {
            properties = new Properties();
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OdsDocument.setUserProperties" );
            for( Map.Entry<Object, Object> entry : properties.entrySet() ) {
                BaseUtils.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric value, so "2" gives 2
        // but "two" aborts the call.
        int groupLevel = Integer.parseInt( properties.getProperty( "grouplevel", "0" ) );
        odsWriter.setGroupLevel( groupLevel );

        // An explicit celltruncate property wins over the configured default, and any value other
        // than "true" (case ignored) means false.
        String str = (String)properties.getProperty( "celltruncate" );
        if( str != null ) {
            odsWriter.setCellTruncate( Boolean.parseBoolean( str ) );
        } else {
            odsWriter.setCellTruncate( cellTruncateConfig.get() );
        }

        boolean firstGroupAsSheets = Boolean.parseBoolean( properties.getProperty( "firstgroupassheets", "false" ) );
        odsWriter.setFirstGroupAsSheets( firstGroupAsSheets );

        // valueOf needs an exact CellDistribution constant name, taken from the property or else
        // from the configuration, and an unknown name throws IllegalArgumentException.
        odsWriter.setCellDistribution( CellDistribution.valueOf( properties.getProperty( "celldistribution", cellDistributionConfig.get() ) ) );
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape,
                               int topMargin, int leftMargin, int bottomMargin, int rightMargin ) throws ReportException {
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        odsWriter.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
    }

    @Override
    public void setColumnWidths( int[] widths ) {
        odsWriter.setColumnWidths( widths );
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OdsDocumentWriter.startPage" );
        }

        layoutWriter.startPage();
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OdsDocumentWriter.endPage" );
        }
    }

    @Override
    public DocLayout getLayout() {
        return layoutWriter;
    }

    @Override
    public DocCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void setMetaData( DocumentMetaData metaData ) {
        super.setMetaData( metaData );

        // metaData must not be null. The thumbnail is only held here until endDocument stores it,
        // and setLocale also interns a page style built from that locale.
        odsWriter.setThumbnailData( metaData.getThumbnailData() );
        odsWriter.setLocale( metaData.getLocale() );
        odsWriter.setCurrency( metaData.getCurrency() );
        odsWriter.setAuthor( metaData.getAuthor() );
        odsWriter.setKeywords( metaData.getKeywords() );
        odsWriter.setComments( metaData.getComments() );
        String title = metaData.getTitle();
        // A missing or empty title is replaced by Table1, so the writer never receives a null or
        // blank title.
        if( title == null || title.isEmpty() ) {
            title = "Table1";
        }
        odsWriter.setTitle( title );
        odsWriter.setSubject( metaData.getSubject() );
        odsWriter.setCreationDate( metaData.getCreationDate() );
        odsWriter.setDocumentDate( metaData.getModificationDate() );

    }

    @Override
    public void clean() {
        // odsWriter is still null when setOutput was never called.
        if( odsWriter != null ) {
            odsWriter.clean();
        }
    }
}
