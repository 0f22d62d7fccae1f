package com.inet.report.encode.svg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.view.ViewBox;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.inet.report.BaseUtils;
import com.inet.report.encode.SVGDecoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

/**
 * Decoder for SVG files.
 */
public class JsvgDecoder extends SVGDecoder {

    /** the document loading state */
    private transient boolean loaded = false;

    /** the document */
    private transient SVGDocument document;

    /** the graphics to paint on, or null to paint into a new image */
    private transient Graphics2D graphics = null;

    @Override
    protected BufferedImage decodeImage(int width, int height) throws Exception {
        load();

        // Aspect ratio of the document's size, truncated to whole units first. For example, 200.7
        // by 100.2 becomes 200/100 = 2.0. A height below 1 makes this a division by zero.
        float myRatio = (float)(int)document.size().width / (float)(int)document.size().height;
        int imgHeight;
        int imgWidth;

        // The limiting requested side is kept and the other is derived from the ratio. With ratio
        // 2.0, a request of 100x300 gives 100x50, and 300x100 gives 200x100.
        if (width < height * myRatio) {
            imgHeight = (int)(width / myRatio);
            imgWidth = width;
        } else {
            imgHeight = height;
            imgWidth = (int)(height * myRatio);
        }
        BufferedImage im = null;
        Graphics2D g = graphics;
        // With no caller graphics, paint into a new ARGB image. Otherwise paint onto the caller's
        // graphics and return null.
        if (g == null) {
            im = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
            g = im.createGraphics();
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        document.render(null, g, new ViewBox(imgWidth, imgHeight));

        return im;
    }

    @Override
    public BufferedImage getImage(Graphics2D graphics, int width, int height) {
        // Stored in a field so that decodeImage, reached through super.getImage, paints onto it.
        // It is cleared again after the call.
        this.graphics = graphics;
        try {
            return super.getImage(width, height);
        } finally {
            this.graphics = null;
        }
    }

    /**
     * makes sure the SVG document is parsed and ready for paint
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            // A parse failure is only logged, so document stays null and later size calls
            // dereference it.
            document = new SVGLoader().load(new ByteArrayInputStream(buffer, offset, length), null, LoaderContext.createDefault());
        } catch (Throwable e) {
            BaseUtils.warning(e);
        }
        // Set even after a failure, so parsing is tried only once per decoder.
        loaded = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean useOriginal(@Nonnull String format) {
        return format.startsWith("htm");
    }

    /** {@inheritDoc} */
    @Override
    public int getWidth() {
        load();
        // The size is in pixels, times 15 for twips (1440 twips per inch / 96 dpi). For example,
        // 100 px becomes 1500.
        return (int)document.size().width * 15;
    }

    /** {@inheritDoc} */
    @Override
    public int getHeight() {
        load();
        return (int)document.size().height * 15;
    }

}
