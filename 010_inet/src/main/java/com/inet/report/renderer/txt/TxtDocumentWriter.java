/*
 * Renders report pages as plain text into a PagesList. The calls must come in order:
 * setUserProperties resolves newline and encoding, setPageLayout stores page size and margins, and
 * setOutput records the target list. Only then can startDocument build the PageWriter and
 * initialise it from those values. startPage and endPage call the superclass first and then
 * PageWriter, which fills character rows and flushes them through the shared pageStream into
 * pages. The package-level getters give PageWriter, CellBorders and BorderRenderer the geometry,
 * stream, encoding and PageWriter they read.
 */
package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Create an TXT output.<br>
 * The output is normal Text.
 */
public class TxtDocumentWriter extends AbstractDocumentRenderer
{

    /**
     * One buffer is reused for every page. PageWriter resets it before writing each page, then
     * copies its bytes into pages.
     */
    private transient MemoryStream pageStream = new MemoryStream();

    private Properties props;

    private PageWriter pageWriter;

    @Nonnull
    private final TextPageRenderer layout = new TextPageRenderer( this );

    /**
     * PageWriter gets its monospaced font from this object.
     */
    private FontMetricsProvider capabilities = new TxtCapabilities();

    private transient CharEncoding encoding;

    private transient String newline;

    private int pageWidth;

    private int pageHeight;

    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    private boolean landscape;

    /**
     * A PagesList which is used for storing rendered page data.
     */
    private PagesList pages;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public LayoutSink getLayout()
    {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public FontMetricsProvider getCapabilities()
    {
        return capabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        super.setUserProperties( props );
        // A null argument is replaced by empty Properties so every lookup below falls back to its
        // default. The superclass still receives the original null.
        if( props == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "TXT export: user properties not defined" );
            }
            props = new Properties();
        }
        this.props = props;
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "TXTDocumentWriter.setUserProperties" );
            for( Iterator<Map.Entry<Object, Object>> iterator = props.entrySet().iterator(); iterator.hasNext(); )
            {
                java.util.Map.Entry<Object, Object> e = iterator.next();
                BaseUtils.debug( e.getKey() + "=" + e.getValue() );
            }
        }
        // The newline comes from the "newline" property, else from line.separator, else "\n".
        newline = System.getProperty( "line.separator", "\n" );
        newline = props.getProperty( "newline", newline );

        // The code page comes from the "encoding" property, defaulting to file.encoding. If that
        // name is not supported, file.encoding is tried as well.
        String cpName = props.getProperty( "encoding", System.getProperty( "file.encoding" ) );
        try
        {
            encoding = new CharEncoding( cpName );
        }
        catch( UnsupportedEncodingException ex )
        {
            try
            {
                encoding = new CharEncoding( System.getProperty( "file.encoding" ) );
            }
            catch( UnsupportedEncodingException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        // The resolved code page is written back, so props names the encoding actually in use.
        props.setProperty( "encoding", encoding.getCodepage() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
            int bottomMargin, int rightMargin )
    {
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // Local copies are kept because PageWriter.init reads width, height and margins to size
        // its rows and columns.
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "TXTDocumentWriter.startDocument" );
        }
        // PageWriter is created here, so it is null before startDocument. Its init reads props,
        // encoding, newline and the page layout, so those setters must already have run.
        pageWriter = new PageWriter( this, pages );
        pageWriter.init( props, encoding, newline );
        layout.initPage();
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "TXTDocumentWriter.endDocument" );
        }
        // Rows are released only when the layout reports normal mode.
        pageWriter.clearRows();
        super.endDocument();
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // After the superclass runs, PageWriter refills every row with spaces and increments its
        // page number.
        pageWriter.startPage();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        // PageWriter writes the rows, with the page-break bytes in front from page 2 on, and adds
        // the page bytes to pages.
        pageWriter.endPage();
    }

    /**
     * @return Returns the pageWidth.
     */
    int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * @return Returns the pageHeight.
     */
    int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * sets the pageHeight
     */
    void setPageHeight( int pageHeight )
    {
        // Called by PageWriter.init when the printable height holds no full line; the height then
        // shrinks to just the top plus bottom margins.
        this.pageHeight = pageHeight;
    }

    /**
     * @return Returns the leftMargin.
     */
    int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @return Returns the topMargin.
     */
    int getTopMargin()
    {
        return topMargin;
    }

    /**
     * @return Returns the rightMargin.
     */
    int getRightMargin()
    {
        return rightMargin;
    }

    /**
     * @return Returns the bottom margin.
     */
    int getBottomMargin()
    {
        return bottomMargin;
    }

    /**
     * @return the page stream to use
     */
    MemoryStream getPageStream()
    {
        return pageStream;
    }

    /**
     * @return the encoding or <code>null</code> if not set jet
     */
    @Nullable
    CharEncoding getEncoding()
    {
        // Stays null until setUserProperties has resolved a code page.
        return encoding;
    }

    /**
     * @return the pageWriter
     */
    PageWriter getPageWriter()
    {
        return pageWriter;
    }
}
