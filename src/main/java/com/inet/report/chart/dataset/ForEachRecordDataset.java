package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.Field;
import com.inet.report.chart.XMLUtilities;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class with summary fields for the data and an optional label field, presenting each record with its values.
 * 
 */
public class ForEachRecordDataset extends ForAllRecordsDataset implements StandardDataset, PieDataset {

    /**
     * Declared here but not read anywhere in this class.
     */
    private final static int SHOW_LABELS_BY_COUNT_OF_SUMS = 1;
    
    //name of the labels
    private Field labelField;

    private final LabelProvider provider = new ForEachRecordLabelProvider();
    
    /**
     * Default constructor
     * 
     * @param chart
     *            the chart whom the dataset belongs to
     */
    public ForEachRecordDataset( Chart2 chart ) {
        super( chart );
    }
    
    /**
     * Returns the field used to get the label for a bar or a pie part depending on the chart type
     * 
     * @return the field used to get the label. Returns null if there is no label field set.
     */
    public Field getLabelField() {
        return labelField;
    }
    
    /**
     * Sets the field used to get the label for a bar or a pie part depending on the chart type
     * 
     * @param field the field used to get the label. With <code>null</code> it means that no
     * special field is used.
     */
    public void setLabelField(Field field) {
        labelField = field;
        // The chart recomputes its references so the new or removed label field is counted.
        updateReferences();
    }
    
    /**
     * Returns the referenced objects, including the label field if one is set.
     * 
     * @return the referenced objects
     */
    public List getReferencedObject() {
        // The label field is appended after the inherited references and only when it is set.
        List result = super.getReferencedObject();
        if (getLabelField() != null) {
            result.add(getLabelField());
        }
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void saveProperties(PrintWriter writer, int level) {
        String indent = BaseUtils.getIndent(level++);
        
        StringBuilder properties = new StringBuilder();
        XMLUtilities.writeAttribute(properties, "type", this.getName());
        // The opening tag carries the dataset name as its type attribute; the sections that follow
        // must stay between the opening and closing tags.
        XMLUtilities.writeExpandedToken(writer, indent, "Dataset", properties, false);

        //write summaries
        saveSummaryFields(writer, level);
        
        //write groups
        saveGroups(writer, level);
        
        //write others
        saveOthers(writer, level);
        
        XMLUtilities.writeExpandedToken(writer, indent, "Dataset", null, true);
    }
    
    //save others
    private void saveOthers(PrintWriter writer, int level) {
        String indent = BaseUtils.getIndent(level++);
        //write label field
        if (getLabelField() != null) {
            XMLUtilities.writeExpandedToken(writer, indent, "LabelField", null, false);
            ChartXMLUtils.saveReferenceOfField(writer, level, getLabelField());
            XMLUtilities.writeExpandedToken(writer, indent, "LabelField", null, true);
        }
    }
    
    /**
     * See {@link AbstractDataset#readProperties(NodeList)}.
     */
    void readProperties(NodeList childNodes) {
        // Inherited properties are read first; only the first LabelField element is handled, and
        // later ones are ignored.
        super.readProperties(childNodes);
        for (int i=0; i<childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) {
                continue;
            }
            Element el = (Element)childNodes.item(i);

            String name = el.getNodeName();

            if (name.equals("LabelField")) {
                ChartXMLUtils.readOthers(el, this, getChart());
                return;
            }
        }
    }

    /**
     * Written as the type attribute when saving, so it must stay stable for saved charts to load.
     */
    protected String getName() {
        return "ForEachRecordDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }
    
    private class ForEachRecordLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type ) {
            // With zero or several data fields no single data name fits a title, so every label
            // type falls back to the empty string.
            if (getDataFieldsCount() != 1) {
                // in this case CategoryName, SeriesName and DataName are unused
                return "";
            }
            
            // Category stays null because every record is its own category and no group field
            // supplies a name.
            String categoryName = null;
            String dataName = null;
            if (getDataFieldsCount() > 0) {
                dataName = getDataField(0).getName();
            }
            return getLabel(type, categoryName, null, dataName, null);
        }
        
        /**
         * {@inheritDoc}
         */
        public String getLabel( int type, String categoryName, String seriesName, String dataName, String labelField) {
            // Label type 0 joins the data name, the localized separator and the localized
            // "Records" text, for example "Sales - Records"; types 2 and 4 give the category and
            // data text alone, and any other type gives the empty string.
            String recordSbStr = ChartUtils.getMsg("Records", getChart().getLocalizationResources());
            dataName = ChartUtils.getNonNullString(dataName);
            String result = ""; //$NON-NLS-1$
            switch (type) {
                case 0:
                    // With no data name the type 0 title stays empty instead of starting with a
                    // bare separator.
                    if (dataName.length() > 0) {
                        result = dataName + " " + ChartUtils.getMsg("Title_Separator", getChart().getLocalizationResources()) //$NON-NLS-1$
                        + " " + recordSbStr; //$NON-NLS-1$
                    }
                    break;
                case 2:
                    result = recordSbStr;
                    break;
                case 4:
                    result = dataName;
                    break;
                default:
                    break;
            }
            return result;
        }
    }
    
}
