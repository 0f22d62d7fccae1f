/*
 * Turns a report engine into XML text, and supplies the string and attribute helpers that other
 * report classes use when they write their own XML parts. writeReportToFile and
 * writeReportToStream both end in writeReportXml, which prints the XML declaration and hands off
 * to writeReportBody. Before printing anything, writeReportBody renumbers the engine's sections
 * and subreport prompt links on shared engine state, then writes each part in a fixed order and
 * recurses into subreports. writeReportXmlAlt runs the same numbering, writes through the
 * writeXmlAlt variants, sends subreports off separately and closes the writer. A static table from
 * XML names to integer codes is filled once when the class loads and is read through lookupCode.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.encode.DecodedImage;
import com.inet.report.parser.NodeNameHelper;
import com.inet.report.parser.ReportElement;
import com.inet.report.translation.TranslationFactory;
import com.inet.report.util.XmlEscaper;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This is helper class to bundle all XML-string functions that are used for
 * generating XML-code from a engine-object
 */
public final class XmlWriterUtil {

    /**
     * Shared name-to-code table, filled by initCodes from the static initializer. Its entries come
     * from the literals below and from the register methods of other report classes, and
     * lookupCode reads it.
     */
    protected static StringIntMap xmlNameCodes = new StringIntMap();

    /**
     * Puts every name and code this class knows into the shared map, then lets the listed report
     * classes add theirs to the same map. The method is protected and only puts entries, so a
     * second call puts the same pairs again.
     */
    protected static void initCodes() {
        xmlNameCodes.put( "PRAGMA_RUN_GC", 105 );
        xmlNameCodes.put( "PRAGMA_Z_ORDER", 1500 );
        xmlNameCodes.put( "Error", 122 );

        xmlNameCodes.put( "message", 106 );
        xmlNameCodes.put( "level", 107 );

        xmlNameCodes.put( "1.0", 108 );
        xmlNameCodes.put( "yes", 109 );
        xmlNameCodes.put( "UTF-8", 110 );

        xmlNameCodes.put( "version", 111 );
        xmlNameCodes.put( "standalone", 112 );
        xmlNameCodes.put( "encoding", 113 );
        xmlNameCodes.put( "inet", 114 );
        xmlNameCodes.put( "http://www.inetsoftware.de", 115 );
        xmlNameCodes.put( "Attribute", 116 );
        xmlNameCodes.put( "Report", 1 );

        xmlNameCodes.put( "AreaPair", 117 );
        xmlNameCodes.put( "Area", 23 );

        xmlNameCodes.put( "Section", 119 );
        xmlNameCodes.put( "Element", 120 );

        xmlNameCodes.put( "Field", 121 );
        xmlNameCodes.put( "PropertyFormula", 123 );

        xmlNameCodes.put( "ReportProperties", 134 );
        xmlNameCodes.put( "AreaPairProperties", 133 );
        xmlNameCodes.put( "AreaProperties", 500 );
        xmlNameCodes.put( "SectionProperties", 501 );
        xmlNameCodes.put( "CommonProperties", 502 );

        xmlNameCodes.put( "BorderProperties", 503 );
        xmlNameCodes.put( "PictureProperties", 504 );
        xmlNameCodes.put( "LineProperties", 505 );
        xmlNameCodes.put( "BoxProperties", 506 );
        xmlNameCodes.put( "HyperlinkProperties", 507 );
        xmlNameCodes.put( "FontProperties", 508 );
        xmlNameCodes.put( "TextProperties", 519 );
        xmlNameCodes.put( "SubreportProperties", 509 );
        xmlNameCodes.put( "ChartProperties", 127 );
        xmlNameCodes.put( "Chart2Properties", 5601 );
        xmlNameCodes.put( "ChartGroupProperties", 100271 );
        xmlNameCodes.put( "CrossTabProperties", 128 );
        xmlNameCodes.put( "CrossTabCellProperties", 139 );
        xmlNameCodes.put( "StringProperties", 510 );
        xmlNameCodes.put( "BooleanProperties", 511 );
        xmlNameCodes.put( "NumberProperties", 512 );
        xmlNameCodes.put( "DateTimeProperties", 124 );
        xmlNameCodes.put( "TimeProperties", 126 );
        xmlNameCodes.put( "DateProperties", 125 );
        xmlNameCodes.put( "GridLineFormat", 129 );
        xmlNameCodes.put( "GridLineStyle", 130 );
        xmlNameCodes.put( "CrossTabColumnProperties", 513 );
        xmlNameCodes.put( "CrossTabRowProperties", 514 );
        xmlNameCodes.put( "JavaBeanProperties", 515 );
        xmlNameCodes.put( "GeneralJavaBeanProperties", 520 );
        xmlNameCodes.put( "CrosstabSection", 518 );

        xmlNameCodes.put( "Database", 150 );
        xmlNameCodes.put( "SqlSource", 151 );
        xmlNameCodes.put( "SqlSourceOra", 516 );
        xmlNameCodes.put( "SqlJoin", 152 );
        xmlNameCodes.put( "SqlJoinColumns", 153 );
        xmlNameCodes.put( "Join", 300 );
        xmlNameCodes.put( "Link", 301 );
        xmlNameCodes.put( "Datasource", 5000 );
        xmlNameCodes.put( "DataSourceConfiguration", 5001 );
        xmlNameCodes.put( "property", 5003 );
        xmlNameCodes.put( "Tablesource", 5100 );
        xmlNameCodes.put( "Column", 5110 );
        xmlNameCodes.put( "Sql", 5120 );
        xmlNameCodes.put( "Reference", 154 );
        xmlNameCodes.put( "RecordSelection", 155 );
        xmlNameCodes.put( "GroupSelection", 156 );
        xmlNameCodes.put( "SubreportLinks", 157 );
        xmlNameCodes.put( "SubreportLink", 158 );
        xmlNameCodes.put( "Image", 159 );
        xmlNameCodes.put( "PromptValue", 160 );
        xmlNameCodes.put( "PromptValueDescr", 161 );
        xmlNameCodes.put( "DefaultValue", 7702 );
        xmlNameCodes.put( "DefaultPromptValues", 162 );
        xmlNameCodes.put( "DatabaseProperties", 23047 );
        xmlNameCodes.put( "DefaultValueProvider", 23048 );
        xmlNameCodes.put( "query", 23049 );
        xmlNameCodes.put( "reference name", 23053 );
        xmlNameCodes.put( "dynamic value field", 23050 );
        xmlNameCodes.put( "dynamic description field", 23051 );
        xmlNameCodes.put( "cascading parent", 23052 );
        xmlNameCodes.put( "ColumnNames", 163 );
        xmlNameCodes.put( "QueryFile", 164 );
        xmlNameCodes.put( "ValueRangeList", 165 );
        xmlNameCodes.put( "ValueRange", 166 );
        xmlNameCodes.put( "Sprocs", 167 );
        xmlNameCodes.put( "GroupBySummary", 302 );
        xmlNameCodes.put( "SortGroupIndex", 100302 );
        xmlNameCodes.put( "Sproc", 168 );

        xmlNameCodes.put( "QueryChanges", 169 );
        xmlNameCodes.put( "PageAreaPair", 24 );
        xmlNameCodes.put( "ReportAreaPair", 27 );
        xmlNameCodes.put( "GroupAreaPair", 30 );
        xmlNameCodes.put( "DetailArea", 33 );
        xmlNameCodes.put( "PageHeader", 25 );
        xmlNameCodes.put( "PageFooter", 26 );
        xmlNameCodes.put( "ReportHeader", 28 );
        xmlNameCodes.put( "ReportFooter", 29 );
        xmlNameCodes.put( "GroupHeader", 31 );
        xmlNameCodes.put( "GroupFooter", 32 );
        xmlNameCodes.put( "Detail", 34 );

        xmlNameCodes.put( "columnName", 170 );
        xmlNameCodes.put( "xmlns", 171 );
        xmlNameCodes.put( "type", 172 );
        xmlNameCodes.put( "name", 173 );
        xmlNameCodes.put( "value", 201 );
        xmlNameCodes.put( "description", 7700 );
        xmlNameCodes.put( "shortName", 174 );
        xmlNameCodes.put( "valueType", 175 );
        xmlNameCodes.put( "propertyType", 227 );
        xmlNameCodes.put( "operation", 176 );

        xmlNameCodes.put( "Properties", 177 );

        xmlNameCodes.put( "summary_type", 178 );

        xmlNameCodes.put( "reset_field", 180 );

        xmlNameCodes.put( "change_field", 181 );

        xmlNameCodes.put( "summary_nth", 182 );

        xmlNameCodes.put( "chartFieldSelect", 1822 );

        xmlNameCodes.put( "field", 189 );

        xmlNameCodes.put( "2ndField", 517 );
        xmlNameCodes.put( "count", 190 );
        xmlNameCodes.put( "rows_count", 191 );
        xmlNameCodes.put( "cells_count", 192 );
        xmlNameCodes.put( "cols_count", 193 );
        xmlNameCodes.put( "alias", 194 );
        xmlNameCodes.put( "dll", 195 );
        xmlNameCodes.put( "catalog", 196 );
        xmlNameCodes.put( "host", 197 );
        xmlNameCodes.put( "user", 198 );
        xmlNameCodes.put( "password", 199 );
        xmlNameCodes.put( "schema", 200 );
        xmlNameCodes.put( "url", 201 );
        xmlNameCodes.put( "group_number", 202 );
        xmlNameCodes.put( "reset_group_number", 203 );
        xmlNameCodes.put( "group number type", 204 );
        xmlNameCodes.put( "execute on db", 18273 );
        xmlNameCodes.put( "sort_type", 205 );
        xmlNameCodes.put( "allow_multiple_values", 206 );
        xmlNameCodes.put( "allow editing", 207 );
        xmlNameCodes.put( "description_only", 229 );
        xmlNameCodes.put( "discrete_or_range", 208 );
        xmlNameCodes.put( "prompt_text", 209 );
        xmlNameCodes.put( "use_range", 210 );
        xmlNameCodes.put( "from_table", 211 );
        xmlNameCodes.put( "to_table", 212 );
        xmlNameCodes.put( "column", 213 );
        xmlNameCodes.put( "id", 214 );
        xmlNameCodes.put( "min range", 215 );
        xmlNameCodes.put( "max range", 216 );
        xmlNameCodes.put( "edit mask", 7701 );
        xmlNameCodes.put( "formula", 217 );

        xmlNameCodes.put( "mask", 218 );
        xmlNameCodes.put( "queryChange", 219 );
        xmlNameCodes.put( "show as percent value", 220 );
        xmlNameCodes.put( "sproc parameter name", 221 );
        xmlNameCodes.put( "prompt value", 222 );
        xmlNameCodes.put( "prompt value description", 223 );
        xmlNameCodes.put( "formula type", 224 );
        xmlNameCodes.put( "basic syntax", 225 );
        xmlNameCodes.put( "parameter", 226 );
        xmlNameCodes.put( "Tablesource name", 228 );
        xmlNameCodes.put( "data source name", 230 );
        xmlNameCodes.put( "Error", 1000 );

        // Each call below gets the same map so that the class can add the codes for its own tags
        // and attributes; PropertyConstants.symbols is merged last.
        ReportProperties.registerCodes( xmlNameCodes );
        Fields.registerCodes( xmlNameCodes );
        Field.registerCodes( xmlNameCodes );
        Group.registerCodes( xmlNameCodes );
        SpecifiedOrder.registerAttributeCodes( xmlNameCodes );
        BySummaryOrder.registerAttributeIds(xmlNameCodes);
        Element.registerCodes( xmlNameCodes );
        Subreport.registerPropertyIds( xmlNameCodes );
        Chart.registerPropertyIds( xmlNameCodes );
        CrossTab.registerTokens( xmlNameCodes );
        CrossTabGridLineFormat.registerTags( xmlNameCodes );
        xmlNameCodes.putAll( PropertyConstants.symbols );
    }

    static {
        // Runs once when the class is loaded, so the table is filled before any lookupCode call
        // can happen.
        initCodes();
    }

    /**
     * A plain read of the shared table: it returns whatever StringIntMap.get gives for the name,
     * including for names that no register step added.
     */
    public static int lookupCode( String name ) {
        return xmlNameCodes.get( name );
    }

    /**
     * writes report with children and formatting values to the specified XML file
     * 
     * @param file
     * @param engine the renderer of the report, that is to be saved
     * @throws ReportException
     */
    public static void writeReportToFile( File file, Engine engine ) throws ReportException {
        // With the new parser on, saving goes to NodeNameHelper and the method returns early. On
        // that path the null checks and the reportUrl update below do not run, and its IOException
        // is wrapped the same way as on the classic path.
        if( RDC.useNewParser() ) {
            try {
                NodeNameHelper.saveReportToFile( engine, file );
                // Only reached when NodeNameHelper saved without throwing.
                engine.applyReportPropertiesFlag( true );
                return;
            } catch( IOException ioe ) {
                throw new ReportWrapperException( ioe );
            }
        }

        // These checks guard only the classic path; engineState is used all through the writing,
        // so it is checked before any output is made.
        if( file == null ) {
            throw new NullPointerException( "File is null" );
        }
        if( engine == null ) {
            throw new NullPointerException( "engine is null" );
        }
        if( engine.engineState == null ) {
            throw new NullPointerException( "engine.renderer is null" );
        }

        try {
            // The whole document is built in memory first, and the FileOutputStream is opened only
            // after writeReportXml returns. A ReportException during writing therefore leaves an
            // existing target file as it was.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // UTF8 is Java's alias for UTF-8, which matches the encoding named in the XML
            // declaration that writeReportXml prints.
            OutputStreamWriter out = new OutputStreamWriter( bOut, "UTF8" );
            PrintWriter xmlWriter = new PrintWriter( out );
            writeReportXml( xmlWriter, engine );

            FileOutputStream fOut = new FileOutputStream( file );
            fOut.write( bOut.toByteArray() );
            fOut.close();
            // The engine records the file as its report location only after the bytes are written,
            // so a failed write keeps the previous reportUrl.
            engine.engineState.reportUrl = file.toURI().toURL();
        } catch( IOException e ) {
            throw new ReportWrapperException( e );
        }
    }

    /**
     * Writes a report into the specified output stream.
     * 
     * @param out the outputStream
     * @param engine the renderer of the report, that is to be saved
     * @throws IOException 
     * @throws ReportException 
     */
    public static void writeReportToStream( OutputStream out, Engine engine ) throws IOException, ReportException {
        // writeReportXml flushes the PrintWriter, which pushes the buffered characters through
        // this OutputStreamWriter before the caller's stream is closed below. The stream passed in
        // is closed by this method.
        OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
        PrintWriter xmlWriter = new PrintWriter( writer );
        writeReportXml( xmlWriter, engine );
        out.close();
    }

    /**
     * writes report with children, data-dictionary and formatting values to the
     * specified PrintWriter
     * 
     * @param out
     * @param engine
     * @throws ReportException
     */
    public static void writeReportXml( PrintWriter out, Engine engine ) throws ReportException {
        // A missing writer, engine or engine state fails at once with a NullPointerException whose
        // message names the missing part, before anything is printed.
        if( out == null ) {
            throw new NullPointerException( "PrintWriter is null" );
        }
        if( engine == null ) {
            throw new NullPointerException( "engine is null" );
        }
        if( engine.engineState == null ) {
            throw new NullPointerException( "engine.renderer is null" );
        }

        // Turns this flag on in the engine's report properties before writing, and it stays on
        // after this call returns.
        engine.getReportProperties().setSaveDefaultValues( true );
        // Depth of the root element; every top-level child is written at tabHeight + 1.
        int tabHeight = 0;

        // header
        out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n\n" );

        writeReportBody( engine, out, tabHeight );
        // The flush is what makes the XML reach the byte stream that writeReportToFile copies and
        // writeReportToStream closes straight after this call.
        out.flush();
    }

    /**
     * Writes one inet:Report element for engine and, inside it, one complete element for each of
     * its subreports by recursion. Before printing, it changes engine state: sectionIndex on every
     * section, plus the ids of subreport links and the linkId of their prompt fields, so these
     * numbers are set before any part's writeXml runs.
     */
    private static void writeReportBody( Engine engine, PrintWriter out, int tabHeight ) throws ReportException {
        if( out == null ) {
            throw new NullPointerException( "PrintWriter is null" );
        }
        if( engine == null ) {
            throw new NullPointerException( "engine is null" );
        }
        if( engine.engineState == null ) {
            throw new NullPointerException( "engine.renderer is null" );
        }

        // Numbers sections in one running sequence across all area pairs, each pair's header
        // sections before its footer sections. For example, pair 0 with one header and two footer
        // sections and pair 1 with one header section get 0, 1, 2 and 3.
        int count = 0;
        for( int a = 0; a < engine.engineState.areaPairs.length; a++ ) {
            // A null pair, header link or header section array raises Error rather than a checked
            // exception. A null footer link is allowed and just skipped.
            if( engine.engineState.areaPairs[a] == null ) {
                throw new Error( "engine.renderer.areaPairs[i]==null" );
            }
            if( engine.engineState.areaPairs[a].headerLink == null ) {
                throw new Error( "engine.renderer.areaPairs[i].headerLink==null" );
            }
            if( engine.engineState.areaPairs[a].headerLink.sections == null ) {
                throw new Error( "engine.renderer.areaPairs[i].headerLink.sections==null" );
            }
            for( int i = 0; i < engine.engineState.areaPairs[a].headerLink.sections.length; i++ ) {
                engine.engineState.areaPairs[a].headerLink.sections[i].sectionIndex = count++;
            }
            if( engine.engineState.areaPairs[a].footerLink != null ) {
                for( int i = 0; i < engine.engineState.areaPairs[a].footerLink.sections.length; i++ ) {
                    engine.engineState.areaPairs[a].footerLink.sections[i].sectionIndex = count++;
                }
            }
        }

        // Any exception in this pass is only printed, so the XML is still written with whatever
        // numbering was reached before the failure.
        try {
            // for every subreport: unset the ids of its prompt fields,
            // then number its subreport links and their prompt fields consecutively
            int curPromptField = 1;
            // getSections returns a raw list, and each entry is cast to Section.
            ArrayList areas = engine.engineState.getSections();

            // curPromptField starts at 1 on each call and counts across all subreports of this
            // engine. So if the first subreport has two links they get 1 and 2, and a single link
            // on the second gets 3. The recursive call for a subreport starts again at 1 for that
            // subreport's own sections.
            for( int i = 0, size = areas.size(); i < size; i++ ) {
                Section section = (Section)areas.get( i );
                if( section.getElements() != null ) {
                    int len = section.getElements().getElementCount();
                    for( int cnt = 0; cnt < len; cnt++ ) {
                        Element e = section.getElements().getElement( cnt );
                        // Elements with elementType 39 are cast to Subreport. If such an element
                        // is not a Subreport, the cast throws, and the catch below only prints it.
                        if( e.elementType == 39 ) {
                            Engine childengine = ( (Subreport)e ).getEngine();
                            Fields fields = childengine.getFields();
                            // Every prompt field of the child report is cleared first, so fields
                            // that no link uses end with a null linkId instead of an old number.
                            for( int fc = 0; fc < fields.getPromptFieldsCount(); fc++ ) {
                                fields.getPromptField( fc ).linkId = null;
                            }
                            Subreport subreport = (Subreport)e;
                            for( int scc = 0; scc < subreport.subreportLinks.length; scc++ ) {
                                PromptField promptField = subreport.subreportLinks[scc].getPromptField();
                                // The link and its prompt field get the same number, which pairs
                                // the two ends in the output.
                                subreport.subreportLinks[scc].setPromptFieldId( curPromptField );
                                promptField.linkId = new Integer( curPromptField );
                                curPromptField++;
                            }
                        }
                    }
                }
            }
        } catch( Exception exc ) {
            BaseUtils.printStackTrace( exc );
        }

        // The root carries the engine's own version numbers, the XML format version from Engine,
        // the number of area pairs as count, and the report id. attributeString leaves out any
        // attribute whose value is empty.
        out.print( "<inet:Report"
                + attributeString( "xmlns:inet", "http://www.inetsoftware.de" )
                + attributeString( "major_version", intToString( engine.engineState.versionInfo.getMajorVersion() ) )
                + attributeString( "minor_version", intToString( engine.engineState.versionInfo.getMinorVersion() ) )
                + attributeString( "major_xml_version", String.valueOf( Engine.getMajorVersion() ) )
                + attributeString( "minor_xml_version", String.valueOf( Engine.getMinorVersion() ) )
                + attributeString( "count", intToString( engine.engineState.areaPairs.length ) )
                + attributeString( "id", intToString( engine.engineState.reportId ) )
                + ">\n" );

        // Children go in this order: report properties, fields, the two selection formulas,
        // version info, area pairs, embedded images, then subreports.
        engine.engineState.getReportHeader().writeXml( out, tabHeight + 1 );
        Fields.writeXml( out, engine, tabHeight+1 );
        FormulaField recordSelectionFormula = engine.engineState.recordSelectionFormula;
        // A selection formula is written only when it exists and its text is not blank, so a
        // formula made only of spaces is left out.
        if( recordSelectionFormula != null 
                && recordSelectionFormula.getFormula() != null 
                && recordSelectionFormula.getFormula().trim().length() != 0 ) {
            recordSelectionFormula.writeXml( out, tabHeight + 1 );
        }
        FormulaField groupSelectionFormula = engine.engineState.groupSelectionFormula;
        if( groupSelectionFormula != null 
                && groupSelectionFormula.getFormula() != null 
                && groupSelectionFormula.getFormula().trim().length() != 0 ) {
            groupSelectionFormula.writeXml( out, tabHeight + 1 );
        }

        engine.engineState.versionInfo.writeXml( out, tabHeight + 1 );

        // Groups and Areas
        writeAreaPairs( out, engine, tabHeight + 1 );

        // Images are written after the areas, and only those that a picture in this engine still
        // refers to.
        writeEmbeddedImages( out, engine );

        // The loop reads the size from engine.engineState.subreports, the same list as arrayList.
        ArrayList arrayList = engine.engineState.subreports;
        if( arrayList != null ) {
            for( int i = 0; i < engine.engineState.subreports.size(); i++ ) {
                Report r = (Report)arrayList.get( i );
                Engine engine2 = r.getEngine();
                // Only subreports that have a subreport element are written, each as a full nested
                // inet:Report at the same tabHeight. The section and prompt-link numbering runs
                // again there for that subreport's own engine.
                if( engine2.getSubReportElement() != null ) {
                    writeReportBody( engine2, out, tabHeight );
                }
            }
        }
        // End Report

        out.print( "</inet:Report>\n" );
    }

    /**
     * writes the report in the alternative format; subreports are written separately,
     * the writer is closed afterwards
     */
    public static void writeReportXmlAlt( PrintWriter out, Engine engine) throws ReportException {
        // The same null checks as writeReportXml, done before any output.
        if( out == null ) {
            throw new NullPointerException( "PrintWriter is null" );
        }
        if( engine == null ) {
            throw new NullPointerException( "engine is null" );
        }
        if( engine.engineState == null ) {
            throw new NullPointerException( "engine.renderer is null" );
        }

        // Same running section numbering as in writeReportBody. It runs before the XML declaration
        // is printed, so an Error here leaves the writer empty.
        int count = 0;
        for( int a = 0; a < engine.engineState.areaPairs.length; a++ ) {
            if( engine.engineState.areaPairs[a] == null ) {
                throw new Error( "engine.renderer.areaPairs[i]==null" );
            }
            if( engine.engineState.areaPairs[a].headerLink == null ) {
                throw new Error( "engine.renderer.areaPairs[i].headerLink==null" );
            }
            if( engine.engineState.areaPairs[a].headerLink.sections == null ) {
                throw new Error( "engine.renderer.areaPairs[i].headerLink.sections==null" );
            }
            for( int i = 0; i < engine.engineState.areaPairs[a].headerLink.sections.length; i++ ) {
                engine.engineState.areaPairs[a].headerLink.sections[i].sectionIndex = count++;
            }
            if( engine.engineState.areaPairs[a].footerLink != null ) {
                for( int i = 0; i < engine.engineState.areaPairs[a].footerLink.sections.length; i++ ) {
                    engine.engineState.areaPairs[a].footerLink.sections[i].sectionIndex = count++;
                }
            }
        }
        // Depth of the root element, as in writeReportXml.
        int tabHeight = 0;

        // header
        out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n\n" );

        // Same prompt-link numbering as in writeReportBody, starting at 1; failures are only
        // printed.
        try {
            int curPromptField = 1;
            ArrayList areas = engine.engineState.getSections();
            for( int i = 0, size = areas.size(); i < size; i++ ) {
                Section section = (Section)areas.get( i );
                if( section.getElements() != null ) {
                    int len = section.getElements().getElementCount();
                    for( int cnt = 0; cnt < len; cnt++ ) {
                        Element e = section.getElements().getElement( cnt );
                        if( e.elementType == 39 ) {
                            Engine childengine = ( (Subreport)e ).getEngine();
                            Fields fields = childengine.getFields();
                            for( int fc = 0; fc < fields.getPromptFieldsCount(); fc++ ) {
                                fields.getPromptField( fc ).linkId = null;
                            }
                            Subreport subreport = (Subreport)e;
                            for( int scc = 0; scc < subreport.subreportLinks.length; scc++ ) {
                                PromptField promptField = subreport.subreportLinks[scc].getPromptField();
                                subreport.subreportLinks[scc].setPromptFieldId( curPromptField );
                                promptField.linkId = new Integer( curPromptField );
                                curPromptField++;
                            }
                        }
                    }
                }
            }
        } catch( Exception exc ) {
            BaseUtils.printStackTrace( exc );
        }

        // Unlike writeReportBody, this root has no count attribute.
        out.print( "<inet:Report"
                + attributeString( "xmlns:inet", "http://www.inetsoftware.de" )
                + attributeString( "major_version", intToString( engine.engineState.versionInfo.getMajorVersion() ) )
                + attributeString( "minor_version", intToString( engine.engineState.versionInfo.getMinorVersion() ) )
                + attributeString( "major_xml_version", String.valueOf( Engine.getMajorVersion() ) )
                + attributeString( "minor_xml_version", String.valueOf( Engine.getMinorVersion() ) )
                + attributeString( "id", intToString( engine.engineState.reportId ) )
                + ">\n" );

        // Each part is written through its writeXmlAlt variant. This format writes no embedded
        // images, and setSaveDefaultValues is not called first.
        engine.engineState.getReportHeader().writeXmlAlt( out, tabHeight + 1 );
        Fields.writeXmlAlt( out, engine, tabHeight+1 );
        FormulaField recordSelectionFormula = engine.engineState.recordSelectionFormula;
        if( recordSelectionFormula != null 
                && recordSelectionFormula.getFormula() != null 
                && recordSelectionFormula.getFormula().trim().length() != 0 ) {
            recordSelectionFormula.writeXmlAlt( out, tabHeight + 1 );
        }
        FormulaField groupSelectionFormula = engine.engineState.groupSelectionFormula;
        if( groupSelectionFormula != null 
                && groupSelectionFormula.getFormula() != null 
                && groupSelectionFormula.getFormula().trim().length() != 0 ) {
            groupSelectionFormula.writeXmlAlt( out, tabHeight + 1 );
        }

        engine.engineState.versionInfo.writeXmlAlt( out, tabHeight + 1 ); 

        // Groups and Areas
        writeGroups( out, engine, tabHeight + 1 );
        // append subreports data and structure
        ArrayList arrayList = engine.engineState.subreports;
        // Subreports are not nested into this writer. Each one that has a subreport element is
        // passed with its report id to NodeNameHelper.writeSubContent. An IOException there is
        // wrapped and stops the method before the closing tag is printed.
        if( arrayList != null ) {
            for( int i = 0; i < engine.engineState.subreports.size(); i++ ) {
                Report r = (Report)arrayList.get( i );
                Engine engine2 = r.getEngine();
                if( engine2.getSubReportElement() != null ) {
                    try {
                        NodeNameHelper.writeSubContent(engine2,engine2.engineState.reportId);
                    } catch( IOException e ) {
                        throw new ReportWrapperException( e );
                    }
                }
            }
        }
        // End Report
        out.print( "</inet:Report>\n" );
        // The writer is flushed and closed here, so a caller cannot add anything to it after this
        // method returns.
        out.flush();
        out.close();
        
        // Translation data is applied to the engine only after all the XML is written and the
        // writer is closed.
        TranslationFactory.apply( engine, engine.engineState.getTranslationData() );
        
    }

    /**
     * Keys of the embedded image map are expected to be the word embedding, a space, then a
     * number. The part after that prefix is parsed as the resource id, so a key embedding 7 gives
     * 7.
     */
    private static void writeEmbeddedImages( PrintWriter out, Engine engine ) {
        Map map = engine.engineState.getEmbeddedImages();
        Iterator it = map.entrySet().iterator();
        while( it.hasNext() ) {
            Map.Entry entry = (Map.Entry)it.next();
            String sId = (String)entry.getKey();
            DecodedImage img = (DecodedImage)entry.getValue();
            if( img != null ) {
                // A key whose suffix is not numeric makes parseInt throw NumberFormatException out
                // of the report writing. Null images are skipped before this step.
                int rId = Integer.parseInt( sId.substring( "embedding ".length() ) );
                if( referenceImage( engine, rId ) ) {
                    writeImage( out, sId, img );
                }
            }
        }
    }

    /**
     * test all pictures in the sections of the engine for a reference to the image
     * 
     * @param engine
     * @param resourceId -
     *            the id of the embedded image
     * @return true - if the given resourceID refers to an image in the engine
     *         otherwise false
     */
    private static boolean referenceImage( Engine engine, int resourceId ) {
        // Scans every element of every section in turn and stops at the first Picture whose
        // embeddingId matches. Each embedded image repeats the full scan.
        ArrayList areas = engine.engineState.getSections();
        for( int i = 0; i < areas.size(); i++ ) {
            Section s = (Section)areas.get( i );
            for( int j = 0; j < s.getElements().getElementCount(); j++ ) {
                if( s.getElements().getElement( j ) instanceof Picture ) {
                    Picture pic = (Picture)s.getElements().getElement( j );
                    // Elements that are not Picture instances are never compared.
                    if( pic.embeddingId == resourceId ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * writes the image and the description of the image
     * 
     * @param out
     * @param iconTag
     * @param img
     */
    static void writeImage( PrintWriter out, String iconTag, DecodedImage img ) {
        // The count attribute holds the byte length, so a reader knows how many values follow in
        // the CDATA block.
        byte[] pct = img.getData();
        // first line
        out.print( "<Image" + attributeString( "count", intToString( pct.length ) )
                + attributeString( "name", iconTag ) + ">\n" );

        // write the data
        writeByteArray( out, pct );
        // end line
        out.print( "</Image>\n" );
    }

    /**
     * writes all areapairs from the engine to the stream
     * 
     * @param out
     * @param engine
     * @param tab
     * @throws ReportException 
     */
    private static void writeAreaPairs( PrintWriter out, Engine engine, int tab ) throws ReportException {
        // Pairs are written in array order, the same order the sectionIndex numbering used.
        for( int pairnum = 0; pairnum < engine.engineState.areaPairs.length; pairnum++ ) {
            engine.engineState.areaPairs[pairnum].writeXml( out, tab );
        }
    }

    /**
     * writes the groups (from left to right) into the stream. at each group a
     * area are written too
     */
    private static void writeGroups( PrintWriter out, Engine engine, int tab ) throws ReportException {
        // The area pairs array is read here as Group[], and each entry is written with writeXmlAlt
        // and a true flag.
        Group[] groups = engine.engineState.areaPairs;

        for( int i = 0; i < groups.length; i++ ) {
            groups[i].writeXmlAlt( out, tab, true );
        }
    }

    /**
     * Appends one self-closing Reference tag for field. Fields of type 10 or 12, and fields with a
     * null or empty name, are identified by an id attribute; any other field is identified by its
     * refname. Property formula fields (type 13 with formulaType 3) are rejected with
     * IllegalArgumentException before anything is appended.
     */
    static void writeFieldReference( StringBuffer buff, int tabHeight, Field field, String attName ) {
        if( field.type == 13 && ( (FormulaField)field ).formulaType == 3 ) {
            throw new IllegalArgumentException(
                "writeFieldReference is not allowed for property formula fields" );
        }
        String tab = getSpaces( tabHeight );
        buff.append( tab + "<" + "Reference" + attributeString( "name", attName )
            + attributeString( "type", field.getTypeName() ) );
        if( field.type == 10 || field.type == 12
            || field.name == null || field.name.length() <= 0 ) {
            int id;
            // For type 10 the special type is mapped through RDC.specialFieldOrder when it is
            // below that array's length. Otherwise the raw value from getSpecialType is written.
            if( field.type == 10 ) {
                id =
                    ( ( SpecialField )field ).specialType < RDC.specialFieldOrder.length ? RDC.specialFieldOrder[( ( SpecialField )field).specialType] :
                        ( ( SpecialField )field ).getSpecialType();
            } else {
                // All other id cases use the field's position from indexOf.
                id = field.indexOf();
            }
            buff.append( attributeString( "id", intToString( id ) ) );
        } else {
            buff.append( attributeString( "refname", field.getRefName() ) );
        }
        buff.append( "/" + ">\n" );
    }
    /**
     * Like writeFieldReference, but it writes names where it can: an operation name for type 10,
     * the group's index for type 12, and the refname as value for named fields. An unnamed field
     * of any other type gets only the name and type attributes. Property formula fields are
     * rejected the same way.
     */
    static void writeFieldReferenceValue( StringBuffer buff, int tabHeight, Field field, String attName ) {
        if( field.type == 13 && ( (FormulaField)field ).formulaType == 3 ) {
            throw new IllegalArgumentException(
                "writeFieldReference is not allowed for property formula fields" );
        }
        String tab = getSpaces( tabHeight );
        buff.append( tab + "<" + "Reference" + attributeString( "name", attName )
            + attributeString( "type", field.getTypeName() ) );
        if( field.type == 10 || field.type == 12
                || field.name == null || field.name.length() <= 0 ) {
            if( field.type == 10 ) {
                // value starts empty, and attributeString drops empty values. So a special type
                // outside RDC.specialFieldOrder produces no value attribute at all.
                String value = "";
                if( ( ( SpecialField )field ).specialType < RDC.specialFieldOrder.length ) {
                    value = ( ((SpecialField )field).getOperationName() );
                    // Special type 14 is written under the name of the FileName constant instead
                    // of its operation name.
                    if( ( ( SpecialField )field ).specialType == 14 ) {
                        value = SpecialField.SpecialFieldNames.FileName.name();
                    }
                }
                buff.append( attributeString( "value", value ) );
            } else if( field.type == 12 ) {
                // A group field is identified by its group's indexOf position, written as a
                // decimal string.
                int groupID = ( (GroupField)field ).getGroup().indexOf();
                buff.append( attributeString( "id", groupID + "" ) );
            }
        } else {
            // Nested and plain named fields both write refname as value. Nested fields whose
            // valueType is 9 or 15 also get a printSection attribute of true or false, taken from
            // their group.
            if( field.nested ) {
                buff.append( attributeString( "value", field.getRefName() ) );
                if( field.valueType == 9 || field.valueType == 15 ) {
                    buff.append( attributeString( "printSection", booleanToString( field.getGroup().getSectionWillBePrinted() ) ) );
                }
            } else {
                buff.append( attributeString( "value", field.getRefName() ) );
            }
        }
        buff.append( "/" + ">\n" );
    }

    /**
     * All indentation in this class goes through this helper, so BaseUtils.getSpaces decides how
     * wide each level is.
     */
    private static String getSpaces( int tabHeight ) {
        return BaseUtils.getSpaces( tabHeight );
    }

    /**
     * returns the description of font f as family-style-size
     */
    static String fontToString( Font f ) {
        // Builds family-style-size from the font's style bits. Serif at size 12 with bold and
        // italic gives Serif-BOLDITALIC-12, and a plain Serif at 12 gives Serif--12, with an empty
        // style part.
        int iStyle = f.getStyle();
        String fStyle = "";
        if( ( iStyle & 0 ) > 0 ) {
            fStyle = "PLAIN";
        } else {
            if( ( iStyle & Font.BOLD ) > 0 )
                fStyle += "BOLD";
            if( ( iStyle & Font.ITALIC ) > 0 )
                fStyle += "ITALIC";
        }
        return f.getFamily() + "-" + fStyle + "-" + f.getSize();
    }

    /**
     * creates and returns the string " name=value" of an xml-attribute
     * 
     * @param name the attribute name
     * @param value the attribute value
     */
    public static String attributeString( String name, String value ) {
        // A null or empty name throws InternalError. A null or empty value returns an empty
        // string, so the attribute is left out. Only the value goes through XmlEscaper; the name
        // is used as given. For example, name id with value 5 gives a space followed by id="5".
        if( name == null || name.length() == 0 ) {
            throw new InternalError( "XML generation failed" );
        } else 

        if( value == null || value.length() <= 0 ) {
            return "";
        }
        return " " + name + "=" + "\"" + XmlEscaper.escape( value ) + "\"";
    }

    /**
     * appends " name=value" to the StringBuffer
     * 
     * @param b
     * @param name
     * @param value
     */
    static void appendAttribute( StringBuffer b, String name, String value ) {
        // Follows the same rules as attributeString, but appends the pieces to b instead of
        // building a temporary string.
        if( name == null || name.length() == 0 ) {
            throw new InternalError( "XML generation failed" );
        } else 

        if( value == null || value.length() <= 0 ) {
            return;
        }
        b.append( " " );
        b.append( name );
        b.append( "=" );
        b.append( "\"" );
        b.append( XmlEscaper.escape( value ) );
        b.append( "\"" );
    }

    /**
     * prints " name=value" into the PrintWriter
     * 
     * @param out
     * @param name
     * @param value
     */
    static void printAttribute( PrintWriter out, String name, String value ) {
        // Follows the same rules again, printing straight to out; nothing is printed for a null or
        // empty value.
        if( name == null || name.length() == 0 ) {
            throw new InternalError( "XML generation failed" );
        } else 

        if( value == null || value.length() <= 0 ) {
            return;
        }
        out.print( " " );
        out.print( name );
        out.print( "=" );
        out.print( "\"" );
        out.print( XmlEscaper.escape( value ) );
        out.print( "\"" );
    }

    // tab = # of tabs before element
    // Element + " name=value/>\n"
    static void writeAttributeElement( StringBuffer b, int numOfTabs, String name, String value ) {
        // Unlike attributeString, only a null value skips the element, and an empty value still
        // writes value="". The name goes inside quotes without escaping, while the value is
        // escaped. For example, depth 1, name a and value b give one level of indentation, then
        // <Attribute name="a" value="b"/> and a newline.
        String tab = getSpaces( numOfTabs );
        if( name == null || name.length() == 0 ) {
            throw new InternalError( "XML generation failed" );
        } else 

        if( value == null ) {
            return;
        }
        b.append( tab + "<" + "Attribute" + " " + "name" + "=" + "\"" + name + "\"" + " "
            + "value" + "=" + "\"" + XmlEscaper.escape( value ) + "\"" + "/" + ">\n" );
    }
    // tab = # of tabs before element
    // Element + " value=value/>\n"

    static void writeValueElement( StringBuffer buff, int numOfTabs, String element, String value ) {
        // Writes <element value="..."/> on its own line. A null value writes nothing, an empty one
        // writes value="", and the element name is not escaped.
        String tab = getSpaces( numOfTabs );
        if( element == null || element.length() == 0 ) {
            throw new InternalError( "XML generation failed" );
        } else 

        if( value == null ) {
            return;
        }
        buff.append( tab + "<" + element + " " + "value" + "=" + "\""
            + XmlEscaper.escape( value ) + "\"" + "/" + ">\n" );
    }
    
    /**
     * converts a boolean value to a string and returns it
     */
    static String booleanToString( boolean b ) {
        // Gives the lowercase strings true or false.
        return b ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    /**
     * converts a int value to a string and returns it
     */
    // integer
    static String intToString( int i ) {
        // Gives the plain decimal form, with a leading minus for negative values.
        return Integer.toString( i );
    }

    // decimal
    static String doubleToString( double d ) {
        // Double.toString switches to scientific notation for magnitudes of 10^7 and above or
        // below 10^-3. So ten million is written as 1.0E7, while 0.5 stays 0.5.
        return Double.toString( d );
    }

    /**
     * wraps a Text in a CData block
     * replaces all \r\n by \n - so content does not get modified when loading in an
     * xml parser
     */
    public static String toCData( String text ) {
        // text must not be null, because replaceAll is called on it directly. Windows line endings
        // become single newlines, and a lone carriage return is kept.
        text = text.replaceAll( "\r\n", "\n" );
        StringBuffer cData = new StringBuffer();
        cData.append( "<![CDATA[" ).append( text ).append( "]]>" );
        return cData.toString();
    }

    /**
     * writes all values of the array to the stream as a CDATA block
     */
    static void writeByteArray( PrintWriter out, byte[] array ) {
        // Each byte is printed as a signed decimal from -128 to 127 followed by a space, because
        // append(byte) widens to int. A row break comes after index 32 and every later multiple of
        // 32, so the first row holds 33 values (indices 0 to 32) and later rows 32 each. The bytes
        // 1, 2, 3 give the single row "1 2 3 ". An empty array prints only the opening and closing
        // CDATA lines.
        StringBuffer buffer = new StringBuffer();
        out.print( "<" + "![CDATA[\n" );
        for( int i = 0; i < array.length; i++ ) {
            buffer.append( array[i] ).append( ' ' );
            // start a new row after every index that is a multiple of 32
            if( i != 0 && ( i % 32 == 0 ) ) {
                // The buffer is cleared after each full row, so each row is printed only once.
                out.print( buffer.toString() + "\n" );
                buffer.setLength( 0 );
            }
            if( array.length == i + 1 ) {
                out.print( buffer.toString() + "\n" );
            }
        }
        // The closing marker is on its own line, after the last row of values.
        out.print( "]]>\n" );
    }

    /**
     * adds CDATA tags around the given text element
     * @param textElement text element to be wrapped in a CDATA section
     * @return the CDATA wrapped String
     */
    public static String wrapTextData(String textElement) {
        // A null input is treated as empty text, which gives a TextData element with an empty
        // CDATA section.
        if(textElement==null) {
            textElement = "";
        }
        // Line endings are turned into plain newlines before wrapping, so a parser reads back the
        // same text.
        textElement = textElement.replaceAll( "\r\n", "\n" );
        StringBuffer out = new StringBuffer();
        StringBuffer data = new StringBuffer();
        //split every ]]> across two CDATA segments
        data.append( "<![CDATA[" ).append( textElement.replace( "]]>", "]]]]><![CDATA[>" ) ).append( "]]>" );
        // Because of the split above, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which a parser
        // reads back as a]]>b. The CDATA is wrapped in an element named after
        // ReportElement.TextData.
        out.append( "<" ).append( ReportElement.TextData.name() ).append( ">" );
        out.append( data );
        out.append( "<" ).append( "/" ).append( ReportElement.TextData.name() ).append( ">" );
        return out.toString();
    }

    /**
     * formats a Date to string - e.g. used to export created Date
     * @param date
     * @return the date in GMT format
     */
    static String dateToString( Date date ) {
        // toGMTString always formats the instant in GMT, whatever the default time zone: day,
        // short month name, year, then time and the suffix GMT.
        return date.toGMTString();
    }
}
