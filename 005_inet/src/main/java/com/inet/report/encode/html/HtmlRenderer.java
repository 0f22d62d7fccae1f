/*
 * Renders the picture's bytes as HTML, laid out at the picture width and printed slice by slice
 * into the given graphics. The bytes are parsed once into a print-media document, and a
 * JEditorPane is built lazily around it with views whose painters come from a ClipPainterFactory.
 * Each draw prints from printedOffset, then moves printedOffset to the top of the first block cut
 * by the slice's bottom edge, until isFinished turns true. getWidth must run before getHeight,
 * because getHeight lays out at the width that getWidth stores.
 */
package com.inet.report.encode.html;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.HtmlRootView;
import com.inet.report.PictureProperties;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.encode.PictureRenderer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Renders HTML content with an {@link InetHtmlEditorKit}.
 */
public class HtmlRenderer extends PictureRenderer {

    /**
     * Pixel y in view coordinates where the next draw starts; 0 is the top of the content.
     */
    private transient int printedOffset = 0;

    private transient JEditorPane editorPane;

    private transient ClipPainterFactory painterFactory;

    private transient boolean finished;

    private transient InetHtmlFactory viewFactory;

    private transient InetHtmlDocument document;

    /**
     * Preferred pixel width stored by getWidth; stays 0 until getWidth has run.
     */
    private transient float layoutWidth;


    /**
     * Parses the bytes first as ISO-8859-1. If the markup declares another charset, the parser
     * throws ChangedCharSetException and the bytes are parsed again in that encoding. The charset
     * directive is ignored on that pass so it does not throw again. Any failure is rethrown
     * unchecked.
     */
    private void parseDocument() {
        document = new InetHtmlDocument();
        // A negative priority makes loading synchronous, so the document is complete before
        // layout.
        document.setAsynchronousLoadPriority( -1 );
        document.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );

        try {
            try {
                document.parse(new InputStreamReader(new ByteArrayInputStream(getData()), StandardCharsets.ISO_8859_1), 0);
            } catch (ChangedCharSetException e) {
                document.getDocumentProperties().put("IgnoreCharsetDirective", Boolean.TRUE);
                String encoding = InetHtmlDocument.getEncoding(e);
                document.parse(new InputStreamReader(new ByteArrayInputStream(getData()), encoding), 0);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void ensureEditorPane() {
        if (document == null) {
            parseDocument();
            // A newly parsed document needs a new pane built around it.
            editorPane = null; // reset editorpane on change
        }
        if (editorPane != null) {
            return;
        }

        painterFactory = new ClipPainterFactory();
        // Views get their painters from painterFactory, which is how draw learns where printing
        // was cut.
        viewFactory = new InetHtmlFactory(painterFactory, new InetHtmlFactory.DefaultFontFactory()) {
            @Override
            public View create( Element elem ) {
                View view = super.create( elem);
                if (view instanceof HtmlRootView) {
                    // enable fractional layout for the root view
                    ((HtmlRootView) view).setFraction( true );
                }
                return view;
            }
        };

        InetHtmlEditorKit editorKit = new InetHtmlEditorKit() {
            @Override
            public ViewFactory getViewFactory() {
                return viewFactory;
            }

            @Override
            public InetHtmlDocument createDefaultDocument() {
                InetHtmlDocument doc = super.createDefaultDocument();
                doc.setAsynchronousLoadPriority( -1 );
                doc.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
                return doc;
            }
        };

        editorPane = new JEditorPane();
        editorPane.setEditorKit( editorKit );
        editorPane.setDocument( document );
        editorPane.setOpaque( false );
        editorPane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );// remove all borders/insets

    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Restarts from the top and keeps the parsed document; the pane and painters are rebuilt,
     * which drops each painter's clipped state.
     */
    @Override
    public void reset() {
        printedOffset = 0;
        finished = false;
        editorPane = null;
    }

    /**
     * Returns the fitted width and height, in twips, of the slice drawn.
     */
    @Override
    public Point draw( Graphics2D g, PictureProperties prop, int w, int h ) {
        // Create EditorPane for HTML component
        ensureEditorPane();

        // Set the width of the root view to scale the html content to the given width
        int maxWidth = (int)Unit.PIXEL.convertTwipsToUnit( prop.getWidth() );
        View view = editorPane.getUI().getRootView( editorPane );
        // A height of 1 lets the root view wrap at maxWidth, so the preferred spans give the full
        // content size in pixels.
        view.setSize( maxWidth, 1 );
        
        int scaledHeight = (int)view.getPreferredSpan( View.Y_AXIS );
        int scaledWidth = (int)view.getPreferredSpan( View.X_AXIS );
        
        Point2D.Double scale = computeScale( prop, Unit.PIXEL.getTwips( scaledWidth ), Unit.PIXEL.getTwips( scaledHeight ));

        // Only content below printedOffset remains. For example, 1000 px of content with
        // printedOffset 400 and scale.y 1 leaves 600 px, which is converted to twips and rounded
        // up.
        int scaledHeightTwips = (int)Math.ceil( Unit.PIXEL.getTwips( ( scaledHeight - printedOffset ) * scale.y ) );
        int fittedHeightTwips = fitHeight( prop, scaledHeightTwips, h );
        int clipHeight = (int)Math.ceil( Unit.PIXEL.convertTwipsToUnit( fittedHeightTwips ) );
        int scaledWidthTwips = (int)(Unit.PIXEL.getTwips( scaledWidth ) * scale.x);
        int fittedWidthTwips = fitWidth(prop, scaledWidthTwips, w);
        int clipWidth = (int)Unit.PIXEL.convertTwipsToUnit( fittedWidthTwips );
        
        
        Point moveh = computeAlignment( prop, scaledWidthTwips, Math.min( fittedHeightTwips, scaledHeightTwips ), w, h );
        int x = (int)Unit.PIXEL.convertTwipsToUnit( moveh.x );
        int y = (int)Unit.PIXEL.convertTwipsToUnit( moveh.y );

        editorPane.setSize( scaledWidth, scaledHeight );
        // create the clipped graphics:
        Graphics2D clipped = (Graphics2D)g.create( x, y + (int)( -printedOffset * scale.y ), clipWidth - x, (int)( printedOffset * scale.y + clipHeight ) );
        // The graphics were shifted up by printedOffset times scale.y, so view row printedOffset
        // sits at the slice top. The clip is set in unscaled view coordinates after the transform.
        clipped.transform( AffineTransform.getScaleInstance( scale.x, scale.y ) );
        clipped.setClip( 0, printedOffset, (int)( ( clipWidth - x ) / scale.x ), (int)( clipHeight / scale.y ) );

        // Clears the recorded y so that only blocks cut during this print count.
        painterFactory.reset();
        editorPane.print( clipped );
        // The smallest top among blocks crossing the clip bottom becomes the next start. With no
        // record, printing is finished once the clip bottom reaches the content height; otherwise
        // the next slice starts at the clip bottom.
        printedOffset = painterFactory.getMinClipY();
        if (printedOffset == Integer.MAX_VALUE) {
            int height = (int)(clipped.getClipBounds().getMaxY());
            if (height >= (int)view.getPreferredSpan( View.Y_AXIS )) {
                finished = true;
            } else {
                printedOffset = height;
            }
        }

        return new Point( fittedWidthTwips, fittedHeightTwips );
    }

    @Override
    public int getHeight() {
        ensureEditorPane();
        View view = editorPane.getUI().getRootView( editorPane );
        // Wraps at the width stored by getWidth.
        view.setSize( layoutWidth, 1 );
        return Unit.PIXEL.getTwips( view.getPreferredSpan( View.Y_AXIS ) );
    }

    @Override
    public int getWidth() {
        ensureEditorPane();
        View view = editorPane.getUI().getRootView( editorPane );
        // A 1x1 size makes the preferred X span report the content's unwrapped width.
        view.setSize( 1, 1 );
        layoutWidth = view.getPreferredSpan( View.X_AXIS );
        return Unit.PIXEL.getTwips( layoutWidth );
    }
}
