/*
 * Turns raw SVG bytes into a Batik SVG document the first time it is needed, and measures the root
 * element's width and height in twips. At draw time it paints that document onto the caller's
 * Graphics2D through a private transcoder, after scaling from twips to pixels. A failure while
 * parsing is stored as a message, and a failure while painting is caught. Either way the message
 * is drawn as an error image instead of being thrown. parseDocument is synchronized and guarded by
 * the loaded flag, and painting locks the shared document.
 */
package com.inet.report.encode.svg;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.ErrDecoder;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGLength;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SvgDecoder extends Decoder2 {

    /**
     * Paints the graphics tree built by Batik straight onto the supplied Graphics2D instead of
     * writing to a TranscoderOutput; draw passes null as the output.
     */
    private static class SvgTranscoder extends SVGAbstractTranscoder {

        Graphics2D graphics;

        /**
         * @param graphics a {@link Graphics2D}
         */
        public SvgTranscoder(Graphics2D graphics) {
            this.graphics = graphics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void transcode(Document document, String uri, TranscoderOutput output) throws TranscoderException {
            // The superclass builds the root graphics node from the document and the hints, so it
            // has to run before root is painted.
            super.transcode(document, uri, output);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            root.paint(graphics);
        }

    }

    /**
     * Set after the first parse attempt whether it succeeded or not, so a broken SVG is never
     * parsed twice.
     */
    private transient boolean loaded = false;
    private transient SVGDocument document;
    private transient int documentWidth;
    private transient int documentHeight;
    /**
     * Non-null only when parsing failed; draw then shows it instead of painting.
     */
    private transient String errorMessage;

    /**
     * {@inheritDoc}
     */
    @Override
    public Point draw(Graphics2D g2d, PictureProperties pictProps, int spaceWidth, int spaceHeight) {
        // Parsing first makes getWidth, getHeight and the document field valid for everything
        // below.
        parseDocument();
        int imageWidth = getWidth();
        int imageHeight = getHeight();

        Point2D.Double scale = getScaling(pictProps, imageWidth, imageHeight);

        // Sizes are rounded up. For example, a height of 1000 twips at scale 1.5 gives 1500.
        int usedHeight = getUsedHeight(pictProps, (int)Math.ceil(imageHeight * scale.y), spaceHeight);
        int usedWidth = getUsedWidth(pictProps, (int)Math.ceil(imageWidth * scale.x), spaceWidth);

        String error = null;
        if (document != null && errorMessage == null) {
            try {
                Point drawPos = getDrawPosition(pictProps, (int)(imageWidth * scale.x), (int)(imageHeight * scale.y), spaceWidth, spaceHeight);

                SvgTranscoder trans = new SvgTranscoder(g2d);
                TranscodingHints hint = new TranscodingHints();
                // The root is sized in twips; the g2d.scale call below converts the result to
                // pixels.
                hint.put(SvgTranscoder.KEY_WIDTH, (float)imageWidth);
                hint.put(SvgTranscoder.KEY_HEIGHT, (float)imageHeight);
                hint.put(SvgTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
                hint.put(SvgTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
                hint.put(SvgTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
                hint.put(SvgTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
                trans.setTranscodingHints(hint);

                // sizes are in twips, 15 twips per pixel
                AffineTransform oldAt = g2d.getTransform();
                // The draw position is in twips, so a drawPos.x of 300 becomes a shift of 20
                // pixels.
                g2d.translate(drawPos.x / 15.0, drawPos.y / 15.0);
                // The division by 15 maps the twip-sized root onto pixels; a scale of 1 becomes
                // 1/15.
                g2d.scale(scale.x / 15.0, scale.y / 15.0);
                try {
                    // One parsed document is shared by every draw call, so concurrent transcodes
                    // are serialised on it.
                    synchronized (document) {
                        TranscoderInput input = new TranscoderInput(document);
                        trans.transcode(input, null);
                    }
                } finally {
                    // The transform is restored even when transcoding throws, so later drawing on
                    // g2d is not shifted or scaled.
                    g2d.setTransform(oldAt);
                }
            } catch (Throwable e) {
                BaseUtils.warning(e);
                error = StringFunctions.getUserFriendlyErrorMessage(e);
            }
        } else {
            error = errorMessage;
        }
        if (error != null) {
            // The error image is sized in pixels from the used twips and drawn at the origin, not
            // at the draw position.
            g2d.drawImage(new ErrDecoder(error).getImage(usedWidth / 15, usedHeight / 15), 0, 0, null);
        }
        // Returns the space used, in twips.
        return new Point(usedWidth, usedHeight);
    }

    private synchronized void parseDocument() {
        if (loaded) {
            return;
        }
        try {
            // Create a factory
            String xmlParser = XMLResourceDescriptor.getXMLParserClassName();
            // When the default resolver finds no external entity, an empty source is returned so
            // that parsing continues.
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(xmlParser) {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    InputSource source = super.resolveEntity(publicId, systemId);
                    return source != null ? source : new InputSource(new StringReader(""));
                }
            };

            // Parse
            document = (SVGDocument)factory.createDocument("file://svg", new ByteArrayInputStream(buffer, offset, length));
            // viewBox holds "min-x min-y width height", so index 2 picks the width and index 3 the
            // height when a percentage length falls back on it.
            documentWidth = toTwips(document.getRootElement().getWidth().getBaseVal(), document.getRootElement().getAttribute("viewBox"), 2);
            documentHeight = toTwips(document.getRootElement().getHeight().getBaseVal(), document.getRootElement().getAttribute("viewBox"), 3);
        } catch (Throwable e) {
            // remember the error message to show it when drawing
            errorMessage = "Invalid SVG" + (e.getMessage() == null ? "" : ": " + e.getMessage());
            // The exception is logged here but not rethrown; getWidth and getHeight then see a
            // null document.
            BaseUtils.warning(e);
        }
        loaded = true;
    }

    /**
     * Converts at 1440 twips per inch, 20 per point and 240 per pica, with centimetres and
     * millimetres divided through 2.54. For example, 2in gives 2880 twips.
     */
    private static int toTwips(SVGLength length, String viewBox, int index) {
        float value = length.getValueInSpecifiedUnits();
        switch (length.getUnitType()) {
            case SVGLength.SVG_LENGTHTYPE_IN: return Math.round(value * 1440);
            case SVGLength.SVG_LENGTHTYPE_CM: return Math.round(value * 1440 / 2.54f);
            case SVGLength.SVG_LENGTHTYPE_MM: return Math.round(value * 144 / 2.54f);
            case SVGLength.SVG_LENGTHTYPE_PT: return Math.round(value * 20);
            case SVGLength.SVG_LENGTHTYPE_PC: return Math.round(value * 240);
            case SVGLength.SVG_LENGTHTYPE_PERCENTAGE: // also a missing size: a share of the viewBox
                // The box is split on whitespace and commas; any count other than four falls
                // through to the pixel default.
                String[] box = viewBox.trim().split("[\\s,]+");
                if (box.length == 4) {
                    // For example, viewBox "0 0 200 100" with a width of 50% gives 100 pixels,
                    // which is then converted to twips.
                    return Unit.PIXEL.getTwips(Float.parseFloat(box[index]) * value / 100);
                }
                // no viewBox: fall through
            default: return Unit.PIXEL.getTwips(value);
        }
    }

    @Override
    public boolean isFinished() {
        // Parsing is synchronous and happens on demand, so the decoder never reports itself as
        // pending.
        return true;
    }

    @Override
    public void reset() {
        // nothing todo
    }

    @Override
    public int getWidth() {
        parseDocument();
        // The fixed fallback of 2000 applies when parsing failed, so the error image still gets a
        // size.
        return document == null ? 2000 : documentWidth;
    }

    @Override
    public int getHeight() {
        parseDocument();
        return document == null ? 2000 : documentHeight;
    }

}
