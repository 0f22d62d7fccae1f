/*
 * Maps XML element names to constants and marks each constant as dom or not. fromName turns a
 * local name from a SAX event into a constant through a static name table, falling back to
 * Unknown. XmlNodeHandler uses the flag to decide which open elements are tracked as the enclosing
 * tag given to parsers. It handles TextData specially: its character content is collected and
 * passed on as text instead of as an element.
 */
package com.inet.report.parser;

import java.util.HashMap;

/**
 * Enum representing the possible XML Element names (tags).
 */
public enum ReportElement
{
    /**
     * Every constant in this group is flagged false except DefaultPromptValues, which is true.
     */
    TextData( false ), Area( false ), AreaPair( false ), AreaPairProperties( false ), AreaProperties( false ), Attribute( false ), AutomaticScale( false ), AxisLineColor( false ), AxisTitle( false ), Background( false ), BarMarginPercent( false ), BeanProperty( false ), CategoryAxis( false ), CategoryGroup(
        false ), ColorBySeries( false ), ColorSequence( false ), Column( false ), CrosstabSection( false ), DataAxis( false ), DatabaseFields( false ), Dataset( false ), Datasource( false ), DataSourceConfiguration(
            false ), DefaultPromptValues( true ), DefaultValue( false ), DefaultValueProvider( false ), DrawConnectedLines( false ), DrawOutOfScale( false ), Element( false ), Field( false ), FileReference(
                false ), Footnote( false ), Format( false ), FormulaFields( false ), GridlineColor( false ), GridLineFormat( false ), GridLineStyle( false ), GridlinesVisible( false ), GroupNameFields(
                    false ), Groups( false ), Header( false ), ItemLabelGap( false ), ItemLabelPosition( false ), ItemShape( false ), Join( false ), Label( false ), Legend( false ), LegendLayout( false ), Link(
                        false ), NumberOfDecimalPlaces( false ), NumberOfDivisions( false ), Orientation( false ), Outline( false ), Plot( false ), PromptFields( false ), property( false ), PropertyFormula(
                            false ), QueryChanges( false ), QueryChange( false ), RangeNumber( false ), Reference( false ), Report( false ), ReportProperties( false ), Section( false ), SectionProperties(
                                false ), SeriesAxis( false ), SeriesGroup( false ), ShowCumulativeValues( false ), ShowLabel( false ), ShowValue( false ), SortFields( false ), Sql( false ), SQLFields( false ), StepWidth(
                                    false ), SubreportLink( false ), Subtitle( false ), SummaryFields( false ), Sums( false ), Tablesource( false ), TickLabelAdjusting( false ), ValueRange( false ), ValueRangeList(
                                        false ), Warning( false ),

        /**
         * Unknown is the fallback for names missing from the table and has no entry of its own.
         * The rest of this group is flagged true except GroupBySummary.
         */
        Unknown( false ), Chart2Properties( true ), CommonProperties( true ), Database( true ), GeneralJavaBeanProperties( true ), JavaBeanProperties( true ), LineProperties( true ), BooleanProperties( true ), BorderProperties(
            true ), HyperlinkProperties( true ), TextProperties( true ), PictureProperties( true ), BoxProperties( true ), SubreportProperties( true ), SubreportLinks( true ), FontProperties( true ), NumberProperties(
                true ), DateProperties( true ), TimeProperties( true ), DateTimeProperties( true ), StringProperties( true ), CrossTabProperties( true ), CrossTabRowProperties( true ), CrossTabColumnProperties(
                    true ), CrossTabCellProperties( true ), Summaryfields( true ), GroupBySummary( false ), SignatureFormProperties( true ), Warnings( true );

    /**
     * Set once by the constructor; true marks elements that XmlNodeHandler pushes on its tagStack
     * and reports as the enclosing tag.
     */
    private boolean dom;

    private ReportElement( boolean isDom )
    {
        this.dom = isDom;
    }

    public boolean isDom()
    {
        return dom;
    }

    /**
     * The table is filled in a static block rather than in the constructor. Java creates enum
     * constants before running other static initializers and forbids the constructor from reading
     * such static fields.
     */
    private static HashMap nameMap = new HashMap();

    /**
     * Runs once when the enum is initialized; nothing else writes the map afterward, so later
     * lookups only read it.
     */
    static
    {
        // Each key spells its constant's own name, and every constant except Unknown is registered
        // once, so fromName of any constant's name returns that constant. Lookups are
        // case-sensitive.
        nameMap.put( "TextData", TextData );
        nameMap.put( "Area", Area );
        nameMap.put( "AreaPair", AreaPair );
        nameMap.put( "AreaPairProperties", AreaPairProperties );
        nameMap.put( "AreaProperties", AreaProperties );
        nameMap.put( "Attribute", Attribute );
        nameMap.put( "AutomaticScale", AutomaticScale );
        nameMap.put( "AxisLineColor", AxisLineColor );
        nameMap.put( "AxisTitle", AxisTitle );
        nameMap.put( "Background", Background );
        nameMap.put( "BarMarginPercent", BarMarginPercent );
        nameMap.put( "BeanProperty", BeanProperty );
        nameMap.put( "CategoryAxis", CategoryAxis );
        nameMap.put( "CategoryGroup", CategoryGroup );
        nameMap.put( "ColorBySeries", ColorBySeries );
        nameMap.put( "ColorSequence", ColorSequence );
        nameMap.put( "Column", Column );
        nameMap.put( "CrosstabSection", CrosstabSection );
        nameMap.put( "DataAxis", DataAxis );
        nameMap.put( "DatabaseFields", DatabaseFields );
        nameMap.put( "Dataset", Dataset );
        nameMap.put( "Datasource", Datasource );
        nameMap.put( "DataSourceConfiguration", DataSourceConfiguration );
        nameMap.put( "DefaultPromptValues", DefaultPromptValues );
        nameMap.put( "DefaultValue", DefaultValue );
        nameMap.put( "DefaultValueProvider", DefaultValueProvider );
        nameMap.put( "DrawConnectedLines", DrawConnectedLines );
        nameMap.put( "DrawOutOfScale", DrawOutOfScale );
        nameMap.put( "Element", Element );
        nameMap.put( "Field", Field );
        nameMap.put( "FileReference", FileReference );
        nameMap.put( "Footnote", Footnote );
        nameMap.put( "Format", Format );
        nameMap.put( "FormulaFields", FormulaFields );
        nameMap.put( "GridlineColor", GridlineColor );
        nameMap.put( "GridLineFormat", GridLineFormat );
        nameMap.put( "GridLineStyle", GridLineStyle );
        nameMap.put( "GridlinesVisible", GridlinesVisible );
        nameMap.put( "GroupNameFields", GroupNameFields );
        nameMap.put( "Groups", Groups );
        nameMap.put( "Header", Header );
        nameMap.put( "ItemLabelGap", ItemLabelGap );
        nameMap.put( "ItemLabelPosition", ItemLabelPosition );
        nameMap.put( "ItemShape", ItemShape );
        nameMap.put( "Join", Join );
        nameMap.put( "Label", Label );
        nameMap.put( "Legend", Legend );
        nameMap.put( "LegendLayout", LegendLayout );
        nameMap.put( "Link", Link );
        nameMap.put( "NumberOfDecimalPlaces", NumberOfDecimalPlaces );
        nameMap.put( "NumberOfDivisions", NumberOfDivisions );
        nameMap.put( "Orientation", Orientation );
        nameMap.put( "Outline", Outline );
        nameMap.put( "Plot", Plot );
        nameMap.put( "PromptFields", PromptFields );
        // The key is lowercase like the constant, so "Property" resolves to Unknown.
        nameMap.put( "property", property );
        nameMap.put( "PropertyFormula", PropertyFormula );
        nameMap.put( "QueryChanges", QueryChanges );
        nameMap.put( "QueryChange", QueryChange );
        nameMap.put( "RangeNumber", RangeNumber );
        nameMap.put( "Reference", Reference );
        nameMap.put( "Report", Report );
        nameMap.put( "ReportProperties", ReportProperties );
        nameMap.put( "Section", Section );
        nameMap.put( "SectionProperties", SectionProperties );
        nameMap.put( "SeriesAxis", SeriesAxis );
        nameMap.put( "SeriesGroup", SeriesGroup );
        nameMap.put( "ShowCumulativeValues", ShowCumulativeValues );
        nameMap.put( "ShowLabel", ShowLabel );
        nameMap.put( "ShowValue", ShowValue );
        nameMap.put( "SortFields", SortFields );
        nameMap.put( "Sql", Sql );
        nameMap.put( "SQLFields", SQLFields );
        nameMap.put( "StepWidth", StepWidth );
        nameMap.put( "SubreportLink", SubreportLink );
        nameMap.put( "Subtitle", Subtitle );
        nameMap.put( "SummaryFields", SummaryFields );
        nameMap.put( "Sums", Sums );
        nameMap.put( "Tablesource", Tablesource );
        nameMap.put( "TickLabelAdjusting", TickLabelAdjusting );
        nameMap.put( "ValueRange", ValueRange );
        nameMap.put( "ValueRangeList", ValueRangeList );
        nameMap.put( "Chart2Properties", Chart2Properties );
        nameMap.put( "CommonProperties", CommonProperties );
        nameMap.put( "Database", Database );
        nameMap.put( "GeneralJavaBeanProperties", GeneralJavaBeanProperties );
        nameMap.put( "JavaBeanProperties", JavaBeanProperties );
        nameMap.put( "LineProperties", LineProperties );
        nameMap.put( "BooleanProperties", BooleanProperties );
        nameMap.put( "BorderProperties", BorderProperties );
        nameMap.put( "HyperlinkProperties", HyperlinkProperties );
        nameMap.put( "TextProperties", TextProperties );
        nameMap.put( "PictureProperties", PictureProperties );
        nameMap.put( "BoxProperties", BoxProperties );
        nameMap.put( "SubreportProperties", SubreportProperties );
        nameMap.put( "SubreportLinks", SubreportLinks );
        nameMap.put( "FontProperties", FontProperties );
        nameMap.put( "NumberProperties", NumberProperties );
        nameMap.put( "DateProperties", DateProperties );
        nameMap.put( "TimeProperties", TimeProperties );
        nameMap.put( "DateTimeProperties", DateTimeProperties );
        nameMap.put( "StringProperties", StringProperties );
        nameMap.put( "CrossTabProperties", CrossTabProperties );
        nameMap.put( "CrossTabRowProperties", CrossTabRowProperties );
        nameMap.put( "CrossTabColumnProperties", CrossTabColumnProperties );
        nameMap.put( "CrossTabCellProperties", CrossTabCellProperties );
        // Summaryfields and SummaryFields are separate keys that differ only in case. They map to
        // constants with different dom flags: true here, false for SummaryFields.
        nameMap.put( "Summaryfields", Summaryfields );
        nameMap.put( "GroupBySummary", GroupBySummary );
        nameMap.put( "SignatureFormProperties", SignatureFormProperties );
        // Warning is declared in the first group but registered here; insertion order has no
        // effect on a HashMap.
        nameMap.put( "Warning", Warning );
        nameMap.put( "Warnings", Warnings );
    }

    /**
     * Unlike valueOf, which throws for a name that is not a constant, this returns Unknown for any
     * unmatched name. That includes null, since HashMap allows looking up a null key. The name
     * "Unknown" also yields Unknown, through the fallback.
     */
    public static ReportElement fromName( String name )
    {
        ReportElement tag = (ReportElement)nameMap.get( name );
        // For example, "Field" returns Field, while "field" finds no key and returns Unknown.
        return tag != null ? tag : Unknown;
    }

}
