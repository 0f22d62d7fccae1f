package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.chart.ChartFormatUtils;
import com.inet.report.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dataset, which consists of summary fields and a context which applies all data records, as well as a label field which acts as keys to build the chart labels.
 *
 * <p><img src="doc-files/ForEachRecordDataset.png"></p>
 *
 */
@PublicApi
public class ForEachRecordDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {

    /** The field which will be used as label */
    private Field labelField;

    /**
     * Shadows the superclass provider. getLabelProvider is overridden below to return this one.
     */
    private final LabelProvider labelProvider = new RecordLabelProvider();

    /**
     * Creates a new instance of ForEachRecordDataset.
     *
     * @param chart the calling context.
     */
    public ForEachRecordDataset( Chart2 chart ) {
        super( chart );
    }

    ///////////////////////////////////////////
    // Getter and Setter
    ///////////////////////////////////////////

    /**
     * Returns the field which will be used as label
     *
     * @return the label field.
     */
    public Field getLabelField() {
        return labelField;
    }

    /**
     * Sets the field which will be used as label
     *
     * @param labelField the label field
     */
    public void setLabelField( Field labelField ) {
        // Null removes the label field; it is then neither referenced nor saved.
        this.labelField = labelField;
        updateReferences();
    }

    /**
     * Implements the AbstractDataset interface.
     *
     * @return the referenced objects
     */
    @Override
    public List getReferencedObject() {

        // The superclass returns a fresh list, so adding the label field leaves the dataset
        // unchanged.
        List referencedFields = super.getReferencedObject();
        if( getLabelField() != null ) {
            referencedFields.add( getLabelField() );
        }
        return referencedFields;
    }

    /**
     * @see AbstractDataset#saveProperties(PrintWriter, int)
     */
    @Override
    protected void saveProperties( PrintWriter p, int offset ) {
        // Same layout as the base saveProperties, but the label field is written after the data
        // fields and groups.
        String indent = BaseUtils.getIndent( offset++ );
        StringBuilder b = new StringBuilder();
        ChartFormatUtils.appendAttribute( b, "type", getName() );
        ChartFormatUtils.writeTag( p, indent, "Dataset", b, false );

        saveDataFields( p, offset );

        saveGroups( p, offset );

        saveLabelField( p, offset );

        ChartFormatUtils.writeTag( p, indent, "Dataset", null, true );
    }

    /**
     * Saves the label field, if one is set.
     *
     * @param p the writer to write on
     * @param offset the indent depth
     */
    private void saveLabelField( PrintWriter p, int offset ) {
        String indent = BaseUtils.getIndent( offset++ );
        // No element is written without a label field, so loading such XML leaves the label field
        // null.
        if( getLabelField() != null ) {
            ChartFormatUtils.writeTag( p, indent, "LabelField", null, false );
            ChartXmlUtils.saveField( p, offset, getLabelField() );
            ChartFormatUtils.writeTag( p, indent, "LabelField", null, true );
        }
    }

    /**
     * See {@link AbstractDataset#loadFromNodes(NodeList)}.
     *
     * @param list NodeList with the fields
     */
    @Override
    void loadFromNodes( NodeList list ) {
        // The data fields are read first. After that, only the first LabelField element is used.
        super.loadFromNodes( list );
        // get the label field
        for( int i = 0, size = list.getLength(); i < size; i++ ) {
            // Text and whitespace nodes between elements are skipped.
            if( list.item( i ) instanceof Element ) {
                Element e = ( Element ) list.item( i );
                String nodeName = e.getNodeName();
                if( nodeName.equals( "LabelField" ) ) {
                    ChartXmlUtils.readLabelField( e, this, getChart() );
                    break;
                }
            }
        }
    }

    @Override
    protected String getName() {
        return "ForEachRecordDataset"; //$NON-NLS-1$
    }

    /**
     * @return a new or static labelprovider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class RecordLabelProvider implements LabelProvider {

        /**
         * getLabel with invalid parameters
         * @param type
         */
        @Override
        public String getLabel( int type ) {
            // Labels are only derived when there is exactly one data field; with zero or several,
            // every label is empty.
            if( getDataFieldsCount() != 1 )
                return "";
            String categoryName = null;
            String yName = null;
            if( getDataFieldsCount() > 0 ) {
                yName = getDataField( 0 ).getName();
            }
            return getLabel( type, categoryName, null, yName, null );
        }

        /**
         * Returns the title
         * @param type
         * @param dimensionZ
         * @param dimensionX
         * @param dimensionY
         * @param categoryName
         */
        @Override
        public String getLabel( int type, String dimensionZ, String dimensionX, String dimensionY, String categoryName ) {
            // Only dimensionY is used; the other dimension arguments are ignored.
            String records = ArgumentErrors2.getMsg( "Records", getChart().getLocalizationResources() );
            String yName = ArgumentErrors2.emptyIfNull( dimensionY );
            switch( type ) {
                case 0 : // title
                    // The title is "<y name> <separator> <Records text>" joined by spaces; for
                    // example, y name "Amount" gives "Amount", the separator, then the localized
                    // Records text.
                    if( yName.length() > 0 ) {
                        return yName + " " + ArgumentErrors2.getMsg( "Title_Separator", getChart().getLocalizationResources() )
                                + " " + records;
                    }
                    return "";
                // Type 2 is always the localized Records text, even when the y name is empty.
                case 2 : // x axis label
                    return records;
                case 4 : // y axis label
                    return yName;
                default :
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
