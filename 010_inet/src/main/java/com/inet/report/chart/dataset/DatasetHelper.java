/*
 * Turns a dataset type name from XML into a concrete chart dataset and reports, for any dataset,
 * the groups, summary fields and group count it uses. loadDataset reads the "type" attribute and
 * calls createDataset to build the instance. The dataset then reads the element's child nodes
 * itself through the AbstractDataset cast, and saveDataset writes them back through the same cast.
 * getGroups and getSummaryFields branch first on the family (standard, Gantt, stock, XY) and then
 * on the concrete subtype, throwing IllegalStateException when no branch fills a result. loadSums
 * passes each "Sums" child element to ChartElementHelper.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.Group;
import com.inet.report.SummaryField;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper functions for datasets.
 */
public class DatasetHelper {

    /**
     * Returns null without reading anything when the "type" attribute is empty or absent, since
     * DOM getAttribute gives an empty string in both cases.
     */
    public static BaseDataset loadDataset(Element element, Chart2 chart2) {
        BaseDataset ds = null;
        String nodeName = element.getAttribute("type");
        if (nodeName.length() > 0) {
            ds = createDataset(nodeName, chart2);
            // The properties are the children of the same element that carries the type, so the
            // new dataset parses them itself.
            NodeList childNodes = element.getChildNodes();
            ((AbstractDataset) ds).readProperties(childNodes);
        }
        return ds;
    }

    /**
     * The dataset must be an AbstractDataset subclass, or the cast throws ClassCastException.
     */
    public static void saveDataset(BaseDataset ds, PrintWriter writer, int indent) {
        ((AbstractDataset) ds).saveProperties(writer, indent);
    }

    /**
     * Compares the name exactly and case-sensitively against thirteen class names, and returns
     * null for any other name. The chart is passed on to each constructor.
     */
    public static BaseDataset createDataset(String typeName, Chart2 chart2) {
        if (typeName.equals("ForAllRecordsDataset")) {
            return new ForAllRecordsDataset(chart2);
        }
        if (typeName.equals("ForEachRecordDataset")) {
            return new ForEachRecordDataset(chart2);
        }
        if (typeName.equals("OneGroupDataset")) {
            return new OneGroupDataset(chart2);
        }
        if (typeName.equals("TwoGroupsDataset")) {
            return new TwoGroupsDataset(chart2);
        }
        if (typeName.equals("GanttForEachRecordDataset")) {
            return new GanttForEachRecordDataset(chart2);
        }
        if (typeName.equals("GanttOneGroupDataset")) {
            return new GanttOneGroupDataset(chart2);
        }
        if (typeName.equals("GanttTwoGroupsDataset")) {
            return new GanttTwoGroupsDataset(chart2);
        }
        if (typeName.equals("StockForAllRecordsDataset")) {
            return new StockForAllRecordsDataset(chart2);
        }
        if (typeName.equals("StockForEachRecordDataset")) {
            return new StockForEachRecordDataset(chart2);
        }
        if (typeName.equals("StockOneGroupDataset")) {
            return new StockOneGroupDataset(chart2);
        }
        if (typeName.equals("XYForAllRecordsDataset")) {
            return new XYForAllRecordsDataset(chart2);
        }
        if (typeName.equals("XYForEachRecordDataset")) {
            return new XYForEachRecordDataset(chart2);
        }
        if (typeName.equals("XYOneGroupDataset")) {
            return new XYOneGroupDataset(chart2);
        }
        return null;

    }

    /**
     * For the specified dataset, return a corresponding array containing the
     * groups used by the dataset.
     * 
     * @param dataset
     * @return A group array.
     */
    public static Group[] getGroups(BaseDataset dataset) {
        // Stays null only when the dataset matches none of the four family checks, for example a
        // null dataset, and that case reaches the exception below.
        Group[] result = null;
        if (dataset instanceof StandardDataset) {
            if (dataset instanceof TwoGroupsDataset) {
                TwoGroupsDataset ds = (TwoGroupsDataset) dataset;
                // Two-group datasets put the category group at index 0 and the series group at
                // index 1.
                result = new Group[2];
                result[0] = ds.getCategoryGroup();
                result[1] = ds.getSeriesGroup();
            } else if (dataset instanceof OneGroupDataset) {
                result = new Group[1];
                result[0] = ((OneGroupDataset) dataset).getCategoryGroup();
            } else {
                // Datasets without a grouping get an empty array rather than null, so callers can
                // loop over it without a check.
                result = new Group[0];
            }
        } else if (dataset instanceof GanttDataset) {
            if (dataset instanceof GanttTwoGroupsDataset) {
                GanttTwoGroupsDataset ds = (GanttTwoGroupsDataset) dataset;
                result = new Group[2];
                result[0] = ds.getCategoryGroup();
                result[1] = ds.getSeriesGroup();
            } else if (dataset instanceof GanttOneGroupDataset) {
                result = new Group[1];
                result[0] = ((GanttOneGroupDataset) dataset).getCategoryGroup();
            } else {
                result = new Group[0];
            }
        } else if (dataset instanceof StockDataset) {
            if (dataset instanceof StockOneGroupDataset) {
                result = new Group[1];
                result[0] = ((StockOneGroupDataset) dataset).getCategoryGroup();
            } else {
                result = new Group[0];
            }
        } else if (dataset instanceof XYDataset) {
            if (dataset instanceof XYOneGroupDataset) {
                result = new Group[1];
                result[0] = ((XYOneGroupDataset) dataset).getCategoryGroup();
            } else {
                result = new Group[0];
            }
        }
        
        // A null result here means the dataset belongs to none of the known families.
        if (result == null) {
            throw new IllegalStateException("Get groups from dataset: unknown dataset.");
        }
        return result;
    }

    /**
     * For the specified dataset, return a corresponding array containing the
     * summary fields used by the dataset.
     * 
     * @param dataset
     * @return A summary field array.
     */
    public static SummaryField[] getSummaryFields(BaseDataset dataset) {
        // Inside the standard family only ForAllRecordsDataset and TwoGroupsDataset set a result,
        // so any other standard subtype reaches the exception at the end.
        SummaryField[] result = null;
        if (dataset instanceof StandardDataset) {
            if (dataset instanceof ForAllRecordsDataset) {
                ForAllRecordsDataset ds = (ForAllRecordsDataset) dataset;
                // Copies the data fields in index order, and a count of zero yields an empty
                // array.
                result = new SummaryField[ds.getDataFieldsCount()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = ds.getDataField(i);
                }
            } else if (dataset instanceof TwoGroupsDataset) {
                result = new SummaryField[] { ((TwoGroupsDataset) dataset).getDataField() };
            }
        } else if (dataset instanceof GanttDataset) {
            GanttDataset ds = (GanttDataset) dataset;
            // The array grows to three slots only when a progress field exists. For example, start
            // and end alone give [start, end], while adding progress gives [start, end, progress].
            if (ds.getProgressField() == null) {
                result = new SummaryField[2];
            } else {
                result = new SummaryField[3];
            }
            result[0] = ds.getStartField();
            result[1] = ds.getEndField();
            if (ds.getProgressField() != null) {
                result[2] = ds.getProgressField();
            }
        } else if (dataset instanceof StockDataset) {
            StockDataset ds = (StockDataset) dataset;
            // Open and close are added only as a pair. If either is null, just low and high are
            // returned, so an open field without a close gives [low, high].
            if (ds.getOpenField() == null || ds.getCloseField() == null) {
                result = new SummaryField[2];
                result[0] = ds.getLowField();
                result[1] = ds.getHighField();
            } else {
                result = new SummaryField[4];
                result[0] = ds.getLowField();
                result[1] = ds.getHighField();
                result[2] = ds.getOpenField();
                result[3] = ds.getCloseField();
            }
        } else if (dataset instanceof XYDataset) {
            XYDataset ds = (XYDataset) dataset;
            // A size field adds a third entry after x and y, for example [x, y, size].
            if (ds.getSizeField() == null) {
                result = new SummaryField[2];
                result[0] = ds.getXField();
                result[1] = ds.getYField();
            } else {
                result = new SummaryField[3];
                result[0] = ds.getXField();
                result[1] = ds.getYField();
                result[2] = ds.getSizeField();
            }
        }

        if (result == null) {
            throw new IllegalStateException("Get sums from dataset: unknown dataset.");
        }

        return result;
    }

    /**
     * Utility method for the dataset class.
     * 
     * @param dataset
     *            to use
     * @return 2 for datasets with one or two groups, 1 for "for each record"
     *         datasets and 0 otherwise.
     */
    public static int getGroupCount(BaseDataset dataset) {
        // Group-based datasets count 2 and for-each-record datasets count 1. For example, a
        // TwoGroupsDataset gives 2, a ForEachRecordDataset gives 1 and a ForAllRecordsDataset
        // falls through to 0.
        if (dataset instanceof StandardDataset) {
            if (dataset instanceof OneGroupDataset || dataset instanceof TwoGroupsDataset) {
                return 2;
            }
            if (dataset instanceof ForEachRecordDataset) {
                return 1;
            }
        } else if (dataset instanceof GanttDataset) {
            if (dataset instanceof GanttTwoGroupsDataset || dataset instanceof GanttOneGroupDataset) {
                return 2;
            }
            // Every Gantt dataset without a grouping returns 1 here, so Gantt datasets never reach
            // the final 0.
            return 1;
        } else if (dataset instanceof StockDataset) {
            if (dataset instanceof StockOneGroupDataset) {
                return 2;
            } else if (dataset instanceof StockForEachRecordDataset) {
                return 1;
            }
        } else if (dataset instanceof XYDataset) {
            if (dataset instanceof XYOneGroupDataset) {
                return 2;
            } else if (dataset instanceof XYForEachRecordDataset) {
                return 1;
            }
        }

        // Reached for for-all-records datasets, unrecognized types and null.
        return 0;
    }

    /**
     * Skips text and other non-element nodes and passes only elements named "Sums". Each one is
     * read into the same dataset, so several Sums elements all add to it.
     */
    static void loadSums(NodeList sums, BaseDataset dataset, Chart2 chart2) {
        for (int i = 0; i < sums.getLength(); ++i) {
            if (sums.item(i) instanceof Element) {
                Element element = (Element) sums.item(i);
                String nodeName = element.getNodeName();
                if (nodeName.equals("Sums")) {
                    ChartElementHelper.readSums(element, dataset, chart2);
                }
            }
        }
    }
}
