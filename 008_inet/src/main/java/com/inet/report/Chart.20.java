package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;
import java.util.Vector;

public class Chart extends Element implements HyperlinkProperties {
    private static boolean initialized;
    private boolean visible = true;
    private boolean enable3D;
    private boolean adaptSizeToData;
    private int shapeIndex = 7;
    private int chartIndex = 0;
    FieldList seriesList;
    ObjectList groups;
    private int offsetX2;
    private int barWidth2;
    private Vector items = null;
    private ChartFormatProperties itemLabelFormatProperties;
    private ChartFormatProperties dataAxisFormatProperties;

    private int getPointSize() {
        return offsetX2;
    }

    private void setBarWidth(int barWidth) {
        this.barWidth2 = barWidth;
    }

    private int getBarWidth() {
        return barWidth2;
    }

    void setItems(Vector items) {
        this.items = items;
    }

    Vector getItems() {
        return items;
    }

    // Some chart type codes are folded into a single equivalent code before being stored.
    private void setChartType(int chartType) {
        // Code 80 is stored as 269 and also sets marker shape 4 and size 2, so reading the type
        // back never returns 80.
        if (chartType == 80) {
            chartType = 269;
            setMarkerShape(4);
            setMarkerSize(2);
        }
        if (chartType == 799) {
            chartType = 40;
        }
        // Each check runs once, and no folded result matches a later check, so the order of these
        // checks does not matter.
        if (chartType == 800 || chartType == 801) {
            chartType = 800;
        }
        if (chartType == 1066 || chartType == 1065 || chartType == 1064) {
            chartType = 1064;
        }
        if (chartType == 1330) {
            chartType = 160;
        }
        chartIndex = chartType;
    }

    private boolean isLargeShape() {
        // With isSmallShape this splits every index at 8: exactly one of the two is true, and 8
        // counts as large. The default of 7 is small.
        return getShapeIndex() >= 8;
    }

    private boolean isSmallShape() {
        return getShapeIndex() < 8;
    }

    private boolean isShape8() {
        return getShapeIndex() == 8;
    }

    private void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    private int getShapeIndex() {
        return shapeIndex;
    }

    @Override
    void applyDatasource(String tableName, String fieldName, Datasource datasource) throws ReportException {
        // groups is used without a null check and must be set before this call. The format
        // properties may be null and are skipped.
        for (int index = 0; index < groups.size(); index++) {
            ((Group)groups.getObjectAt(index)).applyDatasource(tableName, fieldName, datasource);
        }
        if (itemLabelFormatProperties != null) {
            itemLabelFormatProperties.applyDatasource(tableName, fieldName, datasource);
        }
        if (dataAxisFormatProperties != null) {
            dataAxisFormatProperties.applyDatasource(tableName, fieldName, datasource);
        }
        super.applyDatasource(tableName, fieldName, datasource);
    }
}
