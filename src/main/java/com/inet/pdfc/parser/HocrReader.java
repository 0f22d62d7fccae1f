/*
 * Parses a hOCR file with a SAX parser into a tree of pages, areas, paragraphs, lines and words.
 * The constructor checks the file, isInnternalUsage can let the shared factory accept a DOCTYPE,
 * and parse runs a fresh handler that builds the tree in the document field as start tags arrive.
 * The handler remembers the latest object of each level, so every new element is attached to the
 * most recent parent of the level above. parse returns the finished document.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@InternalApi
public class HocrReader {


    /**
     * One factory for the reader; a setting changed by isInnternalUsage applies to every later
     * parse call.
     */
    private SAXParserFactory saxParserFactory = LoaderUtils.newSaxParserFactory();
    /**
     * Replaced at each startDocument; null until the first parse runs.
     */
    private HocrDocumentImpl document = null;

    private Logger logger = LogManager.getLogger("hOCR Parser");
    private File hocrFile;

    public HocrReader(File hOCRFile) throws IllegalArgumentException {
        hocrFile = hOCRFile;
        // Rejects a null, missing or zero-length file at construction; parse does not repeat this
        // check.
        if (hOCRFile == null || !hOCRFile.exists() || hOCRFile.length() == 0)
        {
            throw new IllegalArgumentException("File can not be empty! " + (hOCRFile == null ? null : hOCRFile.getAbsolutePath()));
        }
    }

    public void isInnternalUsage() {
        try
        {
            // Setting this feature to false lets documents that carry a DOCTYPE parse. Any
            // failure, such as a factory that does not know the feature, is logged instead of
            // thrown. It must run before parse, because newSAXParser takes the factory settings at
            // that moment.
            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
        }
        catch (Throwable e)
        {
            LogManager.getConfigLogger().error(e);
        }
    }


    /**
     * Builds the tree from start tags only; the current fields below point to the latest object of
     * each level and are not reset when an element closes.
     */
    private class HocrSaxHandler extends DefaultHandler {

        private HocrPageImpl currentPage = null;
        private HocrAreaImpl currentArea = null;
        private HocrParagraphImpl currentParagraph = null;
        private HocrLineImpl currentLine = null;
        private HocrWordImpl currentWord = null;
        /**
         * Collects the current word's text across characters calls; it is cleared when the next
         * word starts.
         */
        private final StringBuilder wordText = new StringBuilder();

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            logger.debug("resolve: " + systemId);
            // Supplies a DTD loaded from a classpath resource beside this class instead of the one
            // named by systemId.
            return new InputSource(getClass().getResourceAsStream("ressource/xhtml1-transitional.dtd"));
        }

        @Override
        public void startDocument() {
            document = new HocrDocumentImpl();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

            HashMap<String, String> attributeMap = new HashMap<>();
            for (int i = 0; i < atts.getLength(); i++) {
                // Values are lowercased, so the class comparisons below use lowercase names and
                // ids are stored lowercased; the meta branch reads atts directly to keep the
                // original case.
                attributeMap.put(atts.getQName(i), atts.getValue(i).toLowerCase());
            }


            if ("meta".equalsIgnoreCase(qName)) {
                if (atts.getValue("name") != null && atts.getValue("content") != null) {
                    ((HocrMetaImpl)document.getMeta()).putMeta(atts.getValue("name"), atts.getValue("content"));
                }
            }

            String classes = attributeMap.get("class");
            if (classes != null) {
                HocrObjectImpl baseObj = null;
                // The class value must match exactly; a value with several classes, such as
                // "ocr_line extra", matches no branch and creates nothing.
                if (classes.equals("ocr_page")) {
                    baseObj = currentPage = new HocrPageImpl();
                    document.addPage(currentPage);
                    String title = attributeMap.get("title");
                    // The title holds properties separated by semicolons; for example, "image
                    // p.png; bbox 0 0 2480 3508; ppageno 3" leaves "3" after removing the key and
                    // trimming, so the page number is 3.
                    String[] titleProperties = title.split(";");
                    for (String titleProperty : titleProperties) {
                        if (titleProperty.contains("ppageno")) {
                            String pageNrString = titleProperty.replace("ppageno", "").trim();
                            if (pageNrString.matches("\\d+")) {
                                currentPage.setPageNumber(Integer.parseInt(pageNrString));
                            } else {
                                logger.error("hOCR Parser Error, konnte ppageno nicht auswerten!\nValue = " + titleProperty);
                            }
                        }
                    }
                } else if (classes.equals("ocr_carea")) {
                    baseObj = currentArea = new HocrAreaImpl();
                    // Areas, paragraphs and lines each attach to the latest object of the level
                    // above, so that level must already have appeared in the file.
                    currentPage.addArea(currentArea);
                } else if (classes.equals("ocr_par")) {
                    baseObj = currentParagraph = new HocrParagraphImpl();
                    currentArea.addParagraph(currentParagraph);
                } else if (classes.equals("ocr_line") || classes.equals("ocr_caption")) {
                    baseObj = currentLine = new HocrLineImpl();
                    currentParagraph.addLine(currentLine);
                    String title = attributeMap.get("title");
                    String[] titleProperties = title.split(";");
                    for (String titleProperty : titleProperties) {
                        if (titleProperty.contains("baseline")) {
                            // For example, " baseline 0.015 -18" becomes "0.015 -18" and gives the
                            // point (0.015, -18); anything other than exactly two space-separated
                            // values is logged instead.
                            String value = titleProperty.replace("baseline", "").trim();
                            if (value.contains(" ")) {
                                String[] baselineValues = value.split(" ");
                                if (baselineValues.length == 2) {
                                    double px = Double.parseDouble(baselineValues[0]);
                                    double py = Double.parseDouble(baselineValues[1]);
                                    currentLine.setBaseline(new Point2D.Double(px, py));
                                } else {
                                    logger.error("hOCR Parser Error, konnte positionen der baseline nicht auswerten!\nValue = " + titleProperty);
                                }
                            } else {
                                logger.error("hOCR Parser Error, konnte baseline nicht auswerten!\nValue = " + titleProperty);
                            }
                        }
                    }
                } else if (classes.equals("ocrx_word")) {
                    baseObj = currentWord = new HocrWordImpl();
                    // Drops text left from the previous word before this word collects characters.
                    wordText.setLength( 0 );
                    // A word outside any line still gets its id and box but is never linked into
                    // the tree, so HocrHelper does not return it.
                    if (currentLine == null) {
                        logger.warn("Keine Line Definiert " + attributeMap.get("id"));
                    } else {
                        currentLine.addWord(currentWord);
                        String title = attributeMap.get("title");
                        if (title != null) {
                            Font font = parseFont(title);
                            currentWord.setFont(font);
                        }
                    }

                }
                if (baseObj != null) {
                    // The id and bounding box are applied to every recognised element after its
                    // type-specific setup; a title without bbox leaves the area null.
                    baseObj.setId(attributeMap.get("id"));
                }
                String title = attributeMap.get("title");
                if (title != null && baseObj != null) {
                    baseObj.setArea(parseBoundingBox(title));
                }

            }
        }


        @Override
        public void characters( char[] ch, int start, int length ) throws SAXException
        {
            // Whitespace-only text is skipped; any text before the first word causes a
            // NullPointerException, and later chunks are appended to the word's text.
            wordText.append( ch, start, length );
            // The trimmed total replaces the word's text on each call, so leading and trailing
            // whitespace never reaches the stored text.
            String str = wordText.toString().trim();
            if( !str.isEmpty() )
            {
                currentWord.setText( str );
            }
        }

        private Rectangle parseBoundingBox(String title) {
            String[] titleProperties = title.split(";");
            for (String titleProperty : titleProperties) {
                if (titleProperty.contains("bbox")) {
                    // For example, "bbox 10 20 110 70" splits into five tokens and gives x 10, y
                    // 20, width 100 and height 50, because the last two numbers are the far corner
                    // and are turned into a size.
                    String[] coordinates = titleProperty.trim().split(" ");
                    int x1 = Integer.parseInt(coordinates[1]);
                    int y1 = Integer.parseInt(coordinates[2]);
                    int x2 = Integer.parseInt(coordinates[3]) - x1;
                    int y2 = Integer.parseInt(coordinates[4]) - y1;
                    return new Rectangle(x1, y1, x2, y2);
                }
            }
            // Null when no property contains bbox.
            return null;
        }

        private Font parseFont(String title) {
            String[] titleProperties = title.split(";");
            String fontName = "";
            int fontSize = 0;
            int style = 0;

            for (String titleProperty : titleProperties) {
                if (titleProperty.contains("x_font")) {
                    // Only the token after the key is kept, so a font name containing spaces is
                    // cut at its first space.
                    String[] split = titleProperty.trim().split(" ");
                    fontName = split[1];
                } else if(titleProperty.contains("x_fsize")) {
                    String[] split = titleProperty.trim().split(" ");
                    fontSize = Integer.parseInt(split[1]);
                }
            }
            // The style comes only from the font name, ignoring case: "Serif-BoldItalic" gives
            // BOLD and ITALIC, "serif-bold" gives BOLD, and any other name gives plain.
            if(fontName.toLowerCase().contains("bold") && fontName.toLowerCase().contains("italic")){
                style = Font.BOLD | Font.ITALIC;
            }
            else if(fontName.toLowerCase().contains("bold")) {
                style = Font.BOLD;
            }
            else if(fontName.toLowerCase().contains("italic")) {
                style = Font.ITALIC;
            }

            // Without x_font the name falls back to Default; without x_fsize the size stays 0.
            if (fontName.isEmpty()) {
                fontName =  "Default";
            }
            return new Font(fontName, style, fontSize);
        }
    }


    @SuppressFBWarnings(value = {"XXE_SAXPARSER", "URLCONNECTION_SSRF_FD"}, justification = "The option for prevent XXE Injection is deactivate, see few line above. This function is only for the inernal use with tesseract,")
    public HocrDocument parse() throws ParserConfigurationException, SAXException, IOException
    {
        // A new parser and handler on each call, so the current-level fields start empty, while
        // startDocument replaces the document field.
        SAXParser saxParser = saxParserFactory.newSAXParser();
        HocrSaxHandler defaultHandler = new HocrSaxHandler();
        // Opens the file through its file URL; try-with-resources closes the stream even when
        // parsing throws.
        try (BufferedInputStream hocrResource = new BufferedInputStream(hocrFile.toURI().toURL().openStream())) {

            XMLReader xmlRead = saxParser.getXMLReader();
            xmlRead.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) throws SAXException {
                    logger.warn(exception);
                }

                @Override
                public void error(SAXParseException exception) throws SAXException {
                    logger.error(exception);
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    logger.fatal(exception);
                }
            });
            saxParser.parse(hocrResource, defaultHandler);
        }

        // Returns the tree that this call's handler built, starting from startDocument.
        return document;
    }
}
