/*
 * Connects the generic document writer callbacks to an ODS package builder. setOutput wraps the
 * output in a PageOutputStream and creates a single OdsDocumentBuilder. It then creates the sheet
 * writer and the text measurer, which share that builder and so share its style caches and font
 * mapping. setOutput must run before the other methods, because they use documentBuilder, which
 * stays null until then. startDocument opens the content part before the sheet writer starts, and
 * endDocument lets the sheet writer finish before the builder writes the remaining parts and
 * closes the ZIP stream.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.PageRenderer;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.report.renderer.opendocument.PageOutputStream;

import java.util.Map;
import java.util.Properties;

/**
 * A document writer for OpenDocument ODS export.
 */
public class OdsDocumentWriter extends DocumentWriter {

    /** The sheet writer. */
    private SheetWriter sheetWriter;

    /** The stream wrapper for the following document builder. */
    private PageOutputStream outputWrapper;

    /** The document builder. */
    private OdsDocumentBuilder documentBuilder;

    /** The text layout support. */
    private OdsTextMeasurer textMeasurer;

    /** The configured default cell distribution. */
    private static final ConfigValue<String> cellDistributionConfig = new ConfigValue<String>(ConfigKey.XLS_CELLDISTRIBUTION);

    /** The configured default for cell truncation. */
    private static final ConfigValue<Boolean> cellTruncateConfig = new ConfigValue<Boolean>(ConfigKey.XLS_CELLTRUNCATE);

    @Override
    public void setOutput(DocumentOutput output) throws ReportException {
        super.setOutput(output);

        outputWrapper = new PageOutputStream(output);
        documentBuilder = createDocumentBuilder(outputWrapper);
        sheetWriter = createSheetWriter(documentBuilder);
        textMeasurer = new OdsTextMeasurer(documentBuilder);
    }

    /**
     * Creates a document builder.
     *
     * @param output the output stream wrapper
     * @return the document builder
     * @throws ReportException when the document builder couldn't be created
     */
    protected OdsDocumentBuilder createDocumentBuilder(PageOutputStream output) throws ReportException {
        // Protected factory hook, so a subclass can supply its own builder for the wrapped stream.
        return new OdsDocumentBuilder(output);
    }

    /**
     * Creates a sheet output writer for the document writer.
     *
     * @param builder the document builder
     * @return the sheet writer
     * @throws ReportException when the sheet writer couldn't be created
     */
    protected SheetWriter createSheetWriter(OdsDocumentBuilder builder) throws ReportException {
        // Protected factory hook; the sheet writer it returns is also what getPageRenderer hands
        // out.
        return new SheetWriter(builder);
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        // beginContent writes the mimetype entry and the styles, then redirects XML output to a
        // temporary file. It must run before sheetWriter.startDocument, so that sheet content
        // lands in the content part.
        documentBuilder.beginContent();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("OdsDocumentWriter.startDocument"); //$NON-NLS-1$
        }
        sheetWriter.startDocument();
    }

    @Override
    public void endDocument() throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("OdsDocumentWriter.endDocument"); //$NON-NLS-1$
        }
        // The sheet writer closes its open content first, because finishContent ends the content
        // part, writes the style, settings and meta parts, and closes the ZIP stream.
        sheetWriter.endDocument();
        documentBuilder.finishContent();

        super.endDocument();
    }

    @Override
    public void setUserProperties(Properties prop) {
        super.setUserProperties(prop);

        /*
         * If prop is null, prop is newly initialized so we can evaluate default properties.
         */
        if (prop == null) {
            // With no properties, an empty set makes every lookup below fall back to its default.
            prop = new Properties();
        }

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("OdsDocument.setUserProperties"); //$NON-NLS-1$
            for (Map.Entry<Object, Object> involvedProperty : prop.entrySet()) {
                BaseUtils.debug(involvedProperty.getKey() + "=" + involvedProperty.getValue()); //$NON-NLS-1$
            }
        }

        // group splitting
        int groupLevel = Integer.parseInt(prop.getProperty("grouplevel", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        // A missing grouplevel counts as 0. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        documentBuilder.setGroupLevel(groupLevel);
        String celltruncate = prop.getProperty("celltruncate"); //$NON-NLS-1$
        if (celltruncate != null) {
            documentBuilder.setCelltruncate(Boolean.parseBoolean(celltruncate));
        } else { // default will be used
            // When no celltruncate property is given, the configured default is used.
            documentBuilder.setCelltruncate(cellTruncateConfig.get());
        }

        // group splitting
        boolean firstGroupAsSheets = Boolean.parseBoolean(prop.getProperty("firstgroupassheets", "false")); //$NON-NLS-1$ //$NON-NLS-2$
        documentBuilder.setFirstGroupAsSheets(firstGroupAsSheets);
        // An explicit celldistribution property overrides the configured default.
        documentBuilder.setCellDistribution(CellDistribution.valueOf(prop.getProperty("celldistribution", cellDistributionConfig.get()))); //$NON-NLS-1$
    }

    @Override
    public void setMargins(int topInch, int bottomInch, boolean isMetric, int left, int right, int top, int bottom) throws ReportException {
        super.setMargins(topInch, bottomInch, isMetric, left, right, top, bottom);
        // The same values are passed on unchanged. The builder only stores them for its margin
        // getters.
        documentBuilder.setMargins(topInch, bottomInch, isMetric, left, right, top, bottom);
    }

    @Override
    public void setColumnWidths(int[] columnWidths) {
        // The builder keeps the widths, and createTextStyle passes them on to the content writer.
        documentBuilder.setColumnWidths(columnWidths);
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("OdsDocumentWriter.startPage"); //$NON-NLS-1$
        }

        sheetWriter.startPage();
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("OdsDocumentWriter.endPage"); //$NON-NLS-1$
        }
    }

    @Override
    public PageRenderer getPageRenderer() {
        return sheetWriter;
    }

    @Override
    public RenderContext getRenderContext() {
        return textMeasurer;
    }

    @Override
    public void setDocumentInfo(DocumentInfo info) {
        super.setDocumentInfo(info);

        // When the thumbnail is not null, finishContent stores it as Thumbnails/thumbnail.png and
        // flags it in the package writer.
        documentBuilder.setThumbnailData(info.getThumbnailData());
        // Besides storing the locale, the builder caches a LocaleStyle and makes it the current
        // page style. Table, chart and frame writers read the locale when they are created.
        documentBuilder.setLocale(info.getLocale());
        documentBuilder.setCurrency(info.getCurrency());
        documentBuilder.setAuthor(info.getAuthor());
        documentBuilder.setKeywords(info.getKeywords());
        documentBuilder.setComments(info.getComments());
        String title = info.getTitle();
        // A null or empty title becomes "Table1".
        if (title == null || title.isEmpty()) {
            title = "Table1"; //$NON-NLS-1$
        }
        documentBuilder.setTitle(title);
        documentBuilder.setSubject(info.getSubject());
        documentBuilder.setCreationDate(info.getCreationDate());
        // This date sets the ZIP entry timestamps. If it is null, the builder uses the current
        // time on first use.
        documentBuilder.setDate(info.getDate());
    }

    @Override
    public void cleanup() {
        // The null check covers cleanup running before setOutput has created a builder.
        if (documentBuilder != null) {
            documentBuilder.cleanupTempFile();
        }
    }

}
