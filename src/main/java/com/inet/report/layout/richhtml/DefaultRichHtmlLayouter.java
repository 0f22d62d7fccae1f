/*
 * Lays out a field element's HTML with the HTML view library and paints it in vertical slices, so
 * long content can continue on later pages. computeHeight either restores a RichHtmlPageBreakInfo
 * left on the element by an earlier slice, or parses the HTML, builds the view tree under a
 * RootView and measures the total height. writeTextElement then paints the slice that starts at
 * the current offset, registers hyperlink areas, and saves the next offset while content remains.
 * Twips and pixels convert at 15 twips per pixel, matching the 96 dpi set in the static block.
 * computeHeight must be called before writeTextElement on the same instance.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.PainterFactory;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.HtmlRootView;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.PageBreakInfo;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.TextProperties;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.GraphicsProvider;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.layout.TTFontLayout;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Default layouter for html.
 */
public class DefaultRichHtmlLayouter implements RichHtmlLayouter
{

    // MSO prefixes URLs with "blocked:".
    private static final String MSO_BLOCKED_PREFIX = "blocked:";

    /**
     * Marks remainingRequiredHeightInTwips as not yet computed, so writeTextElement can reject
     * calls made before computeHeight; createDoc also passes this value as the asynchronous load
     * priority.
     */
    private static final int UNKNOWN = -1;

    /**
     * Height of the slice to paint on the current page, set by computeHeight and consumed by
     * writeTextElement.
     */
    private int remainingRequiredHeightInTwips = UNKNOWN;

    /**
     * Root of the laid-out view tree; it is stored in the page break info so later slices reuse
     * the same layout instead of parsing again.
     */
    private RootView rootView;

    /**
     * Offset into the laid-out content, in twips, where the current page's slice begins; zero for
     * the first slice.
     */
    private int currentYInTwips;

    /**
     * Full content height in twips: never below the element height, and capped by the can-grow
     * line count when that count is set.
     */
    private int totalRequiredHeightInTwips;

    /**
     * Static, so one stylesheet with a zero body margin is built on first use and then shared by
     * every instance.
     */
    private static Styles defaultStyles;

    /**
     * Assigned only when computeHeight builds a fresh layout, not when it resumes from saved page
     * break state.
     */
    private InetHtmlDocument doc;

    /**
     * HTML root view that performs the layout; hyperlink detection maps document offsets to screen
     * positions through it.
     */
    private HtmlRootView baseView;

    /**
     * Base URL evaluated from the element; it resolves relative hyperlinks and is set as the
     * document's stream property.
     */
    private String baseUrl;

    /**
     * Runs once per class load: it registers the editor kit for text/html, touches
     * AttributeValue.INHERIT so that class is initialized, and fixes the DPI at 96, so one pixel
     * is 1440/96 = 15 twips.
     */
    static
    {
        // register html kit
        JEditorPane.registerEditorKitForContentType("text/html", "com.inet.html.InetHtmlEditorKit");
        //initialize HTMLRenderens
        @SuppressWarnings("unused")
        AttributeValue value = AttributeValue.INHERIT;
        // set system resolution to 96 dpi
        LengthUnit.setSystemDPI(96f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int computeHeight(FieldElement fieldElement, String html, int remainingHeightInTwips, RendererBase<?> renderer)
    {
        // Resume case: an earlier writeTextElement marked the element as still rendering and left
        // our page break info on it, so the layout state is restored rather than rebuilt.
        if (RichTextLayouter.isStillRendering(fieldElement)
            && RichTextLayouter.getPageBreakInfo(fieldElement) instanceof RichHtmlPageBreakInfo)
        {
            // Re-evaluated here because hyperlink resolution in writeTextElement needs it even
            // when the document is not rebuilt.
            baseUrl = TextInterpretationPropertiesUtils.evalBaseUrl(fieldElement);
            RichHtmlPageBreakInfo info = (RichHtmlPageBreakInfo)RichTextLayouter.getPageBreakInfo(fieldElement);
            currentYInTwips = info.getCurrentY();
            rootView = info.getRootView();
            totalRequiredHeightInTwips = info.getTotalHeight();
        }
        else
        {
            // Fresh case: parse the HTML, create the view tree and measure it.
            doc = createDoc(fieldElement, html);
            Element elt = doc.getDefaultRootElement();
            ViewFactory viewFactory = createViewFactory(renderer);
            // The cast relies on the factory producing an HtmlRootView for the document's root
            // element.
            baseView = (HtmlRootView)viewFactory.create(elt);
            baseView.setFraction(true);
            baseView.setPublishExceptions(true);
            rootView = createRootView(viewFactory, baseView, elt, fieldElement.getWidth());
            // The RootView becomes the parent, so lookups that walk up the view tree, such as the
            // view factory, resolve through it.
            baseView.setParent(rootView);
            baseView.getRenderContext().setFraction(renderer.usesFractionalMetricsForHTML());
            currentYInTwips = 0;
            // Element width in twips converted to pixels, e.g. 3000 twips becomes 200 px.
            int width = fieldElement.getWidth() / 15;
            int rotation = fieldElement.getTextRotation();
            boolean canGrow = fieldElement.isCanGrow();
            // For 90 or 270 degree rotation the text runs along the element's height, so that
            // height becomes the layout width and growing is switched off.
            if (rotation == 90 || rotation == 270)
            {
                width = fieldElement.getHeight() / 15;
                canGrow = false;
            }
            // Math.max keeps the layout height at least 1 px when fewer than 15 twips remain on
            // the page.
            baseView.setSize(width, Math.max(1, remainingHeightInTwips / 15));
            // The preferred height in pixels is truncated before it is converted back to twips,
            // e.g. 120.7 px gives 120 * 15 = 1800 twips.
            totalRequiredHeightInTwips = (int)baseView.getPreferredSpan(View.Y_AXIS) * 15;
            // The element's own height is the lower bound, and it is also the exact result when
            // the element cannot grow.
            if (totalRequiredHeightInTwips < fieldElement.getHeight() || !canGrow)
            {
                totalRequiredHeightInTwips = fieldElement.getHeight();
            }
            if (fieldElement.getCanGrowCount() > 0 && canGrow)
            {
                // One line height: the renderer's font metrics height minus 2, multiplied by 15.
                int height = (renderer.getFontMetrics(fieldElement).getHeight() - 2) * 15;
                // The cap is the line height times the can-grow count plus 30 twips, e.g. a line
                // height of 195 with a count of 3 gives 615.
                int maxHeight = (int)((double)height * fieldElement.getCanGrowCount() + 2 * 15);
                if (totalRequiredHeightInTwips > maxHeight)
                {
                    totalRequiredHeightInTwips = maxHeight;
                }
            }
        }
        // Returns what is left below the current offset, limited to the page's remaining space,
        // e.g. total 5000, offset 3000 and 4000 left on the page give 2000.
        remainingRequiredHeightInTwips = Math.min(totalRequiredHeightInTwips - currentYInTwips, remainingHeightInTwips);
        return remainingRequiredHeightInTwips;
    }

    /**
     * Get the total height of element data.
     *
     * @return height in twips
     */
    public int getTotalRequiredHeightInTwips()
    {
        return totalRequiredHeightInTwips;
    }

    /**
     * Create and parse the html document for the given element.
     *
     * @param fieldElement the element
     * @param html the html to parse
     * @return the document
     */
    @Nonnull
    public InetHtmlDocument createDoc(FieldElement fieldElement, String html)
    {
        // Side effect: this also stores the element's base URL in the field that hyperlink
        // resolution later reads.
        this.baseUrl = TextInterpretationPropertiesUtils.evalBaseUrl(fieldElement);
        InetHtmlDocument doc = createDoc(baseUrl, fieldElement);
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig());
        // use word break to display word that should not be break on space
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK);
        try
        {
            html = html != null ? html : ""; // make sure that we have a valid html string
            StringReader reader = new StringReader(html);
            // Parsing inserts the HTML at offset 0 of the prepared empty document, so the default
            // font and styles set in createDoc apply to it.
            doc.parse(reader, 0);
        }
        catch (Exception e)
        {
            // Any parse failure is logged, and a new empty document with the same defaults is
            // returned, so layout continues with empty content instead of failing.
            if (BaseUtils.isError())
            {
                BaseUtils.error(e);
            }
            doc = createDoc(baseUrl, fieldElement);
        }
        return doc;
    }

    /**
     * Package-private factory hooks such as this one can be overridden in this package to change
     * the root view, view factory, painter or font source.
     */
    RootView createRootView(ViewFactory viewFactory, HtmlRootView baseView, Element elt, int width)
    {
        return new RootView(viewFactory, baseView, elt, width);
    }

    ViewFactory createViewFactory(RendererBase<?> renderer)
    {
        // The painter factory gives each box view a RichHtmlViewPainter that tracks cut-off
        // positions, and the font factory routes every font request through the renderer.
        InetHtmlFactory viewFactory = new InetHtmlFactory(createPainterFactory(), createFontFactory(renderer));
        viewFactory.setAutoScaleImages(true);
        return viewFactory;
    }

    PainterFactory createPainterFactory()
    {
        return new RichHtmlPainterFactory();
    }

    @SuppressWarnings("deprecation")
    InetHtmlFontFactory createFontFactory(final RendererBase<?> renderer)
    {
        // Captures the creating thread's render session, because getFont may run on another thread
        // and needs that session installed while the renderer resolves fonts.
        return new InetHtmlFontFactory()
        {
            /**
             * Current session
             */
            private RenderSession session;

            {
                // The instance initializer runs on the thread that calls createFontFactory, so the
                // session captured here is that thread's current one.
                session = SessionLocator.getCurrent();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Font getFont(String name, int style, int size, String text)
            {
                // Integer sizes are widened and handled by the float overload.
                return getFont(name, style, (float)size, text);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean requiresText()
            {
                // Returning true makes the library pass the text to getFont, and getFont hands it
                // on to renderer.getFontLayout.
                return true;
            }

            @SuppressWarnings("serial")
            @Override
            public Font getFont(String name, int style, float size, String text)
            {
                // The session is removed in finally only if this call installed it, so a session
                // already present on the thread stays in place.
                boolean cleanup = SessionLocator.putForCustomThread(session);
                try
                {
                    // The point size is converted to twips, e.g. 10.5 pt becomes round(157.5) =
                    // 158; a null text is replaced by a single space.
                    final FontLayout fl = renderer.getFontLayout(name, style, Math.round(size * 15), text != null ? text : " ");

                    // Java-backed layouts already wrap a real Font, which is returned as is.
                    if (fl instanceof JavaFontLayout)
                    {
                        return ((JavaFontLayout)fl).getFont();
                    }
                    else if (fl.getClass() == TTFontLayout.class)
                    {
                        // get original font to not create another FontLayout for this font
                        return fl.getJavaFont();
                    }
                    else
                    {
                        // For any other layout, a Font is built from family, weight, posture and
                        // size, and its measuring methods are overridden to use the layout's own
                        // metrics.
                        Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
                        map.put(TextAttribute.FAMILY, fl.getName());
                        if ((style & Font.BOLD) != 0)
                        {
                            // The values 2.0 and 0.2 are the TextAttribute constants WEIGHT_BOLD
                            // and POSTURE_OBLIQUE.
                            map.put(TextAttribute.WEIGHT, new Float(2f));
                        }
                        if ((style & Font.ITALIC) != 0)
                        {
                            map.put(TextAttribute.POSTURE, new Float(0.2f));
                        }
                        map.put(TextAttribute.SIZE, new Float(size));

                        return new Font(map)
                        {
                            @Override
                            public Rectangle2D getStringBounds(char[] text, int start, int end, FontRenderContext ctx)
                            {
                                // The layout measures in twips, so results are divided by 15 and
                                // rounded to pixels, e.g. a width of 1500 twips becomes 100 px.
                                String text2 = new String(text, start, end - start);
                                int width = Math.round(fl.stringWidth(text2) / 15f);
                                // height is ascent + descent
                                int height = Math.round((fl.getAscent() + fl.getDescent()) / 15f);
                                // The bounds start at the origin rather than at the baseline, with
                                // width and ascent plus descent as height.
                                return new Rectangle(width, height);
                            }

                            @Override
                            public boolean canDisplay(char c)
                            {
                                return fl.canDisplay(c);
                            }

                            @Override
                            public int canDisplayUpTo(String text)
                            {
                                // Follows the Font contract: it returns the index of the first
                                // character the layout cannot display, or -1 when it can display
                                // all of them.
                                int len = text.length();
                                for (int i = 0; i < len; i++)
                                {
                                    if (!fl.canDisplay(text.charAt(i)))
                                    {
                                        return i;
                                    }
                                }
                                return -1;
                            }

                            @Override
                            public boolean equals(Object obj)
                            {
                                // Equality also requires the same anonymous class and the same
                                // float size, so these fonts never equal a plain Font that has the
                                // same attributes.
                                return super.equals(obj) && obj.getClass() == getClass() && ((Font)obj).getSize2D() == getSize2D();
                            }

                            @Override
                            public int hashCode()
                            {
                                // The hash is offset by one from a plain Font with the same
                                // attributes, in line with the stricter equals.
                                return super.hashCode() + 1;
                            }
                        };
                    }
                }
                catch (ReportException ex)
                {
                    // rethrow as runtime exception
                    throw new RuntimeException(ex);
                }
                finally
                {
                    // Cleanup is paired with the putForCustomThread call above, whether the lookup
                    // returned a font or threw.
                    if (cleanup)
                    {
                        SessionLocator.removeForCustomThread(session);
                    }
                }
            }
        };
    }

    /**
     * Lazily builds the shared stylesheet; later calls return the cached instance.
     */
    private Styles getDefaultStyles()
    {
        if (defaultStyles != null)
        {
            return defaultStyles;
        }
        defaultStyles = new Styles("CC_BASE");
        // A zero body margin makes the content begin at the element's top-left edge.
        CssParser parser = new CssParser("BODY {margin:0px;};", defaultStyles, null, true, true);
        try
        {
            parser.parse();
        }
        catch (IOException e)
        {
            BaseUtils.error(e);// should not happen
        }
        return defaultStyles;
    }

    InetHtmlDocument createDoc(String baseUrl, AbstractFontElement element)
    {
        // Builds an empty document whose default font, size, style, decoration and color come from
        // the report element.
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setAsynchronousLoadPriority(UNKNOWN);
        doc.setPreservesUnknownTags(false);
        // The token threshold is set to 100000.
        doc.setTokenThreshold(100000);
        // ignore charset directives in the html
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        final MutableAttributeSet attrs = new SimpleAttributeSet();
        int sizePt = FontPropertiesUtils.evalFontSize(element);
        attrs.addAttribute(CSS.Attribute.FONT_SIZE, new FontSize(sizePt));
        final String fontName = FontPropertiesUtils.evalFontName(element);
        CSS.setFontFamily(attrs, fontName);
        int style = FontPropertiesUtils.evalFontStyle(element);
        CSS.setFontWeight(attrs, (style & Font.BOLD) != 0);
        CSS.setFontStyle(attrs, (style & Font.ITALIC) != 0);
        // Element style bits 4 and 8 map to CSS decoration flags 1 (underline) and 4
        // (line-through), e.g. style 12 gives decoration 5.
        int decoration = 0;
        // underline
        if ((style & 4) != 0)
        {
            decoration += 1;
        }
        // line through
        if ((style & 8) != 0)
        {
            decoration += 4;
        }
        if (decoration != 0)
        {
            CSS.setTextDecoration(attrs, decoration);
        }
        // add color
        int color = FontPropertiesUtils.evalFontColor(element);
        // Only the red, green and blue channels of the element color are used, so the text color
        // is always opaque.
        CSS.setTextColor(attrs, new Color(ColorUtils.getRed(color), ColorUtils.getGreen(color), ColorUtils.getBlue(color)));

        doc.putProperty(InetHtmlDocument.PROPERTY_DEFAULT_FONT, attrs);
        doc.putProperty(InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getDefaultStyles());
        // add printing media
        doc.putProperty(InetHtmlDocument.PROPERTY_MEDIA, "print");
        // add the stream only if we have a valid value
        if (baseUrl != null && baseUrl.trim().length() > 0)
        {
            try
            {
                // A malformed base URL is only logged; the document then has no stream property,
                // and relative links are resolved in checkForHyperlinks instead.
                URL url = new URL(baseUrl);
                doc.putProperty("stream", url);
            }
            catch (MalformedURLException e)
            {
                BaseUtils.error(e);
            }
        }

        try
        {
            doc.remove(0, 1); // remove the first character of the empty document
        }
        catch (BadLocationException e)
        {
            BaseUtils.printStackTrace(e);
        }

        return doc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTextElement(com.inet.report.Element elt, GraphicsProvider graphicsProvider)
    {
        // Precondition: computeHeight must have set the slice height on this instance.
        if (remainingRequiredHeightInTwips == UNKNOWN)
        {
            throw new IllegalStateException("must call computeHeight before calling this method!");
        }
        // will create a 2D graphic
        Graphics2D graphics2d = graphicsProvider.getGraphics2D(elt, remainingRequiredHeightInTwips);
        // convert to pixel
        int width = elt.getWidth() / 15;
        // The cast requires the element to implement TextProperties so its rotation can be read.
        int rotation = ((TextProperties)elt).getTextRotation();
        // Slice height in pixels; under rotation it is made effectively unbounded, and MAX_VALUE/2
        // leaves room for adding the y offset without overflow.
        int height = remainingRequiredHeightInTwips / 15;
        if (rotation == 90 || rotation == 270)
        {
            width = elt.getHeight() / 15;
            height = Integer.MAX_VALUE / 2;
        }

        // Moving the drawing up by the offset puts content at currentY at the top of this page;
        // the clip below then keeps only this slice.
        graphics2d.translate(0, -currentYInTwips / 15);
        // RichHtmlViewPainter compares each block against this clip to decide whether it fits or
        // is cut off.
        graphics2d.setClip(0, currentYInTwips / 15, width, height);

        // Painting records, in each view's painter, whether it was painted or where it was cut
        // off.
        rootView.paint(graphics2d, new Rectangle(0, currentYInTwips / 15, width, height));
        // check hyperlinks
        graphics2d.translate(0, -((Section)elt.getParent()).getY() / 15 - currentYInTwips / 15);

        // The second translate also subtracts the parent section's Y, and hyperlink bounds are
        // taken through the resulting transform.
        checkForHyperlinks(graphicsProvider, graphics2d, baseView);
        // The smallest y of a cut-off block, in pixels, is converted to twips; when nothing was
        // cut off, the value lies beyond the slice and the check below replaces it.
        int nextY = rootView.getNextYOffset() * 15;
        graphics2d.dispose();

        // set the next currentY position
        if (nextY <= currentYInTwips || nextY > currentYInTwips + remainingRequiredHeightInTwips
            || currentYInTwips + remainingRequiredHeightInTwips >= totalRequiredHeightInTwips)
        {
            // The fallback resumes right after the slice, e.g. offset 0 and slice 3000 give 3000.
            // A cut block at 2400 instead makes the next page start at 2400, so that block is
            // painted again in full.
            nextY = currentYInTwips + remainingRequiredHeightInTwips;
        }
        // State is saved only when content remains and the element may grow; otherwise the element
        // is marked finished.
        if (nextY < totalRequiredHeightInTwips && elt.isCanGrow())
        {
            // save data
            RichTextLayouter.setStillRendering(elt, true);
            RichHtmlPageBreakInfo pageBreakInfo;
            PageBreakInfo info = RichTextLayouter.getPageBreakInfo(elt);
            if (info instanceof RichHtmlPageBreakInfo)
            {
                pageBreakInfo = (RichHtmlPageBreakInfo)info;
            }
            else
            {
                // The first overflow creates and attaches the info; later slices update the
                // existing one.
                pageBreakInfo = new RichHtmlPageBreakInfo();
                RichTextLayouter.setPageBreakInfo(elt, pageBreakInfo);
            }
            pageBreakInfo.setCurrentY(nextY);
            pageBreakInfo.setRootView(rootView);
            pageBreakInfo.setTotalHeight(totalRequiredHeightInTwips);
        }
        else
        {
            RichTextLayouter.setStillRendering(elt, false);
        }
    }

    /**
     * Walks the view tree depth-first, children before their parent, and checks each view's
     * element for an enclosing anchor.
     */
    private void checkForHyperlinks(GraphicsProvider graphicsProvider, Graphics2D graphics2d, View view)
    {
        for (int i = 0; i < view.getViewCount(); i++)
        {
            checkForHyperlinks(graphicsProvider, graphics2d, view.getView(i));
        }

        // get the hyperlinks from the view component to display and add to them to export model
        checkForHyperlinks(view, graphicsProvider, graphics2d, view.getElement());
    }

    /**
     * Recurses to the parent element first, so an anchor anywhere above the view's element
     * registers a link for that view's text range.
     */
    private void checkForHyperlinks(View view, GraphicsProvider graphicsProvider, Graphics2D graphics2d, Element elt)
    {
        if (elt.getParentElement() != null)
        {
            checkForHyperlinks(view, graphicsProvider, graphics2d, elt.getParentElement());
        }
        AttributeSet as = elt.getAttributes();
        if (as.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.A && as.getAttribute(HTML.Attribute.HREF) != null)
        {
            String href = as.getAttribute(HTML.Attribute.HREF).toString();
            // A "blocked:" prefix, matched case-insensitively, is removed before the href is
            // resolved.
            if (href != null && href.toLowerCase().startsWith(MSO_BLOCKED_PREFIX))
            {
                href = href.substring(MSO_BLOCKED_PREFIX.length());
            }
            int start = view.getStartOffset();
            int end = view.getEndOffset();
            try
            {
                Shape clip = graphics2d.getClip();
                if (clip == null)
                {
                    clip = new Rectangle(100000000, 100000000); // if no clip rectangle is set, fill the complete page clip
                }
                // Both ends of the view's text range are mapped to shapes, combined into one box,
                // and then moved into page coordinates through the current transform.
                Shape a = baseView.modelToView(start, clip, Position.Bias.Forward);
                Shape b = baseView.modelToView(end, clip, Position.Bias.Forward);
                Rectangle2D union = a.getBounds().createUnion(b.getBounds2D());
                Rectangle bounds = graphics2d.getTransform().createTransformedShape(union).getBounds();
                String toUrl;
                // With a base URL, the href is resolved relative to it; without one it must be
                // absolute, otherwise a MalformedURLException skips the link.
                if (baseUrl != null && baseUrl.length() != 0)
                {
                    URL url = new URL(baseUrl);
                    toUrl = new URL(url, href).toURI().toString();
                }
                else
                {
                    toUrl = new URL(href).toURI().toString();
                }
                // The resolved URL is passed both as the target and as the second text argument.
                graphicsProvider.setHyperlinkClip(bounds.x, bounds.y, bounds.width, bounds.height, toUrl, toUrl);
            }
            catch (BadLocationException e)
            {
                // A failure only logs at the matching level, and that view gets no link area.
                if (BaseUtils.isWarning())
                {
                    BaseUtils.warning("Could not set hyperlink clip:");
                    BaseUtils.warning(e);
                }
            }
            catch (MalformedURLException e)
            {
                if (BaseUtils.isDebug())
                {
                    BaseUtils.debug("Could not set hyperlink clip:");
                    BaseUtils.debug(e.getMessage());
                }
            }
            catch (URISyntaxException e)
            {
                if (BaseUtils.isDebug())
                {
                    BaseUtils.debug("Could not set hyperlink clip:");
                    BaseUtils.debug(e.getMessage());
                }
            }
        }
    }

    /**
     * Get the document.
     *
     * @return document or null, if not available
     */
    public InetHtmlDocument getDocument()
    {
        // May still be null if this instance only ever resumed from saved state.
        return doc;
    }
}
