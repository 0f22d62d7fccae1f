/*
 * Serializes a report held by an Engine into XML. saveReportFile renders everything into an
 * in-memory UTF-8 buffer through writeReport and only then writes the bytes to the file;
 * writeReport prints the XML declaration and hands off to writeReportElement. That method first
 * assigns section ids and subreport link ids on the engine's shared report state, then writes the
 * Report element's children in a fixed order and recurses into subreport engines, nesting their
 * Report elements inside the parent's. The smaller static helpers build indentation, escaped
 * attributes, Attribute and Reference elements, CDATA text and string forms of fonts, numbers,
 * booleans and dates. The static nameCodes table maps names to numeric codes and is filled once
 * when the class loads.
 */
package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.list.IntMap;
import com.inet.report.list.SectionList;
import com.inet.report.list.SubreportList;
import com.inet.report.util.XmlEscaper;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Util for serializing a report.
 */
public final class XmlUtil {
    
    /**
     * Maps the XML tag and attribute names to their numeric codes.
     */
    protected static final IntMap nameCodes;
    
    static {
        // The table is filled once in this static block. Its keys include tag names, attribute
        // names and attribute values, among them the version, standalone and encoding values used
        // in the XML declaration that writeReport prints.
        nameCodes = new IntMap();
        nameCodes.put("PRAGMA_RUN_GC", 105);
        nameCodes.put("PRAGMA_Z_ORDER", 1500);
        nameCodes.put("Error", 122);
        nameCodes.put("message", 106);
        nameCodes.put("level", 107);
        nameCodes.put("1.0", 108);
        nameCodes.put("yes", 109);
        nameCodes.put("UTF-8", 110);
        nameCodes.put("version", 111);
        nameCodes.put("standalone", 112);
        nameCodes.put("encoding", 113);
        nameCodes.put("inet", 114);
        nameCodes.put("http://www.inetsoftware.de", 115);
        nameCodes.put("Attribute", 116);
        nameCodes.put("Report", 1);
        nameCodes.put("AreaPair", 117);
        nameCodes.put("Area", 23);
        nameCodes.put("Section", 119);
        nameCodes.put("Element", 120);
        nameCodes.put("Field", 121);
        nameCodes.put("PropertyFormula", 123);
        nameCodes.put("ReportProperties", 134);
        nameCodes.put("AreaPairProperties", 133);
        nameCodes.put("AreaProperties", 500);
        nameCodes.put("SectionProperties", 501);
        nameCodes.put("CommonProperties", 502);
        nameCodes.put("BorderProperties", 503);
        nameCodes.put("PictureProperties", 504);
        nameCodes.put("LineProperties", 505);
        nameCodes.put("BoxProperties", 506);
        nameCodes.put("HyperlinkProperties", 507);
        nameCodes.put("FontProperties", 508);
        nameCodes.put("TextProperties", 519);
        nameCodes.put("SubreportProperties", 509);
        nameCodes.put("ChartProperties", 127);
        nameCodes.put("ChartExtendedProperties", 5601);
        nameCodes.put("ChartGroupProperties", 100271);
        nameCodes.put("CrossTabProperties", 128);    
        nameCodes.put("CrossTabCellProperties", 139);    
        nameCodes.put("StringProperties", 510);
        nameCodes.put("BooleanProperties", 511);      
        nameCodes.put("NumberProperties", 512);    
        nameCodes.put("DateTimeProperties", 124);   
        nameCodes.put("TimeProperties", 126);   
        nameCodes.put("DateProperties", 125);
        nameCodes.put("GridLineFormat", 129);   
        nameCodes.put("GridLineStyle", 130);  
        nameCodes.put("CrossTabColumnProperties", 513);  
        nameCodes.put("CrossTabRowProperties", 514);  
        nameCodes.put("JavaBeanProperties", 515);
        nameCodes.put("GeneralJavaBeanProperties", 520);
        nameCodes.put("CrosstabSection", 518);
        nameCodes.put("Database", 150);
        nameCodes.put("SqlSource", 151);
        nameCodes.put("SqlSourceOra", 516);
        nameCodes.put("SqlJoin", 152);
        nameCodes.put("SqlJoinColumns",  153);
        nameCodes.put("Join", 300);
        nameCodes.put("Link", 301);
        nameCodes.put("Datasource", 5000);
        nameCodes.put("DataSourceConfiguration", 5001);
        nameCodes.put("property", 5003);
        nameCodes.put("Tablesource", 5100);
        nameCodes.put("Column", 5110);
        nameCodes.put( "Sql",  5120);
        nameCodes.put( "Reference", 154);
        nameCodes.put( "RecordSelection", 155);
        nameCodes.put( "GroupSelection", 156);
        nameCodes.put( "SubreportLinks", 157);
        nameCodes.put( "SubreportLink", 158);
        nameCodes.put( "Image", 159);
        nameCodes.put( "PromptValue", 160);
        nameCodes.put( "PromptValueDescr", 161);
        nameCodes.put("DefaultValue", 7702);
        nameCodes.put("DefaultPromptValues", 162);
        nameCodes.put( "DatabaseProperties", 23047);
        nameCodes.put( "DefaultValueProvider", 23048); 
        nameCodes.put( "query", 23049);
        nameCodes.put( "reference name", 23053);
        nameCodes.put( "dynamic value field", 23050);
        nameCodes.put( "dynamic description field", 23051);
        nameCodes.put( "cascading parent", 23052);
        nameCodes.put( "ColumnNames", 163);
        nameCodes.put( "QueryFile", 164);      
        nameCodes.put( "ValueRangeList", 165);
        nameCodes.put( "ValueRange", 166);
        nameCodes.put( "Sprocs", 167);
        nameCodes.put( "GroupBySummary", 302);
        nameCodes.put( "SortGroupIndex", 100302);
        nameCodes.put( "Sproc", 168);
        nameCodes.put( "QueryChanges", 169);
        nameCodes.put( "PageAreaPair", 24);
        nameCodes.put( "ReportAreaPair", 27);
        nameCodes.put( "GroupAreaPair", 30);
        nameCodes.put( "DetailArea", 33);
        nameCodes.put( "PageHeader", 25);
        nameCodes.put( "PageFooter", 26);
        nameCodes.put( "ReportHeader", 28);
        nameCodes.put( "ReportFooter", 29);
        nameCodes.put( "GroupHeader", 31);
        nameCodes.put( "GroupFooter", 32);
        nameCodes.put( "Detail", 34);
        nameCodes.put( "columnName", 170);
        nameCodes.put( "xmlns", 171);
        nameCodes.put( "type", 172);
        nameCodes.put( "name", 173);
        nameCodes.put( "value", 201);
        nameCodes.put( "description", 7700);
        nameCodes.put( "shortName", 174); 
        nameCodes.put( "valueType", 175); 
        nameCodes.put( "propertyType", 227); 
        nameCodes.put( "operation", 176); 
        nameCodes.put( "summary_type", 178); // Formular Summary Type!
        nameCodes.put( "reset_field", 180); // Formular Summary!
        nameCodes.put( "change_field", 181); // Formular Summary!
        nameCodes.put( "summary_nth", 182); // Formular Summary!
        nameCodes.put( "chartFieldSelect", 1822); // Chart Field Select!
        nameCodes.put( "field", 189); // Formular Summary!
        nameCodes.put("2ndField", 517);
        nameCodes.put( "count", 190); // Formular Summary!
        nameCodes.put( "rows_count", 191); // Formular Summary!
        nameCodes.put( "cells_count", 192); // Formular Summary!
        nameCodes.put( "cols_count", 193); // Formular Summary!
        nameCodes.put( "alias", 194); 
        nameCodes.put( "dll", 195); 
        nameCodes.put( "catalog", 196); 
        nameCodes.put( "host", 197); 
        nameCodes.put( "user", 198); 
        nameCodes.put( "password", 199); 
        nameCodes.put( "schema", 200);
        nameCodes.put( "url", 201);
        nameCodes.put("group_number", 202);
        nameCodes.put("reset_group_number", 203);
        nameCodes.put( "group number type", 204);
        nameCodes.put( "execute on db", 18273);
        nameCodes.put( "sort_type", 205);
        nameCodes.put( "allow_multiple_values", 206);
        nameCodes.put( "allow editing", 207);
        nameCodes.put( "description_only", 229);
        nameCodes.put( "discrete_or_range", 208);
        nameCodes.put( "prompt_text", 209);
        nameCodes.put( "use_range", 210);
        nameCodes.put( "from_table", 211);
        nameCodes.put( "to_table", 212);
        nameCodes.put( "column", 213);
        nameCodes.put( "id", 214);
        nameCodes.put( "min range", 215);
        nameCodes.put( "max range", 216);
        nameCodes.put( "edit mask", 7701);
        nameCodes.put( "formula", 217);
        nameCodes.put( "mask", 218);
        nameCodes.put( "queryChange", 219);
        nameCodes.put( "show as percent value", 220);
        nameCodes.put( "sproc parameter name", 221);
        nameCodes.put( "prompt value", 222);
        nameCodes.put( "prompt value description", 223);
        nameCodes.put( "formula type", 224);
        nameCodes.put( "basic syntax", 225);
        nameCodes.put( "parameter", 226);
        nameCodes.put( "Tablesource name", 228);
        nameCodes.put( "Error", 1000);
        
        // After the local entries, each report class adds its own names through its registration
        // method. PropertyKeys.symbols is merged in last with putAll, after all other entries.
        ReportProperties.registerPropertyNames(nameCodes);
        Fields.registerNames(nameCodes);
        Field.registerFieldTypes(nameCodes);
        Group.registerPropertyNames(nameCodes);
        SpecifiedOrder.registerNames(nameCodes);
        BySummaryOrder.registerNames(nameCodes);
        Element.registerTypeNames(nameCodes);
        Subreport.registerNames(nameCodes);
        Chart.registerPropertyNames(nameCodes);
        CrossTab.registerTypeNames(nameCodes);
        CrossTabGridLineFormat.registerTags(nameCodes);
        nameCodes.putAll(PropertyKeys.symbols);
    }
    
    /**
     * Save report.
     *
     * @param f          filename
     * @param engine     the engine instance
     * @throws ReportException if something fails.
     */
    public static void saveReportFile(final File f, final Engine engine) throws ReportException {
        // All three checks run before any work, so a null argument or an engine without
        // reportState fails before the target file is created or truncated.
        if(f == null) {
            throw new NullPointerException("File is null");
        }
        if(engine == null) {
            throw new NullPointerException("engine is null");
        }
        if(engine.reportState == null) {
            throw new NullPointerException("engine.renderer is null");
        }
        
        try {
            // The whole report is rendered into memory first, so the file is opened only after
            // writeReport has succeeded. A ReportException from serialization therefore leaves an
            // existing file untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Writer writer;
            
            writer = new OutputStreamWriter(bytes, "UTF8");
            PrintWriter out = new PrintWriter(writer);
            
            // The bytes reach the buffer because writeReport flushes the PrintWriter, and with it
            // the OutputStreamWriter, before it returns.
            writeReport(out, engine);
            
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bytes.toByteArray());
            fos.close();
            // The file's URL is stored as the report's base URL only after the bytes have been
            // written, so a failed save keeps the previous base URL.
            engine.reportState.baseUrl = f.toURL();
        } catch(IOException e) {
            // Any IOException, whether from the encoder, the file stream or toURL, is wrapped in a
            // ReportIOException, so callers only need to handle ReportException.
            throw new ReportIOException(e);
        }
    }
    
    /**
     * The public method to write to stream.
     *
     * @param out the PrintWriter to writer the data to.
     * @param engine the current enine instance.
     * @throws ReportException if something fails.
     */
    public static void writeReport(final PrintWriter out, final Engine engine) throws ReportException {
        if(out == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if(engine == null) {
            throw new NullPointerException("engine is null");
        }
        if(engine.reportState == null) {
            throw new NullPointerException("engine.renderer is null");
        }
        
        // The flag is set on the engine before any output is written.
        engine.xml = true;
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
        out.println();
        // Output starts at indent level zero. Child elements are written at indent + 1.
        writeReportElement(engine, out, 0);
        out.flush();
    }
    
    /**
     * Writes one complete Report element for the engine, including its subreports, and is called
     * again for each subreport engine with the same indent. Before writing, it renumbers section
     * ids and subreport link ids on the engine's report state, so those ids always match the order
     * of the output.
     */
    @SuppressWarnings("boxing")
    private static void writeReportElement(final Engine engine, PrintWriter out, final int indent) throws ReportException {
        if(out == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if(engine == null) {
            throw new NullPointerException("engine is null");
        }
        if(engine.reportState == null) {
            throw new NullPointerException("engine.renderer is null");
        }
        
        // set section id
        int sectionId=0;
        // Section ids are numbered consecutively across all area pairs: each pair's header
        // sections first, then its footer sections. For example, with two header sections and one
        // footer section in pair 0, those get ids 0, 1 and 2, and pair 1's first header section
        // gets 3.
        for(int i=0;i<engine.reportState.groupsA.length;i++) {
            // A missing pair, header link or header sections array is treated as corrupt state and
            // stops serialization with an Error.
            if(engine.reportState.groupsA[i]==null) throw new Error("engine.renderer.areaPairs[i]==null");
            if(engine.reportState.groupsA[i].headerLink==null) throw new Error("engine.renderer.areaPairs[i].headerLink==null");
            if(engine.reportState.groupsA[i].headerLink.sections==null) throw new Error("engine.renderer.areaPairs[i].headerLink.sections==null");
            for(int j=0;j<engine.reportState.groupsA[i].headerLink.sections.length;j++) {
                engine.reportState.groupsA[i].headerLink.sections[j].sectionId=sectionId;
                sectionId++;
            }
            // A pair may have no footer link; its footer is then skipped and numbering continues
            // with the next pair. A footer link whose sections array is null is not checked here.
            if(engine.reportState.groupsA[i].footerLink!=null) {
                for(int j=0;j<engine.reportState.groupsA[i].footerLink.sections.length;j++) {
                    engine.reportState.groupsA[i].footerLink.sections[j].sectionId=sectionId;
                    sectionId++;
                }
            }
        }
        // set prompt field id
        try {
            // Link ids start at 1 and run across all subreport elements in rowSet order. The
            // counter is local, so each recursive call for a subreport engine starts again at 1.
            int linkId=1;
            for(int s=0,sl=engine.reportState.rowSet.size();s<sl;s++) {
                Section section = engine.reportState.rowSet.get(s);
                if(section.elements==null) continue;
                for(int e=0,el=section.elements.getElements();e<el;e++) {
                    Element elem=section.elements.getElement(e);
                    // 39 is the type of a subreport element
                    if(elem.type==39) {
                        Subreport sub=(Subreport)elem;
                        // set prompt value id  
                        for(int l=0;l<sub.links.length;l++) {
                            PromptField pf=sub.links[l].getPromptField();
                            // The same id is written both to the link and to its prompt field as a
                            // boxed Integer, so the two stay paired in the output.
                            sub.links[l].setLinkId(linkId);
                            pf.linkId=new Integer(linkId);
                            linkId++;
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Any exception during link numbering is only trace-logged and writing continues.
            // Links after the failing one then keep whatever ids they had before.
            ReportLogger.logTrace(e);
        }
        
        // attributeXml omits attributes whose value is null or empty. The version attributes come
        // from the report state's object type and flags, while the XML version attributes come
        // from static methods on Engine.
        out.println("<inet:Report"+attributeXml("xmlns:inet", "http://www.inetsoftware.de")
                    +attributeXml("major_version", intToString(engine.reportState.objectType))
                    +attributeXml("minor_version", intToString(engine.reportState.objectFlags))
                    +attributeXml("major_xml_version", String.valueOf(Engine.getMajorVersion()))
                    +attributeXml("minor_xml_version", String.valueOf(Engine.getMinorVersion()))
                    +attributeXml("count", intToString(engine.reportState.groupsA.length)) 
                    +attributeXml("id", intToString(engine.reportState.subreportId)) 
                    +">");
        
        // tablesource (database)
        engine.reportState.databaseTables.write(out, indent + 1);
        
        // fields
        Fields.writeFields(out, engine, indent+1);
        
        // record selection
        FormulaField recordFormula=engine.reportState.recordFormula;
        // A record selection formula is written only when it has text other than whitespace. A
        // null or blank formula produces no element at all.
        if(recordFormula!=null && recordFormula.getFormula()!=null && recordFormula.getFormula().trim().length()!=0) {
            recordFormula.writeFormula(out, indent+1);
        }
        // group selection
        FormulaField groupFormula=engine.reportState.groupFormula ;
        // The group selection formula follows the same non-blank rule as the record selection
        // formula.
        if(groupFormula!=null && groupFormula.getFormula()!=null && groupFormula.getFormula().trim().length()!=0) {
            groupFormula.writeFormula(out, indent+1);
        }
        
        // ReportProperties
        engine.reportState.reportProperties.writeProperties(out, indent+1);
        
        // Area pairs are written after the report properties and before the embedded images. This
        // keeps the child order: tables, fields, selections, properties, areas, images,
        // subreports.
        writeAreaPairs(out, engine, indent + 1);
        
        writeEmbeddedImages(out, engine);
        
        // write subreports
        SubreportList sub=engine.reportState.subreports;
        // Subreport Report elements are written inside the parent before its closing tag. Only
        // subreport engines that return a subreport element are included.
        if(sub!=null) {
            for (int i = 0; i < engine.reportState.subreports.size(); i++) {
                Engine engSub = sub.get(i).getSubEngine();
                if(engSub.getSubReportElement() != null) {
                    // This recursive call passes the parent's indent, not indent + 1, so nested
                    // Report tags are not indented further.
                    writeReportElement(engSub, out, indent);
                }
            }
        }
        
        out.println("</inet:Report>");
    }

    /**
     * Writes an Image element for each embedded EncodedImage that at least one Picture in rowSet
     * refers to. Keys are expected to be Strings of the form "embedding " followed by a decimal
     * id; for example, "embedding 7" yields id 7, which is compared with each picture's
     * embeddedImageId. Values that are not EncodedImage are skipped. A key without that prefix or
     * number makes substring or parseInt throw.
     */
    private static void writeEmbeddedImages(PrintWriter out, Engine engine) {
        if (engine.reportState.embeddedObjects != null) {
            nextEntry: for (Object key : engine.reportState.embeddedObjects.keySet()) {
                Object ob = engine.reportState.embeddedObjects.get(key);
                if (ob instanceof EncodedImage) {
                    String embeddingString = (String)key;
                    EncodedImage image = (EncodedImage)ob;
                    int id = Integer.parseInt(embeddingString.substring("embedding ".length()));
                    SectionList rowSet = engine.reportState.rowSet;
                    for (int i = 0; i < rowSet.size(); i++) {
                        Section sec = rowSet.get(i);
                        if (sec.elements == null) continue;
                        for (int j = 0; j < sec.elements.getElements(); j++) {
                            if (sec.elements.getElement(j) instanceof Picture) {
                                Picture pic = (Picture)sec.elements.getElement(j);
                                if (pic.embeddedImageId == id) {
                                    writeImage(out, embeddingString, image);
                                    // The labelled continue moves on to the next map entry after
                                    // the first matching picture. An image shared by several
                                    // pictures is therefore written once, and an image no picture
                                    // uses is not written.
                                    continue nextEntry;
                                }
                           }
                       }
                    }
                }
            }
        }
    }

    /**
     * Writes an embedded image as Image element with its bytes as CDATA.
     *
     * @param out the output
     * @param embeddingString the key of the embedded image
     * @param image the image
     */
    @SuppressWarnings("boxing")
    static void writeImage(PrintWriter out, String embeddingString, EncodedImage image) {
        // The count attribute holds the number of bytes, and the name attribute holds the
        // embedding key, so both the data length and the key can be read back from the element.
        byte[] data = image.getBytes();
        out.println("<Image"+attributeXml("count", intToString(data.length))+attributeXml("name", embeddingString)+">");
        writeByteData(out, data);
        out.println("</Image>");
    }
    
    private static void writeAreaPairs(final PrintWriter out, final Engine engine, final int indent) throws ReportException {
        // Each area pair writes itself in array order at the given indent, the same order in which
        // section ids were assigned.
        for (int i = 0; i < engine.reportState.groupsA.length; i++) {
            engine.reportState.groupsA[i].write(out, indent);
        }
    }
    
    /**
     * Appends a Reference element for the given field.
     */
    static void writeFieldReference(final StringBuffer sb, final int indent, final Field field,
                                     final String name) {
        // Property formula fields, that is formula fields (type 13) with formulaType 3, are
        // rejected before anything is appended to the buffer.
        if ((field.type == 13)&&(((FormulaField)field).formulaType==3)) {
            throw new IllegalArgumentException("writeFieldReference is not allowed for property formula fields");
        }
        String in = indent(indent);
        String head = in+"<"+"Reference";
        head=head +attributeXml("name", name)
        +attributeXml("type", field.getTypeName());
        sb.append(head);
        // A field gets a refname attribute when it has a non-empty name and is not of type 10 or
        // 12. Otherwise it is identified by a numeric id attribute instead.
        if (field.type != 10 && field.type != 12
                && field.name != null && field.name.length() > 0) {
            sb.append(attributeXml("refname", field.getRefName()));
        } else {
            int id;
            if (field.type == 10) {
                // For a SpecialField, the special type is used as an index into
                // RDC.alternateFieldTypes when it lies within the table. Larger values are written
                // through getSpecialType unchanged.
                if (((SpecialField)field).specialType < RDC.alternateFieldTypes.length) {
                    id = RDC.alternateFieldTypes[((SpecialField)field).specialType];
                } else {
                    id = ((SpecialField)field).getSpecialType();
                }
            } else {
                // Fields of type 12, and fields without a name, use their position from indexOf as
                // the id.
                id = field.indexOf();
            }
            sb.append(attributeXml("id", intToString(id)));
        }
        // The element is self-closing and ends with a newline, so the caller's next append starts
        // on a fresh line.
        sb.append("/"+">"+"\n");
    }
    
    /**
     * build the identation.
     *
     * @param indent amount of steps to identate.
     * 
     * @return String with space(s).
     */
    public static String indent(final int indent) {
        // Two spaces are added per step; for example, indent(3) returns six spaces. Zero or a
        // negative count returns an empty string.
        String indentS = "";
        for (int i = 0; i < indent; i++) {
            indentS += "  ";
        }
        return indentS;
    }
    
    /**
     * returns the String representation of a fontdata
     *
     * @param f the font to print
     * @return the string representation
     */
    static String fontToString(final java.awt.Font f) {
        // Builds "family-style-size"; for example, a bold italic 12-point font of family Dialog
        // gives "Dialog-BOLDITALIC-12". BOLD and ITALIC are joined without a separator.
        int style = f.getStyle();
        String tStyle = "";
        if ((style & Font.PLAIN) > 0) {
            tStyle = "PLAIN";
        } else {
            if ((style & Font.BOLD) > 0) {
                tStyle += "BOLD";
            }
            if ((style & Font.ITALIC) > 0) {
                tStyle += "ITALIC";
            }
        }
        // When neither the BOLD nor the ITALIC bit is set, the style part stays empty; for
        // example, a plain 10-point Serif font gives "Serif--10".
        return f.getFamily() + "-" + tStyle + "-" + f.getSize();
    }
    
    /**
     * builds the String representation of a XML-Attribute.
     *
     * @param key   key of the XML-Attribute.
     * @param value value of the XML-Attribute.
     * @return String representation of this Attribute in the XML-Code (leading blank is included).
     */
    public static String attributeXml(final String key, final String value) {
        // An empty key is a programming error and raises InternalError rather than producing
        // malformed XML.
        if(key == null || key.length() == 0) {
            throw new InternalError("XML generation failed");
        }
        // Null and empty values both return an empty string, so optional attributes can be
        // concatenated without checks. Only the value is escaped with XmlEscaper; the key is
        // written as given. For example, ("name", "A") gives ' name="A"' with a leading blank.
        if(value == null) {
            return "";
        }
        if(value.length() > 0) {
            // return " xxx="|yyyy""
            return " " + key +"="+"\""+XmlEscaper.escape(value)+"\"";
        } else {
            return "";
        }
    }
    /**
     * XML-Attribute.
     *
     * @param sb    StringBuffer
     * @param key   key of the XML-Attribute.
     * @param value value of the XML-Attribute.
     * @category Report XML serialization
     */
    static void appendAttribute(final StringBuffer sb, final String key, final String value) {
        // Uses the same rules as attributeXml: an empty key throws, a null or empty value appends
        // nothing, and only the value is escaped. The result goes straight into the buffer instead
        // of being returned.
        if (key == null || key.length() == 0) {
            throw new InternalError("XML generation failed");
        }
        if (value != null && value.length() > 0) {
            // return " xxx="|yyyy""
            sb.append(" " + key + "=");
            sb.append("\"");
            sb.append(XmlEscaper.escape(value));
            sb.append("\"");
        }
    }
    
    /**
     * XML-Attribute.
     *
     * @param out   output stream.
     * @param key   key of the XML-Attribute.
     * @param value value of the XML-Attribute.
     * @category Report XML serialization
     */
    static void writeAttribute(final PrintWriter out, final String key, final String value) {
        // Prints the attribute in pieces directly to the writer, with the same omission and
        // escaping rules as attributeXml.
        if (key == null || key.length() == 0) {
            throw new InternalError("XML generation failed");
        }
        if (value != null && value.length() > 0) {
            // return " xxx="|yyyy""
            out.print(" " + key + "=");
            out.print("\"");
            out.print(XmlEscaper.escape(value));
            out.print("\"");
        }
    }
    
    /**
     * XML-Attribute.
     * <pre>
     * &lt;Attribute name="__aaa" value="3" /&gt;
     * </pre>
     *
     * @param sb    StringBuffer
     * @param indent indentation
     * @param key   key of the XML-Attribute.
     * @param value value of the XML-Attribute.
     * @category Report XML serialization
     */
    static void appendAttributeElement(final StringBuffer sb, final int indent, final String key, final String value) {
        // The indent string is built before the key check, so an empty key still throws
        // InternalError.
        String inde = indent(indent);
        if (key == null || key.length() == 0) {
            throw new InternalError("XML generation failed");
        }
        // Unlike attributeXml, only null is skipped: an empty value still produces an element with
        // value="". The key is inserted without escaping, and the value is escaped.
        if (value != null) {
            sb.append(inde+"<"+"Attribute"+" "+"name"+"="+"\""+key+"\""+" "+"value"+"="+"\""+XmlEscaper.escape(value)+"\""+"/"+">"+"\n");
        }
    }
    
    /**
     * convert the boolean value to String representation
     *
     * @param b the boolean value
     * @return the String
     */
    static String booleanToString(final boolean b) {
        // Returns "true" or "false", the same strings as Boolean.toString.
        if (b) return Boolean.TRUE.toString();
        else return Boolean.FALSE.toString();
    }
    
    /**
     * convert the integer value to String representation
     *
     * @param i the integer value
     * @return the String
     */
    static String intToString(final int i) {
        // Decimal form, with a leading minus sign for negative values; for example, -5 gives "-5".
        return Integer.toString(i);
    }
    
    /**
     * Double.toString form, which switches to exponent notation for large or small magnitudes; for
     * example, 1.0E10 rather than 10000000000.
     */
    static String doubleToString(final double d) {
        return Double.toString(d);
    }
    
    /**
     * Wraps the string in a CDATA section.
     *
     * @param s the string
     * @return the CDATA section
     */
    static String cdataString(final String s) {
        // The string is inserted unchanged, so it must not contain the sequence that closes a
        // CDATA section, or the section would end early.
        return "<![CDATA["+s+"]]>";
    }

    /**
     * Writes the bytes as decimal numbers in a CDATA section, starting a new line after every 32 values.
     *
     * @param out the output
     * @param data the bytes
     */
    private static void writeByteData(final PrintWriter out, final byte[] data) {
        // Values are appended as signed decimal bytes followed by a space, for example -1 for
        // 0xFF. A line is flushed when the index is a non-zero multiple of 32, so the first line
        // holds indices 0 to 32 (33 values) and later lines hold 32.
        StringBuffer sb = new StringBuffer();
        out.println("<![CDATA[");
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]).append(' ');
            if (i != 0 && i % 32 == 0) {
                out.println(sb.toString());
                sb.setLength(0);
            }
            // The last byte always flushes the remaining buffer. When the last index is itself a
            // multiple of 32, the buffer has just been flushed, so an empty line is printed. With
            // empty data, only the opening and closing CDATA lines are written.
            if (data.length == i + 1) {
                out.println(sb.toString());
            }
        }
        out.println("]]>");
    }
    
    /**
     * convert the Date to String Representation
     *
     * @param date the Date
     * @return the String
     */
    static String dateToString(final Date date) {
        // Formats the date in GMT using Date.toGMTString, so the text does not depend on the
        // default time zone.
        return date.toGMTString();
    }
}
