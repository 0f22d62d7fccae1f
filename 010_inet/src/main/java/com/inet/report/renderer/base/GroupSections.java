package com.inet.report.renderer.base;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * Contains the renderer for the header and footer of {@link Group}.
 */
public class GroupSections
{
    private final Group group;

    private final AreaRenderer headerArea;

    private final AreaRenderer footerArea;

    /**
     * @param group the group
     */
    public GroupSections( Group group )
    {
        this.group = group;
        Area headerArea = group.getHeader();
        // A group without a header or footer keeps null here. Callers must check for null, as
        // renderAreas does.
        this.headerArea = headerArea == null ? null : new AreaRenderer( this, headerArea );
        Area footerArea = group.getFooter();
        this.footerArea = footerArea == null ? null : new AreaRenderer( this, footerArea );
    }

    /**
     * @return the group
     */
    public Group getGroup()
    {
        return group;
    }

    /**
     * @return the area or null if the group has no header defined
     */
    public AreaRenderer getHeader()
    {
        return headerArea;
    }

    /**
     * @return the area or null if the group has no footer defined
     */
    public AreaRenderer getFooter()
    {
        return footerArea;
    }

    /**
     * Header sections are rendered before footer sections. Missing areas are skipped.
     */
    void renderAreas()
    {
        if( headerArea != null )
        {
            headerArea.renderSections();
        }
        if( footerArea != null )
        {
            footerArea.renderSections();
        }
    }
}
