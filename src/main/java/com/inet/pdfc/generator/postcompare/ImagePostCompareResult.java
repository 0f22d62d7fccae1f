/*
 * Post-compare result for images that also keeps each image's transform and the bounds its image
 * data was drawn in, so changed regions can be mapped back onto the page. createDiffGroups turns
 * each change into its own modification. Content part diffs become one positioned part element per
 * changed region on both sides, meta diffs become image meta elements, and any other change keeps
 * the two original elements. All modifications end up in a single diff group. Custom serialization
 * writes the region lists of content part diffs after the default fields and rebuilds those diffs
 * in the same order on reading.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.ImageContentDiff;
import com.inet.pdfc.generator.model.diff.ImageContentPartDiff;
import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

@JsonData
public class ImagePostCompareResult extends IPostComparator.PostCompareResult {

    private static final long serialVersionUID = 1L;
    /**
     * Only the sign of its Y scale is used, to detect a flipped coordinate system.
     */
    private AffineTransform transform1;
    private AffineTransform transform2;
    /**
     * Bounds in the drawn image space that the changed region rectangles are given in. Comparing
     * them with the element bounds yields the scale factors.
     */
    private Rectangle2D boundDrawImage1;
    private Rectangle2D boundDrawImage2;

    public ImagePostCompareResult(List<AttributeDifference<?>> changes, AffineTransform transform1, AffineTransform transform2, DiffGroup.GroupType type,
                                  Rectangle2D boundDrawImage1, Rectangle2D boundDrawImage2) {
        super(changes, type);

        this.transform1 = transform1;
        this.transform2 = transform2;
        this.boundDrawImage1 = boundDrawImage1;
        this.boundDrawImage2 = boundDrawImage2;
    }

    @Override
    public void createDiffGroups(List<CompareDiffGroup> addTo, PagedElement e1, PagedElement e2) {
        List<AttributeDifference<?>> changes = new ArrayList<>();
        List<Modification> modifications = new ArrayList<>();
        // getChanges must not be null here. Each change yields exactly one modification.
        for (AttributeDifference change : getChanges()) {
            List<PagedElement> before = new ArrayList<>();
            List<PagedElement> after = new ArrayList<>();
            boolean shouldMerge = false;
            if (change instanceof ImageContentPartDiff) {
                // Only the new value's region list is read, and it positions the parts on both
                // sides.
                List<Rectangle2D.Double> bounds = (List<Rectangle2D.Double>)change.getNewValue();
                // Bounding box of all regions, with coordinates truncated to int. Example: regions
                // (10,20,5,5) and (30,5,10,10) give xMin 10, yMin 5, xMax 40, yMax 25.
                int xMin = Integer.MAX_VALUE;
                int yMin = Integer.MAX_VALUE;
                int xMax = 0;
                int yMax = 0;
                for (Rectangle2D.Double bound : bounds) {
                    xMin = Math.min(xMin, (int)bound.x);
                    yMin = Math.min(yMin, (int)bound.y);
                    xMax = Math.max(xMax, (int)(bound.width + bound.x));
                    yMax = Math.max(yMax, (int)(bound.height + bound.y));
                }

                // calculate surrounding rectangle for upper rectangle grouping
                double scaleW = boundDrawImage1.getWidth() / e1.getBounds().getWidth();
                double scaleH = boundDrawImage1.getHeight() / e1.getBounds().getHeight();
                // The box is divided by the first image's draw-to-element scale. Example: a draw
                // width of 200 over an element width of 100 gives scaleW 2, so xMin 10 becomes 5.
                Rectangle2D.Double groupingRectangle = new Rectangle2D.Double(xMin / scaleW, yMin / scaleH, (xMax - xMin) / scaleW, (yMax - yMin) / scaleH);

                for (Rectangle2D.Double bound : bounds) {
                    // Each region yields one part element per side, both sharing the same grouping
                    // rectangle.
                    before.add(new DiffPartElement(getDiffRectangle(boundDrawImage1, bound, e1.getBounds(), transform1), e1, groupingRectangle));
                    after.add(new DiffPartElement(getDiffRectangle(boundDrawImage2, bound, e2.getBounds(), transform2), e2, groupingRectangle));
                }
                // Only content part modifications are flagged for merging.
                shouldMerge = true;
            } else if (change instanceof ImageMetaDiff) {
                before.add(new ImageElement2(e1.getBounds(), e1, (ImageMetaDiff)change));
                after.add(new ImageElement2(e2.getBounds(), e2, (ImageMetaDiff)change));
            } else {
                //add attributes to common changes to handle missing details of other comparison diffs.
                changes.add(change);
                before.add(e1);
                after.add(e2);
            }
            if (changes.isEmpty()) {
                //without an explicit attribute change the image content is marked as changed
                changes.add(new ImageContentDiff());
            }
            Modification mod = new Modification(getType(), before, after, changes);
            mod.setShouldMerge(shouldMerge);
            modifications.add(mod);

            // A fresh list for each change, so modifications never share one change list.
            changes = new ArrayList<>();
        }
        CompareDiffGroup diffGroup = new CompareDiffGroup(modifications, null, null, null, null, getType());
        addTo.add(diffGroup);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The change list belongs to the superclass and is restored before this class's readObject
        // runs, so it can be walked there.
        out.defaultWriteObject();
        List<AttributeDifference<?>> changes = getChanges();
        if (changes == null) {
            return;
        }
        // The area lists of ImageContentPartDiff are written separately with standard java serialization
        for (AttributeDifference changed : changes) {
            if (changed instanceof ImageContentPartDiff) {
                ImageContentPartDiff diff = (ImageContentPartDiff)changed;
                // Two lists are written for each content part diff, old then new, in list order;
                // readObject reads them back in exactly that order.
                out.writeObject(copyAreas(diff.getOldValue()));
                out.writeObject(copyAreas(diff.getNewValue()));
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        List<AttributeDifference<?>> changes = getChanges();
        if (changes == null) {
            return;
        }
        ListIterator<AttributeDifference<?>> iterator = changes.listIterator();
        while (iterator.hasNext()) {
            AttributeDifference<?> next = iterator.next();
            if (next instanceof ImageContentPartDiff) {
                @SuppressWarnings("unchecked") // ok in deserialization since we have written Rectangle Lists Only.
                List<Rectangle2D.Double> oldValue = (List<Rectangle2D.Double>)in.readObject();
                // restore the area lists of the diff
                @SuppressWarnings("unchecked")
                List<Rectangle2D.Double> newValue = (List<Rectangle2D.Double>)in.readObject();
                // Each deserialized part diff is replaced by a new one built from the lists just
                // read.
                iterator.set(new ImageContentPartDiff(oldValue, newValue));
            }
        }
    }

    private static @Nullable ArrayList<Rectangle2D.Double> copyAreas(@Nullable List<Rectangle2D.Double> list) {
        // A null list stays null; otherwise a plain ArrayList copy is written.
        return list != null ? new ArrayList<>(list) : null;
    }

    private Rectangle2D getDiffRectangle(Rectangle2D boundDrawImage, Rectangle2D diff, Rectangle2D boundOriginal, AffineTransform transform) {
        // Element-to-draw scale. Example: an element width of 100 over a draw width of 200 gives
        // tx 0.5, so region x 40 lands 20 units right of the element's x.
        double tx = boundOriginal.getWidth() / boundDrawImage.getWidth();
        double ty = boundOriginal.getHeight() / boundDrawImage.getHeight();

        double y = boundOriginal.getY() + diff.getY() * ty;

        //Flipped coordinates system X Y shift transform
        if (transform.getScaleY() < 0) {
            // With a negative Y scale, y is measured from the bottom. Example: draw height 200,
            // region y 10 and height 30 give (200 - 10 - 30) * ty = 160 * ty.
            y = (boundOriginal.getY()) + (boundDrawImage.getHeight() - diff.getY() - diff.getHeight()) * ty;
        }

        return new Rectangle2D.Double(boundOriginal.getX() + diff.getX() * tx, y, diff.getWidth() * tx - 1, diff.getHeight() * ty - 1);
    }

    /**
     * Page element for one changed image region. It takes its page index from the source element
     * and its label from the shared grouping area.
     */
    private class DiffPartElement implements PagedElement {

        private Rectangle2D bounds;
        private PagedElement source;
        private Rectangle2D area;

        public DiffPartElement(Rectangle2D bounds, PagedElement source, Rectangle2D area) {
            this.bounds = bounds;
            this.source = source;
            this.area = area;
        }

        @Override
        public int getPageIndex() {
            return source.getPageIndex();
        }

        @Override
        public ElementType getType() {
            return ElementType.ImagePart;
        }

        @Override
        public String getLabel() {
            // The label is rounded from the grouping area rather than the part's own bounds, so
            // all parts of one change share the same label.
            String x = Long.toString(Math.round(area.getX()));
            String y = Long.toString(Math.round(area.getY()));
            String width = Long.toString(Math.round(area.getWidth()));
            String height = Long.toString(Math.round(area.getHeight()));
            return Messages.getMsg("ElementType." + getType().toString(), x, y, width, height);
        }

        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }
    }
}
