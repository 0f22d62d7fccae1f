package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a special group.<br/>
 * Because a group can be split over several pages. In addition to the normal styles information, position information must also be stored.
 */
public class GroupPart {

    private GroupProperty groupProperty;
    
    /**
     * -1 marks an unset top; getHeight returns 0 while it stays so.
     */
    private int          y          = -1;
    private int          y2;
    private int          width;
    
    private String    groupPartId;

    private String    groupPartSelector;

    private GroupPart parentPart;

    private GroupPart lastChildPart;

    private boolean   inUnderlyingRegion = false;

    private int       distance;

    private int       childDistance;

    GroupPart(@Nonnull GroupProperty groupProperty, @Nonnull  String groupPartId, @Nonnull String groupPartSelector, @Nullable GroupPart parentPart, boolean inUnderlyingAera) {
        this.groupProperty = groupProperty;
        this.groupPartId = groupPartId;
        this.groupPartSelector = groupPartSelector;
        this.parentPart = parentPart;
        this.inUnderlyingRegion = inUnderlyingAera;
    }

    /**
     *
     * @return the current group property
     */
    @Nonnull public GroupProperty  getGroupProperty() {
        return groupProperty;
    }

    /**
     * If the group tag was not closed on this page, the group tag must be duplicated.<br/>
     * In this case not all style informations are be set on the CSS style - the inUnderlyingAera
     * will be set to true.
     *
     * @return true, if the group maybe be dublicate if the Group was not closed.
     */
    public boolean  isDuplicateIfNotClosed() {
        return inUnderlyingRegion;
    }

    /**
     * check if the Height were set explicity.
     * If not the height must be calculate befor set to the style.
     * 
     * @return true, if the was Height set explicity. 
     */
    public boolean isHeightMustBeSetExplicitly()  {
        return getGroupProperty().isHeightHasBeenSetExplicitly();
    }

    /**
     * check if the Y-Position were set explicity.
     * If not the Y-pos must be calculate befor set to the style.
     * 
     * @return true, if the was Y-Position set explicity. 
     */
    public boolean isYPosMustBeSetExplicitly() {
        return getGroupProperty().isYPosHasBeenSetExplicitly();
    }

    /**
     * get the current height.
     * @return the height or 0 if no valid positions are set
     */
    public int getHeight() {
        // Returns 0, never a negative height, when the top is unset or the bottom lies above it.
        if (y == -1 || y2 < y) {
            return 0;
        }
        return y2 - y;
    }

    /**
     * @return the groupPartId
     */
    public String getPartId() {
        return groupPartId;
    }

    /**
     * @return the y
     */
    public int getPosY() {
        return y;
    }
    
    /**
     * Set the y position.
     * @param y the y to set
     */
    public void setPosY(int y) {
        this.y = y;
    }

    /**
     * set the bottom position, if it is larger than the current one.
     * @param y the bottom position
     */
    public void setY2(int y) {
        // Keeps only the largest bottom seen; y2 starts at 0, so values at or below 0 never change
        // it.
        if (y2 < y) {
            y2 = y;
        }
    }

    /**
     * get the current set width.
     * @return the width in twips.
     */
    public int getWidth() {
        return width;
    }

    /**
     * set the new width of the group.
     * @param width the new width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * check if the width must be set explicity.
     * @return true, if the width must be set explicitly
     */
    public boolean isWidthMustBeSetExplicitly() {
        return inUnderlyingRegion;
    }

    /**
     * the bottom y position of the group.
     * @return the position or 0
     */
    public int getPosY2() {
        return y2;
    }

    public void setLastChildPart(GroupPart lastChildPart) {
        this.lastChildPart = lastChildPart;
    }

    /**
     *
     * @return the last child group.
     */
    @Nullable public GroupPart getLastChildPart() {
        return lastChildPart;
    }

    /**
     * @return the parent part.
     */
    @Nullable public GroupPart getParentPart() {
        return parentPart;
    }

    /**
     *
     * @return the group tag selector for the browser.
     */
    public String getStyleselector() {
        return groupPartSelector;
    }

    /**
     * write the style of this Group part.
     * This can be happens only if the group must be displayed over two pages.if
     * the part was not close on the page and if the part has not get other
     * style informations, then not display it.
     * @return true, if the selector must be written
     */
    public boolean isWriteSelector() {
        // && binds before ||, so the width flag alone is enough; as both flags read
        // inUnderlyingRegion, this is true exactly when that flag is set.
        return inUnderlyingRegion && ( isYPosMustBeSetExplicitly() || isHeightMustBeSetExplicitly() ) || isWidthMustBeSetExplicitly();
    }

    /**
     * set a distance if outside the lastchild. 
     * @param posY the distance to add
     */
    public void setDistance(int posY) {
        // Accumulates rather than replaces, and marks the shared GroupProperty, so every part of
        // this group reports an explicit Y position from then on.
        this.distance += posY;
        groupProperty.setFlagYPosHasBeenSetExplicitly(true);
    }

    /**
     * return a distance if outside the lastchild.
     * @return the distance or 0
     */
    public int getDistance() {
        return this.distance;
    }

    /**
     * set the y distacne to the first child.
     * @param distance the distance
     */
    public void setChildDistance(int distance) {
        this.childDistance = distance;
    }

    /**
     * the y distacne to the first child.
     * @return the distance or 0
     */
    public int getChilddistance() {
        return this.childDistance;
    }

}
