package com.inet.report.renderer.od.ods;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.ChartInfo;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.FrameInfo;
import com.inet.report.renderer.doc.TableInfo;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class to build an ODS document.
 */
class OdsDocumentBuilder {

    /** The XML stream writer. */
    private final XMLStreamWriter xmlWriter;

    /** The ZIP package output stream. */
    private final ZipOutputStream zipStream;

    /** The buffered ZIP package output stream. */
    private final BufferedOutputStream bufferedZipStream;

    /** The temporary content file. */
    private File tempFile;

    /** The buffered temporary content file output. */
    private OutputStream tempOutput;

    /** The stream writer for the temporary content stream. */
    private XMLStreamWriter tempXmlWriter;

    /** The stream writer for either the permanent or temporary stream. */
    private XMLStreamWriter currentWriter;

    /** The meta info writer. */
    private final MetaWriter metaWriter;

    /** The styles writer. */
    private final StylesWriter stylesWriter;

    /** The document content writer. */
    private final ContentWriter contentWriter;

    /** The setting writer. */
    private final SettingsWriter settingsWriter;

    /** The package writer. */
    private final PackageWriter packageWriter;

    /** The defined text styles. */
    private final IdCounter textStyleIds = new IdCounter(0);

    /** The defined column styles. */
    private final IdCounter columnStyleIds = new IdCounter(0);

    /** The defined table row styles. */
    private final IdCounter rowStyleIds = new IdCounter(0);

    /** The defined paragraph styles. */
    private final IdCounter paragraphStyleIds = new IdCounter(0);

    /** The defined table cell styles. */
    private final IdCounter cellStyleIds = new IdCounter(0);

    /** The defined draw styles. */
    private final IdCounter drawStyleIds = new IdCounter(0);

    /** The defined graphic styles. */
    private final IdCounter graphicStyleIds = new IdCounter(0);

    /** The defined image styles. */
    private final IdCounter imageStyleIds = new IdCounter(0);

    /** The defined shape styles. */
    private final IdCounter shapeStyleIds = new IdCounter(0);

    /** The defined PageStyles. */
    private final IdCounter styleCache = new IdCounter(1_000);

    /** The used font families. */
    private final Map<String, FontFamily> fontFamilies = new HashMap<>();

    /** The font name mapping from AWT to OpenDocument. */
    private static final Map<String, String> fontMapping = new ConcurrentHashMap<>();

    /** Configuration for the font mapping. */
    private static final ConfigValues fontMappingConfig = new ConfigValues(new ConfigKey[] {
        ConfigKey.FONTMAPPING_XLS_MONOSPACED,
        ConfigKey.FONTMAPPING_XLS_SERIF,
        ConfigKey.FONTMAPPING_XLS_SANSSERIF }) {

        // Invoked whenever one of the three configured keys changes; it overwrites the shared
        // static mapping, so every builder sees the new names from its next mapFontName call on.
        protected void changed() {
            fontMapping.put(Font.MONOSPACED, (String)get(ConfigKey.FONTMAPPING_XLS_MONOSPACED)); //$NON-NLS-1$
            fontMapping.put(Font.SERIF, (String)get(ConfigKey.FONTMAPPING_XLS_SERIF));
            fontMapping.put(Font.SANS_SERIF, (String)get(ConfigKey.FONTMAPPING_XLS_SANSSERIF));
        }
    };

    /** The report element count. */
    private int groupCounter;

    /** The report page count. */
    private int pageCounter;

    /** The number of sheets written. */
    private int sheetCounter;

    /** The thumbnail data. */
    private byte[] thumbnailData;

    /** The current locale. */
    private Locale locale;

    /** The current currency. */
    private Currency currency;

    /**
     * The sheet title; OdsDocumentWriter.setDocumentInfo replaces a null or empty title with
     * "Table1", so after that call it is never empty.
     */
    private String title;

    /** The current column widths. */
    private int[] columnWidths;

    /** The current page style. */
    private PageStyle pageStyle;

    /** The current draw element counter. */
    private int drawCounter;

    /** The export date. */
    private Date date;

    /** The group level for group splitting. */
    private int groupLevel;

    /** Whether cell contents are truncated. */
    private boolean celltruncate;

    /** The first groups should be rendered as sheets. */
    private boolean firstGroupAsSheets;

    /** The cell distribution to apply on export. */
    private CellDistribution cellDistribution;

    /** The top margin in twips. */
    private int marginTopTwips;

    /** The bottom margin in twips. */
    private int marginBottomTwips;

    /** Whether the margins are defined. */
    private boolean marginsSet;

    /** The top margin in characters. */
    private int marginTop;

    /** The left margin in characters. */
    private int marginLeft;

    /** The bottom margin in characters. */
    private int marginBottom;

    /** The right margin in characters. */
    private int marginRight;


    /**
     * Creates a new instance.
     *
     * @param stream the ZIP package output stream
     * @throws ReportException when the stream couldn't be written
     */
    OdsDocumentBuilder(OutputStream stream) throws ReportException {
        // The buffer wraps the ZIP stream, and the XML writer writes into the buffer, so the
        // buffer must be flushed before each entry is closed; closeZipEntry flushes through
        // currentWriter for this reason.
        zipStream = new ZipOutputStream(stream);
        bufferedZipStream = new BufferedOutputStream(zipStream);

        // This writer stays bound to the ZIP stream for the whole document; content is redirected
        // to a temporary file between beginContent and finishContent, and styles, settings and
        // meta are written here.
        xmlWriter = createXmlWriter(bufferedZipStream);
        currentWriter = xmlWriter;

        metaWriter = new MetaWriter(this);
        contentWriter = new ContentWriter(this);
        stylesWriter = new StylesWriter(this);
        settingsWriter = new SettingsWriter(this);
        packageWriter = new PackageWriter(this);
        // The four main parts are registered up front so the package manifest lists them even
        // though they are written later, in finishContent.
        packageWriter.addPart("content.xml"); //$NON-NLS-1$
        packageWriter.addPart("styles.xml"); //$NON-NLS-1$
        packageWriter.addPart("meta.xml"); //$NON-NLS-1$
        packageWriter.addPart("settings.xml"); //$NON-NLS-1$

        // Seeds a fixed set of families so they are declared in the font faces even when no
        // element registers them.
        initFontFamilies();
    }

    /**
     * Creates an XML stream writer.
     *
     * @param stream the stream
     * @return the XML stream writer
     * @throws ReportException when the writer couldn't be created
     */
    private static XMLStreamWriter createXmlWriter(OutputStream stream) throws ReportException {
        try {
            XMLOutputFactory factory = LoaderUtils.newXMLOutputFactory();
            // The encoding given here must match the encoding argument later passed to
            // writeStartDocument, or the declared and actual encodings differ.
            return factory.createXMLStreamWriter(stream, "UTF-8"); //$NON-NLS-1$
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the document header.
     *
     * @param encoding the document encoding
     * @param version the document version
     * @throws ReportException when the header couldn't be written
     */
    void writeStartDocument(String encoding, String version) throws ReportException {
        try {
            currentWriter.writeStartDocument(encoding, version);
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes a start element.
     *
     * @param name the element name
     * @throws ReportException when the element couldn't be written
     */
    void writeStartElement(String name) throws ReportException {
        try {
            currentWriter.writeStartElement(name);
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes an attribute.
     *
     * @param name the attribute name
     * @param value the attribute value
     * @throws ReportException when the attribute couldn't be written
     */
    void writeAttribute(String name, String value) throws ReportException {
        try {
            currentWriter.writeAttribute(name, value);
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes an end element.
     *
     * @throws ReportException when the element couldn't be written.
     */
    void writeEndElement() throws ReportException {
        try {
            currentWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes an empty element without any child elements and start and end tag.
     *
     * @param name the element name
     * @throws ReportException when the element couldn't be written
     */
    void writeEmptyElement(String name) throws ReportException {
        try {
            currentWriter.writeEmptyElement(name);
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes an element's character data.
     *
     * @param text the text character sequence
     * @throws ReportException when the characters couldn't be written
     */
    void writeCharacters(String text) throws ReportException {
        try {
            currentWriter.writeCharacters(text);
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes an element's character data and replaces every two spaces with an explicit space element. For performance reasons it doesn't write a copy of the text with
     * replaced spaces but works with indices in the original text and creates sub strings. These sub strings are reused to detect double spaces at the boundary of two
     * sub strings.
     *
     * @param text text the text character sequence
     * @throws ReportException when the characters couldn't be written
     */
    void writeTextWithSpaces(String text) throws ReportException {
        TextSplitter splitter = TextSplitter.getInstance();
        splitter.setText(text);

        // Starting as true means a leading run of spaces is treated like spaces after an earlier
        // space; the text splitter then decides how the first space is written.
        boolean lastCharWasSpace = true;
        int count = text.length();
        for (int i = 0; i < count; i++) {
            if (text.charAt(i) == ' ') {
                if (lastCharWasSpace) {
                    // A second consecutive space: if a space is already pending it is dropped and
                    // the run restarts here; otherwise the pending word is written up to the
                    // previous character so the double space starts a new segment at i - 1.
                    if (splitter.hasPendingSpace()) {
                        splitter.clearPendingSpace();
                        splitter.setStart(i);
                    } else if (splitter.hasPendingWord()) {
                        splitter.writeText(currentWriter, i - 1);
                        splitter.clearPendingSpace();
                        splitter.setStart(i - 1);
                    }
                } else {
                    lastCharWasSpace = true;
                }
            } else {
                // First character after a run of spaces: flush what was collected before this
                // word, then start the next segment at i.
                if (lastCharWasSpace) {
                    if (splitter.hasWord()) {
                        splitter.writeText(currentWriter, i);
                        splitter.endWord();
                        splitter.setStart(i);
                    } else if (splitter.hasPendingSpace()) {
                        splitter.endWord();
                        splitter.setStart(i);
                    }
                    lastCharWasSpace = false;
                }
            }
        }
        // Writes whatever remains from the last segment start to the end of the text; reset clears
        // the splitter for the next call, since getInstance may hand back the same instance.
        splitter.writeText(currentWriter, count);
        splitter.reset();
    }

    /**
     * Writes the document end.
     *
     * @throws ReportException when the end couldn't be written
     */
    void writeEndDocument() throws ReportException {
        try {
            currentWriter.writeEndDocument();
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the temporary document part to the ZIP package.
     *
     * @throws ReportException when the writing failed
     */
    void finishTempFile() throws ReportException {
        try {
            // The temporary XML writer and its file stream must be closed before the file is read,
            // or buffered content would be missing from the copy.
            tempXmlWriter.close();
            tempOutput.close();

            FileInputStream input = new FileInputStream(tempFile);
            // Copies into the buffered ZIP stream, so the data lands in whichever ZIP entry the
            // caller opened before this call.
            IOFunctions.copyData(input, bufferedZipStream);
            input.close();
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            // Runs on success and failure alike, so the temporary file is deleted even when
            // copying fails.
            cleanupTempFile();
        }
    }

    /**
     * Deletes the temporary content file.
     */
    public void cleanupTempFile() {
        // Closing an already closed stream is harmless here, which lets this run after
        // finishTempFile and again from OdsDocumentWriter.cleanup.
        try {
            tempOutput.close();
        } catch (IOException e) {
            // ignore
        }
        // The result of delete is ignored; a file that cannot be removed is left behind silently.
        tempFile.delete();
    }

    /**
     * Writes a generic ZIP entry with data.
     *
     * @param entryName the entry name
     * @param data the entry data
     * @param level the ZIP compression level (0 for none, 9 for highest)
     */
    private void writeZipEntry(String entryName, byte[] data, int level) {
        try {
            // The level applies to the entry started next; it must be set before putNextEntry.
            zipStream.setLevel(level);

            ZipEntry entry = new ZipEntry(entryName);
            // All entries carry the export date, so an explicitly set date gives identical
            // timestamps across the package.
            entry.setTime(getDate().getTime());
            // Level 0 stores the data uncompressed with the STORED method, which needs the size and
            // the CRC before the entry starts.
            if (level == ZipOutputStream.STORED && data != null) {
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data, 0, data.length);
                entry.setCrc(crc.getValue());
            }

            zipStream.putNextEntry(entry);
            // With null or empty data only the entry header is started; the caller writes the body
            // and then calls closeZipEntry.
            if (data != null && data.length > 0) {
                zipStream.write(data, 0, data.length);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Starts a ZIP entry.
     *
     * @param entryName the entry name
     */
    void startZipEntry(String entryName) {
        writeZipEntry(entryName, (byte []) null, 9);
    }

    /**
     * Writes a text to a ZIP entry.
     *
     * @param entryName the entry name
     * @param text the text
     */
    void writeZipEntryText(String entryName, String text) {
        // Every text entry is written with the STORED constant as its level.
        writeZipEntry(entryName, BaseUtils.getBytes(text), ZipOutputStream.STORED);
    }

    /**
     * Closes a ZIP entry.
     */
    void closeZipEntry() {
        try {
            // Flushes the XML writer so its buffered output reaches the ZIP stream before the
            // entry is closed; skipping this would put XML into the wrong entry.
            currentWriter.flush();
            zipStream.closeEntry();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Begins the report content part.
     *
     * @throws ReportException when the content couldn't be started
     */
    void beginContent() throws ReportException {
        // The mimetype entry is written first, before any other entry in the package.
        writeZipEntryText("mimetype", "application/vnd.oasis.opendocument.spreadsheet"); //$NON-NLS-1$ //$NON-NLS-2$
        closeZipEntry();

        // Styles are completed before content starts, while currentWriter still points at the ZIP
        // stream.
        stylesWriter.finish();

        try {
            // Content goes to a temporary file because the automatic styles and font faces it uses
            // are only known once the content is done, yet they are written first, from
            // finishContent.
            tempFile = File.createTempFile("ods", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
            tempOutput = new BufferedOutputStream(new FileOutputStream(tempFile));
            tempXmlWriter = createXmlWriter(tempOutput);
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }

        // From here on, every write* call of this builder goes to the temporary file until
        // finishContent switches back.
        currentWriter = tempXmlWriter;
        contentWriter.begin();
    }

    /**
     * Finishes the report content part.
     *
     * @throws ReportException when the content couldn't be written
     */
    void finishContent() throws ReportException {
        contentWriter.end();

        // Switches back to the ZIP writer before the styles collected while writing content are
        // emitted.
        currentWriter = xmlWriter;
        contentWriter.writeStyleCache(styleCache.getAll());
        contentWriter.writeParagraphStyles(paragraphStyleIds.getAll());
        contentWriter.writeCellStyles(cellStyleIds.getAll());
        contentWriter.writeRowStyles(rowStyleIds.getAll());
        contentWriter.writeColumnStyles(columnStyleIds.getAll());

        // The font list is built once and handed to both the content and settings writers, so both
        // declare the same families.
        List<FontFamily> fontFamilyList = IdCounter.toList(fontFamilies.values());
        contentWriter.writeFontFaces(fontFamilyList);
        contentWriter.writeDrawStyles(drawStyleIds.getAll());
        contentWriter.writeGraphicStyles(graphicStyleIds.getAll());
        contentWriter.writeTextStyles(textStyleIds.getAll());
        contentWriter.finish();

        settingsWriter.writeFontFaces(fontFamilyList);
        settingsWriter.writeShapeStyles(shapeStyleIds.getAll());
        settingsWriter.writeImageStyles(imageStyleIds.getAll());
        settingsWriter.finish();

        metaWriter.setGroupCounter(groupCounter);
        metaWriter.setPageCounter(pageCounter);
        metaWriter.setSheetCounter(sheetCounter);
        metaWriter.finish();

        // A thumbnail is written only when thumbnail data was set; the package manifest is then
        // told it exists.
        if (thumbnailData != null) {
            writeZipEntryStream("Thumbnails/thumbnail.png", new ByteArrayInputStream(thumbnailData)); //$NON-NLS-1$
            packageWriter.setHasThumbnail(true);
        }

        // The manifest is written last so it can list pictures and the thumbnail added earlier.
        packageWriter.finish();

        try {
            // Closing the ZIP stream writes the central directory and also closes the underlying
            // output stream.
            zipStream.close();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Creates a new text style.
     *
     * @param contentBuilder the text style content builder
     * @return the created text style
     * @throws ReportException when the style couldn't be created
     */
    TextStyleRef createTextStyle(String contentBuilder) throws ReportException {
        // Every text style request counts as one report element for the meta statistics, even when
        // an equal style is already cached.
        incrementGroupCounter();

        // Equal builders are collapsed to a single cached instance, so callers must use the
        // returned object, not the one they passed in.
        TextStyleBuilder textProperties = cacheTextStyle(newTextStyleBuilder());
        return contentWriter.createTextStyleRef(contentBuilder, textProperties, columnWidths);
    }

    /**
     * Creates a text style.
     *
     * @return the text style builder
     */
    TextStyleBuilder newTextStyleBuilder() {
        return new TextStyleBuilder(this);
    }

    /**
     * Creates a column style.
     *
     * @param headerRows the number of header rows that must appear on every page
     * @return the column style builder
     */
    ColumnStyleBuilder createColumnStyle(int headerRows) {
        return cacheColumnStyle(new ColumnStyleBuilder(this, headerRows));
    }

    /**
     * Creates a row style.
     *
     * @param rowHeight the row height in twips
     * @return the row style builder
     */
    RowStyleBuilder createRowStyle(int rowHeight) {
        return cacheRowStyle(new RowStyleBuilder(this, rowHeight));
    }

    /**
     * Creates a new cell style for spreadsheet documents.
     *
     * @param pageStyle page style
     * @return the new cell style
     */
    CellStyleBuilder createCellStyle(PageStyle pageStyle) {
        return new CellStyleBuilder(this, pageStyle);
    }

    /**
     * Creates a new paragraph style.
     *
     * @param alignment the text alignment
     * @param shrinkToFit the number of characters to shrink the text to fit the line
     * @return the new paragraph style
     */
    ImageStyleBuilder createParagraphStyle(Alignment.Kind alignment, float shrinkToFit) {
        return new ImageStyleBuilder(this, alignment, shrinkToFit);
    }

    /**
     * Creates a new draw table style.
     *
     * @param shrinkToFit the number of numbers to shrink the text to fit the available cell width
     * @param rotationTenPercents the rotation by tens of a percent
     * @return the new draw table style
     */
    DrawStyleBuilder createDrawStyle(float shrinkToFit, int rotationTenPercents) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.DRAW, shrinkToFit, rotationTenPercents);
    }

    /**
     * Creates a new draw table style.
     *
     * @param alignment the text alignment
     * @param shrinkToFit the number of numbers to shrink the text to fit the available cell width
     * @param rotationTenPercents the rotation by tens of a percent
     * @return the new draw table style
     */
    DrawStyleBuilder createDrawStyleWithAlign(Alignment.Kind alignment, float shrinkToFit, int rotationTenPercents) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.DRAW, alignment, shrinkToFit, rotationTenPercents);
    }

    /**
     * Creates a new draw table style.
     *
     * @param rotationTenPercents the rotation by tens of a percent
     * @return the new draw table style
     */
    DrawStyleBuilder createTextDrawStyle(int rotationTenPercents) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.TEXT, rotationTenPercents);
    }

    /**
     * Creates a new draw table style.
     *
     * @param fillColor the fill color
     * @return the new draw table style
     */
    DrawStyleBuilder createSolidFillStyle(int fillColor) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.FILL_SOLID, fillColor);
    }

    /**
     * Creates a new draw table style.
     *
     * @param gradient the gradient style name
     * @return the new draw table style
     */
    DrawStyleBuilder createGradientFillStyle(String gradient) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.FILL_GRADIENT, gradient);
    }

    /**
     * Creates a new draw table style.
     *
     * @param image the image style name
     * @return the new draw table style
     */
    DrawStyleBuilder createBitmapFillStyle(String image) {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.FILL_BITMAP, image);
    }

    /**
     * Creates a new draw table style.
     *
     * @return the new draw table style
     */
    DrawStyleBuilder createImageFillStyle() {
        return new DrawStyleBuilder(this, DrawStyleBuilder.Type.FILL_IMAGE);
    }

    /**
     * Creates a new paragraph style builder from a source.
     *
     * @param source the source
     * @return the paragraph style builder
     */
    ParagraphStyleBuilder createColumnRef(ColumnRefSource source) {
        return new ParagraphStyleBuilder(this, source);
    }

    /**
     * Creates a new paragraph style builder.
     *
     * @param type the type of the filled rectangle
     * @param industrialRatio the industrial scale factor
     * @param dpi the dpi resolution
     * @param a aspect
     * @param s shrink to fit
     * @param c clip image
     * @param p preserve ratio
     * @return the new paragraph style builder
     */
    ParagraphStyleBuilder createImageStyle(String type,
        float industrialRatio,
        int dpi,
        boolean a,
        boolean s,
        boolean c,
        boolean p) {
        return new ParagraphStyleBuilder(this, type, industrialRatio, dpi, a, s, c, p);
    }

    /**
     * Creates a new paragraph style builder with default values.
     *
     * @return the new paragraph style builder
     */
    ParagraphStyleBuilder createGraphicStyle() {
        return new ParagraphStyleBuilder(this);
    }

    /**
     * Creates a table cell writer.
     *
     * @param table the table
     * @return the table cell writer
     */
    TableCellWriter createTableCellWriter(TableInfo table) {
        return new TableCellWriter(this, locale, currency, table);
    }

    /**
     * Creates a table row writer.
     *
     * @param table the table
     * @return the table row writer
     */
    TableRowWriter createTableRowWriter(TableInfo table) {
        return new TableRowWriter(this, locale, currency, table);
    }

    /**
     * Creates a table writer.
     *
     * @param table the table object
     * @return the table writer
     */
    TableWriter createTableWriter(TableInfo table) {
        return new TableWriter(this, locale, currency, table);
    }

    /**
     * Creates a chart writer.
     *
     * @param info chart printer info
     * @return the chart writer
     */
    ChartWriter createChartWriter(ChartInfo info) {
        return new ChartWriter(this, locale, info);
    }

    /**
     * Creates a page writer.
     *
     * @param format the format titles
     * @return the page writer
     */
    PageWriter createPageWriter(DateFormatSettings format) {
        return new PageWriter(this, locale, format);
    }

    /**
     * Creates a frame writer.
     *
     * @param table The frame info
     * @param dateFormat The date format settings of the element
     * @param timeFormat The time format settings of the element
     * @return The new frame writer
     */
    FrameWriter createFrameWriter(FrameInfo table, DateFormatSettings dateFormat, TimeFormatSettings timeFormat) {
        return new FrameWriter(this, locale, table, dateFormat, timeFormat);
    }

    /**
     * Creates a image writer.
     *
     * @param format The format titles
     * @return The new image writer
     */
    ImageWriter createImageWriter(TimeFormatSettings format) {
        return new ImageWriter(this, locale, format);
    }

    /**
     * Caches a page style.
     *
     * @param style the page style
     * @return the cached page style
     */
    PageStyle cachePageStyle(PageStyle style) {
        // Page styles are numbered from 1000 while the other style kinds start at 0.
        return (PageStyle)styleCache.getOrAdd(style);
    }

    /**
     * Creates a graphic style builder.
     *
     * @return the graphic style builder
     */
    GraphicStyleBuilder createShapeStyleBuilder() {
        return new GraphicStyleBuilder(this);
    }

    /**
     * Creates a new paint style.
     *
     * @param paint the paint
     * @return the new paint style
     */
    PaintStyle createPaintStyle(Paint paint) {
        return new PaintStyle(this, paint);
    }

    /**
     * Creates a gradient style to be used with draw:gradient style elements.
     *
     * @param paint the paint object with gradient parameters
     * @param area the absolute area of the Graphics superclass object
     * @return the radial gradient style builder
     */
    GradientStyle createRadialGradientStyle(RadialGradientPaint paint, Rectangle2D area) {
        return new GradientStyle(this, paint, area);
    }

    /**
     * Creates a texture style builder.
     *
     * @param paint the paint object with the URL of the texture
     * @return the new texture style
     */
    TextureStyle createTextureStyle(TexturePaint paint) {
        return new TextureStyle(this, paint);
    }

    /**
     * Adds a text style to the defined styles.
     *
     * @param style the text style
     * @return the text style value to reuse as short reference
     */
    TextStyleBuilder cacheTextStyle(TextStyleBuilder style) {
        return (TextStyleBuilder)textStyleIds.getOrAdd(style);
    }

    /**
     * Adds a column style to the defined styles.
     *
     * @param builder the column style
     * @return the column style to reuse as short reference
     */
    ColumnStyleBuilder cacheColumnStyle(ColumnStyleBuilder builder) {
        return (ColumnStyleBuilder)columnStyleIds.getOrAdd(builder);
    }

    /**
     * Adds a row style to the defined styles.
     *
     * @param builder the row style
     * @return the row style to reuse as short reference
     */
    RowStyleBuilder cacheRowStyle(RowStyleBuilder builder) {
        return (RowStyleBuilder)rowStyleIds.getOrAdd(builder);
    }

    /**
     * Adds a cell style to the defined styles.
     *
     * @param style the cell style
     * @return the cell style value to reuse as short reference
     */
    CellStyleBuilder cacheCellStyle(CellStyleBuilder style) {
        return (CellStyleBuilder)cellStyleIds.getOrAdd(style);
    }

    /**
     * Adds a paragraph style to the defined styles.
     *
     * @param style the paragraph style
     * @return the paragraph style value to reuse as short reference
     */
    ParagraphStyleBuilder cacheParagraphStyle(ParagraphStyleBuilder style) {
        return (ParagraphStyleBuilder)paragraphStyleIds.getOrAdd(style);
    }

    /**
     * Adds a draw style to the defined styles.
     *
     * @param style the draw style
     * @return the draw style value to reuse as short reference
     */
    DrawStyleBuilder cacheDrawStyle(DrawStyleBuilder style) {
        return (DrawStyleBuilder)drawStyleIds.getOrAdd(style);
    }

    /**
     * Adds a image style to the defined styles.
     *
     * @param style the image style
     * @return the image style value to reuse as short reference
     */
    ImageStyleBuilder cacheImageStyle(ImageStyleBuilder style) {
        return (ImageStyleBuilder)imageStyleIds.getOrAdd(style);
    }

    /**
     * Adds a graphic style to the defined styles.
     *
     * @param style the graphic style
     * @return the graphic style value to reuse as short reference
     */
    GraphicStyleBuilder cacheGraphicStyle(GraphicStyleBuilder style) {
        return (GraphicStyleBuilder)graphicStyleIds.getOrAdd(style);
    }

    /**
     * Adds a shape style to the defined styles.
     *
     * @param style the shape style
     * @return the shape style to reuse as a short reference
     */
    ShapeStyle cacheShapeStyle(ShapeStyle style) {
        return (ShapeStyle)shapeStyleIds.getOrAdd(style);
    }

    /**
     * Registers a font family.
     *
     * @param name the font name
     * @return the registered font name
     */
    String registerFontFamily(String name) {
        String mappedName = mapFontName(name);
        // Keys are mapped names, so AWT logical families that map to one target name share a
        // single entry.
        FontFamily2 fontFamily = (FontFamily2)fontFamilies.get(mappedName);
        if (fontFamily == null) {
            fontFamilies.put(mappedName, new FontFamily2(this, mappedName, mappedName));
        }
        return mappedName;
    }

    /**
     * Maps an AWT font family name to the name with the OpenDocument name.
     *
     * @param name the AWT font family name
     * @return the OpenDocument font family name
     */
    String mapFontName(String name) {
        // Names without a configured mapping pass through unchanged; a null name yields null.
        String value = fontMapping.get(name);
        if (value == null) {
            value = name;
        }
        return value;
    }

    /**
     * Initializes the font families.
     */
    private void initFontFamilies() {
        fontFamilies.put("Arial", new FontFamily2(this, "Arial", "Arial")); //$NON-NLS-1$ //$NON-NLS-2$
        fontFamilies.put("Lucida Sans Unicode", new FontFamily2(this, "Lucida Sans Unicode", "Lucida Sans Unicode")); //$NON-NLS-1$ //$NON-NLS-2$
        fontFamilies.put("SimSun", new FontFamily2(this, "SimSun", "SimSun")); //$NON-NLS-1$ //$NON-NLS-2$
        fontFamilies.put("Tahoma", new FontFamily2(this, "Tahoma", "Tahoma")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Writes PNG data as a picture of the package.
     *
     * @param bytes the PNG data
     * @return the image path
     */
    String writeThumbnailPng(byte[] bytes) {
        // Registers the picture in the manifest first to obtain its package path, then writes the
        // bytes under that path.
        String path = packageWriter.addPicture("text/png"); //$NON-NLS-1$
        writeZipEntryStream(path, new ByteArrayInputStream(bytes));
        return path;
    }

    /**
     * Writes a PNG image.
     *
     * @param img the image to write
     * @return the image path
     */
    String writeImagePng(Image img) {
        return writeThumbnailPng( PNGEncoder.getPNGImageData(img)); 
    }

    /**
     * Writes a ZIP entry from an input stream. The input stream is closed by this method.
     *
     * @param entryName the entry name
     * @param inputStream the entry input stream
     */
    void writeZipEntryStream(String entryName, InputStream inputStream) {
        // Starts the entry at compression level 9 and copies one byte at a time.
        startZipEntry(entryName);

        try {
            int data;
            while ((data = inputStream.read()) != -1) {
                zipStream.write(data);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // The stream is closed even when reading fails; an IOException from close replaces any
            // earlier one.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }

        closeZipEntry();
    }

    /**
     * Increments the group counter.
     */
    void incrementGroupCounter() {
        ++groupCounter;
    }

    /**
     * Increments the page counter.
     */
    void incrementPageCounter() {
        ++pageCounter;
    }

    /**
     * Sets the thumbnail data.
     *
     * @param thumbnailData the thumbnail data
     */
    void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Sets the locale.
     *
     * @param locale the locale
     */
    void setLocale(Locale locale) {
        this.locale = locale;
        // Each locale change caches a locale page style and makes it the current one; an equal
        // cached style is reused.
        setPageStyle(cachePageStyle(new LocaleStyle(this, locale)));
    }

    /**
     * Sets the currency.
     *
     * @param currency the currency
     */
    void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Sets the column widths.
     *
     * @param columnWidths the column widths in twips
     */
    void setColumnWidths(int[] columnWidths) {
        this.columnWidths = columnWidths;
        // Debug output lists each width with the running right edge, e.g. widths 1440 and 720
        // print positions 1440 and 2160.
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("**********************************************"); //$NON-NLS-1$
            BaseUtils.debug("columnWidths[twips]\t\t\tposition[twips]"); //$NON-NLS-1$
            int tmp = 0;
            for (int c = 0; c < columnWidths.length; c++) {
                tmp += this.columnWidths[c];
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("c[" + c + "] " + this.columnWidths[c] + "\t\t\t\t" + tmp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            BaseUtils.debug("**********************************************"); //$NON-NLS-1$
        }
    }

    /**
     * Sets the page style.
     *
     * @param pageStyle the page style
     */
    void setPageStyle(PageStyle pageStyle) {
        this.pageStyle = pageStyle;
    }

    /**
     * Returns the current page style.
     *
     * @return the page style
     */
    PageStyle getPageStyle() {
        return pageStyle;
    }

    /**
     * Creates a text frame writer.
     *
     * @param style the frame draw style
     * @param width the frame width as text
     * @param height the frame height as text
     * @param xPos the frame horizontal position
     * @param bounds the frame bounds in twips
     * @param transform the frame transformation matrix
     * @return the text frame writer
     */
    TextFrameWriter createTextFrameWriter(DrawStyleBuilder style,
        String width,
        String height,
        String xPos,
        Rectangle2D bounds,
        AffineTransform transform) {
        // Each frame takes the next draw counter value, so frames created in this builder get
        // distinct numbers.
        return new TextFrameWriter(this, style, width, height, xPos, bounds, transform, drawCounter++);
    }

    /**
     * Creates an image frame writer.
     *
     * @param drawStyle the frame draw style
     * @param imagePath the image path within the output package
     * @param image the image to get the loader from
     * @param bounds the frame bounds in twips
     * @param transform the frame transformation matrix
     * @param descr The image description (Alttext) or {@code null} for no alt text
     * @return the image frame writer
     */
    ImageFrameWriter createImageFrameWriter(DrawStyleBuilder drawStyle,
        String imagePath,
        byte[] image,
        Rectangle bounds,
        AffineTransform transform, String descr) {
        return new ImageFrameWriter(this, drawStyle, imagePath, image, bounds, transform, descr, drawCounter++);
    }

    /**
     * Sets the creation date.
     *
     * @param creationDate the creation date
     */
    void setCreationDate(Date creationDate) {
        metaWriter.setCreationDate(creationDate);
    }

    /**
     * Sets the author.
     *
     * @param author the author
     */
    void setAuthor(String author) {
        metaWriter.setAuthor(author);
    }

    /**
     * Sets the keywords.
     *
     * @param keywords the keywords
     */
    void setKeywords(String keywords) {
        metaWriter.setKeywords(keywords);
    }

    /**
     * Sets a comment.
     *
     * @param comment the comment
     */
    void setComments(String comment) {
        metaWriter.setComments(comment);
    }

    /**
     * Sets a subject.
     *
     * @param subject the subject
     */
    void setSubject(String subject) {
        metaWriter.setSubject(subject);
    }

    /**
     * Returns the title.
     *
     * @return the title, maybe {@code null}
     */
    String getTitle() {
        return title;
    }

    /**
     * Sets a title.
     *
     * @param title the title
     */
    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets whether sheets are enabled. Non enabled sheets contain only a single table with all pages.
     *
     * @param v true when sheets are enabled
     */
    void setSheetsEnabled(boolean v) {
        contentWriter.setSheetsEnabled(v);
    }

    /**
     * Returns the export date.
     *
     * @return the export date
     */
    Date getDate() {
        // Lazily fixed on first use, so all ZIP entries share one timestamp even if no date was
        // set.
        if (date == null) {
            date = new Date();
        }
        return date;
    }

    /**
     * Sets the export date.
     *
     * @param date the export date
     */
    void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns the group level.
     *
     * @return the group level
     */
    int getGroupLevel() {
        return groupLevel;
    }

    /**
     * Sets the group level.
     *
     * @param groupLevel the group level
     */
    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    /**
     * Returns whether cell contents are truncated.
     *
     * @return whether cell contents are truncated
     */
    boolean isCelltruncate() {
        return celltruncate;
    }

    /**
     * Sets whether cell contents are truncated.
     *
     * @param celltruncate whether cell contents are truncated
     */
    public void setCelltruncate(boolean celltruncate) {
        this.celltruncate = celltruncate;
    }

    /**
     * Sets the cell distribution to apply on export.
     *
     * @param celldistribution the cell distribution to apply on export (may be {@code null})
     */
    public void setCellDistribution(@Nullable CellDistribution celldistribution) {
        this.cellDistribution = celldistribution;
    }

    /**
     * Returns the cell distribution to apply on export.
     *
     * @return the cell distribution, may be {@code null}
     */
    @Nullable
    public CellDistribution getCellDistribution() {
        return cellDistribution;
    }

    /**
     * Returns whether the first group is rendered as a separate sheet.
     *
     * @return {@code true} when the first group is rendered as a separate sheet
     */
    boolean isFirstGroupAsSheets() {
        return firstGroupAsSheets;
    }

    /**
     * Sets whether the first groups are rendered as a separate sheet.
     *
     * @param firstGroupAsSheets {@code true} if the first groups are rendered as a separate sheet
     */
    public void setFirstGroupAsSheets(boolean firstGroupAsSheets) {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }
    
    /**
     * Set the margins.
     * 
     * @param marginTopTwips The top margin in twips
     * @param marginBottomTwips The bottom margin in twips
     * @param marginsSet Whether the margins are defined
     * @param marginTop The top margin in characters
     * @param marginLeft The left margin in characters
     * @param marginBottom The bottom margin in characters
     * @param marginRight The right margin in characters
     */
    public void setMargins(int marginTopTwips, int marginBottomTwips, boolean marginsSet, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        this.marginTopTwips = marginTopTwips;
        this.marginBottomTwips = marginBottomTwips;
        this.marginsSet = marginsSet;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;
        this.marginRight = marginRight;
    }

    /**
     * Return the top margin in twips.
     * 
     * @return the top margin in twips
     */
    public int getMarginTopTwips() {
        return marginTopTwips;
    }

    /**
     * Return the bottom margin in twips.
     * 
     * @return the bottom margin in twips
     */
    public int getMarginBottomTwips() {
        return marginBottomTwips;
    }

    /**
     * @return the marginsSet
     */
    public boolean isMarginsSet() {
        return marginsSet;
    }

    /**
     * @return the marginTop
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * @return the marginLeft
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * @return the marginBottom
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * @return the marginRight
     */
    public int getMarginRight() {
        return marginRight;
    }
}
