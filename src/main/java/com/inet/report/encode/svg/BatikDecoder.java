/*
 * Parses the SVG bytes with Batik into a DOM, lazily and at most once per instance, and takes the
 * image size in twips from the root element's width and height. draw scales and positions the
 * image according to the picture properties, then paints the DOM onto the caller's Graphics2D
 * through a transcoder. load() is synchronized and guarded by the loaded flag, and every public
 * entry point calls it first. A parse failure is stored in errorMessage, after which draw paints
 * an error image and the size getters return 2000 twips.
 */
package com.inet.report.encode.svg;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGLength;

/**
 * Decoder for svg files.
 */
@Deprecated
public class BatikDecoder extends Decoder2 {

    /**
     * super.transcode builds the graphics tree in the inherited root field. Painting that tree
     * directly onto the stored graphics is what makes it appear, because draw passes a null output
     * and nothing is written there.
     */
    private static class SvgTranscoder extends SVGAbstractTranscoder {

        Graphics2D graphics;

        public SvgTranscoder(Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        protected void transcode(Document document, String uri, TranscoderOutput output) throws TranscoderException {
            super.transcode(document, uri, output);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            root.paint(graphics);
        }

    }

    /** the document loading state */
    private transient boolean loaded = false;

    /** the document */
    private transient SVGDocument svgDocument;

    /** image size in twip */
    private transient int twipWidth;

    /** image size in twip */
    private transient int twipHeight;

    /** error message */
    private transient String errorMessage;

    /**
     * Returns the area actually used, in twips. For example, a 3000x1500 twip image with scaling
     * 0.5 uses 1500x750, before getUsedWidth and getUsedHeight adjust it to the available width
     * and height.
     */
    @Override
    public Point draw(Graphics2D g, PictureProperties pictureProperties, int width, int height) {
        load();
        int imageWidth = getWidth();
        int imageHeight = getHeight();

        // scale image
        Point2D.Double scaling = getScaling(pictureProperties, imageWidth, imageHeight);
        // Math.ceil rounds fractional twips up, so the reported used area never falls short of the
        // scaled image.
        int heightUsed = (int)Math.ceil(imageHeight * scaling.y);
        heightUsed = getUsedHeight(pictureProperties, heightUsed, height);

        int widthUsed = (int)Math.ceil(imageWidth * scaling.x);
        widthUsed = getUsedWidth(pictureProperties, widthUsed, width);

        String error = null;
        if (svgDocument != null && errorMessage == null) {
            try {
                // position image
                Point position = getDrawPosition(pictureProperties, (int)(imageWidth * scaling.x), (int)(imageHeight * scaling.y), width, height);

                g.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING, RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
                SvgTranscoder transcoder = new SvgTranscoder(g);
                TranscodingHints hints = new TranscodingHints();
                // The transcoder is given the intrinsic size in twips, and the graphics transform
                // then does the scaling and the twip-to-pixel conversion. With 15 twips per pixel,
                // a 1440 twip (one inch) width at scaling 1 is painted 96 pixels wide.
                hints.put(SvgTranscoder.KEY_WIDTH, (float)imageWidth);
                hints.put(SvgTranscoder.KEY_HEIGHT, (float)imageHeight);
                hints.put(SvgTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
                hints.put(SvgTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
                hints.put(SvgTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
                hints.put(SvgTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
                transcoder.setTranscodingHints(hints);
                // Restoring the caller's transform in the finally block keeps a failing transcode
                // from leaving g translated and scaled for later drawing.
                AffineTransform saveTransform = g.getTransform();
                // Translate comes before scale: the position is already scaled, only twips to pixels.
                g.translate(position.x / 15., position.y / 15.);
                g.scale(scaling.x / 15., scaling.y / 15.);
                try {
                    // transcode while holding the lock on the document
                    synchronized (svgDocument) {
                        // Concurrent draw calls on one decoder share the single parsed DOM, so
                        // holding its lock runs their transcodes one after another.
                        transcoder.transcode(new TranscoderInput(svgDocument), null);
                    }
                } finally {
                    g.setTransform(saveTransform);
                }

            } catch (Throwable e) {
                BaseUtils.warning(e);
                error = StringFunctions.getUserFriendlyErrorMessage(e);
            }
        } else {
            error = errorMessage;
        }

        // and draw only to used area in any case
        if (error != null) {
            // Used twips are divided by 15 to get pixels; for example, 1500x750 twips gives a
            // 100x50 pixel error image. It is drawn at g's origin, not at the computed position.
            g.drawImage(new ErrDecoder(error).getImage(widthUsed / 15, heightUsed / 15), 0, 0, null);
        }
        // The used size is returned even when an error image was drawn, so the layout stays the
        // same either way.
        return new Point(widthUsed, heightUsed);
    }

    /**
     * makes sure the SVG document is parsed and ready for paint
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            // setCSSParserClassName is static, so it changes the CSS parser for all Batik parsing
            // that runs through this class loader.
            if (CssParser.class.getClassLoader() == XMLResourceDescriptor.class.getClassLoader()) {
                // use the own CSS parser only if it is loaded by the same class loader as Batik
                XMLResourceDescriptor.setCSSParserClassName(CssParser.class.getName());
            }

            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            svgDocument = (SVGDocument)factory.createDocument("file://svg", new ByteArrayInputStream(buffer, offset, length));
            // The width and height values are converted from their units to twips.
            twipWidth = toTwips(svgDocument.getRootElement().getWidth().getBaseVal(), svgDocument.getRootElement().getAttribute("viewBox"), 2);
            twipHeight = toTwips(svgDocument.getRootElement().getHeight().getBaseVal(), svgDocument.getRootElement().getAttribute("viewBox"), 3);
        } catch (Throwable e) {
            // The exception's message is appended only when it is non-null, giving for example
            // "Invalid SVG: <message>".
            errorMessage = "Invalid SVG" + (e.getMessage() == null ? "" : ": " + e.getMessage());
            BaseUtils.warning(e);
        }
        // loaded is set even after a failure, so a broken SVG is not parsed again on every
        // getWidth, getHeight or draw call.
        loaded = true;
    }

    /**
     * Uses 1440 twips per inch, 20 per point and 240 per pica. For example, 2cm gives round(2 *
     * 1440 / 2.54) = 1134 twips.
     */
    private static int toTwips(SVGLength length, String viewBox, int index) {
        float value = length.getValueInSpecifiedUnits();
        switch (length.getUnitType()) {
            case SVGLength.SVG_LENGTHTYPE_IN: return Math.round(value * 1440);
            case SVGLength.SVG_LENGTHTYPE_CM: return Math.round(value * 1440 / 2.54f);
            case SVGLength.SVG_LENGTHTYPE_MM: return Math.round(value * 1440 / 25.4f);
            case SVGLength.SVG_LENGTHTYPE_PT: return Math.round(value * 20);
            case SVGLength.SVG_LENGTHTYPE_PC: return Math.round(value * 240);
            case SVGLength.SVG_LENGTHTYPE_PERCENTAGE: // also a missing size: a share of the viewBox
                // Splitting on runs of whitespace or commas also accepts "0,0,300 150". An empty
                // attribute yields a single entry and so falls through; a non-numeric entry throws
                // NumberFormatException, which load reports as invalid SVG.
                String[] box = viewBox.trim().split("[\\s,]+");
                // Any entry count other than four falls through to the default case, which treats
                // the percentage value as pixels.
                if (box.length == 4) {
                    return UnitUtils.pixelToTwips(Float.parseFloat(box[index]) * value / 100);
                }
                // no viewBox: fall through
            default: return UnitUtils.pixelToTwips(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        // All decoding happens on demand in load, so the decoder never reports an unfinished
        // state.
        return true;
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        load();
        // The 2000 twip fallback (about 133 pixels at 15 twips per pixel) gives the error image a
        // fixed size when parsing produced no document.
        return svgDocument == null ? 2000 : twipWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        load();
        return svgDocument == null ? 2000 : twipHeight;
    }

}
