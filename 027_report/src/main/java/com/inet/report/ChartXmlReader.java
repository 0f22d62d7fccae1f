/*
 * Reads the chart parts of a report's XML (color and property formulas, datasets, summary fields,
 * groups and label fields) from DOM nodes into chart dataset objects, and writes formulas, fields
 * and groups back out. createDataset picks a dataset class from the "type" attribute and lets the
 * new dataset read its own child nodes. readSummaryFields, readGroups and readLabelField each take
 * a dataset and fill it, resolving Reference elements by kind and name through the Fields of the
 * chart's engine. Formulas read here are registered in that same Fields collection, so reading
 * changes the engine's field list. Datasets with fixed slots (XY, Gantt, Stock) are filled in the
 * order their Field elements appear in the XML.
 */
package com.inet.report;

import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no fields, so each call depends only on its arguments and on the
 * engine reached through the chart.
 */
public final class ChartXmlReader
{
    /**
     * Delegates to the formula's own appendXml with the name ColorFormula at the given indent; a
     * null formula throws a NullPointerException.
     */
    public static void writeColorFormula( StringBuffer buff, int indent, FormulaField formula )
    {
        formula.appendXml( buff, indent, "ColorFormula" ); //$NON-NLS-1$
    }

    /**
     * Walks the sibling nodes until it reaches the first PropertyFormula element and builds a
     * formula from it only; the loop breaks after that element. It returns null when there is no
     * such element, when its valueType attribute is present and not 6, when its propertyType is
     * not ColorFormula, or when creating the formula throws.
     */
    public static FormulaField readColorFormula( NodeList nodeList, ChartExtended chart )
    {
        String name = null;

        // Stays empty if the element has no CDATA section, so the formula is then created from
        // empty text.
        String logic = "";
        // -1 means no valueType attribute has been read yet.
        int valueType = -1;

        boolean basicSyntax;
        int syntax;
        Element element;
        Element child;
        Node node;

        FormulaField formula = null;

        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                element = (Element)nodeList.item( i );
                name = element.getNodeName();

                if( name.equals( "PropertyFormula" ) )
                {
                    // Syntax code 1001 is the default and only changes when a "basic syntax" entry
                    // says true.
                    syntax = 1001;

                    // Cleared here so that nothing from the element scan above carries into the
                    // child scan below.
                    logic = "";
                    name = "";

                    String tmpValueType = "";
                    String tmpPropertyType = "";

                    NodeList childList = element.getChildNodes();

                    for( int j = 0; j < childList.getLength(); j++ )
                    {
                        node = childList.item( j );
                        if( node.getNodeType() == Node.ELEMENT_NODE )
                        {
                            child = (Element)node;
                            // This is the child's "name" attribute, not its node name, so any
                            // child element that carries a name attribute is handled as a named
                            // entry here.
                            name = child.getAttribute( "name" );

                            if( name.length() > 0 )
                            {
                                // The name and shortName entries are recognized and skipped, so
                                // they cannot fall through to the syntax check.
                                if( name.equals( "name" ) )
                                {
                                    // the name is not evaluated
                                }
                                else if( name.equals( "shortName" ) )
                                {
                                    // the short name is not evaluated
                                }
                                else if( name.equals( "basic syntax" ) )
                                {
                                    String bSyntax = child.getAttribute( "value" );
                                    if( bSyntax.length() > 0 )
                                    {
                                        // Boolean.valueOf gives true only for "true" in any letter
                                        // case; for example "yes" yields false and therefore
                                        // syntax 1001.
                                        basicSyntax = Boolean.valueOf( bSyntax ).booleanValue();
                                        if( basicSyntax )
                                        {
                                            syntax = 1002;
                                        }
                                        else
                                        {
                                            syntax = 1001;
                                        }
                                    }
                                }
                            }
                        }
                        else if( node.getNodeType() == Node.CDATA_SECTION_NODE )
                        {
                            // If there are several CDATA sections, each one overwrites the last,
                            // so the last section becomes the formula text.
                            logic = node.getNodeValue();
                        }
                    }

                    tmpValueType = element.getAttribute( "valueType" );
                    if( tmpValueType.length() > 0 )
                    {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // nothing here catches it, so it reaches the caller.
                        valueType = Integer.parseInt( tmpValueType );
                        if( valueType != 6 )
                        {
                            // Leaves before any formula is added to the engine's fields, so a
                            // rejected element leaves no trace there.
                            return null;
                        }
                    }

                    tmpPropertyType = element.getAttribute( "propertyType" );
                    if( tmpPropertyType.length() > 0 )
                    {
                        if( tmpPropertyType.equals( "ColorFormula" ) )
                        {
                            formula = null;
                            try
                            {
                                // Registers the formula in the engine's field collection with an
                                // empty name and the trimmed CDATA text; the settings below are
                                // applied to that registered object.
                                formula = chart.getEngine().getFields().addFormulaField( "", logic.trim(), 3 );
                                formula.propertyTypeCode = 100291;
                                formula.setValueType( 6 );
                                formula.setSyntax( syntax );
                            }
                            catch( Exception e ) // should never happen
                            {
                                // Any failure, including one in getEngine or getFields, turns into
                                // a null result and is not reported.
                                formula = null;
                            }
                        }
                    }

                    // Only the first PropertyFormula is processed, even if a later one would have
                    // matched.
                    break;
                }
            }
        }
        return formula;
    }

    /**
     * For class BaseDataset
     */

    public static BaseDataset createDataset( Element element, ChartExtended chart )
    {
        // Stays null when the element has no type attribute or an empty one.
        BaseDataset data = null;
        String name = element.getAttribute( "type" );
        if( name.length() > 0 )
        {
            // The new dataset is bound to the chart and then reads its own properties from the
            // element's children.
            data = newDatasetByType( name, chart );
            NodeList nodeList = element.getChildNodes();
            data.readProperties( nodeList );
        }
        return data;
    }

    /**
     * Compares exactly and case-sensitively against the class names of the thirteen dataset
     * classes, each of which maps to a constructor of the same name; any other string returns
     * null.
     */
    private static BaseDataset newDatasetByType( String type, ChartExtended chart )
    {
        if( type.equals( "ForAllRecordsDataset" ) )
        {
            return new ForAllRecordsDataset( chart );
        }
        if( type.equals( "ForEachRecordDataset" ) )
        {
            return new ForEachRecordDataset( chart );
        }
        if( type.equals( "OneGroupDataset" ) )
        {
            return new OneGroupDataset( chart );
        }
        if( type.equals( "TwoGroupsDataset" ) )
        {
            return new TwoGroupsDataset( chart );
        }
        if( type.equals( "GanttForEachRecordDataset" ) )
        {
            return new GanttForEachRecordDataset( chart );
        }
        if( type.equals( "GanttOneGroupDataset" ) )
        {
            return new GanttOneGroupDataset( chart );
        }
        if( type.equals( "GanttTwoGroupsDataset" ) )
        {
            return new GanttTwoGroupsDataset( chart );
        }
        if( type.equals( "StockForAllRecordsDataset" ) )
        {
            return new StockForAllRecordsDataset( chart );
        }
        if( type.equals( "StockForEachRecordDataset" ) )
        {
            return new StockForEachRecordDataset( chart );
        }
        if( type.equals( "StockOneGroupDataset" ) )
        {
            return new StockOneGroupDataset( chart );
        }
        if( type.equals( "XYForAllRecordsDataset" ) )
        {
            return new XYForAllRecordsDataset( chart );
        }
        if( type.equals( "XYForEachRecordDataset" ) )
        {
            return new XYForEachRecordDataset( chart );
        }
        if( type.equals( "XYOneGroupDataset" ) )
        {
            return new XYOneGroupDataset( chart );
        }

        return null;
    }

    /**
     * For Fields
     */

    public static void writeField( PrintWriter out, int indent, Field field )
    {
        // A ReportException is printed to standard error and swallowed, so the caller cannot tell
        // whether the field was written.
        try
        {
            field.writeXml( out, indent );
        }
        catch( ReportException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Each Field child element becomes one summary field added to the dataset through
     * addSummaryField. Its settings come from Attribute children keyed by their name attribute,
     * and up to two referenced fields come from Reference children. Elements with other node names
     * are skipped.
     */
    public static void readSummaryFields( Element element, BaseDataset dataset, ChartExtended chart )
    {
        Fields fields = null;
        try
        {
            // If the engine's fields can't be reached, fields stays null and every reference below
            // resolves to null instead of throwing.
            fields = chart.getEngine().getFields();
        }
        catch( Exception e )
        {
            fields = null;
        }

        Element field;
        Node sub; // attribute,reference,nice summary fields.
        SummaryField datafield;

        int summaryOperation;//type Attribute
        int summaryNth;
        int chartFieldSelect;
        int summaryType;
        int groupNumberType;

        boolean showPercentVal;
        boolean executeOnDb;

        String title = null;//name Attribute
        int valueType = -1;//valueType Attribute

        Field refField = null;//name, Attribute
        String refName; //refname
        Field refField2 = null;

        NodeList nodeList = element.getChildNodes();
        summaryOperation = summaryNth = groupNumberType = summaryType = chartFieldSelect = 0;
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                field = (Element)nodeList.item( i );

                if( field.getNodeName().equals( "Field" ) )
                {
                    // Reset for every Field element so that values from one element never leak
                    // into the next; chartFieldSelect 2 and groupNumberType 3 are the values used
                    // when those attributes are absent.
                    title = null;
                    valueType = -1;
                    refField = null;
                    refField2 = null;
                    summaryOperation = summaryNth = summaryType = 0;
                    chartFieldSelect = 2;
                    groupNumberType = 3;
                    showPercentVal = executeOnDb = false;

                    String tmpType = "";
                    tmpType = field.getAttribute( "type" );

                    if( tmpType.length() > 0 )
                    {
                        XmlUtil.nameCodes.lookup( tmpType );
                    }

                    tmpType = field.getAttribute( "id" );
                    if( tmpType.length() > 0 )
                    {
                        Integer.parseInt( tmpType );
                    }

                    tmpType = field.getAttribute( "valueType" );
                    if( tmpType.length() > 0 )
                    {
                        // Stays -1 when the attribute is missing, which makes the setValueType
                        // call below be skipped.
                        valueType = Integer.parseInt( tmpType );
                    }

                    NodeList nodeList2 = field.getChildNodes();
                    for( int j = 0; j < nodeList2.getLength(); j++ )
                    {
                        sub = nodeList2.item( j );

                        if( sub instanceof Element )
                        {
                            // The loop variable now points at the child; the Field element's own
                            // attributes were read above, so nothing after this needs the outer
                            // element.
                            field = (Element)sub;
                            // An Attribute entry with an empty value leaves the default set above
                            // in place.
                            if( field.getNodeName().equals( "Attribute" ) )
                            {
                                String tmpName = field.getAttribute( "name" );
                                if( tmpName.length() > 0 )
                                {
                                    String tmpValue = field.getAttribute( "value" );
                                    if( tmpName.equals( "name" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            title = tmpValue;
                                        }
                                    }
                                    else if( tmpName.equals( "operation" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            // A non-numeric value here, or in any other integer
                                            // entry, throws NumberFormatException out of this
                                            // method.
                                            summaryOperation = Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "summary_nth" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            summaryNth = Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "summary_type" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            summaryType = Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "chartFieldSelect" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            chartFieldSelect = Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "group_number" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            // parsed but not evaluated
                                            Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "group number type" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            groupNumberType = Integer.parseInt( tmpValue );
                                        }
                                    }
                                    else if( tmpName.equals( "show as percent value" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            // Only "true" in any letter case gives true; other
                                            // non-empty text gives false.
                                            showPercentVal = Boolean.valueOf( tmpValue ).booleanValue();
                                        }
                                    }
                                    else if( tmpName.equals( "execute on db" ) )
                                    {
                                        if( tmpValue.length() > 0 )
                                        {
                                            executeOnDb = Boolean.valueOf( tmpValue ).booleanValue();
                                        }
                                    }
                                }
                            }
                            // Checked after the Attribute branch and not chained with it, but a
                            // child has one node name, so at most one of the two branches runs.
                            if( field.getNodeName().equals( "Reference" ) )
                            {
                                tmpType = field.getAttribute( "type" );
                                refName = field.getAttribute( "refname" );

                                String tmpName = field.getAttribute( "name" );
                                if( tmpName.length() > 0 )
                                {
                                    // A reference named "id" supplies the main summarized field
                                    // and "2ndField" the second one; a repeated name overwrites
                                    // the earlier lookup.
                                    if( tmpName.equals( "id" ) )
                                    {
                                        refField = findField( fields, tmpType, refName );
                                    }
                                    if( tmpName.equals( "2ndField" ) )
                                    {
                                        refField2 = findField( fields, tmpType, refName );
                                    }
                                }
                            }
                        }
                    }

                    // Where the result lands depends on the dataset type; a null result makes the
                    // first setter call below throw, and the catch absorbs it.
                    datafield = addSummaryField( summaryOperation, refField, refField2, summaryNth, dataset );

                    try
                    {
                        if( title != null )
                        {
                            datafield.setName( title );
                        }

                        if( valueType != -1 )
                        {
                            datafield.setValueType( valueType );
                        }

                        datafield.setSummaryFieldType( groupNumberType );
                        datafield.setChartFieldSelect( chartFieldSelect );
                        // The parsed summary_type is stored directly in the field's flags without
                        // any range check.
                        datafield.typeFlags = summaryType;

                        datafield.setShowPercentVal( showPercentVal );
                        datafield.executeOnDb = executeOnDb;
                    }
                    catch( Exception e )
                    {
                        // ignored, the field is left as it is
                    }
                }
            }
        }
    }

    /**
     * Resolves a reference by kind: DatabaseField, FormulaField, SqlExprField or SummaryField. It
     * returns null for any other kind, for an empty kind or name, or when fields is null.
     */
    private static Field findField( Fields fields, String tmpType, String refName )
    {
        Field refField = null;
        if( fields != null && tmpType.length() > 0 && refName.length() > 0 )
        {
            if( tmpType.equals( "DatabaseField" ) )
            {
                refField = fields.getDatabaseField( refName );
            }
            else if( tmpType.equals( "FormulaField" ) )
            {
                refField = fields.getFormulaField( refName );
            }
            else if( tmpType.equals( "SqlExprField" ) )
            {
                refField = fields.getSQLExpressionField( refName );
            }
            else if( tmpType.equals( "SummaryField" ) )
            {
                refField = fields.getSummaryField( refName );
            }
        }
        return refField;
    }

    /**
     * Places one summary field into the dataset. ForAllRecords datasets append it; TwoGroups
     * datasets set their single data field; XY, Gantt and Stock datasets fill their first empty
     * slot in a fixed order. The type checks are not chained with else, so a dataset matching
     * several of them runs every matching branch and the last result is returned. Null comes back
     * when no slot is free, no branch matches, or addDataField reports failure.
     */
    private static SummaryField addSummaryField( int summaryOperation, Field refField, Field refField2, int summaryNth, BaseDataset dataset )
    {
        SummaryField datafield = null;
        boolean success;

        if( dataset instanceof ForAllRecordsDataset )
        {
            success = ( (ForAllRecordsDataset)dataset ).addDataField( summaryOperation, refField, refField2, summaryNth );
            if( success )
            {
                // The field at the last index, count - 1, is taken as the one just added.
                int count = ( (ForAllRecordsDataset)dataset ).getDataFieldsCount();
                datafield = ( (ForAllRecordsDataset)dataset ).getDataField( count - 1 );
            }
        }

        // Each call overwrites the single data field, so with several Field elements only the last
        // one's settings remain.
        if( dataset instanceof TwoGroupsDataset )
        {
            ( (TwoGroupsDataset)dataset ).setDataField( summaryOperation, refField, refField2, summaryNth );
            datafield = ( (TwoGroupsDataset)dataset ).getDataField();
        }

        if( dataset instanceof XYForAllRecordsDataset )
        {
            // Slots fill in the order X, Y, size; for example the third Field element lands in the
            // size field, and a fourth finds every slot taken and returns null.
            if( ( (XYForAllRecordsDataset)dataset ).getXField() == null )
            {
                ( (XYForAllRecordsDataset)dataset ).setXField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (XYForAllRecordsDataset)dataset ).getXField();
            }
            else if( ( (XYForAllRecordsDataset)dataset ).getYField() == null )
            {
                ( (XYForAllRecordsDataset)dataset ).setYField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (XYForAllRecordsDataset)dataset ).getYField();
            }
            else if( ( (XYForAllRecordsDataset)dataset ).getSizeField() == null )
            {
                ( (XYForAllRecordsDataset)dataset ).setSizeField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (XYForAllRecordsDataset)dataset ).getSizeField();
            }
        }

        if( dataset instanceof GanttForEachRecordDataset )
        {
            // Slots fill in the order start, end, progress, one per Field element.
            if( ( (GanttForEachRecordDataset)dataset ).getStartField() == null )
            {
                ( (GanttForEachRecordDataset)dataset ).setStartField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (GanttForEachRecordDataset)dataset ).getStartField();
            }
            else if( ( (GanttForEachRecordDataset)dataset ).getEndField() == null )
            {
                ( (GanttForEachRecordDataset)dataset ).setEndField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (GanttForEachRecordDataset)dataset ).getEndField();
            }
            else if( ( (GanttForEachRecordDataset)dataset ).getProgressField() == null )
            {
                ( (GanttForEachRecordDataset)dataset ).setProgressField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (GanttForEachRecordDataset)dataset ).getProgressField();
            }
        }

        if( dataset instanceof StockForAllRecordsDataset )
        {
            // Slots fill in the order low, high, open, close; a fifth Field element finds all four
            // set and gets null.
            if( ( (StockForAllRecordsDataset)dataset ).getLowField() == null )
            {
                ( (StockForAllRecordsDataset)dataset ).setLowField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (StockForAllRecordsDataset)dataset ).getLowField();
            }
            else if( ( (StockForAllRecordsDataset)dataset ).getHighField() == null )
            {
                ( (StockForAllRecordsDataset)dataset ).setHighField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (StockForAllRecordsDataset)dataset ).getHighField();
            }
            else if( ( (StockForAllRecordsDataset)dataset ).getOpenField() == null )
            {
                ( (StockForAllRecordsDataset)dataset ).setOpenField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (StockForAllRecordsDataset)dataset ).getOpenField();
            }
            else if( ( (StockForAllRecordsDataset)dataset ).getCloseField() == null )
            {
                ( (StockForAllRecordsDataset)dataset ).setCloseField( summaryOperation, refField, refField2, summaryNth );
                datafield = ( (StockForAllRecordsDataset)dataset ).getCloseField();
            }
        }
        return datafield;
    }

    /**
     * Writes an opening CategoryGroup or SeriesGroup element, the group's properties, then the
     * closing element. The post-increment gives indStr the original indent for both tags and
     * passes indent + 1 to the properties; for example indent 2 puts the tags at level 2 and the
     * properties at level 3.
     */
    public static void writeGroup( PrintWriter out, int indent, Group group, boolean category )
    {
        String indStr = XmlUtil.indent( indent++ );
        String closeS = null;
        String name = null;

        if( category )
        {
            name = "CategoryGroup";
        }
        else
        {
            name = "SeriesGroup";
        }

        ChartXmlWriter.writeElement( out, indStr, name, closeS, false );
        group.writeProperties( out, indent, false );
        ChartXmlWriter.writeElement( out, indStr, name, closeS, true );
    }

    /**
     * Each CategoryGroup or SeriesGroup child is read into sort, naming and order settings plus
     * one referenced field. assignGroup binds that field as a group of the dataset, and the
     * settings are then applied to the returned group. Other child elements are skipped.
     */
    public static void readGroups( Element element, BaseDataset data, ChartExtended chart )
    {
        Fields fields = null;
        try
        {
            fields = chart.getEngine().getFields();
        }
        catch( Exception e )
        {
            fields = null;
        }

        Element field;

        int sortData;//name Attribute
        int customizeGroupName;
        FormulaField groupNameFormula = null;
        BySummaryOrder bySummaryOrder = null;
        SpecifiedOrder specifiedOrder = null;

        Group group = null;
        Field refField = null;//name, Attribute
        String refName; // refname

        String nodeName = null;

        NodeList nodeList = element.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                field = (Element)nodeList.item( i );

                if( field.getNodeName().equals( "CategoryGroup" ) || field.getNodeName().equals( "SeriesGroup" ) )
                {
                    // Reset per group element; -1 marks a setting whose attribute was absent.
                    refField = null;
                    sortData = -1;
                    customizeGroupName = -1;
                    groupNameFormula = null;
                    bySummaryOrder = null;
                    specifiedOrder = null;

                    // Saved before the loop below reuses field for the children, since assignGroup
                    // needs the outer element's name.
                    nodeName = field.getNodeName();

                    NodeList nodeList2 = field.getChildNodes();

                    for( int j = 0; j < nodeList2.getLength(); j++ )
                    {
                        if( nodeList2.item( j ) instanceof Element )
                        {
                            field = (Element)nodeList2.item( j );
                            if( field.getNodeName().equals( "Attribute" ) )
                            {
                                String tmpName = field.getAttribute( "name" );
                                if( tmpName.length() > 0 && tmpName.equals( "sort_type" ) )
                                {
                                    String tmpValue = field.getAttribute( "value" );
                                    if( tmpValue.length() > 0 )
                                    {
                                        sortData = Integer.parseInt( tmpValue );
                                    }
                                    // Skips the remaining node-name checks for this child, which
                                    // could not match an Attribute element anyway.
                                    continue;
                                }
                                else if( tmpName.length() > 0 && tmpName.equals( "customize group name" ) )
                                {
                                    String tmpValue = field.getAttribute( "value" );
                                    if( tmpValue.length() > 0 )
                                    {
                                        customizeGroupName = Integer.parseInt( tmpValue );
                                    }
                                    continue;
                                }
                            }
                            // The formula is built and registered in the engine's fields as soon
                            // as it is read, whether or not it is later attached to the group.
                            if( field.getNodeName().equals( "PropertyFormula" ) )
                            {
                                groupNameFormula = readPropertyFormula( field, chart );
                            }
                            else if( field.getNodeName().equals( "Reference" ) )
                            {
                                String tmpType = field.getAttribute( "type" );
                                refName = field.getAttribute( "refname" );

                                // Only database, formula and SQL expression fields are accepted
                                // here; a SummaryField kind leaves refField unchanged.
                                if( fields != null && tmpType.length() > 0 && refName.length() > 0 )
                                {
                                    if( tmpType.equals( "DatabaseField" ) )
                                    {
                                        refField = fields.getDatabaseField( refName );
                                    }
                                    else if( tmpType.equals( "FormulaField" ) )
                                    {
                                        refField = fields.getFormulaField( refName );
                                    }
                                    else if( tmpType.equals( "SqlExprField" ) )
                                    {
                                        refField = fields.getSQLExpressionField( refName );
                                    }
                                }
                            }
                            if( field.getNodeName().equals( "GroupBySummary" ) )
                            {
                                // The owner is set before readProperties runs, so the order is
                                // linked to the chart while its properties are read.
                                bySummaryOrder = new BySummaryOrder();
                                bySummaryOrder.owner = chart.orderOwner;
                                bySummaryOrder.readProperties( field );
                            }
                            else if( field.getNodeName().equals( "ValueRangeList" ) )
                            {
                                specifiedOrder = new SpecifiedOrder();
                                specifiedOrder.owner = chart.orderOwner;
                                specifiedOrder.readProperties( field );
                            }
                        }
                    }

                    // Without a resolved reference no group is bound to the dataset.
                    if( refField != null )
                    {
                        group = assignGroup( refField, nodeName, data );
                    }
                    if( group != null )
                    {
                        try
                        {
                            // Only sort values 0 through 4 are passed on; for example 7 is read
                            // but never applied.
                            if( sortData != -1 && sortData >= 0 && sortData <= 4 )
                            {
                                group.setSort( sortData );
                            }
                            // Only the values 0, 1 and 2 set the customize mode; other values skip
                            // this call.
                            if( customizeGroupName == 0 || customizeGroupName == 1 || customizeGroupName == 2 )
                            {
                                group.setCustomizeGroupNameField( customizeGroupName );
                            }
                            // The formula is attached for any value other than -1 and 0, so a
                            // value of 5 attaches it even though the mode call above was skipped.
                            if( customizeGroupName != -1 )
                            {
                                if( customizeGroupName != 0 )
                                {
                                    if( groupNameFormula != null )
                                    {
                                        group.setGroupNameFormula( groupNameFormula );
                                    }
                                }
                            }
                            // Sort type 4 uses the by-summary order and sort type 3 the specified
                            // order; an order read under any other sort type is dropped.
                            if( sortData == 4 )
                            {
                                if( bySummaryOrder != null )
                                {
                                    group.setBySummaryOrder( bySummaryOrder );
                                }
                            }
                            if( sortData == 3 )
                            {
                                if( specifiedOrder != null )
                                {
                                    group.setSpecifiedOrder( specifiedOrder );
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            // ignored, the group is left as it is
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the referenced field as a group of the dataset and returns that group, or null when no
     * type matches. The one-group datasets (OneGroup, StockOneGroup and XYOneGroup) always set
     * their category group, whatever the node name.
     */
    private static Group assignGroup( Field refField, String nodeName, BaseDataset data )
    {
        Group group = null;

        if( data instanceof OneGroupDataset )
        {
            ( (OneGroupDataset)data ).setCategoryGroup( refField );
            group = ( (OneGroupDataset)data ).getCategoryGroup();
        }
        if( data instanceof StockOneGroupDataset )
        {
            ( (StockOneGroupDataset)data ).setCategoryGroup( refField );
            group = ( (StockOneGroupDataset)data ).getCategoryGroup();
        }
        if( data instanceof XYOneGroupDataset )
        {
            ( (XYOneGroupDataset)data ).setCategoryGroup( refField );
            group = ( (XYOneGroupDataset)data ).getCategoryGroup();
        }

        if( data instanceof TwoGroupsDataset )
        {
            if( nodeName.equals( "CategoryGroup" ) )
            {
                ( (TwoGroupsDataset)data ).setCategoryGroup( refField );
                group = ( (TwoGroupsDataset)data ).getCategoryGroup();
            }
            else if( nodeName.equals( "SeriesGroup" ) )
            {
                // A series group is only bound while the dataset has no data field yet, so for
                // these datasets groups must be read before summary fields or the series group is
                // skipped.
                if( ( (TwoGroupsDataset)data ).getDataField() == null )
                {
                    ( (TwoGroupsDataset)data ).setSeriesGroup( refField );
                    group = ( (TwoGroupsDataset)data ).getSeriesGroup();
                }
            }
        }

        if( data instanceof GanttOneGroupDataset )
        {
            if( nodeName.equals( "CategoryGroup" ) )
            {
                ( (GanttOneGroupDataset)data ).setCategoryGroup( refField );
                group = ( (GanttOneGroupDataset)data ).getCategoryGroup();
            }
            else if( nodeName.equals( "SeriesGroup" ) )
            {
                ( (GanttTwoGroupsDataset)data ).setSeriesGroup( refField );
                group = ( (GanttTwoGroupsDataset)data ).getSeriesGroup();
            }
        }
        return group;
    }

    /**
     * Builds a formula from one PropertyFormula element and returns null for any other element or
     * when creation throws. Unlike readColorFormula, it keeps any valueType, maps propertyType
     * through PropertyKeys.lookupId, and treats only children named Attribute as settings.
     */
    private static FormulaField readPropertyFormula( Element element, ChartExtended chart )
    {
        FormulaField propertyFormula = null;

        String logic = "";
        String name = null;

        // Both stay -1 when their attributes are missing; a valueType of -1 is still passed to
        // setValueType below.
        int valueType = -1;
        int propertyType = -1;

        boolean basicSyntax;
        int syntax;
        Element child;
        Node node;

        if( element.getNodeName().equals( "PropertyFormula" ) )
        {
            syntax = 1001;

            logic = "";
            name = "";

            String tmpValueType = "";
            String tmpPropertyType = "";

            tmpValueType = element.getAttribute( "valueType" );
            if( tmpValueType.length() > 0 )
            {
                valueType = Integer.parseInt( tmpValueType );
            }

            tmpPropertyType = element.getAttribute( "propertyType" );
            if( tmpPropertyType.length() > 0 )
            {

                propertyType = PropertyKeys.lookupId( tmpPropertyType );
            }

            NodeList childList = element.getChildNodes();

            for( int j = 0; j < childList.getLength(); j++ )
            {
                node = childList.item( j );
                if( node instanceof Element )
                {
                    child = (Element)node;
                    // The variable is reused to hold the child's node name, because the
                    // propertyType attribute was already converted above.
                    tmpPropertyType = child.getNodeName();
                    if( tmpPropertyType.equals( "Attribute" ) )
                    {
                        name = child.getAttribute( "name" );
                        if( name.length() > 0 )
                        {
                            if( name.equals( "basic syntax" ) )
                            {
                                String bSyntax = child.getAttribute( "value" );
                                if( bSyntax.length() > 0 )
                                {
                                    basicSyntax = Boolean.valueOf( bSyntax ).booleanValue();
                                    if( basicSyntax )
                                    {
                                        syntax = 1002;
                                    }
                                    else
                                    {
                                        syntax = 1001;
                                    }
                                }
                            }
                        }
                    }
                }
                else if( node.getNodeType() == Node.CDATA_SECTION_NODE )
                {
                    // The last CDATA section wins when there are several.
                    logic = node.getNodeValue();
                }
            }


            try
            {
                propertyFormula = chart.getEngine().getFields().addFormulaField( "", logic.trim(), 3 );
                // The property code is set only when lookupId returned something other than -1.
                if( propertyType != -1 )
                {
                    propertyFormula.propertyTypeCode = propertyType;
                }
                propertyFormula.setValueType( valueType );
                propertyFormula.setSyntax( syntax );
            }
            catch( Exception e ) // should never happen
            {
                propertyFormula = null;
            }
        }
        return propertyFormula;
    }

    /**
     * Sets the label field of a ForEachRecordDataset from the first Reference child whose name
     * attribute is non-empty, then returns, so later references are ignored. An unresolved
     * reference sets the label field to null. For other dataset types the loop runs without
     * effect, and it does nothing if the element is not a LabelField.
     */
    public static void readLabelField( Element element, BaseDataset data, ChartExtended chart )
    {
        Fields fields = null;
        try
        {
            fields = chart.getEngine().getFields();
        }
        catch( Exception e )
        {
            fields = null;
        }

        Field refField = null;

        String tmpType;
        String refName;
        String name;

        Element field;

        NodeList nodeList = element.getChildNodes();

        if( element.getNodeName().equals( "LabelField" ) )
        {
            for( int i = 0; i < nodeList.getLength(); i++ )
            {
                if( nodeList.item( i ) instanceof Element )
                {
                    field = (Element)nodeList.item( i );
                    if( field.getNodeName().equals( "Reference" ) )
                    {
                        tmpType = field.getAttribute( "type" );
                        refName = field.getAttribute( "refname" );

                        // The name value is only tested for being non-empty; which name it has
                        // does not matter.
                        if( ( name = field.getAttribute( "name" ) ).length() > 0 )
                        {
                            refField = null;
                            if( fields != null )
                            {
                                refField = findField( fields, tmpType, refName );
                            }
                            if( data instanceof ForEachRecordDataset )
                            {
                                ( (ForEachRecordDataset)data ).setLabelField( refField );
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

}
