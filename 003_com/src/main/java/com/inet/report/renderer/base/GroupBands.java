package com.inet.report.renderer.base;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * Contains the {@link AreaRenderer}s for a {@link Group}.
 */
public class GroupBands {
    private final Group group;
    private final AreaRenderer headerBand;
    private final AreaRenderer footerBand;

    /**
     * @param group the group
     */
    public GroupBands( Group group ) {
        this.group = group;

        Area header = group.getHeader();
        this.headerBand = header == null ? null : new AreaRenderer( this, header );
        Area footer = group.getFooter();
        this.footerBand = footer == null ? null : new AreaRenderer( this, footer );
    }

    /**
     * @return the group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @return the header
     */
    public AreaRenderer getHeaderBand() {
        return headerBand;
    }

    /**
     * @return the footer
     */
    public AreaRenderer getFooterBand() {
        return footerBand;
    }

    /**
     * Calls {@link AreaRenderer#render()} on header and footer band, if present.
     */
    public void renderBands() {
        // The header renders before the footer, and absent bands are skipped.
        if( headerBand != null ) {
            headerBand.render();
        }
        if( footerBand != null ) {
            footerBand.render();
        }
    }
}
