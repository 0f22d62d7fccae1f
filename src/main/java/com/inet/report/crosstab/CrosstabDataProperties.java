/*
 * Adapts a runtime crosstab state to the crosstab data-property interface. Groups, summary fields
 * and the description section are read from the state's model crosstab, while the data handler
 * comes from the state itself. Row and column group numbers are shifted by one, because the first
 * header of each list has no group. The group counts are therefore the header list size minus one.
 * The row and column field-element views are built once in the constructor and are then returned
 * by getElements.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.renderer.base.CrossTabState;

/**
 * {@link ICrosstabDataProperties} for an runtime crosstab elements
 *
 */
public class CrosstabDataProperties implements ICrosstabDataProperties
{
    private final CrossTabState state;

    private final CrossTab crosstab;

    private final ICrosstabFieldElements rowElements;

    private final ICrosstabFieldElements columnElements;

    /**
     * @param crosstab the state of the crosstab element used by the properties
     */
    public CrosstabDataProperties( CrossTabState crosstab )
    {
        // The state is kept only to reach its data handler; everything else is read from its
        // model.
        this.state = crosstab;
        this.crosstab = crosstab.getModel();
        // Both views wrap the same model crosstab and differ only in whether they read the row or
        // the column header list.
        this.rowElements = new CrosstabFieldElements( this.crosstab, GroupValuesTree.Type.Row );
        this.columnElements = new CrosstabFieldElements( this.crosstab, GroupValuesTree.Type.Column );
    }

    @Override
    public int getRowGroupCount()
    {
        // the first header belongs to no group
        return crosstab.getRows().size() - 1;
    }

    @Override
    public Group getRowGroup( int nr )
    {
        // offset 1 -> skip the first header
        return crosstab.getRows().get( nr + 1 ).getGroup();
    }

    @Override
    public int getColumnGroupCount()
    {
        // the first header belongs to no group
        return crosstab.getColumns().size() - 1;
    }

    @Override
    public Group getColumnGroup( int nr )
    {
        // offset 1 -> skip the first header
        return crosstab.getColumns().get( nr + 1 ).getGroup();
    }

    @Override
    public int getSummaryFieldsCount()
    {
        return crosstab.getBody().getSummaryFieldsCount();
    }

    @Override
    public SummaryField getSummaryField( int groupIdx )
    {
        // The index selects a summary field of the crosstab body, not a group.
        return crosstab.getBody().getSummaryField( groupIdx );
    }

    @Override
    public CrossTabDescriptionSection getDescriptionSection()
    {
        return crosstab.getDescriptionSection();
    }

    @Override
    public CrosstabDataHandler getDataHandler()
    {
        return state.getDataHandler();
    }

    @Override
    public ICrosstabFieldElements getElements( GroupValuesTree.Type type )
    {
        // Any type other than Row, null included, gets the column elements.
        if( type == GroupValuesTree.Type.Row )
        {
            return rowElements;
        }
        else
        {
            return columnElements;
        }
    }

}
