package com.inet.report;

import com.inet.report.chart.XMLUtilities;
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
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Font;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads and writes the report parts of a chart: the summary fields and groups of its dataset, the label field,
 * property formulas, fonts and formats. The chart properties are read from a DOM; the field, group and formula
 * elements have the same form as in the report, so they are written by the report's own writers and their
 * content is read back by the report's own node parsers.
 */
public class ChartXMLUtils {

    /**
     * Writes the property formula as a <code>PropertyFormula</code> element.
     *
     * @param sb the buffer to write to
     * @param indent the indent level
     * @param formula the property formula
     * @param propertyType the name of the chart property, read back by {@link #getPropertyFormula}
     */
    public static void savePropertyFormula( StringBuilder sb, int indent, FormulaField formula, String propertyType ) {
        formula.savePropertyFormulaXML2( sb, indent, propertyType );
    }

    /**
     * Returns the property formula of the first <code>PropertyFormula</code> element of the nodes whose property
     * type is the given one.
     *
     * @param nodes the child nodes of a chart element
     * @param chart the chart the formula belongs to
     * @param propertyType the name of the chart property
     * @return the formula or null if there is none for this property
     */
    public static FormulaField getPropertyFormula( NodeList nodes, Chart2 chart, String propertyType ) {
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element el = (Element)nodes.item( i );
            if( el.getNodeName().equals( XMLTag.PropertyFormula.name() )
                && isSameProperty( el.getAttribute( "propertyType" ), propertyType ) ) {
                return readPropertyFormula( el, chart.renderer, propertyType );
            }
        }
        return null;
    }

    /**
     * Whether the written property type names the requested property, by name or by the token both names stand
     * for.
     */
    private static boolean isSameProperty( String written, String requested ) {
        if( written.equals( requested ) ) {
            return true;
        }
        int token = PropertyConstants.toToken( requested );
        return token != -1 && token == PropertyConstants.toToken( written );
    }

    /**
     * Creates the property formula of a <code>PropertyFormula</code> element the way the report reader does: its
     * attributes and text go to the formula's node parser, and the end of the element sets the formula.
     */
    private static FormulaField readPropertyFormula( Element el, RendererBase renderer, String propertyType ) {
        FormulaField formula = new FormulaField( renderer );
        formula.setFormulaType( FormulaField.FORMULA_PROPERTY );
        formula.setFormulaWithoutParsing( "" );
        formula.propertyType = PropertyConstants.toToken( propertyType );
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            replay( formula, el, map );
            formula.parseEndElement( null, el.getNodeName(), map );
        } catch( FatalParserException e ) {
            BaseUtils.printStackTrace( e );
            return null;
        }
        return formula;
    }

    /**
     * Writes a summary field of the dataset as a <code>Field</code> element. An empty slot writes nothing; the
     * reader fills the slots of a dataset in the order the fields are written.
     *
     * @param pw the writer
     * @param indent the indent level
     * @param field the summary field or null for an empty slot
     */
    public static void saveField( PrintWriter pw, int indent, SummaryField field ) {
        if( field != null ) {
            field.saveXML2( pw, indent );
        }
    }

    /**
     * Reads the <code>Field</code> elements of a <code>Sums</code> element into the dataset. Each field takes the
     * next free place of the dataset, see {@link #saveField}.
     *
     * @param sums the <code>Sums</code> element
     * @param dataset the dataset to fill
     * @param chart the chart of the dataset
     */
    public static void readField( Element sums, BaseDataset dataset, Chart2 chart ) {
        NodeList list = sums.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !( list.item( i ) instanceof Element ) || !list.item( i ).getNodeName().equals( "Field" ) ) {
                continue;
            }
            Element el = (Element)list.item( i );
            int operation = 0;
            int nth = 0;
            Field field = null;
            Field field2nd = null;
            NodeList props = el.getChildNodes();
            for( int p = 0; p < props.getLength(); p++ ) {
                if( !( props.item( p ) instanceof Element ) ) {
                    continue;
                }
                Element prop = (Element)props.item( p );
                String name = prop.getNodeName();
                if( name.equals( "Reference" ) ) {
                    if( prop.getAttribute( "name" ).equals( "id" ) ) {
                        field = findField( prop, chart );
                    } else if( prop.getAttribute( "name" ).equals( "2ndField" ) ) {
                        field2nd = findField( prop, chart );
                    }
                } else if( name.equals( SummaryField.SummaryFieldAttributeTag.Operation.name() ) ) {
                    operation = Integer.parseInt( prop.getAttribute( "value" ) );
                } else if( name.equals( SummaryField.SummaryFieldAttributeTag.SummaryNth.name() ) ) {
                    nth = Integer.parseInt( prop.getAttribute( "value" ) );
                }
            }
            SummaryField sum;
            try {
                sum = addSummaryField( dataset, operation, field, field2nd, nth );
            } catch( IllegalArgumentException e ) {
                BaseUtils.error( "[Chart] summary field not read: " + e.getMessage() );
                continue;
            }
            if( sum == null ) {
                continue;
            }
            // the remaining properties as the report reader reads them; the groups of a chart summary come from its
            // dataset and not from the group numbers
            for( int p = 0; p < props.getLength(); p++ ) {
                if( !( props.item( p ) instanceof Element ) ) {
                    continue;
                }
                Element prop = (Element)props.item( p );
                String name = prop.getNodeName();
                try {
                    if( name.equals( "Reference" ) ) {
                        String refName = prop.getAttribute( "name" );
                        if( refName.equals( "reset_field" ) ) {
                            sum.setResetField( findField( prop, chart ) );
                        } else if( refName.equals( "change_field" ) ) {
                            sum.setChangeField( findField( prop, chart ) );
                        }
                    } else if( !name.equals( SummaryField.SummaryFieldAttributeTag.GroupNumber.name() )
                        && !name.equals( SummaryField.SummaryFieldAttributeTag.ResetGroupNumber.name() ) ) {
                        sum.readFieldProps( name, getAttributes( prop ) );
                    }
                } catch( Exception e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        dataset.updateReferences();
    }

    /**
     * Adds a summary field to the next free place of the dataset.
     *
     * @return the new summary field or null if the dataset has no free place
     */
    private static SummaryField addSummaryField( BaseDataset dataset, int operation, Field field, Field field2nd, int nth ) {
        if( dataset instanceof ForAllRecordsDataset ) {
            ForAllRecordsDataset ds = (ForAllRecordsDataset)dataset;
            ds.addDataField( operation, field, field2nd, nth );
            return ds.getDataField( ds.getDataFieldsCount() - 1 );
        }
        if( dataset instanceof TwoGroupsDataset ) {
            TwoGroupsDataset ds = (TwoGroupsDataset)dataset;
            ds.setDataField( operation, field, field2nd, nth );
            return ds.getDataField();
        }
        if( dataset instanceof XYForAllRecordsDataset ) {
            XYForAllRecordsDataset ds = (XYForAllRecordsDataset)dataset;
            if( ds.getXField() == null ) {
                ds.setXField( operation, field, field2nd, nth );
                return ds.getXField();
            } else if( ds.getYField() == null ) {
                ds.setYField( operation, field, field2nd, nth );
                return ds.getYField();
            } else if( ds.getSizeField() == null ) {
                ds.setSizeField( operation, field, field2nd, nth );
                return ds.getSizeField();
            }
        }
        if( dataset instanceof GanttForEachRecordDataset ) {
            GanttForEachRecordDataset ds = (GanttForEachRecordDataset)dataset;
            if( ds.getStartField() == null ) {
                ds.setStartField( operation, field, field2nd, nth );
                return ds.getStartField();
            } else if( ds.getEndField() == null ) {
                ds.setEndField( operation, field, field2nd, nth );
                return ds.getEndField();
            } else if( ds.getProgressField() == null ) {
                ds.setProgressField( operation, field, field2nd, nth );
                return ds.getProgressField();
            }
        }
        if( dataset instanceof StockForAllRecordsDataset ) {
            StockForAllRecordsDataset ds = (StockForAllRecordsDataset)dataset;
            if( ds.getLowField() == null ) {
                ds.setLowField( operation, field, field2nd, nth );
                return ds.getLowField();
            } else if( ds.getHighField() == null ) {
                ds.setHighField( operation, field, field2nd, nth );
                return ds.getHighField();
            } else if( ds.getOpenField() == null ) {
                ds.setOpenField( operation, field, field2nd, nth );
                return ds.getOpenField();
            } else if( ds.getCloseField() == null ) {
                ds.setCloseField( operation, field, field2nd, nth );
                return ds.getCloseField();
            }
        }
        return null;
    }

    /**
     * Writes a group of the dataset as <code>CategoryGroup</code> or <code>SeriesGroup</code> element with the
     * properties of the group. A missing group writes nothing.
     *
     * @param pw the writer
     * @param indent the indent level
     * @param group the group or null
     * @param isCategoryGroup true for the category group, false for the series group
     */
    public static void saveGroup( PrintWriter pw, int indent, Group group, boolean isCategoryGroup ) {
        if( group == null ) {
            return;
        }
        String tag = isCategoryGroup ? XMLUtilities.TOKEN_CATEGORY_GROUP : XMLUtilities.TOKEN_SERIES_GROUP;
        String ind = BaseUtils.getIndent( indent );
        XMLUtilities.writeExpandedToken( pw, ind, tag, null, false );
        group.printPropertiesXML2( pw, indent + 1, false );
        XMLUtilities.writeExpandedToken( pw, ind, tag, null, true );
    }

    /**
     * Reads the <code>CategoryGroup</code> and <code>SeriesGroup</code> elements of a <code>Groups</code> element
     * and sets them as groups of the dataset. The summary fields of the dataset must be read before, because a
     * sort by summary refers to them.
     *
     * @param groups the <code>Groups</code> element
     * @param dataset the dataset
     * @param chart the chart of the dataset
     */
    public static void readGroup( Element groups, BaseDataset dataset, Chart2 chart ) {
        NodeList list = groups.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !( list.item( i ) instanceof Element ) ) {
                continue;
            }
            Element el = (Element)list.item( i );
            boolean isCategoryGroup = el.getNodeName().equals( XMLUtilities.TOKEN_CATEGORY_GROUP );
            if( !isCategoryGroup && !el.getNodeName().equals( XMLUtilities.TOKEN_SERIES_GROUP ) ) {
                continue;
            }
            Field field = null;
            NodeList props = el.getChildNodes();
            for( int p = 0; p < props.getLength() && field == null; p++ ) {
                Node prop = props.item( p );
                if( prop instanceof Element && prop.getNodeName().equals( "Reference" )
                    && ( (Element)prop ).getAttribute( "name" ).equals( "id" ) ) {
                    field = findField( (Element)prop, chart );
                }
            }
            if( field == null ) {
                BaseUtils.error( "[Chart] group without field." );
                continue;
            }
            Group group;
            try {
                group = setGroup( dataset, field, isCategoryGroup );
            } catch( IllegalArgumentException e ) {
                BaseUtils.error( "[Chart] group not read: " + e.getMessage() );
                continue;
            }
            if( group == null ) {
                continue;
            }
            readGroupProperties( group, el, dataset );
        }
        dataset.updateReferences();
    }

    /**
     * Sets the group with the field as category or series group of the dataset.
     *
     * @return the group of the dataset or null if the dataset has no such group
     */
    private static Group setGroup( BaseDataset dataset, Field field, boolean isCategoryGroup ) {
        if( dataset instanceof TwoGroupsDataset ) {
            TwoGroupsDataset ds = (TwoGroupsDataset)dataset;
            if( isCategoryGroup ) {
                ds.setCategoryGroup( field );
                return ds.getCategoryGroup();
            }
            ds.setSeriesGroup( field );
            return ds.getSeriesGroup();
        }
        if( dataset instanceof GanttOneGroupDataset ) {
            if( isCategoryGroup ) {
                ( (GanttOneGroupDataset)dataset ).setCategoryGroup( field );
                return ( (GanttOneGroupDataset)dataset ).getCategoryGroup();
            }
            if( dataset instanceof GanttTwoGroupsDataset ) {
                ( (GanttTwoGroupsDataset)dataset ).setSeriesGroup( field );
                return ( (GanttTwoGroupsDataset)dataset ).getSeriesGroup();
            }
            return null;
        }
        if( !isCategoryGroup ) {
            return null;
        }
        if( dataset instanceof OneGroupDataset ) {
            ( (OneGroupDataset)dataset ).setCategoryGroup( field );
            return ( (OneGroupDataset)dataset ).getCategoryGroup();
        }
        if( dataset instanceof StockOneGroupDataset ) {
            ( (StockOneGroupDataset)dataset ).setCategoryGroup( field );
            return ( (StockOneGroupDataset)dataset ).getCategoryGroup();
        }
        if( dataset instanceof XYOneGroupDataset ) {
            ( (XYOneGroupDataset)dataset ).setCategoryGroup( field );
            return ( (XYOneGroupDataset)dataset ).getCategoryGroup();
        }
        return null;
    }

    /**
     * Reads the properties of a group element into the group through the group's node parser, as the report
     * reader does. A sort by summary refers to summary fields of the dataset, which the report does not know.
     */
    private static void readGroupProperties( Group group, Element el, BaseDataset dataset ) {
        Map<String, Object> map = new HashMap<String, Object>();
        NodeList props = el.getChildNodes();
        for( int p = 0; p < props.getLength(); p++ ) {
            if( !( props.item( p ) instanceof Element ) ) {
                continue;
            }
            Element prop = (Element)props.item( p );
            String name = prop.getNodeName();
            if( name.equals( "Reference" ) ) {
                // the field of the group is already set
                continue;
            }
            try {
                NodeParser sub = group.parseElement( null, name, getAttributes( prop ), map );
                if( sub instanceof BySummaryOrder ) {
                    readBySummaryOrder( (BySummaryOrder)sub, prop, dataset, map );
                    if( ( (BySummaryOrder)sub ).getSummaryFieldCount() == 0 ) {
                        // the summary is not in the dataset
                        group.setSort( 0 );
                    }
                } else if( sub != null ) {
                    replay( sub, prop, map );
                    endElement( sub, name, map );
                } else {
                    endElement( group, name, map );
                }
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Reads a <code>GroupBySummary</code> element: the references name summary fields of the dataset, the other
     * properties go to the node parser of the order.
     */
    private static void readBySummaryOrder( BySummaryOrder order, Element el, BaseDataset dataset, Map<String, Object> map )
                    throws FatalParserException {
        NodeList props = el.getChildNodes();
        for( int p = 0; p < props.getLength(); p++ ) {
            if( !( props.item( p ) instanceof Element ) ) {
                continue;
            }
            Element prop = (Element)props.item( p );
            if( prop.getNodeName().equals( "Reference" ) ) {
                String name = getReferenceName( prop );
                if( name.startsWith( "#" ) ) {
                    name = name.substring( 1 );
                }
                SummaryField sum = name.length() > 0 ? dataset.getDataField( name ) : null;
                if( sum != null ) {
                    order.addSummaryField( sum );
                } else {
                    BaseUtils.error( "[Chart] summary field " + name + " of the group sort not found." );
                }
            } else {
                NodeParser sub = order.parseElement( null, prop.getNodeName(), getAttributes( prop ), map );
                replay( sub != null ? sub : order, prop, map );
                endElement( sub != null ? sub : order, prop.getNodeName(), map );
            }
        }
        endElement( order, el.getNodeName(), map );
    }

    /**
     * Writes the reference to the field, as the label field of a dataset.
     *
     * @param pw the writer
     * @param indent the indent level
     * @param field the field
     */
    public static void saveReferenceOfField( PrintWriter pw, int indent, Field field ) {
        StringBuilder sb = new StringBuilder();
        CoderXML.writeFieldReferenceXML2( sb, indent, field, "id" );
        pw.print( sb );
    }

    /**
     * Reads the label field from a <code>LabelField</code> element into the dataset.
     *
     * @param labelField the <code>LabelField</code> element
     * @param dataset the dataset, a ForEachRecordDataset
     * @param chart the chart of the dataset
     */
    public static void readOthers( Element labelField, BaseDataset dataset, Chart2 chart ) {
        if( !( dataset instanceof ForEachRecordDataset ) ) {
            return;
        }
        NodeList list = labelField.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( list.item( i ) instanceof Element && list.item( i ).getNodeName().equals( "Reference" ) ) {
                Field field = findField( (Element)list.item( i ), chart );
                if( field != null ) {
                    ( (ForEachRecordDataset)dataset ).setLabelField( field );
                }
                return;
            }
        }
    }

    /**
     * Reads the font of the children of a <code>FontProperties</code> element, as written by
     * {@link XMLUtilities#writeFontXML2}. Missing parts are SansSerif, plain and 12 point.
     *
     * @param nodes the children of the <code>FontProperties</code> element
     * @return the font
     */
    public static Font readFontXML2( NodeList nodes ) {
        String name = "SansSerif";
        int style = Font.PLAIN;
        int size = 12;
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element el = (Element)nodes.item( i );
            String value = el.getAttribute( XMLUtilities.ATTRIBUTE_VALUE );
            if( value.length() == 0 ) {
                continue;
            }
            if( el.getNodeName().equals( XMLUtilities.FONT_NAME ) ) {
                name = value;
            } else if( el.getNodeName().equals( XMLUtilities.FONT_SIZE ) ) {
                size = Integer.parseInt( value );
            } else if( el.getNodeName().equals( XMLUtilities.FONT_STYLE ) ) {
                style = Integer.parseInt( value );
            }
        }
        return new Font( name, style, size );
    }

    /**
     * Reads the font color of the children of a <code>FontProperties</code> element, as written by
     * {@link XMLUtilities#writeFontXML2}.
     *
     * @param nodes the children of the <code>FontProperties</code> element
     * @return the color, 0 (black) if there is none
     */
    public static int readFontColorXML2( NodeList nodes ) {
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element && nodes.item( i ).getNodeName().equals( XMLUtilities.FONT_COLOR ) ) {
                String value = ( (Element)nodes.item( i ) ).getAttribute( XMLUtilities.ATTRIBUTE_VALUE );
                if( value.length() > 0 ) {
                    return Integer.parseInt( value );
                }
            }
        }
        return 0;
    }

    /**
     * Creates the chart format named by the type of a <code>Format</code> element. The caller reads the settings
     * of the format from the element.
     *
     * @param format the <code>Format</code> element
     * @return the format with its default settings or null if the type is missing or unknown
     */
    public static ChartFormat getChartFormat( Element format ) {
        String type = format.getAttribute( XMLUtilities.ATTRIBUTE_TYPE );
        if( type.equals( XMLUtilities.FIXED_NUMBER_FORMAT ) ) {
            return new FixedNumberFormat();
        } else if( type.equals( XMLUtilities.PATTERN_NUMBER_FORMAT ) ) {
            return new PatternNumberFormat();
        } else if( type.equals( XMLUtilities.DATE_TIME_FORMAT ) ) {
            return new DateTimeFormat();
        } else if( type.equals( XMLUtilities.PATTERN_DATE_TIME_FORMAT ) ) {
            return new PatternDateTimeFormat();
        }
        return null;
    }

    /**
     * Returns the field a <code>Reference</code> element refers to, or null if the report has no such field.
     */
    private static Field findField( Element reference, Chart2 chart ) {
        String name = getReferenceName( reference );
        if( name.length() == 0 ) {
            return null;
        }
        int groupIndex = -1;
        if( reference.getAttribute( "id" ).length() > 0 ) {
            groupIndex = Integer.parseInt( reference.getAttribute( "id" ) );
        }
        Field field = Fields.getField( name, groupIndex, chart.renderer );
        if( field == null ) {
            BaseUtils.error( "[Chart] field " + name + " not found." );
        }
        return field;
    }

    /**
     * Returns the reference name of a <code>Reference</code> element without brackets, "" if it has none.
     */
    private static String getReferenceName( Element reference ) {
        String name = reference.getAttribute( "refname" );
        if( name.length() == 0 ) {
            name = reference.getAttribute( "value" );
        }
        return name.length() > 0 ? Fields.trimAwayBrackets( name ) : name;
    }

    /**
     * Passes the children of the element to the node parser in the order of the report reader: each child element
     * starts at the parser, its content goes to the parser it returns or else to the same parser, the text of a
     * <code>TextData</code> element is text of the parser.
     */
    private static void replay( NodeParser parser, Element el, Map<String, Object> map ) throws FatalParserException {
        NodeList list = el.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !( list.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)list.item( i );
            String name = child.getNodeName();
            if( name.equals( XMLTag.TextData.name() ) ) {
                String text = child.getTextContent();
                if( "true".equals( child.getAttribute( "base64" ) ) ) {
                    text = new String( java.util.Base64.getMimeDecoder().decode( text ), StandardCharsets.UTF_8 );
                }
                parser.parseText( text, map );
                continue;
            }
            NodeParser sub = parser.parseElement( null, name, getAttributes( child ), map );
            NodeParser target = sub != null ? sub : parser;
            replay( target, child, map );
            endElement( target, name, map );
        }
    }

    /**
     * Sends the end of an element to the parser; like the report reader only for known tags.
     */
    private static void endElement( NodeParser parser, String name, Map<String, Object> map ) throws FatalParserException {
        if( XMLTag.getValueOf( name ) != XMLTag.Unknown ) {
            parser.parseEndElement( null, name, map );
        }
    }

    /**
     * Returns the attributes of the element as SAX attributes for the node parsers.
     */
    private static Attributes getAttributes( Element el ) {
        AttributesImpl atts = new AttributesImpl();
        NamedNodeMap map = el.getAttributes();
        for( int i = 0; i < map.getLength(); i++ ) {
            Node att = map.item( i );
            atts.addAttribute( "", att.getNodeName(), att.getNodeName(), "CDATA", att.getNodeValue() );
        }
        return atts;
    }
}
