/*
 * Reads and writes the chart parts of a report's XML: fields, summary fields, groups, formulas,
 * label fields, number and date formats, and fonts. The write helpers pick tagged or legacy output
 * through RDC.useNewParser(). The read helpers walk DOM elements, accept both the legacy
 * "Attribute name/value" form and the tagged form, and attach what they build to a chart dataset.
 * resolveField is what the readers share to turn a Reference element into a Field, using the
 * engine's Fields and the chart context's field container. readGroups looks up group-by-summary
 * targets among data fields already in the dataset, so those data fields must be added first, for
 * example by readSummaryFields; otherwise that sort order is dropped.
 */
package com.inet.report;

import com.inet.report.chart.XmlTagWriter;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.PatternDateTimeFormat;
import com.inet.report.chart.format.PatternNumberFormat;
import com.inet.report.list.FieldList;
import com.inet.report.parser.XmlTag;

import java.awt.Font;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless helper with only static methods and no fields, so calls do not depend on each other
 * except through the dataset and engine objects passed in.
 */
public class ChartXmlHelper {

    /**
     * Appends the formula under the property name "ColorFormula", in tagged or legacy XML
     * depending on the parser mode; findColorFormula reads it back by matching the same name as a
     * token.
     */
    public static void appendColorFormula( StringBuffer buffer,
                                           int level,
                                           FormulaField field ) {
        if( RDC.useNewParser() ) {
            field.appendTaggedXml( buffer, level, "ColorFormula" );
        } else {
            field.appendXml( buffer, level, "ColorFormula" );
        }
    }

    /**
     * Each element child goes through readFormulaField, which returns null for anything that is
     * not a PropertyFormula. Every PropertyFormula it parses is added to the engine's fields,
     * including those discarded below because their property token is not "ColorFormula".
     */
    public static FormulaField findColorFormula( NodeList childNodes, Chart2 context ) {
        FormulaField colorFormula = null;
        for( int j = 0; j < childNodes.getLength(); j++ ) {
            if( childNodes.item( j ) instanceof Element ) {
                colorFormula = readFormulaField( (Element)childNodes.item( j ),
                                                 context );
                // Null here means the child was not a PropertyFormula or creating the formula
                // failed, so the next child is tried.
                if( colorFormula == null ) {
                    continue;
                }
                // A formula that is not the color formula is discarded, so when no child carries
                // the "ColorFormula" token the method returns null. The loop stops at the first
                // match only.
                if( colorFormula.referenceHolders == PropertyConstants.toToken( "ColorFormula" ) ) {
                    break;
                }
                colorFormula = null;
            }
        }
        return colorFormula;
    }

    /**
     * A null field writes nothing. A ReportException is printed to the error stream and not
     * rethrown, so the caller goes on writing the rest of the chart.
     */
    public static void writeField( PrintWriter p, int level, Field field ) {
        if( field != null ) {
            try {
                if( RDC.useNewParser() ) {
                    field.writeTaggedXml( p, level );
                } else {
                    field.writeXml( p, level );
                }
            } catch( ReportException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each "Field" child becomes one summary field through addSummaryField, and the settings read
     * from its children are then applied to it. If the engine's fields cannot be fetched, fields
     * stays null and resolveField returns null for every reference, so summaries are still added
     * but with no source field.
     */
    public static void readSummaryFields( Element e, BaseDataset dataset, Chart2 parent ) {
        Fields fields = null;
        try {
            fields = parent.getEngine().getFields();
        } catch( Exception exc ) {
        }
        // Defaults shared by all Field elements; they are reset at the top of each Field element
        // so one field's settings do not carry over to the next.
        int operation = 0;
        int fieldType = -1;
        String name = null;
        Field field1 = null;
        Field field2 = null;
        int nthExtreme = 0;
        int summaryType = 0;
        int a_fieldsSelected = 2;
        int groupType = 3;
        boolean showPercent = false;
        boolean executeOnDb = false;
        NodeList fieldNodes = e.getChildNodes();
        for( int i = 0; i < fieldNodes.getLength(); i++ ) {
            if( fieldNodes.item( i ) instanceof Element ) {
                // we investigate all this fields that contains summary fields
                Element element = (Element)fieldNodes.item( i );
                if( element.getNodeName().equals( "Field" ) ) {
                    name = null;
                    field1 = null;
                    field2 = null;
                    operation = 0;
                    nthExtreme = 0;
                    summaryType = 0;
                    a_fieldsSelected = 2;
                    groupType = 3;
                    showPercent = false;
                    executeOnDb = false;
                    if( element.getAttribute( "type" ).length() > 0 ) {
                    }
                    String val = element.getAttribute( "id" );
                    if( val.length() > 0 ) {
                    }
                    // fieldType stays -1 when valueType is absent, and -1 later means the value
                    // type is left as the dataset set it.
                    val = element.getAttribute( "valueType" );
                    fieldType = -1;
                    if( val.length() > 0 ) {
                        // A non-numeric valueType throws NumberFormatException here, outside any
                        // try, so it ends the whole read.
                        fieldType = Integer.parseInt( val );
                    }
                    NodeList fieldChilds = element.getChildNodes();
                    for( int l = 0; l < fieldChilds.getLength(); l++ ) {
                        Node node = fieldChilds.item( l );
                        if( node instanceof Element ) {
                            Element e1 = (Element)node;
                            // Legacy form: the "name" attribute picks the setting and "value"
                            // carries it. Once a setting has a non-empty value, continue skips the
                            // Reference and tagged checks for this child. An empty value keeps the
                            // default.
                            if( e1.getNodeName().equals( "Attribute" ) ) {
                                String index = e1.getAttribute( "name" );
                                if( index.length() > 0 ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (index.equals( "name" )) ) {
                                        if( (att.length() > 0) ) {
                                            name = att;
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "operation" )) ) {
                                        if( (att.length() > 0) ) {
                                            operation = Integer.parseInt( att );
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "summary_nth" )) ) {
                                        if( (att.length() > 0) ) {
                                            nthExtreme = Integer.parseInt( att );
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "summary_type" )) ) {
                                        if( (att.length() > 0) ) {
                                            summaryType = Integer.parseInt( att );
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "chartFieldSelect" )) ) {
                                        if( (att.length() > 0) ) {
                                            a_fieldsSelected = Integer.parseInt( att );
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "group_number" )) ) {
                                        if( (att.length() > 0) ) {
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "group number type" )) ) {
                                        if( (att.length() > 0) ) {
                                            groupType = Integer.parseInt( att );
                                            continue;
                                        }
                                    }
                                    // Boolean.valueOf gives true only for "true", ignoring case;
                                    // any other text gives false.
                                    if( (index.equals( "show as percent value" )) ) {
                                        if( (att.length() > 0) ) {
                                            showPercent = Boolean.valueOf( att ).booleanValue();
                                            continue;
                                        }
                                    }
                                    if( (index.equals( "execute on db" )) ) {
                                        if( (att.length() > 0) ) {
                                            executeOnDb = Boolean.valueOf( att ).booleanValue();
                                            continue;
                                        }
                                    }
                                }
                            }
                            // The refname attribute is preferred, with value as the fallback. The
                            // name "id" sets the main field and "2ndField" the second field. A
                            // repeated reference overwrites the earlier one.
                            if( e1.getNodeName().equals( "Reference" ) ) {
                                String type = e1.getAttribute( "type" );
                                String refname = e1.getAttribute( "refname" );
                                if( refname.length() == 0 ) {
                                    refname = e1.getAttribute( "value" );
                                }
                                String name2 = e1.getAttribute( "name" );
                                if( name2.length() > 0 ) {
                                    if( name2.equals( "id" ) ) {
                                        field1 = resolveField( parent, fields,
                                                               type, refname );
                                    }
                                    if( name2.equals( "2ndField" ) ) {
                                        field2 = resolveField( parent, fields,
                                                               type, refname );
                                    }
                                }
                            }
                            // Tagged form: the element name is the attribute tag and "value"
                            // carries the setting. Name ends this child with continue; the other
                            // tags are tested one after another.
                            if( e1.getNodeName().equals( Field.FieldAttributeTag.Name.name() ) ) {
                                String att = e1.getAttribute( "value" );
                                if( (att.length() > 0) ) {
                                    name = att;
                                    continue;
                                }
                            } else {
                                if( e1.getNodeName().equals( SummaryField.SummaryFieldAttributeTag.Operation.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        operation = Integer.parseInt( att );
                                    }
                                }
                                if( e1.getNodeName().equals( SummaryField.SummaryFieldAttributeTag.SummaryNth.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        nthExtreme = Integer.parseInt( att );
                                    }
                                }
                                if( e1.getNodeName().equals( SummaryField.SummaryFieldAttributeTag.SummaryType.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        summaryType = Integer.parseInt( att );
                                    }
                                }
                                if( e1.getNodeName().equals( SummaryField.SummaryFieldAttributeTag.ChartFieldSelect.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        a_fieldsSelected = Integer.parseInt( att );
                                    }
                                }
                                if( e1.getNodeName().equals(
                                                             Field.FieldAttributeTag.GroupNumberType.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        groupType = Integer.parseInt( att );
                                    }
                                }
                                if( e1.getNodeName().equals(
                                                             SummaryField.SummaryFieldAttributeTag.ShowAsPercentValue.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        showPercent = Boolean.valueOf( att ).booleanValue();
                                    }
                                }
                                if( e1.getNodeName().equals(
                                                             SummaryField.SummaryFieldAttributeTag.ExecuteOnDb.name() ) ) {
                                    String att = e1.getAttribute( "value" );
                                    if( (att.length() > 0) ) {
                                        executeOnDb = Boolean.valueOf( att ).booleanValue();
                                    }
                                }
                            }
                        }
                    }
                    // Called even when no reference was resolved, so field1 can be null. It
                    // returns null when the dataset has no free slot or refused the field. In that
                    // case the first setter below throws NullPointerException, which the empty
                    // catch swallows, and this Field element leaves no settings behind.
                    SummaryField addedField = addSummaryField( operation,
                                                               field1, field2,
                                                               nthExtreme,
                                                               dataset );
                    // The setters run in sequence inside one try, so an exception from any of them
                    // skips all the settings after it.
                    try {
                        if( (name != null) ) {
                            addedField.setName( name );
                        }
                        if( fieldType != -1 ) {
                            addedField.setValueType( fieldType );
                        }
                        addedField.setSummaryFieldType( groupType );
                        addedField.setChartFieldSelect( a_fieldsSelected );
                        // The summary type goes into pos and the execute-on-db flag into
                        // referenceHolders.
                        addedField.pos = summaryType;
                        addedField.setShowPercentVal( showPercent );
                        addedField.referenceHolders = executeOnDb;
                    } catch( Exception ex ) {
                    }
                }
            }
        }
    }

    /**
     * DatabaseField and SqlExprField are looked up by name in Fields. FormulaField and
     * SummaryField are searched case-insensitively in the chart context's field container, and
     * only when the chart has a context. Any other miss falls back to Fields.findField over the
     * engine. Returns null without logging when fields is null or type or refname is empty, and
     * logs only when a non-empty lookup fails.
     */
    private static Field resolveField( Chart2 context, Fields fields,
                                       String type, String refname ) {

        Field field = null;
        boolean noContext = context.getContext() == null ? true : false;
        if( fields != null ) {
            if( type.length() > 0 && refname.length() > 0 ) {
                if( type.equals( "DatabaseField" ) ) {
                    field = fields.getDatabaseField( refname );
                } else {
                    if( type.equals( "FormulaField" ) && !noContext ) {
                        FieldList formulaFields = context.getContext().fieldContainer.formulaFields;
                        if( formulaFields != null ) {
                            // The loop does not stop at a match, so when several formulas share
                            // the ref name (ignoring case) the last one in the list is used.
                            for( int ix = 0; ix < formulaFields.size(); ix++ ) {
                                FormulaField tmp = (FormulaField)formulaFields.get( ix );
                                if( tmp != null ) {
                                    if( tmp.getRefName().equalsIgnoreCase( refname ) ) {
                                        field = tmp;
                                    }
                                }
                            }
                        }
                    } else {
                        if( type.equals( "SqlExprField" ) ) {
                            field = fields.getSQLExpressionField( refname );
                        } else {
                            if( type.equals( "SummaryField" ) && !noContext ) {
                                FieldList summaryFields = context.getContext().fieldContainer.summaryFields;
                                if( summaryFields != null ) {
                                    for( int ix = 0; ix < summaryFields.size(); ix++ ) {
                                        SummaryField tmp = (SummaryField)summaryFields.get( ix );
                                        if( tmp != null ) {
                                            if( tmp.getRefName().equalsIgnoreCase(
                                                                                   refname ) ) {
                                                field = tmp;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // This fallback also covers unknown type strings and FormulaField or SummaryField
                // references on a chart without a context.
                if( field == null ) {
                    field = Fields.findField( refname,
                                              context.engine );
                }
                if( field == null ) {
                    BaseUtils.logMessage(
                                 "[Chart] field " + refname + " not found." );
                }
            }
        }
        return field;
    }

    /**
     * The dataset type decides where the summary goes. ForAllRecords appends a field. TwoGroups
     * replaces its single data field on each call. XY, Gantt and Stock fill fixed slots in order:
     * for a stock dataset, four calls fill low, high, open and close, and a fifth returns null.
     * The order of the Field elements in the XML therefore decides the slots. The type checks are
     * separate ifs, so a dataset matching several types goes through each matching branch and the
     * last assignment wins.
     */
    public static SummaryField addSummaryField( int operation,
                                                Field field1,
                                                Field field2,
                                                int nth,
                                                BaseDataset dataset ) {
        SummaryField newField = null;
        if( dataset instanceof ForAllRecordsDataset ) {
            // addDataField can refuse the field; then newField stays null and the caller applies
            // no settings.
            if( ((ForAllRecordsDataset)dataset).addDataField( operation,
                                                              field1,
                                                              field2, nth ) ) {
                // The appended field is the last one: if the count is 3 after adding, it sits at
                // index 2.
                int fieldIndex = ((ForAllRecordsDataset)dataset).getDataFieldsCount() - 1;
                newField = ((ForAllRecordsDataset)dataset).getDataField( fieldIndex );
            }
        }
        if( dataset instanceof TwoGroupsDataset ) {
            ((TwoGroupsDataset)dataset).setDataField( operation,
                                                      field1, field2,
                                                      nth );
            newField = ((TwoGroupsDataset)dataset).getDataField();
        }
        if( dataset instanceof XYForAllRecordsDataset ) {
            if( ((XYForAllRecordsDataset)dataset).getXField() == null ) {
                ((XYForAllRecordsDataset)dataset).setXField( operation,
                                                             field1, field2,
                                                             nth );
                newField = ((XYForAllRecordsDataset)dataset).getXField();
            } else if( ((XYForAllRecordsDataset)dataset).getYField() == null ) {
                ((XYForAllRecordsDataset)dataset).setYField( operation,
                                                             field1, field2,
                                                             nth );
                newField = ((XYForAllRecordsDataset)dataset).getYField();
            } else if( ((XYForAllRecordsDataset)dataset).getSizeField() == null ) {
                ((XYForAllRecordsDataset)dataset).setSizeField( operation,
                                                                field1, field2,
                                                                nth );
                newField = ((XYForAllRecordsDataset)dataset).getSizeField();
            }
        }
        if( dataset instanceof GanttForEachRecordDataset ) {
            if( ((GanttForEachRecordDataset)dataset).getStartField() == null ) {
                ((GanttForEachRecordDataset)dataset).setStartField( operation,
                                                                    field1,
                                                                    field2, nth );
                newField = ((GanttForEachRecordDataset)dataset).getStartField();
            } else if( ((GanttForEachRecordDataset)dataset).getEndField() == null ) {
                ((GanttForEachRecordDataset)dataset).setEndField( operation,
                                                                  field1,
                                                                  field2, nth );
                newField = ((GanttForEachRecordDataset)dataset).getEndField();
            } else if( ((GanttForEachRecordDataset)dataset).getProgressField() == null ) {
                ((GanttForEachRecordDataset)dataset).setProgressField( operation,
                                                                       field1,
                                                                       field2,
                                                                       nth );
                newField = ((GanttForEachRecordDataset)dataset).getProgressField();
            }
        }
        if( dataset instanceof StockForAllRecordsDataset ) {
            if( ((StockForAllRecordsDataset)dataset).getLowField() == null ) {
                ((StockForAllRecordsDataset)dataset).setLowField( operation,
                                                                  field1, field2,
                                                                  nth );
                newField = ((StockForAllRecordsDataset)dataset).getLowField();
            } else if( ((StockForAllRecordsDataset)dataset).getHighField() == null ) {
                ((StockForAllRecordsDataset)dataset).setHighField( operation,
                                                                   field1,
                                                                   field2, nth );
                newField = ((StockForAllRecordsDataset)dataset).getHighField();
            } else if( ((StockForAllRecordsDataset)dataset).getOpenField() == null ) {
                ((StockForAllRecordsDataset)dataset).setOpenField( operation,
                                                                   field1,
                                                                   field2, nth );
                newField = ((StockForAllRecordsDataset)dataset).getOpenField();
            } else if( ((StockForAllRecordsDataset)dataset).getCloseField() == null ) {
                ((StockForAllRecordsDataset)dataset).setCloseField( operation,
                                                                    field1,
                                                                    field2, nth );
                newField = ((StockForAllRecordsDataset)dataset).getCloseField();
            }
        }
        return newField;
    }

    /**
     * Wraps the group's XML in a CategoryGroup or SeriesGroup open and close tag, the two names
     * readGroups recognizes. The group body is written in tagged or legacy form depending on the
     * parser mode.
     */
    public static void writeGroup( PrintWriter p,
                                   int indentValue,
                                   Group group,
                                   boolean isCategory ) {
        String indent = BaseUtils.getIndent( indentValue );
        // Incremented after the indent string is built, so the group body is nested one level
        // deeper than the wrapper tags.
        indentValue++;
        String desc = null;
        String tag;
        if( isCategory ) {
            tag = "CategoryGroup";
        } else {
            tag = "SeriesGroup";
        }
        XmlTagWriter.writeTag( p, indent, tag, desc, false );
        if( RDC.useNewParser() ) {
            group.writeTaggedXml( p, indentValue, false );
        } else {
            group.writeXml( p, indentValue, false );
        }
        XmlTagWriter.writeTag( p, indent, tag, desc, true );
    }

    /**
     * Each CategoryGroup or SeriesGroup child is read into a field reference, sort type, name
     * customization, print section, name formula and optional summary or specified order.
     * createGroup then builds the group on the dataset and the settings are applied. Only groups
     * whose Reference resolves to a field get a group from createGroup.
     */
    public static void readGroups( Element groupsElement,
                                   BaseDataset dataset,
                                   Chart2 parent ) {
        Fields fields = null;
        try {
            fields = parent.getEngine().getFields();
        } catch( Exception exc ) {
        }
        Group group = null;
        Field field1 = null;
        int sortType = -1;
        int customizeGroupName = -1;
        int printSection = 0;
        FormulaField pf = null;
        BySummaryOrder bsoder = null;
        SpecifiedOrder spoder = null;
        NodeList groupNodes = groupsElement.getChildNodes();
        for( int i = 0; i < groupNodes.getLength(); i++ ) {
            if( groupNodes.item( i ) instanceof Element ) {
                Element element = (Element)groupNodes.item( i );
                if( element.getNodeName().equals( "CategoryGroup" )
                    || element.getNodeName().equals( "SeriesGroup" ) ) {
                    field1 = null;
                    sortType = -1;
                    customizeGroupName = -1;
                    pf = null;
                    spoder = null;
                    bsoder = null;
                    String cat = element.getNodeName();
                    NodeList groupChilds = element.getChildNodes();
                    for( int l = 0; l < groupChilds.getLength(); l++ ) {
                        if( groupChilds.item( l ) instanceof Element ) {
                            Element e = (Element)groupChilds.item( l );
                            // Legacy Attribute form. After sort_type, "customize group name" or
                            // "print section" matches, continue skips the other checks even when
                            // the value is empty, and the default stays.
                            if( e.getNodeName().equals( "Attribute" ) ) {
                                String index = e.getAttribute( "name" );
                                if( index.length() > 0 ) {
                                    if( index.equals( "sort_type" ) ) {
                                        String at = e.getAttribute( "value" );
                                        if( at.length() > 0 ) {
                                            sortType = Integer.parseInt( at );
                                        }
                                        continue;
                                    } else {
                                        if( index.length() > 0 ) {
                                            if( index.equals(
                                                              "customize group name" ) ) {
                                                String at = e.getAttribute( "value" );
                                                if( at.length() > 0 ) {
                                                    customizeGroupName = Integer.parseInt( at );
                                                }
                                                continue;
                                            } else {
                                                if( index.length() > 0 ) {
                                                    if( index.equals(
                                                                      "print section" ) ) {
                                                        String at = e.getAttribute( "value" );
                                                        if( at.length() > 0 ) {
                                                            printSection = Integer.parseInt( at );
                                                        }
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The name formula goes through readFormulaField, which also adds it
                            // to the engine's fields. It is used below only when group names are
                            // customized.
                            if( e.getNodeName().equals( "PropertyFormula" ) ) {
                                pf = readFormulaField( e, parent );
                            } else {
                                if( e.getNodeName().equals( "Reference" ) ) {
                                    String type = e.getAttribute( "type" );
                                    String refname = e.getAttribute( "refname" );
                                    if( refname.length() == 0 ) {
                                        refname = e.getAttribute( "value" );
                                    }
                                    // The type and refname are checked here as well as in
                                    // resolveField, so an incomplete reference leaves field1 null
                                    // and no group is created.
                                    if( fields != null ) {
                                        if( type.length() > 0
                                            && refname.length() > 0 ) {
                                            field1 = resolveField( parent,
                                                                             fields,
                                                                             type,
                                                                             refname );
                                        }
                                    }
                                } else {
                                    // readXml returns the name of the summary field to sort by. A
                                    // leading '#' is stripped before the lookup, so "#Sum1" is
                                    // looked up as "Sum1". When the dataset has no such data field
                                    // the order is dropped, and a sort type of 4 is then reset to
                                    // 0 further down.
                                    if( e.getNodeName().equals( "GroupBySummary" ) ) {
                                        bsoder = new BySummaryOrder();
                                        bsoder.setEngine( parent.engine );
                                        String tmp = bsoder.readXml( e );
                                        if( tmp.length() > 0 && tmp.charAt( 0 ) == '#' ) {
                                            tmp = tmp.substring( 1 );
                                        }
                                        SummaryField target = dataset.getDataField(
                                                                                                                tmp );
                                        if( target != null ) {
                                            bsoder.addSummaryField( target );
                                        } else {
                                            bsoder = null;
                                        }
                                    } else {
                                        // The specified order takes its owner from the chart's
                                        // engine before it reads its value ranges.
                                        if( e.getNodeName().equals( "ValueRangeList" ) ) {
                                            spoder = new SpecifiedOrder();
                                            spoder.setOwner( parent.engine.getOwner() );
                                            spoder.readXml( e );
                                        } else {
                                            // Tagged form. SortType is tested on its own, while
                                            // CustomizeGroupName and PrintSection form an if-else
                                            // chain.
                                            if( e.getNodeName().equals( Group.AttributeTag.SortType.name() ) ) {
                                                String at = e.getAttribute( "value" );
                                                if( at.length() > 0 ) {
                                                    sortType = Integer.parseInt( at );
                                                }
                                            }
                                            if( e.getNodeName().equals(
                                                                        Group.AttributeTag.CustomizeGroupName.name() ) ) {
                                                String at = e.getAttribute( "value" );
                                                if( at.length() > 0 ) {
                                                    customizeGroupName = Integer.parseInt( at );
                                                }
                                            } else {
                                                if( e.getNodeName().equals( Group.AttributeTag.PrintSection.name() ) ) {
                                                    String at = e.getAttribute( "value" );
                                                    if( at.length() > 0 ) {
                                                        printSection = Integer.parseInt( at );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // createGroup returns null when the dataset type or the category name does not
                    // match, and the element is then skipped by the continue below.
                    if( field1 != null ) {
                        group = createGroup( field1, cat, dataset );
                    }
                    if( group == null ) {
                        continue;
                    }
                    try {
                        if( (sortType != -1) ) {
                            // Only sort types 0 to 4 are applied; other values leave the sort that
                            // createGroup set.
                            if( sortType >= 0 && sortType <= 4 ) {
                                group.setSort( sortType );
                            }
                        }
                        if( printSection >= 0 || printSection <= 11 ) {
                            group.setSectionWillBePrinted( printSection );
                        }
                        // Only 0, 1 and 2 are passed to the group; -1 means nothing was read.
                        if( customizeGroupName == 0
                            || customizeGroupName == 1
                            || customizeGroupName == 2 ) {
                            group.setCustomizeGroupNameField( customizeGroupName );
                        }
                        // The name formula is applied for any value other than -1 and 0, so a
                        // formula read for an uncustomized group is ignored.
                        if( customizeGroupName != -1 && customizeGroupName != 0 ) {
                            if( pf != null ) {
                                group.setGroupNameFormula( pf );
                            }
                        }
                        // sort by summary order; without a valid order the sorting is reset
                        if( sortType == 4 ) {
                            if( bsoder != null ) {
                                group.setBySummaryOrder( bsoder );
                            } else {
                                group.setSort( 0 );
                            }
                        }
                        // sort by specified order
                        if( sortType == 3 ) {
                            if( spoder != null ) {
                                group.setSpecifiedOrder( spoder );
                            }
                        }
                    } catch( Exception exc ) {
                    }
                }
            }
        }
    }

    /**
     * One-group datasets (OneGroup, StockOneGroup, XYOneGroup) always set the category group and
     * ignore the category name. TwoGroups and Gantt datasets use the name to pick the category or
     * series group. Returns null for other datasets or for a name that is neither "CategoryGroup"
     * nor "SeriesGroup".
     */
    public static Group createGroup( Field field, String category, BaseDataset dataset ) {
        Group ret = null;
        if( dataset instanceof OneGroupDataset ) {
            ((OneGroupDataset)dataset).setCategoryGroup( field );
            ret = ((OneGroupDataset)dataset).getCategoryGroup();
        }
        if( dataset instanceof StockOneGroupDataset ) {
            ((StockOneGroupDataset)dataset).setCategoryGroup( field );
            ret = ((StockOneGroupDataset)dataset).getCategoryGroup();
        }
        if( dataset instanceof XYOneGroupDataset ) {
            ((XYOneGroupDataset)dataset).setCategoryGroup( field );
            ret = ((XYOneGroupDataset)dataset).getCategoryGroup();
        }
        if( dataset instanceof TwoGroupsDataset ) {
            if( category.equals( "CategoryGroup" ) ) {
                ((TwoGroupsDataset)dataset).setCategoryGroup( field );
                ret = ((TwoGroupsDataset)dataset).getCategoryGroup();
            } else if( category.equals( "SeriesGroup" ) ) {
                ((TwoGroupsDataset)dataset).setSeriesGroup( field );
                ret = ((TwoGroupsDataset)dataset).getSeriesGroup();
            }
        }
        if( dataset instanceof GanttOneGroupDataset ) {
            if( category.equals( "CategoryGroup" ) ) {
                ((GanttOneGroupDataset)dataset).setCategoryGroup( field );
                ret = ((GanttOneGroupDataset)dataset).getCategoryGroup();
            } else if( category.equals( "SeriesGroup" ) ) {
                ((GanttTwoGroupsDataset)dataset).setSeriesGroup( field );
                ret = ((GanttTwoGroupsDataset)dataset).getSeriesGroup();
            }
        }
        return ret;
    }

    /**
     * Returns null for any element other than PropertyFormula. The value type and property type
     * come from attributes, and the property type is converted to a token. The syntax comes from a
     * legacy "basic syntax" Attribute or a tagged BasicSyntax element, and the text from a
     * TextData CDATA or a direct CDATA child. The formula is created in the engine's fields with
     * an empty name, the trimmed text and 3. Any exception during creation or setup gives null.
     */
    public static FormulaField readFormulaField( Element propertyFormula, Chart2 parent ) {
        FormulaField formulaField = null;
        int propertyType = -1;
        if( propertyFormula.getNodeName().equals( "PropertyFormula" ) ) {
            int valueType = -1;
            // Syntax defaults to 1001. The legacy boolean attribute picks 1002 for true and 1001
            // for false.
            int basicSyntax = 1001;
            String text = "";
            String at = propertyFormula.getAttribute( "valueType" );
            if( at.length() > 0 ) {
                valueType = Integer.parseInt( at );
            }
            at = propertyFormula.getAttribute( "propertyType" );
            if( at.length() > 0 ) {
                propertyType = PropertyConstants.toToken( at );
            }
            NodeList formulaChilds = propertyFormula.getChildNodes();
            for( int l = 0; l < formulaChilds.getLength(); l++ ) {
                Node node = formulaChilds.item( l );
                if( node instanceof Element ) {
                    Element e = (Element)node;
                    if( e.getNodeName().equals( "Attribute" ) ) {
                        String index = e.getAttribute( "name" );
                        if( index.length() == 0 ) {
                            continue;
                        }
                        if( (index.equals( "basic syntax" )) ) {
                            at = e.getAttribute( "value" );
                            if( (at.length() > 0) ) {
                                if( (Boolean.valueOf( at ).booleanValue()) ) {
                                    basicSyntax = 1002;
                                } else {
                                    basicSyntax = 1001;
                                }
                            }
                        }
                    } else {
                        // Tagged form: a numeric value is used as it is. Non-numeric text is
                        // logged and then read as a boolean, so "true" gives 1002 and anything
                        // else keeps 1001.
                        if( e.getNodeName().equals( FormulaField.FormulaAttributes.BasicSyntax.name() ) ) {
                            basicSyntax = 1001;
                            at = e.getAttribute( "value" );
                            if( at.length() > 0 ) {
                                try {
                                    basicSyntax = Integer.parseInt( at );
                                } catch( NumberFormatException ne ) {
                                    BaseUtils.logException( ne );
                                    if( Boolean.valueOf( at ).booleanValue() ) {
                                        basicSyntax = 1002;
                                    }
                                }
                            }
                        } else if( e.getNodeName().equals(
                                                           XmlTag.TextData.name() ) ) {
                            // Only the first CDATA child of TextData is used; plain text nodes are
                            // skipped.
                            NodeList n = e.getChildNodes();
                            for( int i = 0; i < n.getLength(); i++ ) {
                                if( Node.CDATA_SECTION_NODE != n.item( i ).getNodeType() ) {
                                    continue;
                                }
                                text = n.item( i ).getNodeValue();
                                break;
                            }
                        }
                    }
                } else if( Node.CDATA_SECTION_NODE == node.getNodeType() ) {
                    text = node.getNodeValue();
                }
            }
            try {
                // The text is trimmed, so leading and trailing whitespace from the CDATA never
                // reaches the formula.
                formulaField = parent.getEngine().getFields().addFormulaField( "",
                                                                               text.trim(),
                                                                               3 );
                // The property token is stored in referenceHolders, which findColorFormula
                // compares with the token for "ColorFormula".
                if( propertyType != -1 ) {
                    formulaField.referenceHolders = propertyType;
                }
                formulaField.setValueType( valueType );
                formulaField.setSyntax( basicSyntax );
            } catch( Exception e ) {
                formulaField = null;
            }
        }
        return formulaField;
    }

    /**
     * Only a LabelField element is read. The first Reference with a non-empty name sets the label
     * of a ForEachRecordDataset and ends the method, even when the field did not resolve and is
     * null. For other dataset types nothing is set and the loop keeps scanning.
     */
    public static void readLabelField( Element e, BaseDataset dataset, Chart2 parent ) {
        Fields fields = null;
        try {
            fields = parent.getEngine().getFields();
        } catch( Exception exc ) {
        }
        NodeList labelNodes = e.getChildNodes();
        if( e.getNodeName().equals( "LabelField" ) ) {
            for( int i = 0; i < labelNodes.getLength(); i++ ) {
                if( labelNodes.item( i ) instanceof Element ) {
                    Element element = (Element)labelNodes.item( i );
                    if( element.getNodeName().equals( "Reference" ) ) {
                        String type = element.getAttribute( "type" );
                        String refname = element.getAttribute( "refname" );
                        if( refname.length() == 0 ) {
                            refname = element.getAttribute( "value" );
                        }
                        String name = element.getAttribute( "name" );
                        if( name.length() > 0 ) {
                            Field field = null;
                            if( fields != null ) {
                                field = resolveField( parent, fields,
                                                                type, refname );
                            }
                            if( dataset instanceof ForEachRecordDataset ) {
                                ((ForEachRecordDataset)dataset).setLabelField( field );
                                // there can be only one
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the type attribute to a new format object with default settings; FixedNumberFormat is
     * built with 0. Pattern or other details are not read here. A missing or unknown type gives
     * null.
     */
    public static ChartFormat readChartFormat( Element e ) {
        String format = e.getAttribute( "type" );
        if( format.length() > 0 ) {
            if( format.equals( "FixedNumberFormat" ) ) {
                return new FixedNumberFormat( 0 );
            }
            if( format.equals( "PatternNumberFormat" ) ) {
                return new PatternNumberFormat();
            }
            if( format.equals( "DateTimeFormat" ) ) {
                return new DateTimeFormat();
            }
            if( format.equals( "PatternDateTimeFormat" ) ) {
                return new PatternDateTimeFormat();
            }
        }
        return null;
    }

    /**
     * The reference is built in a buffer first and printed only if something was appended, so
     * nothing is written when the append produced no text.
     */
    public static void writeFieldId( PrintWriter p, int level, Field field ) {
        StringBuffer s = new StringBuffer();
        if( RDC.useNewParser() ) {
            XmlWriter.appendTaggedReference( s, level, field, "id" );
        } else {
            XmlWriter.appendReference( s, level, field, "id" );
        }
        if( s.length() > 0 ) {
            p.print( s );
        }
    }

    /**
     * Starts from SansSerif, plain style 0 and size 12, and lets FontName, FontSize and FontStyle
     * children override these. A repeated child wins over an earlier one. A child without a value
     * attribute throws NullPointerException, and non-numeric size or style throws
     * NumberFormatException, neither caught here. The Font constructor takes style before size,
     * hence the order fn, fi, fs.
     */
    public static Font readFont( NodeList childs ) {
        String fn = "SansSerif";
        int fs = 12;
        int fi = 0;
        for( int i = 0; i < childs.getLength(); i++ ) {
            Node n = childs.item( i );
            if( n.getNodeName().equals( "FontName" ) ) {
                fn = n.getAttributes().getNamedItem(
                                                                 "value" ).getNodeValue();
            } else {
                if( n.getNodeName().equals( "FontSize" ) ) {
                    fs = Integer.valueOf( n.getAttributes().getNamedItem(
                                                                                       "value" ).getNodeValue() ).intValue();
                } else {
                    if( n.getNodeName().equals( "FontStyle" ) ) {
                        fi = Integer.valueOf( n.getAttributes().getNamedItem(
                                                                                           "value" ).getNodeValue() ).intValue();
                    }
                }
            }
        }
        return new Font( fn, fi, fs );
    }

    /**
     * Returns the integer value of the first FontColor child, or 0 when there is none. As in
     * readFont, a missing or non-numeric value attribute throws.
     */
    public static int readFontColor( NodeList childs ) {
        for( int i = 0; i < childs.getLength(); i++ ) {
            Node n = childs.item( i );
            if( n.getNodeName().equals( "FontColor" ) ) {
                return Integer.valueOf( n.getAttributes().getNamedItem(
                                                                                   "value" ).getNodeValue() ).intValue();
            }
        }
        return 0;
    }
}
