package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A helper class which gives other packages access to internals of this package.
 */
public class ColumnQueryFactory
{

    /**
     * @param crosstab the crosstab to be used
     * @param enabled the new state
     */
    public static void setCrossTabEnabled( CrossTab crosstab, boolean enabled )
    {
        crosstab.getChangeListener().setEnabled( enabled );
    }

    /**
     * @param crosstab the crosstab to be used
     */
    public static void initCrossTab( CrossTab crosstab )
    {
        // The listener is enabled before laying out, horizontally first and then vertically.
        CrossTabLayoutManager layoutManager = crosstab.getChangeListener();
        layoutManager.setEnabled( true );
        layoutManager.layoutHorizontal();
        layoutManager.layoutVertical();
    }

    /**
     * Get the width of a component
     *
     * @param component the component
     * @return int the width
     */
    public static int getComponentWidth( ReportComponent component )
    {
        return component.width;
    }

    /**
     * Move a component in x direction
     *
     * @param component The component
     * @param delta The delta in x direction.
     */
    public static void moveComponentX( ReportComponent component, int delta )
    {
        component.x += delta;

        // Line elements move their second end point too, so the line keeps its length and
        // direction.
        if( component instanceof AbstractLineElement )
        {
            ( (AbstractLineElement)component ).setX2( ( (AbstractLineElement)component ).getX2() + delta );
        }
    }

    /**
     * Move a component in y direction
     *
     * @param component The component
     * @param delta The delta in y direction.
     */
    public static void moveComponentY( ReportComponent component, int delta )
    {
        component.y += delta;

        if( component instanceof AbstractLineElement )
        {
            ( (AbstractLineElement)component ).setY2( ( (AbstractLineElement)component ).getY2() + delta );
        }
    }

    /**
     * Set the x position of a component
     *
     * @param component the component
     * @param x the x position
     */
    public static void setComponentX( ReportComponent component, int x )
    {
        // Unlike moveComponentX, this does not move a line's second end point.
        component.x = x;
    }

    /**
     * Set the y position of a component
     *
     * @param component the component
     * @param y the y position
     */
    public static void setComponentY( ReportComponent component, int y )
    {
        component.y = y;
    }

    /**
     * @param component The component
     * @param delta The delta in x direction.
     */
    public static void resizeComponentWidth( ReportComponent component, int delta )
    {
        // No lower bound is applied: a large negative delta can make the width negative.
        component.width += delta;
    }

    /**
     * @param component The component
     * @param delta The delta in y direction.
     */
    public static void resizeComponentHeight( ReportComponent component, int delta )
    {
        component.height += delta;
    }

    /**
     * This method is used to mark a field explicit as a internal field.
     *
     * @param field SummaryField
     * @param isInternalField boolean
     */
    public static void setSummaryFlag( SummaryField field, boolean isInternalField )
    {
        field.setInternalField( isInternalField );
    }

    /**
     * @param datasource the datasource to be used
     * @return the associated engine
     */
    @Nonnull
    public static Engine getEngine( @Nonnull Datasource datasource )
    {
        return datasource.getEngine();
    }

    /**
     * Get the alias of an table
     *
     * @param data the datasource
     * @param name the table name
     * @return the alias name
     * @throws ReportException is thrown on error
     */
    public static String getTableAlias( final Datasource data, final String name ) throws ReportException
    {
        if( data == null )
        {
            // Both arguments are rejected when null before the alias is created.
            throw new IllegalArgumentException( "Parameter 'datasource' is null." );
        }
        if( name == null )
        {
            throw new IllegalArgumentException( "Parameter 'tableName' is null." );
        }
        return data.getEngine().getDatabaseTables().createAliasName( name, data.getDataFactory() );
    }

    /**
     * Get the table type as a ColumnSource type
     *
     * @param source the source
     * @return the type
     */
    public static int getTypeIntern( TableSource source )
    {
        return source.getTypeValue();
    }

    /**
     * Get the renderer of a table
     *
     * @param source the source
     * @return ReportContext the renderer
     */
    public static ReportContext<?> getTableRenderer( TableSource source )
    {
        return source.engine.renderer;
    }

    /**
     * Return all prompt fields of a renderer
     *
     * @param renderer the renderer
     * @return PromptField[] the prompt fields
     */
    public static PromptField[] getPromptFields( ReportContext<?> renderer )
    {
        return renderer.getPromptFields();
    }

    /**
     * Return true if a column registry has joins
     *
     * @param columnRegistry the registry
     * @return boolean true = has joins
     */
    public static boolean hasJoins( FieldRegistry columnRegistry )
    {
        // A null array and an empty array both count as having no joins.
        return columnRegistry.sqlFields != null && columnRegistry.sqlFields.length > 0;
    }

    /**
     * Return a list of joins
     *
     * @param columnRegistry columnRegistry
     * @return list of joins
     */
    public static List<Join> getJoins( DatabaseTables columnRegistry )
    {
        return columnRegistry.getJoins();
    }

    /**
     * Return if a table has used columns
     *
     * @param tblFields the table as field registry
     * @return true if the table has used columns
     * @throws ReportException thrown on error
     */
    public static boolean hasSummaries( final TableSource tblFields ) throws ReportException
    {
        return tblFields.hasUsedColumns();
    }

    /**
     * Returns the fields of a table read from the given result set.
     *
     * @param tableInfo the table
     * @param rs the result set
     * @return list of fields
     * @throws ReportException thrown on error
     * @throws SQLException thrown on error
     */
    public static List<Field> getTableFields( final TableSource tableInfo, final ResultSet rs )
            throws ReportException, SQLException
    {
        // The first argument is passed as null.
        return tableInfo.getColumnsFromResultSet( null, rs ).getFields();
    }

    /**
     * Intern
     *
     * @param field the field
     */
    public static void resetFieldIndex( Field field )
    {
        // -1 makes GroupedRowSource2.getFieldValue look up the column index again on its next
        // read.
        field.setIndex( -1 );
    }

    /**
     * Check if the renderer runs on demand.
     *
     * @param renderer the renderer
     * @return true if on demand
     */
    public static boolean isRendererOnDemand( ReportContext<?> renderer )
    {
        return renderer.isOnDemand();
    }
}
