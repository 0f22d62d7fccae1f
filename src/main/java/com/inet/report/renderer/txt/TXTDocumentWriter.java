/*
 * Adapts the generic document writer to plain-text output. It gathers the user properties (line
 * separator and character encoding), the page geometry and the output page list, then in
 * startDocument builds a TXTDocument from them and passes page and document start and end on to
 * it. setUserProperties and setOutput must run before startDocument, because the newline string,
 * the encoding, the properties and the page list are read only there. Other classes of the package
 * read the page size, the margins, the encoding, the per-page stream and the current TXTDocument
 * through the package-private getters.
 */
package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Create a Document as TXT File.<br>
 * Format a text for monospaced printing.
 */
public class TXTDocumentWriter extends AbstractDocumentWriter
{

    private transient MemoryStream outPage = new MemoryStream();//Stream für eine Seite
    private Properties props;

    private TXTDocument txtDocument;

    /**
     * Created once per writer with a back reference to it. It is linked to the TXTDocument only in
     * startDocument, because no document exists at construction time.
     */
    @Nonnull
    private final TXTStyledLayout layout;

    /**
     * Create a new instance of the TXTDocumentWriter
     */
    public TXTDocumentWriter()
    {
        this.layout = new TXTStyledLayout( this );
    }

    /**
     * {@inheritDoc}
     *
     * @return The layout where all elements will placed
     */
    @Override
    @Nonnull
    public Layout getLayout()
    {
        return layout;
    }

    private WriterCapabilities writerCapabilities = new TXTDocumentWriterCapabilities();

    /**
     * @return Die Capabilities des Dokumentschreibers
     */
    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        return writerCapabilities;
    }

    private transient CharEncoding encoding;
    private transient String newlineStr;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        // The parent receives the argument unchanged, even when it is null and a fresh Properties
        // object is used below.
        super.setUserProperties( props );
        if( props == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "TXT export: user properties not defined" );
            }
            props = new Properties();
        }
        // Kept for startDocument. When the caller passed a non-null object, the setProperty call
        // at the end writes into that same object.
        this.props = props;
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "TXTDocumentWriter.setUserProperties" );
            for( Map.Entry<Object, Object> entry : props.entrySet() )
            {
                BaseUtils.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }
        newlineStr = System.getProperty( "line.separator", "\n" );
        // A "newline" user property overrides the platform line separator. The "\n" default
        // applies only when the system property is absent.
        newlineStr = props.getProperty( "newline", newlineStr );
        // Encoding Falls im Property definiert -> nehmen
        // Ansonsten aus System Standard encoding
        String charEncoding= props.getProperty( "encoding", System.getProperty( "file.encoding" ) );
        try
        {
            encoding = new CharEncoding( charEncoding );
        }
        catch( UnsupportedEncodingException ex )
        {
            // An unknown or unsupported encoding name falls back to the platform default encoding.
            // If that also fails, the stack trace is printed and encoding keeps its earlier value.
            try
            {
            encoding = new CharEncoding( System.getProperty( "file.encoding" ) );
            }
            catch( UnsupportedEncodingException ex1 )
            {
                BaseUtils.printStackTrace( ex1 );
            }
        }
        // Writes the resolved code page back as "encoding", so the properties later handed to
        // initDocument name the encoding actually used, for example after a fallback.
        props.setProperty("encoding", encoding.getCodepage() );
    }

    private int pageWidth;
    private int pageHeight;
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;
    private boolean landscape;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
    {
        // The values are copied into fields so the package-private getters can serve them.
        // pageHeight can later be replaced through setPageHeight.
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.pageWidth = width;
        this.pageHeight = height;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    private PagesList pages;

    /**
     * {@inheritDoc}
     */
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
        // A new TXTDocument is made for each document from the page list given to setOutput. It is
        // initialized with the stored properties, encoding and newline before the layout is bound
        // to it and before the parent start runs.
        txtDocument = new TXTDocument( this, pages );
        txtDocument.initDocument( props, encoding, newlineStr );
        layout.assignTXTDocument();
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
        // The TXTDocument finishes its output before the parent endDocument runs.
        txtDocument.finishDocument();
        super.endDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        // Parent bookkeeping runs first and then the TXTDocument starts its page. endPage keeps
        // the same order.
        super.startPage();
        txtDocument.pageInit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        txtDocument.finishPageImpl();
    }

    int getPageWidth()
    {
        return pageWidth;
    }

    int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Replaces the height that getPageHeight reports, independently of setPageLayout.
     */
    void setPageHeight( int pageHeight )
    {
        this.pageHeight = pageHeight;
    }

    boolean isLandscape()
    {
        return landscape;
    }

    int getLeftMargin()
    {
        return leftMargin;
    }

    int getTopMargin()
    {
        return topMargin;
    }

    int getRightMargin()
    {
        return rightMargin;
    }

    int getBottomMargin()
    {
        return bottomMargin;
    }

    MemoryStream getOutPage()
    {
        return outPage;
    }

    /**
     * Null before setUserProperties has run, or if no encoding could be created.
     */
    @Nullable
    CharEncoding getEncoding()
    {
        return encoding;
    }

    TXTDocument getTXTDocument()
    {
        return txtDocument;
    }

}
