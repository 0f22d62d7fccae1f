/*
 * Drives XLSX output for the report engine. It collects user properties, page layout, metadata and
 * the output page list, then on startDocument builds a SheetXmlWriter from them and passes the
 * writer its settings. Each startPage moves the writer to a new page, begins a sheet and its data,
 * shortens and suffixes the sheet name, and installs a fresh SheetGrid. setOutput and setMetaData
 * must run before startDocument, because the writer is created from the values they store. Page
 * and end-of-document calls need startDocument to have run first.
 */
package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.config.ConfigKey;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.od.PagesListOutputStream;
import com.inet.shared.utils.MemoryStream;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * XLSX格式渲染
 */
@SuppressWarnings("nls")
public class XlsxDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Used only when the user properties give no "celldistribution". The value must be the exact
     * name of a CellDistribution constant, because CellDistribution.valueOf throws for any other string.
     */
    private static final ConfigValue<String> cellDistributionConfig = new ConfigValue<>( ConfigKey.XLS_CELLDISTRIBUTION );

    /**
     * Supplies cellTruncate when the user properties contain no celltruncate entry.
     */
    private static final ConfigValue<Boolean> cellTruncateConfig = new ConfigValue<>( ConfigKey.XLS_CELLTRUNCATE );

    private SheetXmlWriter writer;

    private boolean firstGroupAsSheets;

    private int groupLevel;

    private boolean cellTruncate;

    private CellDistribution cellDistribution;

    @Nonnull
    private SheetLayout layout;

    private XlsxCapabilities capabilities;

    private DocumentMetaData metaData; // store value to set it later in the writer

    private PagesList pages;

    private PagesListOutputStream odPages;

    private MemoryStream buffer = new MemoryStream();

    private int pageWidth;

    private int pageHeight;

    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    private boolean landscape;

    /**
     * Creates a Excel-XLSX writer. The user property 'celldistribution' must be a name of a cell layout or null. The
     * property 'celltruncate' will be true or false or null (configuration default).
     */
    public XlsxDocumentWriter()
    {
        // The layout receives this writer. The capabilities object is fixed for the instance, and
        // both getters return these objects unchanged.
        layout = new SheetLayout( this );
        capabilities = new XlsxCapabilities();
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        return layout;
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void setMetaData( DocumentMetaData metaData )
    {
        super.setMetaData( metaData );

        this.metaData = metaData; // set to the underlying writer later
    }

    @Override
    public void setUserProperties( Properties props )
    {
        super.setUserProperties( props );

        // With null properties every option keeps its field default: group level 0, truncation and
        // first-group-as-sheets false, and cell distribution null.
        if( props == null )
        {
            return;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XlsxDocumentWriter.setUserProperties" );
            for( Map.Entry<Object, Object> entry : props.entrySet() )
            {
                BaseUtils.debug( entry.getKey() + " = " + entry.getValue() );
            }
        }

        // A non-numeric grouplevel makes Integer.parseInt throw NumberFormatException.
        groupLevel = Integer.parseInt( props.getProperty( "grouplevel", "0" ) );

        String s = props.getProperty( "celltruncate" );
        if( s != null )
        {
            // Boolean.parseBoolean treats anything but a case-insensitive "true" as false. An
            // unrecognised value therefore turns truncation off instead of falling back to the
            // configuration.
            cellTruncate = Boolean.parseBoolean( s );
        }
        else
        {
            cellTruncate = cellTruncateConfig.get();
        }

        s = props.getProperty( "firstgroupassheets", "false" );
        // A missing or unrecognised value gives false.
        firstGroupAsSheets = Boolean.parseBoolean( s );

        if( props.getProperty( "celldistribution" ) != null )
        {
            // Case sensitive: the value must match a CellDistribution constant name, or
            // IllegalArgumentException is thrown.
            cellDistribution = CellDistribution.valueOf( props.getProperty( "celldistribution" ) );
        }
        else
        {
            cellDistribution = CellDistribution.valueOf( cellDistributionConfig.get() );
        }
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
            int rightMargin )
    {
        // The values are also kept in fields for the getters below.
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );

        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void setOutput( PagesList pages ) throws ReportException
    {
        super.setOutput( pages );

        this.pages = pages;

        // The page list is wrapped in an output stream. startDocument passes this stream to the
        // SheetXmlWriter, so setOutput must come first.
        odPages = new PagesListOutputStream( pages );
    }

    @Override
    public void startDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XlsxDocumentWriter.startDocument" );
        }
        // The writer is configured before initDocument, and the sheet layout is initialised only
        // after the writer exists.
        writer = new SheetXmlWriter( this, odPages, metaData );
        writer.setFirstGroupAsSheets( firstGroupAsSheets ); // first level group elements as worksheets
        writer.setMaxGroupLevel( groupLevel );
        writer.setCellTruncate( cellTruncate );
        writer.setCellDistribution( cellDistribution );
        writer.initDocument();
        layout.initSheet();
        super.startDocument();
    }

    @Override
    public void endDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XlsxDocumentWriter.endDocument" );
        }
        // Needs startDocument to have run, since the writer is only created there.
        writer.finishDocument();
        super.endDocument();
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XlsxDocumentWriter.startPage: " + (writer.getPageIndex() + 1) );
        }

        // nextPage must run first, because beginSheet and beginSheetData both read getPageIndex
        // after it.
        writer.nextPage(); // now set new page
        writer.beginSheet( false, writer.getPageIndex() );
        writer.resetSheet();
        writer.beginSheetData( false, writer.getPageIndex() );
        if( writer.hasSheetName() == true )
        {
            // sheet names are limited in length, keep room for the suffix
            String name = writer.getSheetName().trim();
            // Example: a 30-character name is cut to its first 25 characters and becomes 29
            // characters once the " - 1" suffix is added.
            if( name.length() > 25 )
            {
                name = name.substring( 0, 25 );
            }
            writer.setSheetName( name + " - " + 1 );
        }
        // Each page gets a new SheetGrid, so grid state does not carry over between pages.
        writer.setGrid( new SheetGrid( writer ) );
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XlsxDocumentWriter.endPage" );
        }
    }

    /**
     * Returns null before startDocument.
     */
    protected SheetXmlWriter getWriter()
    {
        return writer;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public boolean isLandscape()
    {
        return landscape;
    }

    public int getLeftMargin()
    {
        return leftMargin;
    }

    public int getTopMargin()
    {
        return topMargin;
    }

    public int getRightMargin()
    {
        return rightMargin;
    }

    public int getBottomMargin()
    {
        return bottomMargin;
    }
}
