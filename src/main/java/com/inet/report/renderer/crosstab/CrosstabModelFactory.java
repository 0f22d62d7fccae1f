package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.rowsource.RowSource;

import java.util.List;

/**
 * Factory for CrosstabModel
 *
 */
public class CrosstabModelFactory {

    /**
     * Create a CrosstabModel
     *
     * @param descriptionSection The original description section
     * @param leftLabels         The left labels
     * @param topLabels          The top labels
     * @param hypcubeResult      The result
     * @param emptyValue         The empty value of result
     * @param properties         The Crosstab properties
     * @param rowSource          The row source
     * @param adornmentProperties The AdornmentProperties
     * @return A new instance
     */
    public static CrosstabModel create( CrossTabDescriptionSection descriptionSection, List<CrosstabModelLabel> leftLabels, List<CrosstabModelLabel> topLabels, CrosstabModelResult[][] hypcubeResult, int emptyValue, CrosstabModelProperties properties, RowSource rowSource, AdornmentProperties adornmentProperties ) {
        // Empty rows and columns are removed before the model is built, rows first, then columns.
        boolean shrinkEmptyRows = properties.isSuppressEmptyRows();
        boolean shrinkEmptyColumns = properties.isSuppressEmptyColumns();
        if( shrinkEmptyRows || shrinkEmptyColumns ) {
            EmptyRowColumnDeleter shrinkCrosstabModel = new EmptyRowColumnDeleter( leftLabels, topLabels, hypcubeResult );
            if( shrinkEmptyRows ) {
                shrinkCrosstabModel.deleteEmptyRows();
            }
            if( shrinkEmptyColumns ) {
                shrinkCrosstabModel.deleteEmptyColumns();
            }
            // Labels and matrix are read back from the deleter together, so they stay aligned.
            // With neither option set, the inputs pass through unchanged.
            leftLabels = shrinkCrosstabModel.getLeftLabels();
            topLabels = shrinkCrosstabModel.getTopLabels();
            hypcubeResult = shrinkCrosstabModel.getMatrix();
        }
        return new CrosstabModel( descriptionSection, leftLabels, topLabels, hypcubeResult, emptyValue, properties, rowSource, adornmentProperties );
    }
}
