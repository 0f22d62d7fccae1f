/*
 * Serializes a report engine to XML and holds the vocabulary shared by that output and the report
 * parser: tag and attribute names, integer tokens, and a static symbol table that maps each name
 * to its token. The table is filled once when the class initializes, first with the local names
 * and then with names that other report classes register, and lookupToken reads it. writeReport
 * drives the output. It numbers sections and subreport prompt links, prints the XML declaration
 * and the root element, and hands each part of the report to its owning class in a fixed order. It
 * then stores subreport copies, closes the writer and applies translations. The static helpers
 * build escaped attributes, value elements, field references and CDATA-wrapped text, and other
 * classes use them to write their own parts.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.CopyStore;
import com.inet.report.parser.ReportElementType;
import com.inet.report.translation.TranslationsFactory;
import com.inet.report.util.XmlEscape;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This class is used to write a report to XML.
 */
@SuppressWarnings("StaticMethodOnlyUsedInOneClass")
public final class XmlWriter {

    private static final boolean DEBUG_PRINT_EMPTY_STRINGS = false;

    final static String XML_PRAGMA_RUN_GC_SYMBOL = "PRAGMA_RUN_GC";

    final static String XML_PRAGMA_Z_ORDER_FIX_SYMBOL = "PRAGMA_Z_ORDER";

    /**
     * The Version of the XML output
     */
    public final static String XML_VERSION = "1.0";

    /**
     * XML_STANDALONE
     */
    final static String XML_STANDALONE = "yes";

    /**
     * Encoding of the XML output
     */
    @SuppressWarnings("PublicField")
    public final static String XML_ENCODING = "UTF-8";

    /**
     * Attribute name of the XML declaration; writeReport pairs it with XML_VERSION, so the
     * declaration carries version="1.0".
     */
    @SuppressWarnings("PublicField")
    public final static String XML_PARAMETER_XML_VERSION = "version";

    /**
     * Paired with XML_STANDALONE in the declaration, giving standalone="yes"; also registered as a
     * key mapped to XML_STANDALONE_TOKEN (112).
     */
    final static String XML_PARAMETER_XML_STANDALONE = "standalone";

    /**
     * Paired with XML_ENCODING in the declaration. The declaration only names UTF-8; the bytes
     * actually produced depend on how the caller built the PrintWriter it passes to writeReport.
     */
    @SuppressWarnings("PublicField")
    public final static String XML_PARAMETER_XML_ENCODING = "encoding";

    /**
     * xml namespace
     */
    @SuppressWarnings("PublicField")
    public final static String XML_NS="inet";

    /**
     * xml namespace value
     */
    @SuppressWarnings("PublicField")
    public final static String XML_NS_VALUE="http://www.inetsoftware.de";

    /* tag symbols */
    final static String XML_TAG_REPORT_SYMBOL="Report";

    /**
     * Generic area pair tag, mapped to XML_TAG_AREA_PAIR (117); the concrete pair kinds further
     * down get their own alias numbers.
     */
    final static String XML_TAG_AREA_PAIR_SYMBOL="AreaPair";

    /**
     * Generic area tag, mapped to XML_TAG_AREA (23), which sits just below the alias numbers 24 to
     * 34 used for the concrete pairs and areas.
     */
    final static String XML_TAG_AREA_SYMBOL="Area";

    /**
     * Section, Element and Field tags map to 119, 120 and 121 in initSymbols.
     */
    final static String XML_TAG_SECTION_SYMBOL="Section";

    final static String XML_TAG_ELEMENT_SYMBOL="Element";

    final static String XML_TAG_FIELD_SYMBOL="Field";

    /**
     * Mapped to XML_TAG_PROPERTY_FORMULA (123).
     */
    final static String XML_TAG_PROPERTY_FORMULA_SYMBOL="PropertyFormula";

    /**
     * Concrete pair and area names are registered with literal numbers rather than named
     * constants. Each pair is followed by its header and footer, for example PageAreaPair 24,
     * PageHeader 25 and PageFooter 26, and the report and group pairs continue as 27 to 29 and 30
     * to 32.
     */
    final static String PAGE_AREA_PAIR_SYMBOL="PageAreaPair";

    final static String REPORT_AREA_PAIR_SYMBOL="ReportAreaPair";

    final static String GROUP_AREA_PAIR_SYMBOL="GroupAreaPair";

    /**
     * DetailArea maps to 33 and Detail to 34, the last two of the alias block.
     */
    final static String DETAIL_AREA_SYMBOL="DetailArea";

    final static String PAGE_HEADER_SYMBOL="PageHeader";

    final static String PAGE_FOOTER_SYMBOL="PageFooter";

    final static String REPORT_HEADER_SYMBOL="ReportHeader";

    final static String REPORT_FOOTER_SYMBOL="ReportFooter";

    final static String GROUP_HEADER_SYMBOL="GroupHeader";

    final static String GROUP_FOOTER_SYMBOL="GroupFooter";

    final static String DETAIL_SYMBOL="Detail";

    /**
     * Mapped to XML_TAG_ATTRIBUTE_TOKEN (116).
     */
    final static String XML_TAG_ATTRIBUTE="Attribute";

    /**
     * Same string as XML_ERROR_TOKEN. initSymbols puts it twice, first with 122 and later with
     * XML_ERROR (1000), so which number a lookup returns depends on how StringIntMap treats a
     * repeated key.
     */
    final static String XML_TAG_ERROR="Error";

    /**
     * The message and level attribute names map to ERROR_MESSAGE (106) and ERROR_LEVEL (107).
     */
    final static String ERROR_MESSAGE_SYMBOL="message";

    final static String ERROR_LEVEL_SYMBOL="level";

    /**
     * None of the level value strings is registered in initSymbols, so they never go through
     * lookupToken.
     */
    final static String ERROR_LEVEL_FATAL_SYMBOL="fatal";

    final static String ERROR_LEVEL_WARN_SYMBOL="warn";

    final static String ERROR_LEVEL_INFO_SYMBOL="info";

    final static String ERROR_LEVEL_ERROR_SYMBOL="error";

    final static String ERROR_LEVEL_DEBUG_SYMBOL="debug";

    /* properties */
    final static String XML_TAG_REPORT_PROPERTIES="ReportProperties";

    /**
     * The tag text is AreaPairProperties even though the constant says GROUP; it maps to
     * GROUPPROPS_TOKEN (133).
     */
    final static String XML_TAG_GROUP_PROPERTIES="AreaPairProperties";

    final static String XML_TAG_AREA_PROPERTIES="AreaProperties";

    final static String XML_TAG_SECTION_PROPERTIES="SectionProperties";

    /**
     * Each properties tag here is paired with a PROPS token in initSymbols. A new properties block
     * needs both a name and a registration, or lookupToken cannot find its name in the table.
     */
    final static String XML_TAG_COMMON_PROPERTIES="CommonProperties";

    final static String XML_TAG_BORDER_PROPERTIES="BorderProperties";

    final static String XML_TAG_PICTURE_PROPERTIES="PictureProperties";

    final static String XML_TAG_LINE_PROPERTIES="LineProperties";

    final static String XML_TAG_BOX_PROPERTIES="BoxProperties";

    final static String XML_TAG_HYPERLINK_PROPERTIES="HyperlinkProperties";

    final static String XML_TAG_FONT_PROPERTIES="FontProperties";

    final static String XML_TAG_TEXT_PROPERTIES="TextProperties";

    final static String XML_TAG_SUBREPORT_PROPERTIES="SubreportProperties";

    final static String XML_TAG_CHART_PROPERTIES="ChartProperties";

    /**
     * Mapped to CHART2PROPS_TOKEN (5601), outside the 500 range used by most property block
     * tokens.
     */
    final static String XML_TAG_CHART2_PROPERTIES="Chart2Properties";

    /**
     * Mapped to CHART_GROUP_PROPERTIES_TOKEN (100271).
     */
    final static String XML_TAG_CHART_GROUP_PROPERTIES="ChartGroupProperties";

    final static String XML_TAG_CROSSTAB_PROPERTIES="CrossTabProperties";

    /**
     * The tag text spells Crosstab with a lowercase t, unlike the CrossTab property tags; it maps
     * to CROSSTAB_SECTION_TOKEN (518).
     */
    final static String XML_TAG_CROSSTAB_SECTION_SYMBOL="CrosstabSection";

    final static String XML_TAG_CTCELL_PROPERTIES="CrossTabCellProperties";

    final static String XML_TAG_CROSSTAB_COLUMN_PROPERTIES="CrossTabColumnProperties";

    final static String XML_TAG_CROSSTAB_ROW_PROPERTIES="CrossTabRowProperties";

    final static String XML_TAG_JAVABEAN_PROPERTIES="JavaBeanProperties";

    final static String XML_TAG_GENERAL_JAVABEAN_PROPERTIES="GeneralJavaBeanProperties";

    final static String XML_TAG_STRING_PROPERTIES="StringProperties";

    final static String XML_TAG_BOOLEAN_PROPERTIES="BooleanProperties";

    final static String XML_TAG_NUMBER_PROPERTIES="NumberProperties";

    final static String XML_TAG_DATETIME_PROPERTIES="DateTimeProperties";

    final static String XML_TAG_TIME_PROPERTIES="TimeProperties";

    final static String XML_TAG_DATE_PROPERTIES="DateProperties";

    /**
     * These two tag texts (GridLineFormat, GridLineStyle) do not end in Properties; they map to
     * 129 and 130.
     */
    final static String XML_TAG_GRIDFORMAT_PROPERTIES="GridLineFormat";

    final static String XML_TAG_GRIDSTYLE_PROPERTIES="GridLineStyle";

    /* database tags */
    final static String XML_TAG_DATABASE="Database";

    /**
     * SqlSource maps to 151, while the SqlSourceOra variant maps to 516, away from the 150 block.
     */
    final static String XML_TAG_SQLSOURCE="SqlSource";

    final static String XML_TAG_SQLSOURCE_ORA="SqlSourceOra";

    final static String XML_TAG_SQLJOIN="SqlJoin";

    final static String XML_TAG_SQLJOINCOLS="SqlJoinColumns";

    /**
     * Tag written by appendFieldReference for every field reference, mapped to 154.
     */
    final static String XML_TAG_REFERENCE="Reference";

    /* selection formulas */
    final static String XML_TAG_RECORD_SELECTION="RecordSelection";

    final static String XML_TAG_GROUP_SELECTION="GroupSelection";

    /* subreport links */
    final static String XML_TAG_SUBREPORT_LINKS="SubreportLinks";

    /**
     * Single link tag inside SubreportLinks (157), mapped to 158.
     */
    final static String XML_TAG_SUBREPORT_LINK="SubreportLink";

    /* Images/Objects */
    final static String XML_TAG_IMAGE="Image";

    /* Prompts */
    final static String XML_TAG_PROMPTVALUE="PromptValue";

    /**
     * The prompt tags map to 160, 161 and 162, except DefaultValue, which uses 7702.
     */
    final static String XML_TAG_PROMPTVALUE_DESCR="PromptValueDescr";

    final static String XML_TAG_DEFAULT_PROMPTVALUES="DefaultPromptValues";

    final static String XML_TAG_DEFAULT_VALUE="DefaultValue";

    /**
     * Mapped to 23048, next to DatabaseProperties (23047) and the dynamic prompt properties (23049
     * to 23053).
     */
    final static String XML_TAG_DEFAULT_VALUE_PROVIDER="DefaultValueProvider";

    final static String XML_TAG_DATABASE_PROPERTIES="DatabaseProperties";

    /* ColumnNames -> Sort field information */
    final static String XML_TAG_COLUMNNAMES="ColumnNames";

    /* Query file */
    final static String XML_TAG_QUERYFILE="QueryFile";

    /* value range */
    final static String XML_TAG_VALUERANGE_LIST="ValueRangeList";

    /**
     * Mapped to 166, one above the list tag ValueRangeList (165).
     */
    final static String XML_TAG_VALUERANGE="ValueRange";

    /*group by summary*/
    final static String XML_TAG_GROUP_BY_SUMMARY = "GroupBySummary";

    /**
     * Mapped to 100302, while GroupBySummary uses 302.
     */
    final static String XML_TAG_SORT_GROUP_INDEX = "SortGroupIndex";

    final static String XML_TAG_SPROCS = "Sprocs";

    final static String XML_TAG_SPROC = "Sproc";

    final static String XML_TAG_QUERY_CHANGES = "QueryChanges";

    final static String XML_TAG_JOIN = "Join";

    final static String XML_TAG_LINK = "Link";

    /**
     * The from and to attribute names are not registered in initSymbols.
     */
    final static String XML_PARAMETER_NAME_FROM = "from";

    final static String XML_PARAMETER_NAME_TO = "to";

    final static String XML_TAG_DATASOURCE = "Datasource";

    /**
     * Datasource-related tokens sit in the 5000 block: Datasource 5000, configuration 5001, its
     * property 5003, Tablesource 5100, Column 5110, Sql 5120.
     */
    final static int XML_TAG_DATASOURCE_TOKEN = 5000;

    /**
     * The connection attribute names dll, host, schema, catalog, user, password and url are
     * registered with the XML_PARAM constants (195 to 201).
     */
    final static String XML_PARAMETER_NAME_DLL = "dll";

    final static String XML_PARAMETER_NAME_HOST = "host";

    final static String XML_PARAMETER_NAME_SCHEMA = "schema";

    final static String XML_PARAMETER_NAME_CATALOG = "catalog";

    final static String XML_PARAMETER_NAME_USER = "user";

    final static String XML_PARAMETER_NAME_PASSWORD = "password";

    final static String XML_PARAMETER_NAME_URL = "url";

    /**
     * Mapped to 5001; its child property tag below uses 5003.
     */
    final static String XML_TAG_DATASOURCECONFIGURATION = "DataSourceConfiguration";

    final static int XML_TAG_DATASOURCECONFIGURATION_TOKEN = 5001;

    final static String XML_TAG_DATASOURCECONFIGURATION_PROPERTY = "property";

    final static int XML_TAG_DATASOURCECONFIGURATION_PROPERTY_TOKEN = 5003;

    /**
     * Tablesource is mapped to 5100; alias and databaseIdentifier below are plain attribute names,
     * and only alias is registered.
     */
    final static String XML_TAG_TABLESOURCE = "Tablesource";

    final static int XML_TAG_TABLESOURCE_TOKEN = 5100;

    final static String XML_PARAMETER_NAME_ALIAS = "alias";

    final static String XML_PARAMETER_NAME_DATABASEIDENTIFIER = "databaseIdentifier";

    final static String XML_TAG_COLUMN = "Column";

    final static int XML_TAG_COLUMN_TOKEN = 5110;

    final static String XML_TAG_SQL = "Sql";

    final static int XML_TAG_SQL_TOKEN = 5120;

    /* parameters */
    final static String XML_PARAMETER_NAME_COLUMNNAME = "columnName";

    /**
     * Same text as XML_PARAMETER_NAME_DESCR; only that constant is registered, mapped to
     * XML_PARAMETER_NAME_VALUE_DESCR (7700).
     */
    final static String XML_PARAMETER_NAME_COLUMNDESCRIPTION = "description";

    /**
     * writeReport joins it with XML_NS and XML_DDOT into the namespace declaration attribute name
     * of the root element, xmlns:inet.
     */
    public final static String XML_PARAMETER_NAME_XMLNS = "xmlns";

    final static String XML_PARAMETER_NAME_TYPE = "type";

    final static String XML_PARAMETER_NAME_NAME = "name";

    /**
     * Not registered in initSymbols.
     */
    final static String XML_PARAMETER_NAME_REFNAME = "refname";

    /**
     * The attribute that appendValueElement always writes and that appendFieldReference uses for
     * the referenced field name; mapped to 201.
     */
    public final static String XML_PARAMETER_NAME_VALUE = "value";

    final static String XML_PARAMETER_NAME_DESCR = "description";

    /**
     * appendFieldReference adds this attribute only for hidden fields whose value type is 9 or 15;
     * the name is not registered in initSymbols.
     */
    final static String XML_PARAMETER_NAME_PRINTSEC = "printSection";

    final static String XML_PARAMETER_NAME_SUBREPORT_PARAM = "SubreportParam";

    final static String XML_PARAMETER_NAME_SHORTNAME = "shortName";

    final static String XML_PARAMETER_NAME_VALUETYPE = "valueType";

    final static String XML_PARAMETER_NAME_PROPERTY_TYPE = "propertyType";

    final static String XML_PARAMETER_NAME_OPERATION = "operation";

    /**
     * Properties with a capital P is registered (177); the lowercase variant below is not.
     */
    final static String XML_PARAMETER_NAME_PROPERTIES = "Properties";

    final static String XML_PARAMETER_NAME_PROPERTIES_LOWER = "properties";

    final static String XML_PARAMETER_NAME_SUMMARYTYPE = "summary_type";

    final static String XML_PARAMETER_NAME_RESET_FIELD = "reset_field";

    final static String XML_PARAMETER_NAME_CHANGE_FIELD = "change_field";

    final static String XML_PARAMETER_NAME_SUMMARY_NTH = "summary_nth";

    final static String XML_PARAMETER_NAME_CHART_FIELD_SELECT = "chartFieldSelect";

    final static String XML_PARAMETER_NAME_FIELD = "field";

    final static String XML_PARAMETER_NAME_SND_FIELD = "2ndField";

    final static String XML_PARAMETER_NAME_COUNT = "count";

    final static String XML_PARAMETER_NAME_SQL = "sql";

    final static String XML_PARAMETER_NAME_CASCADING = "cascading";

    final static String XML_PARAMETER_NAME_ROWS_COUNT = "rows_count";

    final static String XML_PARAMETER_NAME_CELLS_COUNT = "cells_count";

    final static String XML_PARAMETER_NAME_COLS_COUNT = "cols_count";

    final static String XML_PARAMETER_NAME_GROUP_NUMBER = "group_number";

    final static String XML_PARAMETER_NAME_RESET_GROUP_NUMBER = "reset_group_number";

    /**
     * Several parameter names contain spaces; they are registered as symbol table keys, and the
     * shown code does not print them as XML names.
     */
    final static String XML_PARAMETER_NAME_GROUP_NUMBER_TYPE = "group number type";

    final static String SORT_TYPE_SYMBOL = "sort_type";

    final static String XML_PARAMETER_NAME_ALLOW_MULTIPLE_VALUES = "allow_multiple_values";

    final static String XML_PARAMETER_NAME_ALLOW_EDITING = "allow editing";

    final static String XML_PARAMETER_NAME_DISCRETE_AND_RANGE_TYPE = "discrete_or_range";

    final static String XML_PARAMETER_NAME_PROMPT_TEXT = "prompt_text";

    final static String XML_PARAMETER_NAME_SHOW_DESCRIPTION_ONLY = "description_only";

    final static String XML_PARAMETER_NAME_USE_RANGE = "use_range";

    /**
     * Ends in a colon; not registered in initSymbols.
     */
    final static String XML_PARAMETER_NAME_GROUP_NAME_PREFIX = "Groupname:";

    final static String XML_PARAMETER_NAME_FROM_TABLE = "from_table";

    final static String XML_PARAMETER_NAME_TO_TABLE = "to_table";

    final static String XML_PARAMETER_NAME_COLUMN = "column";

    final static String XML_PARAMETER_NAME_ID = "id";

    final static String XML_PARAMETER_NAME_MINRANGE = "min range";

    final static String XML_PARAMETER_NAME_MAXRANGE = "max range";

    final static String XML_PARAMETER_NAME_EDIT_MASK = "edit mask";

    final static String XML_PARAMETER_NAME_FORMULA_TYPE = "formula type";

    final static String XML_PARAMETER_NAME_FORMULA_SYNTAX = "basic syntax";

    final static String XML_PARAMETER_NAME_FORMULA_NULL_BEHAVIOR = "null behavior";

    final static String XML_PARAMETER_NAME_FORMULA="formula";

    final static String XML_PROPERTY_NAME_PROMPT_VALUE="prompt value";

    final static String XML_PROPERTY_NAME_PROMPT_VALUE_DESCR="prompt value description";

    final static String XML_PROPERTY_NAME_PARAMETER="parameter";

    final static String XML_PROPERTY_NAME_TABLESOURCE="Tablesource name";

    final static String XML_PROPERTY_NAME_DATASOURCE="data source name";

    /**
     * Mapped to XML_PARAMETER_NAME_MASK_TOKEN (218), separate from edit mask (7701).
     */
    final static String XML_PARAMETER_NAME_MASK="mask";

    final static String XML_PROPERTY_QUERY_CHANGE = "queryChange";

    final static String XML_PARAMETER_NAME_SHOW_AS_PERCENT_VALUE = "show as percent value";

    final static String XML_PARAMETER_NAME_SPROC_PARAM_NAME = "sproc parameter name";

    final static String XML_PROPERTY_NAME_DYNAMIC_QUERY = "query";

    final static String XML_PROPERTY_NAME_CASCADING_REF_NAME = "reference name";

    /**
     * The three dynamic and cascading property names map to 23050, 23051 and 23052, and query and
     * reference name take 23049 and 23053.
     */
    final static String XML_PROPERTY_NAME_DYNAMIC_VALUE_FIELD = "dynamic value field";
    final static String XML_PROPERTY_NAME_DYNAMIC_DESCRIPTION_FIELD = "dynamic description field";
    final static String XML_PROPERTY_NAME_CASCADING_PARENT = "cascading parent";

    /**
     * Neither subtype nor extended is registered in initSymbols.
     */
    final static String XML_PARAMETER_NAME_SUBTYPE = "subtype";
    final static String XML_PARAMETER_NAME_EXTENDED = "extended";

    /**
     * WRITER SPECIAL SYMBOLS
     */
    final static String XML_ERROR_TOKEN="Error";

    /**
     * opening bracket of a tag
     */
    public final static String XML_OPEN="<";

    /**
     * closing the tag, followed by a new line
     */
    public final static String XML_CLOSE=">\n";

    /**
     * slash of an end tag or of a directly closed tag
     */
    public final static String XML_END="/";

    /**
     * new line
     */
    public final static String XML_NL="\n";

    /**
     * White space used often in strings to fill blank positions
     */
    public final static String XML_WS=" ";

    /**
     * literals boundaries
     */
    public final static String XML_QUOTE="\"";

    /**
     * assignment sign
     */
    public final static String XML_EQ="=";

    /**
     * colon symbol
     */
    public final static String XML_DDOT=":";

    /**
     * used to generate comments
     */
    public final static String XML_OPEN_COMMENT="  <!-- ";

    /**
     * closing comment
     */
    public final static String XML_CLOSE_COMMENT=" -->";

    /**
     * null literal
     */
    final static String XML_NULL_LITERAL="null";

    /**
     * OPEN CDATA_SECTION
     */
    final static String XML_OPEN_CDATA="<![CDATA[";

    /**
     * CLOSE CDATA_SECTION
     */
    final static String XML_CLOSE_CDATA="]]>";

    /**
     * question mark
     */
    public final static String XML_QUESTIONMARK="?";

    final static int XML_PRAGMA_Z_ORDER_FIX=1500;

    final static int PRAGMA_RUN_GC=105;

    /**
     * Error token
     */
    final static int ERROR_MESSAGE=106;

    /**
     * error type
     */
    final static int ERROR_LEVEL=107;

    /* TAGS */
    final static int XML_TAG_AREA_PAIR=117;

    /**
     * Tag tokens 117 to 123 skip 118 and 122 (the latter is the Error tag token), and XML_TAG_AREA
     * uses 23.
     */
    final static int XML_TAG_SECTION=119;

    final static int XML_TAG_ELEMENT=120;

    final static int XML_TAG_FIELD=121;

    final static int XML_TAG_PROPERTY_FORMULA=123;

    final static int XML_TAG_AREA=23;

    /* TOKENS */
    final static int VERSION_TOKEN=108;

    /**
     * Tokens 108 to 113 cover the declaration values (1.0, yes, UTF-8) and their attribute names
     * (version, standalone, encoding).
     */
    final static int STANDALONE_TOKEN=109;

    final static int ENCODING_TOKEN=110;

    final static int XML_VERSION_TOKEN=111;

    final static int XML_STANDALONE_TOKEN=112;

    final static int XML_ENCODING_TOKEN=113;

    /**
     * The namespace prefix and the namespace value string map to 114 and 115.
     */
    final static int NS_TOKEN=114;

    final static int NS_VALUE_TOKEN=115;

    final static int XML_TAG_ATTRIBUTE_TOKEN=116;

    /* OTHER TOKENS */
    final static int XML_TAG_ERROR_TOKEN=122;

    final static int DATETIMEPROPS_TOKEN=124;

    final static int DATEPROPS_TOKEN=125;

    final static int TIMEPROPS_TOKEN=126;
    
    final static int CHARTPROPS_TOKEN=127;

    /**
     * 5601 lies outside the 124 to 139 range of the neighbouring chart and crosstab tokens.
     */
    final static int CHART2PROPS_TOKEN=5601;

    final static int CROSSTABPROPS_TOKEN=128;

    final static int GRIDFORMATPROPS_TOKEN=129;

    final static int GRIDSTYLEPROPS_TOKEN=130;

    final static int JOINPROPS_TOKEN=131;

    final static int JOINCOLSPROPS_TOKEN=132;

    final static int GROUPPROPS_TOKEN=133;

    final static int REPORTPROPS_TOKEN=134;

    final static int SUBREPORTLINKPROPS_TOKEN=135;

    final static int VALUERANGELISTPROPS_TOKEN=136;

    final static int SPROC_TOKEN=137;

    final static int QUERYCHANGES_TOKEN=138;

    final static int CROSSTABCELLPROPS_TOKEN=139;

    /**
     * The element property block tokens start at 500; GENERAL_JAVABEANPROPS_TOKEN takes 520, while
     * 516 to 518 go to SqlSourceOra, 2ndField and CrosstabSection.
     */
    final static int AREAPROPS_TOKEN=500;

    final static int SECTIONPROPS_TOKEN=501;

    final static int COMMONPROPS_TOKEN=502;

    final static int BORDERPROPS_TOKEN=503;

    final static int PICTUREPROPS_TOKEN=504;

    final static int LINEPROPS_TOKEN=505;

    final static int BOXPROPS_TOKEN=506;

    final static int HYPERLINKPROPS_TOKEN=507;

    final static int FONTPROPS_TOKEN=508;

    final static int SUBREPORTPROPS_TOKEN=509;

    final static int STRINGPROPS_TOKEN=510;

    final static int BOOLEANPROPS_TOKEN=511;

    final static int NUMBERPROPS_TOKEN=512;

    final static int CROSSTAB_COLUMN_PROPS_TOKEN=513;

    final static int CROSSTAB_ROW_PROPS_TOKEN=514;

    final static int JAVABEANPROPS_TOKEN=515;

    final static int GENERAL_JAVABEANPROPS_TOKEN=520;

    final static int CROSSTAB_SECTION_TOKEN=518;

    final static int TEXTPROPS_TOKEN=519;

    /**
     * 100271 is outside every other property token range.
     */
    final static int CHART_GROUP_PROPERTIES_TOKEN = 100271;

    /* database tags */
    final static int XML_TAG_DATABASE_TOKEN=150;

    final static int XML_TAG_SQLSOURCE_TOKEN=151;

    final static int XML_TAG_SQLJOIN_TOKEN=152;

    final static int XML_TAG_SQLJOINCOLS_TOKEN=153;

    /**
     * Registered for SqlSourceOra, using 516 instead of a value in the 150 block.
     */
    final static int XML_TAG_SQLSOURCE_ORA_TOKEN=516;

    final static int XML_TAG_JOIN_TOKEN=300;

    final static int XML_TAG_LINK_TOKEN = 301;


    /* OTHER TOKENS */
    final static int XML_TAG_REFERENCE_TOKEN=154;

    /* selection formulas */
    final static int XML_TAG_RECORD_SELECTION_TOKEN=155;

    final static int XML_TAG_GROUP_SELECTION_TOKEN=156;

    /* subreport links */
    final static int XML_TAG_SUBREPORT_LINKS_TOKEN=157;

    final static int XML_TAG_SUBREPORT_LINK_TOKEN=158;

    /* object */
    final static int XML_TAG_IMAGE_TOKEN=159;

    /* prompts */
    final static int XML_TAG_PROMPTVALUE_TOKEN=160;

    final static int XML_TAG_PROMPTVALUE_DESCR_TOKEN=161;

    final static int XML_TAG_DEFAULT_PROMPTVALUES_TOKEN=162;

    /**
     * 7702 continues the 7700 block used by the description and edit mask names.
     */
    final static int XML_TAG_DEFAULT_VALUE_TOKEN=7702;

    /**
     * 23047 to 23053 are assigned to the database properties, the value provider and the dynamic
     * and cascading prompt names.
     */
    final static int XML_TAG_DATABASE_PROPERTIES_TOKEN=23047;

    final static int XML_TAG_DEFAULT_VALUE_PROVIDER_TOKEN=23048;

    final static int XML_PROPERTY_NAME_DYNAMIC_QUERY_TOKEN=23049;

    final static int XML_PROPERTY_NAME_DYNAMIC_VALUE_FIELD_TOKEN=23050;

    final static int XML_PROPERTY_NAME_DYNAMIC_DESCRIPTION_FIELD_TOKEN=23051;

    final static int XML_PROPERTY_NAME_CASCADING_PARENT_TOKEN=23052;

    final static int XML_PROPERTY_NAME_CASCADING_REF_NAME_TOKEN=23053;

    final static int XML_TAG_COLUMNNAMES_TOKEN=163;

    final static int XML_TAG_QUERYFILE_TOKEN=164;

    /* Value_range list */
    final static int XML_TAG_VALUERANGE_LIST_TOKEN=165;

    final static int XML_TAG_VALUERANGE_TOKEN=166;

    final static int XML_TAG_SPROCS_TOKEN=167;

    final static int XML_TAG_SPROC_TOKEN=168;

    final static int XML_TAG_QUERY_CHANGES_TOKEN=169;

    final static int XML_TAG_GROUP_BY_SUMMARY_TOKEN = 302;

    /**
     * Mapped from SortGroupIndex; GroupBySummary uses 302.
     */
    final static int XML_TAG_SORT_GROUP_INDEX_TOKEN = 100302;

    /* parameters */
    final static int XML_PARAMETER_NAME_COLUMNNAME_TOKEN=170;

    final static int XML_PARAMETER_NAME_XMLNS_TOKEN=171;

    final static int XML_PARAMETER_NAME_TYPE_TOKEN=172;

    final static int XML_PARAMETER_NAME_NAME_TOKEN=173;

    final static int XML_PARAMETER_NAME_SHORTNAME_TOKEN=174;

    final static int XML_PARAMETER_NAME_VALUETYPE_TOKEN=175;

    final static int XML_PARAMETER_NAME_OPERATION_TOKEN=176;

    final static int XML_PARAMETER_NAME_PROPERTIES_TOKEN=177;

    final static int XML_PARAMETER_NAME_SUMMARYTYPE_TOKEN=178;

    final static int XML_PARAMETER_NAME_RESET_FIELD_TOKEN=180;

    final static int XML_PARAMETER_NAME_CHANGE_FIELD_TOKEN=181;

    final static int XML_PARAMETER_NAME_SUMMARY_NTH_TOKEN=182;

    final static int XML_PARAMETER_NAME_FIELD_TOKEN=189;

    final static int XML_PARAMETER_NAME_COUNT_TOKEN=190;

    final static int XML_PARAMETER_NAME_ROWS_COUNT_TOKEN=191;

    final static int XML_PARAMETER_NAME_CELLS_COUNT_TOKEN=192;

    final static int XML_PARAMETER_NAME_COLS_COUNT_TOKEN=193;

    final static int XML_PARAMETER_NAME_VALUE_TOKEN=201;

    final static int XML_PARAMETER_NAME_GROUP_NUMBER_TOKEN=202;

    final static int XML_PARAMETER_NAME_RESET_GROUP_NUMBER_TOKEN=203;

    final static int XML_PARAMETER_NAME_GROUP_NUMBER_TYPE_TOKEN=204;

    /**
     * Mapped from sort_type in initSymbols.
     */
    final static int SORT_TYPE=205;

    final static int XML_PARAMETER_NAME_ALLOW_MULTIPLE_VALUES_TOKEN=206;

    final static int XML_PARAMETER_NAME_ALLOW_EDITING_TOKEN=207;

    final static int XML_PARAMETER_NAME_DISCRETE_AND_RANGE_TYPE_TOKEN=208;

    final static int XML_PARAMETER_NAME_PROMPT_TEXT_TOKEN=209;

    final static int XML_PARAMETER_NAME_USE_RANGE_TOKEN=210;

    final static int XML_PARAMETER_NAME_FROM_TABLE_TOKEN=211;

    final static int XML_PARAMETER_NAME_TO_TABLE_TOKEN=212;

    final static int XML_PARAMETER_NAME_COLUMN_TOKEN=213;

    final static int XML_PARAMETER_NAME_ID_TOKEN=214;

    final static int XML_PARAMETER_NAME_MINRANGE_TOKEN=215;

    final static int XML_PARAMETER_NAME_MAXRANGE_TOKEN=216;

    final static int XML_PARAMETER_NAME_FORMULA_TOKEN=217;

    final static int XML_PARAMETER_NAME_MASK_TOKEN=218;

    final static int XML_PROPERTY_QUERY_CHANGE_TOKEN=219;

    final static int XML_PARAMETER_NAME_SHOW_AS_PERCENT_VALUE_TOKEN=220;

    final static int XML_PARAMETER_NAME_SPROC_PARAM_NAME_TOKEN=221;

    final static int XML_PROPERTY_NAME_PROMPT_VALUE_TOKEN=222;

    final static int XML_PROPERTY_NAME_PROMPT_VALUE_DESCR_TOKEN=223;

    final static int XML_PARAMETER_NAME_FORMULA_TYPE_TOKEN=224;

    final static int XML_PARAMETER_NAME_FORMULA_SYNTAX_TOKEN=225;

    final static int XML_PROPERTY_NAME_PARAMETER_TOKEN=226;

    final static int XML_PARAMETER_NAME_PROPERTY_TYPE_TOKEN=227;

    final static int XML_PROPERTY_NAME_TABLESOURCE_TOKEN=228;

    final static int XML_PARAMETER_NAME_SHOW_DESCRIPTION_ONLY_TOKEN=229;

    final static int XML_PROPERTY_NAME_DATASOURCE_TOKEN=230;

    /**
     * Token for 2ndField, in the 500 block next to SqlSourceOra (516).
     */
    final static int XML_PARAMETER_NAME_SND_FIELD_TOKEN=517;

    final static int XML_PARAMETER_NAME_CHART_FIELD_SELECT_TOKEN=1822;

    /**
     * Registered for the description attribute name (7700).
     */
    final static int XML_PARAMETER_NAME_VALUE_DESCR=7700;

    /**
     * Registered for the edit mask name (7701).
     */
    final static int XML_PARAMETER_NAME_EDIT_MASK_TOKEN=7701;

    /**
     * Negative, so it lies outside every token assigned in this class.
     */
    final static int UNKNOWN=-1;

    /**
     * Second token put for the Error tag name, after XML_TAG_ERROR_TOKEN.
     */
    final static int XML_ERROR=1000;

    /**
     * These strings match the XML_PARAMETER_NAME connection attributes; initSymbols registers the
     * XML_PARAMETER_NAME constants, not these.
     */
    final static String PARAM_ALIAS_SYMBOL="alias";

    final static String PARAM_DLL_SYMBOL="dll";

    final static String PARAM_CATALOG_SYMBOL="catalog";

    final static String PARAM_HOST_SYMBOL="host";

    final static String PARAM_USERNAME_SYMBOL="user";

    final static String PARAM_PASSWORD_SYMBOL="password";

    final static String PARAM_SCHEMA_SYMBOL="schema";

    /**
     * The XML_PARAM tokens run from 194 (alias) to 201 (url) in the order alias, dll, catalog,
     * host, user, password, schema, url.
     */
    final static int XML_PARAM_ALIAS=194;

    final static int XML_PARAM_DLL=195;

    final static int XML_PARAM_CATALOG=196;

    final static int XML_PARAM_HOST=197;

    final static int XML_PARAM_USERNAME=198;

    final static int XML_PARAM_PASSWORD=199;

    final static int XML_PARAM_SCHEMA=200;

    final static int XML_PARAM_URL=201;

    /**
     * Sequence that may not appear inside a CDATA section
     */
    private final static String ILLEGAL_CDATA_CONTENT="]]>";

    /**
     * this is the symbol table for all attribute/tag names defined for the Report writer
     */
    protected static StringIntMap symbols = new StringIntMap();

    static {
        // Runs once when the class initializes, before lookupToken or any writer method can run.
        // An exception from a registerSymbols call made by initSymbols makes class initialization
        // fail.
        initSymbols();
    }

    /**
     * This method can be used for Parsing and Writing XML
     *
     * @param s - the string to look for
     * @return the token registered for the given string
     */
    public static int lookupToken(String s) {
        // Reads the table filled by the static initializer. The value returned for a name that was
        // never registered is whatever StringIntMap.get yields for a missing key.
        return symbols.get(s);
    }

    /**
     * Initialize a static symbol table
     */
    protected static void initSymbols() {
        //these symbols are used for testing and debugging

        symbols.put(XML_PRAGMA_RUN_GC_SYMBOL, PRAGMA_RUN_GC);

        symbols.put(XML_PRAGMA_Z_ORDER_FIX_SYMBOL, XML_PRAGMA_Z_ORDER_FIX);

        // The same key is put again near the end of this method with XML_ERROR.
        symbols.put(XML_TAG_ERROR, XML_TAG_ERROR_TOKEN);

        // The message and level attribute names of an Error tag resolve to 106 and 107.
        symbols.put(ERROR_MESSAGE_SYMBOL, ERROR_MESSAGE);
        symbols.put(ERROR_LEVEL_SYMBOL, ERROR_LEVEL);

        /* TAGS */
        symbols.put(XML_VERSION, VERSION_TOKEN);

        // The declaration values yes and UTF-8 are registered as keys too, with tokens 109 and
        // 110.
        symbols.put(XML_STANDALONE, STANDALONE_TOKEN);

        symbols.put(XML_ENCODING, ENCODING_TOKEN);

        symbols.put(XML_PARAMETER_XML_VERSION, XML_VERSION_TOKEN);

        symbols.put(XML_PARAMETER_XML_STANDALONE, XML_STANDALONE_TOKEN);

        symbols.put(XML_PARAMETER_XML_ENCODING, XML_ENCODING_TOKEN);

        // Both the prefix inet and the namespace value string are keys, resolving to 114 and 115.
        symbols.put(XML_NS, NS_TOKEN);

        symbols.put(XML_NS_VALUE, NS_VALUE_TOKEN);

        symbols.put(XML_TAG_ATTRIBUTE, XML_TAG_ATTRIBUTE_TOKEN);

        // The root tag is mapped to literal 1, which has no named constant in this class.
        symbols.put(XML_TAG_REPORT_SYMBOL, 1);

        symbols.put(XML_TAG_AREA_PAIR_SYMBOL, XML_TAG_AREA_PAIR);

        symbols.put(XML_TAG_AREA_SYMBOL, XML_TAG_AREA);

        symbols.put(XML_TAG_SECTION_SYMBOL, XML_TAG_SECTION);

        symbols.put(XML_TAG_ELEMENT_SYMBOL, XML_TAG_ELEMENT);

        symbols.put(XML_TAG_FIELD_SYMBOL, XML_TAG_FIELD);

        symbols.put(XML_TAG_PROPERTY_FORMULA_SYMBOL, XML_TAG_PROPERTY_FORMULA);

        //define aliases
        symbols.put(PAGE_AREA_PAIR_SYMBOL, 24);

        // The report pair and the group pair follow the page pair with 27 and 30; their header and
        // footer names below take the next two numbers each.
        symbols.put(REPORT_AREA_PAIR_SYMBOL, 27);

        symbols.put(GROUP_AREA_PAIR_SYMBOL, 30);

        // DetailArea is 33 and Detail is 34, closing the alias block.
        symbols.put(DETAIL_AREA_SYMBOL, 33);

        symbols.put(PAGE_HEADER_SYMBOL, 25);

        symbols.put(PAGE_FOOTER_SYMBOL, 26);

        symbols.put(REPORT_HEADER_SYMBOL, 28);

        symbols.put(REPORT_FOOTER_SYMBOL, 29);

        symbols.put(GROUP_HEADER_SYMBOL, 31);

        symbols.put(GROUP_FOOTER_SYMBOL, 32);

        symbols.put(DETAIL_SYMBOL, 34);

        /* TOKEN */
        symbols.put(XML_TAG_REPORT_PROPERTIES, REPORTPROPS_TOKEN);

        // The AreaPairProperties text resolves to GROUPPROPS_TOKEN.
        symbols.put(XML_TAG_GROUP_PROPERTIES, GROUPPROPS_TOKEN);

        symbols.put(XML_TAG_AREA_PROPERTIES, AREAPROPS_TOKEN);

        symbols.put(XML_TAG_SECTION_PROPERTIES, SECTIONPROPS_TOKEN);

        symbols.put(XML_TAG_COMMON_PROPERTIES, COMMONPROPS_TOKEN);

        symbols.put(XML_TAG_BORDER_PROPERTIES, BORDERPROPS_TOKEN);

        symbols.put(XML_TAG_PICTURE_PROPERTIES, PICTUREPROPS_TOKEN);

        symbols.put(XML_TAG_LINE_PROPERTIES, LINEPROPS_TOKEN);

        symbols.put(XML_TAG_BOX_PROPERTIES, BOXPROPS_TOKEN);

        symbols.put(XML_TAG_HYPERLINK_PROPERTIES, HYPERLINKPROPS_TOKEN);

        symbols.put(XML_TAG_FONT_PROPERTIES, FONTPROPS_TOKEN);

        symbols.put(XML_TAG_TEXT_PROPERTIES, TEXTPROPS_TOKEN);

        symbols.put(XML_TAG_SUBREPORT_PROPERTIES, SUBREPORTPROPS_TOKEN);

        symbols.put(XML_TAG_CHART_PROPERTIES, CHARTPROPS_TOKEN);

        // Registers the 5601 token for the second chart properties block.
        symbols.put(XML_TAG_CHART2_PROPERTIES, CHART2PROPS_TOKEN);

        // Registers 100271 for the chart group properties.
        symbols.put(XML_TAG_CHART_GROUP_PROPERTIES, CHART_GROUP_PROPERTIES_TOKEN);

        symbols.put(XML_TAG_CROSSTAB_PROPERTIES, CROSSTABPROPS_TOKEN);

        symbols.put(XML_TAG_CTCELL_PROPERTIES, CROSSTABCELLPROPS_TOKEN);

        symbols.put(XML_TAG_STRING_PROPERTIES, STRINGPROPS_TOKEN);

        symbols.put(XML_TAG_BOOLEAN_PROPERTIES, BOOLEANPROPS_TOKEN);

        symbols.put(XML_TAG_NUMBER_PROPERTIES, NUMBERPROPS_TOKEN);

        symbols.put(XML_TAG_DATETIME_PROPERTIES, DATETIMEPROPS_TOKEN);

        symbols.put(XML_TAG_TIME_PROPERTIES, TIMEPROPS_TOKEN);

        symbols.put(XML_TAG_DATE_PROPERTIES, DATEPROPS_TOKEN);

        symbols.put(XML_TAG_GRIDFORMAT_PROPERTIES, GRIDFORMATPROPS_TOKEN);

        symbols.put(XML_TAG_GRIDSTYLE_PROPERTIES, GRIDSTYLEPROPS_TOKEN);
        // The crosstab column and row property tags take 513 and 514.
        symbols.put(XML_TAG_CROSSTAB_COLUMN_PROPERTIES, CROSSTAB_COLUMN_PROPS_TOKEN);
        symbols.put(XML_TAG_CROSSTAB_ROW_PROPERTIES, CROSSTAB_ROW_PROPS_TOKEN);

        symbols.put(XML_TAG_JAVABEAN_PROPERTIES, JAVABEANPROPS_TOKEN);
        // The general bean block uses 520, the plain bean block 515.
        symbols.put(XML_TAG_GENERAL_JAVABEAN_PROPERTIES, GENERAL_JAVABEANPROPS_TOKEN);

        symbols.put(XML_TAG_CROSSTAB_SECTION_SYMBOL, CROSSTAB_SECTION_TOKEN);

        symbols.put(XML_TAG_DATABASE, XML_TAG_DATABASE_TOKEN);

        symbols.put(XML_TAG_SQLSOURCE, XML_TAG_SQLSOURCE_TOKEN);

        // The Ora variant of SqlSource resolves to 516.
        symbols.put(XML_TAG_SQLSOURCE_ORA, XML_TAG_SQLSOURCE_ORA_TOKEN);

        symbols.put(XML_TAG_SQLJOIN, XML_TAG_SQLJOIN_TOKEN);

        symbols.put(XML_TAG_SQLJOINCOLS, XML_TAG_SQLJOINCOLS_TOKEN);

        symbols.put(XML_TAG_JOIN, XML_TAG_JOIN_TOKEN);

        symbols.put(XML_TAG_LINK, XML_TAG_LINK_TOKEN);

        // The Datasource, configuration and property tags resolve to 5000, 5001 and 5003.
        symbols.put(XML_TAG_DATASOURCE, XML_TAG_DATASOURCE_TOKEN);

        symbols.put(XML_TAG_DATASOURCECONFIGURATION, XML_TAG_DATASOURCECONFIGURATION_TOKEN);

        symbols.put(XML_TAG_DATASOURCECONFIGURATION_PROPERTY, XML_TAG_DATASOURCECONFIGURATION_PROPERTY_TOKEN);

        // Tablesource, Column and Sql resolve to 5100, 5110 and 5120.
        symbols.put(XML_TAG_TABLESOURCE, XML_TAG_TABLESOURCE_TOKEN);

        symbols.put(XML_TAG_COLUMN, XML_TAG_COLUMN_TOKEN);

        symbols.put(XML_TAG_SQL, XML_TAG_SQL_TOKEN);

        symbols.put(XML_TAG_REFERENCE, XML_TAG_REFERENCE_TOKEN);

        /* selection formulas */
        symbols.put(XML_TAG_RECORD_SELECTION, XML_TAG_RECORD_SELECTION_TOKEN);

        symbols.put(XML_TAG_GROUP_SELECTION, XML_TAG_GROUP_SELECTION_TOKEN);

        /* subreport links */
        symbols.put(XML_TAG_SUBREPORT_LINKS, XML_TAG_SUBREPORT_LINKS_TOKEN);

        symbols.put(XML_TAG_SUBREPORT_LINK, XML_TAG_SUBREPORT_LINK_TOKEN);

        /* images */
        symbols.put(XML_TAG_IMAGE, XML_TAG_IMAGE_TOKEN);

        /* prompt */
        symbols.put(XML_TAG_PROMPTVALUE, XML_TAG_PROMPTVALUE_TOKEN);

        symbols.put(XML_TAG_PROMPTVALUE_DESCR, XML_TAG_PROMPTVALUE_DESCR_TOKEN);

        // DefaultValue resolves to 7702, separate from the 160 prompt block.
        symbols.put(XML_TAG_DEFAULT_VALUE, XML_TAG_DEFAULT_VALUE_TOKEN);

        symbols.put(XML_TAG_DEFAULT_PROMPTVALUES, XML_TAG_DEFAULT_PROMPTVALUES_TOKEN);

        symbols.put(XML_TAG_DATABASE_PROPERTIES, XML_TAG_DATABASE_PROPERTIES_TOKEN);

        symbols.put(XML_TAG_DEFAULT_VALUE_PROVIDER, XML_TAG_DEFAULT_VALUE_PROVIDER_TOKEN);

        // Dynamic prompt property names get the 23049 to 23053 tokens.
        symbols.put(XML_PROPERTY_NAME_DYNAMIC_QUERY, XML_PROPERTY_NAME_DYNAMIC_QUERY_TOKEN);
        symbols.put(XML_PROPERTY_NAME_CASCADING_REF_NAME, XML_PROPERTY_NAME_CASCADING_REF_NAME_TOKEN);
        symbols.put(XML_PROPERTY_NAME_DYNAMIC_VALUE_FIELD, XML_PROPERTY_NAME_DYNAMIC_VALUE_FIELD_TOKEN);
        symbols.put(XML_PROPERTY_NAME_DYNAMIC_DESCRIPTION_FIELD, XML_PROPERTY_NAME_DYNAMIC_DESCRIPTION_FIELD_TOKEN);
        symbols.put(XML_PROPERTY_NAME_CASCADING_PARENT, XML_PROPERTY_NAME_CASCADING_PARENT_TOKEN);

        symbols.put(XML_TAG_COLUMNNAMES, XML_TAG_COLUMNNAMES_TOKEN);

        symbols.put(XML_TAG_QUERYFILE, XML_TAG_QUERYFILE_TOKEN);

        symbols.put(XML_TAG_VALUERANGE_LIST, XML_TAG_VALUERANGE_LIST_TOKEN);

        symbols.put(XML_TAG_VALUERANGE, XML_TAG_VALUERANGE_TOKEN);

        symbols.put(XML_TAG_SPROCS, XML_TAG_SPROCS_TOKEN);

        symbols.put(XML_TAG_GROUP_BY_SUMMARY, XML_TAG_GROUP_BY_SUMMARY_TOKEN);

        // SortGroupIndex resolves to 100302.
        symbols.put(XML_TAG_SORT_GROUP_INDEX, XML_TAG_SORT_GROUP_INDEX_TOKEN);

        symbols.put(XML_TAG_SPROC, XML_TAG_SPROC_TOKEN);

        symbols.put(XML_TAG_QUERY_CHANGES, XML_TAG_QUERY_CHANGES_TOKEN);

        /* parameters */
        symbols.put(XML_PARAMETER_NAME_COLUMNNAME, XML_PARAMETER_NAME_COLUMNNAME_TOKEN);

        symbols.put(XML_PARAMETER_NAME_XMLNS, XML_PARAMETER_NAME_XMLNS_TOKEN);

        symbols.put(XML_PARAMETER_NAME_TYPE, XML_PARAMETER_NAME_TYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_NAME, XML_PARAMETER_NAME_NAME_TOKEN);

        symbols.put(XML_PARAMETER_NAME_VALUE, XML_PARAMETER_NAME_VALUE_TOKEN);

        // The description attribute name resolves to the 7700 token.
        symbols.put(XML_PARAMETER_NAME_DESCR, XML_PARAMETER_NAME_VALUE_DESCR);

        symbols.put(XML_PARAMETER_NAME_SHORTNAME, XML_PARAMETER_NAME_SHORTNAME_TOKEN);

        symbols.put(XML_PARAMETER_NAME_VALUETYPE, XML_PARAMETER_NAME_VALUETYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_PROPERTY_TYPE, XML_PARAMETER_NAME_PROPERTY_TYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_OPERATION, XML_PARAMETER_NAME_OPERATION_TOKEN);

        symbols.put(XML_PARAMETER_NAME_PROPERTIES, XML_PARAMETER_NAME_PROPERTIES_TOKEN);

        symbols.put(XML_PARAMETER_NAME_SUMMARYTYPE, XML_PARAMETER_NAME_SUMMARYTYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_RESET_FIELD, XML_PARAMETER_NAME_RESET_FIELD_TOKEN);

        symbols.put(XML_PARAMETER_NAME_CHANGE_FIELD, XML_PARAMETER_NAME_CHANGE_FIELD_TOKEN);

        symbols.put(XML_PARAMETER_NAME_SUMMARY_NTH, XML_PARAMETER_NAME_SUMMARY_NTH_TOKEN);

        // chartFieldSelect resolves to 1822.
        symbols.put(XML_PARAMETER_NAME_CHART_FIELD_SELECT, XML_PARAMETER_NAME_CHART_FIELD_SELECT_TOKEN);

        symbols.put(XML_PARAMETER_NAME_FIELD, XML_PARAMETER_NAME_FIELD_TOKEN);

        // 2ndField resolves to 517.
        symbols.put(XML_PARAMETER_NAME_SND_FIELD, XML_PARAMETER_NAME_SND_FIELD_TOKEN);

        symbols.put(XML_PARAMETER_NAME_COUNT, XML_PARAMETER_NAME_COUNT_TOKEN);

        symbols.put(XML_PARAMETER_NAME_ROWS_COUNT, XML_PARAMETER_NAME_ROWS_COUNT_TOKEN);

        symbols.put(XML_PARAMETER_NAME_CELLS_COUNT, XML_PARAMETER_NAME_CELLS_COUNT_TOKEN);

        symbols.put(XML_PARAMETER_NAME_COLS_COUNT, XML_PARAMETER_NAME_COLS_COUNT_TOKEN);

        // Connection attribute names resolve to the XML_PARAM tokens 194 to 201.
        symbols.put(XML_PARAMETER_NAME_ALIAS, XML_PARAM_ALIAS);

        symbols.put(XML_PARAMETER_NAME_DLL, XML_PARAM_DLL);

        symbols.put(XML_PARAMETER_NAME_CATALOG, XML_PARAM_CATALOG);

        symbols.put(XML_PARAMETER_NAME_HOST, XML_PARAM_HOST);

        symbols.put(XML_PARAMETER_NAME_USER, XML_PARAM_USERNAME);

        symbols.put(XML_PARAMETER_NAME_PASSWORD, XML_PARAM_PASSWORD);

        symbols.put(XML_PARAMETER_NAME_SCHEMA, XML_PARAM_SCHEMA);

        symbols.put(XML_PARAMETER_NAME_URL, XML_PARAM_URL);

        symbols.put(XML_PARAMETER_NAME_GROUP_NUMBER, XML_PARAMETER_NAME_GROUP_NUMBER_TOKEN);

        symbols.put(XML_PARAMETER_NAME_RESET_GROUP_NUMBER, XML_PARAMETER_NAME_RESET_GROUP_NUMBER_TOKEN);

        symbols.put(XML_PARAMETER_NAME_GROUP_NUMBER_TYPE, XML_PARAMETER_NAME_GROUP_NUMBER_TYPE_TOKEN);

        // This key has a literal token and no named constant in this class, so code that needs the
        // number has to repeat 18273.
        symbols.put("execute on db", 18273);

        symbols.put(SORT_TYPE_SYMBOL, SORT_TYPE);

        symbols.put(XML_PARAMETER_NAME_ALLOW_MULTIPLE_VALUES, XML_PARAMETER_NAME_ALLOW_MULTIPLE_VALUES_TOKEN);

        symbols.put(XML_PARAMETER_NAME_ALLOW_EDITING, XML_PARAMETER_NAME_ALLOW_EDITING_TOKEN);

        symbols.put(XML_PARAMETER_NAME_SHOW_DESCRIPTION_ONLY, XML_PARAMETER_NAME_SHOW_DESCRIPTION_ONLY_TOKEN);

        symbols.put(XML_PARAMETER_NAME_DISCRETE_AND_RANGE_TYPE, XML_PARAMETER_NAME_DISCRETE_AND_RANGE_TYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_PROMPT_TEXT, XML_PARAMETER_NAME_PROMPT_TEXT_TOKEN);

        symbols.put(XML_PARAMETER_NAME_USE_RANGE, XML_PARAMETER_NAME_USE_RANGE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_FROM_TABLE, XML_PARAMETER_NAME_FROM_TABLE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_TO_TABLE, XML_PARAMETER_NAME_TO_TABLE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_COLUMN, XML_PARAMETER_NAME_COLUMN_TOKEN);

        symbols.put(XML_PARAMETER_NAME_ID, XML_PARAMETER_NAME_ID_TOKEN);

        symbols.put(XML_PARAMETER_NAME_MINRANGE, XML_PARAMETER_NAME_MINRANGE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_MAXRANGE, XML_PARAMETER_NAME_MAXRANGE_TOKEN);

        // edit mask resolves to 7701 and the plain mask below to 218.
        symbols.put(XML_PARAMETER_NAME_EDIT_MASK, XML_PARAMETER_NAME_EDIT_MASK_TOKEN);

        symbols.put(XML_PARAMETER_NAME_FORMULA, XML_PARAMETER_NAME_FORMULA_TOKEN);
        
        symbols.put(XML_PARAMETER_NAME_MASK, XML_PARAMETER_NAME_MASK_TOKEN);

        symbols.put(XML_PROPERTY_QUERY_CHANGE, XML_PROPERTY_QUERY_CHANGE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_SHOW_AS_PERCENT_VALUE, XML_PARAMETER_NAME_SHOW_AS_PERCENT_VALUE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_SPROC_PARAM_NAME, XML_PARAMETER_NAME_SPROC_PARAM_NAME_TOKEN);

        symbols.put(XML_PROPERTY_NAME_PROMPT_VALUE, XML_PROPERTY_NAME_PROMPT_VALUE_TOKEN);

        symbols.put(XML_PROPERTY_NAME_PROMPT_VALUE_DESCR, XML_PROPERTY_NAME_PROMPT_VALUE_DESCR_TOKEN);

        symbols.put(XML_PARAMETER_NAME_FORMULA_TYPE, XML_PARAMETER_NAME_FORMULA_TYPE_TOKEN);

        symbols.put(XML_PARAMETER_NAME_FORMULA_SYNTAX, XML_PARAMETER_NAME_FORMULA_SYNTAX_TOKEN);
        
        symbols.put(XML_PROPERTY_NAME_PARAMETER, XML_PROPERTY_NAME_PARAMETER_TOKEN);
        
        symbols.put(XML_PROPERTY_NAME_TABLESOURCE, XML_PROPERTY_NAME_TABLESOURCE_TOKEN);
        
        symbols.put(XML_PROPERTY_NAME_DATASOURCE, XML_PROPERTY_NAME_DATASOURCE_TOKEN);
        /* others */
        symbols.put(XML_TAG_ERROR, XML_ERROR);

        // The report classes add their own keys after the local ones. All of this runs inside the
        // static initializer, so each of these classes is loaded during initialization of this
        // one.
        ReportProperties.registerSymbols(symbols);

        Fields.registerSymbols(symbols);

        Field.registerFieldTypes(symbols);

        Group.registerSymbols(symbols);

        SpecifiedOrder.registerSymbols(symbols);

        BySummaryOrder.registerKeys(symbols);

        Element.registerSymbols(symbols);

        Subreport.registerPropertyNames(symbols);

        ChartElement.registerPropertyKeys(symbols);

        CrossTab.registerSymbols(symbols);

        CrossTabGridLineFormat.registerSymbols(symbols);

        // PropertyConstants entries are copied in last, after every other registration.
        symbols.putAll(PropertyConstants.symbols);
    }

    /**
     * This method writes the XMLEngine to a stream.
     * Header is written.
     *
     * @param pw     - the print writer
     * @param engine - the engine
     * @throws ReportException - thrown when engine-data could not be stored
     */
    public static void writeReport(PrintWriter pw, Engine engine) throws ReportException {
        // All three null checks happen before anything is printed, so a null argument leaves the
        // writer untouched.
        if (pw == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if (engine == null) {
            throw new NullPointerException("engine is null");
        }
        if (engine.reportContext == null) {
            throw new NullPointerException("engine.renderer is null");
        }

        // Assigns each section a running level index, going group by group with header sections
        // first and then footer sections. For example, group 0 with 2 header sections and 1 footer
        // section gets 0, 1 and 2, and a group 1 with 1 header section and no footer gets 3.
        Group[] groups = engine.reportContext.getAreaPairs();
        int nodeCounter = 0;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == null) {
                // A missing group, header or header section array stops writing with an Error, not
                // a ReportException. A missing footer is allowed, but an existing footer must have
                // a sections array.
                throw new Error("engine.renderer.areaPairs[i]==null");
            }
            if (groups[i].header == null) {
                throw new Error("engine.renderer.areaPairs[i].headerLink==null");
            }
            if (groups[i].header.sections == null) {
                throw new Error("engine.renderer.areaPairs[i].headerLink.sections==null");
            }
            for (int j = 0; j < groups[i].header.sections.length; j++) {
                groups[i].header.sections[j].setLevelIndex(nodeCounter++);
            }
            if (groups[i].footer != null) {
                for (int j = 0; j < groups[i].footer.sections.length; j++) {
                    groups[i].footer.sections[j].setLevelIndex(nodeCounter++);
                }
            }
        }

        // Root level indentation; every direct child of the root element is written with
        // spaceCount + 1.
        final int spaceCount = 0;
        // XML_CLOSE already ends in a newline and XML_NL adds another, so one blank line follows
        // the declaration, which has a space before its closing question mark.
        pw.print(XML_OPEN + XML_QUESTIONMARK + "xml" + XML_WS + XML_PARAMETER_XML_VERSION + XML_EQ + XML_QUOTE + XML_VERSION + XML_QUOTE + XML_WS +
                XML_PARAMETER_XML_ENCODING + XML_EQ + XML_QUOTE + XML_ENCODING + XML_QUOTE + XML_WS + XML_PARAMETER_XML_STANDALONE + XML_EQ + XML_QUOTE
                + XML_STANDALONE + XML_QUOTE + XML_WS + XML_QUESTIONMARK + XML_CLOSE + XML_NL);
        //number the prompt fields linked by subreport links
        try {
            // Numbers the prompt fields linked by subreport links in section order, using one
            // counter for the whole report that starts at 1.
            ArrayList fixOrder = engine.reportContext.getAllSections();
            int subreportIndex = 1;
            Section subSection;
            // The size is read once, so the loop visits exactly the sections returned at this
            // point.
            int subSectionSize = fixOrder.size();
            int elementSize;
            Element element;
            Engine subreportEngine;
            Fields fields;
            int j = 0;
            Subreport element1;
            PromptField parameterField;
            int k = 0;
            for (int i = 0; i < subSectionSize; i++) {
                subSection = (Section) fixOrder.get(i);
                // Sections without an element list are skipped.
                if (subSection.getElementList() != null) {
                    elementSize = subSection.getElementList().size();
                    j = 0;
                    for (j = 0; j < elementSize; j++) {
                        element = subSection.getElementList().getElement(j);
                        // 39: subreport element
                        if (element.type == 39) {
                            // The type check above guarantees these casts; the subreport engine's
                            // prompt fields are reached through getFields.
                            subreportEngine = ((Subreport) element).getEngine();
                            fields = subreportEngine.getFields();
                            // Every prompt field of this subreport first has its linkId cleared,
                            // so fields that no link points to carry no number.
                            for (k = 0; k < fields.getPromptFieldsCount(); k++) {
                                parameterField = fields.getPromptField(k);
                                parameterField.linkId = null;
                            }
                            element1 = (Subreport) element;
                            for (k = 0; k < element1.subreportLinks.length; k++) {
                                parameterField = element1.subreportLinks[k].getPromptField();
                                // The link and its prompt field get the same number. With two
                                // subreports holding 2 and 1 links, the first gets 1 and 2 and the
                                // second gets 3, because the counter is not reset per subreport.
                                element1.subreportLinks[k].setPromptFieldIndex(subreportIndex);
                                parameterField.linkId = subreportIndex++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during numbering is appended to loadExceptions, which is created on
            // first use, and printed. Writing then continues, so the numbering may have stopped
            // partway.
            if (engine.loadExceptions == null) {
                engine.loadExceptions = new ArrayList();
            }
            engine.loadExceptions.add(e);
            BaseUtils.printStackTrace(e);
        }

        // Every attribute value here comes from intToString or String.valueOf, which never return
        // an empty string, so attribute() writes all six attributes.
        final String content = XML_OPEN + XML_NS + XML_DDOT + XML_TAG_REPORT_SYMBOL + attribute(XML_PARAMETER_NAME_XMLNS + XML_DDOT + XML_NS, XML_NS_VALUE) + attribute("major_version",
                intToString(engine.reportContext.getReportProperties().getSourceMajorVersion())) +
                attribute("minor_version", intToString(engine.reportContext.getReportProperties().getSourceMinorVersion())) +
                attribute("major_xml_version", String.valueOf(Engine.getMajorVersion())) +
                attribute("minor_xml_version", String.valueOf(Engine.getMinorVersion())) +
                attribute(XML_PARAMETER_NAME_ID, intToString(engine.reportContext.id)) + XML_CLOSE;

        // The root tag text ends in XML_CLOSE, so children start on a new line.
        pw.print(content);

        // The children are written in a fixed order: database, fields, record selection, group
        // selection, report properties and area pairs. Each owning class prints its own XML at
        // indent 1.
        engine.reportContext.getDatabase().saveXml(pw, spaceCount + 1);
        Fields.writeFields(pw, engine, spaceCount + 1);

        FormulaField fld = engine.reportContext.getRecordSelectionField();
        // A selection formula is written only when it is non-null and not blank; a formula of only
        // spaces trims to length 0 and is skipped.
        if (fld != null && fld.getFormula() != null && fld.getFormula().trim().length() != 0) {
            fld.saveXml(pw, spaceCount + 1);
        }

        // The group selection uses the same non-blank rule as the record selection.
        fld = engine.reportContext.getGroupSelectionField();
        if (fld != null && fld.getFormula() != null && fld.getFormula().trim().length() != 0) {
            fld.saveXml(pw, spaceCount + 1);
        }

        engine.reportContext.getReportProperties().writeXml(pw, spaceCount + 1);

        // Uses the same getAreaPairs array whose sections were numbered at the start.
        writeAreaPairs(pw, engine, spaceCount + 1);

        int subreportCount;
        Engine subReportEngine;
        // With no subreport list, no copies are stored.
        if (engine.reportContext.subReports != null) {
            ArrayList subReports = engine.reportContext.subReports;
            subreportCount = subReports.size();
            for (int j = 0; j < subreportCount; j++) {
                subReportEngine = ((ReportRenderer) subReports.get(j)).getEngine();
                // Only subreport engines that have a subreport element get a copy stored under
                // their report context id.
                if (subReportEngine.getSubReportElement() != null) {
                    try {
                        CopyStore.storeCopy(subReportEngine, subReportEngine.reportContext.id);
                    } catch (IOException ioe) {
                        // An IOException is wrapped as ReportIOException and leaves the method
                        // before the closing Report tag is printed and before the writer is
                        // closed.
                        throw new ReportIOException(ioe);
                    }
                }
            }
        }

        // Closes the root element opened with the namespace prefix, for example </inet:Report>
        // followed by a newline.
        pw.print(XML_OPEN + XML_END + XML_NS + XML_DDOT + XML_TAG_REPORT_SYMBOL + XML_CLOSE);
        pw.flush();
        // The writer passed in is closed here, so the caller cannot write anything after the
        // report.
        pw.close();

        // Translations are applied to the engine only after the XML is complete, so the written
        // XML reflects the engine's state before applyTo.
        TranslationsFactory.applyTo(engine, engine.reportContext.getTranslations());
    }

    /**
     * Writes each area pair in getAreaPairs order at the given indent, passing true as the third
     * argument. writeReport has already checked that no entry is null.
     */
    private static void writeAreaPairs(PrintWriter pw, Engine engine, int spaceCount) throws ReportException {
        Group[] aps = engine.reportContext.getAreaPairs();
        for (int i = 0; i < aps.length; i++) {
            aps[i].writeAreaPair(pw, spaceCount, true);
        }
    }

    /**
     * Helper method for writing a typical field reference.
     *
     * @param sb                         - the StringBuffer.
     * @param spaceCount                 - used for beautifying.
     * @param field                      - the field.
     * @param nameOfFieldReferenceTurnOn - the Name of the Field represented by this reference.
     */
    static void appendFieldReference(StringBuffer sb, int spaceCount, Field field, String nameOfFieldReferenceTurnOn) {
        // 13: formula field, 3: property formula
        if (field.type == 13) {
            // Only formula fields are checked, and the check throws before anything is appended,
            // so the buffer stays unchanged.
            if (((FormulaField) field).formulaType == 3) {
                throw new IllegalArgumentException("writeFieldReference is not allowed for property formula fields");
            }
        }
        int i;
        // BaseUtils.getSpaces supplies the indentation prefix for spaceCount.
        String spaces = BaseUtils.getSpaces(spaceCount);
        // The name and type attributes are dropped when their values are null or empty, because
        // attribute() returns "" for them.
        sb.append(spaces + XML_OPEN + XML_TAG_REFERENCE + attribute(XML_PARAMETER_NAME_NAME, nameOfFieldReferenceTurnOn) + attribute(XML_PARAMETER_NAME_TYPE, field.getTypeAsString()));
        // 10: special field, 12: group field
        if (field.type != 10 && field.type != 12 && field.name != null && field.name.length() > 0) {
            // Hidden and visible fields both write their refname as the value; only a hidden field
            // of value type 9 or 15 also gets the printSection number of its group.
            if (field.hidden) {
                sb.append(attribute(XML_PARAMETER_NAME_VALUE, field.getRefName()));
                if (field.valueType == 9 || field.valueType == 15) {
                    sb.append(attribute(XML_PARAMETER_NAME_PRINTSEC, intToString(field.getGroup().getSectionWillBePrinted())));
                }
            } else {
                sb.append(attribute(XML_PARAMETER_NAME_VALUE, field.getRefName()));
            }
        } else if (field.type == 10) {
            String fieldValueName = "";
            // The operation name is used only when the operation is below the length of
            // RDC.specialFieldNames; otherwise the value stays empty and no value attribute is
            // written.
            if (((SpecialField) field).operation < RDC.specialFieldNames.length) {
                fieldValueName = ((SpecialField) field).getOperationName();
                // For operation 14 the enum name FileName replaces the name from getOperationName.
                if (((SpecialField) field).operation == 14) {
                    fieldValueName = SpecialField.Operation.FileName.name();
                }
            }
            sb.append(attribute(XML_PARAMETER_NAME_VALUE, fieldValueName));
        } else if (field.type == 12) {
            // A group field is referenced by the index of its group, written as an id attribute;
            // for example, the third group gives id="2" if indexOf counts from 0.
            i = ((GroupField) field).getGroup().indexOf();
            sb.append(attribute("id", "" + i));
        }

        // Every reference is self-closing and ends its line, for example <Reference name="x"
        // type="..." value="y"/>.
        sb.append(XML_END + XML_CLOSE);
    }

    /**
     * Creates an attribute for the Xml-Stream; empty if the value is empty.
     *
     * @param name
     * @param value
     */
    public static String attribute(String name, String value) {
        // A null or empty attribute name always throws, even when the value is empty and nothing
        // would be written.
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");
        } else if (value == null || value.length() <= 0) {
            // Empty and null values give "", so callers can concatenate the result without
            // checking the value first.
            return "";
        }
        // replace illegal xml characters
        value = XmlEscape.escapeXml(value);

        // The escaped value is quoted and the result starts with a space, for example
        // attribute("id", "7") gives  id="7".
        return XML_WS + name + XML_EQ + XML_QUOTE + value + XML_QUOTE;
    }

    /**
     * Appends an attribute to the Xml-Stream if the value is not empty.
     *
     * @param name
     * @param value
     */
    static void appendAttribute(StringBuffer sb, String name, String value) {
        // Same rules as attribute(): an empty name throws, and an empty or null value appends
        // nothing.
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");

        } else if (value == null || value.length() <= 0) {
            return;
        }
        value = XmlEscape.escapeXml(value);

        // Appends the same text that attribute() would return, for example  name="a" with a
        // leading space.
        sb.append(XML_WS + name + XML_EQ + XML_QUOTE + value + XML_QUOTE);
    }

    /**
     * Prints an attribute to the Xml-Stream if the value is not empty.
     *
     * @param name
     * @param value
     */
    static void printAttribute(PrintWriter pw, String name, String value) {
        // Same rules as attribute(), but the result goes straight to the writer.
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");

        } else if (value == null || value.length() <= 0) {
            return;
        }
        value = XmlEscape.escapeXml(value);
        // Nothing is printed for an empty value, so the element written by the caller simply lacks
        // the attribute.
        pw.print(XML_WS + name + XML_EQ + XML_QUOTE + value + XML_QUOTE);
    }

    /**
     * Helper method.<br>
     * It creates a valueAttribute-Element for the writing routines.
     *
     * @param sb         - Stringbuffer to write into.
     * @param spaceCount - the spaces
     * @param name       - the content of the element
     * @param value      - the value of the "value"-attribute.
     */
    static void appendValueElement(StringBuffer sb, int spaceCount, String name, String value) {
        // The indentation is computed before the name check, so it is built even when the method
        // then throws.
        String spaces = BaseUtils.getSpaces(spaceCount);
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");

        } else if (value == null) {
            // Only null suppresses the element; unlike attribute(), an empty string is still
            // written, giving value="".
            return;
        }

        // replace illegal xml characters
        value = XmlEscape.escapeXml(value);
        // For example, spaceCount 2, name Foo and value a<b give two spaces, then <Foo
        // value="a&lt;b"/> and a newline, assuming escapeXml escapes the less-than sign.
        sb.append(spaces + XML_OPEN + name + XML_WS + XML_PARAMETER_NAME_VALUE + XML_EQ + XML_QUOTE + value + XML_QUOTE + XML_END + XML_CLOSE);
    }

    /**
     * This method produces a string representation of a boolean.<br>
     * It is meant to be used for the normalized writing of xml.<br>
     * Use this instead of String.valueOf(boolVal).<br>
     *
     * @param value - the value to convert.
     * @return <code>true</code> for true and <code>false</code> for false.
     */
    static String booleanToString(boolean value) {
        // Always returns the lowercase strings true or false, the same as Boolean.toString.
        return (value) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    /**
     * This method produces a string representation of an int.<br>
     * It is meant to be used for the normalized writing of xml.<br>
     * Use this instead of String.valueOf(intVal).<br>
     *
     * @param value - the value to convert
     * @return The given number as string
     */
    static String intToString(int value) {
        // Decimal text with a leading minus for negatives, for example -5 gives "-5".
        return Integer.toString(value);
    }

    /**
     * This method produces a string representation of a double.<br>
     * It is meant to be used for the normalized writing of xml.<br>
     * Use this instead of String.valueOf(doubleVal).<br>
     *
     * @param value
     * @return
     */
    static String doubleToString(double value) {
        // Java double formatting: 1.0 gives "1.0", and 1.0E7 gives "1.0E7" because Double.toString
        // switches to exponent form from 10^7.
        return Double.toString(value);
    }

    /**
     * Wraps text into a TextData element with CDATA content. Every occurrence of "]]&gt;" is split
     * across two CDATA sections.
     *
     * @param text - to convert
     * @return CData coded text
     */
    public static String toCDataText(String text) {
        // A null text becomes empty, which yields <TextData><![CDATA[]]></TextData>.
        if (text == null) {
            text = "";
        }

        // Only CR LF pairs are turned into LF; a lone CR is kept as it is.
        final String newlineFormatted = text.replaceAll("\r\n", "\n");

        final StringBuffer doc = new StringBuffer();

        final StringBuffer firstCDataBlock = new StringBuffer();

        // Every "]]>" is split. Cutting after "]]" keeps "]]" at the end of one CDATA block and
        // starts the next block with ">", so no block contains the terminator. For "a]]>b",
        // posEnd is 1 and the result is "<![CDATA[a]]]]><![CDATA[>b]]>".
        int posEnd = newlineFormatted.indexOf(ILLEGAL_CDATA_CONTENT);
        // indexOf only chooses the branch; replace in the first branch rewrites every occurrence,
        // not just the one at posEnd.
        if (posEnd != -1) {
            firstCDataBlock.append(XML_OPEN_CDATA).append(newlineFormatted.replace(ILLEGAL_CDATA_CONTENT, "]]" + XML_CLOSE_CDATA + XML_OPEN_CDATA + ">"))
                    .append(XML_CLOSE_CDATA);
        } else {
            // Text without the terminator goes into a single CDATA block unchanged.
            firstCDataBlock.append(XML_OPEN_CDATA).append(newlineFormatted).append(XML_CLOSE_CDATA);
        }
        // The CDATA blocks are wrapped in an element named after the TextData enum constant,
        // giving <TextData>...</TextData> with no newline added.
        doc.append(XML_OPEN).append(ReportElementType.TextData.name()).append(">").append(firstCDataBlock).append(XML_OPEN).append(XML_END)
                .append(ReportElementType.TextData.name()).append(">");

        return doc.toString();
    }

}
