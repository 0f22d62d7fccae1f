/*
 * Lists the element names that the report XML reader recognises. Each constant carries a flag
 * telling whether that element only wraps other elements and holds no value of its own. A static
 * map, built once when the class initialises, links each exact element name to its constant.
 * getValueOf looks names up in that map and falls back to Unknown for anything not registered.
 * Adding a tag therefore needs both a new constant and a matching put in the static block, and
 * only the constructor argument decides the group flag; neither the heading comments nor the
 * position in the list do.
 */
package com.inet.report.parser;

import java.util.HashMap;

/**
 * All possible XML tags used in the report XML.
 *
 */
public enum XMLTag
{
    // title of constant  XMLTag( isGroupTag )
    TextData( false ),
    /**
     * getValueOf finds a constant only if it is also put into tagsByName below.
     */
    Area( false ),
    AreaPair( false ),
    AreaPairProperties( false ),
    AreaProperties( false ),
    Attribute( false ),
    AutomaticScale( false ),
    AxisLineColor( false ),
    AxisTitle( false ),
    Background( false ),
    BarMarginPercent( false ),
    BeanProperty( false ),
    CategoryAxis( false ),
    CategoryGroup( false ),
    ColorBySeries( false ),
    ColorSequence( false ),
    Column( false ),
    CrosstabSection( false ),
    DataAxis( false ),
    DatabaseFields( false ),
    Dataset( false ),
    Datasource( false ),
    DataSourceConfiguration( false ),
    /**
     * A group tag, although listed among the non-property tags.
     */
    DefaultPromptValues( true ),
    DefaultValue( false ),
    DefaultValueProvider( false ),
    DrawConnectedLines( false ),
    DrawOutOfScale( false ),
    Element( false ),
    Field( false ),
    FileReference( false ),
    Footnote( false ),
    Format( false ),
    FormulaFields( false ),
    GridlineColor( false ),
    GridLineFormat( false ),
    GridLineStyle( false ),
    GridlinesVisible( false ),
    GroupNameFields( false ),
    Groups( false ),
    Header( false ),
    ItemLabelGap( false ),
    ItemLabelPosition( false ),
    ItemShape( false ),
    Join( false ),
    Label( false ),
    Legend( false ),
    LegendLayout( false ),
    Link( false ),
    NumberOfDecimalPlaces( false ),
    NumberOfDivisions( false ),
    Orientation( false ),
    Outline( false ),
    Plot( false ),
    PromptFields( false ),
    /**
     * Lower case, matching the element name exactly, since lookup is case-sensitive.
     */
    property( false ),
    PropertyFormula( false ),
    QueryChanges( false ),
    QueryChange( false ),
    RangeNumber( false ),
    Reference( false ),
    Report( false ),
    ReportProperties( false ),
    Section( false ),
    SectionProperties( false ),
    SeriesAxis( false ),
    SeriesGroup( false ),
    ShowCumulativeValues( false ),
    ShowLabel( false ),
    ShowValue( false ),
    SortFields( false ),
    Sql( false ),
    SQLFields( false ),
    StepWidth( false ),
    SubreportLink( false ),
    Subtitle( false ),
    /**
     * Distinct from Summaryfields below: the two spellings map to different constants with
     * different group flags.
     */
    SummaryFields( false ),
    Sums( false ),
    Tablesource( false ),
    TickLabelAdjusting( false ),
    ValueRange( false ),
    ValueRangeList( false ),
    /**
     * Singular Warning is a non-group tag, while the plural Warnings declared last is a group tag,
     * so the two names resolve to constants with opposite isGroupTag results.
     */
    Warning( false ),
    UserFunction( false ),
    /**
     * UserFunction and UserFunctions are declared here but registered near the end of the static
     * block; the order of puts has no effect on lookup.
     */
    UserFunctions( false ),
    // special value for not used tag, they para will be ignored
    Unknown( false ),
    // properties tags
    Chart2Properties( true ),
    CommonProperties( true ),
    Database( true ),
    GeneralJavaBeanProperties( true ),
    JavaBeanProperties( true ),
    LineProperties( true ),
    BooleanProperties( true ),
    BorderProperties( true ),
    HyperlinkProperties( true ),
    TextProperties( true ),
    PictureProperties( true ),
    BoxProperties( true ),
    SubreportProperties( true ),
    SubreportLinks( true ),
    FontProperties( true ),
    NumberProperties( true ),
    DateProperties( true ),
    TimeProperties( true ),
    DateTimeProperties( true ),
    StringProperties( true ),
    CrossTabProperties( true ),
    CrossTabRowProperties( true ),
    CrossTabColumnProperties( true ),
    CrossTabCellProperties( true ),
    /**
     * With a lower-case f this is a separate constant from SummaryFields;
     * getValueOf("Summaryfields") gives this one with isGroupTag true, while
     * getValueOf("SummaryFields") gives the other with false.
     */
    Summaryfields( true ),
    /**
     * Not a group tag, although listed among the property tags.
     */
    GroupBySummary( false ),
    SignatureFormProperties( true ),
    FormFieldProperties( true ),
    /**
     * The semicolon ends the constant list; the fields and methods below may only follow it.
     */
    Warnings( true );

    /**
     * Fixed when the constant is created.
     */
    private boolean groupTag;

    /**
     * Creates a new XMLTag from the given parameters.
     *
     * @param groupTag true, if the tag is used for grouping tags
     */
    XMLTag( boolean groupTag )
    {
        // Assigned only here, and no method of the enum changes it afterwards, so each constant
        // keeps the flag it was declared with.
        this.groupTag = groupTag;
    }

    /**
     * Returns true, if the tag is used for grouping tags.<br>
     * These are tags that only contains other tags, but no parameter.
     *
     * @return true, if the tag is used for grouping tags
     */
    public boolean isGroupTag()
    {
        // Gives the constructor argument unchanged, for example true for FontProperties and false
        // for GroupBySummary.
        return groupTag;
    }

    /**
     * Filled once during class initialisation and not changed afterwards, so later reads from
     * several threads see the full map.
     */
    private static HashMap<String, XMLTag> tagsByName = new HashMap<String, XMLTag>();

    /**
     * Filled here rather than in the constructor because enum constructors may not access this
     * static field while the constants are being created.
     */
    static
    {
        // Each key is spelled exactly like its constant, so for these names the map agrees with
        // the built-in valueOf. The difference is that an unregistered or null name gives Unknown
        // here instead of the exception that Enum.valueOf throws.
        tagsByName.put( "TextData", TextData );
        tagsByName.put( "Area", Area );
        tagsByName.put( "AreaPair", AreaPair );
        tagsByName.put( "AreaPairProperties", AreaPairProperties );
        tagsByName.put( "AreaProperties", AreaProperties );
        tagsByName.put( "Attribute", Attribute );
        tagsByName.put( "AutomaticScale", AutomaticScale );
        tagsByName.put( "AxisLineColor", AxisLineColor );
        tagsByName.put( "AxisTitle", AxisTitle );
        tagsByName.put( "Background", Background );
        tagsByName.put( "BarMarginPercent", BarMarginPercent );
        tagsByName.put( "BeanProperty", BeanProperty );
        tagsByName.put( "CategoryAxis", CategoryAxis );
        tagsByName.put( "CategoryGroup", CategoryGroup );
        tagsByName.put( "ColorBySeries", ColorBySeries );
        tagsByName.put( "ColorSequence", ColorSequence );
        tagsByName.put( "Column", Column );
        tagsByName.put( "CrosstabSection", CrosstabSection );
        tagsByName.put( "DataAxis", DataAxis );
        tagsByName.put( "DatabaseFields", DatabaseFields );
        tagsByName.put( "Dataset", Dataset );
        tagsByName.put( "Datasource", Datasource );
        tagsByName.put( "DataSourceConfiguration", DataSourceConfiguration );
        tagsByName.put( "DefaultPromptValues", DefaultPromptValues );
        tagsByName.put( "DefaultValue", DefaultValue );
        tagsByName.put( "DefaultValueProvider", DefaultValueProvider );
        tagsByName.put( "DrawConnectedLines", DrawConnectedLines );
        tagsByName.put( "DrawOutOfScale", DrawOutOfScale );
        tagsByName.put( "Element", Element );
        tagsByName.put( "Field", Field );
        tagsByName.put( "FileReference", FileReference );
        tagsByName.put( "Footnote", Footnote );
        tagsByName.put( "Format", Format );
        tagsByName.put( "FormulaFields", FormulaFields );
        tagsByName.put( "GridlineColor", GridlineColor );
        tagsByName.put( "GridLineFormat", GridLineFormat );
        tagsByName.put( "GridLineStyle", GridLineStyle );
        tagsByName.put( "GridlinesVisible", GridlinesVisible );
        tagsByName.put( "GroupNameFields", GroupNameFields );
        tagsByName.put( "Groups", Groups );
        tagsByName.put( "Header", Header );
        tagsByName.put( "ItemLabelGap", ItemLabelGap );
        tagsByName.put( "ItemLabelPosition", ItemLabelPosition );
        tagsByName.put( "ItemShape", ItemShape );
        tagsByName.put( "Join", Join );
        tagsByName.put( "Label", Label );
        tagsByName.put( "Legend", Legend );
        tagsByName.put( "LegendLayout", LegendLayout );
        tagsByName.put( "Link", Link );
        tagsByName.put( "NumberOfDecimalPlaces", NumberOfDecimalPlaces );
        tagsByName.put( "NumberOfDivisions", NumberOfDivisions );
        tagsByName.put( "Orientation", Orientation );
        tagsByName.put( "Outline", Outline );
        tagsByName.put( "Plot", Plot );
        tagsByName.put( "PromptFields", PromptFields );
        // The key is lower case, so getValueOf("Property") finds nothing and returns Unknown,
        // while getValueOf("property") returns the property constant.
        tagsByName.put( "property", property );
        tagsByName.put( "PropertyFormula", PropertyFormula );
        tagsByName.put( "QueryChanges", QueryChanges );
        tagsByName.put( "QueryChange", QueryChange );
        tagsByName.put( "RangeNumber", RangeNumber );
        tagsByName.put( "Reference", Reference );
        tagsByName.put( "Report", Report );
        tagsByName.put( "ReportProperties", ReportProperties );
        tagsByName.put( "Section", Section );
        tagsByName.put( "SectionProperties", SectionProperties );
        tagsByName.put( "SeriesAxis", SeriesAxis );
        tagsByName.put( "SeriesGroup", SeriesGroup );
        tagsByName.put( "ShowCumulativeValues", ShowCumulativeValues );
        tagsByName.put( "ShowLabel", ShowLabel );
        tagsByName.put( "ShowValue", ShowValue );
        tagsByName.put( "SortFields", SortFields );
        tagsByName.put( "Sql", Sql );
        tagsByName.put( "SQLFields", SQLFields );
        tagsByName.put( "StepWidth", StepWidth );
        tagsByName.put( "SubreportLink", SubreportLink );
        tagsByName.put( "Subtitle", Subtitle );
        // Registered separately from Summaryfields further down; because the keys differ only in
        // the case of one letter and HashMap compares strings exactly, both entries exist side by
        // side.
        tagsByName.put( "SummaryFields", SummaryFields );
        tagsByName.put( "Sums", Sums );
        tagsByName.put( "Tablesource", Tablesource );
        tagsByName.put( "TickLabelAdjusting", TickLabelAdjusting );
        tagsByName.put( "ValueRange", ValueRange );
        tagsByName.put( "ValueRangeList", ValueRangeList );

        // The blank line has no effect. This second run registers the group-flagged tags together
        // with GroupBySummary and a few non-group tags declared earlier.
        tagsByName.put( "Chart2Properties", Chart2Properties );
        tagsByName.put( "CommonProperties", CommonProperties );
        tagsByName.put( "Database", Database );
        tagsByName.put( "GeneralJavaBeanProperties", GeneralJavaBeanProperties );
        tagsByName.put( "JavaBeanProperties", JavaBeanProperties );
        tagsByName.put( "LineProperties", LineProperties );
        tagsByName.put( "BooleanProperties", BooleanProperties );
        tagsByName.put( "BorderProperties", BorderProperties );
        tagsByName.put( "HyperlinkProperties", HyperlinkProperties );
        tagsByName.put( "TextProperties", TextProperties );
        tagsByName.put( "PictureProperties", PictureProperties );
        tagsByName.put( "BoxProperties", BoxProperties );
        tagsByName.put( "SubreportProperties", SubreportProperties );
        tagsByName.put( "SubreportLinks", SubreportLinks );
        tagsByName.put( "FontProperties", FontProperties );
        tagsByName.put( "NumberProperties", NumberProperties );
        tagsByName.put( "DateProperties", DateProperties );
        tagsByName.put( "TimeProperties", TimeProperties );
        tagsByName.put( "DateTimeProperties", DateTimeProperties );
        tagsByName.put( "StringProperties", StringProperties );
        tagsByName.put( "CrossTabProperties", CrossTabProperties );
        tagsByName.put( "CrossTabRowProperties", CrossTabRowProperties );
        tagsByName.put( "CrossTabColumnProperties", CrossTabColumnProperties );
        tagsByName.put( "CrossTabCellProperties", CrossTabCellProperties );
        // Second spelling of the summary fields tag; removing either put would make that spelling
        // resolve to Unknown instead of its own constant.
        tagsByName.put( "Summaryfields", Summaryfields );
        tagsByName.put( "GroupBySummary", GroupBySummary );
        tagsByName.put( "SignatureFormProperties", SignatureFormProperties );
        tagsByName.put( "FormFieldProperties", FormFieldProperties );
        // Warning, UserFunction and UserFunctions are declared among the non-group tags but put
        // here. A second put with a name already present would replace the earlier entry, so each
        // name must appear only once in this block.
        tagsByName.put( "Warning", Warning );
        tagsByName.put( "Warnings", Warnings );
        tagsByName.put( "UserFunction", UserFunction );
        tagsByName.put( "UserFunctions", UserFunctions );
    }

    /**
     * Exact, case-sensitive match. Null or unregistered names give Unknown, because
     * HashMap.get(null) returns null.
     */
    public static XMLTag getValueOf( String s )
    {
        // The map is only read here, so lookups never change it. Unknown is not a key, but it is
        // still what getValueOf("Unknown") returns, through the fallback below.
        XMLTag tag = (tagsByName).get( s );
        // A registered name returns its constant directly, for example "Section" gives Section
        // with isGroupTag false.
        if( tag != null )
            return tag;
        // Reached for null, for a name not in the map, and for a case mismatch:
        // getValueOf("summaryfields") matches neither SummaryFields nor Summaryfields, so the get
        // returns null and Unknown is returned.
        return Unknown;
    }

}
