package com.inet.report.renderer;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * The information of a group which are needed during rendering.
 * 
 * @see AreaLayout
 */
public final class GroupLayout {

    private final Group group;

    /**
     * Each layout created here keeps this GroupLayout as its group, so areas can find their group
     * again.
     */
    private final AreaLayout header;

    private final AreaLayout footer;

    /**
     * @param group this object should containe the informations for.
     */
    public GroupLayout( Group group ) {
        this.group = group;
        Area area = group.getHeader();
        // A group without a header area gets a null header here.
        header = area == null ? null : new AreaLayout( this, area );
        area = group.getFooter();
        // A footer is optional; callers must check the result of getFooter for null.
        footer = area == null ? null : new AreaLayout( this, area );
    }

    /**
     * @return group this object should containe the informations for.
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @return the header of the containd group.
     */
    public AreaLayout getHeader() {
        return header;
    }

    /**
     * @return the footer of the containd group.
     */
    public AreaLayout getFooter() {
        return footer;
    }
}
