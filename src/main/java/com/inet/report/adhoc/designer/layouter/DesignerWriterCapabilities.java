package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * This class collects information which are stored as data or algorithmic behaviors of an specific DocumentWriter
 * implementation. Those information are used at different stages of the export data or stream generation.
 *
 */
public class DesignerWriterCapabilities extends AbstractWriterCapabilities {

    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType() {
        return WriterCapabilities.NormalizeType.Pixel;
    }

    @Override
    public int getBorderThickness( int lineStyle, boolean hasShadow ) {
        // Sizes are in twips: 15 is one pixel; a shadow adds 75 (5 px).
        int shadowSize = hasShadow ? 75 : 0;
        switch( lineStyle ) {
            // Styles 1, 3 and 4 are one pixel thick, style 2 is three pixels, and any other style
            // has no border, only the shadow if any.
            case 1 :
            case 3 :
            case 4 :
                return 15 + shadowSize;
            case 2 :
                return 45 + shadowSize;
            default :
                return 0 + shadowSize;
        }
    }
}
