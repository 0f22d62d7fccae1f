package com.inet.report.chart.dataset;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.FieldXmlUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * This is the base class for all {@code BaseDataset}-implementations.
 * 
 */
@InternalApi
public abstract class AbstractDataset {
    /**
     * getReferencedObject
     * 
     * @return list
     */
    public List<SummaryField> getReferencedObject() {
        // This cast requires every subclass to also implement BaseDataset. Null entries, such as
        // unset Gantt slots, are dropped.
        List<SummaryField> allSummaryFields = ((BaseDataset)this).getDataFields();
        // A fresh list is returned, so subclasses append their groups and fields to it without
        // touching the dataset.
        List<SummaryField> fields = new ArrayList<SummaryField>();
        for (SummaryField field : allSummaryFields) {
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Writes this dataset as XML element.
     * 
     * @param w
     *            the writer
     * @param level
     *            level
     */
    protected void saveProperties(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        // Child elements are written one indentation level deeper than the Dataset element.
        level++;

        StringBuilder sb = new StringBuilder();
        // The type attribute holds getName(), so every subclass writes its own name here.
        ChartXmlUtils.appendAttribute(sb, "type", getName());
        ChartXmlUtils.writeElement(w, indent, BaseDataset.TOKEN_DATASET, sb, false);

        // Sums are always written before Groups; subclasses that add elements append them after
        // both.
        saveSumProperties(w, level);
        saveGroupProperties(w, level);

        // Closes the element at the same indentation as the opening tag.
        ChartXmlUtils.writeElement(w, indent, BaseDataset.TOKEN_DATASET, null, true);
    }

    /**
     * saveGroupProperties
     * 
     * @param w
     *            w
     * @param level
     *            level
     */
    protected void saveGroupProperties(PrintWriter w, int level) {
    };

    /**
     * saveSumProperties
     * 
     * @param w
     *            w
     * @param level
     *            level
     */
    protected void saveSumProperties(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        level++;

        ChartXmlUtils.writeElement(w, indent, "Sums", null, false);

        @SuppressWarnings("unchecked")
        List<SummaryField> sumFields = ((BaseDataset)this).getDataFields();
        // Unlike getReferencedObject, null entries are not filtered here and are passed on as they
        // are.
        for (SummaryField field : sumFields) {
            FieldXmlUtils.writeSummaryField(w, level, field);
        }

        ChartXmlUtils.writeElement(w, indent, "Sums", null, true);
    }

    /**
     * Reads properties from Xml
     * 
     * @param nodeList
     *            the NodeList which contains the properties
     */
    abstract void readProperties(NodeList nodeList);

    /**
     * Gets the name of this class.
     * 
     * @return the name
     */
    abstract String getName();
}
