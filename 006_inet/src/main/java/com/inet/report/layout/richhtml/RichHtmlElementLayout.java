/*
 * Lays out and paints an HTML field element across one or more page parts, using the Swing text
 * view framework. computeHeight either builds a fresh document and view tree for the element or
 * restores the offset, view and total height that an earlier paint saved in a RichHtmlState. It
 * then returns the height that fits in the available space. paint must follow it, because it
 * relies on the height, offset and view cached in the instance fields; it draws the window
 * starting at the offset, records hyperlinks and uses the first clipped y to decide whether the
 * element continues on the next part. Element sizes are divided by 15 to get view coordinates, and
 * view results are multiplied by 15 to get back.
 */
package com.inet.report.layout.richhtml;

import com.inet.error.ErrorCode;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.LayoutFontMetrics;
import com.inet.font.layout.AwtFontLayout;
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
import com.inet.lib.json.FastStringReader;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractReportEngine;
import com.inet.report.BaseUtils;
import com.inet.report.ElementLayoutState;
import com.inet.report.ElementLayoutStates;
import com.inet.report.ElementUtils;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.TextProperties;
import com.inet.report.layout.LayoutGraphics;
import com.inet.report.renderer.base.RenderSession;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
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
 * Default layout for the element.
 */
public class RichHtmlElementLayout implements RichHtmlLayout {

    static {
        // Registers the library's editor kit for text/html with JEditorPane once, when the class
        // loads, before any document or text container is created.
        JEditorPane.registerEditorKitForContentType(
                "text/html",
                "com.inet.html.InetHtmlEditorKit");
        // initializes the attribute value class
        AttributeValue value = AttributeValue.INHERIT;
        // The DPI for the HTML length converter is set statically, so it holds for every layout
        // instance.
        LengthUnit.setSystemDPI(96);
    }
    
    /**
     * Height of the current part in element units. It stays -1 until computeHeight runs, and paint
     * refuses to run while it is -1.
     */
    private int height = -1;
    
    /**
     * Wrapper view whose wrapped root view is laid out once and then reused for every later part
     * of a continued element.
     */
    private RichHtmlView rootView;
    
    /**
     * Element-unit distance from the top of the content that earlier parts have already painted;
     * it is 0 for the first part.
     */
    private int offset;
    
    /**
     * Height of the whole content in element units after the can-grow rules are applied. The
     * sequence of parts ends once the painted offset reaches it.
     */
    private int totalHeight;
    
    /**
     * Shared by all instances and built lazily on first use.
     */
    private static Styles baseStyles;
    
    /**
     * Assigned only when a fresh layout is built, so an instance that has only resumed from saved
     * state still holds null here.
     */
    private InetHtmlDocument document;
    
    /**
     * Base URL of the element. It is used both as the document's "stream" property and to resolve
     * relative hyperlink targets.
     */
    private String baseUrl;
    
    @Override
    public int computeHeight(FieldElement element, String htmlText, int heightClipped, AbstractReportEngine<?> pageEngine) {
        // A continued element whose saved state is a RichHtmlState resumes from that state instead
        // of parsing the HTML again. The view tree laid out for the first part is then reused as
        // it is.
        if (ElementLayoutStates.isContinued(element) && ElementLayoutStates.getState(element) instanceof RichHtmlState) {
            baseUrl = ElementUtils.getBaseUrl(element);
            RichHtmlState state = (RichHtmlState)ElementLayoutStates.getState(element);
            offset = state.getOffset();
            rootView = state.getRootView();
            totalHeight = state.getTotalHeight();
        } else {
            // Fresh layout: builds the document, creates the view tree through the factory and
            // wraps the root view in a RichHtmlView.
            document = createDocument(element, htmlText);
            Element root = document.getDefaultRootElement();
            ViewFactory viewFactory = createViewFactory(pageEngine);
            // The factory must return an HtmlRootView for the document's root element, otherwise
            // this cast fails.
            HtmlRootView htmlRootView = (HtmlRootView)viewFactory .create(root);
            htmlRootView.setFraction(true);
            htmlRootView.setPublishExceptions(true);
            htmlRootView.getRenderContext().setLocale(pageEngine.getReportProperties().getReportLocale());
            rootView = createRootView(viewFactory, htmlRootView, root, element.getWidth());
            htmlRootView.getRenderContext().setFraction(pageEngine.isFractionalMetrics());
            // The text container answers font metric queries through the page engine's font
            // layouts, asking for the point size times 15. This way the views measure text with
            // the same layouts the engine uses.
            htmlRootView.getRenderContext().setTextContainer(new JEditorPane() {
                @Override
                public FontMetrics getFontMetrics(Font f) {
                    try {
                        AbstractFontLayout layout = pageEngine.getFontLayout(f.getName(), f.getStyle(), Math.round(f.getSize2D() * 15), " ");
                        return new LayoutFontMetrics(layout, f);
                    } catch(ReportException re ) {
                        ErrorCode.throwAny((ReportException)re);
                        return null;
                    }
                }
            });
            // Making the wrapper the parent gives the HTML views the view factory and the fixed
            // preferred width that the wrapper reports.
            htmlRootView.setParent(rootView);
            offset = 0;
            int width = element.getWidth() / 15;
            int rotation = element.getTextRotation();
            boolean canGrow = element.isCanGrow();
            // Quarter-turn rotations swap the axes: the layout width comes from the element
            // height, and growing is turned off.
            if( rotation == 90 || rotation == 270 ) {
                width = element.getHeight() / 15;
                canGrow = false;
            }
            // The view height is at least 1 even with almost no space; for example, a
            // heightClipped of 10 gives 10/15 = 0, which is raised to 1.
            htmlRootView.setSize(width, Math.max(1, heightClipped / 15));
            int baseLine = htmlRootView.getFirstLineBaseLine();
            // Example: a preferred span of 200 gives 3000. If the element is 3600 tall, or cannot
            // grow, totalHeight becomes the element height instead.
            totalHeight = ((int)htmlRootView.getPreferredSpan(View.Y_AXIS)) * 15;
            if( totalHeight < element.getHeight() || !canGrow ) {
                totalHeight = element.getHeight();
            }
            // A positive can-grow count caps the height at that many lines of the element font.
            // With a font height of 14 and a count of 3, the limit is (14 - 2) * 15 * 3 + 30 =
            // 570.
            if( element.getCanGrowCount() > 0 && canGrow ) {
                int extendedHeight = (int)((double)((pageEngine.getElementFont(element).getHeight()-2)*15) * element.getCanGrowCount()+30);
                if( totalHeight > extendedHeight ) {
                    totalHeight = extendedHeight;
                }
            }
            // The available height is raised to the first line's baseline, so a fresh layout
            // always offers at least that much room. With a baseline of 12, at least 180 is
            // returned unless the whole content is smaller.
            heightClipped = Math.max(heightClipped, baseLine*15);
        }
        
        // The part height is the rest of the content or the available space, whichever is smaller.
        // With totalHeight 3000 and offset 1200, 1500 available gives 1500, while 2000 available
        // gives 1800.
        height = Math.min(totalHeight - offset, heightClipped);
        return height;
    }
    
    /**
     * Return the total height of the content.
     * 
     * @return the total height
     * @see #computeHeight(FieldElement, String, int, AbstractReportEngine)
     */
    public int getTotalHeight() {
        return totalHeight;
    }
    
    /**
     * Custom initialization can be done here for the HTML document.
     * @param element the element containing the HTML code
     * @param htmlText the HTML code
     * @return the prepared document
     */
    @Nonnull
    public InetHtmlDocument createDocument(FieldElement element, String htmlText) {
        // The base URL is kept in the field so that hyperlinks found later in paint resolve
        // against it.
        baseUrl = ElementUtils.getBaseUrl(element);
        InetHtmlDocument doc = createStyledDocument(baseUrl, element);
        // Browser configuration and word-break mode are added on top of the defaults set by
        // createStyledDocument.
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig());
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK);
        try {
            // A null text is parsed as an empty string.
            doc.parse(new FastStringReader(htmlText != null ? htmlText : ""), 0);
        } catch (Exception exc) {
            // On a parse failure, the error is logged if error logging is on. A new document with
            // the element's default font but no content then replaces the partly filled one, so a
            // document is always returned.
            if (BaseUtils.isError()) {
                BaseUtils.error(exc);
            }
            doc = createStyledDocument(baseUrl, element);
        }
        return doc;
    }
    
    /**
     * Custom initialization can be done here for the root view.
     * @param viewFactory the view factory
     * @param htmlRootView the root view for the HTML document
     * @param root the root element for the HTML document
     * @param width the available width
     * @return the rich HTML root view used for painting
     */
    RichHtmlView createRootView(ViewFactory viewFactory, HtmlRootView htmlRootView, Element root, int width) {
        // The wrapper returned here becomes the parent of the HTML root view in computeHeight and
        // is stored in continued states.
        return new RichHtmlView(viewFactory, htmlRootView, root, width);
    }
    
    /**
     * Custom initialization can be done here for the view factory.
     * @param pageEngine the current page engine
     * @return the view factory used for the HTML document
     */
    ViewFactory createViewFactory(AbstractReportEngine<?> pageEngine) {
        // Combines the painter factory with the engine-backed font factory. Images are scaled
        // automatically by the resulting factory.
        InetHtmlFactory factory = new InetHtmlFactory(createPainterFactory(), createFontFactory(pageEngine));
        factory.setAutoScaleImages(true);
        return factory;
    }
    
    /**
     * Custom initialization can be done here for the painter factory.
     * @return the painter factory used for the dynamic painters
     */
    PainterFactory createPainterFactory() {
        // RichHtmlView.findPaintBreakY casts each box view's painter to ClipAwarePainter, so any
        // replacement factory has to supply painters of that type.
        return new ClipAwarePainterFactory();
    }
    
    /**
     * Custom initialization can be done here for the font factory.
     * @param pageEngine the current page engine
     * @return the font factory used for creating fonts
     */
    InetHtmlFontFactory createFontFactory(final AbstractReportEngine<?> pageEngine) {
        return new InetHtmlFontFactory() {
            // The render session that is current when the factory is created is captured. This
            // lets getFont rebind it when it runs on a thread with no session or with another one.
            private RenderSession renderSession = RenderSession.getCurrent();
            @Override
            public Font getFont(String name, int style, int points, String level) {
                // The integer overload widens the point size and reuses the float version.
                return getFont(name, style, (float) points, level); 
            }            
            @Override
            public boolean requiresText() {
                return true;
            }
            @Override
            public Font getFont(String name, int style, float size, String testString) {
                // The session is bound only when needed and is reset in the finally block only in
                // that case. A matching session already bound to the thread is left untouched.
                boolean resetThreadLocal = !SessionLocator.exists() || renderSession != RenderSession.getCurrent();
                if( resetThreadLocal ) {
                    //bind the render session of this factory to the current thread
                    renderSession.setThreadLocal();
                }
                try {
                    // The font layout is requested at the size times 15 and resolved; a null test
                    // string is replaced by a single space.
                    AbstractFontLayout layout = pageEngine.getFontLayout(name, style, Math.round(size * 15), testString != null ? testString : " ").resolve();
                    // An AWT-based layout already holds a real Font, which is returned as it is.
                    if( layout instanceof AwtFontLayout ) {
                        return ((AwtFontLayout)layout).getFont();
                    }
                    // Other layouts get a synthetic Font built from the layout's family name,
                    // weight 2.0 for style bit 1, posture 0.2 for style bit 2, and the float size.
                    Map<TextAttribute, Object> attr = new HashMap<TextAttribute, Object>();
                    attr.put(TextAttribute.FAMILY, layout.getName());
                    if( ( style & 1 ) != 0 ) {
                        attr.put(TextAttribute.WEIGHT, new Float( 2.0f ));
                    }
                    if( ( style & 2 ) != 0 ) {
                        attr.put(TextAttribute.POSTURE, new Float( 0.2f ));
                    }
                    attr.put(TextAttribute.SIZE, new Float( size ));
                    return new Font(attr) {
                        // String bounds come from the layout's own metrics, divided by 15 to get
                        // view units; for example, a string width of 300 gives 20.
                        @Override
                        public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
                            String text = new String(chars, beginIndex, limit-beginIndex);
                            float width = layout.stringWidth(text) / 15f;
                            float height = (layout.getAscent() + layout.getDescent() + layout.getLeading()) / 15f;
                            return new Rectangle2D.Float(0, 0, width, height);
                        }
                        @Override
                        public boolean canDisplay(char c) {
                            return layout.canDisplay(c);
                        }
                        @Override
                        public int canDisplayUpTo(String str) {
                            // Returns the index of the first character the layout cannot show, or
                            // -1 when it can show all of them.
                            int length = str.length();
                            for (int i = 0; i < length; i++) {
                                if( !layout.canDisplay(str.charAt(i)) ) {
                                    return i;
                                }
                            }
                            return -1;
                        }

                        @Override
                        public boolean equals( Object obj )
                        {
                            // Equality also requires the same runtime class and the same float
                            // size as this font.
                            return super.equals( obj ) && obj.getClass() == getClass() && ((Font)obj).getSize2D() == getSize2D();
                        }

                        @Override
                        public int hashCode()
                        {
                            // Offsets the plain Font hash by one.
                            return super.hashCode() + 1;
                        }
                    };
                } catch( ReportException e ) {
                    // Report errors leave getFont as unchecked exceptions, after the finally block
                    // has reset any session it bound.
                    throw new RuntimeException(e);
                } finally {
                    if( resetThreadLocal ) {
                        renderSession.resetThreadLocal();
                    }
                }
            }
        };
    }
    
    /**
     * Builds the base style sheet, with a zero body margin, once and returns the same instance
     * afterwards. A failed parse is only logged, and the partly filled sheet is still cached.
     */
    private Styles getBaseStyles() {
        if (baseStyles != null) {
            return baseStyles;
        }
        baseStyles = new Styles("CC_BASE");
        CssParser parser = new CssParser("BODY {margin:0px;};", baseStyles, null, true, true);
        try {
            parser.parse();
        } catch (IOException iOException) {
            BaseUtils.error(iOException);
        }
        return baseStyles;
    }
    
    /**
     * creates an empty styled HTML document
     * 
     * @return an empty document
     */
    InetHtmlDocument createStyledDocument(String baseURL, AbstractFontElement fontElement) {
        InetHtmlDocument doc = new InetHtmlDocument();
        // A negative priority keeps the document from loading asynchronously, so the content is
        // complete when parse returns.
        doc.setAsynchronousLoadPriority(-1);
        doc.setPreservesUnknownTags(false);
        doc.setTokenThreshold(100000);
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        MutableAttributeSet attr = new SimpleAttributeSet();
        // The default font comes from the element: size, family, bold for style bit 1 and italic
        // for style bit 2.
        final int fsize = com.inet.report.renderer.FontAttributes.getFontSize(fontElement);
        attr.addAttribute(CSS.Attribute.FONT_SIZE, new FontSize(fsize));
        CSS.setFontFamily(attr,com.inet.report.renderer.FontAttributes.getFontName(fontElement));
        final int style = com.inet.report.renderer.FontAttributes.getFontStyle(fontElement);
        CSS.setFontWeight(attr, (style & 1)!=0);
        CSS.setFontStyle(attr, (style & 2)!=0);
        // Style bit 4 adds 1 and bit 8 adds 4 to the decoration value. With both bits set, 5 is
        // passed; with neither, no decoration is set.
        int i = 0;
        if((style & 4)!=0) i+=1;
        if((style & 8)!=0) {
            i+=4;
        }
        if( i != 0 ) CSS.setTextDecoration(attr, i);
        // The packed color is turned into an opaque AWT Color from its red, green and blue parts.
        int color = com.inet.report.renderer.FontAttributes.getFontColor(fontElement);
        CSS.setTextColor(attr, new Color(ColorUtils.getRed(color), ColorUtils.getGreen(color), ColorUtils.getBlue(color)));
        doc.putProperty(InetHtmlDocument.PROPERTY_DEFAULT_FONT, attr);
        // The shared base styles are attached as persistent styles, and the print media type is
        // selected for the document's CSS.
        doc.putProperty(InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, getBaseStyles());
        doc.putProperty(InetHtmlDocument.PROPERTY_MEDIA, "print");
        // A null or blank base URL leaves the stream property unset; a malformed one is logged and
        // also leaves it unset.
        if (baseURL != null && baseURL.trim().length()>0) {
            try {
                doc.putProperty("stream", new URL(baseURL));
            } catch (MalformedURLException e) {
                BaseUtils.error(e);
            }
        }
        try {
            // A BadLocationException here is only printed, and the document is returned anyway.
            doc.remove(0, 1);
        } catch (BadLocationException ble) {
            BaseUtils.printStackTrace(ble);
        }
        return doc;
    }
    
    @Override
    public void paint(com.inet.report.Element element, LayoutGraphics rootGraphics) {
        if( height == -1 ) {
            throw new IllegalStateException("must call computeHeight before calling this method!");
        }
        // The graphics is created for the part height computed by the preceding computeHeight
        // call.
        Graphics2D g = rootGraphics.createGraphics(element, height);
        int width = element.getWidth() / 15;
        int rotation = ((TextProperties)element).getTextRotation();
        // The visible window is heightClipped tall in view units. Rotated elements use their
        // height as width and an effectively unlimited window height, so nothing is cut
        // vertically.
        int heightClipped = height / 15;
        if( rotation == 90 || rotation == 270 ) {
            width = element.getHeight() / 15;
            heightClipped = 0x3FFFFFFF; //2^30 - 1
        }
        // Shifting up by offset/15 and clipping from offset/15 pushes content shown on earlier
        // parts above this part; for example, an offset of 1500 moves the content up by 100.
        g.translate(0, -offset/15);
        g.setClip(0, offset/15, width, heightClipped);
        rootView.paint(g, new Rectangle(0, offset/15, width, heightClipped));
        // Links are collected after painting, with the same translated graphics.
        collectLinks(rootGraphics, g, rootView.getHtmlRootView());
        // The first clipped y reported by the painters is converted back to element units.
        int painted = rootView.getPaintBreakY() * 15;
        g.dispose();
        
        // A break strictly after the offset and within this part, with content still left, becomes
        // the next offset; otherwise the part counts as fully painted. Example: offset 0, height
        // 1500, total 3000 and a break at 1350 give 1350, while no break in that range gives 1500.
        if( painted > offset && painted <= offset+height && offset+height < totalHeight) {
            //this part of the element was not complete painted => next page
        } else {
            painted = offset+height; //full part painted
        }
        // Only growable elements continue. An existing RichHtmlState is updated, otherwise a new
        // one is registered, and computeHeight reads it back for the next part.
        if( painted < totalHeight && element.isCanGrow() ) {
            ElementLayoutStates.setContinued(element, true);
            ElementLayoutState state = ElementLayoutStates.getState(element);
            if( state instanceof RichHtmlState ) {
                ((RichHtmlState)state).setOffset(painted);
                ((RichHtmlState)state).setRootView(rootView);
                ((RichHtmlState)state).setTotalHeight(totalHeight);
            } else {
                state = new RichHtmlState();
                ((RichHtmlState)state).setOffset(painted);
                ((RichHtmlState)state).setRootView(rootView);
                ((RichHtmlState)state).setTotalHeight(totalHeight);
                ElementLayoutStates.setState(element, state);
            }
        } else {
            // Finished content, or an element that cannot grow, ends the sequence of parts.
            ElementLayoutStates.setContinued(element, false);
        }
    }
    
    /**
     * Walks the view tree depth first, children before their parent, and checks each view's
     * element chain for links.
     */
    private void collectLinks( LayoutGraphics rootGraphics, Graphics2D g, View currentView ) {
        for( int i = 0; i < currentView.getViewCount(); i++ ) {
            collectLinks( rootGraphics, g, currentView.getView( i ) );
        }
        addHyperlink( currentView, rootGraphics, g, currentView.getElement() );
    }
    
    private void addHyperlink( View currentView, LayoutGraphics rootGraphics, Graphics2D g, Element curEl) {
        //add root tags first
        if (curEl.getParentElement() != null) {
            // Ancestors are checked before the element itself by recursing to the root first. Each
            // of them uses the offsets of the view passed in, so a view nested inside a link
            // yields a link rectangle for that view.
            addHyperlink( currentView, rootGraphics, g, curEl.getParentElement());
        }
        //is this element a hyperlink?
        AttributeSet attr = curEl.getAttributes();
        if ( (attr.getAttribute(StyleConstants.NameAttribute)==HTML.Tag.A) && (attr.getAttribute(HTML.Attribute.HREF)!=null) ) {
            String href = attr.getAttribute(HTML.Attribute.HREF).toString();
            // A "blocked:" prefix in any letter case is removed from the target before it is
            // resolved.
            if( href != null && href.toLowerCase().startsWith("blocked:")) {
                href = href.substring("blocked:".length());
            }
            // is there a HTML title attribute?
            String hint = (String)attr.getAttribute(HTML.Attribute.TITLE);
            // Without a title attribute, the hint is the target itself.
            if (hint == null) hint = href;
            int start = currentView.getStartOffset();
            int end = currentView.getEndOffset();
            try {
                //position of hyperlink
                Rectangle startRect = new Rectangle(100000000,100000000);
                HtmlRootView htmlRootView = rootView.getHtmlRootView();
                Shape startshape = htmlRootView.modelToView(start, startRect, Position.Bias.Forward);
                Shape end2shape = htmlRootView.modelToView(end, startRect, Position.Bias.Forward);
                //make the final hyperlink
                Rectangle rect = startshape.getBounds().createUnion(end2shape.getBounds2D()).getBounds();
                // Targets are resolved against the base URL when one is set and must be absolute
                // otherwise. The link's y is then shifted by offset/15 into the coordinates of the
                // current part.
                if( baseUrl != null && baseUrl.length() != 0 ) {
                    href = new URL(new URL(baseUrl), href).toURI().toString();
                } else {
                    href = new URL(href).toURI().toString();
                }
                //add hyperlink
                rootGraphics.addLink(rect.x, rect.y-offset/15, rect.width, rect.height, href, hint);
            } catch (BadLocationException e) {
                // Mapping failures are logged as warnings and URL or URI failures only at debug
                // level; in each case no link is added for that element.
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning("Could not set hyperlink clip:");
                    BaseUtils.warning(e);
                }
            } catch (MalformedURLException e) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug("Could not set hyperlink clip:");
                    BaseUtils.debug(e.getMessage());
                }
            } catch (URISyntaxException e) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug("Could not set hyperlink clip:");
                    BaseUtils.debug(e.getMessage());
                }
            }
        }
    }
    
    /**
     * The document used to create the views.
     * @return the document
     */
    public InetHtmlDocument getDocument() {
        // Null until computeHeight has built a fresh layout on this instance.
        return document;
    }
}
