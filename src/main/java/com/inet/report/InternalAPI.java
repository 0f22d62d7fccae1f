package com.inet.report;

/**
 * Gives the renderers and data readers of other packages access to package private members of the report model. The
 * layout moves and resizes elements with it without the range checks and change events of the public setters, and
 * switches the bounds checker of a crosstab off while it changes the crosstab's elements.
 */
public final class InternalAPI {

    /**
     * No instances.
     */
    private InternalAPI() {
    }

    /**
     * Sets the left of a component without range check and change events.
     * @param component the component
     * @param x the new left in twips
     */
    private static void setXImpl( ReportComponent component, int x ) {
        component.x = x;
    }

    /**
     * Sets the top of a component without range check and change events.
     * @param component the component
     * @param y the new top in twips
     */
    private static void setYImpl( ReportComponent component, int y ) {
        component.y = y;
    }

    /**
     * Sets the left of the box.
     * @param box the box
     * @param x the new left in twips
     */
    public static void setX( Box box, int x ) {
        setXImpl( box, x );
    }

    /**
     * Sets the left of the line.
     * @param line the line
     * @param x the new left in twips
     */
    public static void setX( Line line, int x ) {
        setXImpl( line, x );
    }

    /**
     * Sets the left of the field element.
     * @param field the field element
     * @param x the new left in twips
     */
    public static void setX( FieldElement field, int x ) {
        setXImpl( field, x );
    }

    /**
     * Sets the left of the text.
     * @param text the text
     * @param x the new left in twips
     */
    public static void setX( Text text, int x ) {
        setXImpl( text, x );
    }

    /**
     * Sets the top of the box.
     * @param box the box
     * @param y the new top in twips
     */
    public static void setY( Box box, int y ) {
        setYImpl( box, y );
    }

    /**
     * Sets the top of the line.
     * @param line the line
     * @param y the new top in twips
     */
    public static void setY( Line line, int y ) {
        setYImpl( line, y );
    }

    /**
     * Sets the top of the field element.
     * @param field the field element
     * @param y the new top in twips
     */
    public static void setY( FieldElement field, int y ) {
        setYImpl( field, y );
    }

    /**
     * Sets the top of the text.
     * @param text the text
     * @param y the new top in twips
     */
    public static void setY( Text text, int y ) {
        setYImpl( text, y );
    }

    /**
     * Moves a component horizontally.
     * @param component the component
     * @param delta the distance in twips, negative to the left
     */
    public static void moveX( ReportComponent component, int delta ) {
        component.x += delta;
    }

    /**
     * Moves a component vertically.
     * @param component the component
     * @param delta the distance in twips, negative upwards
     */
    public static void moveY( ReportComponent component, int delta ) {
        component.y += delta;
    }

    /**
     * Changes the width of the field element.
     * @param field the field element
     * @param diff the change in twips
     */
    public static void resizeWidth( FieldElement field, int diff ) {
        field.width += diff;
    }

    /**
     * Changes the width of the text.
     * @param text the text
     * @param diff the change in twips
     */
    public static void resizeWidth( Text text, int diff ) {
        text.width += diff;
    }

    /**
     * Changes the height of the field element.
     * @param field the field element
     * @param diff the change in twips
     */
    public static void resizeHeight( FieldElement field, int diff ) {
        field.height += diff;
    }

    /**
     * Changes the height of the text.
     * @param text the text
     * @param diff the change in twips
     */
    public static void resizeHeight( Text text, int diff ) {
        text.height += diff;
    }

    /**
     * Returns the width that is stored for the section.
     * @param section the section
     * @return the width in twips
     */
    public static int getWidth( Section section ) {
        return section.width;
    }

    /**
     * Switches the bounds checker of the crosstab on or off. While it is off, moving or resizing the elements of the
     * crosstab doesn't move the other elements.
     * @param crossTab the crosstab
     * @param enabled true to switch it on
     */
    public static void enableBoundsChecker( CrossTab crossTab, boolean enabled ) {
        crossTab.getBoundsChecker().setEnabled( enabled );
    }

    /**
     * Switches the bounds checker of the crosstab on and lets it lay out the crosstab again in both directions.
     * @param crossTab the crosstab
     */
    public static void enableAndRecalcBoundsChecker( CrossTab crossTab ) {
        CrossTabBoundsChecker checker = crossTab.getBoundsChecker();
        checker.setEnabled( true );
        checker.horizontalBoundsChanged();
        checker.verticalBoundsChanged();
    }

    /**
     * Returns the prompt fields of the report that the renderer renders.
     * @param renderer the renderer
     * @return the prompt fields
     */
    public static PromptField[] getPrompts( RendererBase<?> renderer ) {
        return renderer.getPrompts();
    }

    /**
     * Returns the engine that holds the data source.
     * @param datasource the data source
     * @return the engine
     */
    public static Engine getEngine( Datasource datasource ) {
        return datasource.getEngine();
    }

    /**
     * Returns whether the sorting of the report was done by the database.
     * @param tables the tables of the report
     * @return true if the SQL statement sorts the rows
     */
    public static boolean isSortExecutedOnDB( DatabaseTables tables ) {
        return tables.isSortExecutedOnDB();
    }

    /**
     * Sets whether the sorting of the report is done by the database.
     * @param tables the tables of the report
     * @param sorted true if the rows come sorted
     */
    public static void setSortExecutedOnDB( DatabaseTables tables, boolean sorted ) {
        tables.setSortExecutedOnDB( sorted );
    }

    /**
     * Marks a summary field as generated by the engine, not by the report designer.
     * @param field the summary field
     * @param internal true for an internal field
     */
    public static void setInternalField( SummaryField field, boolean internal ) {
        field.setInternalField( internal );
    }
}
