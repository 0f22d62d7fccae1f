/*
 * Compares two annotation elements and reports their differences as a post-compare result made of
 * attribute differences and, optionally, diff groups. compareAnnotations checks content, action
 * type and target, author, subject and review state one by one. It then compares the two
 * appearance pages with a separate strict page generator and shifts the resulting diff groups onto
 * each annotation's own position. When detailed is false, appearance diffs are folded into
 * attribute differences: changed words plus a difference count. When detailed is true, a content
 * change becomes a replaced group of two synthetic words, placed first. Color is checked next, and
 * the creation date is compared only when something else already differs.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AbstractColorDiff;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.MiscAttributeDifference;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.strict.StrictComparer;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.TextExtractor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Compares any {@link AnnotationElement}
 *
 */
public class AnnotationComparator extends AbstractDiffComparator {

    /**
     * Color difference between two annotations, filed under the MISC attribute type with the
     * annotation color message key.
     */
    @JsonData
    public static class AnnotationColorDiff extends AbstractColorDiff {

        public AnnotationColorDiff(Paint oldPaint, Paint newPaint) {
            super(TYPE.MISC, oldPaint, newPaint, "PostDiff.annotation.color");

        }
    }

    /**
     * Built from the same profile; it decides whether the two annotation colors count as equal.
     */
    private PaintComparator paintComparator;

    /**
     * Read once in the constructor. False folds content and appearance changes into attribute
     * differences; true keeps them as diff groups.
     */
    private boolean detailed;

    private IProfile profile;

    public AnnotationComparator(IProfile profile) {
        this.profile = profile;
        this.paintComparator = new PaintComparator(profile);
        detailed = profile.getBool(PDFCProperty.COMPARE_ANNOTATIONS_DETAILED);
    }

    /**
     * @param annot1 annot1
     * @param annot2 annot2
     * @param strict true if compare is in strict mode
     * @return the compare result or null if no differences were found
     */
    public IPostComparator.PostCompareResult compareAnnotations(AnnotationElement annot1, AnnotationElement annot2, boolean strict) {
        // Starts as null until the first difference is found. Every helper returns the list to
        // keep using, so its result is reassigned on every call.
        List<AttributeDifference<?>> changes = null;
        String contentA = annot1.getContents();
        String contentB = annot2.getContents();
        boolean differentContent = !Objects.equals(contentA, contentB);
        // In detailed mode a content change is not listed as an attribute; it becomes a text diff
        // group further down instead.
        if (!detailed && differentContent) {
            changes = compareAttribute(contentA, contentB, "content", changes);
        }
        changes = compareAttribute(annot1.getActionType(), annot2.getActionType(), "action.type", changes);
        changes = compareAttribute(annot1.getActionTarget(), annot2.getActionTarget(), "action.target", changes);
        changes = compareAttribute(annot1.getAuthor(), annot2.getAuthor(), "author", changes);
        changes = compareAttribute(annot1.getSubject(), annot2.getSubject(), "subject", changes);
        changes = compareAttribute(annot1.getReviewState(), annot2.getReviewState(), "review", changes);

        Page appearanceA = annot1.getAppearance();
        Page appearanceB = annot2.getAppearance();
        List<CompareDiffGroup> appearanceChanges = null;
        // Appearances are skipped when either annotation is tied to text and also has additional
        // bounds.
        boolean ignoreAppearances = (annot1.isLinkedToText() && annot1.hasAdditionalBounds())
                || (annot2.isLinkedToText() && annot2.hasAdditionalBounds());
        if (appearanceA != null && appearanceB != null && !ignoreAppearances) {
            // Compare the appearance streams as separate pages
            DefaultProfile compareProfile = new DefaultProfile();
            // A fresh profile with every text style type enabled, so the appearance pages are
            // compared independently of the profile held by this comparator.
            compareProfile.putValue(PDFCProperty.COMPARE_TEXT_STYLES, Arrays.asList(TextStyleType.values()).stream()
                    .map(TextStyleType::name).collect(Collectors.joining(",")));
            // Chunks are discarded because the diff groups are read directly from the generator
            // afterwards.
            DataGeneratorListener listener = new DataGeneratorListener() {
                @Override
                public void addData(Chunk chunk) {
                    // nothing to do here
                }
            };
            PageDataGenerator compareGenerator = new PageDataGenerator(compareProfile, new StrictComparer(compareProfile), listener, PdfcSession.getSession().getStoreMap());
            // The first annotation's appearance is queued as the first side (true) and the second
            // as the other side (false).
            compareGenerator.enqueuePage(appearanceA, true);
            compareGenerator.enqueuePage(appearanceB, false);
            appearanceChanges = compareGenerator.getDiffGroups(true);
            // Appearance coordinates are relative to the appearance page. First-side elements move
            // by the first annotation's x/y, second-side elements by the second annotation's x/y.
            shiftDiffGroups(appearanceChanges, annot1.getX(), annot1.getY(), annot2.getX(), annot2.getY());
            // Word changes are turned into content attributes, and their groups are removed from
            // the list. The remaining groups' differences are summed into one value used as both
            // old and new value, e.g. "3" and "3". Clearing the list means no diff groups are
            // returned.
            if (!detailed && appearanceChanges.size() > 0) {
                List<MiscAttributeDifference> contentChanges = extractTextDiffs(appearanceChanges);
                for (MiscAttributeDifference change : contentChanges) {
                    changes = addDiff(changes, change);
                }
                String diffSize = Integer.toString(appearanceChanges.stream().mapToInt(CompareDiffGroup::getDifferencesCount).sum());
                changes = addDiff(changes, new MiscAttributeDifference(diffSize, diffSize, "PostDiff.annotation.appearance"));
                appearanceChanges = null;
            }
        }

        if (differentContent && detailed) {
            // Add DiffGroup with text differences
            if (appearanceChanges == null) {
                appearanceChanges = new ArrayList<>();
            }
            // The synthetic content words use a plain 12 pt sans-serif font in black, so only
            // their text can differ.
            AWTFontInfo awtFontInfo = new AWTFontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            TextStyle contentStyle = new TextStyle(awtFontInfo, 12, Color.BLACK, null);
            // Null content becomes an empty word. The bounds are a copy rather than the
            // annotation's own rectangle, and the annotation width is spread evenly over the
            // characters.
            WordElement contentBefore = new WordElement(contentA != null ? contentA : "", copyBounds(annot1), createCharWidths(contentA, annot1.getBounds().getWidth()),
                    annot1.getPageIndex(), contentStyle, annot1.getElementID().getDescendant());
            WordElement contentAfter = new WordElement(contentB != null ? contentB : "", copyBounds(annot2), createCharWidths(contentB, annot2.getBounds().getWidth()),
                    annot2.getPageIndex(), contentStyle, annot2.getElementID().getDescendant());
            // Inserted at index 0 so the content group precedes any appearance groups.
            appearanceChanges.add(0, new CompareDiffGroup(CollectionUtils.toList(new PagedElement[] { contentBefore }), CollectionUtils.toList(new PagedElement[] { contentAfter }), null, null, null, null, DiffGroup.GroupType.Replaced));
        }

        Color paint1 = annot1.getColor();
        Color paint2 = annot2.getColor();
        // Equality is decided by the profile-based paint comparator, not by Color.equals.
        if (!paintComparator.isEqual(annot1.getColor(), annot2.getColor())) {
            changes = addDiff(changes, new AnnotationColorDiff(paint1, paint2));
        }

        // The creation date is compared only after another difference has been found, so a date
        // change alone never produces a result.
        if (changes != null) {
            changes = compareAttribute(annot1.getCreationDate(), annot2.getCreationDate(), "creation", changes);
        }

        // && binds tighter than ||, so a result is built when either list is non-empty. Otherwise
        // null signals equal annotations.
        if (changes != null && !changes.isEmpty() || appearanceChanges != null && !appearanceChanges.isEmpty()) {
            return new IPostComparator.PostCompareResult(changes, DiffGroup.GroupType.Modified, appearanceChanges);
        }
        return null;
    }

    /**
     * Creates an array of character widths with evenly spread values.
     */
    private double[] createCharWidths(String text, double width) {
        text = text != null ? text : "";
        // Example: a width of 100 and "abcd" give four widths of 25. Empty text divides by zero,
        // giving an infinite double, but the array then has length 0, so nothing is filled.
        double charWidth = width / text.length();
        double[] widths = new double[text.length()];
        Arrays.fill(widths, charWidth);
        return widths;
    }

    /**
     * Shift the bounds of the given DiffGroups to fit the real size of the annotation.
     */
    private void shiftDiffGroups(List<CompareDiffGroup> appearanceChanges, double x1, double y1, double x2, double y2) {
        if (appearanceChanges == null || appearanceChanges.isEmpty()) {
            return;
        }
        // "First" elements are shifted by the first annotation's offset and "Second" elements by
        // the second annotation's offset.
        for (CompareDiffGroup group : appearanceChanges) {
            shiftElement(group.getBeforeFirst(), x1, y1);
            shiftElement(group.getAfterFirst(), x1, y1);
            shiftElement(group.getBeforeSecond(), x2, y2);
            shiftElement(group.getAfterSecond(), x2, y2);
            for (Modification m : group.getModifications()) {
                // Affected elements of the first side (true) get the first offset, those of the
                // other side (false) the second.
                m.getAffectedElements(true).forEach(e -> shiftElement(e, x1, y1));
                m.getAffectedElements(false).forEach(e -> shiftElement(e, x2, y2));
            }
        }
    }

    /**
     * Shift the {@link DrawableElement element} bounds with the given offset.
     */
    private void shiftElement(PagedElement element, double x, double y) {
        // Elements that are not drawable have no settable position and are left unchanged.
        if (element instanceof DrawableElement) {
            DrawableElement de = (DrawableElement)element;
            de.setX(x + de.getX());
            de.setY(y + de.getY());
        }
    }

    /**
     * Returns a snapshot of the given elements location.
     */
    private Rectangle2D.Double copyBounds(DrawableElement element) {
        Rectangle2D bounds = element.getBounds();
        return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Search for meaningful {@link Modification Modifications} inside a {@link DiffGroup} and returns them as {@link MiscAttributeDifference TextDifferences} for the
     * annotation
     */
    private List<MiscAttributeDifference> extractTextDiffs(List<CompareDiffGroup> appearanceChanges) {
        List<MiscAttributeDifference> changes = new ArrayList<>();
        ListIterator<CompareDiffGroup> iterator = appearanceChanges.listIterator();
        while (iterator.hasNext()) {
            CompareDiffGroup diffGroup = iterator.next();
            boolean removed = false;
            // Only the modifications are inspected; the group's own first/second elements play no
            // part here.
            for (Modification modification : diffGroup.getModifications()) {
                // these types are usually unwanted noise
                switch (modification.getModificationType()) {
                    case attributeDifference:
                    case validationError:
                        // This continue applies to the enclosing for loop, so the modification is
                        // skipped entirely.
                        continue;
                    default:
                        // go on
                }

                // Extract the word modifications
                if (isTextWordModification(modification)) {
                    // Builds the page text from the affected elements of each side, giving the old
                    // and new text of the changed words.
                    TextExtractor extractor = new TextExtractor(profile);

                    String content1 = extractor.createPageDescription((List)modification.getAffectedElements(true)).getContent();
                    String content2 = extractor.createPageDescription((List)modification.getAffectedElements(false)).getContent();
                    MiscAttributeDifference textDiff = new MiscAttributeDifference(content1, content2, "PostDiff.annotation.content");
                    changes.add(textDiff);
                    // A word modification taken as a content diff removes its whole group from the
                    // list, so the appearance count computed later excludes it. If a group has
                    // several word modifications, the group is removed only once.
                    if (!removed) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Both sides must consist only of TextWord elements. An empty side yields null and therefore
     * fails.
     */
    private boolean isTextWordModification(Modification modificiation) {
        return getBaseType(modificiation.getAffectedElements(true)) == ElementType.TextWord &&
                getBaseType(modificiation.getAffectedElements(false)) == ElementType.TextWord;
    }

    /**
     * Returns the base type shared by every element, or null when the list is empty or holds two
     * different base types.
     */
    protected ElementType getBaseType(List<PagedElement> affectedElements) {
        ElementType baseType = null;
        for (PagedElement pagedElement : affectedElements) {
            ElementType type = pagedElement.getType().getBaseType();
            if (baseType == null) {
                baseType = type;
            } else if (baseType != type) {
                return null;
            }
        }
        return baseType;
    }

    private List<AttributeDifference<?>> compareAttribute(Object value1, Object value2, String name, List<AttributeDifference<?>> changes) {
        // Objects.equals treats two nulls as equal. The message key is the name appended to
        // "PostDiff.annotation.", e.g. "author" gives "PostDiff.annotation.author".
        if (!Objects.equals(value1, value2)) {
            changes = addDiff(changes, new MiscAttributeDifference(value1, value2, "PostDiff.annotation." + name));
        }
        return changes;
    }

    @Override
    public IPostComparator.PostCompareResult compareElements(PagedElement element1, PagedElement element2, boolean strict) {
        // Both elements are cast unchecked; any other element type throws ClassCastException.
        return compareAnnotations((AnnotationElement)element1, (AnnotationElement)element2, strict);
    }

}
