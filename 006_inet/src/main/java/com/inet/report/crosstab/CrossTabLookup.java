package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.FieldElement;

/**
 * This interface provides methods for looking up information about CrossTab cells.
 */
public interface CrossTabLookup
{
    /**
     * Get the CrossTabHeader for the given group level.
     *
     * @param groupIndexWithDetails index of the group. This shifts for rows and columns, so for columns the detail
     *            fields must be considered.
     * @return the header for the given position
     */
    CrossTabHeader getHeader( int groupIndexWithDetails );

    /**
     * Get the CrossTablabelPlacement for the given group level and field index.
     *
     * @param groupIndexWithDetails index of the group. This shifts for rows and columns, so for columns the detail
     *            fields must be considered.
     * @return the placement for the given position
     */
    CrossTabContext.LabelPlacement getLabelPlacement( int groupIndexWithDetails );

    /**
     * Get the FieldElement for the given level
     *
     * @param index index of the field to return. If it is for columns, the additional columns are first and after them
     *            the regular grouping fields.
     * @param currentLevel current group level
     * @param groupValueIndex index of the group value
     * @return the element
     */
    FieldElement getFieldElement( int index, int currentLevel, int groupValueIndex );

}
