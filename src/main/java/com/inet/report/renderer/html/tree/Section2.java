package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Section object to keep the layout and rendered state.
 */
public class Section2
{
    /**
     * The SectionGroup this Section belongs to.
     */
    private SectionGroup group;

    /**
     * The top position.
     */
    private int y1 = -1;

    /**
     * The bottom position.
     */
    private int y2;

    /**
     * The width.
     */
    private int width;

    /**
     * The readable section name.
     */
    private String name;

    /**
     * The section key.
     */
    private String key;

    /**
     * The previous Section.
     */
    private Section2 previous;

    /**
     * The next Section.
     */
    private Section2 next;

    /**
     * If this section is repeatable.
     */
    private boolean repeatable;

    /**
     * The added left offset.
     */
    private int offset;

    /**
     * The indent level of the Elements.
     */
    private int indentLevel;

    /**
     * Constructor.
     *
     * @param group the SectionGroup this section belongs to.
     * @param name the readable name.
     * @param key the key of the section.
     * @param previous the previous section
     * @param repeatable set <code>true</code> if the section is repeatable.
     */
    Section2( @Nonnull SectionGroup group, @Nonnull String name, @Nonnull String key, @Nullable Section2 previous,
              boolean repeatable )
    {
        // The group is kept so that addOffset can mark it dirty and the group-start and dirty
        // state can be read from it.
        this.group = group;
        this.name = name;
        this.key = key;
        // Only the backward link is set here; the forward link has to be set with setNext.
        this.previous = previous;
        this.repeatable = repeatable;

    }

    /**
     * Return the section group.
     *
     * @return the group this section belongs to.
     */
    @Nonnull
    public SectionGroup getSectionGroup()
    {
        return group;
    }

    /**
     * If this section is repeatable.
     *
     * @return <code>true</code> if the section is repeatable.
     */
    public boolean isRepeatable()
    {
        return repeatable;
    }

    /**
     * If the section group of this section starts a group.
     *
     * @return <code>true</code> if the section group starts a group.
     */
    public boolean isGroupStart()
    {
        // The group's flag is overwritten by each createSection call, so this reflects the section
        // most recently created in the group, not necessarily this one.
        return getSectionGroup().isStartsGroup();
    }

    /**
     * Test if the section group of this section is "dirty".
     *
     * @return <code>true</code> if the section is dirty.
     */
    public boolean isDirty()
    {
        // Dirty is held per group: addOffset on any section of the group makes this true for every
        // section of it.
        return getSectionGroup().isDirty();
    }

    /**
     * Get the height of this section in sum. If the position is not set, returns 0.
     *
     * @return the section height.
     */
    public int getHeight()
    {
        // A y1 of -1 means the position is unset. A bottom above the top also gives 0 instead of a
        // negative height, e.g. y1 600 and y2 400 give 0.
        return y1 != -1 && y2 >= y1 ? y2 - y1 : 0;
    }

    /**
     * Return the readable section name.
     *
     * @return the section name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the top position.
     *
     * @return y1 the top position in twips.
     */
    public int getY1()
    {
        return y1;
    }

    /**
     * Set the top position.
     *
     * @param y1 the top position in twips.
     */
    public void setY1( int y1 )
    {
        // No check against y2 here; getHeight treats a y2 below y1 as height 0.
        this.y1 = y1;
    }

    /**
     * Set the bottom position if the given position is greater then the current one.
     *
     * @param sectionY2 the bottom position in twips.
     */
    public void setY2( int sectionY2 )
    {
        // The bottom only grows, so y2 keeps the largest value reported; since it starts at 0, a
        // negative bottom is never stored.
        if( y2 < sectionY2 )
        {
            y2 = sectionY2;
        }
    }

    /**
     * Get the width in twips.
     *
     * @return the width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Set the width in twips
     *
     * @param sectionWidth the width in twips.
     */
    public void setWidth( int sectionWidth )
    {
        width = sectionWidth;
    }

    /**
     * Return <code>true</code> if the section is repeatable.
     *
     * @return <code>true</code> if section is fixed.
     */
    public boolean isFixedHeight()
    {
        return repeatable;
    }

    /**
     * Return the bottom position in twips.
     *
     * @return the bottom position.
     */
    public int getY2()
    {
        return y2;
    }

    /**
     * Set the link to the next section if exists or <code>null</code>.
     *
     * @param next the next section.
     */
    public void setNext( Section2 next )
    {
        this.next = next;
    }

    /**
     * Get the next section or <code>null</code>.
     *
     * @return the next section or <code>null</code>.
     */
    @Nullable
    public Section2 getNext()
    {
        // Null until setNext is called.
        return next;
    }

    /**
     * Get the previous section or <code>null</code>.
     *
     * @return the previous section or <code>null</code>.
     */
    @Nullable
    public Section2 getPrevious()
    {
        // Set only at construction; null for a section created without a predecessor.
        return previous;
    }

    /**
     * Add the given offset to the current one and mark the section group as dirty.
     *
     * @param newOffset the offset to add.
     */
    public void addOffset( int newOffset )
    {
        // Offsets add up across calls, e.g. 100 and then 50 give 150.
        offset += newOffset;
        // Nothing in these classes resets the flag, so the group stays dirty from then on.
        group.setDirty( true );
    }

    /**
     * Return the currently added offset.
     *
     * @return the offset.
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Set the indent level of the Elements.
     *
     * @param indentLevel The indent level.
     */
    public void setIndentLevel( int indentLevel )
    {
        this.indentLevel = indentLevel;
    }

    /**
     * Return the current indent level.
     *
     * @return the indent level.
     */
    public int getIndentLevel()
    {
        return indentLevel;
    }

    /**
     * Return the key of this section.
     *
     * @return the key.
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Whether this section counts as rendered: a repeatable section whose group is dirty or starts a group, or a
     * fixed section.
     *
     * @return <code>true</code> if the section counts as rendered
     */
    public boolean isRendered()
    {
        return (repeatable && (isDirty() || isGroupStart())) || isFixedHeight();
    }
}
