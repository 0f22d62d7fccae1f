/*
 * Maps vertical draw positions in the two compared documents and in an info column onto one shared
 * scroll axis, so that matching regions line up while scrolling. The axis is split into an ordered
 * list of layers; each layer pairs a range in each of the three columns with a scroll offset and
 * takes up as much scroll space as its tallest column. Difference groups are turned into layers in
 * order by addGroupLayers, addDiffGroupLayers and appendLayer, which merges a new range into the
 * last layer when the proportions match. The synchronized updateLayers methods fill the shared
 * layer list, the total heights and the processed-difference count, and fillToEnd closes the gap
 * to the document ends. Lookups binary-search the same list, which relies on every column's ranges
 * rising from layer to layer.
 */
package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class LayerManager implements ScrollController {

    /**
     * Source of pages, page heights and difference groups; every rebuild reads it again.
     */
    private ResultModel model;

    /**
     * Kept in draw order, and each new layer starts where the previous one ends, so ranges rise in
     * every column and in scroll order; Collections.binarySearch depends on this.
     */
    private List<Layer> layers = new ArrayList<>();

    /**
     * Summed page heights of each document, recomputed on each buildLayers call.
     */
    private int totalFirstHeight;
    private int totalSecondHeight;
    /**
     * End of the info column range of the last layer after the latest build with differences.
     */
    private int totalInfoHeight;

    /**
     * Number of differences already turned into layers by updateLayers(boolean, boolean); only
     * later differences are appended.
     */
    private int processedDiffCount;

    /**
     * Supplies info column heights and incremental start positions; never null, since null is
     * replaced by a generator with only default methods.
     */
    private InfoColumnGenerator infoColumnGenerator;

    /**
     * Selects which range of a layer a LayerKey is compared against; scroll compares against the
     * layer's scroll span.
     */
    private enum ViewKind {
        firstView,
        secondView,
        infoColumn,
        scroll
    }

    /**
     * Search probe for Collections.binarySearch: a position together with the view it belongs to.
     */
    private static class LayerKey {
        private int position;
        private ViewKind view;

        public LayerKey(int position, ViewKind view) {
            this.position = position;
            this.view = view;
        }
    }

    /**
     * A layer maps a range of each view to a range of the scroll view.
     */
    @InternalApi
    public static class Layer implements Comparable<LayerKey> {
        private int startFirst;
        private int endFirst;
        private int startSecond;
        private int endSecond;
        private int startInfo;
        private int endInfo;

        /** Y position for the scroll view */
        private int scrollOffset;

        /**
         * Ends come from offsets indexed by Column ordinal, so the array needs an entry up to
         * Column.info; starts are copied from prev or set to 0.
         */
        public Layer(Layer prev, int... offsets) {
            this.startFirst = prev != null ? prev.startFirst : 0;
            this.startSecond = prev != null ? prev.startSecond : 0;
            this.startInfo = prev != null ? prev.startInfo : 0;

            this.endFirst = offsets[Column.first.ordinal()];
            this.endSecond = offsets[Column.second.ordinal()];
            this.endInfo = offsets[Column.info.ordinal()];
            this.scrollOffset = (prev != null ? prev.scrollOffset : 0) + getMaxHeight();
        }

        /**
         * Each column gets a start/end pair in either order; min and max normalize them, and total
         * is used unchanged as the scroll offset.
         */
        public Layer(int yF1, int yF2, int yS1, int yS2, int yI1, int yI2, int total) {
            this.startFirst = Math.min(yF1, yF2);
            this.endFirst = Math.max(yF1, yF2);
            this.startSecond = Math.min(yS1, yS2);
            this.endSecond = Math.max(yS1, yS2);
            this.startInfo = Math.min(yI1, yI2);
            this.endInfo = Math.max(yI1, yI2);
            this.scrollOffset = total;
        }

        /**
         * Try to merge the new layer with this old layer. Only merge if the relation of the new and the old value is
         * similar
         *
         * @param endF the first dimension to expand
         * @param endS the second dimension
         * @param endI the info column to adjust
         * @return true if the new dimensions have been integrated in this layer
         */
        public boolean tryMerge(int endF, int endS, int endI) {
            // Old sizes are the current extents; new sizes are how far each column would grow.
            // Example: old [100, 50, 100] and new ends adding [200, 100, 200] give relative sizes
            // 1, 0.5, 1 on both sides, so the layer is extended.
            int[] oldSize = new int[] {this.endFirst - this.startFirst, this.endSecond - this.startSecond,
                                       this.endInfo - this.startInfo};
            int[] newSize = new int[] {endF - this.endFirst, endS - this.endSecond, endI - this.endInfo};
            double maxOld = Math.max(Math.max(oldSize[0], oldSize[1]), oldSize[2]);
            // When either the old layer or the extension has no positive size, true is returned at
            // once and the ends stay as they are.
            if (maxOld == 0) {
                return true;
            }
            double maxNew = Math.max(Math.max(newSize[0], newSize[1]), newSize[2]);
            if (maxNew == 0) {
                return true;
            }
            for (int i = 0; i < oldSize.length; i++) {
                int os = oldSize[i];
                int ns = newSize[i];
                if (os != 0 && ns != 0) {
                    // Allows about one pixel of rounding slack: with sizes 50 and 200 the factor
                    // is 1 + 1/50 = 1.02, so old [100, 50, 100] against growth [200, 200, 200]
                    // gives ratios 0.5 and 1, a quotient of 2, and is rejected.
                    final double MERGE_FACTOR = 1 + Math.max(1 / (double)os, 1 / (double)ns);
                    double old = os / maxOld;
                    double nOld = ns / maxNew;
                    double diff = Math.max(old, nOld) / Math.min(old, nOld);
                    if (diff > MERGE_FACTOR) {
                        return false;
                    }
                } else {
                    // A column that grows on only one side changes the proportions completely, so
                    // it blocks the merge.
                    if (os != 0 || ns != 0) {
                        return false;
                    }
                }
            }
            this.endFirst = endF;
            this.endSecond = endS;
            this.endInfo = endI;
            return true;
        }

        /**
         * True when all three columns have the same height, so the layer scrolls all views at the
         * same speed.
         */
        public boolean isSynchron() {
            int diff = this.endFirst - this.startFirst;
            return diff == this.endSecond - this.startSecond && diff == this.endInfo - this.startInfo;
        }

        public int getHeight(Column col) {
            switch (col) {
                case first:
                    return Math.abs(endFirst - startFirst);
                case second:
                    return Math.abs(endSecond - startSecond);
                case info:
                    return Math.abs(endInfo - startInfo);
            }
            return 0;
        }

        public int getMaxHeight() {
            return Math.max(Math.max(getHeight(Column.first), getHeight(Column.second)), getHeight(Column.info));
        }

        /**
         * Collections.binarySearch calls element.compareTo(key), so 1 means the key lies before
         * this layer and -1 after it. Both bounds are inclusive, so a position equal to one
         * layer's end and the next layer's start can match either.
         */
        @Override
        public int compareTo(LayerKey o) {
            switch (o.view) {
                case firstView:
                    if (o.position < startFirst) {
                        return 1;
                    } else if (o.position > endFirst) {
                        return -1;
                    }
                    return 0;
                case secondView:
                    if (o.position < startSecond) {
                        return 1;
                    } else if (o.position > endSecond) {
                        return -1;
                    }
                    return 0;
                case infoColumn:
                    if (o.position < startInfo) {
                        return 1;
                    } else if (o.position > endInfo) {
                        return -1;
                    }
                    return 0;
                case scroll:
                    if (o.position < scrollOffset) {
                        return 1;
                    } else if (o.position > scrollOffset + getMaxHeight()) {
                        return -1;
                    }
                    return 0;
                default:
                    break;
            }
            return 0;
        }

        public int getScrollOffset() {
            return scrollOffset;
        }

        public int getStartY(Column col) {
            switch (col) {
                case first:
                    return startFirst;
                case second:
                    return startSecond;
                case info:
                    return startInfo;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "Layer " + startFirst + "-" + endFirst + " | " + startSecond + "-" + endSecond + " | " + startInfo
                   + "-" + endInfo + " || " + scrollOffset;
        }
    }

    /**
     * Create a layer manager with the default info column generator.
     */
    public LayerManager(@Nonnull ResultModel model) {
        // An anonymous implementation with no overrides keeps both default methods: info size
        // equals the first document height and the incremental start is read from first-document
        // bounds.
        this(model, new InfoColumnGenerator() {});
    }

    /**
     * Create a layer manager with the given info column generator.
     */
    public LayerManager(@Nonnull ResultModel model, @Nonnull InfoColumnGenerator columnGenerator) {
        this.model = model;
        this.infoColumnGenerator = columnGenerator;
    }

    /**
     * Update the layers for jobs which are incrementally enriched.
     *
     * @param startIndex the index of the first difference to update
     * @param diffCount the number of differences to update
     * @param lastTotal the scroll offset at which the updated differences start
     * @param addFillUpLayer true to fill the views up to their end
     */
    public synchronized void updateLayers(int startIndex, int diffCount, int lastTotal, boolean addFillUpLayer) {
        if (diffCount == 0 && !addFillUpLayer) {
            return;
        }
        // Work happens on a copy because the list is narrowed with subList further down.
        List<DiffGroup> differences = new ArrayList<>(ResultModelData.getDifferences(true, true, model));
        Layer prevLayer = null;
        boolean applyHeightHint = false;
        // Clamps the count to the differences that exist after startIndex: with 10 differences,
        // startIndex 8 and diffCount 5 the result is 2; a startIndex past the end gives 0.
        diffCount = Math.max(0, Math.min(diffCount, differences.size() - startIndex));
        // Only a partial range needs a start point taken from the difference before it; a full
        // range builds from position 0.
        if (startIndex > 0 || diffCount + startIndex < differences.size()) {
            // enrich previous layers
            int startFirst = 0;
            int startSecond = 0;
            int startInfo = 0;
            if (startIndex > 0) {
                CompareDiffGroup diffGroup = (CompareDiffGroup)differences.get(startIndex - 1);
                Rectangle boundsFirst = diffGroup.getBounds(true);
                Rectangle boundsSecond = diffGroup.getBounds(false);
                // Starts just below the previous group's following element in each document, or at
                // the bottom of its bounds when there is no such element.
                startFirst = getElementBottom(diffGroup.getAfterFirst(), model, true, boundsFirst != null ? boundsFirst.y + boundsFirst.height : 0);
                startSecond = getElementBottom(diffGroup.getAfterSecond(), model, false, boundsSecond != null ? boundsSecond.y + boundsSecond.height : 0);
                startInfo = infoColumnGenerator.getIncrementalStart(model, startIndex - 1);
            }
            differences = differences.subList(startIndex, startIndex + diffCount);
            // Its end values serve as start positions for buildLayers, and lastTotal as the scroll
            // offset where the new layers begin.
            prevLayer = new Layer(0, startFirst, 0, startSecond, 0, startInfo, lastTotal);
            if (layers.size() == 0) {
                applyHeightHint = true;
                // When the list is empty, a temporary layer ending at the start positions is
                // inserted so new layers chain onto it. Its tryMerge always refuses, so the new
                // ranges are never absorbed into it. When layers already exist, the new layers
                // chain onto the last existing layer instead.
                Layer fillUpLayer = new Layer(0, startFirst, 0, startSecond, 0, startInfo, lastTotal) {
                    @Override
                    public boolean tryMerge(int endF, int endS, int endI) {
                        return false;
                    }
                };
                // Shifts the temporary layer so that it ends exactly at lastTotal: appendLayer
                // then starts the first real layer at scrollOffset + maxHeight = lastTotal.
                fillUpLayer.scrollOffset = lastTotal - fillUpLayer.getMaxHeight();
                layers.add(fillUpLayer);
            }
        }
        buildLayers(differences, prevLayer);
        if (addFillUpLayer) {
            fillToEnd();
        }
        if (applyHeightHint) {
            // The temporary layer is dropped once the new layers exist, so only they remain in the
            // list.
            layers.remove(0);
        }
    }

    /**
     * Set a different InfoColumnGenerator
     */
    public void setInfoColumnGenerator(InfoColumnGenerator generator) {
        // The layers depend on the generator's sizes, so they are rebuilt from scratch without
        // filling to the end.
        this.infoColumnGenerator = generator != null ? generator : new InfoColumnGenerator() {
        };
        updateLayers(true, false);
    }

    /**
     * @param diffs the diff to build
     * @param prevLayer the end reference layer
     */
    private void buildLayers(List<DiffGroup> diffs, Layer prevLayer) {
        // Each page height is a float and += on an int narrows the sum to int at every step,
        // dropping fractions page by page.
        int totalFirst = 0, totalSecond = 0;
        boolean continuousMode =
                "STRICT".equalsIgnoreCase(model.getComparisonParameters().getProfile().getString(PDFCProperty.CONTINUOUS_COMPARE));
        int maxPage = Math.max(model.getPageCount(true), model.getPageCount(false));
        if (maxPage > 0) {
            for (int i = 0; i < maxPage; i++) {
                ResultPage p1 = model.getPage(i, true);
                ResultPage p2 = model.getPage(i, false);
                float h1 = p1 != null ? p1.getHeight() : 0;
                float h2 = p2 != null ? p2.getHeight() : 0;
                // In strict continuous mode each page pair takes the taller height in every
                // document that has that page: heights 800 and 1000 add 1000 to both totals, while
                // a missing second page adds 800 to the first total only.
                if (continuousMode) {
                    float maxH = Math.max(h1, h2);
                    if (h1 > 0) {
                        totalFirst += maxH;
                    }
                    if (h2 > 0) {
                        totalSecond += maxH;
                    }
                } else {
                    totalFirst += h1;
                    totalSecond += h2;
                }
            }
            totalFirstHeight = totalFirst;
            totalSecondHeight = totalSecond;
        } else {
            totalFirstHeight = 0;
            totalSecondHeight = 0;
        }
        // Layers and the info total change only when there are differences; otherwise just the
        // document totals are refreshed.
        if (diffs.size() > 0) {
            if (prevLayer != null) {
                // Continues at the reference layer's end positions; its scroll offset is only used
                // if the list is still empty.
                addGroupLayers(layers, prevLayer.endFirst, prevLayer.endSecond, prevLayer.endInfo, diffs, model,
                        prevLayer.scrollOffset);
            } else {
                addGroupLayers(layers, 0, 0, 0, diffs, model, 0);
            }
            if (layers.size() > 0) {
                totalInfoHeight = layers.get(layers.size() - 1).endInfo;
            }
        }
    }

    /**
     * Create the model or adjust the model if the count of the difference has been changed
     *
     * @param fromScratch clear the existing layers and build them again
     * @param finalize true to fill the views up to their end
     */
    @Override
    public synchronized void updateLayers(boolean fromScratch, boolean finalize) {
        if (fromScratch) {
            processedDiffCount = 0;
            layers.clear();
        }
        // A copy, so that subList below does not touch the model's list.
        List<DiffGroup> differences = new ArrayList<>(ResultModelData.getDifferences(false, true, model));
        Layer prevLayer = null;
        // New differences exist only when the model now holds more than have already been
        // processed; only that tail is built, chained onto the last existing layer.
        boolean mustUpdate = processedDiffCount < differences.size();
        if (mustUpdate) {
            int diffsSize = differences.size();
            if (processedDiffCount > 0) {
                differences = differences.subList(processedDiffCount, differences.size());
            }
            if (layers.size() > 0) {
                prevLayer = layers.get(layers.size() - 1);
            }
            processedDiffCount = diffsSize;
        }
        // Also builds when nothing has been processed yet, so the document totals are computed
        // even when there are no differences.
        if (mustUpdate || fromScratch || processedDiffCount == 0) {
            buildLayers(differences, prevLayer);
        }
        if (finalize) {
            fillToEnd();
        }
    }

    /**
     * Add a layer for the remaining ranges up to the end of both documents.
     */
    private void fillToEnd() {
        int startFirst = 0;
        int startSecond = 0;
        int startInfo = 0;
        int scrollOffset = 0;
        // Continues at the last layer's ends and below its scroll span; with no layers everything
        // starts at 0.
        if (layers.size() > 0) {
            Layer lastLayer = layers.get(layers.size() - 1);
            startFirst = lastLayer.endFirst;
            startSecond = lastLayer.endSecond;
            startInfo = lastLayer.endInfo;
            scrollOffset = lastLayer.scrollOffset + lastLayer.getMaxHeight();
        }
        // Only needed when a document extends past the last layer; the info part grows by the
        // generator's size for the remaining first and second heights.
        if (startFirst < totalFirstHeight || startSecond < totalSecondHeight) {
            appendLayer(layers, startFirst, startSecond, startInfo, totalFirstHeight, totalSecondHeight,
                        startInfo + infoColumnGenerator.getInfoColumnSize(null, totalFirstHeight - startFirst,
                                totalSecondHeight - startSecond),
                        scrollOffset);
        }
    }

    @Override
    public int getTotalScrollHeight() {
        if (layers.size() > 0) {
            Layer lastLayer = layers.get(layers.size() - 1);
            // Example: last layer at scroll 400 with max height 250, first document ending at 300
            // of 500 and second at 280 of 600, gives 650 + max(200, 320) = 970.
            int scrollHeight = lastLayer.scrollOffset + lastLayer.getMaxHeight();
            if (lastLayer.endFirst < totalFirstHeight || lastLayer.endSecond < totalSecondHeight) {
                // add the remaining part of the longer document behind the last layer
                scrollHeight += Math.max(totalFirstHeight - lastLayer.endFirst, totalSecondHeight - lastLayer.endSecond);
            }
            return scrollHeight;
        }
        // Without layers the views scroll together, so the longer document sets the height.
        return Math.max(totalFirstHeight, totalSecondHeight);
    }

    @Override
    public int getScrollPositionForDrawPosition(int drawPosition, Column column) {
        ViewKind viewKind = ViewKind.firstView;
        switch (column) {
            case first:
                viewKind = ViewKind.firstView;
                break;
            case second:
                viewKind = ViewKind.secondView;
                break;
            case info:
                viewKind = ViewKind.infoColumn;
                break;
        }
        // A negative result encodes -(insertion point) - 1.
        int idx = Collections.binarySearch(layers, new LayerKey(drawPosition, viewKind));
        if (idx < 0) {
            // An insertion point equal to the list size means the position is past the last layer;
            // the excess is added to the end of that layer's scroll range one to one, so the unmatched tail
            // of a document scrolls at its own speed.
            if (idx == -layers.size() - 1 && layers.size() > 0) {
                // is beyond the last layer
                Layer lastLayer = layers.get(layers.size() - 1);
                // Example: last layer covering 100-300 in the first document at scroll 400 with
                // max height 250; draw position 350 gives overlap 50 and scroll position 700.
                int overlap = drawPosition - lastLayer.getStartY(column) - lastLayer.getHeight(column);
                return lastLayer.scrollOffset + lastLayer.getMaxHeight() + overlap;
            }
            // Positions before the first layer, or not inside any layer, map to the top.
            return 0;
        }
        Layer layer = layers.get(idx);
        int draw = layer.getHeight(column);
        // Interpolates linearly inside the layer: first range 100-300, scroll 400, max height 250
        // and draw position 200 give ratio 0.5 and 400 + 125 = 525. In a zero-height column the
        // ratio is 0/0 = NaN, and Math.round(NaN) gives 0, so the result is the layer's scroll
        // offset.
        double drawRatio = ((double)(drawPosition - layer.getStartY(column))) / draw;
        return (int)(layer.scrollOffset + Math.round(drawRatio * (double)layer.getMaxHeight()));
    }

    @Override
    public Rectangle getScrollAreaForDiffGroup(DiffGroup diffGroup, int recentDiffGroupIndex) {
        final Rectangle boundsFirst = diffGroup.getBounds(true);
        final Rectangle boundsSecond = diffGroup.getBounds(false);
        // A group with no bounds in either document has no scroll area.
        if (boundsFirst == null && boundsSecond == null) {
            return null;
        }
        // The area starts at the lowest of the mapped positions in the documents that have bounds,
        // so every column has reached the group when scrolled there.
        int yMin = Integer.MAX_VALUE;
        int maxH = 0;

        if (boundsFirst != null) {
            yMin = getScrollPositionForDrawPosition(boundsFirst.y, Column.first);
            maxH = boundsFirst.height;
        }
        if (boundsSecond != null) {
            // If the first document had no bounds, the sentinel is replaced by 0 before the
            // comparison.
            yMin = Math.max(yMin != Integer.MAX_VALUE ? yMin : 0, getScrollPositionForDrawPosition(boundsSecond.y, Column.second));
            maxH = Math.max(maxH, boundsSecond.height);
        }

        // the info column position is taken from the incremental start of the previous diff group
        yMin = Math.max(yMin, getScrollPositionForDrawPosition(infoColumnGenerator.getIncrementalStart(model, recentDiffGroupIndex - 1), Column.info));
        // Only y and height carry meaning; x and width are 0.
        maxH = Math.max(maxH, infoColumnGenerator.getInfoColumnSize(diffGroup, maxH, maxH));
        return new Rectangle(0, yMin, 0, maxH);
    }

    @Override
    public int getTotalDrawHeight(Column column) {
        switch (column) {
            case first:
                return totalFirstHeight;
            case second:
                return totalSecondHeight;
            case info:
                return totalInfoHeight;
        }
        return 0;
    }

    /**
     * Get the layer model.
     */
    public @Nonnull List<Layer> getLayers() {
        // A read-only view of the live list, so later rebuilds show through it.
        return Collections.unmodifiableList(layers);
    }

    private void addGroupLayers(List<Layer> layers, int startY1, int startY2, int startYInfo, @Nullable List<DiffGroup> diffGroups,
            @Nonnull ResultModel model, int scrollOffset) {
        if (diffGroups != null) {
            // Mutable holders let addDiffGroupLayers move the running positions forward, so each
            // group starts where the previous one ended.
            AtomicInteger offset1 = new AtomicInteger(startY1);
            AtomicInteger offset2 = new AtomicInteger(startY2);
            AtomicInteger offsetInfo = new AtomicInteger(startYInfo);
            for (DiffGroup diffGroup : diffGroups) {
                // Every group gets the same scrollOffset; appendLayer uses it only while the list
                // is empty and otherwise chains from the last layer.
                addDiffGroupLayers(layers, offset1, offset2, offsetInfo, model, (CompareDiffGroup)diffGroup,
                        scrollOffset);
            }
        }
    }

    private void addDiffGroupLayers(List<Layer> layers, AtomicInteger offset1, AtomicInteger offset2,
            AtomicInteger offsetInfo,
            ResultModel model, CompareDiffGroup diffGroup, int scrollOffset) {
        Rectangle boundsBefore1 = diffGroup.getBounds(true);
        Rectangle boundsBefore2 = diffGroup.getBounds(false);
        int start1 = offset1.get();
        // Each position is clamped to at least the one before it, so per document start <=
        // groupTop <= beforeY <= groupBottom <= afterY and ranges never run backwards.
        int groupTop1 = Math.max(start1, boundsBefore1 == null ? 0 : boundsBefore1.y);
        int beforeY1 = Math.max(groupTop1, getElementBottom(diffGroup.getBeforeFirst(), model, true, groupTop1));
        int groupBottom1 = Math.max(beforeY1, boundsBefore1 == null ? 0 : boundsBefore1.y + boundsBefore1.height);
        int afterY1 = Math.max(groupBottom1, getElementBottom(diffGroup.getAfterFirst(), model, true, groupBottom1));
        int start2 = offset2.get();
        int groupTop2 = Math.max(start2, boundsBefore2 == null ? 0 : boundsBefore2.y);
        int beforeY2 = Math.max(groupTop2, getElementBottom(diffGroup.getBeforeSecond(), model, false, groupTop2));
        int groupBottom2 = Math.max(beforeY2, boundsBefore2 == null ? 0 : boundsBefore2.y + boundsBefore2.height);
        int afterY2 = Math.max(groupBottom2, getElementBottom(diffGroup.getAfterSecond(), model, false, groupBottom2));
        int infoOffset = offsetInfo.get();
        // Info heights are added segment by segment: the generator gets null for the gap segments
        // and the group itself only for the group's own segment.
        int infoBefore = infoOffset + infoColumnGenerator.getInfoColumnSize(null, beforeY1 - start1, beforeY2 - start2);
        int infoGroupTop = infoBefore + infoColumnGenerator.getInfoColumnSize(null, groupTop1 - beforeY1, groupTop2 - beforeY2);
        int infoGroupBottom = infoGroupTop + infoColumnGenerator.getInfoColumnSize(diffGroup, groupBottom1 - groupTop1,
                groupBottom2 - groupTop2);
        int offsetInfoAfter = infoGroupBottom + infoColumnGenerator.getInfoColumnSize(null, afterY1 - groupBottom1,
                afterY2 - groupBottom2);
        // Running positions move on before the layers are added, so the next group starts at this
        // group's after positions.
        offset1.set(afterY1);
        offset2.set(afterY2);
        offsetInfo.set(offsetInfoAfter);
        // A Sync group adds two layers, up to the preceding element and then up to the following
        // one, with no separate group segment; other groups add four.
        if (diffGroup.getType() == DiffGroup.GroupType.Sync) {
            appendLayer(this.layers, start1, start2, infoOffset, beforeY1, beforeY2, infoBefore, scrollOffset);
            appendLayer(this.layers, beforeY1, beforeY2, infoBefore, afterY1, afterY2, offsetInfoAfter, scrollOffset);
        } else {
            appendLayer(this.layers, start1, start2, infoOffset, beforeY1, beforeY2, infoBefore, scrollOffset);
            appendLayer(this.layers, beforeY1, beforeY2, infoBefore, groupTop1, groupTop2, infoGroupTop, scrollOffset);
            appendLayer(this.layers, groupTop1, groupTop2, infoGroupTop, groupBottom1, groupBottom2, infoGroupBottom, scrollOffset);
            appendLayer(this.layers, groupBottom1, groupBottom2, offsetInfoAfter, afterY1, afterY2, offsetInfoAfter, scrollOffset);
        }
    }

    private int appendLayer(List<Layer> layers, int startFirst, int startSecond, int startInfo, int endFirst, int endSecond, int endInfo,
            int scrollOffset) {
        // An empty range adds nothing and reports the last layer's offset, or 0 for an empty list.
        if (startFirst == endFirst && startSecond == endSecond && startInfo == endInfo) {
            return layers.size() == 0 ? 0 : layers.get(layers.size() - 1).scrollOffset;
        }
        // Only the first layer uses the given scroll offset; later ones chain from their
        // predecessor.
        if (layers.size() == 0) {
            layers.add(new Layer(startFirst, endFirst, startSecond, endSecond, startInfo, endInfo, scrollOffset));
            return scrollOffset;
        }
        // check if we can map on the same offset
        Layer lastLayer = layers.get(layers.size() - 1);
        // A range that ends inside the last layer in every column is already covered, so no layer
        // is added and its mapped position is returned.
        if (endFirst <= lastLayer.endFirst && endSecond <= lastLayer.endSecond && endInfo <= lastLayer.endInfo) {
            // is overlapped
            return getScrollPositionForDrawPosition(Math.min(startFirst, endFirst), Column.first);
        }
        int maxHeight = lastLayer.getMaxHeight();
        // maxHeight is read before merging, so the returned value is the old end of the last
        // layer's scroll span.
        if (lastLayer.tryMerge(endFirst, endSecond, endInfo)) {
            return lastLayer.scrollOffset + maxHeight;
        }
        // The new layer starts at the last layer's ends rather than at the given starts, and its
        // ends are never below them, keeping the list contiguous and sorted for the binary search.
        Layer newLayer = new Layer(lastLayer.endFirst, Math.max(lastLayer.endFirst, endFirst), lastLayer.endSecond,
                Math.max(lastLayer.endSecond, endSecond), lastLayer.endInfo, Math.max(lastLayer.endInfo, endInfo),
                lastLayer.scrollOffset + lastLayer.getMaxHeight());
        layers.add(newLayer);
        return newLayer.scrollOffset;
    }

    /**
     * Returns the element's top y, rounded up and capped at its page height, plus the page offset:
     * offset 2000, height 800 and y 120.3 give 2121. A null element or a page that
     * isCollapsePagesModelData does not count as real yields singleDocDefault.
     */
    private static int getElementBottom(PagedElement element, ResultModel model, boolean firstDoc, int singleDocDefault) {
        if (element != null) {
            ResultPage page = model.getPage(element.getPageIndex(), firstDoc);
            if (!CollapsePagesModelData.isRealPage(page)) {
                return singleDocDefault;
            }
            return Math.min(page.getHeight(), (int)Math.ceil(element.getBounds().getY()))
                    + page.getPageOffset(); // note: handle page collapse
        } else {
            return singleDocDefault;
        }
    }

    /**
     * Defines the info strip generator which enriches the scroll layers.
     */
    @InternalApi
    public static interface InfoColumnGenerator {

        /**
         * Return the size of the right info column.
         *
         * @param diff a diff for the current region, or null to get the amount of pixel for the previous or space between
         * @param firstHeight the largest space which is used in the first document
         * @param secondHeight the largest space which is used in the second document
         * @return the size of the info column for the region
         */
        default int getInfoColumnSize(@Nullable DiffGroup diff, int firstHeight, int secondHeight) {
            // By default the info column follows the first document's height.
            return firstHeight;
        }

        /**
         * Return the start position in the info column for an incremental update after the given diff group.
         *
         * @param model the complete model to read the ranges
         * @param recentDiffGroupIndex the index of the diff group after which the update starts
         * @return the start offset for the index, 0 if the index is negative
         */
        default int getIncrementalStart(@Nonnull ResultModel model, int recentDiffGroupIndex) {
            if (recentDiffGroupIndex < 0) {
                return 0;
            }
            // Uses the top of the group's bounds in the first document, or 0 when it has none; the
            // group must be a CompareDiffGroup.
            Rectangle bounds = ((CompareDiffGroup)ResultModelData.getDifferences(true, true, model).get(recentDiffGroupIndex)).getBounds(true);
            return bounds != null ? bounds.y : 0;
        }
    }
}
