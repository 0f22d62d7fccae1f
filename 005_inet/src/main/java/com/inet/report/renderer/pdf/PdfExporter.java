/*
 * Drives PDF output for the document renderer, page by page. Each page's content is buffered and
 * only written out when the next page begins or the document ends, with a running byte offset kept
 * for the cross-reference table. User properties must be set before the document properties,
 * because the security and PDF/A settings read them. With fast web view enabled, pages are handed
 * to the linearizing writer instead of being written directly.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ContentBuilder;
import com.inet.report.renderer.doc.DocumentProperties;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfResources;
import com.inet.report.renderer.pdf.model.XRefWriter;
import com.inet.report.renderer.pdf.model.structure.TaggedStructure;
import com.inet.report.renderer.pdf.sec.SecurityFactory;
import com.inet.report.renderer.pdf.sec.SecurityInfo;
import com.inet.report.renderer.pdf.sec.SecurityUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;
import java.util.Properties;

/**
 * Renders a document as PDF page by page.
 *
 */
public class PdfExporter extends DocumentRenderer {

    private boolean encrypted = false;
    private SecurityInfo securityInfo;
    private boolean clipboardEnabled;
    private boolean printingEnabled;
    private Date creationDate;
    private boolean groupTreeVisible;

    /**
     * A null value means no page is open, and beginPage also uses this to detect the first page.
     */
    private MemoryStream pageStream = null;

    private PdfStreamWriter pdfStream;

    /**
     * The main Pdf Document model.
     */
    private PdfDocument pdfModel;

    /**
     * The page builder.
     */
    private PdfPageBuilder pageBuilder;

    /**
     * The render context.
     */
    private PdfTextRenderer docRenderer;
    /**
     * Running count of bytes already added to the output. The cross-reference table relies on it
     * to give each object its position.
     */
    private int pageOffset;
    private LinearPdfWriter fastWebView;
    private Properties userProperties;
    private PdfResources resources;

    /**
     * Wires the stream writer, its document model, the page builder and the text renderer so that
     * they all share one model.
     */
    public PdfExporter( PdfExportSettings settings ) {
        pdfStream = new PdfStreamWriter(settings);
        pdfModel = pdfStream.getDocument();
        pageBuilder = new PdfPageBuilder(pdfStream, pdfModel);
        docRenderer = new PdfTextRenderer(pdfModel.getFontFactory(), pageBuilder, pdfModel.getSettings().getFontOptions());
    }

    @Override
    public ContentBuilder getContentBuilder() {
        return pageBuilder;
    }

    @Override
    public RenderContext getRenderContext() {
        return docRenderer;
    }

    @Override
    public void setUserProperties( Properties properties ) {
        super.setUserProperties(properties);
        userProperties = properties;
        applyNavigation(properties);

        // init structure for pdf tags
        boolean enableTags = pdfModel.getSettings().isTaggingEnabled();
        if (properties != null) {
            boolean enableFastWebView = "true".equalsIgnoreCase(properties.getProperty("fastwebview", "false"));
            pdfModel.getSettings().setFastWebView(enableFastWebView);
            if (enableFastWebView) {
                fastWebView = new LinearPdfWriter(pdfModel);
            }


            String sPdfTags = properties.getProperty("pdftags");
            if ("true".equals(sPdfTags)) {
                enableTags = true;
            } else if ("false".equals(sPdfTags)) {
                enableTags = false;
            }
        }
        // One tagged structure is shared by the model and the page builder, so the tags written on
        // pages end up in the document's tree.
        if (enableTags) {
            TaggedStructure taggedStructure = new TaggedStructure(pdfModel);
            pdfModel.setStructure(taggedStructure);
            pageBuilder.setStructure(taggedStructure);
        }
    }

    @Override
    public void setDocumentProperties( DocumentProperties props ) {
        super.setDocumentProperties(props);
        pdfStream.setDocumentProperties(props);
        //Check require settings
        clipboardEnabled = props.isClipboardEnabled();
        groupTreeVisible = props.isGroupTreeVisible();
        printingEnabled = props.isPrintingEnabled();
        creationDate = props.getPrintDate();
        // The print date, or the current time if there is none, is later used as the basis of the
        // encryption document id.
        if (creationDate == null) {
            creationDate = new Date();
        }

        //Encryption algorithm defined?
        initSecurity();

        // Without user properties, PDF/A cannot be requested, so nothing more is done.
        if (userProperties == null) {
            return;
        }
        // PDF/A is only enabled for unencrypted output. This check relies on initSecurity having
        // already run.
        if ("true".equalsIgnoreCase(userProperties.getProperty("pdfa", "false"))) {
            //Encryption?
            if (encrypted) {
                BaseUtils.error("Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format");
            } else {
                pdfModel.getSettings().setPdfA(true);
            }
        }
    }

    @Override
    public void setPageLayout( int i, int i1, boolean b, int w, int h, int i2, int i3 ) throws ReportException {
        super.setPageLayout(i, i1, b, w, h, i2, i3);
        // Only the first two layout values and the width and height are passed on to the writer.
        pdfStream.setPageFormat(i, i1, w, h);
    }

    @Override
    public void beginDocument() throws ReportException {
        super.beginDocument();
        pdfStream.startDocument();
        // Resetting the offset makes a reused exporter count the bytes of the new document from
        // zero.
        pageOffset = 0; //rewind pageoffset
        TaggedStructure pdfStructure = pdfModel.getStructure();
        // The structure root and the language are only registered in the catalog when tagging
        // created a structure.
        if (pdfStructure != null) {
            //Register the structure root in the catalog
            pdfStream.getCatalog().setStructureRoot(pdfStructure.ID());

            //Add document language
            DocumentProperties properties = getDocumentProperties();
            if (properties != null) {
                // Uses the locale's language tag, for example "en-US".
                String language = properties.getLocale().toLanguageTag();
                pdfStream.getCatalog().setLanguage(language);
            }
        }
    }

    @Override
    public void beginPage() throws ReportException {
        super.beginPage();
        boolean firstPage = (pageStream == null);
        // The previous page is only written now, once a new page begins, because endPage does no
        // writing of its own.
        if (!firstPage) {
            writePage(false);
        }
        resources = pageBuilder.startPage();
        pageStream = new MemoryStream();
        // In the linear layout, the page is handed to the linearizing writer. Otherwise the
        // document header is put at the start of the first page's buffer, so its bytes are counted
        // in the offset.
        if (fastWebView != null) {
            fastWebView.addPage(resources);
        } else {
            if (firstPage) {
                // append doc start
                pdfStream.writeDocumentStart(pageStream);
            }
        }
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
    }

    private void writePage( boolean finish ) throws ReportException {
        if (finish) {
            // Only the last page is finished with this extra step before it is ended.
            pageBuilder.finishLastPage();
        }

        pageBuilder.endPage();
        if (fastWebView == null) {
            // The page number is the count of pages already in the output plus one, and the offset
            // tells the writer where this page's bytes begin.
            pdfStream.writePage(pageStream, getOutput().getPageCount() + 1, pageOffset);
            // write the page
            byte[] data = pageStream.toByteArray();
            getOutput().addPage(data);
            // The offset advances by the page size, and the page resources are released after the
            // bytes are stored. In fast web view, neither happens here.
            pageOffset += data.length;
            resources.dispose();
        }
        pageStream = null;
    }

    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // A document whose pages have all been written, or which never opened a page, skips this.
        if (pageStream != null) {
            writePage(true);
        }

        // append the end of the document
        int endOffset;
        // The end offset is the byte position right after the document end, which is where the
        // cross-reference table starts.
        if (fastWebView != null) {
            endOffset = fastWebView.write(pdfStream, getOutput());
        } else {
            MemoryStream buffer = new MemoryStream();
            pdfStream.writeDocumentEnd(buffer);
            byte[] data = buffer.toByteArray();
            getOutput().addPage(data);
            endOffset = pageOffset + data.length;
        }

        // add the cross reference table + trailer
        XRefWriter refWriter = pageBuilder.getXRefWriter();
        if (refWriter != null) {
            refWriter.write(getOutput(), endOffset);
        }
    }

    private void initSecurity() {
        boolean encryptMetadata = true;
        if (userProperties != null) {
            // Only the value "false", in any letter case, turns off metadata encryption.
            String encryptMeta = userProperties.getProperty("encryptmeta", "true");
            if ((encryptMeta != null) && encryptMeta.equalsIgnoreCase("false")) {
                encryptMetadata = false;
            }
        }
        int permission = SecurityUtils.getPermissions(clipboardEnabled, printingEnabled);
        String[] keyArgs = SecurityUtils.getEncryptionArgs(userProperties); // alg, user, owner
        // Restricting copying or printing requires encryption, so without a given algorithm it is
        // forced on with a default algorithm name.
        if (keyArgs[0] == null) {
            //Access restrictions require encryption
            if (!clipboardEnabled || !printingEnabled) {
                encrypted = true;
                keyArgs[0] = "DEFAULT_ALG";
            }
        } else {
            encrypted = true;
        }

        byte[] id = null;
        // A document id is only derived from the creation time when the output is encrypted.
        if (encrypted) {
            id = SecurityUtils.createDocumentId(creationDate.getTime());
        }
        if (encrypted) {
            securityInfo = SecurityFactory.create(keyArgs[0], keyArgs[1], keyArgs[2], permission, encryptMetadata, creationDate, id);
        }

        //Write encryptions to writers
        pdfStream.setSecurity(securityInfo, id);
    }

    /**
     * Determine the open behavior of the document. A user parameter "navview" is
     * evaluated with "bookmarks" or "pages" and passed to the writer.
     *
     * @param props the user properties
     */
    private void applyNavigation( Properties props ) {
        if (props != null) {
            String navtype = props.getProperty("navview", "");
            // Only "bookmarks" or "pages" are passed on, and any other value is silently ignored.
            if ("bookmarks".equals(navtype) || "pages".equals(navtype)) {
                BaseUtils.info("PDF Export navigation type: " + navtype);
                pdfStream.setNavigationView(navtype);
            }
        } else if (BaseUtils.isDebug()) {
            BaseUtils.debug("pdf export: user properties not defined");
        }
    }
}
