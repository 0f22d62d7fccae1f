/*
 * Static helpers for the chart dataset classes, which fall into four families: standard, Gantt,
 * stock and XY. readDataset takes the XML "type" attribute, builds the matching empty dataset with
 * getDataset, then hands the child nodes to that dataset's own readProperties. Datasets in turn
 * call the package-level readProperties here to pass each "Sums" element to ChartXMLUtils. The
 * getters for groups, sums and sum type branch on instanceof, first by family and then by concrete
 * class, so a new dataset class must be added to each chain.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartXMLUtils;
import com.inet.report.Group;
import com.inet.report.SummaryField;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The utility class for work with chart datasets.
 *
 *
 */
public class DatasetUtilities {

    /**
     * A missing or empty "type" attribute is returned as "" by DOM getAttribute, so no dataset is
     * built and null is returned.
     */
    public static BaseDataset readDataset(Element element, Chart2 chart) {
        BaseDataset dataset = null;
        String type = element.getAttribute("type");
        if (type.length() > 0) {
            // The dataset is created first and filled from the child nodes afterwards, so the type
            // must be known before any field is read.
            dataset = getDataset(type, chart);
            NodeList children = element.getChildNodes();
            ((AbstractDataset)dataset).readProperties(children);
        }
        return dataset;
    }

    public static void saveProperties(BaseDataset dataset, PrintWriter pw, int indent) {
        ((AbstractDataset)dataset).saveProperties(pw, indent);
    }

    /**
     * The names are compared exactly and are case-sensitive, and each matches the string its class
     * returns from getName, as "ForAllRecordsDataset" does. An unrecognised name gives null.
     */
    public static BaseDataset getDataset(String datasetType, Chart2 chart) {
        if (datasetType.equals("ForAllRecordsDataset")) {
            return new ForAllRecordsDataset(chart);
        } else if (datasetType.equals("ForEachRecordDataset")) {
            return new ForEachRecordDataset(chart);
        } else if (datasetType.equals("OneGroupDataset")) {
            return new OneGroupDataset(chart);
        } else if (datasetType.equals("TwoGroupsDataset")) {
            return new TwoGroupsDataset(chart);
        } else if (datasetType.equals("GanttForEachRecordDataset")) {
            return new GanttForEachRecordDataset(chart);
        } else if (datasetType.equals("GanttOneGroupDataset")) {
            return new GanttOneGroupDataset(chart);
        } else if (datasetType.equals("GanttTwoGroupsDataset")) {
            return new GanttTwoGroupsDataset(chart);
        } else if (datasetType.equals("StockForAllRecordsDataset")) {
            return new StockForAllRecordsDataset(chart);
        } else if (datasetType.equals("StockForEachRecordDataset")) {
            return new StockForEachRecordDataset(chart);
        } else if (datasetType.equals("StockOneGroupDataset")) {
            return new StockOneGroupDataset(chart);
        } else if (datasetType.equals("XYForAllRecordsDataset")) {
            return new XYForAllRecordsDataset(chart);
        } else if (datasetType.equals("XYForEachRecordDataset")) {
            return new XYForEachRecordDataset(chart);
        } else if (datasetType.equals("XYOneGroupDataset")) {
            return new XYOneGroupDataset(chart);
        }
        return null;
    }

    /**
     * Groups are returned category first, then series. For example, a TwoGroupsDataset gives
     * {category, series} and a OneGroupDataset gives {category}, while the record-based classes of
     * every family give an empty array.
     */
    public static Group[] getGroupsFromDataset(BaseDataset dataset) {
        Group[] groups = null;
        if (dataset instanceof StandardDataset) {
            if (dataset instanceof TwoGroupsDataset) {
                TwoGroupsDataset ds = (TwoGroupsDataset)dataset;
                groups = new Group[2];
                groups[0] = ds.getCategoryGroup();
                groups[1] = ds.getSeriesGroup();
            } else if (dataset instanceof OneGroupDataset) {
                groups = new Group[] {
                    ((OneGroupDataset)dataset).getCategoryGroup()
                };
            } else {
                groups = new Group[0];
            }
        } else if (dataset instanceof GanttDataset) {
            if (dataset instanceof GanttTwoGroupsDataset) {
                GanttTwoGroupsDataset ds = (GanttTwoGroupsDataset)dataset;
                groups = new Group[2];
                groups[0] = ds.getCategoryGroup();
                groups[1] = ds.getSeriesGroup();
            } else if (dataset instanceof GanttOneGroupDataset) {
                groups = new Group[] {
                    ((GanttOneGroupDataset)dataset).getCategoryGroup()
                };
            } else {
                groups = new Group[0];
            }
        } else if (dataset instanceof StockDataset) {
            if (dataset instanceof StockOneGroupDataset) {
                groups = new Group[] {
                    ((StockOneGroupDataset)dataset).getCategoryGroup()
                };
            } else {
                groups = new Group[0];
            }
        } else if (dataset instanceof XYDataset) {
            if (dataset instanceof XYOneGroupDataset) {
                groups = new Group[] {
                    ((XYOneGroupDataset)dataset).getCategoryGroup()
                };
            } else {
                groups = new Group[0];
            }
        }

        // Groups stay null only when the dataset belongs to none of the four families, which
        // includes a null argument, since instanceof is false for null.
        if (groups == null) {
            throw new IllegalStateException("Get groups from dataset: unknown dataset.");
        }

        return groups;
    }

    /**
     * Within the standard family only ForAllRecordsDataset and TwoGroupsDataset set the array. Any
     * other standard dataset, like any dataset outside the four families, reaches the exception
     * below.
     */
    public static SummaryField[] getSumsFromDataset(BaseDataset dataset) {
        SummaryField[] sums = null;
        if (dataset instanceof StandardDataset) {
            if (dataset instanceof ForAllRecordsDataset) {
                ForAllRecordsDataset ds = (ForAllRecordsDataset)dataset;
                sums = new SummaryField[ds.getDataFieldsCount()];
                // The fields are copied in list order, so the array index matches
                // getDataField(index).
                for (int a = 0; a < sums.length; a++) {
                    sums[a] = ds.getDataField(a);
                }
            } else if (dataset instanceof TwoGroupsDataset) {
                sums = new SummaryField[] {
                    ((TwoGroupsDataset)dataset).getDataField()
                };
            }
        } else if (dataset instanceof GanttDataset) {
            GanttDataset ds = (GanttDataset)dataset;
            // The progress field is optional. The array is sized 2 or 3 so that it has no trailing
            // null, and start and end always come first.
            if (ds.getProgressField() == null) {
                sums = new SummaryField[2];
            } else {
                sums = new SummaryField[3];
            }
            sums[0] = ds.getStartField();
            sums[1] = ds.getEndField();
            if (ds.getProgressField() != null) {
                sums[2] = ds.getProgressField();
            }
        } else if (dataset instanceof StockDataset) {
            StockDataset ds = (StockDataset)dataset;
            // Open and close are added only as a pair. For example, when open is set but close is
            // null, the result is just {low, high}.
            if ((ds.getOpenField() == null) || (ds.getCloseField() == null)) {
                sums = new SummaryField[2];
                sums[0] = ds.getLowField();
                sums[1] = ds.getHighField();
            } else {
                sums = new SummaryField[4];
                sums[0] = ds.getLowField();
                sums[1] = ds.getHighField();
                sums[2] = ds.getOpenField();
                sums[3] = ds.getCloseField();
            }
        } else if (dataset instanceof XYDataset) {
            XYDataset ds = (XYDataset)dataset;
            // The size field is optional. The result is {x, y}, or {x, y, size} when a size field
            // is set.
            if (ds.getSizeField() == null) {
                sums = new SummaryField[2];
                sums[0] = ds.getXField();
                sums[1] = ds.getYField();
            } else {
                sums = new SummaryField[3];
                sums[0] = ds.getXField();
                sums[1] = ds.getYField();
                sums[2] = ds.getSizeField();
            }
        }

        if (sums == null) {
            throw new IllegalStateException("Get sums from dataset: unknown dataset.");
        }

        return sums;
    }

    /**
     * Group-based datasets give 2, per-record datasets give 1, and everything else gives 0. For
     * example, ForAllRecordsDataset, StockForAllRecordsDataset, XYForAllRecordsDataset and null
     * all give 0, while every Gantt dataset that is not group-based gives 1.
     */
    public static int getSumType(BaseDataset dataset) {
        int type = 0;
        if (dataset instanceof StandardDataset) {
            if ((dataset instanceof OneGroupDataset) || (dataset instanceof TwoGroupsDataset)) {
                type = 2;
            } else if (dataset instanceof ForEachRecordDataset) {
                type = 1;
            }
        } else if (dataset instanceof GanttDataset) {
            if ((dataset instanceof GanttTwoGroupsDataset) || (dataset instanceof GanttOneGroupDataset)) {
                type = 2;
            } else {
                type = 1;
            }
        } else if (dataset instanceof StockDataset) {
            if (dataset instanceof StockOneGroupDataset) {
                type = 2;
            } else if (dataset instanceof StockForEachRecordDataset) {
                type = 1;
            }
        } else if (dataset instanceof XYDataset) {
            if (dataset instanceof XYOneGroupDataset) {
                type = 2;
            } else if (dataset instanceof XYForEachRecordDataset) {
                type = 1;
            }
        }

        return type;
    }

    /**
     * Text nodes and elements other than "Sums" are skipped. Each "Sums" element is passed whole
     * to ChartXMLUtils.readField together with the target dataset and chart.
     */
    static void readProperties(NodeList nl, BaseDataset dataset, Chart2 chart) {
        for (int c = 0; c < nl.getLength(); c++) {
            Node node = nl.item(c);
            if (!(node instanceof Element)) {
                continue;
            }
            Element tempElem = (Element)node;
            if (tempElem.getNodeName().equals("Sums")) {
                ChartXMLUtils.readField(tempElem, dataset, chart);
            }
        }
    }

}
