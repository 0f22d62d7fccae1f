package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout record of one rendered section. Its name and id come from its SectionKey, which also
 * holds the dirty and pinned flags shared by every section of that key.
 */
public class TreeSection {

    private String name;
    private String id;
    private SectionKey owner;
    /**
     * -1 means no start has been set yet, and getHeight then returns 0.
     */
    private int startY = -1;
    private int endY;
    private int width;
    private TreeSection parent;
    // Das nächste Element
    private TreeSection next;

    // Gibt an, ob der Header eventuell stickig ist.
    private boolean pinned;
    // Distance for sticky headers.
    private int distance;

    private int order;

    /**
     * The pinned flag is fixed here. The owner's flag may change later with every new section the
     * key creates.
     */
    TreeSection(@Nonnull SectionKey owner, @Nonnull String name, @Nonnull String id, @Nullable TreeSection parent, boolean pinned) {
        this.owner = owner;
        this.name = name;
        this.id = id;
        this.parent = parent;
        this.pinned = pinned;
    }

    /**
     * @return the owner
     */
    @Nonnull
    public SectionKey getOwner() {
        return owner;
    }

    /**
     * @return true if section can be pinned.
     */
    public boolean isPinned() {
        return pinned;
    }

    /**
     * Reads the key's flag. It reflects the pinned argument of the key's most recent section,
     * which is not necessarily this one.
     */
    public boolean isOwnerPinned() {
        return getOwner().isPinned();
    }

    public boolean isOwnerDirty() {
        return getOwner().isDirty();
    }

    /**
     * @return the size
     */
    public int getHeight() {
    	// Height is 0 until a start is set, or while the end lies above the start.
    	return ((startY != -1 && endY >= startY) ? endY - startY : 0);
    }

    /**
     * @return the sectionName
     */
    public String getName() {
        return name;
    }

    /**
     * @return the start y position
     */
    public int getStartY() {
        return startY;
    }

    /**
     * @param sectionY1 the start y position to set
     */
    public void setStartY(int sectionY1) {
        startY = sectionY1;
    }

    /**
     * @param sectionY2 the sectionY2 to set, if it is larger than the current one
     */
    public void setY2(int sectionY2) {
        // Keeps the largest end seen, so calls may come in any order and the end never shrinks.
        if (endY < sectionY2) {
            endY = sectionY2;
        }
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param sectionX2 the sectionX2 to set
     */
    public void setWidth(int sectionX2) {
        this.width = sectionX2;
    }

    public boolean hasPinnedState() {
        return pinned;
    }

    public int getEndY() {
        return endY;
    }

    public void setNext(TreeSection next
    ) {
        this.next = next;
    }

    /**
     * Mit dieser Sectiom folgt eine folgende direkt nach.
     *
     * @return the next
     */
    @Nullable
    public TreeSection getNext() {
        return next;
    }

	@Nullable
	public TreeSection getParent() {
		return parent;
	}

    /**
     * Add some moving distance for this section as sticky header.
     *
     * @param distance is the number of pixels to move.
     */
    public void addDistance(int distance) {
        // Distances add up over calls. Every call marks the owner dirty, and isSticky reads that
        // flag.
        this.distance += distance;
        getOwner().setDirty(true);
    }

    /**
     * Return the moving distance for this section.
     *
     * @return the distance in pixel to move.
     */
    public int getDistance() {
        return distance;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    /**
     * @return the section id.
     */
	public String getId() {
		return id;
	}

    /**
     * Filter all sticky headers.
     *
     * @return true if this section can be a sticky header.
     */
    public boolean isSticky() {
		return (pinned && (isOwnerDirty() || isOwnerPinned())) || hasPinnedState();
    }

}
