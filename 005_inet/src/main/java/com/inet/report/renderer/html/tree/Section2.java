package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * extra section data
 */
public class Section2
{
    private SectionGroup group;

    /**
     * -1 marks an unset top; getHeight returns 0 until setTop has been called.
     */
    private int top = -1;

    private int bottom;

    private int width;

    private String name;

    private String anchor;

    private Section2 parent;

    /**
     * Links the parts of one section in order; null on the last part.
     */
    private Section2 next;

    private boolean keepTogether;

    private int accumulatedHeight;

    private int depth;

    /* package */Section2( @Nonnull SectionGroup group, @Nonnull String name, @Nonnull String anchor, @Nullable Section2 parent, boolean keepTogether )
    {
        this.group = group;
        this.name = name;
        this.anchor = anchor;
        this.parent = parent;
        this.keepTogether = keepTogether;
    }

    /**
     * Return the group this section belongs to.
     * 
     * @return the group this section belongs to.
     */
    @Nonnull
    public SectionGroup getGroup()
    {
        return group;
    }

    /**
     * Return true if the section should be kept together.
     * 
     * @return true if the section should be kept together.
     */
    public boolean isKeepTogether()
    {
        return keepTogether;
    }

    /**
     * Return the start flag of the group of this section.
     * 
     * @return the start flag of the group.
     */
    public boolean isStart()
    {
        // This is the group's flag, and the group sets it from the section it created last, not
        // necessarily from this one.
        return getGroup().isStart();
    }

    /**
     * Return the end flag of the group of this section.
     * 
     * @return the end flag of the group.
     */
    public boolean isEnd()
    {
        return getGroup().isEnd();
    }

    /**
     * Return the height of section.
     * 
     * @return the height of section.
     */
    public int getHeight()
    {
        // Height is 0 while top is unset or bottom is still above top. For example, top 100 and
        // bottom 340 give 240.
        return top == -1 || bottom < top ? 0 : bottom - top;
    }

    /**
     * Return the section name.
     * 
     * @return the section name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the top of the section.
     * 
     * @return the top of the section.
     */
    public int getTop()
    {
        return top;
    }

    public void setTop( int top )
    {
        this.top = top;
    }

    /**
     * bottom only grows, so repeated calls keep the largest y seen.
     */
    public void setY2( int sectionY2 )
    {
        if( bottom < sectionY2 )
        {
            bottom = sectionY2;
        }
    }

    /**
     * Return the width of the section.
     * 
     * @return the width of the section.
     */
    public int getWidth()
    {
        return width;
    }

    public void setWidth( int sectionWidth )
    {
        width = sectionWidth;
    }

    /**
     * Return the keep together flag of this section.
     * 
     * @return true if it is a part of a keepTogether section
     */
    public boolean isContinuation()
    {
        return keepTogether;
    }

    /**
     * Return the bottom of the section.
     * 
     * @return the bottom of the section.
     */
    public int getBottom()
    {
        return bottom;
    }

    public void setNext( Section2 next )
    {
        this.next = next;
    }

    /**
     * Returns the next part of the section.
     * 
     * @return The next part of the section, or null
     */
    @Nullable
    public Section2 getNext()
    {
        return next;
    }

    /**
     * Returns a parent section, or null, if there is no parent.
     * 
     * @return the parent section
     */
    @Nullable
    public Section2 getParent()
    {
        return parent;
    }

    /**
     * Adds a height to the accumulated height and sets the end flag of the group.
     * 
     * @param sectionHeight height to be added
     */
    public void addHeight( int sectionHeight )
    {
        accumulatedHeight += sectionHeight;
        // The end flag belongs to the shared group, so every section of that group reports isEnd()
        // true from now on.
        group.setEnd( true );
    }

    /**
     * Returns the accumulated height of the section.
     * 
     * @return the accumulated height of the section
     */
    public int getAccumulatedHeight()
    {
        return accumulatedHeight;
    }

    /**
     * Set the depth of this section.
     * 
     * @param isoDepth depth
     */
    public void setDepth( int isoDepth )
    {
        this.depth = isoDepth;
    }

    /**
     * Returns the depth of this section.
     * 
     * @return depth
     */
    public int getDepth()
    {
        return depth;
    }

    /**
     * Return the anchor for this section.
     * 
     * @return the anchor for this section.
     */
    public String getAnchor()
    {
        return anchor;
    }

    /**
     * Return true if this section can be cut at groups.
     * 
     * @return true if this section can be cut at groups.
     */
    public boolean isBreakable()
    {
        // isContinuation returns keepTogether, so the result equals keepTogether; the start and
        // end flags do not change it.
        return (keepTogether && (isEnd() || isStart())) || isContinuation();
    }
}
