package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.rowsource.RowSource;

import java.util.List;

/**
 * Creates new models based on the passed parameters.
 * Depending on the options set within the crosstab the axes and
 * the cells are processed before the model is created.
 */
public class CrossTabModelFactory
{

    /**
     * Creates a new model based on the datasource passed to it.
     * 
     * @param sref a reference to the current section
     * @param rowAxis the labels that appear on the description axis
     * @param colAxis the labels that appear on the group axis
     * @param matee the summary values for this crosstab
     * @param totalObjects the total number of objects that were readable by the DS
     * @param crossTabOpt the options that determine how the crosstab looks
     * @param crossTab the datasource that was used to retrieve the data
     * @param context the crosstab context
     * @return a new model ready to be passed to the paint method of the painting
     *         component
     */
    public static CrossTabModel create( CrossTabDescriptionSection sref, List<CrossTabLabel> rowAxis,
                                        List<CrossTabLabel> colAxis, CrossTabCellArray[][] matee,
                                        int totalObjects, CrossTabOptions2 crossTabOpt, RowSource crossTab,
                                        CrossTabContext context )
    {

        // The suppressor is built only when shading or compacting is requested. Otherwise the axes
        // and cells go to the model unchanged.
        boolean alternateShading = crossTabOpt.isAlternateShading();
        boolean suppressBlanks = crossTabOpt.isCompact();

        if( alternateShading || suppressBlanks )
        {
            CrossTabSuppressor suppressor = new CrossTabSuppressor( rowAxis, colAxis, matee );
            // Shading is applied before compacting, on the same suppressor.
            if( alternateShading )
            {
                suppressor.applyAlternateShading();
            }
            if( suppressBlanks )
            {
                suppressor.applyCompact();
            }
            // The passed axes and cells are replaced by the suppressor's results, which may differ
            // in size.
            rowAxis = suppressor.getRowHeaders();
            colAxis = suppressor.getColumnHeaders();
            matee = suppressor.getCells();
        }

        return new CrossTabModel( sref, rowAxis, colAxis, matee, totalObjects, crossTabOpt, crossTab, context );
    }

}
