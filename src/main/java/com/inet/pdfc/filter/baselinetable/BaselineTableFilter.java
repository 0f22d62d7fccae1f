/*
 * Post-processes a list of compare groups: it finds the table start and end markers on each side,
 * pairs the tables across the two sides, and replaces the groups that cover a table with the
 * groups produced for that table. filterResult collects each side's marker ranges with
 * TableMarkerIterator and clusters overlapping ranges. matchTables then matches the tables of each
 * cluster, using a TableComparator for pairs and a ShortestPath alignment with TableDistance costs
 * when a cluster holds several tables. applyTableMatches cuts the group list at the markers with
 * one TableGroupSplitter per table pair. Groups from the start of a table with no end marker yet
 * are held in pendingGroups and put in front on the next call, so calls must come in document
 * order and the last one should pass finalize. With table-area filtering on, single-page added or
 * removed groups inside a known table rectangle of their side are dropped.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.model.compare.TableComparator;
import com.inet.pdfc.filter.baselinetable.model.compare.TableGroup;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.TableMarkerElement;
import com.inet.pdfc.filter.baselinetable.utils.ShortestPath;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A result filter that detects tables in the compare result and compares the matched tables.
 */
public class BaselineTableFilter extends BaseTableFilter implements IResultFilter {

    /**
     * Walks the table markers of one side. Only groups of type AddedOrRemoved or Replaced are
     * visited, and within them the affected elements of each modification on the chosen side. The
     * three indices form a cursor that stays one element past the marker held in nextMarker, so
     * that marker sits at (groupIndex, modificationIndex, elementIndex - 1).
     */
    private static class TableMarkerIterator implements Iterator<TableMarkerElement>, Comparable<TableMarkerIterator> {
        private List<CompareDiffGroup> groups;
        /**
         * Side flag passed to getAffectedElements for every modification.
         */
        private boolean first;

        /**
         * Marker the next call to next returns; null once the groups are exhausted.
         */
        private TableMarkerElement nextMarker;
        private int groupIndex;
        private int modificationIndex;
        private int elementIndex;

        /**
         * Positions on the first marker at once, so hasNext is valid before any call to next.
         */
        public TableMarkerIterator(List<CompareDiffGroup> groups, boolean first) {
            this.groups = groups;
            this.first = first;
            advance();
        }

        @Override
        public boolean hasNext() {
            return nextMarker != null;
        }

        @Override
        public TableMarkerElement next() {
            // Returns the buffered marker and prefetches the following one; on an exhausted
            // iterator this returns null instead of throwing.
            TableMarkerElement result = nextMarker;
            advance();
            return result;
        }

        /**
         * Resumes the nested scan from the stored indices and stops at the first element that is
         * an InternalMarkup TableMarkerElement. It leaves elementIndex one past that element, so
         * the next scan does not return it again.
         */
        private void advance() {
            while (groupIndex < groups.size()) {
                CompareDiffGroup group = groups.get(groupIndex);
                if (group.getType() == GroupType.AddedOrRemoved
                        || group.getType() == GroupType.Replaced) {
                    while (modificationIndex < group.getModifications().size()) {
                        List<PagedElement> elements = group.getModifications().get(modificationIndex)
                                .getAffectedElements(first);
                        while (elementIndex < elements.size()) {
                            PagedElement element = elements.get(elementIndex);
                            if (element.getType() == ElementType.InternalMarkup
                                    && element instanceof TableMarkerElement) {
                                nextMarker = (TableMarkerElement) element;
                                elementIndex++;
                                return;
                            }
                            elementIndex++;
                        }
                        // Inner indices restart for each modification and each group; without
                        // these resets a new modification would be scanned from an old element
                        // offset.
                        elementIndex = 0;
                        modificationIndex++;
                    }
                    modificationIndex = 0;
                    elementIndex = 0;
                } else {
                    // Groups of any other type are skipped whole.
                    modificationIndex = 0;
                    elementIndex = 0;
                }
                groupIndex++;
            }
            // Nothing left, so hasNext turns false.
            nextMarker = null;
        }

        /**
         * Orders two cursors lexicographically: by group index, then modification index, then
         * element index.
         */
        public int compareCursor(TableMarkerIterator other) {
            int cmp = Integer.compare(groupIndex, other.groupIndex);
            if (cmp != 0) {
                return cmp;
            }
            cmp = Integer.compare(modificationIndex, other.modificationIndex);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(elementIndex, other.elementIndex);
        }

        @Override
        public int compareTo(TableMarkerIterator o) {
            return compareCursor(o);
        }

    }

    /**
     * Cuts the compare groups around one table pair. split is called with consecutive groups of
     * the result, and each call clears the markers it finds and returns the groups to emit in
     * place of its input. The table's own groups are inserted once, when its start is passed.
     * Elements behind the table that are still needed go into a pending group for the caller.
     */
    private static class TableGroupSplitter {

        /**
         * Groups produced for this table pair; flushGroups empties it, so they are emitted only
         * once.
         */
        @Nonnull
        private List<CompareDiffGroup> groups;

        /**
         * Markers still to be found on the first side; each is set to null once the splitter has
         * passed it.
         */
        private TableMarkerElement firstStart, firstEnd;

        private TableMarkerElement secondStart, secondEnd;

        /**
         * True when the pair has a table on one side only; that missing side has null markers from
         * the start, so it never holds up isFinished.
         */
        private boolean singleSided;

        /**
         * Elements gathered per side for the group that follows the table, kept until the pending
         * group is built.
         */
        private List<PagedElement> pendingRemoved, pendingAdded;

        /**
         * Group the caller continues with after this table ends; applyTableMatches feeds it to the
         * next splitter.
         */
        private CompareDiffGroup pendingGroup;

        public TableGroupSplitter(TableInformation first, TableInformation second,
                @Nullable List<CompareDiffGroup> groups) {
            firstStart = first != null ? first.getStartMarker() : null;
            firstEnd = first != null ? first.getEndMarker() : null;
            secondStart = second != null ? second.getStartMarker() : null;
            secondEnd = second != null ? second.getEndMarker() : null;
            // A missing side contributes null markers on both ends.
            singleSided = first == null || second == null;
            this.groups = groups != null ? groups : new ArrayList<>();
        }

        /**
         * The table counts as done once both end markers are found; the start markers are not
         * checked.
         */
        public boolean isFinished() {
            return firstEnd == null && secondEnd == null;
        }

        /**
         * Splits the group at the start and end markers of the table. Tables that exist on both sides are split by
         * {@link #splitPaired(CompareDiffGroup)}, tables on one side only by {@link #splitUnpaired(CompareDiffGroup)}.
         * 
         * @param group the group to split, may be null
         * @return the groups the current group should be split into
         */
        @Nonnull
        public List<CompareDiffGroup> split(@Nullable CompareDiffGroup group) {
            // A null group yields nothing and leaves the splitter state untouched.
            if (group == null) {
                return new ArrayList<>();
            }
            if (singleSided) {
                return splitUnpaired(group);
            } else {
                return splitPaired(group);
            }
        }

        /**
         * Handles a table that exists on one side only. The other side's elements go to the
         * pending group when one exists or when they hold another table marker. The own side's
         * start or end marker is removed from the list, and what remains goes out as a new
         * AddedOrRemoved group.
         */
        @Nonnull
        private List<CompareDiffGroup> splitUnpaired(@Nonnull CompareDiffGroup group) {
            List<CompareDiffGroup> result = new ArrayList<>(3);
            List<PagedElement> removed = group.getRemovedElements();
            List<PagedElement> added = group.getAddedElements();
            // The side of the table is the side that has an end marker
            boolean removedGroup = endMarker(true) != null;
            // Because split runs only while the splitter is unfinished, and the missing side's end
            // is null from the constructor, exactly one end marker is non-null here; removedGroup
            // true means the table lies on the first side.
            List<PagedElement> list = removedGroup ? removed : added;
            // Check if there is a start and an end in the same group
            int splitStart = startMarker(removedGroup) != null ? list.indexOf(startMarker(removedGroup)) : -1;
            int splitEnd = list.indexOf(endMarker(removedGroup));
            // If both markers sit in one group with the end behind the start, the pair logic cuts
            // the front, the table and the tail in one pass.
            if (splitStart >= 0 && splitEnd > splitStart) {
                return splitPaired(group);
            }
            // Check if existing group is pending
            if (pendingGroup != null) {
                // While a pending group exists, this group's other-side elements are moved into it
                // and dropped from this group.
                if (removedGroup) {
                    pendingAdded.addAll(added != null ? added : new ArrayList<>());
                    added = new ArrayList<>();

                } else {
                    pendingRemoved.addAll(removed != null ? removed : new ArrayList<>());
                    removed = new ArrayList<>();
                }
            } else {
                // Check for another table start
                List<PagedElement> otherSide = removedGroup ? added : removed;
                // A table marker on the other side starts a pending group: elements from that
                // marker on go to it, and those before it stay in this group.
                int pendingIndex = findMarkerIndex(otherSide);
                if (pendingIndex >= 0) {
                    pendingAdded = new ArrayList<>();
                    pendingRemoved = new ArrayList<>();
                    List<PagedElement> target = removedGroup ? pendingAdded : pendingRemoved;
                    target.addAll(otherSide.subList(pendingIndex, otherSide.size()));
                    // The new pending group takes the current group's context elements.
                    pendingGroup = new CompareDiffGroup(pendingRemoved, pendingAdded, group.getBeforeFirst(),
                            group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                            DiffGroup.GroupType.AddedOrRemoved);
                    if (removedGroup) {
                        added = new ArrayList<>(otherSide.subList(0, pendingIndex));
                    } else {
                        removed = new ArrayList<>(otherSide.subList(0, pendingIndex));
                    }
                }
            }
            // Start found: the marker is dropped from a copy, so the list returned by the group is
            // not modified, and the table's groups are emitted before the remainder.
            if (splitStart >= 0) {
                clearStart(removedGroup);
                list = new ArrayList<>(list);
                list.remove(splitStart);
                flushGroups(group, result);
            } else if (splitEnd >= 0) {
                clearEnd(removedGroup);
                // Remove end and check for another table start.
                list = new ArrayList<>(list);
                // End found: the marker is removed from a copy of the list, the same way as the
                // start.
                list.remove(splitEnd);
                // Elements from another table marker onward are cut off into this side's pending
                // list.
                int pendingIndex = findMarkerIndex(list);
                if (pendingIndex >= 0) {
                    // Without a pending group, the current group only supplies the before-context
                    // for the one built below.
                    if (pendingGroup == null) {
                        // There was no pending group, so copy from here
                        pendingGroup = group;
                        pendingAdded = new ArrayList<>();
                        pendingRemoved = new ArrayList<>();
                    }
                    if (removedGroup) {
                        pendingRemoved.addAll(list.subList(pendingIndex, list.size()));
                    } else {
                        pendingAdded.addAll(list.subList(pendingIndex, list.size()));
                    }
                    list = new ArrayList<>(list.subList(0, pendingIndex));
                }
                if (pendingGroup != null) {
                    // Rebuilt from the pending lists, keeping the earlier before-context and
                    // taking this group's after-context.
                    pendingGroup = new CompareDiffGroup(pendingRemoved, pendingAdded, pendingGroup.getBeforeFirst(),
                            pendingGroup.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                            DiffGroup.GroupType.AddedOrRemoved);
                }
            }
            if (removedGroup) {
                removed = list;
            } else {
                added = list;
            }
            // If nothing was split, the current group is used unchanged.
            if (splitStart < 0 && splitEnd < 0 && pendingGroup == null) {
                result.add(group);
            } else if (removed.size() > 0 || added.size() > 0) {
                // Otherwise what is left goes out as one AddedOrRemoved group, or nothing when
                // both sides ended up empty.
                result.add(new CompareDiffGroup(removed, added, group.getBeforeFirst(), group.getBeforeSecond(),
                        group.getAfterFirst(), group.getAfterSecond(),
                        DiffGroup.GroupType.AddedOrRemoved));
            }
            return result;
        }

        /**
         * Selects the first-side or second-side start marker.
         */
        private TableMarkerElement startMarker(boolean first) {
            return first ? firstStart : secondStart;
        }

        private void clearStart(boolean first) {
            if (first) {
                firstStart = null;
            } else {
                secondStart = null;
            }
        }

        private TableMarkerElement endMarker(boolean first) {
            return first ? firstEnd : secondEnd;
        }

        private void clearEnd(boolean first) {
            if (first) {
                firstEnd = null;
            } else {
                secondEnd = null;
            }
        }

        /**
         * Cuts a group into three parts: what lies before the start markers, the table's groups
         * once both starts are passed, and what lies after the end markers. Elements from each
         * start marker through its end marker are not emitted; the table's groups take their
         * place.
         */
        @Nonnull
        private List<CompareDiffGroup> splitPaired(@Nonnull CompareDiffGroup group) {
            List<CompareDiffGroup> result = new ArrayList<>(3);
            List<PagedElement> removed = group.getRemovedElements();
            List<PagedElement> added = group.getAddedElements();
            // cut the elements in front of the start markers
            int cutRemoved = 0;
            if (firstStart != null) {
                cutRemoved = removed.indexOf(firstStart);
                // Start not in this group, so everything on this side still lies in front of the
                // table. For example, 5 removed elements without the marker give cutRemoved 5.
                if (cutRemoved < 0) {
                    cutRemoved = removed.size();
                } else {
                    firstStart = null;
                }
            }
            int cutAdded = 0;
            if (secondStart != null) {
                cutAdded = added.indexOf(secondStart);
                if (cutAdded < 0) {
                    cutAdded = added.size();
                } else {
                    secondStart = null;
                }
            }
            // neither start marker lies in this group
            if (cutRemoved == removed.size() && cutAdded == added.size()) {
                result.add(group);
                return result;
            }
            // Elements before the starts form their own group; starts at index 0 on both sides
            // leave nothing to emit.
            if (cutRemoved > 0 || cutAdded > 0) {
                List<PagedElement> sublistRemoved = new ArrayList<>(removed.subList(0, cutRemoved));
                List<PagedElement> sublistAdded = new ArrayList<>(added.subList(0, cutAdded));
                result.add(new CompareDiffGroup(sublistRemoved, sublistAdded, group.getBeforeFirst(),
                        group.getBeforeSecond(), group.getAfterFirst(), group.getAfterSecond(),
                        DiffGroup.GroupType.AddedOrRemoved));
            }
            // Table groups are flushed only after both starts are passed, even if the two starts
            // lie in different groups.
            if (firstStart == null && secondStart == null) {
                // Flush groups
                if (groups != null) {
                    flushGroups(group, result);
                }
            }

            // The end cut keeps the end marker inside the table: a marker at index 3 gives 4, so
            // the tail starts at index 4. An end passed in an earlier group gives 0, so the whole
            // side is tail. An end not yet reached gives the list size, so nothing on that side is
            // tail.
            cutRemoved = 0;
            if (firstEnd != null) {
                cutRemoved = removed.indexOf(firstEnd);
                if (cutRemoved < 0) {
                    cutRemoved = removed.size();
                } else {
                    cutRemoved++;
                    firstEnd = null;
                }
            }
            cutAdded = 0;
            if (secondEnd != null) {
                cutAdded = added.indexOf(secondEnd);
                if (cutAdded < 0) {
                    cutAdded = added.size();
                } else {
                    cutAdded++;
                    secondEnd = null;
                }
            }
            // elements remain behind the end markers or are pending
            if (cutRemoved < removed.size() || cutAdded < added.size() || pendingRemoved != null) {
                removed = new ArrayList<>(removed.subList(cutRemoved, removed.size()));
                added = new ArrayList<>(added.subList(cutAdded, added.size()));
                // Both ends passed: the tail, placed after any earlier pending elements, becomes
                // the pending group the caller continues with.
                if (firstEnd == null && secondEnd == null) {
                    if (pendingRemoved != null) {
                        removed.addAll(0, pendingRemoved);
                        if (pendingAdded != null) {
                            added.addAll(0, pendingAdded);
                        }
                    }
                    pendingGroup = new CompareDiffGroup(removed, added, group.getBeforeFirst(), group.getBeforeSecond(),
                            group.getAfterFirst(), group.getAfterSecond(),
                            DiffGroup.GroupType.AddedOrRemoved);
                } else if (pendingRemoved != null || pendingAdded != null || findMarkerIndex(removed) >= 0
                        || findMarkerIndex(added) >= 0) {
                    // The table has not ended yet and there are pending elements or other table markers
                    if (pendingRemoved == null) {
                        // no pending group
                        pendingRemoved = removed;
                        // The first tail starts the pending lists; later ones are appended to
                        // them.
                        pendingAdded = added;
                    } else {
                        pendingRemoved.addAll(removed);
                        pendingAdded.addAll(added);
                    }
                } else {
                    // The table is still open and no further markers or pending elements exist, so
                    // the tail is emitted directly.
                    result.add(new CompareDiffGroup(removed, added, group.getBeforeFirst(), group.getBeforeSecond(),
                            group.getAfterFirst(), group.getAfterSecond(),
                            DiffGroup.GroupType.AddedOrRemoved));
                }
            }
            return result;
        }

        /**
         * Copies missing before or after context from the current group into each table group,
         * appends them all, and replaces the list so later calls emit nothing.
         */
        private void flushGroups(CompareDiffGroup group, List<CompareDiffGroup> result) {
            groups.forEach(g -> {
                if (g.getBeforeFirst() == null || g.getBeforeSecond() == null) {
                    g.setElementsInFrontOfGroup(group.getBeforeFirst(), group.getBeforeSecond());
                }
                if (g.getAfterFirst() == null || g.getAfterSecond() == null) {
                    g.setElementsAfterGroup(group.getAfterFirst(), group.getAfterSecond());
                }
            });
            result.addAll(groups);
            groups = new ArrayList<>();
        }

        /**
         * Position of the first table marker in the list, or -1 if there is none.
         */
        private int findMarkerIndex(List<PagedElement> elements) {
            int index = 0;
            for (PagedElement e : elements) {
                if (isTableMarker(e)) {
                    return index;
                }
                index++;
            }
            return -1;
        }

        private boolean isTableMarker(PagedElement e) {
            return e.getType() == ElementType.InternalMarkup && e instanceof TableMarkerElement;
        }

        public CompareDiffGroup getPendingGroup() {
            return pendingGroup;
        }

    }

    /**
     * Cost model for aligning the tables of one cluster, with column differences weighted 1.1 and
     * row differences 1. Example: 10 rows by 4 columns against 12 rows by 5 columns costs 1 * 1.1
     * + 2 = 3.1 to replace. Removing one costs 10 + 4.4 = 14.4 and adding the other 12 + 5.5 =
     * 17.5, so pairing is far cheaper.
     */
    private static class TableDistance implements ShortestPath.CostModel<TableInformation> {

        @Override
        public double replaceCost(TableInformation a, TableInformation b) {
            return Math.abs(a.getColumnCount() - b.getColumnCount()) * 1.1
                    + Math.abs(a.getRowCount() - b.getRowCount());
        }

        @Override
        public double removeCost(TableInformation a) {
            return a.getRowCount() + a.getColumnCount() * 1.1;
        }

        @Override
        public double addCost(TableInformation a) {
            return a.getRowCount() + a.getColumnCount() * 1.1;
        }
    }

    /**
     * Profile handed to each TableComparator created in matchTables.
     */
    private IProfile activeProfile = new DefaultProfile();
    /**
     * Groups held back from an earlier call because a table in them had not ended; they are put in
     * front on the next call.
     */
    private List<CompareDiffGroup> pendingGroups;

    /**
     * Result-filter entry point for the profile; returns this for chaining.
     */
    public IResultFilter setResultFilterProfile(IProfile profile) {
        setProfile(profile);
        return this;
    }

    @Override
    public ISortFilter setProfile(IProfile profile) {
        // keep the profile for the table comparator
        activeProfile = profile;
        return super.setProfile(profile);
    }

    /**
     * Returns the start index of the last collected range if that range has no end yet (end page
     * below 0), otherwise Integer.MAX_VALUE. That value is never below a list size, so it means
     * nothing is pending.
     */
    private int pendingStartIndex(List<TableGroup> markers) {
        if (markers.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        TableGroup lastMarker = markers.get(markers.size() - 1);
        if (lastMarker.getEndPage() < 0) {
            return lastMarker.getStartPage();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Holds back the part after an unfinished table, clusters the remaining marker ranges, matches
     * their tables, optionally drops groups inside table areas and applies the matches. A finalize
     * call that still finds an unfinished table throws IllegalStateException.
     */
    public List<CompareDiffGroup> filterResult(List<CompareDiffGroup> groups, boolean finalize) {
        if (pendingGroups != null) {
            // Held-back groups go in front of the passed list, which is modified, so the ranges
            // and indices below cover them too.
            groups.addAll(0, pendingGroups);
            pendingGroups = null;
        }
        LinkedList<TableGroup> firstMarkerRanges = collectMarkerRanges(groups, true);
        LinkedList<TableGroup> secondMarkerRanges = collectMarkerRanges(groups, false);
        // The earlier of the two sides' unfinished starts decides where to cut.
        int pendingIndex = Math.min(pendingStartIndex(firstMarkerRanges), pendingStartIndex(secondMarkerRanges));
        if (pendingIndex < groups.size()) {
            if (finalize) {
                throw new IllegalStateException("Found an unfinished table ");
            }
            // A negative index holds back the whole list and returns nothing yet.
            if (pendingIndex < 0) {
                pendingGroups = groups;
                return new ArrayList<>();
            }
            pendingGroups = new ArrayList<>(groups.subList(pendingIndex, groups.size()));
            groups = new ArrayList<>(groups.subList(0, pendingIndex));
            // Only ranges that ended before the cut are matched now; the rest are collected again
            // on the next call.
            firstMarkerRanges = new LinkedList<>(
                    firstMarkerRanges.stream().filter(range -> range.getEndPage() < pendingIndex && range.getEndPage() >= 0)
                            .collect(Collectors.toList()));
            secondMarkerRanges = new LinkedList<>(
                    secondMarkerRanges.stream().filter(range -> range.getEndPage() < pendingIndex && range.getEndPage() >= 0)
                            .collect(Collectors.toList()));
            // No finished table before the cut, so the groups pass through unchanged.
            if (firstMarkerRanges.size() == 0 && secondMarkerRanges.size() == 0) {
                return groups;
            }
        }

        // The matching goes as follows:
        // Find continuous ranges of overlapping elements, open them when taking the next marker from any list,
        // close them if there is no overlap and take the next marker from any list again.
        List<Pair<List<TableGroup>>> rowRanges = new ArrayList<>();

        List<TableGroup> firstMarkers = new ArrayList<>();
        List<TableGroup> secondMarkers = new ArrayList<>();

        // Determine direction, draft table overlap and output
        TableGroup firstTable = null;
        TableGroup secondTable = null;
        TableGroup overlapTable = null;
        TableGroup nextFirst = firstMarkerRanges.peek();
        TableGroup nextSecond = secondMarkerRanges.peek();
        // Begin with the side whose next range starts earlier; on equal starts, or when the first
        // side is empty, the second side is taken.
        boolean checkFirst = nextSecond == null || nextFirst != null && nextFirst.getStartPage() < nextSecond.getStartPage();
        // Example: first ranges 0–2, second ranges 1–5 and 6–7, where overlaps reports only the
        // first two as overlapping. 0–2 opens a cluster and 1–5 joins and becomes the anchor. 6–7
        // then closes that cluster, is pushed back, and forms the cluster ([], [6–7]).
        while (!firstMarkerRanges.isEmpty() || !secondMarkerRanges.isEmpty()) {
            if (checkFirst) {
                // This side is exhausted, so switch to the other side without taking a range.
                if (firstMarkerRanges.isEmpty()) {
                    checkFirst = false;
                    continue;
                }
                firstTable = firstMarkerRanges.pollFirst();
            } else {
                if (secondMarkerRanges.isEmpty()) {
                    checkFirst = true;
                    continue;
                }
                secondTable = secondMarkerRanges.pollFirst();
            }
            // One side has no tables at all
            if (firstTable == null && firstMarkerRanges.isEmpty()) {
                secondMarkers.add(secondTable);
                // Each range of the only side with tables becomes a cluster of its own.
                rowRanges.add(new Pair<>(copyAndClear(firstMarkers), copyAndClear(secondMarkers)));
                continue;
            }
            if (secondTable == null && secondMarkerRanges.isEmpty()) {
                firstMarkers.add(firstTable);
                rowRanges.add(new Pair<>(copyAndClear(firstMarkers), copyAndClear(secondMarkers)));
                continue;
            }

            // overlapTable anchors the open cluster. The first range opens it and the other side
            // is asked next. An overlapping range joins, and if it ends later than the anchor it
            // becomes the anchor and the side switches again.
            TableGroup table = checkFirst ? firstTable : secondTable;
            if (overlapTable == null) {
                if (checkFirst) {
                    firstMarkers.add(table);
                } else {
                    secondMarkers.add(table);
                }
                checkFirst = !checkFirst;
                overlapTable = table;
            } else if (overlapTable.overlaps(table)) {
                if (checkFirst) {
                    firstMarkers.add(table);
                } else {
                    secondMarkers.add(table);
                }
                if (table != null && overlapTable.getEndPage() < table.getEndPage()) {
                    checkFirst = !checkFirst;
                    overlapTable = table;
                }
            } else {
                // No overlap: the cluster is closed, the range goes back to its list, and the next
                // cluster starts at the earliest remaining range.
                rowRanges.add(new Pair<>(copyAndClear(firstMarkers), copyAndClear(secondMarkers)));
                if (checkFirst) {
                    firstMarkerRanges.addFirst(table);
                } else {
                    secondMarkerRanges.addFirst(table);
                }
                nextFirst = firstMarkerRanges.peek();
                nextSecond = secondMarkerRanges.peek();
                checkFirst = nextSecond == null || nextFirst != null && nextFirst.getStartPage() < nextSecond.getStartPage();
                overlapTable = null;
            }
        }
        // The cluster still open when both lists run dry is kept too.
        if (firstMarkers.size() > 0 || secondMarkers.size() > 0) {
            rowRanges.add(new Pair<>(copyAndClear(firstMarkers), copyAndClear(secondMarkers)));
        }

        Map<Pair<TableInformation>, List<CompareDiffGroup>> tablePairs = null;
        if (rowRanges.size() > 0) {
            tablePairs = matchTables(rowRanges, groups);
        }

        // Remove added or removed groups on a single page that lie in a known table area of their side.
        if (isFilterTableAreas()) {
            Iterator<CompareDiffGroup> it = groups.iterator();
            while (it.hasNext()) {
                CompareDiffGroup group = it.next();
                if (group.getType() != DiffGroup.GroupType.AddedOrRemoved) {
                    continue;
                }
                // Only the first modification decides the side: the first side if it has affected
                // elements there, otherwise the second.
                Modification modification = group.getModifications().get(0);
                boolean first = modification.getAffectedElements(true).size() > 0;
                List<PagedElement> list = modification.getAffectedElements(first);
                // The page of that side's first element selects the table rectangles to test.
                int pageIndex = list.get(0).getPageIndex();
                List<Rectangle2D> tables = getTableBoundsByPage().get(first).get(pageIndex);
                if (tables != null && tables.size() > 0) {
                    List<PagedElement> all = first ? group.getRemovedElements() : group.getAddedElements();
                    // Groups that end on another page are kept; for the rest, the union of all
                    // element bounds must lie within one table rectangle.
                    if (pageIndex == all.get(all.size() - 1).getPageIndex()) {
                        Rectangle bounds = unionBounds(all);
                        for (Rectangle2D rect : tables) {
                            if (contains(rect, bounds)) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
            }

        }

        return applyTableMatches(groups, tablePairs);
    }

    /**
     * Walks the groups and the table pairs together, in the map's insertion order, which follows
     * the clusters. Each pair gets a splitter that consumes groups until both its end markers are
     * found. A pending group left by one splitter is fed first to the next, and groups not
     * consumed when the pairs run out are appended unchanged.
     */
    private List<CompareDiffGroup> applyTableMatches(List<CompareDiffGroup> groups,
                                                     Map<@Nonnull Pair<TableInformation>, @Nonnull List<CompareDiffGroup>> tablePairs) {
        // Nothing to apply, so the list is returned as it is.
        if (tablePairs == null || tablePairs.size() == 0 || groups.size() == 0) {
            return groups;
        }
        Iterator<CompareDiffGroup> it = groups.iterator();
        List<CompareDiffGroup> mergedGroups = new ArrayList<>(groups.size() / 2 + 1);
        // Groups is non-empty here, so the first group can be fetched up front.
        CompareDiffGroup nextGroup = it.next();
        tableSplitting:
        for (Pair<TableInformation> pair : tablePairs.keySet()) {
            TableInformation first = pair.get(true);
            TableInformation second = pair.get(false);
            TableGroupSplitter splitter = new TableGroupSplitter(first, second, tablePairs.get(pair));
            while (!splitter.isFinished()) {
                mergedGroups.addAll(splitter.split(nextGroup));
                if (splitter.isFinished()) {
                    // The splitter may keep a pending group behind the end marker, so we have to continue with it.
                    nextGroup = splitter.getPendingGroup();
                    if (nextGroup != null) {
                        continue tableSplitting;
                    }
                }
                // Out of groups: splitting stops even if the pair is unfinished.
                if (!it.hasNext()) {
                    break tableSplitting;
                }
                nextGroup = it.next();
            }
        }
        // The group fetched but not yet split goes out unchanged, followed by the rest.
        if (nextGroup != null) {
            mergedGroups.add(nextGroup);
        }
        while (it.hasNext()) {
            mergedGroups.add(it.next());
        }
        return mergedGroups;
    }

    /**
     * Iterate over the row ranges, find matching rows and match the tables. The result is mapped to the
     * compare result to mark it as a table.
     * 
     * @param rowRanges list of rows to align to tables
     * @param groups the compare result
     * 
     * @return the compare groups for each table pair
     */
    protected Map<@Nonnull Pair<TableInformation>, @Nonnull List<CompareDiffGroup>> matchTables(
                                                                                                List<Pair<List<TableGroup>>> rowRanges,
                                                                                                List<CompareDiffGroup> groups) {
        // One comparator per call, built with the current profile.
        TableComparator comparator = new TableComparator(activeProfile);
        // LinkedHashMap keeps the pairs in cluster order, which is the order applyTableMatches
        // walks them against the groups.
        Map<Pair<TableInformation>, List<CompareDiffGroup>> tablePairs = new LinkedHashMap<>();
        for (Pair<List<TableGroup>> rowPair : rowRanges) {
            // Flattens the ranges of each side into their tables.
            List<TableInformation> first =
                    rowPair.get(true).stream().map(range -> range.getTables()).flatMap(Collection::stream).collect(Collectors.toList());
            List<TableInformation> second =
                    rowPair.get(false).stream().map(range -> range.getTables()).flatMap(Collection::stream).collect(Collectors.toList());
            // No table on the first side: each second-side range is reported as added, with the
            // true flag marking the first side as the missing one.
            if (first.size() == 0) {
                rowPair.get(false)
                        .forEach(t -> addUnmatchedTables(t, true, groups, tablePairs, null));
                continue;
            }
            if (second.size() == 0) {
                rowPair.get(true)
                        .forEach(t -> addUnmatchedTables(t, false, groups, tablePairs, null));
                continue;
            }
            // One table per side needs no alignment.
            if (first.size() == 1 && second.size() == 1) {
                addMatchedTables(first.get(0), second.get(0), tablePairs, comparator);
                continue;
            }
            // With several tables, both lists are aligned by TableDistance cost. A step without a
            // from table is an added table, and one without a to table is a removed one.
            ShortestPath<TableInformation> shortestPath = new ShortestPath<>(new TableDistance());
            shortestPath.findPath(first, second).forEach(t -> {
                TableInformation second2 = t.getTo();
                TableInformation first2 = t.getFrom();
                if (first2 == null) {
                    addUnmatchedTables(findOwningRange(second2, rowPair.get(false)), true, groups, tablePairs,
                            second2);
                } else if (second2 == null) {
                    addUnmatchedTables(findOwningRange(first2, rowPair.get(true)), false, groups, tablePairs,
                            first2);
                } else {
                    addMatchedTables(first2, second2, tablePairs, comparator);
                }
            });
        }
        return tablePairs;
    }

    /**
     * Returns the range of the list whose tables contain the given table, or null.
     */
    private TableGroup findOwningRange(TableInformation table, List<TableGroup> list) {
        // Could be optimized if necessary
        for (TableGroup range : list) {
            if (range.getTables().contains(table)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Builds a one-sided result for the tables of a range whose partner side is missing; first
     * true puts the table on the second side and leaves the first empty. With singleMatch set,
     * only that table of the range is handled. The before-context comes from the group at the
     * range's start index, and the after-context from the group at its end index, clamped to the
     * last group.
     */
    private void addUnmatchedTables(TableGroup group, boolean first, List<CompareDiffGroup> groups,
            Map<Pair<TableInformation>, List<CompareDiffGroup>> tablePairs,
            TableInformation singleMatch) {
        CompareDiffGroup firstGroup = groups.get(group.getStartPage());
        PagedElement firstBeforeFirst = firstGroup.getBeforeFirst();
        PagedElement firstBeforeSecond = firstGroup.getBeforeSecond();

        CompareDiffGroup lastGroup = groups.get(Math.min(groups.size() - 1, group.getEndPage()));
        PagedElement lastAfterFirst = lastGroup.getAfterFirst();
        PagedElement lastAfterSecond = lastGroup.getAfterSecond();
        for (TableInformation table : group.getTables()) {
            if (singleMatch != null && table != singleMatch) {
                continue;
            }
            Pair<TableInformation> pair = first ? new Pair<>(null, table) : new Pair<>(table, null);
            List<PagedElement> allElements = new ArrayList<>();
            // Creates one Table structure element per page the table spans, carrying that page's
            // bounds and the start marker's element id; a table over pages 2 to 4 yields three
            // elements.
            for (int p = table.getStartPage(); p <= table.getEndPage(); p++) {
                StructureElement element = new StructureElement(ElementType.Table, table.getPageBounds(p),
                        new ArrayList<>(),
                        p, table.getStartMarker().getElementID());
                allElements.add(element);
            }
            List<PagedElement> list = new ArrayList<>();
            List<CompareDiffGroup> diffGroups = new ArrayList<>();
            diffGroups.add(new CompareDiffGroup(first ? list : allElements, first ? allElements : list,
                    firstBeforeFirst, firstBeforeSecond, lastAfterFirst, lastAfterSecond,
                    GroupType.AddedOrRemoved));
            tablePairs.put(pair, diffGroups);
        }

    }

    /**
     * Stores the comparator's groups for a table present on both sides under the pair (first,
     * second).
     */
    private void addMatchedTables(TableInformation first, TableInformation second,
            Map<Pair<TableInformation>, List<CompareDiffGroup>> tablePairs, TableComparator comparator) {
        Pair<TableInformation> pair = new Pair<>(first, second);
        tablePairs.put(pair, comparator.compare(pair.get(true), pair.get(false)));
    }

    /**
     * Returns the smallest rectangle covering all element bounds, or null for an empty list.
     * Example: (0,0,10,10) and (5,5,10,10) give right and bottom 15, so the result is (0,0,15,15).
     */
    private Rectangle unionBounds(List<PagedElement> elements) {
        Rectangle r = null;
        for (PagedElement e : elements) {
            Rectangle bounds = LocationUtils.getBounds(e);
            if (r == null) {
                r = bounds;
            } else {
                // The far edges are taken before x and y move, because width and height are
                // measured from the old origin.
                int right = Math.max(r.x + r.width, bounds.x + bounds.width);
                int bottom = Math.max(r.y + r.height, bounds.y + bounds.height);
                r.x = Math.min(r.x, bounds.x);
                r.y = Math.min(r.y, bounds.y);
                r.width = right - r.x;
                r.height = bottom - r.y;
            }
        }
        return r;
    }

    /**
     * Takes a snapshot and empties the working list, so the list can collect the next cluster.
     */
    @Nonnull
    private <T> List<T> copyAndClear(@Nonnull List<T> list) {
        List<T> copy = new ArrayList<>(list);
        list.clear();
        return copy;
    }

    /**
     * Turns one side's marker sequence into table ranges keyed by group index. A start opens a
     * draft table, and the next end closes it into a TableGroup spanning the start's and end's
     * group indices. A start directly after the previous end in the same modification is added to
     * the previous TableGroup instead.
     */
    private LinkedList<TableGroup> collectMarkerRanges(List<CompareDiffGroup> groups, boolean first) {
        LinkedList<TableGroup> list = new LinkedList<>();

        int lastStartPage = -1, lastEndPage = -1, lastEndElement = -1, lastEndMoMod = -1;
        TableInformation draft = null;

        TableMarkerIterator it = new TableMarkerIterator(groups, first);
        while (it.hasNext()) {
            // The cursor is read before next, so these indices describe the marker about to be
            // returned, with the element index one past it.
            int lastGroupIndex = it.groupIndex;
            int lastMoMod = it.modificationIndex;
            int lastElement = it.elementIndex;
            TableMarkerElement marker = it.next();

            if (marker.isStart()) {
                draft = marker.getSource();
                // Adjacency test: same group and modification, and an element index exactly one
                // higher; both indices carry the same offset of one, so the test still holds.
                if (lastGroupIndex == lastEndPage && lastMoMod == lastEndMoMod
                        && lastElement == lastEndElement + 1) {
                    // the table starts directly behind the previous end, so merge it into the previous table group
                    TableGroup last = list.get(list.size() - 1);
                    last.addTable(draft, lastEndPage);
                    draft = null;
                }
                lastStartPage = lastGroupIndex;
                // Reset so that a start without a following end leaves the range open.
                lastEndPage = -1;
            } else if (marker.isEnd()) {
                // An end before any start on this side is ignored.
                if (lastStartPage < 0) {
                    continue;
                }
                lastEndPage = lastGroupIndex;
                lastEndMoMod = lastMoMod;
                lastEndElement = lastElement;
                if (draft != null) {
                    list.add(new TableGroup(draft, lastStartPage, lastEndPage));
                    draft = null;
                }
            }
        }
        // A draft without an end is added with end -1, the mark pendingStartIndex looks for.
        if (draft != null) {
            list.add(new TableGroup(draft, lastStartPage, lastEndPage));
        }
        return list;
    }

}
