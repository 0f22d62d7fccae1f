package com.inet.report;

import com.inet.report.list.ObjectList;

/**
 * The basic chart element.
 */
public class Chart extends Element {

    private int dataPointLevel = 7;

    ObjectList groups;

    private int lastPageYPosition;

    private ChartFormatProperties itemLabelFormatProperties;

    private ChartFormatProperties dataAxisFormatProperties;

    int offsetY2;

    private boolean isActive() {
        // Only level 8 counts as active, so the default of 7 starts inactive.
        if (dataPointLevel == 8) {
            return true;
        }
        return false;
    }

    /**
     * Passes the datasource change to each group, then to whichever format properties are set, and
     * to the base element last.
     */
    void applyDatasource(String tableName, String fieldName, Datasource dataSource) throws ReportException {
        // groups must not be null here; an empty list skips straight to the format properties.
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group)groups.get(i);
            group.updateFieldReferences(tableName, fieldName, dataSource);
        }
        if (itemLabelFormatProperties != null) {
            itemLabelFormatProperties.updateDatasourceReferences(tableName, fieldName, dataSource);
        }
        if (dataAxisFormatProperties != null) {
            dataAxisFormatProperties.updateDatasourceReferences(tableName, fieldName, dataSource);
        }
        super.applyDatasource(tableName, fieldName, dataSource);
    }

}
