/*
 * Writes each report page as one binary block. During a page, the layout sink passes drawing into
 * a draw command set and font data into a font writer. endPage then writes a header and several
 * length-prefixed records, then the fonts, the draw commands and a checksum, and adds the block to
 * the page list. endDocument stores the groups gathered by the layout as the group tree. The
 * record with page size and margins comes from setPageLayout, so that call must precede endPage.
 */
package com.inet.report.renderer.java;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.pdf.sec.PdfEncryptionUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

import javax.annotation.Nonnull;

/**
 * The renderer that generate serialized data, for standalone printing or other use of the report.
 *
 * @see JavaImageRenderer
 */
public class JavaRenderer extends AbstractDocumentRenderer {

    private final FontStreamWriter layoutState;
    private final JavaPageRenderer layout;
    private final DrawCommandSet groupRenderer;
    private final JavaRendererState capabilities;
    /**
     * Starts at 1 and grows by one after each page, so it works as a page counter. Record 5 is
     * written only while it is 1, which means only into the first page.
     */
    private int formatVersion = 1;
    private int width;
    private int height;
    private boolean landscape;
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;

    /**
     * The constructor, creating the Layout sink used by the layouter.
     */
    public JavaRenderer() {
        this(new JavaRendererState());
    }

    /**
     * The objects are built in a fixed order because each one wraps the one before: capabilities,
     * then the font writer, then the draw commands, then the layout sink.
     */
    protected JavaRenderer(final JavaRendererState capabilities) {
        this.capabilities = capabilities;
        this.layoutState = new FontStreamWriter(capabilities);
        this.groupRenderer = new DrawCommandSet(layoutState, new Point());
        this.layout = new JavaPageRenderer(groupRenderer);
    }

    /**
     * @return the {@link LayoutSink} instance.
     */
    @Override
    @Nonnull
    public LayoutSink getLayout() {
        return layout;
    }
    /**
     * @return the {@link FontMetricsProvider}.
     */
    @Override
    @Nonnull
    public FontMetricsProvider getCapabilities() {
        return capabilities;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // The groups are serialized once, after all pages are done.
        getPages().setGroupTree(ErrorDataWriter.serializeGroups(layout.getGroups()));
    }

    @Override
    public void setPageLayout(int pWidth, int pHeight, boolean pLandscape, int pTopMargin, int pLeftMargin, int pBottomMargin, int pRightMargin) {
        super.setPageLayout(pWidth, pHeight, pLandscape, pTopMargin, pLeftMargin, pBottomMargin, pRightMargin);
        this.width = pWidth;
        this.height = pHeight;
        this.landscape = pLandscape;
        this.topMargin = pTopMargin;
        this.leftMargin = pLeftMargin;
        this.bottomMargin = pBottomMargin;
        this.rightMargin = pRightMargin;
        layout.setOrigin(pLeftMargin, pTopMargin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        layout.startPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException {
        super.endPage();
        MemoryStream buf = new MemoryStream();
        int len;
        ErrorDataWriter.writeHeader(buf);
        

        // Each record is written as an id, then the payload, and the payload length is then
        // inserted just after the id at position len. Record 0 holds the engine version and "2.1".
        buf.writeUTF8Int(0);
        len = buf.size();
        buf.writeStringJava2(Engine.getVersion());
        buf.writeStringJava2("2.1");
        buf.insertUTF8Int(len, buf.size() - len);
        
        if (formatVersion == 1) {
            buf.writeUTF8Int(5);
            len = buf.size();
            DocumentInfo documentInfo = getMetaData();
            String[] exportFormats = getMetaData().getEnabledFormats();
            // Options
            int options = 0;
            if (documentInfo.isFormPrint()) {
                options |= 1;
            }
            if (documentInfo.isPrintingEnabled()) {
                options |= 2;
            }
            if (documentInfo.isClipboardEnabled()) {
                options |= 4;
            }
            // The export bit is set when the format list is null, or when it is non-empty and its
            // first entry is not "export-not-enabled"; an empty array leaves the bit clear.
            if ( exportFormats==null || ( exportFormats.length > 0 && !"export-not-enabled".equals( exportFormats[0] ) ) ) {
                options |= 8;
            }
            if (documentInfo.isGroupTreeVisible()) {
                options |= 0x10;
            }
            if (ReportStartup.isFontAutoScaling()) {
                options |= 0x20;
            }
            if (PdfEncryptionUtils.isAes256Supported()) {
                options |= 0x80;
            }
            buf.writeUTF8Int(options);
            if (exportFormats == null) {
                buf.writeUTF8Int(0);
            } else {
                buf.writeUTF8Int(exportFormats.length);
                for (int i = 0; i < exportFormats.length; i++) {
                    buf.writeStringJava2(exportFormats[i]);
                }
            }
            // The extension is removed first and then the directory, e.g. "/reports/sales.rpt"
            // gives "/reports/sales" and then "sales". A single leading slash stays, because index
            // 0 fails the > 0 test: "/sales.rpt" gives "/sales".
            String sourcename = getMetaData().getTemplateUrl().getPath();
            int index = sourcename.lastIndexOf('.');
            if (index > 0) {
                sourcename = sourcename.substring(0, index);
            }
            index = sourcename.lastIndexOf('/');
            if (index > 0) {
                sourcename = sourcename.substring(index + 1); // base name
            }
            String title = getMetaData().getTitle();
            // A null or empty title falls back to the source name.
            if (title == null || title.length() == 0) {
                title = sourcename;
            }
            buf.writeStringJava2(title); // document title
            buf.writeStringJava2(sourcename);
            buf.insertUTF8Int(len, buf.size() - len);
        }
        
        buf.writeUTF8Int(6);
        len = buf.size();
        buf.writeUTF8Int(formatVersion);
        // Record 6 holds the counter, the printable width and height, the margins as left, right,
        // top and bottom, the orientation as 2 for landscape and 1 for portrait, and the print
        // date in milliseconds.
        buf.writeUTF8Int(width - leftMargin - rightMargin); // the printable area
        buf.writeUTF8Int(height - topMargin - bottomMargin); // the printable area
        buf.writeUTF8Int(leftMargin);
        buf.writeUTF8Int(rightMargin);
        buf.writeUTF8Int(topMargin);
        buf.writeUTF8Int(bottomMargin);
        buf.writeUTF8Int(landscape ? 2 : 1);
        buf.writeLong(getMetaData().getPrintDate().getTime());
        buf.insertUTF8Int(len, buf.size() - len);
        
        PagesList pagesList = getPageList();
        // Fonts are written before draw commands, and the checksum is added only after both.
        layoutState.writeTo(buf, pagesList);
        groupRenderer.writeTo(buf);

        ErrorDataWriter.writeChecksum(buf);
        pagesList.addPage(buf.toByteArray());
        // The counter advances here, so later pages skip record 5 and pass a higher value to
        // setScale.
        layout.setScale(++formatVersion);
    }

    /**
     * Hook for where finished page blocks go; JavaImageRenderer returns its own list here so that
     * it can print from the blocks.
     */
    protected PagesList getPageList() {
        return getPages();
    }

}
