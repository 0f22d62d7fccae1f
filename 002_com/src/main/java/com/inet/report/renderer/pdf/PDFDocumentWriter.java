package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BaseDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.FontMetricsSource;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.structure.StructureElement;
import com.inet.report.renderer.pdf.sec.DocumentIdGenerator;
import com.inet.report.renderer.pdf.sec.SecurityHandlerFactory;
import com.inet.report.renderer.pdf.sec.SecuritySettings;
import com.inet.report.util.MemoryStream;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Document writer that renders a report to PDF. The layout is passed on as a {@link RenderBase}.
 */
public class PDFDocumentWriter extends BaseDocumentWriter {

    /**
     * Value of {@link #NAVIGATION} that shows the navigation outlines (bookmarks).
     */
    public static final String NAVIGATION_OUTLINES = "bookmarks";

    /**
     * Value of {@link #NAVIGATION} that shows the navigation thumbnails (small page previews).
     */
    public static final String NAVIGATION_THUMBNAILS = "pages";

    /**
     * Constant named "navview". Defines the sidebar to show in the document's viewer.
     * <p/>
     * Possible values:
     * <li>{@value #NAVIGATION_OUTLINES}
     * <li>{@value #NAVIGATION_THUMBNAILS}
     */
    public static final String NAVIGATION = "navview";

    /**
     * Property key of the user password of an encrypted document.
     */
    public static final String USER_PASS = "upass";

    /**
     * Property key of the owner password of an encrypted document.
     */
    public static final String OWNER_PASS = "opass";

    /**
     * Property key of the algorithm used to encrypt the document.
     */
    public static final String ALG_TYPE = "algtype";

    /**
     * Property key that defines whether the metadata is encrypted in addition to the content.
     * <p/>
     * Default is true.
     */
    public static final String ENCRYPT_METADATA = "encryptmeta";

    /**
     * Constant that defines using PDF/A export of the report. The value can be true or false. Default is false.
     */
    public static final String USERPROP_PDFA = "pdfa";

    /**
     * Constant that defines using FastWebView and therefore linearized PDF export of the report. The value can be true or
     * false. Default is false.
     */
    public static final String USERPROP_PDFFASTWEBVIEW = "fastwebview";

    /**
     * Constant that defines if the pdf is tagged or untagged. The value can be true or false. If it is not defined explicitly
     * then the value of the document settings is used.
     */
    public static final String PDF_STRUCTURE_TREE = "pdftags";

    /**
     * Set by setupEncryption when an algorithm is requested or when copying or printing is
     * restricted. setMetaData reads it to refuse PDF/A for such documents.
     */
    private boolean encrypted = false; // if some encryption is used
    private SecuritySettings securityHandler;
    private boolean clipboardEnabled, printingEnabled;
    private Date creationDate;
    private boolean groupTreeVisible;
    /**
     * Stream that builds one opened page. When the page is closed, its content is written to the output.
     */
    private MemoryStream pageStream = null;

    private PdfFileWriter writer; // writes the PDF structure
    private PdfDocument document; // the pdf document model
    private PageNavigator layout; // the layout passed to the layout engine
    private PdfFontMetricsProvider capabilities; // the renderer capabilities

    /**
     * Number of bytes already handed to the output, from the header and all flushed pages. It is
     * the base offset for objects written with the next page.
     */
    private int pageOffset;

    /**
     * This field differs from null when the created pdf document was requested to be FastWebView enabled.
     */
    private LinearizedPdfWriter fastWebWriter;
    private Properties props;
    private PdfPage pageContent;

    /**
     * Creates a new PDF document writer.
     *
     * @param options the render options
     */
    public PDFDocumentWriter(PdfRenderOptions options) {
        // The order matters: the model comes from the file writer, the navigator needs both, and
        // the metrics provider needs the navigator.
        writer = new PdfFileWriter(options);
        document = writer.getDocumentModel();
        layout = new PageNavigator(writer, document);
        capabilities = new PdfFontMetricsProvider(document.getFontRegistry(), layout, document.getSettings().isReplaceMissingChar());
    }

    @Override
    public RenderBase getLayout() {
        return layout;
    }

    @Override
    public FontMetricsSource getCapabilities() {
        return capabilities;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Following properties of the given {@link Properties} will be used:
     * <ul>
     * <li>{@link PDFDocumentWriter#NAVIGATION}: Sets the navigation that should be displayed when opening the formatted
     * report (<code>NAVIGATION_OUTLINES</code> or <code>NAVIGATION_THUMBNAILS</code>)
     * <li>{@link PDFDocumentWriter#USERPROP_PDFFASTWEBVIEW}: Creates a linearized PDF
     * <li>{@link PDFDocumentWriter#PDF_STRUCTURE_TREE}: Tags the PDF (all elements are structured using a tree)
     * </ul>
     *
     * @param props the render properties as specified by the end user.
     * @see #NAVIGATION_OUTLINES
     * @see #NAVIGATION_THUMBNAILS
     */
    @Override
    public void setUserProperties(Properties props) {
        super.setUserProperties(props);
        this.props = props;

        // Only the two navigation values are recognised; any other value is ignored.
        applyNavigation(props);

        // evaluate FastWebView property - if it has been set
        boolean createStructureTree = document.getSettings().isTagged();
        // These properties must be set before startDocument, because startDocument reads the
        // structure root that is created here.
        if (props != null) {
            // The property is compared without regard to case, and it is off when absent.
            boolean enableFastWebView = "true".equalsIgnoreCase(props.getProperty(USERPROP_PDFFASTWEBVIEW, "false"));
            document.getSettings().setUseEmbeddedFonts( enableFastWebView );
            if(enableFastWebView){
                fastWebWriter = new LinearizedPdfWriter(document);
            }
            // property to turn the pdf tags on/off
            String sTree = props.getProperty(PDF_STRUCTURE_TREE);
            // Only the exact strings "true" and "false" override the document setting; any other
            // value keeps it.
            if ("true".equals(sTree)) {
                createStructureTree = true;
            } else if ("false".equals(sTree)) {
                createStructureTree = false;
            }
        }
        // add empty tag structure tree to Document
        if (createStructureTree) {
            // this is the root node of the structure tree
            StructureElement root = new StructureElement(document);
            document.setStructureRoot(root);
            layout.setStructureRoot(root);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param metaData meta data
     */
    @Override
    public void setMetaData(DocumentMetaData metaData) {
        super.setMetaData(metaData);
        writer.setMetaData(metaData);
        clipboardEnabled = metaData.isClipboardEnabled();
        groupTreeVisible = metaData.isGroupTreeVisible();
        printingEnabled = metaData.isPrintingEnabled();
        // setupEncryption derives the document id from this date, so it must not be null when
        // encryption is used.
        creationDate = metaData.getLastPrintDate();
        if( creationDate == null ) {
            creationDate = new Date(); // when no creationDate was set, we use the export date
        }

        // This reads the stored user properties, so setUserProperties has to run before
        // setMetaData for the encryption properties to take effect.
        setupEncryption();

        // Without user properties the PDF/A option cannot be requested.
        if (props == null)
            return;

        if ("true".equalsIgnoreCase(props.getProperty(USERPROP_PDFA, "false"))) {
            if (encrypted) {
                BaseUtils.error("Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format");
            } else {
                document.getSettings().setEncrypted( true );
            }
        }

    }

    @Override
    public void setPageLayout(int pageWritableWidth, int pageWritableHeight, boolean landscape, int pageHeight,
                              int headerHeight, int footerHeight, int paperType) {
        super.setPageLayout(pageWritableWidth, pageWritableHeight, landscape, pageHeight, headerHeight, footerHeight, paperType);
        writer.configurePageLayout(pageWritableWidth, pageWritableHeight, pageHeight, headerHeight);
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        writer.start();
        pageOffset = 0;
        // store document language if available
        StructureElement root = document.getStructureRoot();
        // The tree root and language are set only for a tagged document.
        if (root != null) {
            writer.getPdfDocument().setStructTreeRoot(root.getStructTreeRoot());
            DocumentMetaData mdata = getMetaData();
            if (mdata != null) {
                Locale l = mdata.getPrintLocale();
                if (l != null) {
                    // Locale.toLanguageTag joins language and country with a hyphen, e.g.
                    // Locale.GERMANY gives "de-DE".
                    String lan = l.toLanguageTag();
                    writer.getPdfDocument().setLanguage(lan);
                }
            }
        }
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // A page is written only when the next one starts or the document ends. This lets
        // endDocument finish the document before the last page is flushed.
        boolean firstPage = pageStream==null;
        if( !firstPage ) {
            flushPage( false );
        }
        pageContent = layout.createPage();
        pageStream = new MemoryStream();
        if(fastWebWriter != null){
            fastWebWriter.addPage(pageContent);
        }else if(firstPage){
            writer.writeHeader( pageStream );
        }
    }

    @Override
    public void endPage()  throws ReportException{
        super.endPage();
    }

    /**
     * @param end if true, writes objects at end of document
     * @throws ReportException on severe error
     */
    private void flushPage(boolean end) throws ReportException {
        // This has to run before layout.endPage so that objects at the end of the document are
        // written together with the last page.
        if( end ) {
            layout.finishDocument();
        }
        layout.endPage();
        // In linearized mode the pages stay with fastWebWriter and are written as a whole in
        // endDocument, so they are neither output nor disposed here.
        if(fastWebWriter == null){
            writer.writeDeferredObjects( pageStream, getOutput().getPageCount()+1, pageOffset );
            byte[] buffer = pageStream.toByteArray();
            getOutput().addData( buffer );
            // Example: a 900-byte header plus first page followed by a 1500-byte second page gives
            // offset 2400 for the third page.
            pageOffset += buffer.length;
            pageContent.dispose();
        }
        pageStream = null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Writes the still missing objects of the document and signs it if a signature is used.
     * </p>
     *
     * @throws ReportException on severe error
     */
    @Override
    public void endDocument() throws ReportException {
        super.endDocument( );
        // A document with at least one started page still holds its last page here.
        if( pageStream != null ) {
            flushPage( true );
        }
        int fileSize;
        if(fastWebWriter != null){
            fileSize = fastWebWriter.writeDocument(writer, getOutput() );
        }else{
            MemoryStream buffer = new MemoryStream();
            writer.writeBodyAndTrailer( buffer );
            byte[] b = buffer.toByteArray();
            getOutput().addData( b );
            // This is the total size of the file: all page bytes plus body and trailer. The
            // signature needs it.
            fileSize = pageOffset+b.length;
        }

        // we may have the digital signature, too
        PdfSignature signature = layout.getSignature();
        if (signature != null) {
            signature.sign( getOutput(), fileSize );
        }
    }

    /**
     * Creates the security handler when the document needs to be encrypted and passes it to the writer.
     */
    private void setupEncryption() {
        // Only the value "false", in any case, turns off encrypting the metadata.
        boolean encryptMetaData = true;
        if( props != null ) {
            String s = props.getProperty( ENCRYPT_METADATA, "true" );
            if( s != null && s.equalsIgnoreCase( "false" ) ) {
                encryptMetaData = false;
            }
        }
        int docFlags = DocumentIdGenerator.getPermissionFlags(clipboardEnabled, printingEnabled);

        String[] pwds = DocumentIdGenerator.getEncryptionParameters(props);
        if (pwds[0] != null) {
            encrypted = true; // an algorithm is requested, thus an encryption is needed
        } else {
            // With no algorithm requested, a restriction on copying or printing still forces
            // encryption with a default algorithm.
            if (!clipboardEnabled || !printingEnabled) {
                encrypted = true; // access restrictions need an encryption
                pwds[0] = "DEFAULT_ALG";
            }
        }

        byte[] docId = null;
        if ( encrypted ) {
            docId = DocumentIdGenerator.createDocumentId(creationDate.getTime());
        }
        if ( encrypted ) {
            securityHandler = SecurityHandlerFactory.create(pwds[0], pwds[1], pwds[2], docFlags, encryptMetaData, creationDate, docId );
        }
        // Without encryption, the writer receives a null id and whatever handler was set before,
        // which is null on first use.
        writer.applySecurity(securityHandler, docId);
    }

    private void applyNavigation(Properties properties) {
        if (properties != null) {
            String property = properties.getProperty(NAVIGATION, "");
            if (NAVIGATION_OUTLINES.equals(property) || NAVIGATION_THUMBNAILS.equals(property)) {
                BaseUtils.info("PDF Export navigation type: " + property);
                writer.setDocumentTitle(property);
            }
        } else if (BaseUtils.isDebug()) {
            BaseUtils.debug("pdf export: user properties not defined");
        }
    }
}
