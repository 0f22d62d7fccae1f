package com.inet.pdfc.plugin.textparser;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.json.Bon;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.bidi.BidiString;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Produces the text pages.
 */
public class PageRenderer {

    /**<code>Serializer</code> for {@link ElementListSerializable} */
    @JsonData
    public static class ElementListSerializer implements InetSerializer<ElementListSerializable, ElementListSerializer> {

        @Override
        public ElementListSerializable read(InputStream inputStream) throws IOException {
            ObjectInputStream os = new ObjectInputStream(inputStream);
            // The version byte is read but not checked.
            os.readByte(); // version
            Bon bon = new Bon();
            ElementListSerializable e = bon.fromBinary(os, ElementListSerializable.class);
            int size = os.readInt();
            List<DrawableElement> elements = new ArrayList<>(size);
            // All elements share one plain font built from the stored name and size.
            AWTFontInfo fontInfo = new AWTFontInfo(new Font(e.fontName, Font.PLAIN, e.fontSize));
            for (int i = 0; i < size; i++) {
                TextElementReduced element = bon.fromBinary(os, TextElementReduced.class);
                // A null element stops reading; elements read so far are kept.
                if (element == null) { // error case
                    break;
                }
                elements.add(element.toElement(fontInfo, e.pageIndex, i, e.fontSize));
            }
            e.list = new ElementList(e.pageIndex);
            e.list.setElements(elements);
            return e;
        }

        @Override
        public void write(OutputStream outputStream, ElementListSerializable elementList) throws IOException {
            ObjectOutputStream os = new ObjectOutputStream(outputStream);
            // The layout must match read: version byte, header object, count, then one reduced
            // element each.
            os.writeByte(1); // version
            Bon bon = new Bon();
            bon.toBinary(elementList, os);
            List<DrawableElement> elements = elementList.getList().getList();
            // The count includes non-text elements that are skipped below, so read may hit fewer
            // elements than counted.
            os.writeInt(elements.size());
            for (DrawableElement element : elements) {
                if (element instanceof TextElement) {
                    bon.toBinary(new TextElementReduced((TextElement)element), os);
                } else {
                    PDFCCore.LOGGER_CORE.warn("Skipping non-text element in text parser content: " + element);
                }
            }
            os.flush();
        }

    }

    /**A serializable Substitute for the text element */
    @JsonData
    public static class TextElementReduced {
        private double x;
        private double y;
        private double w;
        private double h;
        @Nonnull
        private double[] cw; // char width

        @Nonnull
        private String t; // text

        /**
         * Generates a Substitute object based on a given TextElement
         * @param element TextElement to be converted
         */
        public TextElementReduced(@Nonnull TextElement element) {
            super();
            Rectangle2D bounds = element.getBounds();
            x = bounds.getX();
            y = bounds.getY();
            w = bounds.getWidth();
            h = bounds.getHeight();
            cw = element.getCharacterWidths();
            t = element.getText();
        }

        /**
         * empty constructor for BON deserialization
         */
        public TextElementReduced() {
        }

        /**
         * Transforms this Substitute object into a TextElement
         * @param fontInfo information about the used font
         * @param pageIndex index of the page
         * @param elementIndex index of the element
         * @param fontSize size of the used font
         * @return TextElement
         */
        @Nonnull
        public TextElement toElement(@Nonnull FontInfo fontInfo, int pageIndex, int elementIndex, int fontSize) {
            // The flipped y axis matches the transform used when the page is laid out.
            AffineTransform at = new AffineTransform(1, 0, 0, -1, x, y);
            TextElement element = new TextElement(fontInfo, fontSize, at, t, blackPaint, whitePaint, cw, null, false, new ElementID(pageIndex, elementIndex));
            element.setBounds(new Rectangle2D.Double(x, y, w, h));
            element.setTextHeight(Math.abs(h));
            element.setPageIndex(pageIndex);
            return element;
        }

    }

    /**
     * The serializable list data for the cache.
     */
    @JsonData
    public static class ElementListSerializable implements InetSerializable<ElementListSerializable, ElementListSerializer>, Serializable {

        private static final ElementListSerializer SERIALIZER = new ElementListSerializer();

        // the elements of the page
        private transient ElementList list;

        // number of chars consumed from the source reader
        private long skip;

        private String fontName;

        private int fontSize;

        private int pageIndex;

        /**
         * Creates a new instance.
         */
        public ElementListSerializable(ElementList list, long skip, String fontName, int fontSize, int pageIndex) {
            this.list = list;
            this.skip = skip;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.pageIndex = pageIndex;
        }

        /**
         * Empty constructor for deserialization.
         */
        public ElementListSerializable() {
        }

        /**
         * @return the list
         */
        public ElementList getList() {
            return list;
        }

        /**
         * Gets the amount of chars consumed.
         *
         * @return
         */
        public long getSkip() {
            return skip;
        }

        /**
         * The element list is written here even though the field is transient; the BON serializer
         * writes elements itself.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(list);
            out.writeLong(skip);
            out.writeObject(fontName);
            out.writeInt(fontSize);
            out.writeInt(pageIndex);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            list = (ElementList)in.readObject();
            skip = in.readLong();
            fontName = (String)in.readObject();
            fontSize = in.readInt();
            pageIndex = in.readInt();
        }

        @Override
        public ElementListSerializer getSerializer() {
            return SERIALIZER;
        }

    }

    /**
     * The result page.
     */
    private class RenderedPage extends Page {

        private PersistenceKey key;
        private ElementList elementList = null;

        /**
         * @param key
         * @param pageIndex
         */
        public RenderedPage(PersistenceKey key, int pageIndex) {
            super(pageIndex, setting.getPageWidth(), setting.getPageHeight(), 0);
            this.key = key;
            dpi = 72;
        }

        @Nonnull
        private ElementList findElementList() {
            Object content = renderCache.get().getCacheContent(key);
            if (content instanceof ElementListSerializable) {
                return ((ElementListSerializable)content).getList();
            } else {
                return new ElementList(getPageIndex());
            }
        }

        public ElementList getElementList() {
            if (elementList != null) {
                return elementList;
            }
            ElementList list = findElementList();
            // Each call wraps a fresh list until setElements is called on a wrapper; from then on
            // that wrapper is returned.
            return new WrappedElementList(getPageIndex(), list.getList());
        }

        /**
         * Element list that is kept by the page as soon as its elements are replaced.
         */
        private class WrappedElementList extends ElementList {

            /**
             * @param pageIndex
             * @param elements
             */
            public WrappedElementList(int pageIndex, @Nonnull List<DrawableElement> elements) {
                super(pageIndex);
                super.setElements(elements);
            }

            @Override
            public void setElements(List<DrawableElement> list) {
                super.setElements(list);
                elementList = this;
            }

        }

        public void releaseResources() {
            // nothing to release
        }

        public Exception getRecentError() {
            return null;
        }

        public BufferedImage getImage(int width, int height, Rectangle2D clip, boolean drawbg, boolean wait) {
            BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Integer division when width is less than the page width truncates; getWidth type
            // decides.
            float scalings = width / this.getWidth();
            float scalingy = height / this.getHeight();

            Graphics2D g2d = (Graphics2D)bimg.getGraphics();
            if (drawbg) {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, width, height);
            }
            g2d.setTransform(new AffineTransform(scalings, 0, 0, scalingy, 0, 0));
            renderPage(g2d, new Rectangle(width, height));
            return bimg;
        }

        /**
         * Draw all elements of the current page on the graphic object.
         *
         * @param graphicsOutput
         *            The graphic for the page.
         * @param imgBounds
         *            The page - bounds converted by the filemanager.
         */
        public void renderPage(@Nonnull Graphics2D graphicsOutput, Rectangle2D imgBounds) {
            graphicsOutput.setColor(Color.WHITE);
            graphicsOutput.fillRect(0, 0, (int)imgBounds.getWidth(), (int)imgBounds.getHeight());
            graphicsOutput.setColor(Color.BLACK);
            graphicsOutput.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphicsOutput.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            ElementList elementList = findElementList();

            for (DrawableElement element : elementList.getList()) {
                if (element.getType() == ElementType.Text) {
                    TextElement textElement = (TextElement)element;
                    graphicsOutput.setPaint(textElement.getFillPaint());
                    AffineTransform aft = new AffineTransform(textElement.getTransformMatrix());
                    // The y scale is negated to undo the flip in the element transform, so glyphs
                    // are drawn upright.
                    AffineTransform xform2 = new AffineTransform(aft.getScaleX(), aft.getShearX(), aft.getShearY(), aft.getScaleY() * -1, aft.getTranslateX(),
                            aft.getTranslateY());
                    graphicsOutput.transform(xform2);

                    graphicsOutput.setFont(
                            new Font(textElement.getFontInfo().getFontName(), textElement.getFontInfo().getStyle(), (int)textElement.getFontSize()));
                    String text = textElement.getText();
                    if (!text.contains(" ")) {
                        if (text.length() == 1) {
                            // A lone marker char 0xefff is not drawn.
                            if (text.charAt(0) == 0xefff) {
                                text = text.substring(0, text.length() - 1);
                            }
                        }
                    }

                    char[] chars = text.toCharArray();
                    double[] charWidths = textElement.getCharacterWidths();
                    double[] kerningArray = textElement.getKerningArray();
                    double originX = 0;
                    for (int i = 0; i < chars.length; i++) {
                        // Chars are drawn one by one at kerning plus summed widths, so the layout
                        // widths are kept.
                        originX += kerningArray[i];
                        graphicsOutput.drawString("" + chars[i], (float)originX, 0);
                        originX += charWidths[i];
                    }

                    try {
                        // The inverse restores the transform for the next element.
                        graphicsOutput.transform(xform2.createInverse());
                    } catch (NoninvertibleTransformException e) {
                        TextParserPlugin.LOGGER.error(e);
                    }
                } else if (element.getType() == ElementType.TextWord) {
                    WordElement text = (WordElement)element;
                    Font font = new Font(text.getStyle().getFont().getFontName(), text.getStyle().getFont().getStyle(), (int)text.getStyle().getFontSize());
                    graphicsOutput.setPaint(text.getFillPaint());
                    graphicsOutput.setFont(font);
                    graphicsOutput.drawString(text.getLabel(), (int)text.getX(), (int)text.getY());
                }
            }
        }

    }

    /**
     * One shared 1x1 image only supplies font metrics for layout.
     */
    private static final Graphics2D scratchGraphics = (Graphics2D)new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR).getGraphics();

    static {
        scratchGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        scratchGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    private static final Paint blackPaint = Color.BLACK;

    private static final Paint whitePaint = Color.WHITE;

    private final boolean leftToRight;

    /**
     * The reader over the input
     */
    private InputStreamReader reader;

    /**
     * The source input stream
     */
    private InputStream input;

    /**
     * The thread/page unspecific cache
     */
    private PdfcRenderCache renderCache;

    /**
     * Page index
     */
    private int pageIndex;

    /**
     * identifies the initial run
     */
    private boolean firstRead = true;

    /**
     * The standard char buffer for reading character-wise.
     */
    private char[] charBuffer = new char[8096];

    /**
     * Limit for the size of the current char-buffer. The standard limit is the
     * length of the char buffer, but if characters of the current pending-text
     * were returned, they would also be read again in the next run. This would
     * produce duplicated output.
     */
    private int bufferLimit = charBuffer.length;

    /**
     * All text that has been read.
     */
    private StringBuilder pending;

    /**
     * Gets the width of the content box.
     */
    private int contentWidth;

    /**
     * Gets the height of the content box.
     */
    private int contentHeight;

    /**
     * Are there more pages to come?
     */
    private boolean morePages;

    /**
     * How many chars have been consumed from the source character source.
     */
    private long charsConsumed;

    /**
     * The page display settings
     */
    private PageLayoutSettings setting;

    /**
     * Creates a new page renderer with a base.
     *
     * @param input
     *            input
     * @param setting
     *            The setting used for this page.
     * @param cache
     *            The cache to save the results.
     * @param leftToRight
     *            whether the text runs from left to right
     */
    public PageRenderer(InputStream input, PageLayoutSettings setting, PdfcRenderCache cache, boolean leftToRight) {
        this.input = input;
        this.setting = setting;
        // The pushback buffer of 4 bytes holds the up to three bytes checked for a byte order
        // mark.
        PushbackInputStream pushbackIn = new PushbackInputStream(this.input, 4);
        Charset charset = Charset.defaultCharset();
        try {
            charset = detectCharset(pushbackIn);
        } catch (IOException e) {
            TextParserPlugin.LOGGER.error(e);
        }
        this.reader = new InputStreamReader(pushbackIn, charset);
        this.renderCache = cache;
        this.leftToRight = leftToRight;
        pageIndex = 0;
        morePages = true;
    }

    /**
     * Summarize the string's character widths as double array
     *
     * @param text the Textstring
     * @param fontMetrics the metrics
     * @return array of character widths
     */
    static double[] measureCharWidths(String text, FontMetrics fontMetrics) {
        double[] charWidths = new double[text.length()];
        double stringWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            // codePointAt gives the full code point at a high surrogate, but the array still has
            // one slot per char.
            charWidths[i] = fontMetrics.charWidth(text.codePointAt(i));
            stringWidth += charWidths[i];
        }
        
        /**
         * double check that the sum of the individual char widths correspond approximately to the width of the string; 
         * if not equalize the widths char-by-char.
         */
        if (Math.abs(stringWidth - fontMetrics.stringWidth(text)) > 5) 
            for (int i = 0; i < text.length(); i++)
                charWidths[i] = (double)fontMetrics.stringWidth(text)/text.length();
            
            
        return charWidths;
    }

    /**
     * Detects the charset.
     * <p>
     * It scans the byte order markers.
     *
     * @param in
     *            the input.
     * @return the charset used
     * @throws IOException
     */
    private Charset detectCharset(@Nonnull PushbackInputStream in) throws IOException {
        // Only byte order marks are detected; any bytes read that are not part of one are pushed
        // back, in reverse order, so the reader sees them again.
        int firstByte = in.read();
        switch (firstByte) {
            case 0xef:
                int secondByte = in.read();
                if (secondByte == 0xbb) { // utf-8?
                    int thirdByte = in.read();
                    if (thirdByte == 0xbf) {
                        return StandardCharsets.UTF_8;
                    }
                    in.unread(thirdByte);
                }
                in.unread(secondByte);
                break;
            case 0xff:
                secondByte = in.read();
                if (secondByte == 0xfe) { // utf-16LE?
                    return StandardCharsets.UTF_16LE;
                }
                in.unread(secondByte);
                break;
            case 0xfe:
                secondByte = in.read();
                if (secondByte == 0xff) { // utf-16BE?
                    return StandardCharsets.UTF_16BE;
                }
                in.unread(secondByte);
                break;
            default:
                // ignore
                break;
        }
        // End of stream (-1) cannot be pushed back.
        if (firstByte != -1) {
            in.unread(firstByte);
        }
        return Charset.defaultCharset();
    }

    /**
     * All layout depend on the current page-settings. The current page is
     * initialized with the current setup. If we move to the next page, the
     * layout is initialized with the parameter of the new page.
     */
    private void initLayout() {
        // Content size and the buffer are set up once; later pages reuse them.
        if (firstRead) {
            pending = new StringBuilder();
            contentWidth = setting.getPageWidth() - setting.getMarginEast() - setting.getMarginWest();
            contentHeight = setting.getPageHeight() - setting.getMarginNorth() - setting.getMarginSouth();
            firstRead = false;
        }
    }

    /**
     * @return if there is more available
     */
    public boolean getMorePages() {
        return morePages;
    }

    /**
     * @return How far we are through the input.
     */
    public long getCharsConsumed() {
        return charsConsumed;
    }

    /**
     * Get the next page that was rendered.
     * <p>
     * If there is no further page, null is returned. In this case the
     * pageRenderer can be finally disposed.
     *
     * @return {@link Page}
     * @throws IOException
     *             if any io error is happen.
     */
    public Page nextPage() throws IOException {
        initLayout();

        PersistenceKey id = PersistenceKey.create("textpage" + pageIndex);

        // check cached
        Object cached = renderCache.get().getCacheContent(id);
        if (cached instanceof ElementListSerializable) {
            ElementListSerializable serializable = (ElementListSerializable)cached;
            if (pageIndex == 0 && !serializable.getList().getList().isEmpty()) {
                // On a cached first page, probe up to 100 chars of input to check that the cache
                // still belongs to this source; those chars stay in pending, so only skip minus
                // len is skipped afterwards.
                int len = reader.ready() ? reader.read(charBuffer, 0, 100) : 0;
                if (len > 0 || pending.length() > 0) {
                    if (len > 0) {
                        pending.append(charBuffer, 0, len);
                    }
                    removeInvisibleChars(pending);
                    String textString = pending.toString();
                    DrawableElement e = serializable.getList().getList().get(0);
                    // The cached first label and the fresh text must be prefixes of one another;
                    // any other mismatch means different input, so the whole cache is cleared and
                    // the page is laid out anew.
                    if (!textString.startsWith(e.getLabel()) && !e.getLabel().startsWith(textString)) {
                        // something different was pending
                        renderCache.clear();
                        cached = null;
                    } else {
                        // The probed chars were already read, so the cached page's text is taken
                        // from pending first and only the rest is skipped in the reader.
                        long skip = serializable.getSkip();
                        if (skip >= pending.length()) {
                            reader.skip(skip - pending.length());
                            pending.setLength(0);
                        } else {
                            pending.delete(0, (int)skip);
                        }
                    }
                }
            } else {
                // For later cached pages the chars that page consumed are taken from pending first
                // and the reader is advanced past the rest, keeping it aligned with the next uncached page.
                int fromPending = (int)Math.min(pending.length(), serializable.getSkip());
                pending.delete(0, fromPending);
                reader.skip(serializable.getSkip() - fromPending);
            }
            if (cached != null) {
                if (!reader.ready() && pending.length() == 0) { // no more data?
                    morePages = false;
                }
                return new RenderedPage(id, pageIndex++);
            }
        }

        Font font = setting.getFont();
        // With no input left, an empty page is cached and returned without advancing pageIndex.
        if (!reader.ready() && pending.length() == 0) {
            renderCache.get().putData(id,
                    new ElementListSerializable(new ElementList(pageIndex), 0, font.getName(), font.getSize(), pageIndex));
            morePages = false;
            return new RenderedPage(id, pageIndex);
        }

        AWTFontInfo fontInfo = new AWTFontInfo(setting.getFont());
        FontMetrics fontMetrics = scratchGraphics.getFontMetrics(setting.getFont());
        // Half a space width serves as the average char width; a zero width falls back to half the
        // font size plus one, so nextLine never divides by zero.
        int avgCharWidth = fontMetrics.stringWidth(" ") / 2;
        if (avgCharWidth == 0) {
            avgCharWidth = setting.getFont().getSize() / 2 + 1;
        }

        
        //read from internal buffer / from the char array 
        int count = reader.ready() ? reader.read(charBuffer, 0, bufferLimit) : 0;
        // Closing the source once all data is used up also ends the paging, since null is
        // returned.
        if (count <= 0 && pending.length() <= 0) {
            // no more data.
            if (input != null) {
                input.close();
                input = null;
            }
            return null;
        }
        if (count > 0) {
            pending.append(charBuffer, 0, count);
        }

        removeInvisibleChars(pending);
        String text = pending.toString();
        ElementList elementList = new ElementList(pageIndex);

        int x = setting.getMarginWest(); //Begin of text position in x-direction (depends on text orientation)
        int xmax = x + contentWidth; //Max content region in x-direction (depends on text orientation)
        int y = setting.getMarginNorth(); //Begin of text position in y-direction
        int ymax = y + contentHeight; //Max content region in y-direction
        int current = 0;
        int consumeFromBuffer = 0;
        //Iterate over all rendered text lines:
        while (current < text.length()) {
            // The remaining width is passed as xmax minus x; with the left margin as x this is the
            // content width.
            String nextLine = nextLine(text, current, fontMetrics, xmax - x, avgCharWidth);
            if (nextLine == null) {
                break;
            }

            //Add height of one line to 'y':
            current += nextLine.length();
            // y is advanced before the fit check, so a line is kept only if its baseline stays
            // within the bottom margin; the first line that overflows ends the page and its chars
            // stay pending.
            y += setting.getLineDistance() + fontMetrics.getHeight();
            if (y <= (ymax)) {
                // Only lines that fit count as consumed; this total becomes the cache skip and the
                // amount removed from pending.
                consumeFromBuffer += nextLine.length();
                nextLine = expandTabs(nextLine);
                if(!leftToRight){
                    // special rule for tab+blank combination for right to left languages: remove the blank eventually 
                    while (!nextLine.isEmpty() && nextLine.charAt(nextLine.length()-1) == ' ')
                        nextLine = nextLine.substring(0,nextLine.length()-1);
                }
                double[] charWidths = measureCharWidths(nextLine, fontMetrics);
                double[] kerningArray = new double[charWidths.length];
                
                //Left-to-Right: Render text elements from left to the right:
                if(leftToRight) {
                    AffineTransform transformLtR = new AffineTransform(1, 0, 0, -1, x, y);
                    TextElement element = new TextElement(fontInfo, setting.getFont().getSize(), transformLtR, nextLine, blackPaint, whitePaint, charWidths,
                            kerningArray, false, true, new ElementID(pageIndex, elementList.getList().size()));
                    elementList.addDrawableElement(element);
                    /*
                     * When the text breaks here in the middle of a word, we add a marker character so that
                     * the true text line can be reconstructed for a text search query.
                     * Only the next 10 following characters are checked. The default following character
                     * is a dash (-) if no characters follow.
                     */
                    String nFC = text.length() > consumeFromBuffer ? text.substring(consumeFromBuffer, Math.min(consumeFromBuffer + 10, text.length())) : "-";
                    // The marker is added only for a single-word line that was broken by width,
                    // not by a newline or space, and only when more text follows.
                    if (!(nextLine.contains(" ") || nextLine.contains("\n")) && current < text.length() && endsWithinWord(nextLine, nFC)) {
                        AffineTransform breakLoc = new AffineTransform(1, 0, 0, -1, x + element.getBounds().getWidth(), y);
                        // The marker char 0xefff has zero width and sits right after the line;
                        // renderPage drops it again when drawing.
                        elementList.addDrawableElement(new TextElement(fontInfo, setting.getFont().getSize(), breakLoc, Character.toString('\uefff'), 
                                blackPaint, whitePaint,new double[] { 0 }, new double[] { 0 }, false, true, new ElementID(pageIndex, elementList.getList().size())));
                    }
                } else {
                    //Right-to-Left rendering goes from the page boundary to the left.
                    //The origin-x-position starts at the right boundary and is moved back to the left
                    //by the width of the text:
                    nextLine = mirrorBrackets(nextLine);
                    // Right-to-left lines are placed so their measured width ends exactly at xmax.
                    AffineTransform transformRtL = new AffineTransform(1, 0, 0, -1, xmax - fontMetrics.stringWidth(nextLine), y);
                    TextElement element = new TextElement(fontInfo, setting.getFont().getSize(), transformRtL, nextLine, blackPaint, whitePaint, charWidths, kerningArray, 
                            false, true, new ElementID(pageIndex, elementList.getList().size()));
                    List<DrawableElement> words = new ArrayList<>();
                    List<DrawableElement> rElements = new ArrayList<>();
                    rElements.add(element);
                    boolean breakIterator = false;
                    if (PdfcSession.hasSession()) {
                        breakIterator = !"true".equals(PdfcSession.getSession().getSessionProperties().getProperty("filter.nobreakiterator"));
                    }
                    TextModuleUtils.convertText(0, rElements, words, new TextModuleUtils.StyleState(), null, breakIterator);
                    String spaces = "";
                    // Leading whitespace is measured so the swapped word bounds can be shifted by
                    // its width.
                    for (int i1 = 0; i1 < element.getLabel().length(); i1++) {
                        if (TextModuleUtils.isWhitespace(element.getLabel().charAt(i1))) {
                            spaces += " ";
                        } else {
                            break;
                        }
                    }
                    double spacesLen = 0;
                    if (!spaces.isEmpty()) {
                        spacesLen = fontMetrics.stringWidth(spaces);
                    }
                    // swap the bounds of the word elements for the right to left layout
                    BidiSortFilter.swapElementsBounds(0, words.size() - 1, words, spacesLen);
                    // now when the elements have the right positions, adjust the text
                    for (DrawableElement dr : words) {
                        String label = dr.getLabel();
                        // remove the optional characters from the word's label since those should not be of interest for the
                        // text layer
                        String wordLabel = BidiString.removeOptionalCharacters(label);
                        ((WordElement)dr).setWord(wordLabel, false);
                        // as the WordElement's position depends on the StyleElement's font-metrics - which in turn depends on the internal
                        // word's label we must keep track of the start x position. So set this x-position here.
                        ((WordElement)dr).setStartPointX(new Point2D.Double(dr.getX(), dr.getY()));
                        
                        // the WordElement's char widths have to be adjusted since they depend on the label.
                        // A simple approach works since only a rough value is needed here.
                        if (wordLabel.length() != label.length()) {
                            // adjust word's widths; divide the overall word width equally for each character
                            double[] oldWidth =  ((WordElement)dr).getCharWidths();
                            double[] widths = new double[((wordLabel.length()))];
                            double overAllWidth = 0;
                            for(double w: oldWidth) {
                                overAllWidth += w;
                            }
                            for (int i2 = 0; i2 < widths.length; i2++) {
                                widths[i2] = overAllWidth / widths.length;
                            }
                            ((WordElement)dr).setCharWidths(widths);
                        }
                        // Words whose label became empty after removing optional characters are
                        // not added.
                        if(!dr.getLabel().isEmpty()) {
                            elementList.addDrawableElement(dr);
                        }
                    }
                }
            } else {
                break;
            }
        }

        renderCache.get().putData(id, new ElementListSerializable(elementList, consumeFromBuffer, font.getName(), font.getSize(), pageIndex));

        // The next read is limited to the chars just consumed, because the unconsumed rest is
        // still in pending; reading a full buffer would double the text held, e.g. 8096 read, 3000
        // used leaves 5096 pending and the next read takes at most 3000.
        bufferLimit = consumeFromBuffer;
        charsConsumed += bufferLimit;
        // Only the consumed prefix leaves pending; the remainder starts the next page.
        pending.delete(0, bufferLimit);
        if (!reader.ready() && pending.length() == 0) {
            morePages = false;
        }
        return new RenderedPage(id, pageIndex++);
    }
    
    /**
     * switch between brackets (e.g. '(' --> ')') 
     * @param pline
     * @return
     */
    private String mirrorBrackets(String pline) {
        char[] lines = pline.toCharArray();
        for (int i = 0; i < pline.length(); i++) {
            switch (lines[i]) {
                case '(':
                    lines[i] = ')';
                    break;
                case ')':
                    lines[i] = '(';
                    break;
                case '[':
                    lines[i] = ']';
                    break;
                case ']':
                    lines[i] = '[';
                    break;
                case '{':
                    lines[i] = '}';
                    break;
                case '}':
                    lines[i] = '{';
                    break;
                default:
                    break;
            }
        }
        return new String(lines);
    }

    /**
     * Evaluates if the last characters of the text-line with possibly following characters in the from-buffer belong 
     * to a single word. 
     * @param textLine the current line
     * @param nextFewCs the following characters of the input stream which have been not processed so far
     * @return <true> if the text line ends within a word.
     */
    public static boolean endsWithinWord(String textLine, String nextFewCs) {
        // A following dash means the word already breaks visibly, so no marker is needed.
        if(nextFewCs.startsWith("-")) {
            return false;
        }
        // use the java breakiterator to determine if we are inside a word
        BreakIterator breakIterator = BreakIterator.getWordInstance();
        breakIterator.setText(textLine + nextFewCs);
        // If the next word boundary after the last char of the line is not the line end, the line
        // ends inside a word.
        return breakIterator.following(textLine.length() - 1) != textLine.length();
    }

    /**
     * Finds the next line considering the max width and the tab size.
     *
     * @param soup
     *            text in which to find the next line
     * @param current
     *            absolute offset which is currently reached when reading chars.
     * @param fontMetrics
     *            metrics for this font
     * @param maxWidth
     *            the available width
     * @param avgCharWidth
     *            avg char width
     * @return next line
     */
    private String nextLine(String soup, int current, FontMetrics fontMetrics, int maxWidth, int avgCharWidth) {
        // maxChars is a rough char estimate, never below 1; e.g. maxWidth 400 and avgCharWidth 3
        // give 133.
        int maxChars = Math.max(maxWidth / avgCharWidth, 1);
        int newLine = soup.indexOf('\n', current);
        // A newline is used directly only if it lies within three times the estimate and the line,
        // tabs expanded, fits the width.
        if (newLine >= 0 && newLine - current < maxChars * 3) {
            String breakingLine = soup.substring(current, newLine + 1);
            if (fontMetrics.stringWidth(expandTabs(breakingLine)) < maxWidth) {
                return breakingLine;
            }
            // When the newline is near, the search is capped at the newline so the line never runs
            // past it.
            if (newLine - current < maxChars) { // check with real width after in the layout algorithm
                maxChars = newLine - current;
            }
        }
        int lineLen = Math.min(maxChars, soup.length() - current);

        int preCharsBehind = 0; // if a word is larger than the line we start in

        // get the shorter string if there is no further word break or if the
        // first word does not fit into the line.
        boolean shrinkLine;
        int wordBreak = soup.indexOf(' ', current + 1);
        if (wordBreak >= 0) {
            // Shrinking is needed when the first word is very long or too wide, or when no space
            // follows at all.
            shrinkLine = wordBreak - current >= maxChars * 3 || fontMetrics.stringWidth(expandTabs(soup.substring(current, wordBreak))) > maxWidth;
        } else {
            // this is the last word
            shrinkLine = true;
        }

        if (shrinkLine) {
            // shrink (50%) needed or done before
            int widthDelta; // the only way to get this is to layout the string,
                            // because of kern pairs and fallback fonts
            int minGuess = preCharsBehind; // lower bound of the search
            int maxGuess = lineLen + preCharsBehind; // upper bound of the search
            // Binary search for the longest prefix that fits; when the prefix still fits at the
            // upper bound, the bound is widened by the current span.
            do {
                String part = soup.substring(current, current + lineLen);
                widthDelta = maxWidth - fontMetrics.stringWidth(expandTabs(part));

                if (widthDelta == 0) {
                    return part;
                }
                if (widthDelta > 0) {
                    if (lineLen == maxGuess) {
                        if (lineLen + current == soup.length()) {
                            return part; // last in soup
                        }
                        maxGuess = lineLen + (maxGuess - minGuess);
                        lineLen = maxGuess;
                    }
                    minGuess = lineLen;
                    lineLen = (maxGuess + lineLen) / 2;
                } else {
                    maxGuess = lineLen;
                    lineLen = (minGuess + lineLen) / 2;
                }
                // Once the bounds meet, minGuess is the longest length known to fit.
                if (maxGuess - minGuess <= 1) {
                    return soup.substring(current, current + minGuess);
                }
            } while (true);
        }
        // soup contains only short words, and we could afford it.
        // use more words
        int lastBreak = -1;
        // Word mode starts at the estimate and moves by spaces, keeping the last break that fit.
        int weGuess = lineLen+current; // begins on line
        boolean nextWordFollows = false; // after we have a sane guess, check if we can use more words
        do {
            String part = soup.substring(current, weGuess);
            int widthDelta = maxWidth - fontMetrics.stringWidth(expandTabs(part));

            if (widthDelta < 0) {
                if (lastBreak > 0) {
                    // The guess overflowed after a fitting break, so the text up to that break is
                    // returned.
                    return soup.substring(current, lastBreak); // go one word back
                }
                // Without a fitting break yet, the guess steps back to the previous space and the
                // next fitting guess is returned.
                weGuess = soup.lastIndexOf(' ', weGuess - 1);
                nextWordFollows = true;
            } else {
                // after going back one word the part fits
                if (nextWordFollows) {
                    return part;
                }
                lastBreak = weGuess;
                weGuess = soup.indexOf(' ', weGuess + 1); // next word
                if (weGuess < 0) {
                    return soup.substring(current); // return all
                }
            }
        } while (true);
    }

    /**
     * Expand all tabs in a line according the tabsize.
     *
     * @param line
     *            the line
     * @return expanded line
     */
    private String expandTabs(String line) {
        int tab = line.indexOf('\t');
        while (tab != -1) {
            StringBuilder tabCode = new StringBuilder();
            // Each tab fills up to the next tab stop; with tab size 4, a tab at column 6 becomes 2
            // spaces. Positions count in the already expanded line.
            for (int i = 0; i < setting.getTabSize() - tab % setting.getTabSize(); i++) {
                tabCode.append(" ");
            }
            line = line.replaceFirst("\t", tabCode.toString());
            tab = line.indexOf('\t');
        }
        return line;
    }

    /**
     * Remove Unicode non-printing and malformed characters.
     * <p>
     * <table summary="characters">
     * <tr align="left">
     * <th>Hex</th>
     * <th>name (just as a note)</th>
     * </tr>
     * <tr align="left" valign="top">
     * <td>0xFEFF</td>
     * <td>BOM</td>
     * </tr>
     * <tr align="left" valign="top">
     * <td>0x200C</td>
     * <td>ZERO WIDTH NON-JOINER</td>
     * </tr>
     * </table>
     *
     * @param builder
     *            building.
     */
    private void removeInvisibleChars(StringBuilder builder) {
        LinkedList<Integer> removingPositions = new LinkedList<Integer>();
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (c == 0xfeff || c == 0x200c) { // ignore invisible characters
                removingPositions.add(Integer.valueOf(i));
            }
        }
        // now delete all found positions
        for (Integer pos = removingPositions.pollLast(); pos != null; pos = removingPositions.pollLast()) {
            builder.deleteCharAt(pos.intValue());
        }
    }
}
