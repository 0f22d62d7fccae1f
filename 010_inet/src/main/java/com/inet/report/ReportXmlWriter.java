/*
 * Serializes a report Engine to the inet XML report format and owns a static symbol table that
 * maps XML tag and attribute names to integer ids. writeReport first numbers every section and
 * every subreport link, so the parts written afterwards can refer to those ids. It then prints the
 * XML declaration and the root element, and writes the report parts in a fixed order. Last, it
 * saves the engines of embedded subreports, closes the writer and exports translations. The static
 * helpers build attributes, value elements, field references and CDATA text blocks, and the report
 * parts use them to write their own XML.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.RfFileStore;
import com.inet.report.parser.XMLTag;
import com.inet.report.translation.TranslationExporter;
import com.inet.report.util.Base64;
import com.inet.report.util.XmlEscaper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Class to write a com.inet.report.Engine object out into the xml format.
 */
public final class ReportXmlWriter {

	// maps the XML tag and attribute names to their symbol ids
	protected static StringIntMap symbols = new StringIntMap();
	static {
		// The symbols field initializer is declared above this block, so it runs first and
		// initSymbols never sees a null map; moving this block above the field declaration would
		// break class loading.
		initSymbols();
	}

	/**
	 * resolves a symbol name to a number
	 *
	 * @param name the name of the symbol
	 * @return the id of the resolved symbol
	 */
	public static int lookupSymbol(String name) {
		// The lookup is a plain read of the shared map, so it only finds names that initSymbols
		// and the registering classes added while the class was loading.
		return symbols.get(name);
	}

	/** set up the strings for resolving symbols */
	protected static void initSymbols() {
		// The built-in names are registered first, then each model class adds its own names, and
		// PropertyConstants.symbols is merged in last.
		symbols.put("PRAGMA_RUN_GC", 105);
		symbols.put("PRAGMA_Z_ORDER", 1500);

        symbols.put("Error", 122);
        symbols.put("message", 106);
        symbols.put("level", 107);
        symbols.put("1.0", 108);
        symbols.put("yes", 109);
        symbols.put("UTF-8", 110);
        symbols.put("version", 111);
        symbols.put("standalone", 112);
        symbols.put("encoding", 113);
        symbols.put("inet", 114);
        symbols.put("http://www.inetsoftware.de", 115);
        symbols.put("Attribute", 116);
        symbols.put("Report", 1);
        symbols.put("AreaPair", 117);
        symbols.put("Area", 23);
        symbols.put("Section", 119);
        symbols.put("Element", 120);
        symbols.put("Field", 121);
        symbols.put("PropertyFormula", 123);
        symbols.put("ReportProperties", 134);
        symbols.put("AreaPairProperties", 133);
        symbols.put("AreaProperties", 500);
        symbols.put("SectionProperties", 501);
        symbols.put("CommonProperties", 502);
        symbols.put("BorderProperties", 503);
        symbols.put("PictureProperties", 504);
        symbols.put("LineProperties", 505);
        symbols.put("BoxProperties", 506);
        symbols.put("HyperlinkProperties", 507);
        symbols.put("FontProperties", 508);
        symbols.put("TextProperties", 519);
        symbols.put("SubreportProperties", 509);
        symbols.put("ChartProperties", 127);
        symbols.put("Chart2Properties", 5601);
        symbols.put("ChartGroupProperties", 100271);
        symbols.put("CrossTabProperties", 128);
        symbols.put("CrossTabCellProperties", 139);
        symbols.put("StringProperties", 510);
        symbols.put("BooleanProperties", 511);
        symbols.put("NumberProperties", 512);
        symbols.put("DateTimeProperties", 124);
        symbols.put("TimeProperties", 126);
        symbols.put("DateProperties", 125);
        symbols.put("GridLineFormat", 129);
        symbols.put("GridLineStyle", 130);
        symbols.put("CrossTabColumnProperties", 513);
        symbols.put("CrossTabRowProperties", 514);
        symbols.put("JavaBeanProperties", 515);
        symbols.put("GeneralJavaBeanProperties", 520);
        symbols.put("CrosstabSection", 518);
        symbols.put("Database", 150);
        symbols.put("SqlSource", 151);
        symbols.put("SqlSourceOra", 516);
        symbols.put("SqlJoin", 152);
        symbols.put("SqlJoinColumns", 153);
        symbols.put("Join", 300);
        symbols.put("Link", 301);
        symbols.put("Datasource", 5000);
        symbols.put("DataSourceConfiguration", 5001);
        symbols.put("property", 5003);
        symbols.put("Tablesource", 5100);
        symbols.put("Column", 5110);
        symbols.put("Sql", 5120);
        symbols.put("Reference", 154);
        symbols.put("RecordSelection", 155);
        symbols.put("GroupSelection", 156);
        symbols.put("SubreportLinks", 157);
        symbols.put("SubreportLink", 158);
        symbols.put("Image", 159);
        symbols.put("PromptValue", 160);
        symbols.put("PromptValueDescr", 161);
        symbols.put("DefaultValue", 7702);
        symbols.put("DefaultPromptValues", 162);
        symbols.put("DatabaseProperties", 23047);
        symbols.put("DefaultValueProvider", 23048);
        symbols.put("query", 23049);
        symbols.put("reference name", 23053);
        symbols.put("dynamic value field", 23050);
        symbols.put("dynamic description field", 23051);
        symbols.put("cascading parent", 23052);
        symbols.put("ColumnNames", 163);
        symbols.put("QueryFile", 164);
        symbols.put("ValueRangeList", 165);
        symbols.put("ValueRange", 166);
        symbols.put("Sprocs", 167);
        symbols.put("GroupBySummary", 302);
        symbols.put("SortGroupIndex", 100302);
        symbols.put("Sproc", 168);
        symbols.put("QueryChanges", 169);
        symbols.put("PageAreaPair", 24);
        symbols.put("ReportAreaPair", 27);
        symbols.put("GroupAreaPair", 30);
        symbols.put("DetailArea", 33);
        symbols.put("PageHeader", 25);
        symbols.put("PageFooter", 26);
        symbols.put("ReportHeader", 28);
        symbols.put("ReportFooter", 29);
        symbols.put("GroupHeader", 31);
        symbols.put("GroupFooter", 32);
        symbols.put("Detail", 34);
        symbols.put("columnName", 170);
        symbols.put("xmlns", 171);
        symbols.put("type", 172);
        symbols.put("name", 173);
        symbols.put("value", 201);
        symbols.put("description", 7700);
        symbols.put("shortName", 174);
        symbols.put("valueType", 175);
        symbols.put("propertyType", 227);
        symbols.put("operation", 176);
        symbols.put("Properties", 177);
        symbols.put("summary_type", 178);
        symbols.put("reset_field", 180);
        symbols.put("change_field", 181);
        symbols.put("summary_nth", 182);
        symbols.put("chartFieldSelect", 1822);
        symbols.put("field", 189);
        symbols.put("2ndField", 517);
        symbols.put("count", 190);
        symbols.put("rows_count", 191);
        symbols.put("cells_count", 192);
        symbols.put("cols_count", 193);
        symbols.put("alias", 194);
        symbols.put("dll", 195);
        symbols.put("catalog", 196);
        symbols.put("host", 197);
        symbols.put("user", 198);
        symbols.put("password", 199);
        symbols.put("schema", 200);
        symbols.put("url", 201);
        symbols.put("group_number", 202);
        symbols.put("reset_group_number", 203);
        symbols.put("group number type", 204);
        symbols.put("execute on db", 18273);
        symbols.put("sort_type", 205);
        symbols.put("allow_multiple_values", 206);
        symbols.put("allow editing", 207);
        symbols.put("description_only", 229);
        symbols.put("discrete_or_range", 208);
        symbols.put("prompt_text", 209);
        symbols.put("use_range", 210);
        symbols.put("from_table", 211);
        symbols.put("to_table", 212);
        symbols.put("column", 213);
        symbols.put("id", 214);
        symbols.put("min range", 215);
        symbols.put("max range", 216);
        symbols.put("edit mask", 7701);
        symbols.put("formula", 217);
        symbols.put("mask", 218);
        symbols.put("queryChange", 219);
        symbols.put("show as percent value", 220);
        symbols.put("sproc parameter name", 221);
        symbols.put("prompt value", 222);
        symbols.put("prompt value description", 223);
        symbols.put("formula type", 224);
        symbols.put("basic syntax", 225);
        symbols.put("parameter", 226);
        symbols.put("Tablesource name", 228);
        symbols.put("data source name", 230);
        symbols.put("Error", 1000);

        // add symbols to point out the propertys
        ReportProperties.registerPropertyKeys(symbols);
        // add field names
        Fields.addFieldTypeNames(symbols);
        // These calls all fill the same shared map passed in, so any name a class registers here
        // can be resolved through lookupSymbol.
        Field.registerTypeNames(symbols);
        Group.mapAttributeNames(symbols);
        SpecifiedOrder.registerNames(symbols);
        BySummaryOrder.registerSymbols(symbols);
        Element.registerSymbols(symbols);
        Subreport.registerPropertyNames(symbols);
        SummaryGrid.registerSymbols(symbols);
        CrossTab.registerPropertyIds(symbols);
        CrossTabGridLineFormat.registerKeys(symbols);
        // add XMLNames for properties
        symbols.putAll(PropertyConstants.symbols);
    }


    /**
     * Write the Engine object form Engine object and fill it into a PrintWriter.
     * <br><br>
     * Note: If you happen to change something here, <br>
     * think about the XML versions to be correct!!!
     * @param writer is the destination where the report is written.
     * @param engine is the source where the report is read from.
     * @throws ReportException if something fails.
     */
    public static void writeReport(PrintWriter writer, Engine engine) throws ReportException {
        // The writer, the engine and its renderer are all dereferenced below, so missing ones fail
        // early with a message naming the missing object.
        if (writer == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if (engine == null) {
            throw new NullPointerException("engine is null");
        }
        if (engine.renderer == null) {
            throw new NullPointerException("engine.renderer is null");
        }

        {
            // every section gets a running index as ID
            // do it two times for header and footer

            int sectionNumber = 0;
            // Section indexes run across the whole report, header sections first and then footer
            // sections of each area pair. For example, a first pair with two header sections and
            // one footer section gets 0, 1 and 2, and the next pair's header starts at 3.
            Group[] areaPairs = engine.renderer.getAreaPairs();
            for (int i = 0; i < areaPairs.length; i++) {
                if (areaPairs[i] == null) {
                    throw new Error("engine.renderer.areaPairs[i]==null");
                }
                if (areaPairs[i].header == null) {
                    throw new Error("engine.renderer.areaPairs[i].headerLink==null");
                }
                if (areaPairs[i].header.sections == null) {
                    throw new Error("engine.renderer.areaPairs[i].headerLink.sections==null");
                }
                // A missing pair, header or header section array is treated as a broken model and
                // raises an Error, not a ReportException.
                for (int j = 0; j < areaPairs[i].header.sections.length; j++) {
                    areaPairs[i].header.sections[j].setSectionIndex(sectionNumber);
                    sectionNumber++;
                }

                // A footer is optional; when it is null, the next pair continues numbering right
                // after this pair's header sections.
                if (areaPairs[i].footer != null) {
                    for (int j = 0; j < areaPairs[i].footer.sections.length; j++) {
                        areaPairs[i].footer.sections[j].setSectionIndex(sectionNumber);
                        sectionNumber++;
                    }
                }
            }
        }

        // The root element sits at indent level 0, and everything inside it is written one level
        // deeper.
        int tabIndex = 0;

        // The declared encoding is UTF-8, so the caller's PrintWriter has to encode with UTF-8 for
        // the file to match this declaration.
        writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
        writer.print("\n");

        {
            // every subreport link gets a running index as ID

            try {

                // Link ids start at 1 and keep counting across all subreports, so each link in the
                // report gets a distinct id.
                int index = 1;
                ArrayList areas = engine.renderer.getAllSections();
                int count = areas.size();
                for (int i = 0; i < count; i++) {
                    Section section = (Section)areas.get(i);
                    if (section.getElementList() != null) {
                        int count1 = section.getElementList().size();
                        for (int k = 0; k < count1; k++) {
                            Element element = (Element)section.getElementList().get(k);
                            // 39: subreport element
                            if (element.type == 39) {
                                // Only elements whose type code is 39 are cast, so the cast
                                // matches the subreport check above.
                                Subreport subreport = (Subreport)element;

                                // reset the link ids of all prompt fields of the subreport
                                Fields fields = subreport.getEngine().getFields();
                                // Clearing linkId on every prompt field first means a field that
                                // is no longer linked keeps no stale id from an earlier write.
                                for (int l = 0; l < fields.getPromptFieldsCount(); l++) {
                                    fields.getPromptField(l).linkId = null;
                                }
                                // Each link and its prompt field get the same id. For example, a
                                // first subreport with two links gets 1 and 2, and the first link
                                // of the next subreport gets 3.
                                for (int x = 0; x < subreport.subreportLinks.length; x++) {
                                    PromptField field = subreport.subreportLinks[x].getPromptField();
                                    subreport.subreportLinks[x].setIndex(index);
                                    field.linkId = new Integer(index);
                                    index++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the numbering pass, such as a null prompt field, is passed to
                // the renderer's handleException.
                engine.renderer.handleException(e);
            }
        }

        // The major and minor versions come from the report properties, and the XML versions come
        // from the Engine class. Because the converted int values are never empty, attribute()
        // never leaves them out.
        writer.print("<inet:Report" + attribute("xmlns:inet", "http://www.inetsoftware.de") + attribute("major_version", toIntString(engine.renderer.getReportProperties().getXmlStyleA())) + attribute("minor_version", toIntString(engine.renderer.getReportProperties().getXmlStyleB())) + attribute("major_xml_version", String.valueOf(Engine.getMajorVersion())) + attribute("minor_xml_version", String.valueOf(Engine.getMinorVersion())) + attribute("id", toIntString(engine.renderer.id)) + ">\n");
        {
            // the order of the written parts is fixed

            int tabLevel = tabIndex + 1;

            // The order of these parts is the order in which they appear in the file, starting
            // with the page header and footer pair.
            engine.renderer.getPageAreaPair().writeArea(writer, tabLevel);

            Fields.writeAllFields(writer, engine, tabLevel);

            FormulaField recordSelection = engine.renderer.getRecordSelectionFormula();
            // A selection formula is written only when its text has something besides whitespace,
            // so a formula of only blanks produces no element.
            if ((recordSelection != null) && (recordSelection.getFormula() != null) && (recordSelection.getFormula().trim().length() != 0)) {
                recordSelection.writeFormula(writer, tabLevel);
            }

            FormulaField groupSelection = engine.renderer.getGroupSelectionFormula();
            if ((groupSelection != null) && (groupSelection.getFormula() != null) && (groupSelection.getFormula().trim().length() != 0)) {
                groupSelection.writeFormula(writer, tabLevel);
            }

            engine.renderer.getReportProperties().writeProperties(writer, tabLevel);

            // The group area pairs depend on the section indexes assigned at the start of this
            // method.
            writeGroupAreas(writer, engine, tabLevel);
            // Each report context whose engine belongs to a subreport element is saved separately
            // through RfFileStore, under that engine's renderer id.
            ArrayList list = engine.renderer.reportContexts;
            if (list != null) {
                for (int i = 0; i < engine.renderer.reportContexts.size(); i++) {
                    ReportContext ctx = (ReportContext)list.get(i);
                    Engine eng = ctx.getEngine();
                    if (eng.getSubReportElement() != null) {
                        try {
                            RfFileStore.save(eng, eng.renderer.id);
                        } catch (IOException e) {
                            // An IOException from saving is wrapped so that callers only need to
                            // handle ReportException types.
                            throw new ReportIOException(e);
                        }
                    }
                }
            }
        }
        writer.print("</inet:Report>\n");

        // Flushing and closing happen only after the closing root tag. Closing also closes the
        // caller's writer, so nothing more can be written to it.
        writer.flush();
        writer.close();

        // Translations are exported after the XML is complete, and they do not depend on the
        // writer.
        TranslationExporter.export(engine, engine.renderer.getTranslations());
    }

    /**
     * write header and footer area.
     */
    private static void writeGroupAreas(PrintWriter writer, Engine engine, int tabIndex) throws ReportException {
        // The area pairs are written in array order, the same order used to number their sections
        // in writeReport.
        Group[] areaPairs = engine.renderer.getAreaPairs();

        for (int i = 0; i < areaPairs.length; i++) {
            areaPairs[i].writeAreaPair(writer, tabIndex, true);
        }
    }

    /**
     * Appends a Reference tag for the given field.
     */
    static void writeFieldReference(StringBuilder b, int tabIndex, Field field, String referenceName) {
        // Fields of type 13 whose formulaType is 3 are rejected; the exception message names them
        // as property formula fields.
        if (field.type == 13 && ((FormulaField)field).formulaType == 3) {
            throw new IllegalArgumentException("writeFieldReference is not allowed for property formula fields");
        }
        String indent = BaseUtils.getIndent(tabIndex);
        // The name and type attributes are written first, and attribute() drops either one when
        // its value is null or empty.
        b.append(indent + "<" + "Reference" + attribute("name", referenceName) + attribute("type", field.getTypeAsString()));
        // 10: special field, 12: group field
        if ((field.type != 10) && (field.type != 12) && (field.name != null) && (field.name.length() > 0)) {
            // Nested and plain fields both write their reference name as the value. Only nested
            // fields with valueType 9 or 15 also record the section their group will print.
            if (field.nested) {
                b.append(attribute("value", field.getRefName()));
                if ((field.valueType == 9) || (field.valueType == 15)) {
                    b.append(attribute("printSection", toIntString(field.getGroup().getSectionWillBePrinted())));
                }
            } else {
                b.append(attribute("value", field.getRefName()));
            }
        } else if (field.type == 10) {
            String operation = "";
            // The operation name is looked up only when specialType is a valid position in
            // RDC.specialFieldNames; otherwise the operation stays empty.
            if (((SpecialField)field).specialType < RDC.specialFieldNames.length) {
                operation = ((SpecialField)field).getOperationName();
                if (((SpecialField)field).specialType == 14) {
                    // A specialType of 14 always writes the name of the FileName operation, in
                    // place of the name getOperationName returns.
                    operation = SpecialField.Operation.FileName.name();
                }
            }
            // An empty operation makes attribute() return an empty string, so such a reference has
            // no value attribute.
            b.append(attribute("value", operation));
        } else if (field.type == 12) {
            // A group field is written by its group's position through indexOf, not by name.
            int gi = ((GroupField)field).getGroup().indexOf();
            b.append(attribute("id", "" + gi));
        }
        // A field that is neither special nor a group field and has a null or empty name falls
        // through every branch, so it gets only its name and type.
        b.append("/" + ">\n");
    }

    /**
     * Creates an XML attribute with a leading space. The value is escaped.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     * @return the attribute, or an empty string if the value is null or empty
     */
    public static String attribute(String name, String value) {
        // an empty name throws an IllegalStateException
        if ((name == null) || (name.length() == 0)) {
            // The name is inserted without escaping, so callers must pass a valid XML name.
            throw new IllegalStateException("XML generation failed");
        }

        // A null or empty value omits the whole attribute. For example, attribute("id", "5")
        // returns ` id="5"`, while attribute("id", "") returns "".
        if ((value == null) || (value.length() <= 0)) {
            return "";
        }
        return " " + name + "=" + "\"" + XmlEscaper.escape(value) + "\"";
    }



    /**
     * Writes an attribute directly to a StringBuilder - beware, the name is not escaped, only the value!!
     * @param b StringBuilder
     * @param name Strig
     * @param value String
     */
    static void appendAttribute(StringBuilder b, String name, String value) {
        // an empty name throws an IllegalStateException
        if ((name == null) || (name.length() == 0)) {
            // This gives the same output as attribute(), but appends to the builder directly
            // without building an intermediate string.
            throw new IllegalStateException("XML generation failed");
        }

        if ((value == null) || (value.length() <= 0)) {
            return;
        }

        b.append(" ");
        b.append(name);
        b.append("=");
        b.append("\"");
        b.append(XmlEscaper.escape(value));
        b.append("\"");
    }


    /**
     * Writes an attribute directly to a PrintWriter - beware, the name is not escaped, only the value!!
     * @param out PrintWriter
     * @param name Strig
     * @param value String
     */
    static void printAttribute(PrintWriter out, String name, String value) {
     // an empty name throws an IllegalStateException
        if ((name == null) || (name.length() == 0)) {
            // This gives the same output as attribute() and writes straight to the stream. As
            // there, a null or empty value writes nothing at all.
            throw new IllegalStateException("XML generation failed");
        }

        if ((value == null) || (value.length() <= 0)) {
            return;
        }

        out.print(" ");
        out.print(name);
        out.print("=");
        out.print("\"");
        out.print(XmlEscaper.escape(value));
        out.print("\"");
    }


    /**
     * @param b StringBuilder
     * @param tabIndex int
     * @param name String
     * @param value String
     */
    static void appendValueElement(StringBuilder b, int tabIndex, String name, String value) {
        // an empty name throws an IllegalStateException
        String indent = BaseUtils.getIndent(tabIndex);
        // The indent is computed before the name is checked, so an invalid name still throws and
        // nothing is appended.
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalStateException("XML generation failed");
        }

        // Only null skips the element; an empty value is still written. For example, name "Foo"
        // with value "" appends `<Foo value=""/>` at the indent.
        if (value != null) {
            b.append(indent + "<" + name + " value=" + "\"" + XmlEscaper.escape(value) + "\"" + "/" + ">\n");
        }
    }

    static String printBoolean(boolean value) {
        // The result is always the lowercase text "true" or "false".
        return value ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    static String toIntString(int value) {
        // The result is plain decimal text, with a leading minus sign for negative values.
        return Integer.toString(value);
    }

    static String printDouble(double value) {
        // Double.toString switches to exponent notation for large or small magnitudes, so 1.0E7 is
        // written in that form, not as 10000000.
        return Double.toString(value);
    }

    /**
     * converts a string value, so that XML reads it correctly
     *
     * @param text  the text to convert
     * @return the converted CDATA string
     */
    public static String toCDataText(String text) {
        // Null text is treated as empty, which produces an empty CDATA block inside TextData.
        if (text == null) {
            text = "";
        }
        StringBuilder cdata = new StringBuilder();
        StringBuilder cdataInner = new StringBuilder();

        // Windows line endings are normalized to a single newline; a lone carriage return is kept
        // as it is.
        text = text.replaceAll("\r\n", "\n");

        // One character that XML cannot hold is enough to encode the whole text as Base64, not
        // just that character.
        for (int i = 0; i < text.length(); i++) {
            if (isInvalidXmlChar(text.charAt(i))) {
                return toBase64Text(text);
            }
        }
        // split string ]]> to prevent ends in CDATA tag 
        String convert = text.replaceAll("\\]\\]>", "\\]\\]\\]\\]><!\\[CDATA\\[>");
        // For example, "a]]>b" becomes `<![CDATA[a]]]]><![CDATA[>b]]>`. The first block ends after
        // "a]]" and the second block holds ">b", so a parser reads back "a]]>b".
        cdataInner.append("<![CDATA[");
        cdataInner.append(convert);
        cdataInner.append("]]>");
        
        // The CDATA block is wrapped in a TextData element named after the XMLTag constant.
        cdata.append("<").append(XMLTag.TextData.name()).append(">");
        cdata.append(cdataInner);
        cdata.append("<").append("/").append(XMLTag.TextData.name()).append(">");
        return cdata.toString();
    }
    
    private static String toBase64Text(String text) {
        StringBuilder cdata = new StringBuilder();
        try {
            // The text is encoded as UTF-8 bytes before Base64 encoding. The base64 attribute
            // tells a reader to decode the content instead of using it as text.
            String base64 = Base64.encodeBytes(text.getBytes("utf8"));
            cdata.append("<").append(XMLTag.TextData.name()).append(" base64=\"true\"" + ">").
                    append("<![CDATA[").
                    append(base64).
                    append("]]>").
                    append("<").append("/").append(XMLTag.TextData.name()).append(">");
        } catch (UnsupportedEncodingException e) {
            // If the encoding is not available, the stack trace is printed and an empty string is
            // returned, so that text is left out of the output.
            BaseUtils.printStackTrace(e);
        }
        return cdata.toString();
    }
    
    private static boolean isInvalidXmlChar(char ch) {
        // Control characters below 0x20 other than tab, line feed and carriage return count as
        // invalid, and so do 0x7F to 0x84 and 0x86 to 0x9F. Surrogates from 0xD800 to 0xDFFF and
        // 0xFFFE and 0xFFFF are also invalid, so any text with characters outside the Basic
        // Multilingual Plane goes to Base64.
        return ch != 0x9 && ch != 0xA && ch != 0xD
                && (ch < 0x20 || ch > 0xD7FF || (ch >= 0x7F && ch <= 0x84) || (ch >= 0x86 && ch <= 0x9F))
                && (ch < 0xE000 || ch > 0xFFFD);
    }
}
