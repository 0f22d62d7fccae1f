package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.model.PdfDateFormatter;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.sec.SecurityHandler;
import com.inet.report.renderer.pdf.sec.SecurityHandlerFactory;
import com.inet.report.renderer.pdf.sec.SecurityUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;
import java.util.Properties;

/**
 * Renders report pages into a PDF. Pages are buffered one at a time and handed to the output as
 * they finish, unless fast web view is active, in which case they are written together when the
 * document ends.
 */
public class PDFDocumentWriter extends AbstractDocumentRenderer {

    /**
     * Applies the corresponding PDF navigation panes on open
     * <ul>
     * <li>{@code navview=bookmarks} Expose the Group Tree on open</li>
     * <li>{@code navview=pages} Expose the "Page Thumbnails" panel on open</li>
     * </ul>
     */
    public static final String NAVIGATION = "navview";

    /**
     * If the {@code NAVIGATION } property with this value is present then this navigation will be displayed.
     * Otherwise no navigation is visible. This value activates the "Group Tree" panel for navigation.
     */
    public static final String NAVIGATION_OUTLINES = "bookmarks";

    /**
     * If the {@code NAVIGATION } property with this value is present then this navigation will be displayed.
     * Otherwise no navigation is visible. This value activates the "Page Thumbnails" panel for navigation.
     */
    public static final String NAVIGATION_THUMBNAILS = "pages";

    /**
     * User property key for the owner password.
     */
    public static final String OWNER_PASS = "opass";

    /**
     * User property key for the user password.
     */
    public static final String USER_PASS = "upass";
    /**
     * User property key for the encryption algorithm.
     */
    public static final String ALG_TYPE = "algtype";

    /**
     * User property key that defines if the metadata is encrypted. When set to "false" the metadata is not encrypted.
     */
    public static final String ENCRYPT_METADATA = "encryptmeta";

    /**
     * User property key that turns on PDF/A output when its value is "true". It is ignored when
     * the document ends up encrypted.
     */
    public static final String USERPROP_PDFA = "pdfa";

    /**
     * Sets the creation of linearized PDF when value is "true".
     */
    public static final String USERPROP_PDFFASTWEBVIEW = "fastwebview";

    /**
     * If the property is "true" then a struct tree is created, if it is "false" then no struct tree is created.
     * Otherwise the configured default is used.
     */
    public static final String PDF_STRUCTURE_TREE = "pdftags";

    /**
     * True once setupEncryption found an algorithm or a restricted permission. PDF/A is refused
     * while this is set.
     */
    private boolean encrypted;

    private SecurityHandler securityHandler;
    private boolean clipboardEnabled;
    private boolean printingEnabled;
    private Date creationDate;
    private boolean groupTreeVisible;

    /**
     * Buffer of the page currently being written. It is null before the first page and after each
     * flush, and startPage and endDocument use that null to decide whether a flush is due.
     */
    private MemoryStream pageStream = null;
    private PdfBuilder pdfBuilder;
    private PdfDocument pdfModel;
    private FontOptions layout;
    private PdfTextMeasurer capabilities;
    /**
     * Running byte count of everything already handed to the output. It gives the file position at
     * which the next page starts.
     */
    private int pageOffset;
    private Properties userProperties;
    private PdfReference pageContent;

    private FastWebViewWriter webViewWriter;

    /**
     * Creates a new PDF writer.
     */
    public PDFDocumentWriter( PdfBuilderConfig builderConfig ) {
        encrypted = false;
        pdfBuilder = new PdfBuilder( builderConfig );

        pdfModel = pdfBuilder.getDocument();
        layout = new FontOptions( pdfBuilder, pdfModel );
        // The layout and the measurer share the model's font list so that measured text and
        // rendered text resolve to the same fonts.
        capabilities = new PdfTextMeasurer( pdfModel.getFonts(), layout, pdfModel.getOptions().getTextMeasureMode() );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocLayout getLayout() {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Sets the user properties using a {@code Properties} object.
     * Following properties are currently recognized:
     *
     * pdfa=true              ... generates a PDF/A file
     *
     * navview=pages            ... Applies the corresponding PDF navigation panes on open. Possible values are:
     *                              <ul>
     *                              <li>{@code navview=bookmarks} Expose the Group Tree on open</li>
     *                              <li>{@code navview=pages} Expose the "Page Thumbnails" panel on open</li>
     *                              </ul>
     *
     * fastwebview=true       ... creates a PDF for fast web view
     *
     * pdftags=true|false     ... enables|disables the creation of a struct tree
     *
     * opass, upass, algtype  ... the owner password, the user password and the encryption algorithm
     *
     * encryptmeta=true|false  ... this parameter defines if metadata will be encrypted or not. In case of value "false" the meta data will not
     *                             be encrypted.
     *
     * @param props
     *            user properties which will be used for the file generation.
     */
    @Override
    public void setUserProperties( Properties props ) {
        // calls the method in base class to save the properties
        super.setUserProperties( props );
        // Kept so that setMetaData can read the encryption and PDF/A keys later. If setMetaData
        // runs before this method, those keys are seen as absent.
        userProperties = props;

        // apply navigation types
        applyNavigation( props );

        // Starts from the configured default. Only the exact lowercase values "true" and "false"
        // override it; any other value keeps the default.
        boolean taggedDefault = pdfModel.getOptions().isTaggedPdf();
        if (props != null) {
            // Unlike the tagged flag, this one is matched case-insensitively, and it defaults to
            // "false" when absent.
            final boolean linearize = "true".equalsIgnoreCase( props.getProperty(PDFDocumentWriter.USERPROP_PDFFASTWEBVIEW, "false" ) );
            pdfModel.getOptions().setFastWebView( linearize );
            //Create on file body complete
            if (linearize) {
                // While this writer exists, pages are collected rather than streamed. See
                // startPage and flushPage.
                webViewWriter = new FastWebViewWriter(pdfModel);
            }

            String tagged = props.getProperty(PDFDocumentWriter.PDF_STRUCTURE_TREE);
            if( "true".equals( tagged ) ) {
                taggedDefault = true;
            } else if( "false".equals( tagged ) ) {
                taggedDefault = false;
            }
        }
        // Creates the structure root before any page exists, so startDocument can link it into the
        // catalog and the layout can tag content from the first page on.
        if( taggedDefault ) {
            StructTreeRoot root = new StructTreeRoot(pdfModel);
            pdfModel.setStructTreeRoot(root);
            layout.setStructTreeRoot(root);
        }
    }

    /**
     * This function is called by the print engine and passes all meta data information to the PDF builder.
     */
    @Override
    public void setMetaData( DocumentMetaData meta ) {
        super.setMetaData( meta );

        pdfBuilder.setMetaData( meta );

        //permissions
        clipboardEnabled = meta.isClipboardEnabled();
        // Must be read before setupEncryption, which derives both the permissions and whether
        // encryption is forced from these flags.
        groupTreeVisible = meta.isGroupTreeVisible();
        printingEnabled = meta.isPrintingEnabled();

        // safe creation date which will be used for encryption hash value also
        creationDate = meta.getLastPrintDate();
        // The same date feeds the document ID and the security handler, so it has to be fixed once
        // here. Without a print date, the current time is used.
        if( creationDate == null ) {
            creationDate = new Date();
        }

        // get all encryption parameters
        setupEncryption();

        if( userProperties == null ) {
            return;
        }
        // PDF/A cannot coexist with encryption, so this check must run after setupEncryption has
        // set the encrypted flag.
        String pdfa = userProperties.getProperty( PDFDocumentWriter.USERPROP_PDFA, "false" );
        if( "true".equalsIgnoreCase( pdfa ) ) {
            if( encrypted ) {
                BaseUtils.error( "Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format" );
            } else {
                pdfModel.getOptions().setPdfA( true );
            }
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
        throws ReportException {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        pdfBuilder.setPageFormat( width, height, topMargin, leftMargin );
    }

    /**
     * Called before the first page is written.
     * It's forwarding the call to the doc-model.
     */
    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        pdfBuilder.start();
        // Resets the byte offset for each document, since offsets are counted from the start of
        // the file.
        pageOffset = 0;
        StructTreeRoot root = pdfModel.getStructTreeRoot();
        if( root != null ) {
            // The catalog only points at a structure tree when one was created in
            // setUserProperties.
            pdfBuilder.getCatalog().setStructTreeRef(root.getReference());
            DocumentMetaData meta = getMetaData();
            if( meta != null ) {
                // getMetaData may be null if setMetaData was never called, in which case no
                // language is written.
                String locale = meta.getLocale().toLanguageTag();
                pdfBuilder.getCatalog().setLanguage( locale );
            }
        }
    }

    /**
     * Called before a page is written.
     * It's forwarding the call to the doc-model.
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // Every page except the first flushes the previous one here, so a page is only written out
        // once the next page starts or the document ends.
        boolean firstPage = pageStream==null;
        if( !firstPage ) {
            flushPage( false );
        }
        pageContent = layout.createPageContent();
        pageStream = new MemoryStream();

        // In fast web view mode, the header is written by the web view writer at the end, not into
        // the first page stream.
        if( webViewWriter != null ) {
            webViewWriter.addPage( pageContent);
            return;
        }
        if( firstPage ) {
            // The header goes into the first page's buffer so that its bytes are counted in
            // pageOffset along with that page.
            pdfBuilder.writeHeader(pageStream);
        }
    }

    /**
     * Called after a page is written.
     * It's forwarding the call to the doc-model.
     */
    @Override
    public void endPage() throws ReportException {
        super.endPage();
    }

    private void flushPage( boolean last ) throws ReportException {
        if( last ) {
            // The last page needs an extra close step before the normal end-of-page handling.
            layout.closeLastPage();
        }
        layout.endPage();
        // webViewWriter is flushing page in the end of document only
        if( webViewWriter == null ) {
            // Page numbers are 1-based. For example, after two pages have been added, this page is
            // written as page 3. The offset tells the builder where this page's bytes start in the
            // file.
            pdfBuilder.writePage( pageStream, getOutput().getPageCount()+1, pageOffset );
            byte[] pageData = pageStream.toByteArray();
            getOutput().addPage( pageData );
            // Example: a page of 1200 bytes written at offset 500 moves the next page's start to
            // 1700.
            pageOffset += pageData.length;
            // Content is released only after its bytes are out. In web view mode it is kept,
            // because the pages are written later.
            pageContent.dispose();
        }
        pageStream = null;
    }

    /**
     * Called after the last page is written.
     * It's forwarding the call to the doc-model.
     */
    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // Flushes the final page. The page stream is null when no page was ever started.
        if( pageStream != null ) {
            flushPage( true );
        }

        int offsetValue;
        if( webViewWriter != null ) {
            offsetValue = webViewWriter.write(pdfBuilder, getOutput());
        } else {
            MemoryStream stream = new MemoryStream();
            pdfBuilder.writeTrailer( stream );
            byte[] endData = stream.toByteArray();
            getOutput().addPage( endData );
            // Total file length up to and including the trailer. It tells the date formatter where
            // in the output its data ends up.
            offsetValue = pageOffset+endData.length;
        }
        PdfDateFormatter format = layout.getDateFormatter();
        if (format != null) {
            format.write(getOutput(), offsetValue);
        }
    }

    private void setupEncryption() {

        // Metadata is encrypted unless the property is explicitly "false", in any letter case.
        boolean metaEncryption = true;
        if( userProperties != null ) {
            //Check if meta data should encrypted or not
            String encryption = userProperties.getProperty( PDFDocumentWriter.ENCRYPT_METADATA, "true" );
            if( "false".equalsIgnoreCase( encryption ) ) {
                metaEncryption = false;
            }
        }
        int permissions = SecurityUtils.getPermissions( clipboardEnabled, printingEnabled );

        String[] algorithmParameters = SecurityUtils.getAlgorithmParameters( userProperties );
        if( algorithmParameters[0] != null ) {
            encrypted = true;
        } else if( !clipboardEnabled || !printingEnabled ) {
            algorithmParameters[0] = "DEFAULT_ALG";
            encrypted = true;
        }

        //Create different ID
        byte[] secID = null;
        // The document ID is derived from the fixed creation date, so setMetaData must set
        // creationDate before calling this method.
        if( encrypted ) {
            secID = SecurityUtils.createDocumentId( creationDate.getTime() );
        }
        if( encrypted ) {
            securityHandler = SecurityHandlerFactory.create( algorithmParameters[0], algorithmParameters[1], algorithmParameters[2], permissions, metaEncryption, creationDate, secID );
        }
        // Called in every case. When nothing is encrypted, both the handler and the ID stay null.
        pdfBuilder.setSecurity( securityHandler, secID );
    }

    /**
     * Parse the user properties to determine the navigation option.
     * @param userProperties the user properties, can be null
     */
    private void applyNavigation( Properties userProperties ) {
        if( userProperties != null ) {
            // Only the exact values "bookmarks" and "pages" are honoured. Anything else leaves the
            // builder's navigation unchanged.
            String navValue = userProperties.getProperty( NAVIGATION, "");
            if( NAVIGATION_OUTLINES.equals( navValue ) ) {
                BaseUtils.info( "PDF Export navigation type: " + navValue );
                pdfBuilder.setNavigation( NAVIGATION_OUTLINES );
            } else if( NAVIGATION_THUMBNAILS.equals( navValue ) ) {
                BaseUtils.info( "PDF Export navigation type: " + navValue );
                pdfBuilder.setNavigation( NAVIGATION_THUMBNAILS );
            }
        } else if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "pdf export: user properties not defined" );
        }
    }
}
