package com.inet.report.encode.svg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;
import com.inet.report.BaseUtils;
import com.inet.report.encode.SVGDecoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

/**
 * Decoder for SVG (Scalable Vector Graphics) images, rendered with JSVG.
 */
public class JSvgDecoder extends SVGDecoder {

    private transient boolean loaded = false;
    private transient SVGDocument document;
    private transient Graphics2D graphics = null;

    /**
     * Keeps the document's aspect ratio inside the requested box, driven by the tighter side.
     * Example: a 200x100 document gives f = 2; a request of 300x400 yields 300x150, and a request
     * of 400x300 yields 400x200.
     */
    protected BufferedImage decodeImage(int width, int height) throws Exception {
        load();
        // Both sides are truncated to int before dividing, so a height below 1 makes the divisor
        // zero.
        float f = (float)(int)document.size().width / (int)document.size().height;
        int w, h;
        if (width < height * f) {
            w = width;
            h = (int)(width / f);
        } else {
            h = height;
            w = (int)(height * f);
        }
        // When a caller's Graphics2D was supplied, rendering goes onto it and null is returned
        // instead of an image.
        BufferedImage image = null;
        Graphics2D g2 = graphics;
        if (g2 == null) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            g2 = image.createGraphics();
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        document.render(null, g2, new ViewBox(w, h));
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getImage(Graphics2D gr, int width, int height) {
        // Stored so decodeImage, reached through super.getImage, draws onto this context. The
        // field is cleared afterwards.
        graphics = gr;
        try {
            return super.getImage(width, height);
        } finally {
            graphics = null;
        }
    }

    /**
     * Parses once per instance. A parse failure is only logged and still marks the decoder as
     * loaded, leaving document null.
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            SVGLoader loader = new SVGLoader();
            document = loader.load(new ByteArrayInputStream(buffer, offset, length), null, LoaderContext.createDefault());
        } catch (Throwable t) {
            BaseUtils.warning(t);
        }
        loaded = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useOriginal(@Nonnull String exportFormat) {
        // HTML exports take the SVG bytes unchanged instead of a rendered bitmap.
        return exportFormat.startsWith("htm");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        load();
        // The document width is truncated to whole units and then multiplied by 15, e.g. 120.7
        // becomes 1800.
        return (int)document.size().width * 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        load();
        return (int)document.size().height * 15;
    }
}
