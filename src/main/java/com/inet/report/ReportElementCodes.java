/*
 * Builds two static lookup tables from string literals of the form name=number, once, in the
 * static initializer when the class loads; only after that can getElementIndex or getValueCode
 * answer. elementIndexes maps report element and property names to numbered indices. valueCodes
 * maps value names to integer codes: global expressions, identifier prefixes, data type names in
 * plain and dotted forms, data providers, command and source types, and color names. The two
 * lookup methods read the maps directly and do no parsing of their own. Because the parsing runs
 * inside the class initializer, a malformed literal makes class loading fail with
 * ExceptionInInitializerError, and the class is then unusable.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;

/**
 * Stores the codes for all the report elements
 */
public class ReportElementCodes {

    /**
     * Maps element names to indices
     */

    public static final StringIntMap elementIndexes = new StringIntMap();

    /**
     * Maps value names (globals, data types, data providers, command types, colors) to their codes
     */
    public static final StringIntMap valueCodes = new StringIntMap();

    static {
        // Each entry is the name, an equals sign, then its decimal index. The indices run upward
        // from Report=0 to UseGenericDesigner=281 in the order they are listed, and the group
        // comments only organize the list without changing any numbering. When adding an element,
        // give it a number of its own after the last one rather than renumbering, because callers
        // may store these indices. No name in this list contains an equals sign, and the parsing
        // loop below depends on that.
        String[] indexProps = {
                // The first set of elements
                "Report=0", "Description=1", "Author=2", "AutoRefresh=3", "DataSources=4", "DataSets=5", "Body=6", "ReportParameters=7",
                "Custom=8", "Code=9", "Width=10", "PageHeader=11", "PageFooter=12", "PageHeight=13", "PageWidth=14", "LeftMargin=15",
                "RightMargin=16", "TopMargin=17", "BottomMargin=18", "EmbeddedImages=19", "Language=20", "CodeModules=21", "Classes=22",
                "DataTransform=23", "DataSchema=24", "DataElementName=25", "DataElementStyle=26",

                // parameter items
                "ReportParameter=27", "DataType=28", "Nullable=29", "DefaultValue=30", "AllowBlank=31", "Prompt=32", "ValidValues=33",
                "MultiValue=34", "UsedInQuery=35",

                // Misc
                "Name=36", "DataSetReference=37", "ParameterValues=38", "DataSetName=39", "ValueField=40", "LabelField=41",
                "ParameterValue=42", "Value=43", "Label=44", "Values=45",

                // data sets
                "DataSet=46", "Fields=47", "Query=48", "CaseSensitivity=49", "Collation=50", "AccentSensitivity=51",
                "KanatypeSensitivity=52", "WidthSensitivity=53", "Filters=54", "Field=55", "DataField=56",

                // queries and data sources
                "DataSourceName=57", "CommandType=58", "CommandText=59", "QueryParameters=60", "Timeout=61", "DataSource=62",
                "Transaction=63", "ConnectionProperties=64", "DataSourceReference=65", "DataProvider=66", "ConnectString=67",
                "IntegratedSecurity=68", "QueryParameter=69",

                // Code Modules, class props
                "CodeModule=70", "ClassProp=71", "ClassName=72", "InstanceName=73",

                // report items
                "ReportItems=74", "Height=75", "Columns=76", "ColumnSpacing=77", "Style=78", "PrintOnFirstPage=79",
                "PrintOnLastPage=80", "EmbeddedImage=81", "MIMEType=82", "ImageData=83", "Line=84", "Rectangle=85", "Textbox=86",
                "Image=87", "Subreport=88", "List=89", "Matrix=90", "Table=91", "Chart=92", "CustomReportItem=93", "Hyperlink=94",
                "Drillthrough=95", "BookmarkLink=96", "ReportName=97", "Parameters=98", "Hidden=99", "ToggleItem=100", "Action=101",
                "Top=102", "Left=103", "ZIndex=104", "Visibility=105", "ToolTip=106", "LinkToChild=107", "Bookmark=108",
                "RepeatWith=109", "DataElementOutput=110", "PageBreakAtStart=111", "PageBreakAtEnd=112", "CanGrow=113",
                "CanShrink=114", "HideDuplicates=115", "ToggleImage=116", "InitialState=117", "Source=118", "Sizing=119",
                "NoRows=120", "MergeTransactions=121", "Type=122", "Parameter=123", "Omit=124", "KeepTogether=125", "Grouping=126",
                "Sorting=127", "FillPage=128", "DataInstanceName=129", "DataInstanceElementOutput=130",
                // grouping
                "GroupExpressions=131", "Parent=132", "DataCollectionName=133", "GroupExpression=134",
                // Sorting
                "SortBy=135", "SortExpression=136", "Direction=137",
                // Matrix
                "Corner=138", "ColumnGroupings=139", "RowGroupings=140", "MatrixRows=141", "MatrixColumns=142", "LayoutDirection=143",
                "GroupsBeforeRowHeaders=144", "CellDataElementName=145", "CellDataElementOutput=146",
                // matrix rows and columns
                "ColumnGrouping=147", "DynamicColumns=148", "StaticColumns=149", "Subtotal=150", "StaticColumn=151", "RowGrouping=152",
                "DynamicRows=153", "StaticRows=154", "StaticRow=155", "Position=156", "MatrixColumn=157", "MatrixRow=158",
                "MatrixCells=159", "MatrixCell=160",
                // table
                "TableColumns=161", "Header=162", "TableGroups=163", "Details=164", "Footer=165", "DetailDataElementName=166",
                "DetailDataCollectionName=167", "DetailDataElementOutput=168", "TableColumn=169", "TableRows=170",
                "RepeatOnNewPage=171", "TableRow=172", "TableCells=173", "TableGroup=174", "TableCell=175", "ColSpan=176",
                // chart
                "Subtype=177", "SeriesGroupings=178", "CategoryGroupings=179", "ChartData=180", "Legend=181", "CategoryAxis=182",
                "ValueAxis=183", "Title=184", "PointWidth=185", "Palette=186", "ThreeDProperties=187", "PlotArea=188",
                "ChartElementOutput=189",
                // chart groupings
                "SeriesGrouping=190", "DynamicSeries=191", "StaticSeries=192", "StaticMember=193", "CategoryGrouping=194",
                "DynamicCategories=195", "StaticCategories=196",
                // chart objects
                "Caption=197", "Visible=198", "Layout=199", "InsidePlotArea=200", "Axis=201", "Margin=202", "MajorTickMarks=203",
                "MinorTickMarks=204", "MajorGridLines=205", "MinorGridLines=206", "MajorInterval=207", "MinorInterval=208",
                "Reverse=209", "CrossAt=210", "Interlaced=211", "Scalar=212", "Min=213", "Max=214", "LogScale=215",
                // chart series
                "ChartSeries=216", "DataPoints=217", "PlotType=218", "DataPoint=219", "DataValues=220", "DataLabel=221",
                "Marker=222", "DataValue=223",
                // chart marker
                "Rotation=224", "Size=225",
                // chart 3dproperties
                "Enabled=226", "ProjectionMode=227", "Inclination=228", "Perspective=229", "HeightRatio=230", "DepthRatio=231",
                "Shading=232", "GapDepth=233", "WallThickness=234",
                // chart drawing
                "DrawingStyle=235", "Clustered=236", "ShowGridLines=237",

                // styles - border
                "BorderColor=238", "BorderStyle=239", "BorderWidth=240",
                // background
                "BackgroundColor=241", "BackgroundGradientType=242", "BackgroundGradientEndColor=243", "BackgroundImage=244",
                // font
                "FontStyle=245", "FontFamily=246", "FontSize=247", "FontWeight=248", "Format=249", "TextDecoration=250",
                "TextAlign=251", "VerticalAlign=252", "Color=253", "PaddingLeft=254", "PaddingRight=255", "PaddingTop=256",
                "PaddingBottom=257", "LineHeight=258",
                // locale
                "WritingMode=259", "UnicodeBiDi=260", "Calendar=261", "NumeralLanguage=262", "NumeralVariant=263",
                // other style props
                "Default=264", "Right=265", "Bottom=266", "BackgroundRepeat=267",

                // filters
                "Filter=268", "FilterExpression=269", "Operator=270", "FilterValues=271", "FilterValue=272",

                "SizeType=273", "DrawGrid=274", "SnapToGrid=275", "GridSpacing=276",

                // Names
                "DefaultName=277",

                // Special properties
                "TypeName=278", "DataSourceID=279", "ReportID=280", "UseGenericDesigner=281" };

        // Each entry is split at its first equals sign. For "Width=10", indexOf gives 5,
        // substring(0, 5) is "Width", substring(6) is "10", and the map receives Width -> 10. A
        // number part that is not a valid integer makes Integer.valueOf throw
        // NumberFormatException, which escapes the static initializer and stops the class from
        // loading.
        for (int i = 0; i < indexProps.length; i++) {
            // Splitting at the first '=' is correct here only because element names never contain
            // '='. The value table below has keys that do contain it and has to split differently,
            // so an element name that ever includes '=' would be cut short and its number would
            // fail to parse.
            elementIndexes.put(indexProps[i].substring(0, indexProps[i].indexOf('=')),
                    Integer.valueOf(indexProps[i].substring(indexProps[i].indexOf('=') + 1)).intValue());
        }

        // All value names are put in the valueCodes map

        String[] valueCodesProps = {
                // globals
                "=Globals!PageNumber=300", "=Globals!TotalPages=301", "=Globals!ReportFolder=302", "=Globals!ReportName=303",
                // value identifiers
                "Fields!=315", "Globals!=312",
                // font styles
                "LineThrough=311",
                // data types + float alias
                "DateTime=15", "Boolean=8", "Integer=6", "Float=6", "String=11",
                // data providers
                "SQL=321", "OLEDB=322", "ORACLE=323", "ODBC=324",
                // data provider names
                "pdssql.dll=321", "######=322", "pdsora7.dll=323", "pdsodbc.dll=324",
                // dot net types
                "System.Int32=6", "System.Int16=6", "System.Decimal=6", "System.Double=6", "System.Single=6", "System.Byte=6",
                "System.Byte[]=14", "System.Object=14", "System.Guid=11", "System.String=11", "System.DateTime=15",
                "System.Boolean=8",
                // dot net aliases
                "Int32=6", "Int16=6", "Decimal=6", "Double=6", "Single=6", "Byte=6", "Byte[]=14", "Object=14", "Guid=11",
                "String=11", "DateTime=15", "Boolean=8",
                // command types
                "StoredProcedure=326", "TableDirect=327",
                // data source types
                "Database=328", "External=329",
                // colors
                "black=0", "maroon=128", "green=32768", "olive=32896", "navy=8388608", "purple=8388736", "teal=8421376",
                "gray=8421504", "silver=12632256", "red=255", "lime=65280", "yellow=65535", "blue=16711680", "fuchsia=16711935",
                "aqua=16776960", "white=16777215", "aliceblue=16775408", "antiquewhite=14150650", "aquamarine=13959039",
                "azure=16777200", "beige=14480885", "blueviolet=14822282", "brown=2763429", "burlywood=8894686",
                "cadetblue=10526303", "chartreuse=65407", "chocolate=1993170", "coral=5275647", "cornflowerblue=15570276",
                "cornsilk=14481663", "crimson=3937500", "darkblue=9109504", "darkcyan=9145088", "darkgoldenrod=755384",
                "darkgray=11119017", "darkgreen=25600", "darkkhaki=7059389", "darkmagenta=9109643", "darkolivegreen=3107669",
                "darkorange=36095", "darkorchid=13382297", "darkred=139", "darksalmon=8034025", "darkseagreen=9419919",
                "darkslateblue=9125192", "darkslategray=5197615", "darkturquoise=13749760", "darkviolet=13828244",
                "deeppink=9639167", "deepskyblue=16760576", "dimgray=6908265", "dodgerblue=16748574", "firebrick=2237106",
                "floralwhite=15792895", "forestgreen=2263842", "gainsboro=14474460", "ghostwhite=16775416", "gold=55295",
                "goldenrod=2139610", "greenyellow=3145645", "honeydew=15794160", "hotpink=11823615", "indianred=6053069",
                "indigo=8519755", "ivory=15794175", "khaki=9234160", "lavender=16443110", "lavenderblush=16118015",
                "lawngreen=64636", "lemonchiffon=13499135", "lightblue=15128749", "lightcoral=8421616", "lightcyan=16777184",
                "lightgoldenrodyellow=13826810", "lightgreen=9498256", "lightgrey=13882323", "lightpink=12695295",
                "lightsalmon=8036607", "lightseagreen=11186720", "lightskyblue=16436871", "lightslategray=10061943",
                "lightsteelblue=14599344", "lightyellow=14745599", "limegreen=3329330", "linen=15134970", "mediumaquamarine=11193702",
                "mediumblue=13434880", "mediumorchid=13850042", "mediumpurple=14381203", "mediumseagreen=7451452",
                "mediumslateblue=15624315", "mediumspringgreen=10156544", "mediumturquoise=13422920", "mediumvioletred=8721863",
                "midnightblue=7346457", "mintcream=16449525", "mistyrose=14804223", "moccasin=11920639", "navajowhite=11394815",
                "oldlace=15136253", "olivedrab=2330219", "orange=42495", "orangered=17919", "orchid=14053594",
                "palegoldenrod=11200750", "palegreen=10025880", "paleturquoise=15658671", "palevioletred=9662683",
                "papayawhip=14020607", "peachpuff=12180223", "peru=4163021", "pink=13353215", "plum=14524637", "powderblue=15130800",
                "rosybrown=9408444", "royalblue=14772545", "saddlebrown=1262987", "salmon=7504122", "sandybrown=6333684",
                "seagreen=5737262", "seashell=15660543", "sienna=2970272", "skyblue=15453831", "slateblue=13458026",
                "slategray=9470064", "snow=16448255", "springgreen=8388352", "steelblue=11829830", "tan=9221330", "thistle=14204888",
                "tomato=4678655", "turquoise=13688896", "violet=15631086", "wheat=11788021", "whitesmoke=16119285",
                "yellowgreen=3329434" };

        // keys may contain '=' themselves, so the code follows the last one
        for (int i = 0; i < valueCodesProps.length; i++) {
            // Splitting at the last equals sign keeps keys that begin with or contain '=' whole.
            // For "=Globals!PageNumber=300", lastIndexOf finds the equals sign before 300, so the
            // key is "=Globals!PageNumber" and the code is 300; splitting at the first '=' would
            // give index 0 and a key that loses the whole expression. Several names share one
            // code, for example Integer, Float, System.Int32 and Double all map to 6. Some keys
            // appear twice with the same code, such as String=11, DateTime=15 and Boolean=8, which
            // are listed among both the data types and the aliases, so the later put stores the
            // same number again.
            valueCodes.put(valueCodesProps[i].substring(0, valueCodesProps[i].lastIndexOf('=')),
                    Integer.valueOf(valueCodesProps[i].substring(valueCodesProps[i].lastIndexOf('=') + 1)).intValue());
        }
    }

    /**
     * Returns the index of the given element name.
     *
     * @param name the element name
     * @return the element index
     */
    public static int getElementIndex(String name) {
        // Passes the name straight to the elementIndexes map filled by the static initializer. The
        // key must match a listed name exactly as written, so "Textbox" returns 86 and "TableCell"
        // returns 175. What comes back for a name that is not listed depends on how StringIntMap
        // handles a missing key, so callers that can meet names that are not listed should allow
        // for that.
        return elementIndexes.get(name);
    }

    /**
     * Returns the code of the given value name.
     *
     * @param name the value name
     * @return the value code
     */
    public static int getValueCode(String name) {
        // Reads valueCodes the same way. Keys are taken exactly as listed, including their literal
        // prefixes and punctuation: "Fields!" gives 315, "=Globals!TotalPages" gives 301 and
        // "System.Byte[]" gives 14. Because many names share a code, a code cannot be turned back
        // into a single name, and callers should compare codes, not names, when they only need the
        // kind of value.
        return valueCodes.get(name);
    }
}
