package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.structure.StructTreeBuilder;
import com.inet.report.renderer.pdf.sec.Encryptor;
import com.inet.report.renderer.pdf.sec.EncryptorFactory;
import com.inet.report.renderer.pdf.sec.PdfEncryptionUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Write PDF like a publisher object model. This writer builds a PDF file by
 * generating the content for one page (an represented as page output stream)
 * and assemble the final document by combining the head, the page streams, and
 * a trailer part.
 */
public class PDFDocumentWriter extends AbstractDocumentRenderer
{
    /**
     * Name of the property to set the initial navigation view.
     */
    public static final String NAVIGATION = "navview";

    /**
     * Value of the navigation property for the bookmark view.
     */
    public static final String NAVIGATION_OUTLINES = "bookmarks";

    /**
     * Value of the navigation property for the thumbnail view.
     */
    public static final String NAVIGATION_THUMBNAILS = "pages";

    /**
     * Name for the property to set the owner password.
     */
    public static final String OWNER_PASS = "opass";

    /**
     * Name for the property to set the user password.
     */
    public static final String USER_PASS = "upass";

    /**
     * Algorithm type that should be used for encryption.
     */
    public static final String ALG_TYPE = "algtype";

    /**
     * Property to enable metadata encryption. The parameter value is a boolean
     * value and can be true or false. By default the metadata will be encrypted
     * too.
     */
    public static final String ENCRYPT_METADATA = "encryptmeta";

    /**
     * Property to export the PDF in PDF/A format.
     */
    public static final String USERPROP_PDFA = "pdfa";

    /**
     * Property to export the PDF as linearized PDF.
     */
    public static final String USERPROP_PDFFASTWEBVIEW = "fastwebview";

    /**
     * Property to enable PDF structure tree support.
     */
    public static final String PDF_STRUCTURE_TREE = "pdftags";

    
    /**
     * The document is encrypted?
     */
    private boolean encrypted = false;

    /**
     * Encryptor to encrypt and contains password keys.
     */
    private Encryptor securityHandler;

    /**
     * Document metadata: Clipboard is enabled.
     */
    private boolean clipboardEnabled;

    /**
     * Document metadata: Printing is enabled.
     */
    private boolean printingEnabled;

    /**
     * Document metadata: Creation date.
     */
    private Date creationDate;

    /**
     * Document metadata: The group tree is visible.
     */
    private boolean groupTreeVisible;

    /**
     * Stream for the current page data.
     */
    private MemoryStream pageStream = null;

    /**
     * Class to write a PDF file.
     */
    private PdfDocumentWriter writer;

    /**
     * PDF document model.
     */
    private PdfDocument docModel;

    /**
     * Layout of the PDF pages.
     */
    private PdfLayout layout;

    /**
     * Font metrics.
     */
    private PdfFontMetricsProvider capabilities;

    /**
     * Current offset for page data.
     */
    private int pageOffset;

    /**
     * Current writer for a liniearized PDF.
     */
    private LinearizedPdfWriter fastWebView;

    /**
     * User properties
     */
    private Properties props;

    /**
     * Current page content;
     */
    private com.inet.report.renderer.pdf.model.PdfPage pageContent;

    /**
     * Creates a PDF renderer based on a public document configuration.
     *
     * @param config the document configuration settings.
     */
    public PDFDocumentWriter( PdfOptions config )
    {
        // The document model comes from the writer's context, so the writer must exist before the
        // layout and the font metrics provider, which both depend on that model.
        writer = new PdfDocumentWriter( config );
        docModel = writer.getContext();
        layout = new PdfLayout( writer, docModel );
        // The metrics provider needs the layout, so it is created last.
        capabilities = new PdfFontMetricsProvider( docModel.getResources(), layout, docModel.getDocument().isReplaceMissingChar() );
    }

    @Override
    public LayoutSink getLayout()
    {
        return layout;
    }

    @Override
    public FontMetricsProvider getCapabilities()
    {
        return capabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( java.util.Properties props )
    {
        super.setUserProperties( props );
        // Kept for setMetaData, whose encryption and PDF/A settings read these properties, so the
        // properties must be set before the metadata.
        this.props = props;

        applyNavigation( props );
        // The document's own tagging setting is the default; the property only overrides it when
        // its value is exactly "true" or "false", case-sensitive.
        boolean isTagged = docModel.getDocument().isTagged();
        if( props != null )
        {
            // Unlike the tagging property, this one is compared without regard to case; a missing
            // value means no linearization.
            boolean fastWebView = "true".equalsIgnoreCase( props.getProperty( USERPROP_PDFFASTWEBVIEW, "false" ) );
            docModel.getDocument().setFastWebView( fastWebView );
            if( fastWebView )
            {
                this.fastWebView = new LinearizedPdfWriter( docModel );
            }

            String tagAttr = props.getProperty( PDF_STRUCTURE_TREE );
            if( "true".equals( tagAttr ) )
            {
                isTagged = true;
            }
            else if( "false".equals( tagAttr ) )
            {
                isTagged = false;
            }
        }

        // A structure tree builder is only installed when tagging is on; startDocument checks for
        // it to decide whether to set the root and language.
        if( isTagged )
        {
            StructTreeBuilder builder = new StructTreeBuilder( docModel );
            docModel.setStructRoot( builder );
            layout.setStructureBuilder( builder );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetaData( DocumentInfo meta )
    {
        super.setMetaData( meta );
        writer.setMetaData( meta );
        clipboardEnabled = meta.isClipboardEnabled();
        groupTreeVisible = meta.isGroupTreeVisible();
        printingEnabled = meta.isPrintingEnabled();
        // A missing print date falls back to now, because setupEncryption derives the document id
        // from this date.
        creationDate = meta.getPrintDate();
        if( creationDate == null )
        {
            creationDate = new Date();
        }
        // Must run after the permission flags and the creation date are set, since the encryption
        // reads both.
        setupEncryption();

        if( props == null )
        {
            return;
        }

        // PDF/A is refused for encrypted documents; an error is logged and the document is written
        // without PDF/A.
        if( "true".equalsIgnoreCase( props.getProperty( USERPROP_PDFA, "false" ) ) )
        {
            if( encrypted )
            {
                BaseUtils.error( "Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format" );
            }
            else
            {
                docModel.getDocument().setPdfA( true );
            }
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int w, int h, boolean orientation, int t, int l, int b, int r )
    {
        super.setPageLayout( w, h, orientation, t, l, b, r );
        // Only the width, height, top and left margins are passed on; orientation, bottom and
        // right stay with the base class.
        writer.setGeometry( w, h, t, l );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        writer.start();
        pageOffset = 0;
        StructTreeBuilder builder = docModel.getStructRoot();
        if( builder != null )
        {
            // Only tagged documents get a structure root and a language entry.
            writer.getPage().setRoot( builder.getRoot() );
            DocumentInfo metaInfo = getMetaData();
            if( metaInfo != null )
            {
                Locale locale = metaInfo.getFormatLocale();
                if( locale != null )
                {
                    // Locale.toLanguageTag gives forms like "de-DE", which is used as the document
                    // language.
                    String lang = locale.toLanguageTag();
                    writer.getPage().setLanguage( lang );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // A null stream means no page has been started yet. Later calls finish the previous page
        // here, because endPage leaves the page open so that endDocument can mark the last one.
        boolean newDoc = pageStream == null;
        if( !newDoc )
        {
            finishPage( false );
        }
        pageContent = layout.createPage();
        if( fastWebView != null )
        {
            pageStream = new MemoryStream();
            // In linearized mode the page is only registered as a section; no header is written
            // here because the layout is assembled at the end.
            fastWebView.addPageSection( pageContent );
        }
        else
        {
            pageStream = new MemoryStream();
            if( newDoc )
            {
                // The file header goes in front of the first page's bytes, so the byte offsets of
                // all later pages include it.
                writer.writeHeader( pageStream );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        // The page is not finished here; that happens at the next startPage or at endDocument,
        // which only then knows that it is the last page.
        super.endPage();
    }

    /**
     * Finish the page and store the additional output.
     *
     * @param isTail indicates if this is the last page
     * @throws ReportException It is rised if anything went wrong writing into the report target.
     */
    private void finishPage( boolean isTail ) throws ReportException
    {
        // Finish page and write page stream to report stream
        if( isTail )
        {
            // Only the last page gets this extra preparation before it is ended.
            layout.prepareFinalPage();
        }
        layout.endPage();
        if( fastWebView == null )
        {
            // Page numbers are 1-based, e.g. with 0 stored pages this is page 1. The offset is
            // where this stream will start in the final file.
            writer.writeElements( pageStream, getPages().getPageCount() + 1, pageOffset );
            byte[] content = pageStream.toByteArray();
            getPages().addPage( content );
            // Running byte offset: if the header plus page 1 take 500 bytes, page 2 is written at
            // offset 500.
            pageOffset += content.length;
            pageContent.dispose();
        }
        // Resetting the stream tells endDocument whether a page is still open.
        pageStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();
        if( pageStream != null )
        {
            finishPage( true );
        }

        int trailerOffset;
        if( fastWebView != null )
        {
            // The linearized writer builds the whole file from the collected sections and reports
            // the trailer offset.
            trailerOffset = fastWebView.writeLinearized( writer, getPages() );
        }
        else
        {
            // End the document: Save the catalog
            MemoryStream stream = new MemoryStream();
            writer.writeTrailer( stream );
            byte[] content = stream.toByteArray();
            getPages().addPage( content );
            // This is the total length of all bytes stored so far, e.g. 500 bytes of pages plus a
            // 120-byte trailer gives 620.
            trailerOffset = pageOffset + content.length;
        }

        PdfSignature sign = layout.getSignature();
        if( sign != null )
        {
            // Signing runs last because it needs every byte of the file and the final offset.
            sign.applySignature( getPages(), trailerOffset );
        }
    }

    /**
     * Setup the encryption, set the flags and checks the parameters of the document.
     */
    private void setupEncryption()
    {
        boolean encryptMetaData = true;
        if( props != null )
        {
            String metaFlag = props.getProperty( ENCRYPT_METADATA, "true" );
            // Metadata encryption is only turned off by the value "false", in any case; any other
            // value keeps it on.
            if( metaFlag != null && metaFlag.equalsIgnoreCase( "false" ) )
            {
                encryptMetaData = false;
            }
        }

        // algorithm, admin and user password
        int permission = PdfEncryptionUtils.getPermissionFlags( clipboardEnabled, printingEnabled );
        String[] passwords = PdfEncryptionUtils.getEncryptionPasswords( props );
        // With no algorithm given, encryption is still forced whenever copying or printing is
        // restricted, so that the permission flags take effect; "DEFAULT_ALG" then selects the
        // algorithm.
        if( passwords[0] == null )
        {
            if( !clipboardEnabled || !printingEnabled )
            {
                encrypted = true;
                passwords[0] = "DEFAULT_ALG";
            }
        }
        else
        {
            encrypted = true;
        }

        byte[] docid = null;
        if( encrypted )
        {
            // The document id is only computed for encrypted documents and depends only on the
            // creation time, so equal creation dates give equal ids.
            docid = PdfEncryptionUtils.computeDocumentId( creationDate.getTime() );
        }

        if( encrypted )
        {
            securityHandler = EncryptorFactory.createEncryptor( passwords[0], passwords[1], passwords[2], permission, encryptMetaData, creationDate, docid );
        }
        // Called even when nothing is encrypted, in which case the document id is null.
        writer.setSecurity( securityHandler, docid );
    }

    /**
     * Apply the navigation smart view mode.
     *
     * @param p the user properties
     */
    private void applyNavigation( Properties p )
    {
        if( p != null )
        {
            // Only the two known views are applied; any other value is ignored without a message.
            String value = p.getProperty( "navview", "" );
            if( NAVIGATION_OUTLINES.equals( value ) || NAVIGATION_THUMBNAILS.equals( value ) )
            {
                BaseUtils.info( "PDF Export navigation type: " + value );
                writer.setNavigationView( value );
            }
        }
        else
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "pdf export: user properties not defined" );
            }
        }
    }


}
