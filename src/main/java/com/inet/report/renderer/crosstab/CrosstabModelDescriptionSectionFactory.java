/*
 * Creates the model area for a crosstab's description section: one cell with horizontal and
 * vertical span 1, the given summary count and direction, no grid line formats, no cell margins,
 * and the keepTogether flag.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabDescriptionSection;

/**
 * Factory for CrosstabDescriptionSection
 *
 */
class CrosstabModelDescriptionSectionFactory {

    static CrosstabModelDescriptionSection create( CrossTabDescriptionSection descriptionSection, int summaryCount, CrosstabModelProperties properties, CrosstabModel crosstabModel, boolean keepTogether ) {
        CellAreaProperties cellAreaProperties = new CellAreaProperties( 1, 1, summaryCount, properties.isSummaryHorizontal(), null, null, null, null, null, null, false, 0, 0, keepTogether );
        CrosstabModelDescriptionSection retval = new CrosstabModelDescriptionSection( descriptionSection, cellAreaProperties, crosstabModel );
        // In debug mode the new area is printed to the log stream before it is returned.
        if( BaseUtils.isDebug() ) {
            retval.print( BaseUtils.getLogStream() );
        }
        return retval;
    }
}
