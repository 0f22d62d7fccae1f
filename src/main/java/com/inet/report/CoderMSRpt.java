/*
 * Turns report-definition element names and property strings into integer codes through two static
 * StringIntMap tables, SYMBOLS and PROPERTIES, which the static initializer fills when the class
 * loads. getValue looks only in SYMBOLS and getPropValue looks only in PROPERTIES, so a caller
 * must know which kind of name it holds before it asks. Element codes run without gaps from 0 to
 * 281. PROPERTIES returns several kinds of value: expression, prefix, provider and enumeration
 * codes from 300 upward; small type codes that reuse element numbers such as 6, 8, 11, 14 and 15;
 * and packed color values. No method here writes to either map after initialization.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;

/**
 * This class holds the integer codes for report-definition element names and for property values,
 * and the two lookup tables that map names to those codes.
 */
public class CoderMSRpt
{
    /**
     * This maps element names to codes. It is filled once in the static initializer.
     */
    public static final StringIntMap SYMBOLS = new StringIntMap();

    /**
     * This maps property values, type names, data providers, enumerations and color names to
     * codes. It is filled once in the static initializer.
     */
    public static final StringIntMap PROPERTIES = new StringIntMap();

    /**
     * Invalid value.
     */
    public static final int INVALID = -1;

    /**
     * Element codes from REPORT through USEGENERICDESIGNER are dense and unique from 0 to 281.
     * Each one must stay distinct, because SYMBOLS maps element names onto them and callers switch
     * on the result.
     */
    public static final int REPORT = 0;

    /**
     * Reached through the key "Description", so getValue("Description") gives 1. The codes go up
     * by one from REPORT, and each constant down to USEGENERICDESIGNER has exactly one SYMBOLS.put
     * in the static block.
     */
    public static final int DESCRIPTION = 1;

    public static final int AUTHOR = 2;

    /**
     * The SYMBOLS key is spelled "AutoRefresh" with an inner capital. A lookup only succeeds with
     * the exact key text that was put.
     */
    public static final int AUTOREFRESH = 3;

    public static final int DATASOURCES = 4;

    /**
     * "DataSets" maps here to 5, while the singular "DataSet" maps to DATASET at 46. The two keys
     * differ by one trailing letter but their codes are far apart.
     */
    public static final int DATASETS = 5;

    /**
     * The value 6 is also what PROPERTIES returns for every numeric type name, such as "Integer",
     * "Float", "Int32" and "System.Decimal". Those entries are written as the literal 6 and not as
     * BODY, so getPropValue("Double") gives 6 whether or not BODY changes.
     */
    public static final int BODY = 6;

    public static final int REPORTPARAMETERS = 7;

    /**
     * PROPERTIES reuses this constant for "Boolean" and "System.Boolean", so
     * getPropValue("System.Boolean") returns 8. Renumbering CUSTOM moves that type code along with
     * it.
     */
    public static final int CUSTOM = 8;

    public static final int CODE = 9;

    /**
     * "Width" is the plain element and maps to 10. The page-level key "PageWidth" has its own
     * code, 14.
     */
    public static final int WIDTH = 10;

    /**
     * PROPERTIES uses PAGEHEADER as the code for "String", "System.String", "Guid" and
     * "System.Guid". A Guid column therefore resolves to the same type code as a string, 11.
     */
    public static final int PAGEHEADER = 11;

    public static final int PAGEFOOTER = 12;

    public static final int PAGEHEIGHT = 13;

    /**
     * The value 14 is also the type code for "Byte[]", "System.Byte[]", "Object" and
     * "System.Object". Those puts use the literal 14 and not this constant.
     */
    public static final int PAGEWIDTH = 14;

    /**
     * PROPERTIES takes LEFTMARGIN as the code for "DateTime" and "System.DateTime", so a date type
     * name resolves to 15.
     */
    public static final int LEFTMARGIN = 15;

    public static final int RIGHTMARGIN = 16;

    public static final int TOPMARGIN = 17;

    public static final int BOTTOMMARGIN = 18;

    public static final int EMBEDDEDIMAGES = 19;

    /**
     * Language code for programing language in code area.
     */
    public static final int LANGUAGE = 20;

    /**
     * "CodeModules" is the container and maps to 21. Each "CodeModule" inside it maps to
     * CODEMODULE, 70.
     */
    public static final int CODEMODULES = 21;

    public static final int CLASSES = 22;

    public static final int DATATRANSFORM = 23;

    public static final int DATASCHEMA = 24;

    public static final int DATAELEMENTNAME = 25;

    public static final int DATAELEMENTSTYLE = 26;

    public static final int REPORTPARAMETER = 27;

    /**
     * Only the element name "DataType" is in SYMBOLS. The type names that can follow it, such as
     * "Int32" or "System.String", are found through getPropValue.
     */
    public static final int DATATYPE = 28;

    public static final int NULLABLE = 29;

    public static final int DEFAULTVALUE = 30;

    public static final int ALLOWBLANK = 31;

    public static final int PROMPT = 32;

    public static final int VALIDVALUES = 33;

    public static final int MULTIVALUE = 34;

    public static final int USEDINQUERY = 35;

    /**
     * "Name" maps to 36 in SYMBOLS. Names that begin with another word, such as "DataSetName" or
     * "ClassName", have separate codes.
     */
    public static final int NAME = 36;

    public static final int DATASETREFERENCE = 37;

    public static final int PARAMETERVALUES = 38;

    public static final int DATASETNAME = 39;

    public static final int VALUEFIELD = 40;

    public static final int LABELFIELD = 41;

    public static final int PARAMETERVALUE = 42;

    /**
     * The SYMBOLS key "Value" is the same text as KEYWORD_VALUE, so getValue(KEYWORD_VALUE)
     * resolves to 43.
     */
    public static final int VALUE = 43;

    public static final int LABEL = 44;

    public static final int VALUES = 45;

    public static final int DATASET = 46;

    /**
     * "Fields" maps here to 47 and is the same text as KEYWORD_FIELDS. The prefix "Fields!" with
     * the exclamation mark is a different key, in PROPERTIES, and gives DBFIELD, 315.
     */
    public static final int FIELDS = 47;

    public static final int QUERY = 48;

    public static final int CASESENSITIVITY = 49;

    public static final int COLLATION = 50;

    public static final int ACCENTSENSITIVITY = 51;

    public static final int KANATYPESENSITIVITY = 52;

    public static final int WIDTHSENSITIVITY = 53;

    public static final int FILTERS = 54;

    public static final int FIELD = 55;

    public static final int DATAFIELD = 56;

    public static final int DATASOURCENAME = 57;

    /**
     * The command-type names registered in PROPERTIES are "StoredProcedure" and "TableDirect",
     * which give 326 and 327. COMMAND, 325, has no key in either map.
     */
    public static final int COMMANDTYPE = 58;

    public static final int COMMANDTEXT = 59;

    public static final int QUERYPARAMETERS = 60;

    public static final int TIMEOUT = 61;

    public static final int DATASOURCE = 62;

    public static final int TRANSACTION = 63;

    public static final int CONNECTIONPROPERTIES = 64;

    public static final int DATASOURCEREFERENCE = 65;

    /**
     * Provider names that follow this element, such as "SQL" or "pdsora7.dll", are PROPERTIES
     * keys. They resolve to SQL, OLEDB, ORACLE or ODBC, 321 to 324.
     */
    public static final int DATAPROVIDER = 66;

    public static final int CONNECTSTRING = 67;

    public static final int INTEGRATEDSECURITY = 68;

    public static final int QUERYPARAMETER = 69;

    public static final int CODEMODULE = 70;

    /**
     * Its SYMBOLS key is "Class", not the constant's own name, so getValue("Class") returns 71.
     */
    public static final int CLASSPROP = 71;

    public static final int CLASSNAME = 72;

    public static final int INSTANCENAME = 73;

    public static final int REPORTITEMS = 74;

    public static final int HEIGHT = 75;

    public static final int COLUMNS = 76;

    public static final int COLUMNSPACING = 77;

    public static final int STYLE = 78;

    public static final int PRINTONFIRSTPAGE = 79;

    public static final int PRINTONLASTPAGE = 80;

    public static final int EMBEDDEDIMAGE = 81;

    /**
     * The key is written "MIMEType" with three leading capitals, and getValue needs that exact
     * spelling.
     */
    public static final int MIMETYPE = 82;

    public static final int IMAGEDATA = 83;

    /**
     * LINE through CUSTOMREPORTITEM take the consecutive codes 84 to 93, the keys "Line" through
     * "CustomReportItem".
     */
    public static final int LINE = 84;

    public static final int RECTANGLE = 85;

    public static final int TEXTBOX = 86;

    public static final int IMAGE = 87;

    public static final int SUBREPORT = 88;

    public static final int LIST = 89;

    public static final int MATRIX = 90;

    public static final int TABLE = 91;

    public static final int CHART = 92;

    public static final int CUSTOMREPORTITEM = 93;

    public static final int HYPERLINK = 94;

    public static final int DRILLTHROUGH = 95;

    public static final int BOOKMARKLINK = 96;

    public static final int REPORTNAME = 97;

    /**
     * "Parameters" is the same text as KEYWORD_PARAMETERS and maps to 98. The singular "Parameter"
     * maps to PARAMETER, 123.
     */
    public static final int PARAMETERS = 98;

    public static final int HIDDEN = 99;

    public static final int TOGGLEITEM = 100;

    public static final int ACTION = 101;

    public static final int TOP = 102;

    public static final int LEFT = 103;

    /**
     * Registered as "ZIndex" with a capital I.
     */
    public static final int ZINDEX = 104;

    public static final int VISIBILITY = 105;

    /**
     * Registered as "ToolTip" with a capital T in the middle.
     */
    public static final int TOOLTIP = 106;

    public static final int LINKTOCHILD = 107;

    public static final int BOOKMARK = 108;

    public static final int REPEATWITH = 109;

    public static final int DATAELEMENTOUTPUT = 110;

    public static final int PAGEBREAKATSTART = 111;

    public static final int PAGEBREAKATEND = 112;

    public static final int CANGROW = 113;

    public static final int CANSHRINK = 114;

    public static final int HIDEDUPLICATES = 115;

    public static final int TOGGLEIMAGE = 116;

    public static final int INITIALSTATE = 117;

    public static final int SOURCE = 118;

    public static final int SIZING = 119;

    public static final int NOROWS = 120;

    public static final int MERGETRANSACTIONS = 121;

    /**
     * "Type" maps to 122, separate from "TypeName" at 278 and "SizeType" at 273.
     */
    public static final int TYPE = 122;

    public static final int PARAMETER = 123;

    public static final int OMIT = 124;

    public static final int KEEPTOGETHER = 125;

    public static final int GROUPING = 126;

    public static final int SORTING = 127;

    public static final int FILLPAGE = 128;

    public static final int DATAINSTANCENAME = 129;

    public static final int DATAINSTANCEELEMENTOUTPUT = 130;

    public static final int GROUPEXPRESSIONS = 131;

    public static final int PARENT = 132;

    public static final int DATACOLLECTIONNAME = 133;

    public static final int GROUPEXPRESSION = 134;

    public static final int SORTBY = 135;

    public static final int SORTEXPRESSION = 136;

    public static final int DIRECTION = 137;

    public static final int CORNER = 138;

    public static final int COLUMNGROUPINGS = 139;

    public static final int ROWGROUPINGS = 140;

    public static final int MATRIXROWS = 141;

    public static final int MATRIXCOLUMNS = 142;

    public static final int LAYOUTDIRECTION = 143;

    public static final int GROUPSBEFOREROWHEADERS = 144;

    public static final int CELLDATAELEMENTNAME = 145;

    public static final int CELLDATAELEMENTOUTPUT = 146;

    public static final int COLUMNGROUPING = 147;

    public static final int DYNAMICCOLUMNS = 148;

    public static final int STATICCOLUMNS = 149;

    public static final int SUBTOTAL = 150;

    public static final int STATICCOLUMN = 151;

    public static final int ROWGROUPING = 152;

    public static final int DYNAMICROWS = 153;

    public static final int STATICROWS = 154;

    public static final int STATICROW = 155;

    public static final int POSITION = 156;

    public static final int MATRIXCOLUMN = 157;

    public static final int MATRIXROW = 158;

    public static final int MATRIXCELLS = 159;

    public static final int MATRIXCELL = 160;

    public static final int TABLECOLUMNS = 161;

    /**
     * "Header" is a generic key shared by any element that uses that name. The code alone does not
     * show which parent it sits under.
     */
    public static final int HEADER = 162;

    public static final int TABLEGROUPS = 163;

    public static final int DETAILS = 164;

    public static final int FOOTER = 165;

    public static final int DETAILDATAELEMENTNAME = 166;

    public static final int DETAILDATACOLLECTIONNAME = 167;

    public static final int DETAILDATAELEMENTOUTPUT = 168;

    public static final int TABLECOLUMN = 169;

    public static final int TABLEROWS = 170;

    public static final int REPEATONNEWPAGE = 171;

    public static final int TABLEROW = 172;

    public static final int TABLECELLS = 173;

    public static final int TABLEGROUP = 174;

    public static final int TABLECELL = 175;

    /**
     * The key is "ColSpan", not "Colspan".
     */
    public static final int COLSPAN = 176;

    public static final int SUBTYPE = 177;

    public static final int SERIESGROUPINGS = 178;

    public static final int CATEGORYGROUPINGS = 179;

    public static final int CHARTDATA = 180;

    public static final int LEGEND = 181;

    public static final int CATEGORYAXIS = 182;

    public static final int VALUEAXIS = 183;

    public static final int TITLE = 184;

    public static final int POINTWIDTH = 185;

    public static final int PALETTE = 186;

    /**
     * Registered as "ThreeDProperties", with the digit spelled out in words.
     */
    public static final int THREEDPROPERTIES = 187;

    public static final int PLOTAREA = 188;

    public static final int CHARTELEMENTOUTPUT = 189;

    public static final int SERIESGROUPING = 190;

    public static final int DYNAMICSERIES = 191;

    public static final int STATICSERIES = 192;

    public static final int STATICMEMBER = 193;

    public static final int CATEGORYGROUPING = 194;

    public static final int DYNAMICCATEGORIES = 195;

    public static final int STATICCATEGORIES = 196;

    public static final int CAPTION = 197;

    public static final int VISIBLE = 198;

    public static final int LAYOUT = 199;

    public static final int INSIDEPLOTAREA = 200;

    public static final int AXIS = 201;

    public static final int MARGIN = 202;

    public static final int MAJORTICKMARKS = 203;

    public static final int MINORTICKMARKS = 204;

    public static final int MAJORGRIDLINES = 205;

    public static final int MINORGRIDLINES = 206;

    public static final int MAJORINTERVAL = 207;

    public static final int MINORINTERVAL = 208;

    public static final int REVERSE = 209;

    public static final int CROSSAT = 210;

    public static final int INTERLACED = 211;

    public static final int SCALAR = 212;

    /**
     * MIN and MAX come from the element keys "Min" and "Max", 213 and 214.
     */
    public static final int MIN = 213;

    public static final int MAX = 214;

    public static final int LOGSCALE = 215;

    public static final int CHARTSERIES = 216;

    public static final int DATAPOINTS = 217;

    public static final int PLOTTYPE = 218;

    public static final int DATAPOINT = 219;

    public static final int DATAVALUES = 220;

    public static final int DATALABEL = 221;

    public static final int MARKER = 222;

    public static final int DATAVALUE = 223;

    public static final int ROTATION = 224;

    public static final int SIZE = 225;

    public static final int ENABLED = 226;

    public static final int PROJECTIONMODE = 227;

    public static final int INCLINATION = 228;

    public static final int PERSPECTIVE = 229;

    public static final int HEIGHTRATIO = 230;

    public static final int DEPTHRATIO = 231;

    public static final int SHADING = 232;

    public static final int GAPDEPTH = 233;

    public static final int WALLTHICKNESS = 234;

    public static final int DRAWINGSTYLE = 235;

    public static final int CLUSTERED = 236;

    public static final int SHOWGRIDLINES = 237;

    /**
     * Color names given as values for this and the other color elements are looked up in
     * PROPERTIES, in lowercase, and give packed color values, not codes.
     */
    public static final int BORDERCOLOR = 238;

    public static final int BORDERSTYLE = 239;

    public static final int BORDERWIDTH = 240;

    public static final int BACKGROUNDCOLOR = 241;

    public static final int BACKGROUNDGRADIENTTYPE = 242;

    public static final int BACKGROUNDGRADIENTENDCOLOR = 243;

    public static final int BACKGROUNDIMAGE = 244;

    /**
     * The string constant ITALIC, "Italic", is not a key in either map. A style value is compared
     * as text and not through PROPERTIES.
     */
    public static final int FONTSTYLE = 245;

    public static final int FONTFAMILY = 246;

    public static final int FONTSIZE = 247;

    public static final int FONTWEIGHT = 248;

    public static final int FORMAT = 249;

    /**
     * Of the decoration values, only "LineThrough" is in PROPERTIES, giving 311. UNDERLINE, 310,
     * has no key.
     */
    public static final int TEXTDECORATION = 250;

    public static final int TEXTALIGN = 251;

    public static final int VERTICALALIGN = 252;

    public static final int COLOR = 253;

    public static final int PADDINGLEFT = 254;

    public static final int PADDINGRIGHT = 255;

    public static final int PADDINGTOP = 256;

    public static final int PADDINGBOTTOM = 257;

    public static final int LINEHEIGHT = 258;

    public static final int WRITINGMODE = 259;

    /**
     * Registered as "UnicodeBiDi" with a capital D.
     */
    public static final int UNICODEBIDI = 260;

    public static final int CALENDAR = 261;

    public static final int NUMERALLANGUAGE = 262;

    public static final int NUMERALVARIANT = 263;

    /**
     * "Default" maps to 264. This is a different element from "DefaultValue", 30, and
     * "DefaultName", 277.
     */
    public static final int DEFAULT = 264;

    /**
     * RIGHT and BOTTOM, 265 and 266, are not next to TOP and LEFT, 102 and 103.
     */
    public static final int RIGHT = 265;

    public static final int BOTTOM = 266;

    public static final int BACKGROUNDREPEAT = 267;

    public static final int FILTER = 268;

    public static final int FILTEREXPRESSION = 269;

    public static final int OPERATOR = 270;

    public static final int FILTERVALUES = 271;

    public static final int FILTERVALUE = 272;

    public static final int SIZETYPE = 273;

    public static final int DRAWGRID = 274;

    public static final int SNAPTOGRID = 275;

    public static final int GRIDSPACING = 276;

    public static final int DEFAULTNAME = 277;

    public static final int TYPENAME = 278;

    /**
     * Registered as "DataSourceID", ending in two capitals, and so is "ReportID" at 280.
     */
    public static final int DATASOURCEID = 279;

    public static final int REPORTID = 280;

    /**
     * This is the highest element code. A constant added after it still needs its own SYMBOLS.put,
     * because getValue never returns a code that has no key.
     */
    public static final int USEGENERICDESIGNER = 281;

    /**
     * Special-property codes start at 300, leaving a gap after the element codes. New element
     * codes can then be added below 300 without clashing.
     */
    public static final int SP_PAGENUMBER = 300;

    /**
     * Reached through the key "=Globals!TotalPages", including the leading equals sign.
     */
    public static final int SP_TOTALPAGES = 301;

    /**
     * Folder of the report
     */
    public static final int SP_REPORTFOLDER = 302;

    /**
     * Name of the report
     */
    public static final int SP_REPORTNAME = 303;

    /**
     * UNDERLINE is not registered in either map. Only LINETHROUGH has a PROPERTIES key.
     */
    public static final int UNDERLINE = 310;

    /**
     * The only decoration code that has a key, "LineThrough", in PROPERTIES.
     */
    public static final int LINETHROUGH = 311;

    /**
     * The PROPERTIES key for this code is "Globals!", with the exclamation mark. KEYWORD_GLOBALS,
     * plain "Globals", is not a key in either map.
     */
    public static final int GLOBALS = 312;

    /**
     * The key is "Fields!". KEYWORD_FIELDS joined with TOKEN_EXCLAMATION_MARK forms exactly that
     * text, and getPropValue of it returns 315.
     */
    public static final int DBFIELD = 315;

    /**
     * Two PROPERTIES keys give this code: "SQL" and the file name "pdssql.dll".
     */
    public static final int SQL = 321;

    /**
     * Two PROPERTIES keys give this code: "OLEDB" and a second six-character key in the
     * default-provider list.
     */
    public static final int OLEDB = 322;

    /**
     * Two PROPERTIES keys give this code: "ORACLE" and "pdsora7.dll".
     */
    public static final int ORACLE = 323;

    /**
     * Two PROPERTIES keys give this code: "ODBC" and "pdsodbc.dll".
     */
    public static final int ODBC = 324;

    /**
     * 325 has no key in either map. Neither getValue nor getPropValue returns it for any string.
     */
    public static final int COMMAND = 325;

    /**
     * Stored procedures command type
     */
    public static final int STOREDPROCEDURE = 326;

    /**
     * Reached through the PROPERTIES key "TableDirect".
     */
    public static final int TABLEDIRECT = 327;

    /**
     * Reached through the PROPERTIES key "Database".
     */
    public static final int DATABASE = 328;

    /**
     * 329 is the highest non-color value in PROPERTIES. Most color values are far larger, so a
     * numeric range alone does not tell a code from a color.
     */
    public static final int EXTERNAL = 329;

    /**
     * Black color: 0x000000
     */
    public static final int BLACK = 0x000000;

    /**
     * Maroon color: 0x000080
     */
    public static final int MAROON = 0x000080;

    /**
     * Green color: 0x008000
     */
    public static final int GREEN = 0x008000;

    /**
     * Olive color: 0x008080
     */
    public static final int OLIVE = 0x008080;

    /**
     * Navy color: 0x800000
     */
    public static final int NAVY = 0x800000;

    /**
     * Purple color: 0x800080
     */
    public static final int PURPLE = 0x800080;

    /**
     * Teal color: 0x808000
     */
    public static final int TEAL = 0x808000;

    /**
     * Gray color: 0x808080
     */
    public static final int GRAY = 0x808080;

    /**
     * Silver color: 0xC0C0C0
     */
    public static final int SILVER = 0xC0C0C0;

    /**
     * Red color: 0x0000FF
     */
    public static final int RED = 0x0000FF;

    /**
     * Lime color: 0x00FF00
     */
    public static final int LIME = 0x00FF00;

    /**
     * Yellow color: 0x00FFFF
     */
    public static final int YELLOW = 0x00FFFF;

    /**
     * Blue color: 0xFF0000
     */
    public static final int BLUE = 0xFF0000;

    /**
     * Fuchsia color: 0xFF00FF
     */
    public static final int FUCHSIA = 0xFF00FF;

    /**
     * Aqua color: 0xFFFF00
     */
    public static final int AQUA = 0xFFFF00;

    /**
     * White color: 0xFFFFFF
     */
    public static final int WHITE = 0xFFFFFF;

    /**
     * AliceBlue color: 0xFFF8F0
     */
    public static final int ALICEBLUE = 0xFFF8F0;

    /**
     * AntiqueWhite color: 0xD7EBFA
     */
    public static final int ANTIQUEWHITE = 0xD7EBFA;

    /**
     * Aquamarine color: 0xD4FF7F
     */
    public static final int AQUAMARINE = 0xD4FF7F;

    /**
     * Azure color: 0xFFFFF0
     */
    public static final int AZURE = 0xFFFFF0;

    /**
     * Beige color: 0xDCF5F5
     */
    public static final int BEIGE = 0xDCF5F5;

    /**
     * BlueViolet color: 0xE22B8A
     */
    public static final int BLUEVIOLET = 0xE22B8A;

    /**
     * Brown color: 0x2A2AA5
     */
    public static final int BROWN = 0x2A2AA5;

    /**
     * BurlyWood color: 0x87B8DE
     */
    public static final int BURLYWOOD = 0x87B8DE;

    /**
     * CadetBlue color: 0xA09E5F
     */
    public static final int CADETBLUE = 0xA09E5F;

    /**
     * Chartreuse color: 0x00FF7F
     */
    public static final int CHARTREUSE = 0x00FF7F;

    /**
     * Chocolate color: 0x1E69D2
     */
    public static final int CHOCOLATE = 0x1E69D2;

    /**
     * Coral color: 0x507FFF
     */
    public static final int CORAL = 0x507FFF;

    /**
     * CornflowerBlue color: 0xED9564
     */
    public static final int CORNFLOWERBLUE = 0xED9564;

    /**
     * Cornsilk color: 0xDCF8FF
     */
    public static final int CORNSILK = 0xDCF8FF;

    /**
     * Crimson color: 0x3C14DC
     */
    public static final int CRIMSON = 0x3C14DC;

    /**
     * DarkBlue color: 0x8B0000
     */
    public static final int DARKBLUE = 0x8B0000;

    /**
     * DarkCyan color: 0x8B8B00
     */
    public static final int DARKCYAN = 0x8B8B00;

    /**
     * DarkGoldenrod color: 0x0B86B8
     */
    public static final int DARKGOLDENROD = 0x0B86B8;

    /**
     * DarkGray color: 0xA9A9A9
     */
    public static final int DARKGRAY = 0xA9A9A9;

    /**
     * DarkGreen color: 0x006400
     */
    public static final int DARKGREEN = 0x006400;

    /**
     * DarkKhaki color: 0x6BB7BD
     */
    public static final int DARKKHAKI = 0x6BB7BD;

    /**
     * DarkMagenta color: 0x8B008B
     */
    public static final int DARKMAGENTA = 0x8B008B;

    /**
     * DarkOliveGreen color: 0x2F6B55
     */
    public static final int DARKOLIVEGREEN = 0x2F6B55;

    /**
     * DarkOrange color: 0x008CFF
     */
    public static final int DARKORANGE = 0x008CFF;

    /**
     * DarkOrchid color: 0xCC3299
     */
    public static final int DARKORCHID = 0xCC3299;

    /**
     * DarkRed color: 0x00008B
     */
    public static final int DARKRED = 0x00008B;

    /**
     * DarkSalmon color: 0x7A96E9
     */
    public static final int DARKSALMON = 0x7A96E9;

    /**
     * DarkSeaGreen color: 0x8FBC8F
     */
    public static final int DARKSEAGREEN = 0x8FBC8F;

    /**
     * DarkSlateBlue color: 0x8B3D48
     */
    public static final int DARKSLATEBLUE = 0x8B3D48;

    /**
     * DarkSlateGray color: 0x4F4F2F
     */
    public static final int DARKSLATEGRAY = 0x4F4F2F;

    /**
     * DarkTurquoise color: 0xD1CE00
     */
    public static final int DARKTURQUOISE = 0xD1CE00;

    /**
     * DarkViolet color: 0xD30094
     */
    public static final int DARKVIOLET = 0xD30094;

    /**
     * DeepPink color: 0x9314FF
     */
    public static final int DEEPPINK = 0x9314FF;

    /**
     * DeepSkyBlue color: 0xFFBF00
     */
    public static final int DEEPSKYBLUE = 0xFFBF00;

    /**
     * DimGray color: 0x696969
     */
    public static final int DIMGRAY = 0x696969;

    /**
     * DodgerBlue color: 0xFF901E
     */
    public static final int DODGERBLUE = 0xFF901E;

    /**
     * Firebrick color: 0x2222B2
     */
    public static final int FIREBRICK = 0x2222B2;

    /**
     * FloralWhite color: 0xF0FAFF
     */
    public static final int FLORALWHITE = 0xF0FAFF;

    /**
     * ForestGreen color: 0x228B22
     */
    public static final int FORESTGREEN = 0x228B22;

    /**
     * Gainsboro color: 0xDCDCDC
     */
    public static final int GAINSBORO = 0xDCDCDC;

    /**
     * GhostWhite color: 0xFFF8F8
     */
    public static final int GHOSTWHITE = 0xFFF8F8;

    /**
     * Gold color: 0x00D7FF
     */
    public static final int GOLD = 0x00D7FF;

    /**
     * Goldenrod color: 0x20A5DA
     */
    public static final int GOLDENROD = 0x20A5DA;

    /**
     * GreenYellow color: 0x2FFFAD
     */
    public static final int GREENYELLOW = 0x2FFFAD;

    /**
     * Honeydew color: 0xF0FFF0
     */
    public static final int HONEYDEW = 0xF0FFF0;

    /**
     * HotPink color: 0xB469FF
     */
    public static final int HOTPINK = 0xB469FF;

    /**
     * IndianRed color: 0x5C5CCD
     */
    public static final int INDIANRED = 0x5C5CCD;

    /**
     * Indigo color: 0x82004B
     */
    public static final int INDIGO = 0x82004B;

    /**
     * Ivory color: 0xF0FFFF
     */
    public static final int IVORY = 0xF0FFFF;

    /**
     * Khaki color: 0x8CE6F0
     */
    public static final int KHAKI = 0x8CE6F0;

    /**
     * Lavender color: 0xFAE6E6
     */
    public static final int LAVENDER = 0xFAE6E6;

    /**
     * LavenderBlush color: 0xF5F0FF
     */
    public static final int LAVENDERBLUSH = 0xF5F0FF;

    /**
     * LawnGreen color: 0x00FC7C
     */
    public static final int LAWNGREEN = 0x00FC7C;

    /**
     * LemonChiffon color: 0xCDFAFF
     */
    public static final int LEMONCHIFFON = 0xCDFAFF;

    /**
     * LightBlue color: 0xE6D8AD
     */
    public static final int LIGHTBLUE = 0xE6D8AD;

    /**
     * LightCoral color: 0x8080F0
     */
    public static final int LIGHTCORAL = 0x8080F0;

    /**
     * LightCyan color: 0xFFFFE0
     */
    public static final int LIGHTCYAN = 0xFFFFE0;

    /**
     * LightGoldenrodYellow color: 0xD2FAFA
     */
    public static final int LIGHTGOLDENRODYELLOW = 0xD2FAFA;

    /**
     * LightGreen color: 0x90EE90
     */
    public static final int LIGHTGREEN = 0x90EE90;

    /**
     * LightGrey color: 0xD3D3D3
     */
    public static final int LIGHTGREY = 0xD3D3D3;

    /**
     * LightPink color: 0xC1B6FF
     */
    public static final int LIGHTPINK = 0xC1B6FF;

    /**
     * LightSalmon color: 0x7AA0FF
     */
    public static final int LIGHTSALMON = 0x7AA0FF;

    /**
     * LightSeaGreen color: 0xAAB220
     */
    public static final int LIGHTSEAGREEN = 0xAAB220;

    /**
     * LightSkyBlue color: 0xFACE87
     */
    public static final int LIGHTSKYBLUE = 0xFACE87;

    /**
     * LightSlateGray color: 0x998877
     */
    public static final int LIGHTSLATEGRAY = 0x998877;

    /**
     * LightSteelBlue color: 0xDEC4B0
     */
    public static final int LIGHTSTEELBLUE = 0xDEC4B0;

    /**
     * LightYellow color: 0xE0FFFF
     */
    public static final int LIGHTYELLOW = 0xE0FFFF;

    /**
     * LimeGreen color: 0x32CD32
     */
    public static final int LIMEGREEN = 0x32CD32;

    /**
     * Linen color: 0xE6F0FA
     */
    public static final int LINEN = 0xE6F0FA;

    /**
     * MediumAquamarine color: 0xAACD66
     */
    public static final int MEDIUMAQUAMARINE = 0xAACD66;

    /**
     * MediumBlue color: 0xCD0000
     */
    public static final int MEDIUMBLUE = 0xCD0000;

    /**
     * MediumOrchid color: 0xD355BA
     */
    public static final int MEDIUMORCHID = 0xD355BA;

    /**
     * MediumPurple color: 0xDB7093
     */
    public static final int MEDIUMPURPLE = 0xDB7093;

    /**
     * MediumSeaGreen color: 0x71B33C
     */
    public static final int MEDIUMSEAGREEN = 0x71B33C;

    /**
     * MediumSlateBlue color: 0xEE687B
     */
    public static final int MEDIUMSLATEBLUE = 0xEE687B;

    /**
     * MediumSpringGreen color: 0x9AFA00
     */
    public static final int MEDIUMSPRINGGREEN = 0x9AFA00;

    /**
     * MediumTurquoise color: 0xCCD148
     */
    public static final int MEDIUMTURQUOISE = 0xCCD148;

    /**
     * MediumVioletRed color: 0x8515C7
     */
    public static final int MEDIUMVIOLETRED = 0x8515C7;

    /**
     * MidnightBlue color: 0x701919
     */
    public static final int MIDNIGHTBLUE = 0x701919;

    /**
     * MintCream color: 0xFAFFF5
     */
    public static final int MINTCREAM = 0xFAFFF5;

    /**
     * MistyRose color: 0xE1E4FF
     */
    public static final int MISTYROSE = 0xE1E4FF;

    /**
     * Moccasin color: 0xB5E4FF
     */
    public static final int MOCCASIN = 0xB5E4FF;

    /**
     * NavajoWhite color: 0xADDEFF
     */
    public static final int NAVAJOWHITE = 0xADDEFF;

    /**
     * OldLace color: 0xE6F5FD
     */
    public static final int OLDLACE = 0xE6F5FD;

    /**
     * OliveDrab color: 0x238E6B
     */
    public static final int OLIVEDRAB = 0x238E6B;

    /**
     * Orange color: 0x00A5FF
     */
    public static final int ORANGE = 0x00A5FF;

    /**
     * OrangeRed color: 0x0045FF
     */
    public static final int ORANGERED = 0x0045FF;

    /**
     * Orchid color: 0xD670DA
     */
    public static final int ORCHID = 0xD670DA;

    /**
     * PaleGoldenrod color: 0xAAE8EE
     */
    public static final int PALEGOLDENROD = 0xAAE8EE;

    /**
     * PaleGreen color: 0x98FB98
     */
    public static final int PALEGREEN = 0x98FB98;

    /**
     * PaleTurquoise color: 0xEEEEAF
     */
    public static final int PALETURQUOISE = 0xEEEEAF;

    /**
     * PaleVioletRed color: 0x9370DB
     */
    public static final int PALEVIOLETRED = 0x9370DB;

    /**
     * PapayaWhip color: 0xD5EFFF
     */
    public static final int PAPAYAWHIP = 0xD5EFFF;

    /**
     * PeachPuff color: 0xB9DAFF
     */
    public static final int PEACHPUFF = 0xB9DAFF;

    /**
     * Peru color: 0x3F85CD
     */
    public static final int PERU = 0x3F85CD;

    /**
     * Pink color: 0xCBC0FF
     */
    public static final int PINK = 0xCBC0FF;

    /**
     * Plum color: 0xDDA0DD
     */
    public static final int PLUM = 0xDDA0DD;

    /**
     * PowderBlue color: 0xE6E0B0
     */
    public static final int POWDERBLUE = 0xE6E0B0;

    /**
     * RosyBrown color: 0x8F8FBC
     */
    public static final int ROSYBROWN = 0x8F8FBC;

    /**
     * RoyalBlue color: 0xE16941
     */
    public static final int ROYALBLUE = 0xE16941;

    /**
     * SaddleBrown color: 0x13458B
     */
    public static final int SADDLEBROWN = 0x13458B;

    /**
     * Salmon color: 0x7280FA
     */
    public static final int SALMON = 0x7280FA;

    /**
     * SandyBrown color: 0x60A4F4
     */
    public static final int SANDYBROWN = 0x60A4F4;

    /**
     * SeaGreen color: 0x578B2E
     */
    public static final int SEAGREEN = 0x578B2E;

    /**
     * SeaShell color: 0xEEF5FF
     */
    public static final int SEASHELL = 0xEEF5FF;

    /**
     * Sienna color: 0x2D52A0
     */
    public static final int SIENNA = 0x2D52A0;

    /**
     * SkyBlue color: 0xEBCE87
     */
    public static final int SKYBLUE = 0xEBCE87;

    /**
     * SlateBlue color: 0xCD5A6A
     */
    public static final int SLATEBLUE = 0xCD5A6A;

    /**
     * SlateGray color: 0x908070
     */
    public static final int SLATEGRAY = 0x908070;

    /**
     * Snow color: 0xFAFAFF
     */
    public static final int SNOW = 0xFAFAFF;

    /**
     * SpringGreen color: 0x7FFF00
     */
    public static final int SPRINGGREEN = 0x7FFF00;

    /**
     * SteelBlue color: 0xB48246
     */
    public static final int STEELBLUE = 0xB48246;

    /**
     * Tan color: 0x8CB4D2
     */
    public static final int TAN = 0x8CB4D2;

    /**
     * Thistle color: 0xD8BFD8
     */
    public static final int THISTLE = 0xD8BFD8;

    /**
     * Tomato color: 0x4763FF
     */
    public static final int TOMATO = 0x4763FF;

    /**
     * Turquoise color: 0xD0E040
     */
    public static final int TURQUOISE = 0xD0E040;

    /**
     * Violet color: 0xEE82EE
     */
    public static final int VIOLET = 0xEE82EE;

    /**
     * Wheat color: 0xB3DEF5
     */
    public static final int WHEAT = 0xB3DEF5;

    /**
     * WhiteSmoke color: 0xF5F5F5
     */
    public static final int WHITESMOKE = 0xF5F5F5;

    /**
     * YellowGreen color: 0x32CD9A
     */
    public static final int YELLOWGREEN = 0x32CD9A;

    /**
     * These token and keyword strings are not entered in either map. They are matched directly by
     * text elsewhere.
     */
    public static final String TOKEN_DOUBLECROSS = "#";

    /**
     * This is a char, while TOKEN_DOUBLECROSS is a String. For example, "Globals" + '!' forms
     * "Globals!", the PROPERTIES key for GLOBALS, because string concatenation appends the char.
     */
    public static final char TOKEN_EXCLAMATION_MARK = '!';

    /**
     * A single char, to be compared with individual characters rather than with a string.
     */
    public static final char TOKEN_BRACKET_CLOSE = ')';

    /**
     * Written with a capital I. It is not a key in PROPERTIES, unlike "LineThrough".
     */
    public static final String ITALIC = "Italic";

    /**
     * Written entirely in lowercase, unlike the mixed-case map keys.
     */
    public static final String DBDIRECT = "attachdbfilename";

    /**
     * The same text as the SYMBOLS key for FIELDS. Adding TOKEN_EXCLAMATION_MARK gives the
     * PROPERTIES key "Fields!".
     */
    public static final String KEYWORD_FIELDS = "Fields";

    /**
     * The same text as the SYMBOLS key for VALUE, 43.
     */
    public static final String KEYWORD_VALUE = "Value";

    /**
     * Not a key in either map. Only the forms "Globals!" and "=Globals!..." are registered, in
     * PROPERTIES.
     */
    public static final String KEYWORD_GLOBALS = "Globals";

    /**
     * The same text as the SYMBOLS key for PARAMETERS, 98.
     */
    public static final String KEYWORD_PARAMETERS = "Parameters";

    /**
     * Written in lowercase. It is not entered in either map.
     */
    public static final String PROTOCOL_FILE = "file";

    /**
     * These three area kinds share the numbers 0, 1 and 2 with REPORT, DESCRIPTION and AUTHOR.
     * They must not be mixed with symbol codes in the same switch.
     */
    public static final int PAGEAREAPAIR = 0, REPORTAREAPAIR = 1, DETAILAREA = 2;

    /**
     * The static block fills both maps once, when the class loads. Any lookup made after class
     * initialization sees the complete tables.
     */
    static
    {
        // Keys are the element names exactly as written here, in mixed case, such as
        // "DataSourceID" and "MIMEType".
        SYMBOLS.put("Report", REPORT);
        // The puts run in code order, one for each constant from 0 to 281. Each key appears once
        // in SYMBOLS, so no later put replaces an earlier one.
        SYMBOLS.put("Description", DESCRIPTION);
        SYMBOLS.put("Author", AUTHOR);
        SYMBOLS.put("AutoRefresh", AUTOREFRESH);
        SYMBOLS.put("DataSources", DATASOURCES);
        SYMBOLS.put("DataSets", DATASETS);
        SYMBOLS.put("Body", BODY);
        SYMBOLS.put("ReportParameters", REPORTPARAMETERS);
        SYMBOLS.put("Custom", CUSTOM);
        SYMBOLS.put("Code", CODE);
        SYMBOLS.put("Width", WIDTH);
        SYMBOLS.put("PageHeader", PAGEHEADER);
        SYMBOLS.put("PageFooter", PAGEFOOTER);
        SYMBOLS.put("PageHeight", PAGEHEIGHT);
        SYMBOLS.put("PageWidth", PAGEWIDTH);
        SYMBOLS.put("LeftMargin", LEFTMARGIN);
        SYMBOLS.put("RightMargin", RIGHTMARGIN);
        SYMBOLS.put("TopMargin", TOPMARGIN);
        SYMBOLS.put("BottomMargin", BOTTOMMARGIN);
        SYMBOLS.put("EmbeddedImages", EMBEDDEDIMAGES);
        SYMBOLS.put("Language", LANGUAGE);
        SYMBOLS.put("CodeModules", CODEMODULES);
        SYMBOLS.put("Classes", CLASSES);
        SYMBOLS.put("DataTransform", DATATRANSFORM);
        SYMBOLS.put("DataSchema", DATASCHEMA);
        SYMBOLS.put("DataElementName", DATAELEMENTNAME);
        SYMBOLS.put("DataElementStyle", DATAELEMENTSTYLE);
        SYMBOLS.put("ReportParameter", REPORTPARAMETER);
        SYMBOLS.put("DataType", DATATYPE);
        SYMBOLS.put("Nullable", NULLABLE);
        SYMBOLS.put("DefaultValue", DEFAULTVALUE);
        SYMBOLS.put("AllowBlank", ALLOWBLANK);
        SYMBOLS.put("Prompt", PROMPT);
        SYMBOLS.put("ValidValues", VALIDVALUES);
        SYMBOLS.put("MultiValue", MULTIVALUE);
        SYMBOLS.put("UsedInQuery", USEDINQUERY);
        // "Name" is matched only as a whole key. "DataSetName" and "ClassName" are separate
        // entries.
        SYMBOLS.put("Name", NAME);
        SYMBOLS.put("DataSetReference", DATASETREFERENCE);
        SYMBOLS.put("ParameterValues", PARAMETERVALUES);
        SYMBOLS.put("DataSetName", DATASETNAME);
        SYMBOLS.put("ValueField", VALUEFIELD);
        SYMBOLS.put("LabelField", LABELFIELD);
        SYMBOLS.put("ParameterValue", PARAMETERVALUE);
        // getValue(KEYWORD_VALUE) reaches this entry, because the keyword holds the same text.
        SYMBOLS.put("Value", VALUE);
        SYMBOLS.put("Label", LABEL);
        SYMBOLS.put("Values", VALUES);
        SYMBOLS.put("DataSet", DATASET);
        // "Fields" without the "!" lives only here. The prefix form is a PROPERTIES key.
        SYMBOLS.put("Fields", FIELDS);
        SYMBOLS.put("Query", QUERY);
        SYMBOLS.put("CaseSensitivity", CASESENSITIVITY);
        SYMBOLS.put("Collation", COLLATION);
        SYMBOLS.put("AccentSensitivity", ACCENTSENSITIVITY);
        SYMBOLS.put("KanatypeSensitivity", KANATYPESENSITIVITY);
        SYMBOLS.put("WidthSensitivity", WIDTHSENSITIVITY);
        SYMBOLS.put("Filters", FILTERS);
        SYMBOLS.put("Field", FIELD);
        SYMBOLS.put("DataField", DATAFIELD);
        SYMBOLS.put("DataSourceName", DATASOURCENAME);
        SYMBOLS.put("CommandType", COMMANDTYPE);
        SYMBOLS.put("CommandText", COMMANDTEXT);
        SYMBOLS.put("QueryParameters", QUERYPARAMETERS);
        SYMBOLS.put("Timeout", TIMEOUT);
        SYMBOLS.put("DataSource", DATASOURCE);
        SYMBOLS.put("Transaction", TRANSACTION);
        SYMBOLS.put("ConnectionProperties", CONNECTIONPROPERTIES);
        SYMBOLS.put("DataSourceReference", DATASOURCEREFERENCE);
        SYMBOLS.put("DataProvider", DATAPROVIDER);
        SYMBOLS.put("ConnectString", CONNECTSTRING);
        SYMBOLS.put("IntegratedSecurity", INTEGRATEDSECURITY);
        SYMBOLS.put("QueryParameter", QUERYPARAMETER);
        SYMBOLS.put("CodeModule", CODEMODULE);
        // The key "Class" maps to CLASSPROP. "ClassName" on the next line is a separate entry.
        SYMBOLS.put("Class", CLASSPROP);
        SYMBOLS.put("ClassName", CLASSNAME);
        SYMBOLS.put("InstanceName", INSTANCENAME);
        SYMBOLS.put("ReportItems", REPORTITEMS);
        SYMBOLS.put("Height", HEIGHT);
        SYMBOLS.put("Columns", COLUMNS);
        SYMBOLS.put("ColumnSpacing", COLUMNSPACING);
        SYMBOLS.put("Style", STYLE);
        SYMBOLS.put("PrintOnFirstPage", PRINTONFIRSTPAGE);
        SYMBOLS.put("PrintOnLastPage", PRINTONLASTPAGE);
        SYMBOLS.put("EmbeddedImage", EMBEDDEDIMAGE);
        // "MIMEType" keeps its capitals, so "MimeType" would not match this entry.
        SYMBOLS.put("MIMEType", MIMETYPE);
        SYMBOLS.put("ImageData", IMAGEDATA);
        SYMBOLS.put("Line", LINE);
        SYMBOLS.put("Rectangle", RECTANGLE);
        // The key is "Textbox" with a lowercase b; for example, getValue("Textbox") returns 86.
        SYMBOLS.put("Textbox", TEXTBOX);
        SYMBOLS.put("Image", IMAGE);
        SYMBOLS.put("Subreport", SUBREPORT);
        SYMBOLS.put("List", LIST);
        SYMBOLS.put("Matrix", MATRIX);
        SYMBOLS.put("Table", TABLE);
        SYMBOLS.put("Chart", CHART);
        SYMBOLS.put("CustomReportItem", CUSTOMREPORTITEM);
        SYMBOLS.put("Hyperlink", HYPERLINK);
        SYMBOLS.put("Drillthrough", DRILLTHROUGH);
        SYMBOLS.put("BookmarkLink", BOOKMARKLINK);
        SYMBOLS.put("ReportName", REPORTNAME);
        // Matches KEYWORD_PARAMETERS exactly.
        SYMBOLS.put("Parameters", PARAMETERS);
        SYMBOLS.put("Hidden", HIDDEN);
        SYMBOLS.put("ToggleItem", TOGGLEITEM);
        SYMBOLS.put("Action", ACTION);
        SYMBOLS.put("Top", TOP);
        SYMBOLS.put("Left", LEFT);
        // "ZIndex" with a capital I.
        SYMBOLS.put("ZIndex", ZINDEX);
        SYMBOLS.put("Visibility", VISIBILITY);
        SYMBOLS.put("ToolTip", TOOLTIP);
        SYMBOLS.put("LinkToChild", LINKTOCHILD);
        SYMBOLS.put("Bookmark", BOOKMARK);
        SYMBOLS.put("RepeatWith", REPEATWITH);
        SYMBOLS.put("DataElementOutput", DATAELEMENTOUTPUT);
        SYMBOLS.put("PageBreakAtStart", PAGEBREAKATSTART);
        SYMBOLS.put("PageBreakAtEnd", PAGEBREAKATEND);
        SYMBOLS.put("CanGrow", CANGROW);
        SYMBOLS.put("CanShrink", CANSHRINK);
        SYMBOLS.put("HideDuplicates", HIDEDUPLICATES);
        SYMBOLS.put("ToggleImage", TOGGLEIMAGE);
        SYMBOLS.put("InitialState", INITIALSTATE);
        SYMBOLS.put("Source", SOURCE);
        SYMBOLS.put("Sizing", SIZING);
        SYMBOLS.put("NoRows", NOROWS);
        SYMBOLS.put("MergeTransactions", MERGETRANSACTIONS);
        SYMBOLS.put("Type", TYPE);
        SYMBOLS.put("Parameter", PARAMETER);
        SYMBOLS.put("Omit", OMIT);
        SYMBOLS.put("KeepTogether", KEEPTOGETHER);
        SYMBOLS.put("Grouping", GROUPING);
        SYMBOLS.put("Sorting", SORTING);
        SYMBOLS.put("FillPage", FILLPAGE);
        SYMBOLS.put("DataInstanceName", DATAINSTANCENAME);
        SYMBOLS.put("DataInstanceElementOutput", DATAINSTANCEELEMENTOUTPUT);
        SYMBOLS.put("GroupExpressions", GROUPEXPRESSIONS);
        SYMBOLS.put("Parent", PARENT);
        SYMBOLS.put("DataCollectionName", DATACOLLECTIONNAME);
        SYMBOLS.put("GroupExpression", GROUPEXPRESSION);
        SYMBOLS.put("SortBy", SORTBY);
        SYMBOLS.put("SortExpression", SORTEXPRESSION);
        SYMBOLS.put("Direction", DIRECTION);
        SYMBOLS.put("Corner", CORNER);
        SYMBOLS.put("ColumnGroupings", COLUMNGROUPINGS);
        SYMBOLS.put("RowGroupings", ROWGROUPINGS);
        SYMBOLS.put("MatrixRows", MATRIXROWS);
        SYMBOLS.put("MatrixColumns", MATRIXCOLUMNS);
        SYMBOLS.put("LayoutDirection", LAYOUTDIRECTION);
        SYMBOLS.put("GroupsBeforeRowHeaders", GROUPSBEFOREROWHEADERS);
        SYMBOLS.put("CellDataElementName", CELLDATAELEMENTNAME);
        SYMBOLS.put("CellDataElementOutput", CELLDATAELEMENTOUTPUT);
        SYMBOLS.put("ColumnGrouping", COLUMNGROUPING);
        SYMBOLS.put("DynamicColumns", DYNAMICCOLUMNS);
        SYMBOLS.put("StaticColumns", STATICCOLUMNS);
        SYMBOLS.put("Subtotal", SUBTOTAL);
        SYMBOLS.put("StaticColumn", STATICCOLUMN);
        SYMBOLS.put("RowGrouping", ROWGROUPING);
        SYMBOLS.put("DynamicRows", DYNAMICROWS);
        SYMBOLS.put("StaticRows", STATICROWS);
        SYMBOLS.put("StaticRow", STATICROW);
        SYMBOLS.put("Position", POSITION);
        SYMBOLS.put("MatrixColumn", MATRIXCOLUMN);
        SYMBOLS.put("MatrixRow", MATRIXROW);
        SYMBOLS.put("MatrixCells", MATRIXCELLS);
        SYMBOLS.put("MatrixCell", MATRIXCELL);
        SYMBOLS.put("TableColumns", TABLECOLUMNS);
        SYMBOLS.put("Header", HEADER);
        SYMBOLS.put("TableGroups", TABLEGROUPS);
        SYMBOLS.put("Details", DETAILS);
        SYMBOLS.put("Footer", FOOTER);
        SYMBOLS.put("DetailDataElementName", DETAILDATAELEMENTNAME);
        SYMBOLS.put("DetailDataCollectionName", DETAILDATACOLLECTIONNAME);
        SYMBOLS.put("DetailDataElementOutput", DETAILDATAELEMENTOUTPUT);
        SYMBOLS.put("TableColumn", TABLECOLUMN);
        SYMBOLS.put("TableRows", TABLEROWS);
        SYMBOLS.put("RepeatOnNewPage", REPEATONNEWPAGE);
        SYMBOLS.put("TableRow", TABLEROW);
        SYMBOLS.put("TableCells", TABLECELLS);
        SYMBOLS.put("TableGroup", TABLEGROUP);
        SYMBOLS.put("TableCell", TABLECELL);
        // "ColSpan" maps to 176.
        SYMBOLS.put("ColSpan", COLSPAN);
        SYMBOLS.put("Subtype", SUBTYPE);
        SYMBOLS.put("SeriesGroupings", SERIESGROUPINGS);
        SYMBOLS.put("CategoryGroupings", CATEGORYGROUPINGS);
        SYMBOLS.put("ChartData", CHARTDATA);
        SYMBOLS.put("Legend", LEGEND);
        SYMBOLS.put("CategoryAxis", CATEGORYAXIS);
        SYMBOLS.put("ValueAxis", VALUEAXIS);
        SYMBOLS.put("Title", TITLE);
        SYMBOLS.put("PointWidth", POINTWIDTH);
        SYMBOLS.put("Palette", PALETTE);
        SYMBOLS.put("ThreeDProperties", THREEDPROPERTIES);
        SYMBOLS.put("PlotArea", PLOTAREA);
        SYMBOLS.put("ChartElementOutput", CHARTELEMENTOUTPUT);
        SYMBOLS.put("SeriesGrouping", SERIESGROUPING);
        SYMBOLS.put("DynamicSeries", DYNAMICSERIES);
        SYMBOLS.put("StaticSeries", STATICSERIES);
        SYMBOLS.put("StaticMember", STATICMEMBER);
        SYMBOLS.put("CategoryGrouping", CATEGORYGROUPING);
        SYMBOLS.put("DynamicCategories", DYNAMICCATEGORIES);
        SYMBOLS.put("StaticCategories", STATICCATEGORIES);
        SYMBOLS.put("Caption", CAPTION);
        SYMBOLS.put("Visible", VISIBLE);
        SYMBOLS.put("Layout", LAYOUT);
        SYMBOLS.put("InsidePlotArea", INSIDEPLOTAREA);
        SYMBOLS.put("Axis", AXIS);
        SYMBOLS.put("Margin", MARGIN);
        SYMBOLS.put("MajorTickMarks", MAJORTICKMARKS);
        SYMBOLS.put("MinorTickMarks", MINORTICKMARKS);
        SYMBOLS.put("MajorGridLines", MAJORGRIDLINES);
        SYMBOLS.put("MinorGridLines", MINORGRIDLINES);
        SYMBOLS.put("MajorInterval", MAJORINTERVAL);
        SYMBOLS.put("MinorInterval", MINORINTERVAL);
        SYMBOLS.put("Reverse", REVERSE);
        SYMBOLS.put("CrossAt", CROSSAT);
        SYMBOLS.put("Interlaced", INTERLACED);
        SYMBOLS.put("Scalar", SCALAR);
        SYMBOLS.put("Min", MIN);
        SYMBOLS.put("Max", MAX);
        SYMBOLS.put("LogScale", LOGSCALE);
        SYMBOLS.put("ChartSeries", CHARTSERIES);
        SYMBOLS.put("DataPoints", DATAPOINTS);
        SYMBOLS.put("PlotType", PLOTTYPE);
        SYMBOLS.put("DataPoint", DATAPOINT);
        SYMBOLS.put("DataValues", DATAVALUES);
        SYMBOLS.put("DataLabel", DATALABEL);
        SYMBOLS.put("Marker", MARKER);
        SYMBOLS.put("DataValue", DATAVALUE);
        SYMBOLS.put("Rotation", ROTATION);
        SYMBOLS.put("Size", SIZE);
        SYMBOLS.put("Enabled", ENABLED);
        SYMBOLS.put("ProjectionMode", PROJECTIONMODE);
        SYMBOLS.put("Inclination", INCLINATION);
        SYMBOLS.put("Perspective", PERSPECTIVE);
        SYMBOLS.put("HeightRatio", HEIGHTRATIO);
        SYMBOLS.put("DepthRatio", DEPTHRATIO);
        SYMBOLS.put("Shading", SHADING);
        SYMBOLS.put("GapDepth", GAPDEPTH);
        SYMBOLS.put("WallThickness", WALLTHICKNESS);
        SYMBOLS.put("DrawingStyle", DRAWINGSTYLE);
        SYMBOLS.put("Clustered", CLUSTERED);
        SYMBOLS.put("ShowGridLines", SHOWGRIDLINES);
        SYMBOLS.put("BorderColor", BORDERCOLOR);
        SYMBOLS.put("BorderStyle", BORDERSTYLE);
        SYMBOLS.put("BorderWidth", BORDERWIDTH);
        SYMBOLS.put("BackgroundColor", BACKGROUNDCOLOR);
        SYMBOLS.put("BackgroundGradientType", BACKGROUNDGRADIENTTYPE);
        SYMBOLS.put("BackgroundGradientEndColor", BACKGROUNDGRADIENTENDCOLOR);
        SYMBOLS.put("BackgroundImage", BACKGROUNDIMAGE);
        SYMBOLS.put("FontStyle", FONTSTYLE);
        SYMBOLS.put("FontFamily", FONTFAMILY);
        SYMBOLS.put("FontSize", FONTSIZE);
        SYMBOLS.put("FontWeight", FONTWEIGHT);
        SYMBOLS.put("Format", FORMAT);
        SYMBOLS.put("TextDecoration", TEXTDECORATION);
        SYMBOLS.put("TextAlign", TEXTALIGN);
        SYMBOLS.put("VerticalAlign", VERTICALALIGN);
        SYMBOLS.put("Color", COLOR);
        SYMBOLS.put("PaddingLeft", PADDINGLEFT);
        SYMBOLS.put("PaddingRight", PADDINGRIGHT);
        SYMBOLS.put("PaddingTop", PADDINGTOP);
        SYMBOLS.put("PaddingBottom", PADDINGBOTTOM);
        SYMBOLS.put("LineHeight", LINEHEIGHT);
        SYMBOLS.put("WritingMode", WRITINGMODE);
        // "UnicodeBiDi" with a capital D.
        SYMBOLS.put("UnicodeBiDi", UNICODEBIDI);
        SYMBOLS.put("Calendar", CALENDAR);
        SYMBOLS.put("NumeralLanguage", NUMERALLANGUAGE);
        SYMBOLS.put("NumeralVariant", NUMERALVARIANT);
        // "Default" is a key of its own, separate from "DefaultValue" and "DefaultName".
        SYMBOLS.put("Default", DEFAULT);
        SYMBOLS.put("Right", RIGHT);
        SYMBOLS.put("Bottom", BOTTOM);
        SYMBOLS.put("BackgroundRepeat", BACKGROUNDREPEAT);
        SYMBOLS.put("Filter", FILTER);
        SYMBOLS.put("FilterExpression", FILTEREXPRESSION);
        SYMBOLS.put("Operator", OPERATOR);
        SYMBOLS.put("FilterValues", FILTERVALUES);
        SYMBOLS.put("FilterValue", FILTERVALUE);
        SYMBOLS.put("SizeType", SIZETYPE);
        SYMBOLS.put("DrawGrid", DRAWGRID);
        SYMBOLS.put("SnapToGrid", SNAPTOGRID);
        SYMBOLS.put("GridSpacing", GRIDSPACING);
        SYMBOLS.put("DefaultName", DEFAULTNAME);
        SYMBOLS.put("TypeName", TYPENAME);
        // "DataSourceID" ends in two capitals, like "ReportID" on the next line.
        SYMBOLS.put("DataSourceID", DATASOURCEID);
        SYMBOLS.put("ReportID", REPORTID);
        // This is the last SYMBOLS entry. Every put after it goes into PROPERTIES.
        SYMBOLS.put("UseGenericDesigner", USEGENERICDESIGNER);
        // The PROPERTIES codes from 300 upward sit outside the 0..281 range used by SYMBOLS. A
        // result can therefore be told apart from element codes when both are handled together.
        PROPERTIES.put("=Globals!PageNumber", SP_PAGENUMBER);
        // The whole expression, including the "=" and "Globals!", is one key.
        PROPERTIES.put("=Globals!TotalPages", SP_TOTALPAGES);
        PROPERTIES.put("=Globals!ReportFolder", SP_REPORTFOLDER);
        // This key and the SYMBOLS key "ReportName" sit in different maps with different codes.
        // getPropValue("=Globals!ReportName") gives 303, while getValue("ReportName") gives 97.
        PROPERTIES.put("=Globals!ReportName", SP_REPORTNAME);
        // "Fields!" and "Globals!" are registered as bare prefixes, while the full "=Globals!..."
        // expressions above get their own codes. Resolving a prefix requires the caller to pass
        // exactly this prefix text.
        PROPERTIES.put("Fields!", DBFIELD);
        // The key includes the trailing "!", so "Globals" alone is not found here.
        PROPERTIES.put("Globals!", GLOBALS);
        // The only text-decoration value that has a key. It maps to 311.
        PROPERTIES.put("LineThrough", LINETHROUGH);
        // The type-name keys reuse the numbers of unrelated constants (DateTime shares
        // LEFTMARGIN's 15, Boolean shares CUSTOM's 8, String and Guid share PAGEHEADER's 11).
        // Renumbering those symbol constants silently changes the type code returned here.
        PROPERTIES.put("DateTime", LEFTMARGIN);
        // Maps to CUSTOM, 8.
        PROPERTIES.put("Boolean", CUSTOM);
        // The literal 6 (numeric types) equals BODY, and the literal 14 used below (Byte[],
        // Object) equals PAGEWIDTH. These are written as plain numbers and do not follow those
        // constants if the constants are renumbered.
        PROPERTIES.put("Integer", 6);
        // Maps to the literal 6, the same as "Integer" on the line above.
        PROPERTIES.put("Float", 6);
        PROPERTIES.put("String", PAGEHEADER);
        // The provider's short name. Its file-name form appears a few lines further down with the
        // same code.
        PROPERTIES.put("SQL", SQL);
        PROPERTIES.put("OLEDB", OLEDB);
        PROPERTIES.put("ORACLE", ORACLE);
        PROPERTIES.put("ODBC", ODBC);
        // default data providers
        PROPERTIES.put("pdssql.dll", SQL);
        // Maps to OLEDB, 322, the same code as the key "OLEDB".
        PROPERTIES.put("######", OLEDB);
        // Maps to ORACLE, 323.
        PROPERTIES.put("pdsora7.dll", ORACLE);
        // Maps to ODBC, 324.
        PROPERTIES.put("pdsodbc.dll", ODBC);
        // Both the namespaced "System.X" and the short "X" spellings of each type are listed, so
        // either form resolves to the same code.
        PROPERTIES.put("System.Int32", 6);
        // The namespaced integer, decimal, floating-point and byte types from here down to
        // "System.Byte" all map to 6.
        PROPERTIES.put("System.Int16", 6);
        PROPERTIES.put("System.Decimal", 6);
        PROPERTIES.put("System.Double", 6);
        PROPERTIES.put("System.Single", 6);
        PROPERTIES.put("System.Byte", 6);
        // The brackets are part of the key, so "System.Byte[]" gives 14 while "System.Byte" on the
        // line above gives 6.
        PROPERTIES.put("System.Byte[]", 14);
        PROPERTIES.put("System.Object", 14);
        // A Guid resolves to PAGEHEADER, 11, the same code as a string.
        PROPERTIES.put("System.Guid", PAGEHEADER);
        PROPERTIES.put("System.String", PAGEHEADER);
        PROPERTIES.put("System.DateTime", LEFTMARGIN);
        PROPERTIES.put("System.Boolean", CUSTOM);
        // The short spellings start here. getPropValue("Int32") and getPropValue("System.Int32")
        // both return 6.
        PROPERTIES.put("Int32", 6);
        PROPERTIES.put("Int16", 6);
        PROPERTIES.put("Decimal", 6);
        PROPERTIES.put("Double", 6);
        PROPERTIES.put("Single", 6);
        PROPERTIES.put("Byte", 6);
        // "Byte[]" gives 14 and "Byte" gives 6, just as the namespaced pair does.
        PROPERTIES.put("Byte[]", 14);
        PROPERTIES.put("Object", 14);
        // "Guid" maps to 11, the same as "System.Guid".
        PROPERTIES.put("Guid", PAGEHEADER);
        // "String", "DateTime" and "Boolean" are put a second time with the same values as above.
        // A later put for the same key must keep the same value, or the earlier mapping is
        // overridden.
        PROPERTIES.put("String", PAGEHEADER);
        PROPERTIES.put("DateTime", LEFTMARGIN);
        PROPERTIES.put("Boolean", CUSTOM);
        // Enumerations
        PROPERTIES.put("StoredProcedure", STOREDPROCEDURE);
        // Maps to 327.
        PROPERTIES.put("TableDirect", TABLEDIRECT);
        // Maps to 328.
        PROPERTIES.put("Database", DATABASE);
        // Maps to 329.
        PROPERTIES.put("External", EXTERNAL);
        // Color keys are registered in lowercase only, so a lookup matches only if the caller
        // passes the name in that form.
        PROPERTIES.put("black", BLACK);
        // Color values are packed with red in the low byte and blue in the high byte, so maroon is
        // 0x000080. "black", just above, maps to 0, the same number as REPORT.
        PROPERTIES.put("maroon", MAROON);
        // "green" is 0x008000, with the green component at half strength. "lime" gives the full
        // 0x00FF00.
        PROPERTIES.put("green", GREEN);
        PROPERTIES.put("olive", OLIVE);
        PROPERTIES.put("navy", NAVY);
        PROPERTIES.put("purple", PURPLE);
        PROPERTIES.put("teal", TEAL);
        // Only the spelling "gray" is registered here. "grey" is not a key.
        PROPERTIES.put("gray", GRAY);
        PROPERTIES.put("silver", SILVER);
        // Red sits in the low byte, so "red" is 0x0000FF. Reading the value as 0xRRGGBB would turn
        // it into blue.
        PROPERTIES.put("red", RED);
        PROPERTIES.put("lime", LIME);
        PROPERTIES.put("yellow", YELLOW);
        // Blue sits in the high byte, so "blue" is 0xFF0000.
        PROPERTIES.put("blue", BLUE);
        PROPERTIES.put("fuchsia", FUCHSIA);
        PROPERTIES.put("aqua", AQUA);
        // Color
        PROPERTIES.put("white", WHITE);
        // The names from here on are the longer, extended set, still keyed in lowercase.
        PROPERTIES.put("aliceblue", ALICEBLUE);
        PROPERTIES.put("antiquewhite", ANTIQUEWHITE);
        PROPERTIES.put("aquamarine", AQUAMARINE);
        PROPERTIES.put("azure", AZURE);
        PROPERTIES.put("beige", BEIGE);
        PROPERTIES.put("blueviolet", BLUEVIOLET);
        PROPERTIES.put("brown", BROWN);
        PROPERTIES.put("burlywood", BURLYWOOD);
        PROPERTIES.put("cadetblue", CADETBLUE);
        PROPERTIES.put("chartreuse", CHARTREUSE);
        PROPERTIES.put("chocolate", CHOCOLATE);
        PROPERTIES.put("coral", CORAL);
        PROPERTIES.put("cornflowerblue", CORNFLOWERBLUE);
        PROPERTIES.put("cornsilk", CORNSILK);
        PROPERTIES.put("crimson", CRIMSON);
        PROPERTIES.put("darkblue", DARKBLUE);
        PROPERTIES.put("darkcyan", DARKCYAN);
        PROPERTIES.put("darkgoldenrod", DARKGOLDENROD);
        PROPERTIES.put("darkgray", DARKGRAY);
        PROPERTIES.put("darkgreen", DARKGREEN);
        PROPERTIES.put("darkkhaki", DARKKHAKI);
        PROPERTIES.put("darkmagenta", DARKMAGENTA);
        PROPERTIES.put("darkolivegreen", DARKOLIVEGREEN);
        // For example, "darkorange" gives 0x008CFF: red FF in the low byte, green 8C in the middle
        // and blue 00 in the high byte.
        PROPERTIES.put("darkorange", DARKORANGE);
        PROPERTIES.put("darkorchid", DARKORCHID);
        // "darkred" is 0x00008B, with only the low red byte set.
        PROPERTIES.put("darkred", DARKRED);
        PROPERTIES.put("darksalmon", DARKSALMON);
        PROPERTIES.put("darkseagreen", DARKSEAGREEN);
        PROPERTIES.put("darkslateblue", DARKSLATEBLUE);
        PROPERTIES.put("darkslategray", DARKSLATEGRAY);
        PROPERTIES.put("darkturquoise", DARKTURQUOISE);
        PROPERTIES.put("darkviolet", DARKVIOLET);
        PROPERTIES.put("deeppink", DEEPPINK);
        PROPERTIES.put("deepskyblue", DEEPSKYBLUE);
        // Spelled "dimgray". "dimgrey" is not a key.
        PROPERTIES.put("dimgray", DIMGRAY);
        PROPERTIES.put("dodgerblue", DODGERBLUE);
        PROPERTIES.put("firebrick", FIREBRICK);
        PROPERTIES.put("floralwhite", FLORALWHITE);
        PROPERTIES.put("forestgreen", FORESTGREEN);
        PROPERTIES.put("gainsboro", GAINSBORO);
        PROPERTIES.put("ghostwhite", GHOSTWHITE);
        PROPERTIES.put("gold", GOLD);
        PROPERTIES.put("goldenrod", GOLDENROD);
        PROPERTIES.put("greenyellow", GREENYELLOW);
        PROPERTIES.put("honeydew", HONEYDEW);
        PROPERTIES.put("hotpink", HOTPINK);
        PROPERTIES.put("indianred", INDIANRED);
        PROPERTIES.put("indigo", INDIGO);
        PROPERTIES.put("ivory", IVORY);
        PROPERTIES.put("khaki", KHAKI);
        PROPERTIES.put("lavender", LAVENDER);
        PROPERTIES.put("lavenderblush", LAVENDERBLUSH);
        PROPERTIES.put("lawngreen", LAWNGREEN);
        PROPERTIES.put("lemonchiffon", LEMONCHIFFON);
        PROPERTIES.put("lightblue", LIGHTBLUE);
        PROPERTIES.put("lightcoral", LIGHTCORAL);
        PROPERTIES.put("lightcyan", LIGHTCYAN);
        PROPERTIES.put("lightgoldenrodyellow", LIGHTGOLDENRODYELLOW);
        PROPERTIES.put("lightgreen", LIGHTGREEN);
        // The only light gray entry is spelled "lightgrey". "lightgray" is not a key, while
        // "darkgray" and "dimgray" use the "a" spelling.
        PROPERTIES.put("lightgrey", LIGHTGREY);
        PROPERTIES.put("lightpink", LIGHTPINK);
        PROPERTIES.put("lightsalmon", LIGHTSALMON);
        PROPERTIES.put("lightseagreen", LIGHTSEAGREEN);
        PROPERTIES.put("lightskyblue", LIGHTSKYBLUE);
        // Spelled "lightslategray". "lightslategrey" is not a key.
        PROPERTIES.put("lightslategray", LIGHTSLATEGRAY);
        PROPERTIES.put("lightsteelblue", LIGHTSTEELBLUE);
        PROPERTIES.put("lightyellow", LIGHTYELLOW);
        PROPERTIES.put("limegreen", LIMEGREEN);
        PROPERTIES.put("linen", LINEN);
        PROPERTIES.put("mediumaquamarine", MEDIUMAQUAMARINE);
        PROPERTIES.put("mediumblue", MEDIUMBLUE);
        PROPERTIES.put("mediumorchid", MEDIUMORCHID);
        PROPERTIES.put("mediumpurple", MEDIUMPURPLE);
        PROPERTIES.put("mediumseagreen", MEDIUMSEAGREEN);
        PROPERTIES.put("mediumslateblue", MEDIUMSLATEBLUE);
        PROPERTIES.put("mediumspringgreen", MEDIUMSPRINGGREEN);
        PROPERTIES.put("mediumturquoise", MEDIUMTURQUOISE);
        PROPERTIES.put("mediumvioletred", MEDIUMVIOLETRED);
        PROPERTIES.put("midnightblue", MIDNIGHTBLUE);
        PROPERTIES.put("mintcream", MINTCREAM);
        PROPERTIES.put("mistyrose", MISTYROSE);
        PROPERTIES.put("moccasin", MOCCASIN);
        PROPERTIES.put("navajowhite", NAVAJOWHITE);
        PROPERTIES.put("oldlace", OLDLACE);
        PROPERTIES.put("olivedrab", OLIVEDRAB);
        // "orange" is 0x00A5FF, with red FF in the low byte.
        PROPERTIES.put("orange", ORANGE);
        PROPERTIES.put("orangered", ORANGERED);
        PROPERTIES.put("orchid", ORCHID);
        PROPERTIES.put("palegoldenrod", PALEGOLDENROD);
        PROPERTIES.put("palegreen", PALEGREEN);
        PROPERTIES.put("paleturquoise", PALETURQUOISE);
        PROPERTIES.put("palevioletred", PALEVIOLETRED);
        PROPERTIES.put("papayawhip", PAPAYAWHIP);
        PROPERTIES.put("peachpuff", PEACHPUFF);
        PROPERTIES.put("peru", PERU);
        PROPERTIES.put("pink", PINK);
        PROPERTIES.put("plum", PLUM);
        PROPERTIES.put("powderblue", POWDERBLUE);
        PROPERTIES.put("rosybrown", ROSYBROWN);
        PROPERTIES.put("royalblue", ROYALBLUE);
        PROPERTIES.put("saddlebrown", SADDLEBROWN);
        PROPERTIES.put("salmon", SALMON);
        PROPERTIES.put("sandybrown", SANDYBROWN);
        PROPERTIES.put("seagreen", SEAGREEN);
        PROPERTIES.put("seashell", SEASHELL);
        PROPERTIES.put("sienna", SIENNA);
        PROPERTIES.put("skyblue", SKYBLUE);
        PROPERTIES.put("slateblue", SLATEBLUE);
        PROPERTIES.put("slategray", SLATEGRAY);
        PROPERTIES.put("snow", SNOW);
        PROPERTIES.put("springgreen", SPRINGGREEN);
        PROPERTIES.put("steelblue", STEELBLUE);
        PROPERTIES.put("tan", TAN);
        PROPERTIES.put("thistle", THISTLE);
        PROPERTIES.put("tomato", TOMATO);
        PROPERTIES.put("turquoise", TURQUOISE);
        PROPERTIES.put("violet", VIOLET);
        PROPERTIES.put("wheat", WHEAT);
        PROPERTIES.put("whitesmoke", WHITESMOKE);
        // This is the last PROPERTIES entry. After this block both maps are complete, and no code
        // here adds to them later.
        PROPERTIES.put("yellowgreen", YELLOWGREEN);
    }

    /**
     * This looks the element name up in SYMBOLS only. Property, type, provider and color names are
     * found through getPropValue instead.
     */
    public static int getValue( String symbol )
    {
        // Passes the name straight to SYMBOLS.get and returns whatever that call yields, without
        // comparing it against INVALID. For example, getValue("Textbox") returns 86.
        return SYMBOLS.get( symbol );
    }

    /**
     * This looks the name up in PROPERTIES only, which holds global expressions, field prefixes,
     * data types, providers, enumerations and colors. Element names are not found here.
     */
    public static int getPropValue( String symbol )
    {
        // Passes the name straight to PROPERTIES.get with no case folding. For example,
        // getPropValue("System.Int32") returns 6, and getPropValue("red") returns 0x0000FF, a
        // packed color rather than a code.
        return PROPERTIES.get( symbol );
    }

}
