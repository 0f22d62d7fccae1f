/*
 * Decides whether two image elements from compared documents are equal and, in compareElements,
 * builds the list of attribute differences for a pair. Both entry points first run cheap checks on
 * metadata, size and aspect. They then look up the session's ImageComparisonCache, keyed by both
 * persistence keys plus a SHA-256-derived hash of geometry and enabled options, and load pixel
 * data only on a miss. Pixels are compared whole through HSBImageComparator or, in change-area
 * mode, after alignment in 25-pixel blocks limited by each element's clip, where the share of
 * differing blocks decides between a full content difference and per-area part differences.
 * Outcomes are written back to the cache, whose settings ensureCacheSettings keeps in step with
 * this comparator.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.ImageContentDiff;
import com.inet.pdfc.generator.model.diff.ImageContentPartDiff;
import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.generator.model.diff.ImageSizeDiff;
import com.inet.pdfc.generator.model.forms.image.HSBImageComparator;
import com.inet.pdfc.generator.postcompare.IPostComparator.PostCompareResult;
import com.inet.pdfc.generator.rendercache.ImageComparisonCache;
import com.inet.pdfc.generator.rendercache.ImageComparisonCache.ComparisonOutcome;
import com.inet.pdfc.generator.rendercache.ImageComparisonCache.PostCompareResultEntry;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.thread.PdfcSession.DocumentScope;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.PageImageUtil;
import com.inet.pdfc.util.Pair;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadPool.Work;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * compare Image and provide the difference
 *
 */
@InternalApi
public class ImageComparator extends AbstractDiffComparator<ImageElement> {

    /**
     * This class detect the different hs, b values of the two compared images
     */
    private HSBImageComparator hsbComparator = null;

    /**
     * When true, images are aligned and compared block by block so changed areas can be reported,
     * and position and clip geometry also enter the cache hash.
     */
    private boolean showArea = false;

    /**
     * When true, metadata mismatches count as differences and every metadata value enters the
     * cache hash.
     */
    private boolean compareMeta = false;

    /**
     * Edge length in pixels of the square blocks used in change-area mode; blocks on the right and
     * bottom edge are cut to the image size.
     */
    private final int blockSize = 25;

    /**
     * Share of differing blocks among all tested blocks that separates a partial change from a
     * full content difference; e.g. 30 of 100 blocks gives 0.3 and counts as partial.
     */
    private final double diffThreshold = 0.5;

    /**
     * Passed to the HSB comparator and also used to widen the limit in isAspectSimilar.
     */
    private final double pixelTolerance;

    /**
     * Relative tolerance for isSizeSimilar; 0.1 accepts an area and a width-to-height ratio within
     * 10 percent of the first element's values.
     */
    private final double sizeTolerance;

    /**
     * Snapshot of every option that changes an outcome; handed to the session cache before lookups
     * so results made under other settings are not mixed in.
     */
    private final ImageComparisonCache.Settings cacheSettings;

    /**
     * Create an image comparator
     *
     * @param config the profile of this comparison
     */
    public ImageComparator(IProfile config) {
        // All options are read once here; later profile changes do not reach this instance.
        pixelTolerance = config.getDouble(PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE);
        boolean usePixelMedium = config.getBool(PDFCProperty.USE_PIXEL_MEDIUM_VALUE);
        showArea = config.getBool(PDFCProperty.IMAGE_CHANGE_AREA);
        compareMeta = config.getBool(PDFCProperty.IMAGE_META_COMPARISON);
        sizeTolerance = config.getDouble(PDFCProperty.TOLERANCE_IMAGE_SIZE);

        // The same five values that steer the comparison form the cache settings, so they cannot
        // drift apart.
        cacheSettings = new ImageComparisonCache.Settings(pixelTolerance,
                                                          usePixelMedium,
                                                          showArea,
                                                          compareMeta,
                                                          sizeTolerance);

        // The HSB comparator gets the same pixel tolerance and medium option that are recorded in
        // the cache settings.
        hsbComparator = new HSBImageComparator(pixelTolerance, usePixelMedium);

        // Outside a session there is no cache to configure; both comparison methods call
        // ensureCacheSettings again themselves and need a session.
        if (PdfcSession.hasSession()) {
            ensureCacheSettings(PdfcSession.getSession());
        }
    }

    /**
     * Has no effect.
     */
    public static void clearCache() {
    }

    /**
     * The default image comparison expects the compared images to be correctly aligned. If the change area option is
     * set, the images are first aligned with PageImageUtil#alignImagePair.
     *
     * @return true if the images ara equal
     */
    public boolean isEqual(ImageElement element1, ImageElement element2) {
        PdfcSession session = PdfcSession.getSession();
        ensureCacheSettings(session);
        // A Boolean in a key's runtime data selects the document cache holding that image; without
        // it the first element defaults to the first document's cache (true) and the second to the
        // second document's (false).
        boolean cached1 = true;
        if (element1.getCacheKey() != null && element1.getCacheKey().getRuntimeData() instanceof Boolean cache) {
            cached1 = cache;
        }
        SerializableImageCache cache1 = session.getDocumentCache(cached1);
        boolean cached2 = false;
        if (element2.getCacheKey() != null && element2.getCacheKey().getRuntimeData() instanceof Boolean cache) {
            cached2 = cache;
        }
        SerializableImageCache cache2 = session.getDocumentCache(cached2);
        PersistenceKey cacheKey1 = element1.getCacheKey();
        PersistenceKey cacheKey2 = element2.getCacheKey();
        if (cacheKey1 == null || cacheKey2 == null) {
            // require the image to be cached, otherwise we can not read it again
            return false;
        }
        // Cheap checks run before any pixel access (data aspect, displayed size, then metadata if
        // enabled), and a rejection here returns false without storing an outcome.
        if (!isAspectSimilar(element1, element2)) {
            return false;
        }

        Rectangle bounds1 = LocationUtils.getBounds(element1.getBounds());
        Rectangle bounds2 = LocationUtils.getBounds(element2.getBounds());
        if (!isSizeSimilar(sizeTolerance, bounds1, bounds2)) {
            return false;
        }

        if (compareMeta && compareMetaData(element1.getImageMetaData(), element2.getImageMetaData(), null) != null) {
            return false;
        }
        // The hash separates pairs with the same persistence keys but different placement, clip or
        // options; see appendElementKey.
        long hash = computeCacheKeyHash(element1, element2);
        ComparisonOutcome cacheResult = getComparisonResult2(cacheKey1, cacheKey2, hash);
        // A cached blockDiff counts as equal here, matching the true returned below when the share
        // of differing blocks stays under the threshold.
        if (cacheResult != null) {
            return cacheResult != ComparisonOutcome.different;
        }
        // Without a document cache no pixels can be loaded, so a pair that passed the cheap checks
        // is accepted as equal.
        if (cache1 == null || cache2 == null) {
            return true;
        }
        SerializableImage image1 = cache1.getImageIfInMemory(cacheKey1);
        SerializableImage image2 = cache2.getImageIfInMemory(cacheKey2);
        // Example: 2000 by 1600 pixels is 3,200,000, over the 3,000,000 limit, so if both such
        // images are absent from memory the second is read on a pool thread while this thread
        // reads the first.
        if (image1 == null && image2 == null && (element1.getDataSize().width * element1.getDataSize().height) > 3_000_000 && (element2.getDataSize().width * element2.getDataSize().height) > 3_000_000) {
            // large images which are not in memory are read in parallel
            boolean cached2Final = cached2;
            Work<SerializableImage> future = ThreadPool.DEFAULT.startSubThread(() -> {
                Thread.currentThread().setName("Image Reader");
                // The sub thread opens its own document scope for the second image's document
                // before reading from its cache.
                try (DocumentScope ignore = PdfcSession.getSession().createScope(cached2Final)) {
                    return cache2.getImage(cacheKey2);
                }
            }, session);
            try (DocumentScope ignore = PdfcSession.getSession().createScope(cached1)) {
                image1 = cache1.getImage(cacheKey1);
            }
            try {
                // If the background read fails the error is only logged and image2 stays null, so
                // the fallback below reads it again on this thread.
                image2 = future.get();
            } catch (Exception e) {
                PDFCCore.LOGGER_COMPARE.error(PdfcException.create(PdfcErrorCode.errorWhileComparing, e));
            }
        }

        // Reads any image not yet loaded; an image the cache cannot supply ends in an exception
        // rather than a false result.
        if (image1 == null) {
            image1 = cache1.getImage(cacheKey1);
            if (image1 == null) {
                throw new IllegalStateException("Missing image '" + cacheKey1 + "' in first document cache");
            }
        }

        if (image2 == null) {
            image2 = cache2.getImage(cacheKey2);
            if (image2 == null) {
                throw new IllegalStateException("Missing image '" + cacheKey2 + "' in second document cache");
            }
        }

        if (showArea) {
            // When alignment yields no pair, the images are stored and reported as different.
            Pair<BufferedImage> images = PageImageUtil.alignImagePair(image1, image2);
            if (images == null) {
                storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.different);
                return false;
            }
            // Each outline is the element's clip mapped into its aligned image's pixel space, used
            // to decide which blocks belong to which image.
            final Shape outline1 = computeClipShape(element1, images.get(true));
            final Shape outline2 = computeClipShape(element2, images.get(false));

            if (outline1 == null && outline2 == null) {
                storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.equal);
                return true;
            }

            if (outline1 == null || outline2 == null) {
                storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.different);
                return false;
            }

            List<Rectangle2D.Double> diffAreaList = new ArrayList<>();
            // Only the list of differing blocks is needed here, so a throwaway set receives the
            // block indices.
            final int numberOfBlocks = collectDifferingBlocks(new Pair<>(outline1, outline2), images, diffAreaList, new HashSet<>());

            // No blocks are tested when the larger image is only one pixel wide or high, because
            // the loops stop one pixel before the edge.
            if (numberOfBlocks == 0) {
                storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.equal);
                return true;
            }

            // Example: 12 differing out of 40 blocks gives 0.3, under 0.5, so the pair counts as
            // equal and is stored as blockDiff; 25 of 40 gives 0.625 and is stored as different.
            final boolean blocksEqual = diffAreaList.size() * 1.0 / numberOfBlocks < diffThreshold;
            storeComparisonResult(cacheKey1, cacheKey2, hash, blocksEqual ? ComparisonOutcome.blockDiff : ComparisonOutcome.different);
            return blocksEqual;
        }
        // Outside change-area mode the whole images go to the HSB comparator, which applies the
        // pixel tolerance and the medium option.
        boolean result = hsbComparator.equals(image1, image2);
        storeComparisonResult(cacheKey1, cacheKey2, hash, result ? ComparisonOutcome.equal : ComparisonOutcome.different);
        return result;
    }


    /**
     * @param outlines     list of both images, index true is image1 and index false is image2
     * @param images       a pair of a aligned buffer images
     * @param blockList    output parameter who categorize all not equal image block per row check with the {@link
     *                     ImageComparator#blockSize}
     * @param diffBlocks   set of filled blocks which are different
     * @return the number of blocks testet in total
     */


    private int collectDifferingBlocks(Pair<Shape> outlines, Pair<BufferedImage> images, List<Rectangle2D.Double> blockList, HashSet<Point> diffBlocks) {
        int numberOfBlocks = 0;
        BufferedImage image1 = images.get(true);
        BufferedImage image2 = images.get(false);
        // Blocks span the larger extent of the two aligned images so that every region of either
        // image is visited.
        int maxImageX = Math.max(image1.getWidth(), image2.getWidth());
        int maxImageY = Math.max(image1.getHeight(), image2.getHeight());
        int blockXNum = 0; // only in fore loop
        // Both loops stop one pixel before the edge; e.g. width 52 gives columns 0, 25 and 50, the
        // last 2 pixels wide, while width 51 gives only 0 and 25, leaving its last column
        // untested.
        for (int row = 0; row < (maxImageY - 1); row = row + blockSize) {
            blockXNum = 0;
            for (int col = 0; col < (maxImageX - 1); col = col + blockSize) {
                numberOfBlocks++;
                int width = Math.min(blockSize, maxImageX - col);
                int height = Math.min(blockSize, maxImageY - row);
                Rectangle2D.Double imageQuad = new Rectangle2D.Double(col, row, width, height);
                // contains is true only when the whole block lies inside the enlarged outline, so
                // partly covered blocks count as outside that image.
                boolean isImage1 = outlines.get(true).contains(imageQuad);
                boolean isImage2 = outlines.get(false).contains(imageQuad);
                // A block inside one outline but not the other is a difference without pixel
                // checks, a block inside neither is skipped, and only blocks inside both reach the
                // pixel comparison in the next branch.
                if ((isImage1 && !isImage2) || ((!isImage1) && isImage2)) {
                    // The point holds the block's column and row index, from which compareElements
                    // rebuilds rectangles and groups neighbouring blocks.
                    diffBlocks.add(new Point(blockXNum, row / blockSize));
                    blockList.add(imageQuad);
                } else if (isImage1 && !hsbComparator.equals(image1, image2, col, row, width, height)) {
                    diffBlocks.add(new Point(blockXNum, row / blockSize));
                    blockList.add(imageQuad);
                }
                blockXNum++;
            }
        }
        return numberOfBlocks;
    }

    /**
     * Compute the clipping area of the renderTransform.
     *
     * @param element the image element
     * @param image the aligned image of the element
     * @return the clip shape in image coordinates
     */
    private Shape computeClipShape(@Nonnull ImageElement element, @Nonnull BufferedImage image) {
        // Without a render clip the element bounds serve as the clip.
        Shape clip = element.getRenderClip();
        if (clip == null) {
            clip = element.getBounds();
        }
        // This transform maps image pixels to page space (translate to the element origin, then
        // scale page units per pixel); its inverse brings the page-space clip into pixel
        // coordinates.
        AffineTransform at = new AffineTransform();
        at.translate(element.getX(), element.getY());
        at.scale(element.getWidth() / image.getWidth(), element.getHeight() / image.getHeight());
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException ignored) {
            // do nothing
        }
        final Shape outline = at.createTransformedShape(clip);

        // enlarge the outline by 2%
        AffineTransform scale = new AffineTransform();
        scale.scale(1.02, 1.02);
        Shape result = scale.createTransformedShape(outline);

        // Scaling about the origin also shifts the outline, so whenever its bounding box does not
        // start at 0,0 it is moved back to put its top-left corner at the image origin.
        if (result.getBounds2D().getX() > 0.0 || result.getBounds2D().getX() < 0.0 || result.getBounds2D().getY() > 0.0 || result.getBounds2D().getY() < 0.0) {
            at = new AffineTransform();
            at.translate(-result.getBounds2D().getX(), -result.getBounds2D().getY());
            result = at.createTransformedShape(result);
        }
        return result;
    }

    /**
     * Compares the pixel sizes of the image data, not the displayed size: the width ratio and
     * height ratio between the images must agree within a factor of 1.5 plus half the pixel
     * tolerance. Example with tolerance 0: 100x100 vs 80x100 gives 1.25 and 1, factor 1.25,
     * accepted; 100x50 vs 50x50 gives 2 and 1, factor 2, rejected.
     */
    private boolean isAspectSimilar(ImageElement element1, ImageElement element2) {
        Dimension size1 = element1.getDataSize();
        Dimension size2 = element2.getDataSize();

        final double diffW = size1.getWidth() / size2.getWidth();
        final double diffH = size1.getHeight() / size2.getHeight();

        double diff = Math.abs(Math.max(diffH, diffW) / Math.min(diffH, diffW));
        return diff < 1.5 + pixelTolerance / 2;
    }

    /**
     * Adds an ImageMetaDiff for each key whose values differ, where a null on one side counts as a
     * difference and two nulls do not; when every key matches the list comes back as passed, so a
     * null argument stays null, which isEqual relies on.
     */
    @SuppressWarnings("unchecked")
    private List<AttributeDifference<?>> compareMetaData(ImageMetaData metaData1, ImageMetaData metaData2, List<AttributeDifference<?>> diffList) {
        for (ImageMetaData.KEY key : ImageMetaData.KEY.values()) {
            Object value1 = metaData1.get(key);
            Object value2 = metaData2.get(key);
            if (value1 != null || value2 != null) {
                if (value1 == null || value2 == null || !value1.equals(value2)) {
                    diffList = addDiff(diffList, new ImageMetaDiff(key, value1, value2));
                }
            }
        }

        return diffList;
    }


    /**
     * Returns null when no difference is found, otherwise a result listing metadata, size and
     * content differences. A stored full result from an earlier call skips all work; the simple
     * outcome, which isEqual may also have stored, is only read after the metadata and size checks
     * so those differences are still collected.
     */
    @Override
    public PostCompareResult compareElements(final ImageElement element1,
                                             final ImageElement element2,
                                             boolean findOnlyFirstDifference) {
        List<AttributeDifference<?>> diffs = null;
        PdfcSession session = PdfcSession.getSession();
        ensureCacheSettings(session);

        PersistenceKey cacheKey1 = element1.getCacheKey();
        PersistenceKey cacheKey2 = element2.getCacheKey();
        long hash = computeCacheKeyHash(element1, element2);
        PostCompareResultEntry entry = getPostCompareResult2(cacheKey1, cacheKey2, hash);
        if (entry != null) {
            return entry.getPostCompareResult();
        }
        ComparisonOutcome cacheResult = getComparisonResult2(cacheKey1, cacheKey2, hash);

        Rectangle bounds1 = LocationUtils.getBounds(element1.getBounds());
        Rectangle bounds2 = LocationUtils.getBounds(element2.getBounds());

        if (compareMeta) { // Performance: compare the metaData first with a quick access
            diffs = compareMetaData(element1.getImageMetaData(), element2.getImageMetaData(), diffs);
            // In first-difference mode a metadata mismatch ends the comparison at once with a
            // Replaced result, without loading pixels.
            if (findOnlyFirstDifference && diffs != null) {
                return cachePostCompareResult(cacheKey1, cacheKey2, hash, new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null), null, findOnlyFirstDifference);
            }
        }

        // compare the size and the ratio before the image content
        if (!isSizeSimilar(sizeTolerance, bounds1, bounds2)) {
            diffs = addDiff(diffs, new ImageSizeDiff(bounds1.getSize(), bounds2.getSize()));
            if (findOnlyFirstDifference) {
                return cachePostCompareResult(cacheKey1, cacheKey2, hash, new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null), null, findOnlyFirstDifference);
            }
        }
        // Unlike isEqual, the document is fixed: the first element's image comes from the first
        // document's cache and the second's from the second.
        SerializableImageCache cache1 = session.getDocumentCache(true);
        SerializableImageCache cache2 = session.getDocumentCache(false);
        if (cache1 == null || cache2 == null) {
            return null;
        }

        // A cached blockDiff matches neither branch, so the content is compared again to rebuild
        // the part differences for each area.
        if (cacheResult != null) {
            if (cacheResult == ComparisonOutcome.equal) {
                // An equal outcome yields a result only when metadata or size differences were
                // already collected.
                return cachePostCompareResult(cacheKey1, cacheKey2, hash, diffs != null ? new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null,
                                null) : null, cacheResult, findOnlyFirstDifference);
            } else if (cacheResult == ComparisonOutcome.different) {
                diffs = addDiff(diffs, new ImageContentDiff());
                return cachePostCompareResult(cacheKey1,
                        cacheKey2,
                        hash,
                        new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null),
                        cacheResult,
                        findOnlyFirstDifference);
            }
        }

        final SerializableImage image1 = cache1.getImageIfInMemory(cacheKey1);
        final SerializableImage image2 = cache2.getImageIfInMemory(cacheKey2);
        final Dimension dataSize1 = element1.getDataSize();
        final Dimension dataSize2 = element2.getDataSize();
        SerializableImage newImage1 = image1;
        SerializableImage newImage2 = image2;
        // Same parallel read of two large images as in isEqual, with the document scopes fixed to
        // the first and second document.
        if (newImage1 == null && newImage2 == null && (dataSize1.width * dataSize1.height) > 3_000_000 && (dataSize2.width * dataSize2.height) > 3_000_000) {
            // large images which are not in memory are read in parallel
            Work<SerializableImage> future = ThreadPool.DEFAULT.startSubThread(() -> {
                Thread.currentThread().setName("Image Reader");
                try (DocumentScope ignore = PdfcSession.getSession().createScope(false)) {
                    return cache2.getImage(cacheKey2);
                }
            }, session);
            try (DocumentScope ignore = PdfcSession.getSession().createScope(true)) {
                newImage1 = cache1.getImage(cacheKey1);
            }

            try {
                newImage2 = future.get();
            } catch (Exception e) {
                PDFCCore.LOGGER_COMPARE.error(PdfcException.create(PdfcErrorCode.errorWhileComparing, e));
            }
        }

        // Images found in memory or read in parallel skip these reads.
        if (newImage1 == null) {
            newImage1 = cache1.getImage(cacheKey1);

        }
        if (newImage2 == null) {
            newImage2 = cache2.getImage(cacheKey2);

        }
        if (!showArea) {
            // The simple outcome is stored separately so isEqual can answer this pair from the
            // cache later.
            boolean result = hsbComparator.equals(newImage1, newImage2);
            storeComparisonResult(cacheKey1, cacheKey2, hash, result ? ComparisonOutcome.equal : ComparisonOutcome.different);
            if (!result) {
                diffs = addDiff(diffs, new ImageContentDiff());
            }
            return cachePostCompareResult(cacheKey1,
                    cacheKey2,
                    hash,
                    diffs != null ? new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null) : null,
                    null,
                    findOnlyFirstDifference);
        }

        // Sizes of the unaligned images; rebuilt block rectangles are cut to them further down.
        int maxImageX = Math.max(newImage1.getWidth(null), newImage2.getWidth(null));
        int maxImageY = Math.max(newImage1.getHeight(null), newImage2.getHeight(null));
        final List<Rectangle2D.Double> blockList = new ArrayList<>();
        final HashSet<Point> selectedPoints = new HashSet<>();

        // When alignment yields no pair, the content counts as fully different.
        Pair<BufferedImage> images = PageImageUtil.alignImagePair(newImage1, newImage2);
        if (images == null) {
            diffs = addDiff(diffs, new ImageContentDiff());
            return cachePostCompareResult(cacheKey1,
                    cacheKey2,
                    hash,
                    new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null),
                    ComparisonOutcome.different,
                    findOnlyFirstDifference);
        }
        BufferedImage alignedImage1 = images.get(true);
        BufferedImage alignedImage2 = images.get(false);

        final Shape outline1 = computeClipShape(element1, alignedImage1);
        final Shape outline2 = computeClipShape(element2, alignedImage2);

        if (outline1 == null && outline2 == null) {
            return cachePostCompareResult(cacheKey1, cacheKey2, hash, diffs == null ? null : new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null,
                            null), ComparisonOutcome.equal,
                    findOnlyFirstDifference);
        }
        if (outline1 == null || outline2 == null) {
            diffs = addDiff(diffs, new ImageContentDiff());
            return cachePostCompareResult(cacheKey1,
                    cacheKey2,
                    hash,
                    new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null),
                    ComparisonOutcome.different,
                    findOnlyFirstDifference);
        }

        // selectedPoints receives the block indices that are grouped into connected areas below.
        final int numberOfBlocks = collectDifferingBlocks(new Pair<>(outline1, outline2), images, blockList, selectedPoints);
        final double div = (double) blockList.size() * 1.0 / numberOfBlocks;
        // No differing block means the content is equal; storing it lets isEqual return true for
        // this pair.
        if (blockList.isEmpty()) {
            storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.equal);
            return cachePostCompareResult(cacheKey1, cacheKey2, hash, diffs == null ? null : new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null,
                            null), ComparisonOutcome.equal,
                    findOnlyFirstDifference);
        }
        // Example: 30 differing out of 40 blocks gives 0.75, over 0.5, so one ImageContentDiff is
        // added instead of part differences.
        if (div > diffThreshold) {
            storeComparisonResult(cacheKey1, cacheKey2, hash, ComparisonOutcome.different);
            diffs = addDiff(diffs, new ImageContentDiff());
        } else {
            // group the differing blocks into connected areas
            List<HashSet<Point>> linkedPoints = new ArrayList<>();
            // Each pass seeds a new area with an arbitrary remaining block, lets
            // PageImageUtil.floodFill add blocks to it from selectedPoints, then removes the
            // area's blocks; as the seed is always removed, the loop ends.
            while (!selectedPoints.isEmpty()) {
                HashSet<Point> actList = new HashSet<>();
                for (Point point : selectedPoints) {
                    actList.add(point);
                    break;
                }

                PageImageUtil.floodFill(actList.iterator().next(), selectedPoints, actList);
                linkedPoints.add(actList);
                selectedPoints.removeAll(actList);
            }

            for (HashSet<Point> areaList : linkedPoints) {
                List<Rectangle2D.Double> subBlockList1 = new ArrayList<>();
                List<Rectangle2D.Double> subBlockList2 = new ArrayList<>();
                for (Point p : areaList) {
                    // Block rectangles are rebuilt from indices; e.g. with maxImageX 60 and p.x 2,
                    // 3 * 25 - 60 = 15 is positive, so w becomes 60 - 50 = 10.
                    int w = blockSize;
                    int h = blockSize;
                    if ((p.x + 1) * blockSize - maxImageX > 0) {
                        w = maxImageX - p.x * blockSize;
                    }
                    if ((p.y + 1) * blockSize - maxImageY > 0) {
                        h = maxImageY - p.y * blockSize;
                    }
                    Rectangle2D.Double imageQuad = new Rectangle2D.Double(p.x * blockSize, p.y * blockSize, w, h);

                    // Each block is also cut at the right and bottom edge of each outline's
                    // bounding box, giving a separate rectangle per image.
                    Rectangle2D.Double zb1 = new Rectangle2D.Double(imageQuad.getX(),
                            imageQuad.getY(),
                            Math.min(outline1.getBounds2D().getMaxX() - imageQuad.getX(), w),
                            Math.min(outline1.getBounds2D().getMaxY() - imageQuad.getY(), h));
                    Rectangle2D.Double zb2 = new Rectangle2D.Double(imageQuad.getX(),
                            imageQuad.getY(),
                            Math.min(outline2.getBounds2D().getMaxX() - imageQuad.getX(), w),
                            Math.min(outline2.getBounds2D().getMaxY() - imageQuad.getY(), h));
                    subBlockList1.add(zb1);
                    subBlockList2.add(zb2);
                }

                // One part difference per connected area, holding the matching rectangles in both
                // images.
                diffs = addDiff(diffs, new ImageContentPartDiff(subBlockList1, subBlockList2));
            }
            // A partial change is reported as Modified and carries the full aligned image areas
            // and each element's vertical flip.
            Rectangle2D.Double outline1Up = new Rectangle2D.Double(0, 0, alignedImage1.getWidth(null), alignedImage1.getHeight(null));
            Rectangle2D.Double outline2Down = new Rectangle2D.Double(0, 0, alignedImage2.getWidth(null), alignedImage2.getHeight(null));
            return cachePostCompareResult(cacheKey1,
                    cacheKey2,
                    hash,
                    new ImagePostCompareResult(diffs,
                            computeFlipTransform(element1),
                            computeFlipTransform(element2),
                            DiffGroup.GroupType.Modified,
                            outline1Up,
                            outline2Down),
                    ComparisonOutcome.blockDiff,
                    findOnlyFirstDifference);
        }

        // Reached after an over-threshold result, when diffs holds the content difference plus any
        // earlier metadata or size differences.
        return cachePostCompareResult(cacheKey1,
                cacheKey2,
                hash,
                diffs != null ? new ImagePostCompareResult(diffs, null, null, DiffGroup.GroupType.Replaced, null, null) : null,
                null,
                findOnlyFirstDifference);
    }

    /**
     * Stores the simple equal, different or blockDiff outcome in the session cache; pairs lacking
     * a persistence key are never stored.
     */
    private void storeComparisonResult(@Nullable PersistenceKey cacheKey1, @Nullable PersistenceKey cacheKey2, long hash, @Nonnull ComparisonOutcome outcome) {
        if (cacheKey1 == null || cacheKey2 == null) {
            return;
        }
        PdfcSession session = PdfcSession.getSession();
        session.getStoreMap().getImageComparisonCache().putComparisonResult(cacheKey1, cacheKey2, hash, outcome);
    }

    /**
     * Returns the given result unchanged in every case, and passes it with the optional simple
     * outcome to the session cache only when both keys exist and a full search ran; a null result
     * is passed on as well.
     */
    private @Nullable PostCompareResult cachePostCompareResult(@Nullable PersistenceKey cacheKey1,
                                                               @Nullable PersistenceKey cacheKey2,
                                                               long hash,
                                                               @Nullable PostCompareResult postCompareResult,
                                                               @Nullable ComparisonOutcome comparisonResult,
                                                               boolean findOnlyFirstDifference) {
        if (cacheKey1 == null || cacheKey2 == null) {
            return postCompareResult;
        }
        if (findOnlyFirstDifference) {
            // results of a search for the first difference only are not cached
            return postCompareResult;
        }
        PdfcSession session = PdfcSession.getSession();
        session.getStoreMap().getImageComparisonCache().putPostCompareResult(cacheKey1, cacheKey2, hash, postCompareResult, comparisonResult);
        return postCompareResult;
    }

    /**
     * Lookups use the session's cache; the hash must come from computeCacheKeyHash with the same
     * element order as when storing.
     */
    private @Nullable ComparisonOutcome getComparisonResult2(@Nullable PersistenceKey cacheKey1, @Nullable PersistenceKey cacheKey2, long hash) {
        PdfcSession session = PdfcSession.getSession();
        return session.getStoreMap().getImageComparisonCache().getComparisonResult(cacheKey1, cacheKey2, hash);
    }

    private @Nullable PostCompareResultEntry getPostCompareResult2(@Nullable PersistenceKey cacheKey1, @Nullable PersistenceKey cacheKey2, long hash) {
        PdfcSession session = PdfcSession.getSession();
        return session.getStoreMap().getImageComparisonCache().getPostCompareResult(cacheKey1, cacheKey2, hash);
    }

    /**
     * Joins both element keys with '|' in order and keeps the first 8 bytes of their SHA-256
     * digest as a long, so swapping the elements changes the hash. Example with both options off
     * and bounds 100x50 and 120x60: the text is 100,50|120,60.
     */
    private long computeCacheKeyHash(@Nonnull ImageElement obj1, @Nonnull ImageElement obj2) {
        StringBuilder builder = new StringBuilder();
        appendElementKey(builder, obj1);
        builder.append('|');
        appendElementKey(builder, obj2);
        try {
            return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(builder.toString().getBytes(StandardCharsets.UTF_8))).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // This should never happen, SHA-256 is always available
        }
    }

    /**
     * Always adds the rounded bounds size; adds metadata values when compareMeta is set, and in
     * change-area mode the element size, flip sign and clip path relative to the element position,
     * so moving a pair on the page keeps its hash while a changed clip does not.
     */
    private void appendElementKey(@Nonnull StringBuilder builder, @Nonnull ImageElement element) {
        Rectangle bounds = LocationUtils.getBounds(element.getBounds());
        builder.append(bounds.width).append(',').append(bounds.height);
        if (compareMeta) {
            ImageMetaData metaData = element.getImageMetaData();
            for (ImageMetaData.KEY key : ImageMetaData.KEY.values()) {
                builder.append(',').append(metaData.get(key));
            }
        }
        if (showArea) {
            double imageX = element.getX();
            double imageY = element.getY();
            builder.append(',').append(element.getWidth()).append(',').append(element.getHeight());
            // The flip transform's y scale is 1.0 or -1.0, so only the flip state enters the key.
            builder.append(',').append(computeFlipTransform(element).getScaleY());
            Shape clip = element.getRenderClip();
            if (clip == null) {
                clip = element.getBounds();
            }
            // Six values hold the up to three points of a cubic segment.
            double[] vertices = new double[6];
            PathIterator pathIterator = clip.getPathIterator(null);
            while (!pathIterator.isDone()) {
                int type = pathIterator.currentSegment(vertices);
                builder.append(';').append(type);
                int vertexCount;
                // Points per segment type: move and line one, quadratic two, cubic three, close
                // none.
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                        vertexCount = 1;
                        break;
                    case PathIterator.SEG_LINETO:
                        vertexCount = 1;
                        break;
                    case PathIterator.SEG_QUADTO:
                        vertexCount = 2;
                        break;
                    case PathIterator.SEG_CUBICTO:
                        vertexCount = 3;
                        break;
                    default:
                        vertexCount = 0;
                }
                for (int i = 0; i < vertexCount; i++) {
                    // Coordinates are taken relative to the element position, matching how the
                    // clip is mapped into image space in computeClipShape.
                    builder.append(',').append(vertices[i * 2] - imageX).append(',').append(vertices[i * 2 + 1] - imageY);
                }
                pathIterator.next();
            }
        }
    }

    /**
     * Called from the constructor when a session exists and at the start of both comparison
     * methods, so the session cache sees these settings before any lookup or store.
     */
    private void ensureCacheSettings(@Nonnull PdfcSession session) {
        session.getStoreMap().getImageComparisonCache().ensureSettings(cacheSettings);
    }

    /**
     * Adds a vertical flip when the y scale sign disagrees with the inversion flag: a positive y
     * scale on an inverted element or a negative one on a normal element; otherwise it stays the
     * identity.
     */
    private AffineTransform computeFlipTransform(@Nonnull ImageElement element) {
        AffineTransform flipTransform = new AffineTransform();
        if (element.isyInverted() ? element.getRenderTransform().getScaleY() > 0.0 : element.getRenderTransform().getScaleY() < 0.0) {
            flipTransform.scale(1.0, -1.0);
        }
        return flipTransform;
    }

    /**
     * The area and the width-to-height ratio of rec2 must both lie within the tolerance band
     * around rec1's. Example with tolerance 0.1: 100x50 vs 105x50 gives areas 5000 and 5250 (band
     * 4500 to 5500) and ratios 2 and 2.1 (band 1.8 to 2.2), so they are similar.
     */
    private boolean isSizeSimilar(double tolerance, Rectangle rec1, Rectangle rec2) {
        int width1 = rec1.width;
        int height1 = rec1.height;
        int width2 = rec2.width;
        int height2 = rec2.height;
        // Areas are multiplied as ints before widening to double.
        double space1 = Math.abs(width1 * height1);
        double space2 = Math.abs(width2 * height2);
        boolean isSpaceSimilar = space1 * (1 + tolerance) >= space2 && space1 * (1 - tolerance) <= space2;

        if (height1 == 0) {
            height1 = 1; // in undefined ratio case the image is very small and then the ration is undefined and the
        } // math abs return NaN
        if (height2 == 0) {
            height2 = 1; // in undefined ratio case the image is very small and then the ration is undefined and the
        } // math abs return NaN
        // Example: 40x0 becomes 40x1 and so gets ratio 40 instead of an infinite or undefined
        // value.
        double ratio1 = Math.abs(width1 / (double) height1);
        double ratio2 = Math.abs(width2 / (double) height2);
        boolean isRatioSimilar = ratio1 * (1 + tolerance) >= ratio2 && ratio1 * (1 - tolerance) <= ratio2;

        return isSpaceSimilar && isRatioSimilar;
    }
}
