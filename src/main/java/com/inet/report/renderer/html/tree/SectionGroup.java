package com.inet.report.renderer.html.tree;

/**
 * The SectionGroup identify a set of {@link Section2}s.
 */
public class SectionGroup {
    private String name;
    private int counter;
    private int level;
    private boolean startsGroup;
    /**
     * If any section of this group was marked dirty.
     */
    private boolean dirty;

    /**
     * Create new group for the given name and level.
     *
     * @param name the base name of the group
     * @param level the level of the group
     */
    public SectionGroup(String name, int level)
    {
        this.name = name;
        this.level = level;
    }

    /**
     * Get the section name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Create a new {@link Section2} object with all necessary references.
     *
     * @param repeatable of the section fix or not.
     * @param lastSection the last section of older group.
     * @return the created section
     */
    public Section2 createSection( boolean repeatable, Section2 lastSection )
    {
        // Overwritten on every call, so the flag reflects only the latest section created in this
        // group.
        this.startsGroup =repeatable;
        String name = getFullName();
        // Name and key are built before the counter increments, so the first section gets the bare
        // name, e.g. "Header", and later ones get "Header_1", "Header_2".
        String fullName = buildFullName();
        counter++;
        return new Section2( this, name, fullName, lastSection, repeatable );
    }

    /**
     * The human readable name.
     *
     * @return the name with a number postfix
     */
    public String getFullName() {
        // Depends on the current counter, so after createSection it returns the name the next
        // section will get.
        return counter != 0 ? name + "_" + counter : name;
    }

    /**
     * Build the key for the next created section.
     *
     * @return the name with a number postfix
     */
    private String buildFullName()
    {
        return counter != 0 ? name + "_" + counter : name;
    }

    /**
     * Set if any section of this group is dirty.
     *
     * @param dirty <code>true</code> if any section is dirty.
     */
    void setDirty( boolean dirty )
    {
        this.dirty = dirty;
    }

    boolean isStartsGroup()
    {
        return startsGroup;
    }

    boolean isDirty()
    {
        return dirty;
    }
}
