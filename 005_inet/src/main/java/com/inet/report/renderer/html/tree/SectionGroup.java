package com.inet.report.renderer.html.tree;

/**
 * Hands out numbered sections of one name and holds start and end flags shared by all of them.
 */
public class SectionGroup
{
    private String name;

    private int count;

    private int indent;

    private boolean start;

    private boolean end;

    /**
     * Create a new instance of SectionGroup
     * 
     * @param name the name of the group
     * @param indent0 the indent
     */
    public SectionGroup( String name, int indent0 )
    {
        this.name = name;
        this.indent = indent0;
    }

    public String getSectionName()
    {
        return name;
    }

    /**
     * Create a section for this group.
     * 
     * @return a section for this group
     */
    public Section2 createSection( boolean keepTogether, Section2 parent )
    {
        // The start flag is overwritten on every call, so it only describes the most recently
        // created section.
        start = keepTogether;
        String uniqueName = getUniqueName();
        String displayName = getDisplayName();
        // Names are taken before the increment: the first section gets "Header", then "Header_1",
        // "Header_2".
        count++;
        return new Section2( this, uniqueName, displayName, parent, keepTogether );
    }

    public String getUniqueName()
    {
        return count == 0 ? name : name + "_" + count;
    }

    private String getDisplayName()
    {
        return count == 0 ? name : name + "_" + count;
    }

    void setEnd( boolean val )
    {
        end = val;
    }

    /**
     * Return the keep together flag of the last created section.
     * 
     * @return the keep together flag of the last created section.
     */
    boolean isStart()
    {
        return start;
    }

    /* package */boolean isEnd()
    {
        return end;
    }
}
