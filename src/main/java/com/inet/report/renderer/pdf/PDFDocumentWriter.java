/*
 * Turns the report engine's document-writer callbacks into PDF output through one PDFDocument, its
 * PDFContext and a PDFPaintedLayout. setMetaData reads the properties stored by setUserProperties
 * to decide encryption and PDF/A, so properties set later have no effect on either. Each startPage
 * finalizes the previous page, so a page is written only when the next one begins or the document
 * ends. Without a linearizer, page bytes go to the pages object and docByteOffset sums their
 * lengths; with one, page and footer output go through the linearizer. If the layout holds a
 * signature, it is computed last over the finished pages.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFSignature;
import com.inet.report.renderer.pdf.model.structure.PDFStructureGenerator;
import com.inet.report.renderer.pdf.sec.CryptUtils;
import com.inet.report.renderer.pdf.sec.Encrypter;
import com.inet.report.renderer.pdf.sec.EncrypterFactory;
import com.inet.report.util.MemoryStream;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The PDF renderer.
 * <li>The renderer supports this parameter:
 * <li><b>navview=pages</b> Opens the navigation pane to show the page thumbnails <br>
 * <li><b>navview=bookmarks</b> Opens the navigation pane to show the bookmarks <br>
 * <p>
 */
public class PDFDocumentWriter extends AbstractDocumentWriter {

    /**
     * This writer property determines the way of navigation while an PDF is opened.
     */
    public final static String NAVIGATION = "navview";
    /**
     * This writer property value sets the bookmarks option for navigation while an PDF is opened.
     */
    public final static String NAVIGATION_OUTLINES = "bookmarks";
    /**
     * This writer property value sets the page thumbnails option for navigation while an PDF is opened.
     */
    public final static String NAVIGATION_THUMBNAILS = "pages";
    
    /**
     * Parameter for the owner password
     */
    public static final String OWNER_PASS = "opass";
    
    /**
     * Parameter for the user password
     */
    public static final String USER_PASS = "upass";
    
    /**
     * Defines algorithm type
     */
    public static final String ALG_TYPE = "algtype";
    
    /**
     * Defines if metadata should be encrypted
     */
    public static final String ENCRYPT_METADATA = "encryptmeta";

    /**
     * If this is present enables PDFA. See constant {@link PDFConfig#isPDFA()}
     */
    public static final String USERPROP_PDFA = "pdfa";

    /**
     * If this is present enables building the linearize file to support view the loading file fast before is completly loaded
     */
    public static final String USERPROP_PDFFASTWEBVIEW = "fastwebview";

    /**
     * Enables or disables the creation of the structure tree (tagged PDF)
     */
    public static final String PDF_STRUCTURE_TREE = "pdftags";

    // Encryption Key and data
    private boolean encrypt = false;
    /**
     * Stays null unless initEncryption turns encryption on; PDFDocument writes an encryption
     * object only when the context holds one.
     */
    private Encrypter encrypter;

    private boolean allowCopyClipboard;
    private boolean allowPrinting;
    private Date currentDate;
    private boolean allowGroupTree;

    /**
     * Null before the first page and after each finalizePage; startPage uses null to detect the
     * first page, and endDocument uses non-null to know one page is still pending.
     */
    private MemoryStream pageStream = null;
    private PDFDocument doc;
    private PDFContext context;
    private PDFPaintedLayout paintedLayout;
    private PDFWriterCapabilities writerCapabilities;
    /**
     * Sum of the byte lengths of all pages added so far, reset in startDocument; it gives each
     * page's start offset in the document.
     */
    private int docByteOffset;
    private PDFLinearizer linearizer;

    private Properties props;

    private PDFPage currentPage;


    /**
     * PDF document renderer.
     * 
     * @param config the configuration
     */
    public PDFDocumentWriter( PDFConfig config )
    {
        // The document is created first because the context comes from it; the layout and
        // capabilities then share that same context.
        doc = new PDFDocument(config);
        context = doc.getContext();
        paintedLayout = new PDFPaintedLayout(doc, context );
        writerCapabilities = new PDFWriterCapabilities(context.getFontHandler(), paintedLayout, context.getConfig().isReplaceMissingChars());
    }

    @Override
    public Layout getLayout() {
        return paintedLayout;
    }

    @Override
    public WriterCapabilities getCapabilities() {
        return writerCapabilities;
    }

    @Override
    public void setUserProperties( Properties properties )
    {
        super.setUserProperties( properties );
        this.props = properties;
        initNavigationView( properties );
        boolean createStructure = context.getConfig().isCreateStructure();
        if (properties != null)
        {
            // Defaults to "false" and ignores case, so only "true" turns on linear output and
            // creates the linearizer.
            boolean linear = "true".equalsIgnoreCase(properties.getProperty(USERPROP_PDFFASTWEBVIEW, "false"));
            context.getConfig().setLinear(linear);
            if (linear)
            {
                linearizer = new PDFLinearizer(context);
            }

            // Only the exact strings "true" or "false" override the config default; any other
            // value or a missing key keeps it.
            String create = properties.getProperty(PDF_STRUCTURE_TREE);
            if ("true".equals(create))
            {
                createStructure = true;
            } else if ("false".equals(create))
            {
                createStructure = false;
            }
        }
        if (createStructure)
        {
            // One generator is handed to both the context and the layout so both build the same
            // structure tree.
            PDFStructureGenerator generator = new PDFStructureGenerator(context);
            context.setStructGenerator(generator);
            paintedLayout.setStructGenerator(generator);
        }
    }

    @Override
    public void setMetaData( DocumentMetaData metaData ) {
        super.setMetaData( metaData );
        doc.setMetaData( metaData );

        allowCopyClipboard = metaData.isClipboardEnabled();
        allowGroupTree = metaData.isGroupTreeVisible();
        allowPrinting = metaData.isPrintingEnabled();
        // The date falls back to now; initEncryption uses it for the document ID and the
        // encrypter.
        currentDate = metaData.getCurrentDate();
        if( currentDate == null ) {
            currentDate = new Date();
        }

        // Encryption Key and data
        initEncryption();

        // Pdf/A
        if (props == null)
        {
            return;
        }
        // encrypt was just set by initEncryption, so this check depends on that call coming first;
        // an encrypted document logs an error and leaves PDF/A off.
        if ("true".equalsIgnoreCase(props.getProperty(USERPROP_PDFA, "false")))
        {
            if (encrypt)
            {
                // a encrypted PDF can not be PDF/A-1
                BaseUtils.error("Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format");
            }
            else
            {
                context.getConfig().setPDFA(true);
            }
        }
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin,
            int bottomMargin, int rightMargin )
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );

        doc.setPageLayout( width, height, topMargin, leftMargin);
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        // start creates the catalog, so the structure tree root and language can only be set after
        // it.
        doc.start();
        docByteOffset = 0;
        PDFStructureGenerator structGenerator = context.getStructGenerator();
        if (structGenerator != null)
        {
            doc.getCatalog().setStructTreeRoot(structGenerator.getStructureTreeRoot());
            DocumentMetaData metaData = getMetaData();
            if (metaData != null)
            {
                Locale clientLocale = metaData.getClientLocale();
                if (clientLocale != null)
                {
                    // Yields a BCP 47 tag, for example "de-DE" for a German locale in Germany.
                    String lan = clientLocale.toLanguageTag();
                    doc.getCatalog().setLanguage(lan);
                }
            }
        }
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // On every later page the pending previous page is finalized before the new one is
        // started.
        boolean firstPage = pageStream == null;
        if (!firstPage)
        {
            finalizePage(false);
        }
        currentPage = paintedLayout.startPage();
        pageStream = new MemoryStream();
        if (linearizer != null)
        {
            linearizer.startPage(currentPage);
        }
        else if (firstPage)
        {
            // The PDF header is written only into the first page's stream and only without a
            // linearizer, so its bytes count in the first page's length and in docByteOffset.
            doc.writeBeforeContent(pageStream);
        }
    }

    @Override
    public void endPage() throws ReportException
    {
        // No finalizing here; it is deferred to the next startPage or to endDocument.
        super.endPage();
    }

    private void finalizePage(boolean last) throws ReportException
    {
        if (last)
        {
            // Only the last page gets the extra end-of-last-page step before the normal page end.
            paintedLayout.onEndLastPage();
        }
        paintedLayout.endPage();
        if (linearizer == null)
        {
            // Page numbers are 1-based: with two pages already added, this page is passed 3
            // together with its start offset.
            doc.endPage(pageStream, getPages().getPageCount()+1, docByteOffset);
            byte[] pageBytes = pageStream.toByteArray();
            getPages().addPage(pageBytes);
            // For example, pages of 1000 and 800 bytes make the next page start at 1800.
            docByteOffset += pageBytes.length;
            currentPage.dispose();
        }
        pageStream = null;
    }

    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // write closing sequences
        if( pageStream != null )
        {
            finalizePage(true);
        }
        int startxref;
        if (linearizer != null)
        {
            // In linear mode the linearizer writes the footer and supplies the value passed to the
            // signature.
            startxref = linearizer.endDocument(doc, getPages());
        }
        else
        {
            MemoryStream footStream = new MemoryStream();
            doc.writeAfterContent(footStream);
            byte[] footBytes = footStream.toByteArray();
            getPages().addPage(footBytes);
            // The total length of pages plus footer; for example 1800 bytes of pages and a
            // 600-byte footer give 2400.
            startxref = docByteOffset + footBytes.length;
        }
        PDFSignature signature = paintedLayout.getSignature();
        if (signature != null)
        {
            signature.computeAndInsertSignature(getPages(), startxref);
        }
    }

    /**
     * Initialize the pdf encryption.
     */
    private void initEncryption()
    {
        // Metadata is encrypted unless the property equals "false", ignoring case.
        boolean encryptMetadata = true;

        if( props != null ) {
            String encryptMeta = props.getProperty( ENCRYPT_METADATA,"true" );
            if( encryptMeta != null && encryptMeta.equalsIgnoreCase( "false" )) {
                encryptMetadata = false;
            }
        }

        // Encryption Key and data
        int permissions = CryptUtils.checkPermissions( allowCopyClipboard, allowPrinting );

        // set the encryption stuff
        String[] values = CryptUtils.getEncryptionAlgorithm( props );

        // With no algorithm in the properties, encryption is forced only when copying or printing
        // is disallowed, using the "DEFAULT_ALG" name; any given algorithm always turns encryption
        // on.
        if (values[0] == null)
        {
            if( !( allowCopyClipboard && allowPrinting ) ) {
                encrypt = true;
                values[0] = "DEFAULT_ALG";
            }
        }
        else
        {
            encrypt = true;
        }

        // create the document ID and the encrypter
        byte[] docID = null;
        if( encrypt ) {
            // The document ID is derived from the report date's millisecond time, so it exists
            // only when encrypting.
            docID = CryptUtils.generateDocumentID( currentDate.getTime() );
        }

        if( encrypt ) {
            encrypter = EncrypterFactory.getEncrypter( values[ 0 ], values[ 1 ], values[ 2 ], permissions,
                    encryptMetadata, currentDate, docID );
        }

        // Also called when not encrypting, passing a null encrypter and null ID; PDFDocument.start
        // then creates an ID itself if PDF/A is on.
        doc.setEncrypter(encrypter, docID);
    }
    
    /**
     * Sets the navigation view from the user properties.
     * @param props the user properties, can be null
     */
    private void initNavigationView( Properties props )
    {
    	if( props != null )
        {
            String navview = props.getProperty( NAVIGATION, "" );
            
            // Any other value is ignored and the navigation view stays unset.
            if( NAVIGATION_OUTLINES.equals( navview ) || NAVIGATION_THUMBNAILS.equals( navview ) )
            {
                BaseUtils.info( "PDF Export navigation type: " + navview );
                doc.setNavigationView( navview );
                
            }
        } else {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "pdf export: user properties not defined" );
        }
    }
}
