package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.RFWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Writes a report as XML and holds the symbol table of the report XML format. The readers (ParserXML for the old
 * format, the node parsers of the zipped format) look up tag, type and attribute names in {@link #symbols} and switch
 * on the codes; the writer methods produce the text that those readers take back.
 */
public class CoderXML {

    /**
     * Maps every tag, type and attribute name of the report XML to the code the readers switch on. Unknown names give
     * -1.
     */
    static final StringIntMap symbols = new StringIntMap();

    static {
        // reader directives and the error tag
        symbols.put( "PRAGMA_Z_ORDER", 1500 );
        symbols.put( "message", 106 );
        symbols.put( "level", 107 );
        symbols.put( "Error", 1000 );

        // values and attributes of the XML declaration, and the namespace
        symbols.put( "1.0", 108 );
        symbols.put( "yes", 109 );
        symbols.put( "UTF-8", 110 );
        symbols.put( "standalone", 112 );
        symbols.put( "inet", 114 );
        symbols.put( "http://www.inetsoftware.de", 115 );
        symbols.put( "Attribute", 116 );

        // structural tags; Area, AreaPair, Section, Element and Field carry their kind in the type attribute
        symbols.put( "Report", 1 );
        symbols.put( "AreaPair", 117 );
        symbols.put( "Area", 23 );
        symbols.put( "Section", 119 );
        symbols.put( "Element", 120 );
        symbols.put( "Field", 121 );
        symbols.put( "PropertyFormula", 123 );

        // the kinds of area pairs and areas
        symbols.put( "PageAreaPair", 24 );
        symbols.put( "ReportAreaPair", 27 );
        symbols.put( "GroupAreaPair", 30 );
        symbols.put( "DetailArea", 33 );
        symbols.put( "PageHeader", 25 );
        symbols.put( "PageFooter", 26 );
        symbols.put( "ReportHeader", 28 );
        symbols.put( "ReportFooter", 29 );
        symbols.put( "GroupHeader", 31 );
        symbols.put( "GroupFooter", 32 );
        symbols.put( "Detail", 34 );

        // property groups: their attributes are read in the context of the group
        symbols.put( "ReportProperties", 134 );
        symbols.put( "AreaPairProperties", 133 );
        symbols.put( "AreaProperties", 500 );
        symbols.put( "SectionProperties", 501 );
        symbols.put( "CommonProperties", 502 );
        symbols.put( "BorderProperties", 503 );
        symbols.put( "PictureProperties", 504 );
        symbols.put( "LineProperties", 505 );
        symbols.put( "BoxProperties", 506 );
        symbols.put( "HyperlinkProperties", 507 );
        symbols.put( "FontProperties", 508 );
        symbols.put( "TextProperties", 519 );
        symbols.put( "SubreportProperties", 509 );
        symbols.put( "ChartProperties", 127 );
        symbols.put( "Chart2Properties", 5601 );
        symbols.put( "ChartGroupProperties", 100271 );
        symbols.put( "CrossTabProperties", 128 );
        symbols.put( "CrossTabCellProperties", 139 );
        symbols.put( "StringProperties", 510 );
        symbols.put( "BooleanProperties", 511 );
        symbols.put( "NumberProperties", 512 );
        symbols.put( "DateTimeProperties", 124 );
        symbols.put( "TimeProperties", 126 );
        symbols.put( "DateProperties", 125 );
        symbols.put( "GridLineFormat", 129 );
        symbols.put( "GridLineStyle", 130 );
        symbols.put( "CrossTabColumnProperties", 513 );
        symbols.put( "CrossTabRowProperties", 514 );
        symbols.put( "JavaBeanProperties", 515 );
        symbols.put( "GeneralJavaBeanProperties", 520 );
        symbols.put( "CrosstabSection", 518 );

        // data source tags
        symbols.put( "Database", 150 );
        symbols.put( "SqlSource", 151 );
        symbols.put( "SqlSourceOra", 516 );
        symbols.put( "SqlJoin", 152 );
        symbols.put( "SqlJoinColumns", 153 );
        symbols.put( "Join", 300 );
        symbols.put( "Link", 301 );
        symbols.put( "Datasource", 5000 );
        symbols.put( "DataSourceConfiguration", 5001 );
        symbols.put( "property", 5003 );
        symbols.put( "Tablesource", 5100 );
        symbols.put( "Column", 5110 );

        // references, selection formulas, subreport links, images and prompts
        symbols.put( "Reference", 154 );
        symbols.put( "GroupSelection", 156 );
        symbols.put( "SubreportLinks", 157 );
        symbols.put( "SubreportLink", 158 );
        symbols.put( "Image", 159 );
        symbols.put( "PromptValue", 160 );
        symbols.put( "PromptValueDescr", 161 );
        symbols.put( "DefaultValue", 7702 );
        symbols.put( "DefaultPromptValues", 162 );
        symbols.put( "DatabaseProperties", 23047 );
        symbols.put( "DefaultValueProvider", 23048 );
        symbols.put( "query", 23049 );
        symbols.put( "reference name", 23053 );
        symbols.put( "dynamic value field", 23050 );
        symbols.put( "dynamic description field", 23051 );
        symbols.put( "cascading parent", 23052 );
        symbols.put( "ColumnNames", 163 );
        symbols.put( "QueryFile", 164 );
        symbols.put( "ValueRangeList", 165 );
        symbols.put( "ValueRange", 166 );
        symbols.put( "Sprocs", 167 );
        symbols.put( "GroupBySummary", 302 );
        symbols.put( "SortGroupIndex", 100302 );
        symbols.put( "Sproc", 168 );
        symbols.put( "QueryChanges", 169 );

        // attribute names
        symbols.put( "columnName", 170 );
        symbols.put( "type", 172 );
        symbols.put( "name", 173 );
        symbols.put( "value", 201 );
        symbols.put( "shortName", 174 );
        symbols.put( "valueType", 175 );
        symbols.put( "propertyType", 227 );
        symbols.put( "operation", 176 );
        symbols.put( "Properties", 177 );
        symbols.put( "summary_type", 178 );
        symbols.put( "reset_field", 180 );
        symbols.put( "change_field", 181 );
        symbols.put( "summary_nth", 182 );
        symbols.put( "chartFieldSelect", 1822 );
        symbols.put( "field", 189 );
        symbols.put( "2ndField", 517 );
        symbols.put( "count", 190 );
        symbols.put( "rows_count", 191 );
        symbols.put( "cells_count", 192 );
        symbols.put( "cols_count", 193 );
        symbols.put( "alias", 194 );
        symbols.put( "dll", 195 );
        symbols.put( "catalog", 196 );
        symbols.put( "host", 197 );
        symbols.put( "user", 198 );
        symbols.put( "password", 199 );
        symbols.put( "schema", 200 );
        symbols.put( "url", 201 );
        symbols.put( "group_number", 202 );
        symbols.put( "reset_group_number", 203 );
        symbols.put( "group number type", 204 );
        symbols.put( SummaryField.EXECUTE_ON_DB_SYMBOL, SummaryField.EXECUTE_ON_DB );
        symbols.put( "sort_type", 205 );
        symbols.put( "allow_multiple_values", 206 );
        symbols.put( "allow editing", 207 );
        symbols.put( "description_only", 229 );
        symbols.put( "discrete_or_range", 208 );
        symbols.put( "prompt_text", 209 );
        symbols.put( "use_range", 210 );
        symbols.put( "from_table", 211 );
        symbols.put( "to_table", 212 );
        symbols.put( "column", 213 );
        symbols.put( "id", 214 );
        symbols.put( "min range", 215 );
        symbols.put( "max range", 216 );
        symbols.put( "edit mask", 7701 );
        symbols.put( "queryChange", 219 );
        symbols.put( "show as percent value", 220 );
        symbols.put( "sproc parameter name", 221 );
        symbols.put( "prompt value", 222 );
        symbols.put( "prompt value description", 223 );
        symbols.put( "formula type", 224 );
        symbols.put( "basic syntax", 225 );
        symbols.put( "Tablesource name", 228 );
        symbols.put( "data source name", 230 );

        // the names the report classes define themselves
        ReportProperties.symbols( symbols );
        Fields.symbols( symbols );
        Field.symbols( symbols );
        Group.symbols( symbols );
        SpecifiedOrder.symbols( symbols );
        BySummaryOrder.symbols( symbols );
        Element.symbols( symbols );
        Subreport.symbols( symbols );
        OldChart.initSymbolMapping( symbols );
        CrossTab.registerPropertyIds( symbols );
        CrossTabGridLineFormat.symbols( symbols );
        // The property names go last, so that "url" is the hyperlink property and not the data source attribute.
        symbols.putAll( PropertyConstants.symbols );
    }

    /**
     * Returns the code of a tag, type or attribute name.
     *
     * @param name the name as written in the XML
     * @return the code, or -1 if the name is unknown
     */
    public static int getSymbolsCode( String name ) {
        return symbols.get( name );
    }

    /**
     * Returns the text of an int value.
     *
     * @param value the value
     * @return the decimal text
     */
    public static String printInteger( int value ) {
        return Integer.toString( value );
    }

    /**
     * Returns the text of a boolean value, read back with Boolean.valueOf.
     *
     * @param value the value
     * @return "true" or "false"
     */
    public static String printBoolean( boolean value ) {
        return value ? "true" : "false";
    }

    /**
     * Returns the text of a double value, read back with Double.parseDouble.
     *
     * @param value the value
     * @return the text
     */
    public static String printDouble( double value ) {
        return Double.toString( value );
    }

    /**
     * Returns an XML attribute with a leading blank, e.g. <code> name="value"</code>. A null value gives no attribute.
     *
     * @param name the attribute name
     * @param value the value, escaped here
     * @return the attribute text or an empty string
     */
    public static String printParameter( String name, String value ) {
        if( value == null ) {
            return "";
        }
        return " " + name + "=\"" + escape( value ) + '"';
    }

    /**
     * Prints an XML attribute, see {@link #printParameter(String, String)}.
     *
     * @param writer the target
     * @param name the attribute name
     * @param value the value
     */
    public static void printParameter( PrintWriter writer, String name, String value ) {
        writer.print( printParameter( name, value ) );
    }

    /**
     * Appends an XML attribute, see {@link #printParameter(String, String)}.
     *
     * @param sb the target
     * @param name the attribute name
     * @param value the value
     */
    public static void printParameter( StringBuilder sb, String name, String value ) {
        sb.append( printParameter( name, value ) );
    }

    /**
     * Appends a property as an own line <code>&lt;name value="..."/&gt;</code>; the node parsers read the tag name as
     * property name and the value attribute. A null value writes nothing, so that the reader keeps its default.
     *
     * @param sb the target
     * @param indent the indent level
     * @param name the property name
     * @param value the value
     */
    public static void printAttributeXML2( StringBuilder sb, int indent, String name, String value ) {
        if( value == null ) {
            return;
        }
        sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( printParameter( "value", value ) ).append( "/>\n" );
    }

    /**
     * Returns a TextData element with the text in a CDATA section. A "]]&gt;" in the text is split over two sections.
     * Text that XML can not carry unchanged (control characters, a lone carriage return) is written as Base64 of its
     * UTF-8 bytes with the attribute base64="true".
     *
     * @param text the text, null is written as empty text
     * @return the element
     */
    public static String printTextData( String text ) {
        if( text == null ) {
            text = "";
        }
        String content = text.replace( "\r\n", "\n" );
        if( !isXmlText( content ) ) {
            return "<TextData base64=\"true\"><![CDATA[" + Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) ) + "]]></TextData>";
        }
        return "<TextData><![CDATA[" + content.replace( "]]>", "]]]]><![CDATA[>" ) + "]]></TextData>";
    }

    /**
     * Appends a Reference element for a field: <code>&lt;Reference name="..." type="..." value="..."/&gt;</code>. The
     * value is the reference name of the field, the operation name for a special field; a group name field is given
     * by its one-based index in the attribute id. Fields.extractField and Fields.getField read it back.
     *
     * @param sb the target
     * @param indent the indent level
     * @param field the referenced field, nothing is written if null
     * @param name the role of the reference, e.g. "id" or "reset_field"
     */
    public static void writeFieldReferenceXML2( StringBuilder sb, int indent, Field field, String name ) {
        if( field == null ) {
            return;
        }
        sb.append( BaseUtils.getIndent( indent ) ).append( "<Reference" ).append( printParameter( "name", name ) )
                .append( printParameter( "type", field.getTypeAsString() ) );
        switch( field.type ) {
            case 10: // special field
                int operation = ((SpecialField)field).getSpecialType();
                for( SpecialField.SpecialFieldNames specialName : SpecialField.SpecialFieldNames.values() ) {
                    if( specialName.getID() == operation ) {
                        sb.append( printParameter( "value", specialName.name() ) );
                        break;
                    }
                }
                break;
            case 12: // group name field
                sb.append( printParameter( "id", printInteger( field.indexOf() + 1 ) ) );
                break;
            default:
                sb.append( printParameter( "value", field.getRefName() ) );
        }
        sb.append( "/>\n" );
    }

    /**
     * Writes the report as content of a report file: the XML declaration, the Report element with the versions, the
     * data sources, the fields, the selection formulas, the report properties and the area pairs. The writer is closed
     * afterwards. For a main report the subreport links are numbered first and the subreports are written to their own
     * entries.
     *
     * @param writer the target, closed by this method
     * @param engine the report
     * @throws ReportException if a part of the report can not be written
     * @throws IOException if a subreport entry can not be written
     */
    public static void saveEngineAsZip( PrintWriter writer, Engine engine ) throws ReportException, IOException {
        RendererBase renderer = engine.renderer;
        ArrayList<Engine> subEngines = new ArrayList<Engine>();
        if( renderer.isMain() && renderer.subReports != null ) {
            int linkId = 1;
            for( RendererBase subRenderer : renderer.subReports ) {
                Engine subEngine = subRenderer.getEngine();
                Subreport element = subEngine.getSubReportElement();
                if( element == null ) {
                    continue;
                }
                subEngines.add( subEngine );
                // the prompt of a link is found again through the same number on both sides
                PromptField[] prompts = subRenderer.getPrompts();
                for( int i = 0; prompts != null && i < prompts.length; i++ ) {
                    prompts[i].linkID = null;
                }
                for( int i = 0; element.links != null && i < element.links.length; i++ ) {
                    PromptField prompt = element.links[i].getPromptField();
                    if( prompt != null ) {
                        prompt.linkID = Integer.valueOf( linkId++ );
                    }
                }
            }
        }

        ReportProperties properties = renderer.getReportProperties();
        writer.print( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" );
        writer.print( "<Report" + printParameter( "major_version", printInteger( properties.getTemplateMajorVersion() ) )
                + printParameter( "minor_version", printInteger( properties.getTemplateMinorVersion() ) )
                + printParameter( "major_xml_version", printInteger( Engine.getMajorVersion() ) )
                + printParameter( "minor_xml_version", printInteger( Engine.getMinorVersion() ) ) + ">\n" );
        renderer.getDbTables().saveXML2( writer, 1 );
        Fields.saveXML2( writer, engine, 1 );
        FormulaField selection = renderer.getRecordSelectionFormula();
        if( selection != null && selection.getFormula() != null && selection.getFormula().trim().length() > 0 ) {
            selection.saveXML2( writer, 1 );
        }
        selection = renderer.getGroupSelection();
        if( selection != null && selection.getFormula() != null && selection.getFormula().trim().length() > 0 ) {
            selection.saveXML2( writer, 1 );
        }
        properties.writePropertiesXML2( writer, 1 );
        Group[] areaPairs = renderer.getAreaPairs();
        for( int i = 0; areaPairs != null && i < areaPairs.length; i++ ) {
            areaPairs[i].saveXML2( writer, 1, true );
        }
        writer.print( "</Report>\n" );
        writer.flush();
        writer.close();

        for( Engine subEngine : subEngines ) {
            RFWriter.saveSubEngine( subEngine, subEngine.renderer.id );
        }
    }

    /**
     * Escapes a text for an attribute value. Line breaks and tabs become character references, because the parser
     * turns them into blanks otherwise; characters that XML 1.0 does not allow are left out.
     *
     * @param value the text
     * @return the escaped text
     */
    private static String escape( String value ) {
        StringBuilder sb = null;
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            String replacement;
            switch( c ) {
                case '&':
                    replacement = "&amp;";
                    break;
                case '<':
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '"':
                    replacement = "&quot;";
                    break;
                case '\n':
                    replacement = "&#10;";
                    break;
                case '\r':
                    replacement = "&#13;";
                    break;
                case '\t':
                    replacement = "&#9;";
                    break;
                default:
                    replacement = isXmlChar( value, i ) ? null : "";
            }
            if( replacement != null && sb == null ) {
                sb = new StringBuilder( value.length() + 16 ).append( value, 0, i );
            }
            if( sb != null ) {
                if( replacement != null ) {
                    sb.append( replacement );
                } else {
                    sb.append( c );
                }
            }
        }
        return sb == null ? value : sb.toString();
    }

    /**
     * Checks whether a text can stand unchanged in a CDATA section: only characters XML 1.0 allows and no carriage
     * return, which the parser would turn into a line feed.
     *
     * @param text the text
     * @return true if the text can be written as it is
     */
    private static boolean isXmlText( String text ) {
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '\r' || (c != '\n' && c != '\t' && !isXmlChar( text, i )) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the character at the index against the characters XML 1.0 allows; a surrogate is allowed only as part of
     * a pair.
     *
     * @param text the text
     * @param i the index
     * @return true if allowed
     */
    private static boolean isXmlChar( String text, int i ) {
        char c = text.charAt( i );
        if( c < 0x20 ) {
            return c == '\t' || c == '\n' || c == '\r';
        }
        if( Character.isHighSurrogate( c ) ) {
            return i + 1 < text.length() && Character.isLowSurrogate( text.charAt( i + 1 ) );
        }
        if( Character.isLowSurrogate( c ) ) {
            return i > 0 && Character.isHighSurrogate( text.charAt( i - 1 ) );
        }
        return c != 0xFFFE && c != 0xFFFF;
    }
}
