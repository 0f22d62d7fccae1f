/*
 * Extends ForAllRecordsDataset with an optional label field and keeps its sum state of 0. The
 * label field joins the inherited referenced objects. On save it is written as a LabelField
 * element after the data fields and groups. On load it is read back after the parent has read the
 * data fields. Changing it triggers the owning chart's reference update, and a record label
 * provider replaces the parent's grand-totals provider.
 */
package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatasetFieldIo;
import com.inet.report.Field;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A ForEachRecordDataset object uses summary fields and a label field
 * provided by a {@link com.inet.report.Chart2 Chart} to populate a chart
 * dataset.
 */
public class ForEachRecordDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {
  
    /**
     * Same value as the parent's state; getSumState is overridden to return it, so fields created
     * through the inherited addDataField are initialised with it.
     */
    private static final int SUM_STATE = 0;
    
    /**
     * The record label provider builds labels only when the dataset holds exactly this many data
     * fields.
     */
    private static final int SHOW_LABELS_BY_COUNT_OF_SUMS = 1;
    
    private Field labelField;
    
    /**
     * Separate from the parent's private provider field; the getLabelProvider override returns
     * this one instead.
     */
    private final LabelProvider labelProvider = new RecordLabelProvider();

    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code ForEachRecordDataset} instance 
     *            will belong
     */
    public ForEachRecordDataset(Chart2 chart) {
        super(chart);
    }
    
    
    /**
     * Returns the field providing labels to be displayed on the chart or
     * {@code null} if no label field is set.
     * 
     * @return The {@code Field} set to provide labels
     */
    public Field getLabelField() {
        return this.labelField;
    }
    
    /**
     * Defines a label field for the {@code ForEachRecordDataset} instance.
     * 
     * @param field
     *            the field to be used as chart labels
     */
    public void setLabelField(Field field) {
        // A null argument clears the label field, which then also drops out of
        // getReferencedObject.
        this.labelField = field;
        // Runs the owning chart's reference update, because getReferencedObject includes the label
        // field whenever one is set.
        updateReferences();
    }
    
    @Override
    protected int getSumState() {
        return SUM_STATE;
    }


    @Override
    public List getReferencedObject() {
        // Starts from the inherited references and appends the label field last, only when one is
        // set.
        List fields = super.getReferencedObject();
        if (getLabelField() != null) {
          fields.add(getLabelField());
        }
        return fields;
    }
    
    
    @Override
    protected void saveProperties(PrintWriter pw, int indentNum2) {
        
        // The opening and closing Dataset tags use the incoming indent; nested sections are
        // written one level deeper.
        int indentNum = indentNum2;
        String indent = BaseUtils.getSpaces(indentNum);
        
        indentNum++;
        StringBuffer buf = new StringBuffer();
        // The type attribute comes from getName(), so the element carries "ForEachRecordDataset".
        ChartPropertyIo.appendAttribute(buf, "type", getName());
        ChartPropertyIo.writeTag(pw, indent, "Dataset", buf, false);
        // Nested sections are written in the order data fields, groups, then the optional label
        // field.
        saveDataFields(pw, indentNum);
        saveGroups(pw, indentNum);
        saveLabelField(pw, indentNum);
        
        ChartPropertyIo.writeTag(pw, indent, "Dataset", null, true);
    }
    
    private void saveLabelField(PrintWriter pw, int indentNum2) {
        int indentNum = indentNum2;
        
        String indent = BaseUtils.getSpaces(indentNum);
        
        indentNum++;
        // With no label field nothing is written, not even empty LabelField tags.
        if (getLabelField() != null) {
          ChartPropertyIo.writeTag(pw, indent, "LabelField", null, false);
            DatasetFieldIo.writeField(pw, indentNum, getLabelField());
          ChartPropertyIo.writeTag(pw, indent, "LabelField", null, true);
        }
    }
    
    @Override
    void loadFromXml(NodeList children) {
        // The parent reads the data fields first; the label field is then looked for in the same
        // child list.
        super.loadFromXml(children);
        
        for (int i = 0; i < children.getLength(); i++) {
            if ((children.item(i) instanceof Element)) {
                Element child = (Element) children.item(i);
                // Only the first LabelField element is read, because the break ends the scan.
                if (child.getNodeName().equals("LabelField")) {
                    DatasetFieldIo.readLabelField(child, this, getChart());
                    break;
                }
            }
        }
    }


    @Override
    protected String getName() {
        return "ForEachRecordDataset";
    }

    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }
    
    private class RecordLabelProvider implements LabelProvider {
        
        public String getLabel(int labelType) {
            String retVal = "";
            // Labels are derived only when exactly one data field exists; with zero or several
            // fields every label type yields an empty string.
            if (getDataFieldsCount() == SHOW_LABELS_BY_COUNT_OF_SUMS) {
                String generatedSeries = null;
                if (getDataFieldsCount() > 0) {
                    // The single field's name serves as the data axis name; no category name or
                    // formula is passed.
                    generatedSeries = getDataField(0).getName();
                }
                retVal = getLabel(labelType, null, null, generatedSeries, null);
            }
            return retVal;
        }
        
        public String getLabel(int labelType, String categoryAxisName, String dataAxisFormula, String dataAxisName, String graphicRotatedName) {
            String retVal = "";
            String sep = ChartUtils.getMsg("Title_Separator", getChart().getLocalizationResources());
            String records = ChartUtils.getMsg("Records", getChart().getLocalizationResources());
            String dataAxisName2 = ChartUtils.normalizeName(dataAxisName);   
            switch (labelType) {
            case 0:
                // Type 0 is the title. For example, a normalized name Amount gives "Amount", then
                // the localized separator, then the localized records text, joined by spaces. An
                // empty name gives an empty title.
                if (dataAxisName2.length() > 0) {
                    retVal = dataAxisName2 + " " + sep + " " + records;
                }
                break;
            // Type 4 returns the normalized data axis name alone and type 2 the records text; all
            // other types return an empty string.
            case 4:
                retVal = dataAxisName2;
                break;
            case 2:
                retVal = records;
                break;
            default:
                break;
            }
            return retVal;
        }
    }
    
}
