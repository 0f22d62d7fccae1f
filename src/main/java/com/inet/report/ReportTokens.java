/*
 * Builds two static lookup tables that turn the text of a report definition into integers. Element
 * names become dense tokens. Literal strings become tokens for global expressions, data types,
 * data providers, and command and connection kinds, or become packed colour values. Both maps are
 * filled by the static initializer when the class is first initialized, so indexOfElement and
 * indexOfLiteral need no setup call. The two maps are separate number spaces, so the same integer
 * can mean different things depending on which map produced it: 6 is Body among elements and
 * Integer among literals.
 */
package com.inet.report;

import com.inet.report.list.IntMap;

/**
 * Token dictionary for the element names and literals of a report.
 */
public final class ReportTokens {

    /**
     * Map for element names.
     */
    public static IntMap elementNames = new IntMap();

    /**
     * Map for other Strings used in the Report structure.
     */
    public static IntMap literalNames = new IntMap();

    static {
        // Element tokens are dense, running from 0 through 281 with no gaps. Each name must keep
        // its number, because callers compare the result of indexOfElement against these exact
        // values. A new element should take the next free number, 282 at present, rather than
        // renumber existing entries.
        elementNames.put( "Report", 0 );
        // Each call maps one exact name to one int. The second argument is what indexOfElement
        // hands back, so the number written here, not the position of the call, is what callers
        // see, and moving a line leaves its token unchanged.
        elementNames.put( "Description", 1 );
        elementNames.put( "Author", 2 );
        elementNames.put( "AutoRefresh", 3 );
        elementNames.put( "DataSources", 4 );
        elementNames.put( "DataSets", 5 );
        elementNames.put( "Body", 6 );
        elementNames.put( "ReportParameters", 7 );
        elementNames.put( "Custom", 8 );
        elementNames.put( "Code", 9 );
        // The map records only the token, not any type, unit or parent for the name. PageHeight 13
        // and Height 75 are therefore unrelated numbers, even though one name contains the other.
        elementNames.put( "Width", 10 );
        elementNames.put( "PageHeader", 11 );
        elementNames.put( "PageFooter", 12 );
        elementNames.put( "PageHeight", 13 );
        elementNames.put( "PageWidth", 14 );
        elementNames.put( "LeftMargin", 15 );
        elementNames.put( "RightMargin", 16 );
        elementNames.put( "TopMargin", 17 );
        elementNames.put( "BottomMargin", 18 );
        elementNames.put( "EmbeddedImages", 19 );
        elementNames.put( "Language", 20 );
        elementNames.put( "CodeModules", 21 );
        elementNames.put( "Classes", 22 );
        elementNames.put( "DataTransform", 23 );
        elementNames.put( "DataSchema", 24 );
        elementNames.put( "DataElementName", 25 );
        elementNames.put( "DataElementStyle", 26 );
        // Tokens 27 to 45 hold the parameter entries, from ReportParameter through Values. Name at
        // 36 sits inside this run, but the key is the bare name, so every element called Name gets
        // 36 whatever its parent.
        elementNames.put( "ReportParameter", 27 );
        elementNames.put( "DataType", 28 );
        elementNames.put( "Nullable", 29 );
        elementNames.put( "DefaultValue", 30 );
        elementNames.put( "AllowBlank", 31 );
        elementNames.put( "Prompt", 32 );
        elementNames.put( "ValidValues", 33 );
        elementNames.put( "MultiValue", 34 );
        elementNames.put( "UsedInQuery", 35 );
        elementNames.put( "Name", 36 );
        elementNames.put( "DataSetReference", 37 );
        elementNames.put( "ParameterValues", 38 );
        elementNames.put( "DataSetName", 39 );
        elementNames.put( "ValueField", 40 );
        elementNames.put( "LabelField", 41 );
        elementNames.put( "ParameterValue", 42 );
        elementNames.put( "Value", 43 );
        elementNames.put( "Label", 44 );
        elementNames.put( "Values", 45 );
        // DataSet opens the run 46 to 69 for data sets, fields, queries and data sources.
        // Collation 50 sits between CaseSensitivity 49 and AccentSensitivity 51, so the
        // sensitivity tokens are not one unbroken run.
        elementNames.put( "DataSet", 46 );
        elementNames.put( "Fields", 47 );
        elementNames.put( "Query", 48 );
        elementNames.put( "CaseSensitivity", 49 );
        elementNames.put( "Collation", 50 );
        elementNames.put( "AccentSensitivity", 51 );
        elementNames.put( "KanatypeSensitivity", 52 );
        elementNames.put( "WidthSensitivity", 53 );
        elementNames.put( "Filters", 54 );
        elementNames.put( "Field", 55 );
        elementNames.put( "DataField", 56 );
        elementNames.put( "DataSourceName", 57 );
        // CommandType 58 is an element token. The command type words StoredProcedure and
        // TableDirect are registered separately as literals 326 and 327, so they are resolved
        // through indexOfLiteral instead.
        elementNames.put( "CommandType", 58 );
        elementNames.put( "CommandText", 59 );
        elementNames.put( "QueryParameters", 60 );
        elementNames.put( "Timeout", 61 );
        elementNames.put( "DataSource", 62 );
        elementNames.put( "Transaction", 63 );
        elementNames.put( "ConnectionProperties", 64 );
        elementNames.put( "DataSourceReference", 65 );
        elementNames.put( "DataProvider", 66 );
        elementNames.put( "ConnectString", 67 );
        elementNames.put( "IntegratedSecurity", 68 );
        elementNames.put( "QueryParameter", 69 );
        // CodeModule 70 and the class entries 71 to 73 have tokens unrelated to CodeModules 21 and
        // Classes 22. Singular and plural names are separate keys, and the name registered at 71
        // is ClassProp.
        elementNames.put( "CodeModule", 70 );
        elementNames.put( "ClassProp", 71 );
        elementNames.put( "ClassName", 72 );
        elementNames.put( "InstanceName", 73 );
        // Width was registered at 10 and Height comes at 75, so the two size names differ by 65,
        // and neither token can be computed from the other.
        elementNames.put( "ReportItems", 74 );
        elementNames.put( "Height", 75 );
        elementNames.put( "Columns", 76 );
        elementNames.put( "ColumnSpacing", 77 );
        elementNames.put( "Style", 78 );
        elementNames.put( "PrintOnFirstPage", 79 );
        elementNames.put( "PrintOnLastPage", 80 );
        elementNames.put( "EmbeddedImage", 81 );
        elementNames.put( "MIMEType", 82 );
        elementNames.put( "ImageData", 83 );
        // The item kinds Line through CustomReportItem occupy the ten consecutive tokens 84 to 93.
        // A range test such as token >= 84 && token <= 93 holds for exactly these names only while
        // none is renumbered and nothing is inserted between them.
        elementNames.put( "Line", 84 );
        elementNames.put( "Rectangle", 85 );
        elementNames.put( "Textbox", 86 );
        elementNames.put( "Image", 87 );
        elementNames.put( "Subreport", 88 );
        elementNames.put( "List", 89 );
        elementNames.put( "Matrix", 90 );
        elementNames.put( "Table", 91 );
        elementNames.put( "Chart", 92 );
        elementNames.put( "CustomReportItem", 93 );
        // Tokens 94 to 98 cover the action and drillthrough entries. ReportName 97 here is
        // unrelated to the literal =Globals!ReportName, which lives in the other map with token
        // 303.
        elementNames.put( "Hyperlink", 94 );
        elementNames.put( "Drillthrough", 95 );
        elementNames.put( "BookmarkLink", 96 );
        elementNames.put( "ReportName", 97 );
        elementNames.put( "Parameters", 98 );
        elementNames.put( "Hidden", 99 );
        elementNames.put( "ToggleItem", 100 );
        elementNames.put( "Action", 101 );
        // Top 102 and Left 103 are adjacent, but Right 265 and Bottom 266 come much later. The
        // four position names therefore do not form one block, and code needing all four must list
        // each token.
        elementNames.put( "Top", 102 );
        elementNames.put( "Left", 103 );
        elementNames.put( "ZIndex", 104 );
        elementNames.put( "Visibility", 105 );
        elementNames.put( "ToolTip", 106 );
        elementNames.put( "LinkToChild", 107 );
        elementNames.put( "Bookmark", 108 );
        elementNames.put( "RepeatWith", 109 );
        // Names sharing the ElementOutput suffix get no shared number. The others are
        // DataInstanceElementOutput 130, CellDataElementOutput 146, DetailDataElementOutput 168
        // and ChartElementOutput 189.
        elementNames.put( "DataElementOutput", 110 );
        elementNames.put( "PageBreakAtStart", 111 );
        elementNames.put( "PageBreakAtEnd", 112 );
        elementNames.put( "CanGrow", 113 );
        elementNames.put( "CanShrink", 114 );
        elementNames.put( "HideDuplicates", 115 );
        elementNames.put( "ToggleImage", 116 );
        elementNames.put( "InitialState", 117 );
        elementNames.put( "Source", 118 );
        elementNames.put( "Sizing", 119 );
        elementNames.put( "NoRows", 120 );
        elementNames.put( "MergeTransactions", 121 );
        elementNames.put( "Type", 122 );
        elementNames.put( "Parameter", 123 );
        elementNames.put( "Omit", 124 );
        elementNames.put( "KeepTogether", 125 );
        // Grouping 126 and Sorting 127 start a run that ends at Direction 137. GroupExpressions
        // 131 and GroupExpression 134 are distinct keys three apart.
        elementNames.put( "Grouping", 126 );
        elementNames.put( "Sorting", 127 );
        elementNames.put( "FillPage", 128 );
        elementNames.put( "DataInstanceName", 129 );
        elementNames.put( "DataInstanceElementOutput", 130 );
        elementNames.put( "GroupExpressions", 131 );
        elementNames.put( "Parent", 132 );
        elementNames.put( "DataCollectionName", 133 );
        elementNames.put( "GroupExpression", 134 );
        elementNames.put( "SortBy", 135 );
        elementNames.put( "SortExpression", 136 );
        elementNames.put( "Direction", 137 );
        elementNames.put( "Corner", 138 );
        // Matrix names run from Corner 138 to MatrixCell 160. Plural names precede their singular
        // forms by no fixed distance: ColumnGroupings 139 against ColumnGrouping 147 is 8 apart,
        // RowGroupings 140 against RowGrouping 152 is 12.
        elementNames.put( "ColumnGroupings", 139 );
        elementNames.put( "RowGroupings", 140 );
        elementNames.put( "MatrixRows", 141 );
        elementNames.put( "MatrixColumns", 142 );
        elementNames.put( "LayoutDirection", 143 );
        elementNames.put( "GroupsBeforeRowHeaders", 144 );
        elementNames.put( "CellDataElementName", 145 );
        elementNames.put( "CellDataElementOutput", 146 );
        elementNames.put( "ColumnGrouping", 147 );
        elementNames.put( "DynamicColumns", 148 );
        elementNames.put( "StaticColumns", 149 );
        elementNames.put( "Subtotal", 150 );
        elementNames.put( "StaticColumn", 151 );
        elementNames.put( "RowGrouping", 152 );
        elementNames.put( "DynamicRows", 153 );
        elementNames.put( "StaticRows", 154 );
        elementNames.put( "StaticRow", 155 );
        elementNames.put( "Position", 156 );
        elementNames.put( "MatrixColumn", 157 );
        elementNames.put( "MatrixRow", 158 );
        elementNames.put( "MatrixCells", 159 );
        elementNames.put( "MatrixCell", 160 );
        // Table names run from TableColumns 161 to ColSpan 176. Header 162, Details 164 and Footer
        // 165 are separate from the PageHeader 11 and PageFooter 12 tokens.
        elementNames.put( "TableColumns", 161 );
        elementNames.put( "Header", 162 );
        elementNames.put( "TableGroups", 163 );
        elementNames.put( "Details", 164 );
        elementNames.put( "Footer", 165 );
        elementNames.put( "DetailDataElementName", 166 );
        elementNames.put( "DetailDataCollectionName", 167 );
        elementNames.put( "DetailDataElementOutput", 168 );
        elementNames.put( "TableColumn", 169 );
        elementNames.put( "TableRows", 170 );
        elementNames.put( "RepeatOnNewPage", 171 );
        elementNames.put( "TableRow", 172 );
        elementNames.put( "TableCells", 173 );
        elementNames.put( "TableGroup", 174 );
        elementNames.put( "TableCell", 175 );
        elementNames.put( "ColSpan", 176 );
        // Chart names begin at Subtype 177 and continue through legend, axis, series and three-D
        // entries. They end at ShowGridLines 237, directly before BorderColor 238.
        elementNames.put( "Subtype", 177 );
        elementNames.put( "SeriesGroupings", 178 );
        elementNames.put( "CategoryGroupings", 179 );
        elementNames.put( "ChartData", 180 );
        elementNames.put( "Legend", 181 );
        elementNames.put( "CategoryAxis", 182 );
        elementNames.put( "ValueAxis", 183 );
        elementNames.put( "Title", 184 );
        elementNames.put( "PointWidth", 185 );
        elementNames.put( "Palette", 186 );
        elementNames.put( "ThreeDProperties", 187 );
        elementNames.put( "PlotArea", 188 );
        elementNames.put( "ChartElementOutput", 189 );
        elementNames.put( "SeriesGrouping", 190 );
        elementNames.put( "DynamicSeries", 191 );
        elementNames.put( "StaticSeries", 192 );
        elementNames.put( "StaticMember", 193 );
        elementNames.put( "CategoryGrouping", 194 );
        elementNames.put( "DynamicCategories", 195 );
        elementNames.put( "StaticCategories", 196 );
        elementNames.put( "Caption", 197 );
        elementNames.put( "Visible", 198 );
        elementNames.put( "Layout", 199 );
        elementNames.put( "InsidePlotArea", 200 );
        // Axis 201 has its own token, apart from CategoryAxis 182 and ValueAxis 183. The axis
        // settings 202 to 215 follow it, with Min 213 and Max 214 adjacent.
        elementNames.put( "Axis", 201 );
        elementNames.put( "Margin", 202 );
        elementNames.put( "MajorTickMarks", 203 );
        elementNames.put( "MinorTickMarks", 204 );
        elementNames.put( "MajorGridLines", 205 );
        elementNames.put( "MinorGridLines", 206 );
        elementNames.put( "MajorInterval", 207 );
        elementNames.put( "MinorInterval", 208 );
        elementNames.put( "Reverse", 209 );
        elementNames.put( "CrossAt", 210 );
        elementNames.put( "Interlaced", 211 );
        elementNames.put( "Scalar", 212 );
        elementNames.put( "Min", 213 );
        elementNames.put( "Max", 214 );
        elementNames.put( "LogScale", 215 );
        elementNames.put( "ChartSeries", 216 );
        elementNames.put( "DataPoints", 217 );
        elementNames.put( "PlotType", 218 );
        elementNames.put( "DataPoint", 219 );
        elementNames.put( "DataValues", 220 );
        elementNames.put( "DataLabel", 221 );
        elementNames.put( "Marker", 222 );
        elementNames.put( "DataValue", 223 );
        elementNames.put( "Rotation", 224 );
        elementNames.put( "Size", 225 );
        elementNames.put( "Enabled", 226 );
        elementNames.put( "ProjectionMode", 227 );
        elementNames.put( "Inclination", 228 );
        elementNames.put( "Perspective", 229 );
        elementNames.put( "HeightRatio", 230 );
        elementNames.put( "DepthRatio", 231 );
        elementNames.put( "Shading", 232 );
        elementNames.put( "GapDepth", 233 );
        elementNames.put( "WallThickness", 234 );
        elementNames.put( "DrawingStyle", 235 );
        elementNames.put( "Clustered", 236 );
        elementNames.put( "ShowGridLines", 237 );
        // The run from BorderColor 238 to BackgroundRepeat 267 spans thirty tokens. It also
        // includes Default 264, Right 265 and Bottom 266.
        elementNames.put( "BorderColor", 238 );
        elementNames.put( "BorderStyle", 239 );
        elementNames.put( "BorderWidth", 240 );
        elementNames.put( "BackgroundColor", 241 );
        elementNames.put( "BackgroundGradientType", 242 );
        elementNames.put( "BackgroundGradientEndColor", 243 );
        elementNames.put( "BackgroundImage", 244 );
        elementNames.put( "FontStyle", 245 );
        elementNames.put( "FontFamily", 246 );
        elementNames.put( "FontSize", 247 );
        elementNames.put( "FontWeight", 248 );
        elementNames.put( "Format", 249 );
        elementNames.put( "TextDecoration", 250 );
        elementNames.put( "TextAlign", 251 );
        elementNames.put( "VerticalAlign", 252 );
        // Color 253 is an element token only. Colour words such as red are looked up in
        // literalNames, where the result is a packed colour value, not a token.
        elementNames.put( "Color", 253 );
        elementNames.put( "PaddingLeft", 254 );
        elementNames.put( "PaddingRight", 255 );
        elementNames.put( "PaddingTop", 256 );
        elementNames.put( "PaddingBottom", 257 );
        elementNames.put( "LineHeight", 258 );
        elementNames.put( "WritingMode", 259 );
        elementNames.put( "UnicodeBiDi", 260 );
        elementNames.put( "Calendar", 261 );
        elementNames.put( "NumeralLanguage", 262 );
        elementNames.put( "NumeralVariant", 263 );
        elementNames.put( "Default", 264 );
        elementNames.put( "Right", 265 );
        elementNames.put( "Bottom", 266 );
        elementNames.put( "BackgroundRepeat", 267 );
        // Filter names run from Filter 268 to FilterValue 272, while the plural Filters was given
        // 54 much earlier.
        elementNames.put( "Filter", 268 );
        elementNames.put( "FilterExpression", 269 );
        elementNames.put( "Operator", 270 );
        elementNames.put( "FilterValues", 271 );
        elementNames.put( "FilterValue", 272 );
        // SizeType 273 and the grid entries DrawGrid 274 to GridSpacing 276 close the first run of
        // element registrations.
        elementNames.put( "SizeType", 273 );
        elementNames.put( "DrawGrid", 274 );
        elementNames.put( "SnapToGrid", 275 );
        elementNames.put( "GridSpacing", 276 );

        // These entries continue the element numbering directly after 276. Nothing else in this
        // file reserves the numbers from 282 upward, so they are the next ones free.
        elementNames.put( "DefaultName", 277 );
        // Together with DataSourceID 279, ReportID 280 and UseGenericDesigner 281, these bring the
        // table to 282 names, tokens 0 through 281.
        elementNames.put( "TypeName", 278 );
        elementNames.put( "DataSourceID", 279 );
        elementNames.put( "ReportID", 280 );
        elementNames.put( "UseGenericDesigner", 281 );

        //***********************************************************************
        // Literals
        //***********************************************************************
        literalNames.put( "=Globals!PageNumber", 300 );
        // The four global expressions 300 to 303 are keyed by the whole expression text, including
        // the leading equals sign and the Globals! prefix. They are not keyed by the member name
        // alone.
        literalNames.put( "=Globals!TotalPages", 301 );
        literalNames.put( "=Globals!ReportFolder", 302 );
        literalNames.put( "=Globals!ReportName", 303 );
        // These two prefixes are stored without a member name, so a plain lookup only matches the
        // bare prefix text. Their numbers are deliberately not in ascending order of insertion:
        // "Fields!" is 315 and "Globals!" is 312.
        literalNames.put( "Fields!", 315 );
        literalNames.put( "Globals!", 312 );

        // This text decoration keyword sits inside the Globals range of numbers, between 303 and
        // 312. It is a single literal with its own token, not a member of the Globals group.
        literalNames.put( "LineThrough", 311 );

        // Data type literals.
        literalNames.put( "DateTime", 15 );
        // Data type literals map to small numbers: DateTime 15, Boolean 8, Integer and Float 6,
        // String 11. These fall in the range of element tokens, but they are looked up in the
        // other map.
        literalNames.put( "Boolean", 8 );
        literalNames.put( "Integer", 6 );
        // Float gets 6, the same as Integer, so indexOfLiteral returns one shared token for both
        // type names.
        literalNames.put( "Float", 6 );
        literalNames.put( "String", 11 );

        // Data provider literals.
        literalNames.put( "SQL", 321 );
        // Provider tokens run from 321 to 324. No literal in this block has a value from 316 to
        // 320, or 325.
        literalNames.put( "OLEDB", 322 );
        literalNames.put( "ORACLE", 323 );
        literalNames.put( "ODBC", 324 );

        // Data provider library names, mapped to the same tokens.
        literalNames.put( "pdssql.dll", 321 );
        literalNames.put( "######", 322 );
        literalNames.put( "pdsora7.dll", 323 );
        literalNames.put( "pdsodbc.dll", 324 );

        // Additional (common) Types in VB and C#.
        literalNames.put( "System.Int32", 6 );
        // The qualified names System.Int32 through System.Byte all map onto 6, the token shared by
        // Integer and Float. Integral and floating types such as System.Int16 and System.Double
        // therefore give the same result.
        literalNames.put( "System.Int16", 6 );
        literalNames.put( "System.Decimal", 6 );
        literalNames.put( "System.Double", 6 );
        literalNames.put( "System.Single", 6 );
        literalNames.put( "System.Byte", 6 );
        // System.Byte[] and System.Object share 14, and System.Guid shares 11 with System.String.
        // The brackets are part of the key, so Byte[] gives 14 while Byte gives 6.
        literalNames.put( "System.Byte[]", 14 );
        literalNames.put( "System.Object", 14 );
        literalNames.put( "System.Guid", 11 );
        literalNames.put( "System.String", 11 );
        literalNames.put( "System.DateTime", 15 );
        literalNames.put( "System.Boolean", 8 );
        // The short forms from Int32 to String repeat the qualified names without the System.
        // prefix and carry identical tokens. Either spelling resolves to the same number.
        literalNames.put( "Int32", 6 );
        literalNames.put( "Int16", 6 );
        literalNames.put( "Decimal", 6 );
        literalNames.put( "Double", 6 );
        literalNames.put( "Single", 6 );
        literalNames.put( "Byte", 6 );
        literalNames.put( "Byte[]", 14 );
        literalNames.put( "Object", 14 );
        literalNames.put( "Guid", 11 );
        literalNames.put( "String", 11 );
        // "DateTime", "Boolean" and "String" are already registered above with the same values.
        // Putting them again here leaves the map's result for those keys unchanged, so they must
        // not be given different numbers in only one place.
        literalNames.put( "DateTime", 15 );
        literalNames.put( "Boolean", 8 );

        // Command type literals.
        literalNames.put( "StoredProcedure", 326 );
        // TableDirect 327 follows StoredProcedure 326, between the provider tokens ending at 324
        // and the connection tokens starting at 328.
        literalNames.put( "TableDirect", 327 );

        // Connection literals.
        literalNames.put( "Database", 328 );
        // External 329 is the last numbered literal token. Every entry after this line is a colour
        // whose value is the colour itself, not a token.
        literalNames.put( "External", 329 );

        // HTML color literals, stored as BGR values.
        literalNames.put( "black", 0x00000000 );
        // Each colour packs red in the lowest byte, green in the middle byte and blue in the third
        // byte, with the top byte zero. Maroon 0x00000080 thus means red 128, green 0, blue 0.
        literalNames.put( "maroon", 0x00000080 );
        literalNames.put( "green", 0x00008000 );
        literalNames.put( "olive", 0x00008080 );
        literalNames.put( "navy", 0x00800000 );
        literalNames.put( "purple", 0x00800080 );
        literalNames.put( "teal", 0x00808000 );
        literalNames.put( "gray", 0x00808080 );
        literalNames.put( "silver", 0x00c0c0c0 );
        // The basic colour names use only the component levels 0x00, 0x80, 0xc0 and 0xff. Red
        // 0x000000ff has 255 in the low byte, while blue 0x00ff0000 has 255 in the third byte.
        literalNames.put( "red", 0x000000ff );
        literalNames.put( "lime", 0x0000ff00 );
        literalNames.put( "yellow", 0x0000ffff );
        literalNames.put( "blue", 0x00ff0000 );
        literalNames.put( "fuchsia", 0x00ff00ff );
        literalNames.put( "aqua", 0x00ffff00 );
        // Black at 0 and white at 0x00ffffff are the ends of the range. Every colour here fits in
        // 24 bits, so each colour value lies between 0 and 16777215.
        literalNames.put( "white", 0x00ffffff );

        // Further CSS color literals.
        literalNames.put( "aliceblue", 0x00fff8f0 );
        // Antiquewhite 0x00d7ebfa unpacks as red 0xfa (250), green 0xeb (235) and blue 0xd7 (215).
        // A colour copied in the usual RGB hex order must have its first and last bytes swapped
        // before being entered here.
        literalNames.put( "antiquewhite", 0x00d7ebfa );
        literalNames.put( "aquamarine", 0x00d4ff7f );
        literalNames.put( "azure", 0x00fffff0 );
        literalNames.put( "beige", 0x00dcf5f5 );
        literalNames.put( "blueviolet", 0x00e22b8a );
        literalNames.put( "brown", 0x002a2aa5 );
        literalNames.put( "burlywood", 0x0087b8de );
        literalNames.put( "cadetblue", 0x00a09e5f );
        literalNames.put( "chartreuse", 0x0000ff7f );
        literalNames.put( "chocolate", 0x001e69d2 );
        literalNames.put( "coral", 0x00507fff );
        literalNames.put( "cornflowerblue", 0x00ed9564 );
        literalNames.put( "cornsilk", 0x00dcf8ff );
        literalNames.put( "crimson", 0x003c14dc );
        literalNames.put( "darkblue", 0x008b0000 );
        literalNames.put( "darkcyan", 0x008b8b00 );
        literalNames.put( "darkgoldenrod", 0x000b86b8 );
        literalNames.put( "darkgray", 0x00a9a9a9 );
        literalNames.put( "darkgreen", 0x00006400 );
        literalNames.put( "darkkhaki", 0x006bb7bd );
        literalNames.put( "darkmagenta", 0x008b008b );
        literalNames.put( "darkolivegreen", 0x002f6b55 );

        // Darkorange 0x00008cff gives red 255, green 140 and blue 0. The digits appear reversed
        // against RGB notation because red occupies the low byte.
        literalNames.put( "darkorange", 0x00008cff );
        literalNames.put( "darkorchid", 0x00cc3299 );
        literalNames.put( "darkred", 0x0000008b );
        literalNames.put( "darksalmon", 0x007a96e9 );
        literalNames.put( "darkseagreen", 0x008fbc8f );
        literalNames.put( "darkslateblue", 0x008b3d48 );
        literalNames.put( "darkslategray", 0x004f4f2f );
        literalNames.put( "darkturquoise", 0x00d1ce00 );
        literalNames.put( "darkviolet", 0x00d30094 );
        literalNames.put( "deeppink", 0x009314ff );
        literalNames.put( "deepskyblue", 0x00ffbf00 );
        literalNames.put( "dimgray", 0x00696969 );
        literalNames.put( "dodgerblue", 0x00ff901e );
        literalNames.put( "firebrick", 0x002222b2 );
        literalNames.put( "floralwhite", 0x00f0faff );
        literalNames.put( "forestgreen", 0x00228b22 );
        literalNames.put( "gainsboro", 0x00dcdcdc );
        literalNames.put( "ghostwhite", 0x00fff8f8 );
        // Gold 0x0000d7ff, goldenrod 0x0020a5da and palegoldenrod 0x00aae8ee are separate keys,
        // each with its own unrelated value.
        literalNames.put( "gold", 0x0000d7ff );
        literalNames.put( "goldenrod", 0x0020a5da );
        literalNames.put( "greenyellow", 0x002fffad );
        literalNames.put( "honeydew", 0x00f0fff0 );
        literalNames.put( "hotpink", 0x00b469ff );
        literalNames.put( "indianred", 0x005c5ccd );
        literalNames.put( "indigo", 0x0082004b );
        literalNames.put( "ivory", 0x00f0ffff );
        literalNames.put( "khaki", 0x008ce6f0 );
        literalNames.put( "lavender", 0x00fae6e6 );
        literalNames.put( "lavenderblush", 0x00f5f0ff );
        literalNames.put( "lawngreen", 0x0000fc7c );
        literalNames.put( "lemonchiffon", 0x00cdfaff );
        literalNames.put( "lightblue", 0x00e6d8ad );
        literalNames.put( "lightcoral", 0x008080f0 );
        literalNames.put( "lightcyan", 0x00ffffe0 );
        literalNames.put( "lightgoldenrodyellow", 0x00d2fafa );
        literalNames.put( "lightgreen", 0x0090ee90 );
        // Lightgrey is spelled with an e, while gray, darkgray, dimgray, slategray and
        // lightslategray use an a. Only the spellings registered here are keys.
        literalNames.put( "lightgrey", 0x00d3d3d3 );
        literalNames.put( "lightpink", 0x00c1b6ff );
        literalNames.put( "lightsalmon", 0x007aa0ff );
        literalNames.put( "lightseagreen", 0x00aab220 );
        literalNames.put( "lightskyblue", 0x00face87 );
        literalNames.put( "lightslategray", 0x00998877 );
        literalNames.put( "lightsteelblue", 0x00dec4b0 );
        literalNames.put( "lightyellow", 0x00e0ffff );
        literalNames.put( "limegreen", 0x0032cd32 );
        literalNames.put( "linen", 0x00e6f0fa );
        literalNames.put( "mediumaquamarine", 0x00aacd66 );
        literalNames.put( "mediumblue", 0x00cd0000 );
        literalNames.put( "mediumorchid", 0x00d355ba );

        // Mediumpurple 0x00db7093 unpacks as red 0x93 (147), green 0x70 (112) and blue 0xdb (219).
        // Blue is the largest component, as the high byte shows.
        literalNames.put( "mediumpurple", 0x00db7093 );
        literalNames.put( "mediumseagreen", 0x0071b33c );
        literalNames.put( "mediumslateblue", 0x00ee687b );
        literalNames.put( "mediumspringgreen", 0x009afa00 );
        literalNames.put( "mediumturquoise", 0x00ccd148 );
        literalNames.put( "mediumvioletred", 0x008515c7 );
        literalNames.put( "midnightblue", 0x00701919 );
        literalNames.put( "mintcream", 0x00fafff5 );
        literalNames.put( "mistyrose", 0x00e1e4ff );
        literalNames.put( "moccasin", 0x00b5e4ff );
        literalNames.put( "navajowhite", 0x00addeff );
        literalNames.put( "oldlace", 0x00e6f5fd );
        literalNames.put( "olivedrab", 0x00238e6b );
        // Orange 0x0000a5ff and orangered 0x000045ff differ only in the middle byte: green 165
        // against 69. Red stays 255 and blue stays 0.
        literalNames.put( "orange", 0x0000a5ff );
        literalNames.put( "orangered", 0x000045ff );
        literalNames.put( "orchid", 0x00d670da );
        literalNames.put( "palegoldenrod", 0x00aae8ee );
        literalNames.put( "palegreen", 0x0098fb98 );
        literalNames.put( "paleturquoise", 0x00eeeeaf );
        literalNames.put( "palevioletred", 0x009370db );
        literalNames.put( "papayawhip", 0x00d5efff );
        literalNames.put( "peachpuff", 0x00b9daff );
        literalNames.put( "peru", 0x003f85cd );
        literalNames.put( "pink", 0x00cbc0ff );
        literalNames.put( "plum", 0x00dda0dd );
        literalNames.put( "powderblue", 0x00e6e0b0 );
        literalNames.put( "rosybrown", 0x008f8fbc );
        literalNames.put( "royalblue", 0x00e16941 );
        literalNames.put( "saddlebrown", 0x0013458b );
        literalNames.put( "salmon", 0x007280fa );
        literalNames.put( "sandybrown", 0x0060a4f4 );
        literalNames.put( "seagreen", 0x00578b2e );
        literalNames.put( "seashell", 0x00eef5ff );
        literalNames.put( "sienna", 0x002d52a0 );
        literalNames.put( "skyblue", 0x00ebce87 );
        literalNames.put( "slateblue", 0x00cd5a6a );
        literalNames.put( "slategray", 0x00908070 );
        literalNames.put( "snow", 0x00fafaff );
        literalNames.put( "springgreen", 0x007fff00 );
        literalNames.put( "steelblue", 0x00b48246 );
        literalNames.put( "tan", 0x008cb4d2 );
        literalNames.put( "thistle", 0x00d8bfd8 );
        literalNames.put( "tomato", 0x004763ff );
        literalNames.put( "turquoise", 0x00d0e040 );
        literalNames.put( "violet", 0x00ee82ee );
        literalNames.put( "wheat", 0x00b3def5 );

        // Whitesmoke 0x00f5f5f5 has three equal bytes, so its BGR and RGB readings coincide, as
        // they do for gainsboro 0x00dcdcdc. Yellowgreen 0x0032cd9a, the last entry, reads red 154,
        // green 205 and blue 50.
        literalNames.put( "whitesmoke", 0x00f5f5f5 );
        literalNames.put( "yellowgreen", 0x0032cd9a );
    }

    /**
     * Get the index of the element.
     *
     * @param element element
     * @return index of an element
     */
    public static int indexOfElement( String element ) {
        // This returns whatever the map yields for the exact element name. Names differing only in
        // letter case are not the same key.
        return elementNames.get( element );
    }

    /**
     * Get the index of the literal.
     *
     * @param literal literal
     * @return index of an literal
     */
    public static int indexOfLiteral( String literal ) {
        // This returns whatever the map yields for the exact literal text. The result can be a
        // type, provider or command token, or a packed BGR color; the caller must know from
        // context which kind of literal it asked for, since a color value such as 0x00000080 is
        // just an int like any token.
        return literalNames.get( literal );
    }

}
