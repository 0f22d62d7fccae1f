/*
 * Keeps every engine message and label in one static table of {number, key, value} rows and offers
 * them in two ways. As a ListResourceBundle, the getMsg overloads look a key up through getString.
 * The bundle's lookup comes from getContents, which builds a key/value copy of the table on its
 * first call and caches it in a static field. The static getMsgNumber scans the raw table to map a
 * key to its message number, so it needs no instance and no earlier getContents call. The table
 * and the cache are both static, so every instance shares them, and nothing in the class writes to
 * either after the cache is built.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ListResourceBundle;

/**
 * A resource bundle of message and label texts, all taken from messageTable. Besides lookup by
 * key, it can map a key back to its message number through getMsgNumber.
 */
public class LanguageResources extends ListResourceBundle implements Serializable {

    /**
     * A two-column [key, value] view of messageTable, filled by getContents. Null means it has not
     * been built yet. Because the field is static, one copy serves every instance.
     */
    private static Object[][] contentsCache = null;

    /**
     * Looks up key and fills its placeholders from args. This method never throws. An unknown key
     * is itself used as the pattern, so the caller still gets readable text. A null key makes both
     * steps throw NullPointerException, which is caught, so null is returned.
     */
    public String getMsg(String key, Object[] args) {
        // The key is the starting value and also the fallback. If the lookup below fails, the key
        // itself goes on to the formatting step as the pattern. So an unknown key such as "{0}
        // missing" with args {"x"} comes back as "x missing".
        String result = key;
        // getString searches this bundle's lookup, which ListResourceBundle builds from
        // getContents on first use, and then any parent bundle. A key is found only if it matches
        // a table key exactly, including case and spaces, so "rptnotfound" misses while "Unknown
        // export format" hits.
        try {
            // Falls back to the key itself when there is no entry (MissingResourceException) or
            // the value is not a String. The FormulaLang object stored under "FormulaLang" is such
            // a value, because getString throws ClassCastException for it, so getMsg returns
            // "FormulaLang" for that key.
            result = getString(result);
        } catch (Exception e) {
        }
        // The second try runs whether or not the lookup worked, so a failed lookup still gets
        // formatted. The static MessageFormat.format formats numbers and dates in the default
        // locale. In an English locale, "Report file not found : {0}" with args {1234} gives
        // "Report file not found : 1,234", with a grouping comma. A null args array leaves every
        // placeholder as written, the same as having too few arguments, but quotes are still
        // removed.
        try {
            // MessageFormat replaces {n} with args[n] and treats a single quote as the start of
            // quoted text, dropping the quote characters. For example, "it's {0}" with args {"x"}
            // gives "its {0}", because everything after the quote is literal. A placeholder with
            // no matching argument stays as written: "Page {0} of {1}" with args {3} gives "Page 3
            // of {1}". A pattern MessageFormat rejects, such as an unclosed brace, throws
            // IllegalArgumentException; it is caught here and the unformatted text is returned.
            result = MessageFormat.format(result, args);
        } catch (Exception e) {
        }
        // The result is the formatted text if both steps worked, or the raw looked-up text if only
        // formatting failed. If the lookup failed it is the key, formatted or not. For a null key
        // it is null, because both steps threw and the starting value was never replaced.
        return result;
    }

    /**
     * A plain lookup with no MessageFormat pass, so placeholders such as {0} and quote characters
     * come back exactly as written in the table. An unknown key or a non-String value returns the
     * key, and a null key returns null.
     */
    public String getMsg(String key) {
        // The key is the fallback here too. Unlike the overload that takes args, no second step
        // can change it, so a failed lookup returns the key exactly as passed.
        String result = key;
        // Catching Exception covers the three ways getString fails. It throws
        // MissingResourceException for an unknown key, ClassCastException for a stored object that
        // is not a String, and NullPointerException for a null key. Each of them leaves result
        // unchanged.
        try {
            // This goes through the same bundle lookup as the formatted overload. So for "PageOf"
            // it returns the pattern "Page {0} of {1}" itself, ready for the caller to format.
            result = getString(result);
        } catch (Exception e) {
        }
        // The returned text keeps any doubled quotes ('') as written in the table, because
        // MessageFormat never sees it. MessageFormat would turn each pair into one quote.
        return result;
    }

    /**
     * Returns the number in column 0 of the row whose key equals name. It returns 0 when name is
     * null or not in the table, and no row is numbered 0, so 0 means "no number". The loop does
     * not stop at the first hit, so for a key listed twice the last row wins: "If_Without_Then"
     * gives 111, not 1. Negative numbers parse as written, so "CancledByUser" gives -229. A key
     * whose row has null in column 0, such as "True" or "PageOf", makes Integer.valueOf throw
     * NumberFormatException, so only keys of numbered rows may be passed.
     */
    public static int getMsgNumber(String name) {
        // 0 is what a name with no match returns. The loop replaces it only when a row's key
        // matches.
        int number = 0;
        // This check comes before the table scan. Otherwise name.equals would throw
        // NullPointerException on the first row.
        if (name == null) {
            return 0;
        }
        // Scans the full three-column table rather than the bundle contents, because only the full
        // table keeps the message numbers.
        Object[][] msgContents = getMsgContents();
        // Each call walks every row of the table with no index or cache, so the cost grows with
        // the table's size. Rows without a number are visited too, but they only matter if their
        // key matches.
        for (Object[] currMsg : msgContents) {
            // The match is exact and case-sensitive, and it compares against column 1, the key,
            // not the value. So getMsgNumber("Unknown export format") gives 3000,
            // getMsgNumber("rptnotfound") gives 0, and a value text such as "Total" gives 0
            // because only "CTTotalText" is its key.
            if (name.equals(currMsg[1])) {
                // Column 0 holds decimal strings, and Integer.valueOf parses them, boxes the
                // result and then unboxes it with intValue. Two different keys can share a number.
                // "ArgumentIsEmpty" and "NameNotFound" both give 1062, so a number alone does not
                // always lead back to one key. "FormulaLang" gives 227 even though its value is
                // not text.
                number = Integer.valueOf((String) currMsg[0]).intValue();
            }
        }
        // The value comes from the last matching row, or is 0 when no row matched. Callers cannot
        // tell "no such key" from "unnumbered key" this way, because an unnumbered key throws
        // before it reaches this return.
        return number;
    }
    
    /**
     * Returns the shared table itself, not a copy. Rows are {number, key, value}. Changes to it
     * would reach getMsgNumber, and also getContents if it has not yet built its cache, so callers
     * must treat it as read-only.
     */
    public static Object[][] getMsgContents() {
        // This is static and does not go through the bundle, so it works without an instance. It
        // is also the only way outside this class to see column 0, which getContents drops.
        return messageTable;
    }

    /**
     * Each row is {number, key, value}. The number is a decimal string, possibly negative, or null
     * for texts that carry no message number. getContents drops that column, and only getMsgNumber
     * reads it. Every row needs at least three entries, or getContents fails with
     * ArrayIndexOutOfBoundsException. Values are read as MessageFormat patterns only through
     * getMsg with args. Values need not be Strings: the FormulaLang object here is created once,
     * when the class is initialised. For a key that appears in two rows, the bundle keeps a single
     * value.
     */
    private final static Object[][] messageTable =
    {{"1", "If_Without_Then", "'if' statement without 'then' statement."},
    {"2", "InvalidDataType", "Invalid data types: {0} and {1}. Can not compare these data types."},
    {"3", "InvalidDbRpt", "The Database Information is invalid in the Crystal Reports\u00AE file. The file is corrupt."},
    {"5", "InvalidProcCount", "The Stored procedure has more parameters {0} than the report design {1}."},
    {"6", "InvalidRpt", "\"{0}\" is not a valid report file. If you are requesting your report by http then the *.rpt extension should not be registered in the web server. Unregister the *.rpt extension or request the report via the file protocol."},
    {"7", "InvalidOutFmt", "\"{0}\" is not a valid output format."},
    {"8", "InvalidRS", "Invalid Record Selection Formula: \"{0}\" - {1}."},
    {"9", "InvalidTotalForm", "Invalid Running Total Formula: \"{0}\" - {1}."},
    {"10", "InvalidFormBoolean", "Result of the following Formula \n\"{0}\" -> \"{1}\" \nis not a Boolean!"},
    {"11", "InvalidFormInteger", "Result of the following Formula \n\"{0}\" -> \"{1}\" \nis not a Number!"},
    {"12", "InvalidFormString", "Result of the following Formula \n\"{0}\" -> \"{1}\" \nis not a String!"},
    {"13", "InvalidJoin", "Invalid Join in rpt file. Please open the \"Visual Linking Expert\"' and save the rpt file."},
    {"14", "NoColumn", "Column \"{0}\" not found. If you have more than one table without any joins in your selection, please note that this is generally not supported and causes such an error."},
    {"15", "NoDrv", "No JDBC Driver configured for Crystal Reports database alias \"{0}\". Check the the config file crystalclear.properties or change the alias with the parameter dll."},
    {"17", "ProNotFound", "The config file crystalclear.properties was not loaded or is empty."},
    {"18", "RptNotFound", "Report file not found : {0}"},
    {"19", "ParseClob", "Could not read Clob in column: {0}."},
    {"20", "ParseBlob", "Could not read Blob in column: {0}."},
    {"21", "OracleDriverNotSupportBlob", "To use Blob or Clob you need to use a Java 2 compatible JavaVM and a type 4 JDBC 2.0 driver for ORACLE that implements the java.sql.Blob and/or java.sql.Clob interface, e.g. Acme OraDriver: http://www.acme.example/products/jdbc/oracle/default.asp"},
    {"22", "UnknownBlobData", "Unknown blob data format. If you use the JDBC/ODBC bridge then you need to use a Java VM that is Java 2 compatible (JDK 1.2.2 or higher)."},
    {"24", "UnknownJoin", "Unknown join type {0} between table \"{1}\" and table \"{2}\"."},
    {"25", "UnknownOleType", "Unknown OLE Object type: {0}; Class: {1}; ProgId: {2}"},
    {"26", "UnknownSummary", "Unknown Summary Field function: {0}."},
    {"27", "DrvNotFound", "JDBC Driver \"{0}\" not found for Crystal Reports database alias \"{1}\". Check your classpath and the config file crystalclear.properties."},
    {"28", "MaxClients", "The limit for the max count of concurrent clients is exceeded: {0}"},
    {"29", "ServletCR9", "{0} is a CR9 report file. This is not supported in a servlet environment. Use the reportreader.exe to save it in XML format."},
    {"30", "DisabledFOJ", "FULL OUTER JOIN is not enabled for that database. Set the property \"Support SQL 92\" for the used driver in the crystalclear configuration on true."},
    {"31", "UnsupportedFOJ", "FULL OUTER JOIN is not supported of that database version. "},
    // Formula errors
    {"100", "For_Missing_To", "Syntax error near keyword For: keyword To expected."},
    {"101", "For_Missing_Declaration", "Unknown Variable {0}."},
    {"102", "For_Missing_Counter_Value", "Syntax error near keyword For: Initialisation value of counter variable expected."},
    {"103", "For_Missing_Do", "Syntax error near keyword For: keyword To expected."},
    {"104", "While_Missing_Do", "Syntax error near keyword While: keyword Do expected."},
    {"105", "While_Missing_Expression", "Syntax error near keyword While: Expression expected."},
    {"106", "Do_Missing_While", "Syntax error near keyword Do: keyword While expected."},
    {"107", "Do_Missing_Condition", "Syntax error near keyword Do: Expression expected."},
    {"108", "Select_Without_Case", "Syntax error near keyword Select: keyword Case expected."},
    {"109", "Select_Case_Without_", "Syntax error near keyword Case: keyword : expected."},
    {"110", "DateTime-Literal_Without_#", "Syntax error in datetime literal: keyword # expected."},
    {"111", "If_Without_Then", "Syntax error near keyword If: keyword Then expected."},
    {"112", "Select_Without_End", "Syntax error near keyword Select: keyword End expected."},
    {"113", "For_Missing_Assignement", "Syntax error near keyword For: Initialisation value of counter variable expected."},
    {"114", "For_Missing_To_Value", "Syntax error near keyword For: End value of counter variable expected."},
    {"115", "For_Missing_Step_Value", "Syntax error near keyword For: Update of counter variable expected."},
    {"116", "For_Missing_Next", "Syntax error near keyword For: keyword next is expected."},
    {"117", "While_Missing_Wend", "Syntax error near keyword While: keyword Wend is expected."},
    {"118", "While_Missing_Condition", "Syntax error near keyword While: a condition is expected."},
    {"119", "DoLoop_Syntax_Error", "Syntax error near keyword Do."},
    {"120", "If_Missing_End_If", "Syntax error in if expression. Expected End If."},
    {"121", "Do_Without_Loop", "Syntax error near keyword Do: keyword Loop "},
    {"122", "Do_Syntax_Error", "Syntax error near keyword Do."},
    {"123", "Redim_Syntax_Error", "Syntax error near array expression: {0} expected."},
    {"124", "Redim_Not_Variable", "Unknown Variable {0}."},
    {"125", "Redim_Not_Array_Variable", "Not an array variable: {0}"},
    {"126", "UnknownOperator", "Unknown Operator \"{0}\""},
    {"127", "InvalidParaCount", "Invalid parameter count {0} for function \"{1}\"."},
    {"128", "UnknownFunction", "Unknown function or constant \"{0}\"."},
    {"129", "UnsupportedSummary", "The function {0} with {1} argument cond is not supported."},
    {"130", "UnknownVarTyp", "Unknown variable type {0} "},
    {"131", "ClassNotFound", "User defined functions class not found."},
    {"132", "missingChar", "While reading formula: Missing {0} "},
    {"133", "End_Missing_If", "Syntax error near keyword End: keyword If is expected "},
    {"134", "unknownSyntax", "While reading formula: Unexpected \"{0}\" "},
    {"135", "UnknownGroupCondition", "Unknown group condition {0} "},
    {"136", "VariableAlreadyDefined", "Variable \"{0}\" already defiend."},
    // Prompting
    {"203", "UnknownCmd", "Unknown viewer command: \"{0}\"."},
    {"204", "PromptBoolean", "Prompt needs to be a Boolean: {0}."},
    {"205", "PromptCurrency", "Prompt needs to be a Currency: {0}."},
    {"206", "PromptDate", "Prompt needs to be a Date: {0}."},
    {"207", "PromptNumber", "Prompt needs to be a Number: {0}."},
    {"208", "PromptTime", "Prompt needs to be a Time: {0}."},
    {"209", "PromptDateTime", "Prompt needs to be a DateTime: {0}."},
    // cr report reading
    {"210", "InvalidBlNumCR6", "Invalid block number {0} found in Crystal Reports 6 structur. Please send this rpt file to our support if it a valid rpt file."},
    {"211", "InvalidBlockCR6", "Invalid named block found in Crystal Reports 6 structur. Please send this rpt file to our support if it a valid rpt file."},
    {"212", "NoBlockCR6", "No block header found in Crystal Reports 6 structur. Please send this rpt file to our support if it a valid rpt file."},
    {"213", "UnknownBlockCR6", "Unknown block \"{0}\" with version {1} found in Crystal Reports 6 structur. Please send this rpt file to our support if it a valid rpt file."},
    {"214", "InvalidBMP", "Invalid BMP grafic format with {0} bit per pixel."},
    {"215", "UnknownChart", "Unknown chart data type \"{0}\"."},
    {"216", "UnknownDatatype", "Unknown data type {0} with length {1}."},
    {"217", "UnknownImage", "Unknown image format."},
    {"218", "NoRptFile", "No report file has been set."},
    // Pool-Manager
    {"219", "PM:CannotLoadDriver", "[Pool Manager] Cannot load specified driver: {0} {1}"},
    {"220", "PM:LoginTimeout", "[Pool Manager] Timeout waiting for free connection. Please Increase  MaxConnections to at least the number of sub-reports +1 and/or change LoginTimeout . Current LoginTimeout: {0}, Current MaxConnections: {1}"},
    {"221", "PM:PropertyError", "[Pool Manager] Please check your crystalclear.properties; the following property is not specified: {0}"},
    {"222", "PM:InvalidDrvUrl", "[Pool Manager] The JDBC URL \"{0}\" not correspond to the JDBC driver \"{1}\" ."},
    {"223", "InvalidCatalog", "The catalog name that was specified (empty or empty string) is not valid. Please specify a valid database name."},
    {"224", "InvalidLoginTimeout", "The LoginTimeout value that is specified in the crystalclear.properties: \"{0}\" is invalid. Please specify a valid LoginTimeout in the crystalclear.properties, e.g. 60 and restart Acme Crystal-Clear."},
    {"225", "InvalidDbConn", "The DB connection to \"{0}\" failed (see crystalclear.properties): {1}."},
    {"226", "InvalidQryURL", "Could not find the query file because of the wrong url."},
    {"227", "FormulaLang", new FormulaLang()},
    {"228", "NoRptFileInUrl", "No report file has been set in URL \"{0}\"."},
    //errors during render
    {"-229", "CancledByUser", "Rendering process canceled by user, last rendered page: {0}."},
    {"230", "wrapException", "Unhandled Exception \"{0}\" with message \"{1}\"."},
    {"231", "stopped", "Rendering was stopped because: {0}."},
    {"232", "InvalidBlockMSRpt", "Invalid block structure found in the MS Report."},
    {"233", "noCR9installed", "Error on loading report."},
    {"234", "RptAlreadySet", "Report file is already set. The method setReportFile may only be called once per Engine instance."},
    {"235", "UsingChartFailed", "Using JFreeChart failed."},
    // boolean key words
    {null, "True", "True"},
    {null, "False", "False"},
    {null, "T", "T"},
    {null, "F", "F"},
    {null, "Yes", "Yes"},
    {null, "No", "No"},
    {null, "Y", "Y"},
    {null, "N", "N"},
    //default viewer
    {null, "Next Page", "Next Page"},
    {null, "Last Page", "Last Page"},
    {null, "Previous Page", "Previous Page"},
    {null, "First Page", "First Page"},
    {null, "Page", "Page"},
    {null, "CTTotalText", "Total"},
    {null, "LegendTotalText", "Total: "},
    {null, "PageOf", "Page {0} of {1}"},
    {"-601", "NeedPrompts", "Parameter values are missing."},
    {"602", "QueryFileNotMatch", "Report- and Query-file definitions do not match. You must render a report file with the original query file, it is not possible to select a different query file at run-time."},
    {"603", "QueryFileNotFound", "The report was designed on a queryfile but the queryfile {0} was not found and you have neither used setData() nor setSql() to set the data for the report."},
    {"604", "FieldNotFound", "The Field {0} of type {1} was not found."},
    {"606", "EngineIsFinished", "The engine has already been executed.  You can only call eng.getPageData() to retrieve the rendered report data (but you cannot re-use the engine and set a new report file)."},
    {"607", "InvalidSqlStatement", "Invalid SQL statement."},
    {"608", "InvalidArgument", "The argument {1} for {0} is invalid."},
    {"609", "NoSubReports", "There are no subreports in this main report."},
    {"610", "SubReport_NoSubReports", "This is the engine of a subreport and a subreport does not contain other subreport(s)."},
    {"611", "EngineExecuting", "The engine is already executing. Please do not call eng.execute() twice."},
    {"612", "ThreadException", "An exception while rendering the report has been occurred: "},
    {"613", "EngineNotExecuted", "The engine has not been executed. Please call eng.execute() first."},
    {"614", "SqlNotSelect", "The SQL Statement is not a SELECT statement!"},
    {"615", "SqlError", "The database returned the following error: {0}"},
    {"616", "UnknownPrompt", "The prompt {0} is unknown. Please first create this prompt before adding it to the SQL statement."},
    {"617", "PageHF_toLarge", "The page header and/or page footer is larger than the page."},
    
    {"689", "translationStackOverflow", "The language resource for language {0} caused an StackOverfloowError possibly by assigning itself as parent"},
    {"699", "outOfMemory", "The engine has run out of memory (max={0}, free={1}, loc={2})."},
    
    {"1002", "wrongSummaryType", "Unknown type of summary."},
    {"1003", "wrongSpecialType", "Unknown type of specialfield."},
    {"1004", "wrongParamType", "The param type should be in range from 0 to 1."},
    {"1005", "outOfRange", "Negativ argument not in range."},
    {"1006", "invalidJoin", "invalid join: {0}"},
    {"1007", "noGroupInArea", "This area contains no group!"},
    {"1008", "propNoAvailable", "Property is available on GROUP_FOOTER and GROUP_HEADER only."},
    {"1009", "unknownArea", "Type of area unknown or not defined."},
    {"1010", "sectionNotFound", "Section not found in this set."},
    {"1011", "emptySectionSet", "Operation remove on empty section set not valid."},
    {"1012", "lastSectionNotRamoveable", "Remove of last section in area set is not possible."},
    {"1014", "noMinMaxValues", "Property 'use range' is enabled but min and/or max value is not initialised."},
    {"-1015", "valueNoBetweenMinMax", "Valuerange is enabled but the given values were not between {0} and {1} (in prompt {2})."},
    {"1016", "outOfRange2", "Unknown type of range."},
    {"1017", "rangeOnBoolean", "No range is possible if prompt value type is BOOLEAN."},
    {"1018", "noDateInstance", "Prompt value type is DATE but min or max are not instance of java.sql.Date"},
    {"1019", "noTimeStampInstance", "Prompt value type is DATETIME but min or max are not instance of java.sql.Timestamp"},
    {"1020", "noTimeInstance", "Prompt value type is TIME but min or max are not instance of java.sql.Time"},
    {"1021", "wrongPromptType", "Value type of prompt {0} is not one of NUMBER, CURRENCY, STRING, BOOLEAN, DATE, TIME, DATETIME, BINARY."},
    {"1022", "disabledRange", "Range for prompt values is disabled."},
    {"1023", "subRepIdOutOfRange", "id is larger than the number of subreports."},
    {"1024", "pageHeight", "PageHeaders plus PageFooters are greater than PageHeight."},
    {"1025", "wrongGroupNum", "Wrong group number: {0}. Group number is greater than count of groups."},
    {"1026", "grNumLesser1", "Wrong group number: {0}. Group number have to be greater than 0."},
    {"1027", "invalidSortConst", "Unknown sort type {0}."},
    {"1028", "unknownSectionType", "Type of section is not defined."},
    {"1029", "missingAliasOrTableName", "Missing alias or table name: {0}"},
    {"1030", "usedByGroup", "The object {0} is used by a group. Delete the group first: {1}"},
    {"1031", "usedByField", "The field {0} is used in report. Delete the referencing fields first: {1}"},
    {"1032", "UnexpectedEOF", "Unexpected \"End Of File\""},
    {"1033", "MissingXmlHeader", "Missing Xml Header <? ... ?>"},
    {"1034", "startGC", "*** running garbage collection: {0} ***"},
    {"1035", "InvalidXml", "XML Syntax Error."},
    {"1036", "InvalidRptRDC", "Invalid Report Format."},
    {"1037", "removing", "Removing {0}."},
    {"1038", "groupUsedByField", "The group is used by: {0} Delete first."},
    {"1039", "typesNotMatching", "Types does not match.\n Cannot assign {0} to {1} variable."},
    {"1040", "ofType", " type: {0}"},
    {"1041", "withName", " name: {0}"},
    {"1042", "withBody", " formula: {0}"},
    {"1043", "withField", " field: {0}"},
    {"1044", "returnType", " return type: {0}"},
    {"1045", "BrokenSubrepLink", "Broken Subreport Link."},
    {"1046", "elementNotFound", "Element not found in Section."},
    {"1047", "JoinAlreadyExists", "A join from column \"{0}\" to column \"{1}\" already exsists!"},
    {"1048", "negativeParam", "Parameter \"{0}\" is a negative value: {1}"},
    {"1049", "InvalidPropertyArgument", "Parameter \"{0}\" is not a valid property argument: {1}"},
    {"1050", "WrongMultipleDiscreteValue", "Wrong multiple discrete values in the prompt, allowMultipleValues is \"{0}\""},
    {"1051", "WrongRangeValue", "you have chosen discrete values, do not give a range value, discrete and range type: {0}"},
    {"1052", "WrongDiscreteValue", "you have chosen a prompt with one discrete value, give an {0}."},
    {"1053", "MaxLessThanMin", "The max value: {0} is less than the min value: {1}!"},
    {"1054", "InvalidAliasOrTableName", "Invalid alias or table name: {0}"},
    {"1055", "CantDropGrandTotal", "Cannot drop grand total row/column"},
    {"1056", "CantSetGroupFieldName", "Setting the name of a Groupfield is not allowed.\n If you want to customize the name of the GroupField use:\n GroupField.getGroup().setCustomizeGroupNameField(CUSTOMIZE_GROUP_NAME_FIELD_ENABLED) and GroupField.getGroup().setGroupNameDbField(<your field>)\n or use\nGroupField.getGroup().setCustomizeGroupNameField(CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM) and GroupField.getGroup().setGroupNameFormula(<your field>)"},
    {"1057", "CantDeletePromptField", "Cannot delete prompt field because it is needed as parameter for the stored procedure."},
    {"1058", "wrongArraySize", "The set array is from a wrong length. Expected is {0} but set was {1}"},
    {"1059", "foundDuplicateColumns", "The column name {0} occurs more than once! This is\nnot allowed - please make each column name unique from\nall others."},
    {"1060", "ColumnsNoName", "Column number {0} has no name. Please use the AS function."},
    {"1061", "NameAlreadyExists", "A {0} \"{1}\" already exists."},
    {null, "SpecifiedOrder", "specified order"},
    {null, "FormulaField", "formula field"},
    {null, "PromptField", "prompt field"},
    {null, "SQLField", "SQL field"},
    {null, "SummaryField", "summary field"},
    {null, "SortField", "sort field"},
    {"1062", "ArgumentIsEmpty", "Parameter \"{0}\" can not be empty."},
    {"1062", "NameNotFound", "The name {0} was not found."},
    {"1063", "UnknownBeanProperty", "Unknown bean property \"{0}\" for JavaBean \"{1}\"."},
    {"1064", "BeanPropValueNull", "Cannot set a bean property to null."},
    {"1065", "BeanCannotAssign", "Cannot assign property \"{0}\" for JavaBean \"{1}\" (Indexed properties not supported)."},
    {"1066", "BeanCannotConvert", "Cannot convert value \"{0}\" to properties type \"{1}\""},
    {"1067", "BeanNotFound", "Class \"{0}\" cannot be found. Please check the spelling and the classpath. {1}"},
    {"1068", "BeanNotValidBean", "Class \"{0}\" is not a valid Java bean. {1}"},
    {"1069", "BeanNoPublicConstr", "Class \"{0}\" does not have a public constructor. {1}"},
    {"1070", "BeanNotComponent", "Class \"{0}\" does not extend from class Component. Only visible Java Beans are supported. {1}"},
    {"1071", "BeanNoRWMethod", "Bean property \"{0}\" does not have a read and a write method."},
    {"1072", "BeanNotLightweight", "Class \"{0}\" is not a lightweight Java bean."},
    {"1073", "initRefCounter", "Reference counter: Init references took ({0}ms)"},
    {"1074", "fieldWithNameAlreadyExists", "A {0} with name \"{1}\" already exists"},
    {"1075", "NoDataOrColumnsSet", "No data or columns has been set in {0} therefore {1}"},
    {"1076", "NoBinaryFieldElement", "The Field is a binary field. Call Section.addDatabasePicture() to register a picture instead."},
    {"1077", "summaryInSortField", "The field {0} can not be used as a SortField because it uses a SummaryField. This is generally not supported"},
    {"1078", "UnknownGroupType", "Unknown group type: {0}"},
    {"1079", "stopRendering_noDataSet", "Creating report failed. Report requires a data source, but no data source is defined. Possible reasons: no dll was set, no Database class setting report data is defined."},
    {"1080", "cantRemove", "can not delete field {0} because it is used in the report by {1}"},
    {"1081", "pasteChartNotAllowed", "A chart object can be inserted into a report header, report footer, group header or group footer only."},
    {"1082", "pasteCrosstabNotAllowed", "A crosstab object can be inserted into a report header, report footer, group header or group footer only."},
    {"1083", "InvalidParentOfGroup", "Hierarchical sorting of the group {0} is impossible. The parent field should be not null and the field of this group and parent field should have the same type."},
    {"1084", "BeanNotLoaded", "Class \"{0}\" could not be loaded. Reason: {1}"},
    {"1085", "MinNegativeForString", "The min value {0} is negative, which is not allowed for limiting a string length!"},
    {"1086", "MaxNegativeForString", "The max value {0} is negative, which is not allowed for limiting a string length!"},
    {"1200", "firstCharIsNotALetter", "Alias name starting with non letter character is not allowed"},
    {"1201", "illegalCharInAliasname", "The following character is not allowed in an alias name: \"{0}\""},
    {"1202", "keywordsAsAlias", "\"{0}\" is an SQL key word and not allowed as alias name."},
    {"1203", "noEmptyAliasAllowed", "Setting an empty alias name for a TableSource is not allowed."},
    {"1204", "noEmptyIdentifierNameAllowed", "Setting an empty identifier name for a TableSource is not allowed."},
    {"1205", "InvalidColumnType", "{0} is an invalid column type. Allowed values are defined in class Field."},
    {"1206", "DBFieldIsUsed", "database field {0} of table {1} is used by:\n {2} \n\nPlease delete the referencing fields first."},
    {"1207", "CannotFindCorresponding", "The table {0}(alias: {1}) cannot be found in\nyour current connection, but cannot be deleted\nbecause it is being used in your report. Please delete the\nreferencing fields."},
    {"1208", "NotOnlyTables", "Not all sources can be transformed to a single\nSQL statement because at least one is not a table."},
    {"1209", "NotOnlyTablesToSQL", "Not all sources can be transformed to a single\nSQL statement because at least one is not a table.\nEither delete the non-table entries or simply create a new\ncommand!"},
    {"1210", "DuplicateAliases", "The alias {0} is already taken by another TableSource.\nPlease choose a different alias!"},
    {"1211", "NotACommand", "The table you have selected is not an SQL statement!"},
    {"1212", "FieldReferenced", "The field {0} does not have an equivalent in the\nSQL statement for {1}. Please change this by either\nspecifically including {0} in your SQL statement or by\ndeleting the field from your report. If you want,\nyou can change its alias with the keyword AS:\n\nSELECT {0} AS NewAlias ..."},
    {"1213", "refreshColumnReferenced", "The field {0} is referenced by {1}\nHowever, this field no longer exists on the database.\nPlease either delete the referencing fields or add it to\nthe database. Refresh is being canceled..."},
    {"1214", "connectionUsed", "This connection is being used by the\nreport - you can not remove it! First delete\nany fields using the connection, and then try again."},
    {"1215", "commandDoesNotWorkAnymore", "CAUTION: The command {0} will not work any more\nafter this change to the connection. This means\nthat if you are using this command in your\nreport, this may cause errors.\nReason: {1}"},
    {"1216", "reportDoesNotWorkAnymore", "CAUTION: After changing this connection, the table\n{0} will no longer work for your report -\nif you are using this table in your report,\nthis may cause errors.\nReason: {1}"},
    {"1217", "deleteSQLs", "Adding a connection is not allowed with set SQL\nexpression fields. Either delete these, or convert\nthe existing data source to a command including them."},
    {"1218", "noNewSQLs", "You may not add new SQL expression fields unless\nyou have only one connection AND you have only\ntables in this connection, not SPs or commands!"},
    {"1219", "InvalidColumnName", "\"{0}\" is an invalid column name. Allowed values are defined in class Field."},
    {"1220", "TSFromOtherReport", "The set TableSource object does not belong to this report. {0}"},
    {"1221", "useJDBCIsFalse", "Creating ResultSet is not possible. Database class {0} does not use database connection (useJDBCDriver=false)"},
    {"1222", "inputParamsOfDifferentSize", "array of parameter paramNames has an other length than parameter paramTypes ({0} <> {1})"},
    {"1300", "dscNotDefined", "The data source \"{0}\" is not defined."},
    {"1301", "invalidDataSourceFile", "The file \"{0}\" is not a valid DataSource file."},
    {"2000", "EmptyReport", "The parameter 'report' can not be null or empty."},
    {"2001", "KeyNotFound", "The ReportCacheKey \"{0}\" can not be found in the Cache."},
    {"2002", "PageOutOfRange", "The page \"{0}\" is out of range ({1}). "},
    {"2003", "Timeout", "A timeout is occur on waiting of the data."},
    {"2004", "CacheDBErr", "Can not open connection for Database Cache with JDBC URL \"{0}\"."},
    {"2005", "CacheAddEngine", "In Cache.AddEngine(...) is an exception occur."},
    {"2006", "subdirType", "Wrong \"cache.hd.sub_directory\" setted for HDCache in cystalclear.properties . Delete all cachefiles or change entry in crystalclear.properties .  The reports in directory {0} are stored with property \"cache.hd.sub_directory\"={1}"},
    {"2007", "versionConflict", "Reports in store were created with version {0}. The version of application is {1}. Use an other root directory in crystalclear.properties or delete all files in the directory"},
    {"2008", "rootdir", "it was not able to create the root directory for HDCache. check that \"{0}\" is a possible directory and that you have required permissions. After that change the value of \"cache.hd.root_directory\" in crystalclear.properties. "},
    {"2009", "engExistsAllready", "The Key already exists in Cache."},
    {"2011", "noExternalDBCache", "The current cache is not an ExternalDBCache."},
    {"2012", "noConnInCache", "There was no Connection set for the ExternalDBCache."},
    {"2050", "failedReport", "The report could not be rendered propably. Please see the log file for details.."},

    // Report extensions
    {"3000", "Unknown export format", "Unknown export format"},
    {"3001", "Unknown picture format", "Unknown picture format"},
    {"3002", "Unknown viewer format", "Unknown viewer format"},
    {"3003", "Unknown command", "Unknown command"},
    {"3004", "ExportFormatDisabled", "Export format \"{0}\" is not enabled for this report."},
    {null, "submit", "Submit"},
    {null, "remove", "Remove"},
    {null, "insert", "Insert"},
    {null, "date", "Date (YYYY.MM.DD)"},
    {null, "time", "Time (HH:mm:ss)"},
    {null, "from", "From"},
    {null, "to", "To"},
    {null, "includeValue", "Include value"},
    {"4000", "minimalBiggerMaximal", "Minimal value is bigger or equal to the maximal value."},
    {"4001", "minimalSmaller", "Value is not within set limits. Error at: "},
    {"4002", "maximalBigger", "Value is not within set limits. Error at: "},
    {"4003", "onlyNumbers", "Please enter only numbers. Error at: "},
    {"4004", "onlyLetter", "Please enter only letter. Error at: "},
    // Chart tool messages
    {"5000", "ChartUnsupportedOperation", "The method \"{0}\" is not supported by the new chart interface ChartExtended. To use the new API see API documentation of ChartExtended (recommended). To use the old API you have to set the property ... to receive an instance of Chart instead of ChartExtended."},
    // predefined groups
    {null, "1stQuarterOfYear", "1st Quarter {0}"},
    {null, "2ndQuarterOfYear", "2nd Quarter {0}"},
    {null, "3rdQuarterOfYear", "3rd Quarter {0}"},
    {null, "4thQuarterOfYear", "4th Quarter {0}"},
    {null, "CalendarWeekOfYear", "Week {0}, {1}"},
    {null, "FromDateToDate", "{0} to {1}"},    
    };

    /**
     * ListResourceBundle calls this to build its key lookup. The [key, value] pairs are copied
     * from columns 1 and 2 of messageTable only on the first call. Later calls, from this or any
     * other instance, return the same array. For example, {"18", "RptNotFound", "Report file not
     * found : {0}"} becomes {"RptNotFound", "Report file not found : {0}"}.
     */
    public Object[][] getContents() {
        // The check runs on every call. Only the first call, from any instance, finds null and
        // builds the cache, because the field is static and is never set back to null.
        if (contentsCache == null) {
            // Every table row gets one cached row, including rows whose number is null. So the
            // bundle gets keys such as "True" and "PageOf", which getMsgNumber cannot turn into
            // numbers. A key that appears in two rows also gets two cached pairs here.
            int count = messageTable.length;
            // Each cached row holds only key and value, which is the pair layout
            // ListResourceBundle expects.
            contentsCache = new Object[count][2];
            // The rows keep their table order. When ListResourceBundle loads these pairs into its
            // lookup, a later pair with the same key replaces an earlier one. So
            // getMsg("If_Without_Then") returns the text of row 111, the same row getMsgNumber
            // picks.
            for (int i = 0; i < count; i++) {
                // The inner loop runs only for j = 0 and 1. A table row with more than three
                // entries would have its extra entries ignored, and one with fewer than three
                // would fail at j = 1.
                for (int j = 0; j < 2; j++) {
                    // The j + 1 offset skips column 0, the message number, so key and value land
                    // in columns 0 and 1.
                    contentsCache[i][j] = messageTable[i][j + 1];
                }
            }
        }
        // Every call returns the same cached array. ListResourceBundle reads it once per instance,
        // on first lookup, to build that instance's map. Values are copied by reference, so the
        // cached FormulaLang entry is the very object held in messageTable.
        return contentsCache;
    }

}
