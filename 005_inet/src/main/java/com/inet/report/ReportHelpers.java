package com.inet.report;

import com.inet.report.prompt.Prompt;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper methods to access some package protected fields or methods.
 */
public class ReportHelpers {

    /**
     * @param crossTab the cross tab
     * @param b true to enable
     */
    public static void setCrossTabEnabled(CrossTab crossTab, boolean b) {
        CrossTabSettings csSettings = crossTab.getSettings();
        csSettings.setEnabled(b);
    }

    /**
     * Clear the internal structure of the an crosstabs (e.g. column, fields).
     * @param crossTab the cross tab
     */
    public static void resetCrossTab(CrossTab crossTab) {
        // Resetting also enables the cross tab.
        CrossTabSettings csSettings = crossTab.getSettings();
        csSettings.setEnabled(true);
        csSettings.clearColumns();
        csSettings.clearFields();
    }

    /**
     * Get the width of an component.
     * @param component the component
     */
    public static int getWidth(ReportComponent component) {
        return component.width;
    }

    /**
     * Shift the control in x direction.
     *
     * @param component the component
     * @param d         the distance
     */
    public static void shiftX(ReportComponent component, int d) {
        // Line elements have a second end point that must move too, or the line would stretch.
        component.x += d;
        if (component instanceof AbstractLineElement) {
            ((AbstractLineElement) component).setX2(((AbstractLineElement) component).getX2() + d);
        }
    }

    /**
     * Shift the control in y direction.
     *
     * @param component the component
     * @param d         the distance
     */
    public static void shiftY(ReportComponent component, int d) {
        component.y += d;
        if (component instanceof AbstractLineElement) {
            ((AbstractLineElement) component).setY2(((AbstractLineElement) component).getY2() + d);
        }
    }

    /**
     * Set the x co-ordinate of the component;
     *
     * @param component the component
     * @param x the x co-ordinate
     */
    public static void setX(ReportComponent component, int x) {
        component.x = x;
    }

    /**
     * Set the y co-ordinate of the component;
     *
     * @param component the component
     * @param y the y co-ordinate
     */
    public static void setY(ReportComponent component, int y) {
        component.y = y;
    }

    /**
     * Grow the width of a component.
     *
     * @param component the component
     * @param d         the growth
     */
    public static void growWidth(ReportComponent component, int d) {
        // No bounds check; a negative growth can make the size negative.
        component.width += d;
    }

    /**
     * Grow the height of a component.
     *
     * @param component the component
     * @param d         the growth
     */
    public static void growHeight(ReportComponent component, int d) {
        component.height += d;
    }

    /**
     * Set the visibility of an summary field.
     *
     * @param summaryField the summary field
     * @param visible the visibility
     */
    public static void setSummaryVisible(SummaryField summaryField, boolean visible) {
        summaryField.setDisplayed(visible);
    }

    /**
     * Get the datasource engine of the specified datasource.
     *
     * @param datasource the datasource
     * @return the engine
     */
    @Nonnull
    public static Engine getEngine(@Nonnull Datasource datasource) {
        return datasource.getEngine();
    }

    /**
     * Get the table source report context.
     *
     * @param tableSource the table source
     * @return the report context
     */
    public static ReportContext2<?> getReportContext(TableSource tableSource) {
        return tableSource.engine.controller;
    }

    /**
     * Get the callers prompt fields
     *
     * @param controller The controller
     * @return PromptField[]
     */
    public static PromptField[] getPromptFields(ReportContext2<?> controller) {
        return controller.getPromptFieldArray();
    }


    /**
     * Find out if the current document has parameters.
     *
     * @param defaults the report defaults
     * @return true if document has parameter, otherwise false
     */
    public static boolean hasParameters(com.inet.report.ReportDefaults defaults) {
        // Null and empty parameter arrays both count as having no parameters.
        return defaults.parameters != null && defaults.parameters.length > 0;
    }

    /**
     * Get the joins of a database.
     *
     * @param databaseTables the database tables
     * @return list of Join
     */
    public static List<Join> getJoins(DatabaseTables databaseTables) {
        return databaseTables.getJoinList();
    }

    /**
     * Check if the resultset is already loaded.
     * @param resultSet the table source
     * @return true if already loaded
     * @throws ReportException is the table could not be loaded
     */
    public static boolean isLoaded(TableSource resultSet) throws ReportException {
        return resultSet.isResultLoaded();
    }

    /**
     * Reads the fields from the {@link ResultSet}.
     *
     * @param tableSource the table source
     * @param resultSet the result set
     * @return List of Fields
     * @throws ReportException
     * @throws SQLException
     */
    public static List<Field> readFields(TableSource tableSource, ResultSet resultSet) throws ReportException, SQLException {
        // Reads the result set only to get its field list.
        return tableSource.readResultSet(null, resultSet).getFields();
    }

    /**
     * Clears the cached field num in the field.
     *
     * @param field the field
     */
    public static void clearFieldIndex(Field field) {
        // -1 clears the cached index so it is looked up again.
        field.setFieldIndex(-1);
    }

    /**
     * The report is an on demand report.
     *
     * @param controller the report context
     * @return true if the report is on demand
     */
    public static boolean isOnDemandReport(ReportContext2<?> controller) {
        return controller.isOnDemand();
    }

    /**
     * Creates the array with supported serializable prompt fields.
     *
     * @param generator the report generator
     */
    @Nonnull
    public static Prompt[] createSerializablePrompts(ReportGenerator generator) {
        // A generator that is not an Engine is assumed to be an EngineBundle; anything else fails
        // the cast.
        if (generator instanceof Engine) {
            return Engine.buildPrompts(((Engine)generator).controller);
        }
        return ((EngineBundle)generator).getSerializablePrompts();
    }
}
