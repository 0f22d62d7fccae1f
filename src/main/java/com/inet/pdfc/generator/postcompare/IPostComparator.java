package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Implementations return null for equal elements. A non-null result is turned into diff groups
 * through PostCompareResult.createDiffGroups.
 */
@InternalApi
public interface IPostComparator<T extends PagedElement> {

    /**
     * @param strict true if compare is in strict mode.
     * @param e2 the PagedElement to compare
     * @param e1 the PagedElement to compare
     * @return null if both elements are equal or the corresponding {@link IPostComparator.PostCompareResult}.
     */
    public IPostComparator.PostCompareResult compareElements(T e1, T e2, boolean strict);

    /**
     * A compare result
     * Permit to store:
     * <ul>
     * <li> a list of AttributeDifference - attributeDifferences
     * <li> a DiffGroup which is used to describe the differences.
     * </ul>
     */
    @JsonData
    @InternalApi
    public static class PostCompareResult implements Serializable {
        /**
         *  generated serialversionuid.
         */
        private static final long serialVersionUID = 1l;
        private DiffGroup.GroupType type;
        private List<AttributeDifference<?>> changes;
        /**
         * Nullable. It holds groups that are already finished, such as appearance-stream
         * comparisons, and they are passed on unchanged.
         */
        private List<CompareDiffGroup> instantDiffs;

        /**
         * The constructor
         */
        public PostCompareResult() {
            // for serialization
        }

        /**
         * The constructor
         * @param changes a list of changes
         * @param type change type
         */
        public PostCompareResult(List<AttributeDifference<?>> changes, DiffGroup.GroupType type) {
            this.changes = changes;
            this.type = type;
        }

        /**
         * The constructor
         * @param changes a list of changes
         * @param type change type
         * @param instantDiffs instant diff groups (e.g. postDiffs from appearance streams)
         */
        public PostCompareResult(List<AttributeDifference<?>> changes, DiffGroup.GroupType type, List<CompareDiffGroup> instantDiffs) {
            this(changes, type);
            this.instantDiffs = instantDiffs;
        }

        /**
         * Return the {@link AttributeDifference} or null
         */
        public List<AttributeDifference<?>> getChanges() {
            return changes;
        }

        /**
         * Return the change type
         */
        public DiffGroup.GroupType getType() {
            return type;
        }

        /**
         * Creates the corresponding {@link DiffGroup} with the given {@link PagedElement Elements}.
         */
        public void createDiffGroups(List<CompareDiffGroup> addTo, PagedElement e1, PagedElement e2) {
            // Instant diffs are added first. One extra group wrapping both elements is added only
            // when attribute changes exist, so a result with neither adds nothing.
            List<CompareDiffGroup> instantDiffs = getInstantDiffs();
            if (instantDiffs != null) {
                addTo.addAll(instantDiffs);
            }
            if (changes != null && changes.size() > 0) {
                List<PagedElement> before = new ArrayList<>();
                List<PagedElement> after = new ArrayList<>();
                before.add(e1);
                after.add(e2);
                // Each list holds exactly one element, e1 before and e2 after, and the attribute
                // changes are attached to that single modification.
                Modification mod = new Modification(type, before, after, changes);
                List<Modification> modifications = new ArrayList<>();
                modifications.add(mod);
                CompareDiffGroup diffGroup = new CompareDiffGroup(modifications, null, null, null, null, type);
                addTo.add(diffGroup);
            }
        }

        /**
         * Returns true if this diff result has additional instant diff results.
         */
        public boolean hasInstantDiffs() {
            return instantDiffs != null && !instantDiffs.isEmpty();
        }

        /**
         * Get the diffs to be applied while the DiffGroup initialization.
         */
        public @Nullable List<CompareDiffGroup> getInstantDiffs() {
            return instantDiffs;
        }
    }
}
