package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.XMLUtilities;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * The abstract dataset. This class defines the protocol between all chart
 * dataset.
 *
 *
 */
public abstract class AbstractDataset {

    /**
     * Reads the dataset from XML fragment.
     *
     * @param nl the XML child nodes.
     */
    abstract void readProperties(NodeList nl);

    /**
     * Gets the name of this dataset depending on it type.
     *
     * @return the name of dataset type.
     */
    abstract String getName();

    /**
     * Embodies the specific logic of each sums group in dataset.
     *
     * @param pw      the output writer.
     * @param indent  the indent.
     */
    protected void saveGroups(PrintWriter pw, int indent) {
    }

    /**
     * Gets the list of referenced OpenReport object contained in
     * <code>"Dataset"</code>.
     *
     * @return the referenced OpenReport object list.
     */
    public List<SummaryField> getReferencedObject() {
        // Every subclass must also be a BaseDataset, or this cast throws ClassCastException. Null
        // entries are skipped here.
        List l = ((BaseDataset)this).getDataFields();
        List<SummaryField> l2 = new ArrayList<SummaryField>();
        for(Object o : l) {
            SummaryField f = (SummaryField)o;
            if (f != null) {
                l2.add(f);
            }
        }
        return l2;
    }

    /**
     * Saves the dataset with its summary fields and groups in the specified writer.
     *
     * @param pw the output writer.
     * @param indent the indent.
     */
    protected void saveProperties(PrintWriter pw, int indent) {
        String ind = BaseUtils.getIndent(indent);

        // Children are written one level deeper than the "Dataset" element that encloses them.
        indent++;
        StringBuilder buffer = new StringBuilder();
        XMLUtilities.writeAttribute(buffer, "type", this.getName());
        // The opening tag carries the type name that DatasetUtilities.getDataset maps back to a
        // class when reading.
        XMLUtilities.writeExpandedToken(pw, ind, "Dataset", buffer, false);

        saveSummaryFields(pw, indent);
        // Sums are written before groups. The default saveGroups writes nothing.
        saveGroups(pw, indent);

        XMLUtilities.writeExpandedToken(pw, ind, "Dataset", null, true);
    }

    /**
     * Saves the summary fields of dataset in specified writer.
     *
     * @param pw the output writer.
     * @param indent the indent.
     */
    protected void saveSummaryFields(PrintWriter pw, int indent) {
        String ind = BaseUtils.getIndent(indent);
        indent++;
        XMLUtilities.writeExpandedToken(pw, ind, "Sums", null, false);
        // Null entries are not filtered here; each entry goes to saveField as it is.
        List< ? > fields = ((BaseDataset)this).getDataFields();
        Iterator< ? > i = fields.iterator();
        while (i.hasNext()) {
            SummaryField f = (SummaryField)i.next();
            ChartXMLUtils.saveField(pw, indent, f);
        }
        XMLUtilities.writeExpandedToken(pw, ind, "Sums", null, true);
    }

}
