package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.rowsource.RowSource;

import java.util.List;

/**
 * A factory to create a model of the cross tab.
 *
 */
public class CrossTabModelBuilder
{

    /**
     * Create a model of the crosstab by combining the parsed context and grid settings.
     *
     * @param header                  The cross tab description.
     * @param top                     The top items.
     * @param left                    The left items.
     * @param rowinfos                The cell array.
     * @param groupSize               The number of group statements.
     * @param crossTabGridSettings    Grid settings.
     * @param rowSource               The data source.
     * @param baseProfile             The profile.
     * @return                        The layout context suitable to create cross tab tables.
     */
    static public CrossTabLayoutContext create( CrossTabDescriptionSection header, List<CrossTabSpanCell> top,
                                                List<CrossTabSpanCell> left, CrossTabCellArray[][] rowinfos,
                                                int groupSize, CrossTabGridSettings crossTabGridSettings,
                                                RowSource rowSource, BaseProfile baseProfile )
    {
        // The adjuster is built only if at least one keep option is set. Otherwise the items and
        // the cell array pass through unchanged.
        boolean keep = crossTabGridSettings.isKeepColumnsTogether();
        boolean keep2 = crossTabGridSettings.isKeepRowsTogether();
        if( keep || keep2 )
        {
            CrossTabSpanAdjuster adjuster = new CrossTabSpanAdjuster( top, left, rowinfos );
            if( keep )
            {
                // Columns are adjusted before rows, and the adjusted lists and array replace the
                // inputs.
                adjuster.keepColumnsTogether();
            }
            if( keep2 )
            {
                adjuster.keepRowsTogether();
            }
            top = adjuster.getTopItems();
            left = adjuster.getLeftItems();
            rowinfos = adjuster.getCellArray();
        }
        return new CrossTabLayoutContext(header, top, left, rowinfos, groupSize, crossTabGridSettings, rowSource,
                                         baseProfile);
    }

}
