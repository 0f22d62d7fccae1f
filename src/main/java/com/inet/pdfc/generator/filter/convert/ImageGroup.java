/*
 * Collects image elements into a group and renders the group as one image element. A group starts
 * from one element, with its bounds narrowed by that element's render clip. canMerge checks
 * whether another group lies close enough for the chosen direction. merge then appends the other
 * group's elements, widens the bounds and keeps a non-rectangular clip area when the union is no
 * longer a plain rectangle. render draws every member image from the render cache onto one canvas,
 * stores the result in the cache under a key built from member element IDs, and returns a new
 * element covering the group bounds.
 */
package com.inet.pdfc.generator.filter.convert;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.MemoryObserver;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.CacheKeyGenerator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of adjacent image elements that can be merged and rendered into a single image.
 */
public class ImageGroup {
    /**
     * Radix used by toBase62; the string here must match the one indexed there, giving digit
     * values 0 to 61.
     */
    private static final int ALPHABET_LENGTH = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
    
    /**
     * hRect needs equal top and bottom edges, vRect needs equal left and right edges, and any
     * accepts a union that stays one connected region.
     */
    public enum MergeDirection {
        hRect,
        vRect,
        any
    }
    /**
     * Exact covered shape when it is not a rectangle; it stays null while the group covers exactly
     * its bounds.
     */
    private Area clipArea;
    /**
     * Union of member bounds, overwritten in place by merge.
     */
    private Rectangle2D bounds;
    private @Nonnull List<ImageElement> elements = new ArrayList<>();
    /**
     * Selects the render cache instance and is passed into the persistence key.
     */
    private boolean first;

    /**
     * A rectangular clip that cuts the bounds only shrinks them to the intersection; any other
     * clip shape is kept as clipArea.
     */
    public ImageGroup(ImageElement e, boolean first) {
        this.first = first;
        bounds = e.getBounds();
        if (e.getRenderClip() != null) {
            Area a = new Area(e.getRenderClip());
            if (!a.contains(bounds)) {
                if (a.isRectangular()) {
                    bounds = bounds.createIntersection(a.getBounds2D());
                } else {
                    clipArea = new Area(bounds); // create clip only by need
                    clipArea.intersect(a);
                }
            }
        }
        elements.add(e);
    }

    /**
     * The other group's bounds are first grown by 0.1 on each side. With any, this group's area
     * plus those grown bounds must form one non-empty region, and ig's clipArea is not consulted.
     * Directional modes refuse clipped groups and compare edges. Example: this group spans x 0..10
     * and ig spans x 10.05..20 with the same y range; the grown ig starts at 9.95, so they
     * intersect and hRect returns true.
     */
    public boolean canMerge(ImageGroup ig, MergeDirection direction) {
        Rectangle2D extBounds = expand(ig.bounds);
        if (!LocationUtils.intersects(bounds, extBounds)) {
            return false;
        }
        if (direction == MergeDirection.any) {
            Area area = clipArea != null ? clipArea : new Area(bounds);
            Area an = new Area(expand(ig.bounds));
            an.add(area);
            return !an.isEmpty() && an.isSingular();
        } else if (clipArea != null || ig.clipArea != null) {
            return false;
        } else if (direction == MergeDirection.hRect) {
            return hasSameRow(ig);
        } else {
            return hasSameColumn(ig);
        }
    }

    /**
     * Left and right edges must each match within 0.1.
     */
    private boolean hasSameColumn(ImageGroup ig) {
        if (Math.abs(bounds.getX() - ig.bounds.getX()) > .1) {
            return false;
        }
        if (Math.abs(bounds.getMaxX() - ig.bounds.getMaxX()) > .1) {
            return false;
        }
        return true;
    }

    /**
     * Top and bottom edges must each match within 0.1.
     */
    private boolean hasSameRow(ImageGroup ig) {
        if (Math.abs(bounds.getY() - ig.bounds.getY()) > .1) {
            return false;
        }
        if (Math.abs(bounds.getMaxY() - ig.bounds.getMaxY()) > .1) {
            return false;
        }
        return true;
    }

    /**
     * Rectangles that touch or are at most 0.1 apart then count as intersecting; a 5x5 rectangle
     * at (0,0) becomes 5.2x5.2 at (-0.1,-0.1).
     */
    public Rectangle2D expand(Rectangle2D r) {
        return new Rectangle2D.Double(r.getX() - .1, r.getY() - .1, r.getWidth() + .2, r.getHeight() + .2);
    }

    public void merge(ImageGroup g) {
        elements.addAll(g.elements);
        // The row and column tests compare the original bounds; the bounds are replaced in place by
        // the union afterwards.
        if (clipArea != null || g.clipArea != null || (!hasSameRow(g) && !hasSameColumn(g))) {
            // Both areas are built here, which also sets g.clipArea, so that later canMerge calls
            // test the real covered shape.
            if (clipArea == null) {
                clipArea = new Area(bounds);
            }
            if (g.clipArea == null) {
                g.clipArea = new Area(g.bounds);
            }
            clipArea.add(g.clipArea);
        }
        Rectangle2D.union(bounds, g.bounds, bounds);
    }

    /**
     * Builds the cache key from the element IDs of up to 10 elements; keys longer than 100 characters are hashed.
     */
    private @Nonnull String buildCacheKey() {
        // Only the first ten elements contribute, each adding "_value" for every int of its raw
        // ID, so groups that differ only after the tenth element get the same key.
        StringBuilder sb = new StringBuilder();
        int count = Integer.min(10, elements.size());
        for (int i = 0; i < count; i++) {
            for (int value : elements.get(i).getElementID().getRaw()) {
                sb.append('_').append(value);
            }
        }
        String text = CacheKeyGenerator.CONTENT_TYPE.image + "m_" + sb.toString();
        if (text.length() <= 100) {
            return text;
        }
        try {
            // The digest is read as a positive number and encoded in base 62, which gives at most
            // 86 characters before the cut.
            MessageDigest hash = MessageDigest.getInstance("SHA-512");
            byte[] digest = hash.digest(text.getBytes(StandardCharsets.UTF_8));
            // The digest is cut so that prefix plus hash is at most 100 characters, the same limit
            // as for unhashed keys.
            String encoded = toBase62(new BigInteger(1, digest));
            return CacheKeyGenerator.CONTENT_TYPE.image + "m_" + encoded.substring(0, Math.min(encoded.length(), 100 - (CacheKeyGenerator.CONTENT_TYPE.image + "m_").length()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // should not happen
        }
    }

    /**
     * Repeated division yields the least significant digit first, so the builder is reversed at
     * the end. Zero needs its own case because the loop would emit nothing. Example: 125 = 2·62 +
     * 1 gives "1" then "2", which reverses to "21".
     */
    private static String toBase62(@Nonnull BigInteger i) {
        if (i.equals(BigInteger.ZERO)) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        BigInteger value = i;
        while (value.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] r = value.divideAndRemainder(BigInteger.valueOf(ALPHABET_LENGTH));
            sb.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(r[1].intValue()));
            value = r[0];
        }
        return sb.reverse().toString();
    }

    /**
     * A single element is returned unchanged. A cache miss builds the merged image, and a missing
     * member image makes the whole call return null after logging.
     */
    public ImageElement render(PdfcRenderCache cache) {
        try {
            if (elements.size() == 1) {
                return elements.get(0);
            }
            PersistenceKey pk = PersistenceKey.create(buildCacheKey(), first);
            SerializableImage img = cache != null ? cache.get(first).getImage(pk) : null;
            if (img == null) {
                // factor is the highest ratio of data pixels to page units among the members, and
                // at least 1. Example: an element 100 units wide with 400 data pixels gives 4.
                double factor = 1;
                for (ImageElement e : elements) {
                    factor = Math.max(Math.max(factor, e.getDataSize().getWidth() / e.getWidth()), e.getDataSize().getHeight() / e.getHeight());
                }
                final int MAX_SIZE = 2500;
                // Halves until both sides fit in 2500 pixels. Example: bounds 1000 wide at factor
                // 4 give 4000, which halves to 2 and 2000.
                while (factor * bounds.getWidth() > MAX_SIZE || factor * bounds.getHeight() > MAX_SIZE) {
                    factor /= 2;
                }
                int w = (int)Math.round(Math.max(bounds.getWidth() * factor, 1));
                int h = (int)Math.round(Math.max(bounds.getHeight() * factor, 1));
                // Checks memory before allocating more than a million pixels.
                if (w * h > 1_000_000) {
                    MemoryObserver.checkMemory();
                }
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = (Graphics2D)image.getGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setColor(Color.WHITE);
                // Area that no member covers ends up opaque white.
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                // Scaling, then translating, maps page point (x,y) to pixel ((x -
                // bounds.x)·factor, (y - bounds.y)·factor).
                g.scale(factor, factor);
                g.translate(-bounds.getX(), -bounds.getY());
                if (cache != null) {
                    for (ImageElement e : elements) {
                        Image current = cache.get(first).getImage(e.getCacheKey());
                        if (current != null) {
                            // Each member draws only inside its own render clip.
                            g.setClip(e.getRenderClip());
                            AffineTransform t = new AffineTransform(e.getRenderTransform());
                            // Maps image pixels onto a vertically flipped unit square, with pixel
                            // row 0 at y=1; the render transform then places that square on the
                            // page.
                            t.concatenate(new AffineTransform(1 / (float)current.getWidth(null), 0, 0, -1 / (float)current.getHeight(null), 0, 1));
                            if (current.getWidth(null) * current.getHeight(null) > 1_000_000) {
                                MemoryObserver.checkMemory();
                            }
                            g.drawImage(current, t, null);
                        } else {
                            throw new IllegalStateException("Missing cached image " + e.getCacheKey());
                        }
                    }
                    g.dispose();
                    img = new SerializableImage(image, null);
                    img.setPersistenceKey(pk);
                    image.flush();
                    // The key returned by putImage replaces pk and is the one the new element
                    // references.
                    pk = cache.get(first).putImage(img);
                } else {
                    // Without a cache no member is drawn; the result is a blank binary image the
                    // integer size of the bounds, with no key.
                    img = new SerializableImage(new BufferedImage(bounds.getBounds().width, bounds.getBounds().height, BufferedImage.TYPE_BYTE_BINARY), null);
                    pk = null;
                }
            }
            // Maps the unit square onto the group bounds, the same mapping the draw loop assumes
            // for members.
            AffineTransform t = new AffineTransform();
            t.translate(bounds.getX(), bounds.getY());
            t.scale(bounds.getWidth(), bounds.getHeight());
            // The page index, the Type3 flag and the descendant ID are taken from the first
            // element.
            return new ImageElement(img, pk, t, null, elements.get(0).getPageIndex(), elements.get(0).isType3Glyph(),
                    elements.get(0).getElementID().getDescendant());
        } catch (IllegalStateException e) {
            PDFCCore.LOGGER_COMPARE.error(PdfcException.create(PdfcErrorCode.generalError, e));
            return null;
        }
    }

}
