/*
 * Renders an HTML buffer as content that can run over several pages. createEditor parses the
 * buffer once into a print-media document and binds it to a JEditorPane whose views paint through
 * a shared PagedPainterFactory. Each draw call lays the document out at the page width, scales and
 * clips it to the area left from yOffset, prints it, then asks the painter factory where the first
 * view that did not fit begins; that position becomes the next yOffset. reset rewinds the paging
 * but keeps the parsed document. getHeight lays out at the width last measured by getWidth.
 */
package com.inet.report.encode.html;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.HtmlRootView;
import com.inet.report.PictureProperties;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.encode.Decoder2;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Decoder that renders HTML content page by page.
 */
public class HTMLDecoder extends Decoder2 {

    /**
     * Document y position, in pixels, where the next page starts; draw advances it after each
     * page.
     */
    private transient int yOffset = 0;

    private transient JEditorPane editor;

    private transient PagedPainterFactory painterFactory;

    private transient boolean finished;

    private transient InetHtmlFactory viewFactory;

    private transient InetHtmlDocument doc;

    private transient float tempWidth;

    /**
     * Parsing happens synchronously, so the whole document is built before any layout. Any parse
     * failure is rethrown unchecked.
     */
    private void initDoc() {
        doc = new InetHtmlDocument();
        doc.setAsynchronousLoadPriority(-1); // load documents sync
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_MEDIA, "print");
        doc.getDocumentProperties().put("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            doc.parse(new InputStreamReader(new ByteArrayInputStream(getBuffer())), 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void createEditor() {
        // On the first call the buffer is parsed and any editor is dropped, so a new editor is
        // bound to the new document. After reset only the editor is cleared, so it is rebuilt on
        // the same parsed document.
        if (doc == null) {
            initDoc();
            editor = null;
        }
        if (editor != null) {
            return;
        }
        painterFactory = new PagedPainterFactory();
        viewFactory = new InetHtmlFactory(painterFactory, new InetHtmlFactory.DefaultFontFactory()) {
            @Override
            public View create(Element elem) {
                View view = super.create(elem);
                if (view instanceof HtmlRootView) {
                    ((HtmlRootView)view).setFraction(true);
                }
                return view;
            }
        };
        InetHtmlEditorKit kit = new InetHtmlEditorKit() {

            @Override
            public ViewFactory getViewFactory() {
                // Hands out the decoder's factory, so every view paints through PagedPainter
                // instances that report views pushed to the next page.
                return HTMLDecoder.this.viewFactory;
            }

            @Override
            public InetHtmlDocument createDefaultDocument() {
                InetHtmlDocument doc = super.createDefaultDocument();
                doc.setAsynchronousLoadPriority(-1); // load documents sync
                doc.setDocumentProperty(InetHtmlDocument.PROPERTY_MEDIA, "print");
                return doc;
            }

        };
        editor = new JEditorPane();
        editor.setEditorKit(kit);
        editor.setDocument(doc);
        editor.setOpaque(false);
        editor.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        yOffset = 0;
        finished = false;
        editor = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point draw(Graphics2D g, PictureProperties pp, int maxWidth, int maxHeight) {
        createEditor();
        int pageWidth = (int)Unit.PIXEL.convertTwipsToUnit(pp.getWidth()); // in pixel
        View rootView = editor.getUI().getRootView(editor);
        // A height of 1 lets the preferred Y span give the full document height when laid out at
        // the page width.
        rootView.setSize(pageWidth, 1);
        int pageHeight = (int)rootView.getPreferredSpan(View.Y_AXIS);
        int width = (int)rootView.getPreferredSpan(View.X_AXIS);
        Point2D.Double scale = getScaling(pp, Unit.PIXEL.getTwips(width), Unit.PIXEL.getTwips(pageHeight));
        // The height still to draw, in twips after scaling. For example, with a pageHeight of 1000
        // px, a yOffset of 600 and a scale.y of 1, this is 400 px converted to twips.
        int localHeight = (int)Math.ceil(Unit.PIXEL.getTwips((pageHeight - yOffset) * scale.y));
        int height = getUsedHeight(pp, localHeight, maxHeight);
        int heightPixel = (int)Math.ceil(Unit.PIXEL.convertTwipsToUnit(height));
        int localWidth = (int)(Unit.PIXEL.getTwips(width) * scale.x);
        int usedWidth = getUsedWidth(pp, localWidth, maxWidth);
        int widthPixel = (int)Unit.PIXEL.convertTwipsToUnit(usedWidth);
        Point drawPosition = getDrawPosition(pp, localWidth, Math.min(height, localHeight), maxWidth, maxHeight);
        int x = (int)Unit.PIXEL.convertTwipsToUnit(drawPosition.x);
        int y = (int)Unit.PIXEL.convertTwipsToUnit(drawPosition.y);
        // set a correct size
        editor.setSize(width, pageHeight);
        // The origin is moved up by the scaled yOffset, so document row yOffset lands at y. The
        // clip below, in unscaled document coordinates, then starts exactly at yOffset.
        Graphics2D g2 = (Graphics2D)g.create(x, y + (int)(-yOffset * scale.y), widthPixel - x, (int)(yOffset * scale.y + heightPixel));
        g2.transform(AffineTransform.getScaleInstance(scale.x, scale.y));
        g2.setClip(0, yOffset, (int)((widthPixel - x) / scale.x), (int)(heightPixel / scale.y));
        // Clears the minimum left from the previous page, so only views skipped on this page set
        // the next offset.
        painterFactory.reset();
        editor.print(g2); // PagedPainterFactory is set in EditorKit
        yOffset = painterFactory.getNextYOffset();
        // MAX_VALUE means no view was deferred. If the clip reaches the document end, paging is
        // done; otherwise the next page continues at the clip bottom, slicing a view taller than a
        // page.
        if (yOffset == Integer.MAX_VALUE) {
            int yMax2 = (int)g2.getClipBounds().getMaxY();
            if (yMax2 >= (int)rootView.getPreferredSpan(View.Y_AXIS)) {
                finished = true;
            } else {
                yOffset = yMax2;
            }
        }
        return new Point(usedWidth, height);
    }

    @Override
    public int getHeight() {
        createEditor();
        View rootView = editor.getUI().getRootView(editor);
        // Uses tempWidth from getWidth, which is 0 if getWidth was never called.
        rootView.setSize(tempWidth, 1);
        return Unit.PIXEL.getTwips(rootView.getPreferredSpan(View.Y_AXIS));
    }

    @Override
    public int getWidth() {
        createEditor();
        View rootView = editor.getUI().getRootView(editor);
        // A 1x1 size makes the preferred X span the document's natural minimum width.
        rootView.setSize(1, 1);
        tempWidth = rootView.getPreferredSpan(View.X_AXIS);
        return Unit.PIXEL.getTwips(tempWidth);
    }

    @Override
    public boolean isMultiPage() {
        return true;
    }

}
