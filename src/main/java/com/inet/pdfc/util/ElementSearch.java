package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This is the most common search for elements. First build the structure with all the elements and then search for elements in a specific area.
 *
 * @param <T> Type of element
 */
@InternalApi
public class ElementSearch<@Nonnull T extends DrawableElement> {
    /**
     * Default extra tolerance for search. This is used to deal with rounding errors
     */
    public static final double SEARCH_AREA_TOLERANCE = 0.5;

    /**
     * Node class that contains the elements and node information. If {@link #children} is set then the node is
     * subdivided further and {@link #elements} are not set, however if {@link #elements} is set then no {@link #children} exists.
     * So a node can have one of this conditions:
     * <ol>
     * <li>not children and not elements: empty</li>
     * <li>children: non leaf and non-empty</li>
     * <li>elements: non-empty leaf</li>
     * </ol>
     */
    private class Node<E extends Entry<@Nonnull T>> extends Rectangle2D.Double {

        /**
         * The elements of this node. If null then the current node contains no elements OR the node is NOT a leaf and the elements are in the
         * {@link #children}
         */
        private List<@Nonnull E> elements        = null;
        /**
         * Number of elements here whose bounds cover this whole node. Such elements would land in
         * every child, so splitting cannot spread them out.
         */
        private int               numberOfFullyContained = 0;
        /**
         * Depth of the node in the tree
         */
        private int               depth          = 1;
        /**
         * The children. If null then the current node is a leaf
         */
        private List<Node<E>>       children       = null;

        /**
         * @param x coordinate of the area
         * @param y coordinate of the area
         * @param width of the area
         * @param height of the area
         * @param parentDepth the parent depth
         */
        public Node(double x, double y, double width, double height, int parentDepth) {
            super(x, y, width, height);
            this.depth = parentDepth + 1;
        }

        /**
         * Collect all elements in the requested area.
         *
         * @param requestArea searched area
         * @param collector to add the elements that intersects the area
         * @param containedOnly true if only elements fully contained in the area should be collected
         * @param currentSearch the current search
         */
        @SuppressWarnings("unchecked")
        public void collectInArea(Rectangle2D requestArea, List<@Nonnull T> collector, boolean containedOnly, long currentSearch) {
            if (!intersects(requestArea)) {
                return;
            }
            // The root has depth 1 and is never bulk-collected. Deeper nodes fully inside the
            // request are taken whole, without checking each element. This does not apply in
            // contained-only mode, because being inside the request area does not prove that an
            // element is fully contained in it.
            if (!containedOnly && depth > 1 && requestArea.contains(this)) {
                collectAll(collector, currentSearch);
                return;
            }
            if (elements != null) {
                for (E element : elements) {
                    // An element can sit in several overlapping leaves. The visited stamp for the
                    // current search keeps it from being added more than once.
                    if (element.isVisitedBy(currentSearch)) {
                        continue;
                    }
                    element.markVisited(currentSearch);
                    if (!containedOnly && intersectsArea(element, requestArea)) {
                        collector.add(element.getElement());
                        continue;
                    }
                    if (containedOnly && isContainedIn(element, requestArea)) {
                        collector.add(element.getElement());
                        continue;
                    }
                }
            } else if (children != null) {
                for (Node<E> child : children) {
                    child.collectInArea(requestArea, collector, containedOnly, currentSearch);
                }
            }
        }

        private void collectAll(@Nonnull List<@Nonnull T> collector, long currentSearch) {
            if (elements != null) {
                for (E element : elements) {
                    if (element.isVisitedBy(currentSearch)) {
                        continue;
                    }
                    element.markVisited(currentSearch);
                    collector.add(element.getElement());
                }
            } else if (children != null) {
                for (Node<E> child : children) {
                    child.collectAll(collector, currentSearch);
                }
            }
        }

        /**
         * @param element to insert. The Entry contains all information that is required to quickly check
         */
        public void insert(@Nonnull E element) {
            if (skipBogusElements && isBogusElement(element.getElement())) {
                return;
            }

            final Rectangle2D bounds = element.getBounds();
            if (bounds != null) { // skip elements without bounds
                insertInto(element, bounds);
            }
        }

        private boolean removeElement(@Nonnull E element) {
            if (this.elements == null) {
                return false;
            }
            boolean removed = this.elements.remove(element);
            if (removed) {
                // Mirrors the counting done in insertInto so that the subdivide condition stays
                // correct.
                if (element.getBounds().contains(this)) {
                    numberOfFullyContained--;
                }
                unregisterNode(element.getElementID(), this);
                if (this.elements.isEmpty()) {
                    this.elements = null;
                }
            }
            return removed;
        }

        private void insertInto(@Nonnull E element, Rectangle2D bounds) {
            if (children != null) {
                insertIntoChildren(element);
                return;
            }
            if (elements == null) {
                elements = new ArrayList<>();
            }
            if (bounds.contains(this)) {
                numberOfFullyContained++;
            }
            elements.add(element);
            registerNode(element.getElementID(), this);
            // A leaf splits once it holds more than nodeSize entries. The split is skipped when
            // every entry covers the whole node, since each child would just receive all of them
            // again.
            if (elements.size() > nodeSize) {
                if (numberOfFullyContained < elements.size()) {
                    subdivide();
                }
            }
        }

        /**
         * For GeomShape elements this tests the real outline, so a shape whose bounding box merely
         * crosses a child is not stored there.
         */
        public boolean overlapsNode(@Nonnull E element) {
            return intersectsArea(element, this);
        }

        private boolean intersectsArea(@Nonnull E element, Rectangle2D requestArea) {
            Rectangle2D bounds = element.getBounds();
            if (!LocationUtils.intersects(bounds, requestArea)) {
                return false;
            }
            if (element.getElement() instanceof GeomShape) {
                return ((GeomShape)element.getElement()).getShape().intersects(requestArea);
            }
            return true;
        }

        private boolean isContainedIn(@Nonnull E element, Rectangle2D requestArea) {
            return LocationUtils.contains(requestArea, element.getBounds());
        }

        /**
         * Subdivide the node into children. Only if the depth of the node is less than 6. The elements are
         * added to the children. Note: Elements can be added to multiple children if they overlap.
         */
        public void subdivide() {
            // Depth is capped at 6, where the root has depth 1, and leaves at that depth grow
            // without limit. With the padded root, each of the deepest cells spans 1/32 of the
            // page in each direction.
            if (depth >= 6) {
                return;
            }
            children = new ArrayList<>();

            double halfWidth = this.width / 2;
            double halfHeight = this.height / 2;

            children.add(new Node<>(this.x , this.y , halfWidth, halfHeight, depth));
            children.add(new Node<>(this.x + halfWidth, this.y, halfWidth, halfHeight, depth));
            children.add(new Node<>(this.x, this.y + halfHeight, halfWidth, halfHeight, depth));
            children.add(new Node<>(this.x + halfWidth, this.y + halfHeight, halfWidth, halfHeight, depth));

            // The entries are unregistered from this node first, because it stops being a leaf.
            // insertIntoChildren then registers them again under the children they overlap.
            for (Entry<T> element : elements) {
                unregisterNode(element.getElementID(), this);
            }
            for (E element : elements) {
                insertIntoChildren(element);
            }
            elements = null;
        }

        /**
         * Insert entry into children
         *
         * @param element the entry to insert
         */
        protected void insertIntoChildren(@Nonnull E element) {
            for (Node<E> child : children) {
                if (child.overlapsNode(element)) {
                    child.insert(element);
                }
            }
        }
    }

    /**
     * Entry class that contains the bounds that are relevant for the search and the element itself
     */
    private static class Entry<@Nonnull T extends DrawableElement> {

        private T         element;
        @Nonnull
        private ElementID elementID;
        private Rectangle2D bounds;
        private int       hash;

        private long lastVisitedSearch;

        /**
         * Create the entry for the given element
         *
         * @param element the element of the entry
         */
        public Entry(@Nonnull T element) {
            this.element = element;
            this.elementID = element.getElementID();
            // The hash and equality depend only on the element ID, so a fresh Entry built in
            // remove() matches the stored one.
            this.hash = element.getElementID().hashCode();
            this.bounds = LocationUtils.getNormedBounds(element);
            // A zero-width or zero-height box, such as a straight line, is grown by 0.5 and
            // shifted by 0.25, so it gets a real area for intersection and containment tests.
            if (this.bounds != null && (this.bounds.getWidth() == 0 || this.bounds.getHeight() == 0)) {
                // instead of an empty area use a small area to avoid problems with rounding errors
                this.bounds = new Rectangle2D.Double(this.bounds.getX() - 0.5 * 0.5, this.bounds.getY() - 0.5 * 0.5,
                                                     this.bounds.getWidth() + 0.5, this.bounds.getHeight() + 0.5);
            }
        }

        public @Nonnull T getElement() {
            return element;
        }

        public @Nonnull ElementID getElementID() {
            return elementID;
        }

        public Rectangle2D getBounds() {
            return bounds;
        }

        public boolean isVisitedBy(long currentSearch) {
            return this.lastVisitedSearch == currentSearch;
        }

        public void markVisited(long currentSearch) {
            this.lastVisitedSearch = currentSearch;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Assumes obj is an Entry. Any other type throws ClassCastException.
            return elementID.equals(((Entry<?>)obj).elementID);
        }

    }

    /**
     * Number of elements that should be stored in a node
     */
    private int   nodeSize;

    private boolean skipBogusElements;

    private Node<Entry<T>>                         root;
    private List<@Nonnull T>                       pendingElements = new ArrayList<>();

    /**
     * Map that contains the nodes where the elements are stored
     */
    private Map<ElementID, Set<Node<? extends Entry<T>>>> elementNodes    = new HashMap<>();

    private double searchAreaTolerance = SEARCH_AREA_TOLERANCE;

    /**
     * Incremented once per query. Each entry stores the last value that saw it, so no per-search
     * visited set needs to be cleared.
     */
    private long currentSearch;

    /**
     * Create instance with default object count per node
     * 
     * @param pageArea the area of the page
     */
    public ElementSearch(@Nonnull Rectangle2D pageArea) {
        this(pageArea, 50);
    }

    /**
     * @param pageArea the area of the page
     * @param nodeSize the number of objects per node
     */
    public ElementSearch(@Nonnull Rectangle2D pageArea, int nodeSize) {
        this.nodeSize = nodeSize;
        // The root is padded by 0.25 on each side, matching the padding given to flat element
        // boxes.
        this.root = new Node<>(pageArea.getX() - 0.5 * 0.5, pageArea.getY() - 0.5 * 0.5, pageArea.getWidth() + 0.5,
                               pageArea.getHeight() + 0.5, 0);
    }

    public ElementSearch<T> setSkipBogusElements() {
        this.skipBogusElements = true;
        return this;
    }

    /**
     * changes the default tolerance of the search. To avoid most rounding errors the default is {@link #SEARCH_AREA_TOLERANCE}.
     * 
     * @param searchTolerance the new searchAreaTolerance
     */
    public void setSearchAreaTolerance(double searchTolerance) {
        this.searchAreaTolerance = searchTolerance;
    }

    /**
     * Add element to the elements that should be inserted to the model.
     *
     * @param element to add
     */
    public void add(@Nonnull T element) {
        pendingElements.add(element);
    }

    /**
     * Add list of elements to the elements the tree contains
     *
     * @param newElements list of elements to add
     * @return the instance of the Tree to build in fluent style
     */
    public ElementSearch<T> addAll(@Nonnull List<? extends @Nonnull T> newElements) {
        pendingElements.addAll(newElements);
        return this;
    }

    /**
     * Insertion is deferred until the first query, so elements added in between are indexed
     * together. remove() can still drop them before then.
     */
    private void flushPending() {
        if (pendingElements.isEmpty()) {
            return;
        }
        for (@Nonnull DrawableElement element : pendingElements) {
            root.insert(new Entry<>((@Nonnull T)element));
        }
        pendingElements = new ArrayList<>();
    }

    /**
     * Get all elements that are in the requestArea
     * 
     * @param requestArea the search area
     * @return the list of found elements
     */
    public @Nonnull List<@Nonnull T> getElementsInArea(Rectangle2D requestArea) {
        return getElementsInArea(requestArea, false);
    }

    /**
     * Get all elements that are in the requestArea
     * 
     * @param requestArea the search area
     * @param containedOnly true if only elements fully contained in the area should be returned
     * @return the list of found elements
     */
    public @Nonnull List<@Nonnull T> getElementsInArea(Rectangle2D requestArea, boolean containedOnly) {
        flushPending();
        final double tolerance = searchAreaTolerance;
        // The request is grown by the tolerance on every side. With 0.5, a 10x10 area becomes
        // 11x11 starting 0.5 further up and left.
        requestArea = new Rectangle2D.Double(requestArea.getX() - tolerance, requestArea.getY() - tolerance,
                                             requestArea.getWidth() + 2 * tolerance, requestArea.getHeight() + 2 * tolerance);
        List<@Nonnull T> elements = new ArrayList<>();
        root.collectInArea(requestArea, elements, containedOnly, ++currentSearch);
        return elements;
    }

    /**
     * This method gets the Elements in the Area and transforms them to a list and you can sort them
     * 
     * @param requestArea to check the elements
     * @param sort true if the list is sorted else false
     * @return the list found in the root
     */
    public @Nonnull List<@Nonnull T> getElementsInAreaAsList(Rectangle2D requestArea, boolean sort) {
        final List<@Nonnull T> trees = getElementsInArea(requestArea);

        if (sort) {
            Collections.sort(trees, ElementSorter.YX_COMPARATOR);
        }
        return trees;
    }

    /**
     * This method gets the Elements in the Area and transforms them to a list and you can sort them
     * 
     * @param x coordinate of the requested area
     * @param y coordinate of the requested area
     * @param width coordinate of the requested area
     * @param height coordinate of the requested area
     * @param sort true sorts the elements and false does not sort them
     * @return the list found in the Root
     */
    public @Nonnull List<@Nonnull T> getElementsInAreaAsList(double x, double y, double width, double height, boolean sort) {
        return getElementsInAreaAsList(x, y, width, height, sort, false);
    }

    /**
     * This method gets the Elements in the Area and transforms them to a list and you can sort them
     * 
     * @param x coordinate of the requested area
     * @param y coordinate of the requested area
     * @param width coordinate of the requested area
     * @param height coordinate of the requested area
     * @param sort true sorts the elements and false does not sort them
     * @param containedOnly true if only elements fully contained in the area should be returned
     * @return the list found in the Root
     */
    public @Nonnull List<@Nonnull T> getElementsInAreaAsList(double x, double y, double width, double height, boolean sort,
                                                boolean containedOnly) {
        @Nonnull
        List<@Nonnull T> trees = new ArrayList<>(getElementsInArea(new Rectangle2D.Double(x, y, width, height), containedOnly));

        if (sort) {
            Collections.sort(trees, ElementSorter.YX_COMPARATOR);
        }
        return trees;
    }

    /**
     * Remove the element from the search.
     * 
     * @param element to remove
     * @return true if the element was in the search else false
     */
    public boolean remove(T element) {
        // An element still pending was never inserted into the tree, so taking it out of the
        // pending list is enough.
        if (!pendingElements.isEmpty() && pendingElements.remove(element)) {
            return true;
        }
        // search must be adjusted
        ElementID elementID = element.getElementID();
        Set<Node<? extends Entry<T>>> nodes = elementNodes.get(elementID);
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }
        Entry<T> entryElement = new Entry<>(element);
        // Iterates over a copy because removeElement calls unregisterNode, which changes this set
        // while the loop runs.
        for (Node<? extends Entry<T>> node : new HashSet<>(nodes)) {
            removeFromNode(node, entryElement);
        }
        // Also drops the entry when it was already removed through unregisterNode emptying the
        // set.
        elementNodes.remove(elementID);
        return true;
    }

    private void registerNode(ElementID elementID, Node<? extends Entry<T>> node) {
        Set<Node<? extends Entry<T>>> nodes = elementNodes.computeIfAbsent(elementID, id -> new HashSet<>());
        nodes.add(node);
    }

    private void unregisterNode(ElementID elementID, Node<? extends Entry<T>> node) {
        Set<Node<? extends Entry<T>>> nodes = elementNodes.get(elementID);
        if (nodes != null) {
            nodes.remove(node);
            if (nodes.isEmpty()) {
                elementNodes.remove(elementID);
            }
        }
    }

    private void removeFromNode(Node<? extends Entry<@Nonnull T>> node, @Nonnull Entry<@Nonnull T> element) {
        @SuppressWarnings("unchecked")
        Node<Entry<@Nonnull T>> nodeT = (Node<Entry<@Nonnull T>>)node;
        nodeT.removeElement(element);
    }

    /**
     * Uses the same rules as in ElementCluster: shapes missing a stroke or stroke paint that are
     * white or nearly transparent, and blank text. Subclasses may change this.
     */
    protected boolean isBogusElement(DrawableElement e) {

        switch (e.getType()) {
            case Shape:
                ShapeElement shapeElement = (ShapeElement)e;
                if (shapeElement.getStroke() != null && shapeElement.getStrokePaint() != null) {
                    return false;
                }

                Paint fillPaint = shapeElement.getFillPaint();

                if (Color.WHITE.equals(fillPaint) || (fillPaint instanceof Color && ((Color)fillPaint).getAlpha() < 5)) {
                    return true;
                }

                return false;

            case TextWord:
            case Text:
                return e.getLabel() == null || e.getLabel().trim().length() == 0;

            default:
                break;
        }
        return false;
    }
}
