/*
 * Maps XML element names from a report's XML form to enum constants, each carrying a flag that
 * tells whether the tag groups other tags. A static HashMap, built once when the class
 * initializes, holds one entry per tag name, and its keys are case-sensitive. getValueOf looks
 * names up in that map and returns Unknown instead of failing for any name that is not registered.
 * Callers can then switch on the returned constant and ask isGroupTag whether the element encloses
 * child tags.
 */
package com.inet.report.parser;

import java.util.HashMap;

/**
 * All known XML tags
 * <p>
 */
public enum XMLTag {

     /**
      * Each constant passes its group flag to the constructor; false means isGroupTag reports the
      * tag as a plain, non-grouping tag.
      */
     TextData( false ),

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
      * One of the few grouping tags declared among the non-grouping block. Its place in this list
      * does not affect lookup, because getValueOf goes through the map and not through ordinal
      * position.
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
      * The only lowercase name: its map key is exactly "property", so an element spelled
      * "Property" resolves to Unknown.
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

     SummaryFields( false ),

     Sums( false ),

     Tablesource( false ),

     TickLabelAdjusting( false ),

     ValueRange( false ),

     ValueRangeList( false ),

     /**
      * Warning and the two UserFunction tags are registered at the end of the static block, not in
      * declaration order; the map does not depend on order.
      */
     Warning( false ),

     UserFunction( false ),

     UserFunctions( false ),

     /**
      * Fallback constant returned by getValueOf for unregistered names. It is the only constant
      * with no key in the map, yet getValueOf("Unknown") still yields it through the fallback.
      */
     Unknown( false ), 

     /**
      * From here on the tags are grouping tags (flag true), with GroupBySummary as the one
      * exception.
      */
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
      * Differs from SummaryFields only in the case of one letter. Because HashMap keys are
      * case-sensitive, the two names resolve to different constants, this one grouping and the
      * other not.
      */
     Summaryfields( true ),

     /**
      * Non-grouping even though it sits among the grouping tags, so isGroupTag returns false for
      * it.
      */
     GroupBySummary( false ),

     SignatureFormProperties( true ),

     FormFieldProperties( true ),

     Warnings( true ),

    /**
     * The semicolon ends the constant list. The constants are constructed before the static block
     * below runs, so the map can refer to them.
     */
    ;

    /**
     * Set once in the constructor and never changed afterwards; read only through isGroupTag.
     */
    private boolean groupTag;

    /**
     * Name-to-constant lookup table, filled only in the static initializer and afterwards only
     * read by getValueOf.
     */
    private static HashMap<String, XMLTag> map;

    static {
        // store tags in a HashMap, so we not need the string enumerates in the
        // parser
        map = new HashMap<String, XMLTag>();
        // Each key is spelled exactly as its constant's name, so for registered names getValueOf
        // gives the same result as Enum.valueOf. Unlike Enum.valueOf it never throws: an unknown
        // name yields Unknown instead of an IllegalArgumentException.
        map.put( "TextData", TextData );
        map.put( "Area", Area );
        map.put( "AreaPair", AreaPair );
        map.put( "AreaPairProperties", AreaPairProperties );
        map.put( "AreaProperties", AreaProperties );
        map.put( "Attribute", Attribute );
        map.put( "AutomaticScale", AutomaticScale );
        map.put( "AxisLineColor", AxisLineColor );
        map.put( "AxisTitle", AxisTitle );
        map.put( "Background", Background );
        map.put( "BarMarginPercent", BarMarginPercent );
        map.put( "BeanProperty", BeanProperty );
        map.put( "CategoryAxis", CategoryAxis );
        map.put( "CategoryGroup", CategoryGroup );
        map.put( "ColorBySeries", ColorBySeries );
        map.put( "ColorSequence", ColorSequence );
        map.put( "Column", Column );
        map.put( "CrosstabSection", CrosstabSection );
        map.put( "DataAxis", DataAxis );
        map.put( "DatabaseFields", DatabaseFields );
        map.put( "Dataset", Dataset );
        map.put( "Datasource", Datasource );
        map.put( "DataSourceConfiguration", DataSourceConfiguration );
        map.put( "DefaultPromptValues", DefaultPromptValues );
        map.put( "DefaultValue", DefaultValue );
        map.put( "DefaultValueProvider", DefaultValueProvider );
        map.put( "DrawConnectedLines", DrawConnectedLines );
        map.put( "DrawOutOfScale", DrawOutOfScale );
        map.put( "Element", Element );
        map.put( "Field", Field );
        map.put( "FileReference", FileReference );
        map.put( "Footnote", Footnote );
        map.put( "Format", Format );
        map.put( "FormulaFields", FormulaFields );
        map.put( "GridlineColor", GridlineColor );
        map.put( "GridLineFormat", GridLineFormat );
        map.put( "GridLineStyle", GridLineStyle );
        map.put( "GridlinesVisible", GridlinesVisible );
        map.put( "GroupNameFields", GroupNameFields );
        map.put( "Groups", Groups );
        map.put( "Header", Header );
        map.put( "ItemLabelGap", ItemLabelGap );
        map.put( "ItemLabelPosition", ItemLabelPosition );
        map.put( "ItemShape", ItemShape );
        map.put( "Join", Join );
        map.put( "Label", Label );
        map.put( "Legend", Legend );
        map.put( "LegendLayout", LegendLayout );
        map.put( "Link", Link );
        map.put( "NumberOfDecimalPlaces", NumberOfDecimalPlaces );
        map.put( "NumberOfDivisions", NumberOfDivisions );
        map.put( "Orientation", Orientation );
        map.put( "Outline", Outline );
        map.put( "Plot", Plot );
        map.put( "PromptFields", PromptFields );
        map.put( "property", property );
        map.put( "PropertyFormula", PropertyFormula );
        map.put( "QueryChanges", QueryChanges );
        map.put( "QueryChange", QueryChange );
        map.put( "RangeNumber", RangeNumber );
        map.put( "Reference", Reference );
        map.put( "Report", Report );
        map.put( "ReportProperties", ReportProperties );
        map.put( "Section", Section );
        map.put( "SectionProperties", SectionProperties );
        map.put( "SeriesAxis", SeriesAxis );
        map.put( "SeriesGroup", SeriesGroup );
        map.put( "ShowCumulativeValues", ShowCumulativeValues );
        map.put( "ShowLabel", ShowLabel );
        map.put( "ShowValue", ShowValue );
        map.put( "SortFields", SortFields );
        map.put( "Sql", Sql );
        map.put( "SQLFields", SQLFields );
        map.put( "StepWidth", StepWidth );
        map.put( "SubreportLink", SubreportLink );
        map.put( "Subtitle", Subtitle );
        map.put( "SummaryFields", SummaryFields );
        map.put( "Sums", Sums );
        map.put( "Tablesource", Tablesource );
        map.put( "TickLabelAdjusting", TickLabelAdjusting );
        map.put( "ValueRange", ValueRange );
        map.put( "ValueRangeList", ValueRangeList );
        map.put( "Chart2Properties", Chart2Properties );
        map.put( "CommonProperties", CommonProperties );
        map.put( "Database", Database );
        map.put( "GeneralJavaBeanProperties", GeneralJavaBeanProperties );
        map.put( "JavaBeanProperties", JavaBeanProperties );
        map.put( "LineProperties", LineProperties );
        map.put( "BooleanProperties", BooleanProperties );
        map.put( "BorderProperties", BorderProperties );
        map.put( "HyperlinkProperties", HyperlinkProperties );
        map.put( "TextProperties", TextProperties );
        map.put( "PictureProperties", PictureProperties );
        map.put( "BoxProperties", BoxProperties );
        map.put( "SubreportProperties", SubreportProperties );
        map.put( "SubreportLinks", SubreportLinks );
        map.put( "FontProperties", FontProperties );
        map.put( "NumberProperties", NumberProperties );
        map.put( "DateProperties", DateProperties );
        map.put( "TimeProperties", TimeProperties );
        map.put( "DateTimeProperties", DateTimeProperties );
        map.put( "StringProperties", StringProperties );
        map.put( "CrossTabProperties", CrossTabProperties );
        map.put( "CrossTabRowProperties", CrossTabRowProperties );
        map.put( "CrossTabColumnProperties", CrossTabColumnProperties );
        map.put( "CrossTabCellProperties", CrossTabCellProperties );
        map.put( "Summaryfields", Summaryfields );
        map.put( "GroupBySummary", GroupBySummary );
        map.put( "SignatureFormProperties", SignatureFormProperties );
        map.put( "FormFieldProperties", FormFieldProperties );
        map.put( "Warning", Warning );
        map.put( "Warnings", Warnings );
        map.put( "UserFunction", UserFunction );
        map.put( "UserFunctions", UserFunctions );
    }

    /**
     * @param groupTag true, if this tag groups other tags
     */
    XMLTag( boolean groupTag ) {
        // Stores the flag passed by each constant declaration above.
        this.groupTag = groupTag;
    }

    /**
     * Is this XMLTag a groupTag
     * <p>
     * @return true, if this is a groupTag
     */
    public boolean isGroupTag() {
        // Returns the flag given in the constant's declaration, for example true for
        // FontProperties and false for Section.
        return groupTag;
    }

    /**
     * Map a string to the right XMLTag
     * <p>
     * @param name of the XMLTag
     * @return the XMLTag or XMLTag.Unknown if name is not known
     */
    public static XMLTag getValueOf( String name ) {
        // The lookup is case-sensitive. A null name is accepted because HashMap allows a null key,
        // and it simply finds no entry.
        XMLTag tag = map.get( name );
        if( tag != null ) {
            return tag;
        }
        // Any miss, including null or a misspelled name such as "report", ends here, so callers
        // never receive null.
        return Unknown;
    }

}
