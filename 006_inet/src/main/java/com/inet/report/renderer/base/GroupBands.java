package com.inet.report.renderer.base;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * Contains the render state of a {@link Group}
 */
public class GroupBands {

    private final Group group;

    private final AreaRenderState header;

    private final AreaRenderState footer;

    /**
     * @param group the {@link Group}.
     */
    public GroupBands(Group group) {
        this.group = group;
        Area h = group.getHeader();
        // A group without a header or footer gets null here. Callers of getHeader and getFooter
        // must check for it, and reset skips it.
        header = h == null ? null : new AreaRenderState(this, h);
        Area f = group.getFooter();
        footer = f == null ? null : new AreaRenderState(this, f);
    }

    /**
     * @return the group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @return the render state of the group header, or null
     */
    public AreaRenderState getHeader() {
        return header;
    }

    /**
     * @return the render state of the group footer, or null
     */
    public AreaRenderState getFooter() {
        return footer;
    }

    /**
     * Resets the render state of header and footer.
     */
    public void reset() {
        if (header != null) {
            header.reset();
        }
        if (footer != null) {
            footer.reset();
        }
    }
}
