/*
 * Names the element kinds that a report XML parser tells apart and tags each one with a composite
 * flag fixed at construction. fromName turns an element name into a constant by looking it up in a
 * static HashMap that the class initializer fills once. A name with no entry gives Unknown instead
 * of an exception. The enum constants are created before the static block runs, so the map can
 * refer to them, and isComposite just returns the stored flag. A constant added to the list also
 * needs a map entry, or fromName will never return it.
 */
package com.inet.report.parser;

import java.util.HashMap;

/**
 * The class represents the type of a xml report element.
 */
public enum ReportElementType {
	/**
	 * Each argument is the value isComposite will return. The flag comes only from this argument,
	 * never from where a constant sits in the list.
	 */
	TextData(false),

	Area(false),
	AreaPair(false),
	AreaPairProperties(false),
	AreaProperties(false),
	Attribute(false),

	AutomaticScale(false),
	AxisLineColor(false),
	AxisTitle(false),

	Background(false),
	BarMarginPercent(false),
	BeanProperty(false),

	CategoryAxis(false),
	CategoryGroup(false),
	ColorBySeries(false),
	ColorSequence(false),
	Column(false),
	CrosstabSection(false),

	/**
	 * DefaultPromptValues is declared with true, so it reports composite even though it is grouped
	 * with the false entries around it.
	 */
	DataAxis(false), DatabaseFields(false), Dataset(false), Datasource(false), DataSourceConfiguration(false), DefaultPromptValues(true),
	DefaultValue(false), DefaultValueProvider(false), DrawConnectedLines(false), DrawOutOfScale(false),

	Element(false),
	Field(false),
	FileReference(false),
	Footnote(false),
	Format(false), FormulaFields(false),

	GridlineColor(false), GridLineFormat(false), GridLineStyle(false), GridlinesVisible(false), GroupNameFields(false), Groups(false),

	Header(false),

	ItemLabelGap(false), ItemLabelPosition(false), ItemShape(false),

	Join(false),

	Label(false), Legend(false), LegendLayout(false), Link(false),

	NumberOfDecimalPlaces(false), NumberOfDivisions(false),

	Orientation(false), Outline(false),

	Plot(false), PromptFields(false), property(false), PropertyFormula(false),

	QueryChanges(false), QueryChange(false),

	RangeNumber(false), Reference(false), Report(false), ReportProperties(false),

	Section(false), SectionProperties(false), SeriesAxis(false), SeriesGroup(false), ShowCumulativeValues(false), ShowLabel(false),
	ShowValue(false), SortFields(false), Sql(false), SQLFields(false), StepWidth(false), SubreportLink(false),
	Subtitle(false), SummaryFields(false), Sums(false),

	Tablesource(false), TickLabelAdjusting(false),

	ValueRange(false), ValueRangeList(false),

	Warning(false),

	UserFunction(false), UserFunctions(false),

	/**
	 * Unknown is the fallback of fromName and has no key in nameMap. It is returned for any
	 * unmatched name, including null, and also for the literal "Unknown" through that same
	 * fallback.
	 */
	Unknown(false),

	// Composite types. See isComposite().
	Chart2Properties(true), CommonProperties(true), Database(true), GeneralJavaBeanProperties(true), JavaBeanProperties(true),
	LineProperties(true), BooleanProperties(true), BorderProperties(true), HyperlinkProperties(true), TextProperties(true),
	PictureProperties(true), BoxProperties(true), SubreportProperties(true), SubreportLinks(true), FontProperties(true),
	NumberProperties(true), DateProperties(true), TimeProperties(true), DateTimeProperties(true), StringProperties(true), CrossTabProperties(true),
	/**
	 * GroupBySummary is passed false, so it is the one entry between Chart2Properties and Warnings
	 * for which isComposite returns false.
	 */
	CrossTabRowProperties(true), CrossTabColumnProperties(true), CrossTabCellProperties(true), Summaryfields(true), GroupBySummary(false), SignatureFormProperties(true),
	Warnings(true);


	/**
	 * Set once by the constructor and never changed afterwards in the shown code; read only by
	 * isComposite.
	 */
	private boolean composite;

	/**
	 * Creates a new ReportElementType enum.
	 *
	 * @param composite true if the element is a composite element.
	 */
	ReportElementType( boolean composite )
	{
		this.composite = composite;
	}

	/**
	 * Returns true if the element is a composite element else false.
	 *
	 * @return if an element is composite.
	 */
	public boolean isComposite()
	{
		// Example: TextProperties.isComposite() returns true and Section.isComposite() returns
		// false, both taken straight from their constructor arguments.
		return composite;
	}

	/**
	 * Keys are the exact, case-sensitive element names. The map is filled only in the static block
	 * below and read only by fromName, so it does not change after class initialization.
	 */
	private static HashMap<String, ReportElementType> nameMap;
	/**
	 * Java runs this block after all enum constants have been constructed, because they are
	 * declared first, so every ReportElementType constant referenced here is already non-null.
	 */
	static
	{
		nameMap = new HashMap<>();
		// Each key repeats its constant's name character for character, so for a known name the
		// lookup gives the same constant that valueOf would.
		nameMap.put( "TextData", ReportElementType.TextData );

		nameMap.put( "Area", ReportElementType.Area );
		nameMap.put( "AreaPair", ReportElementType.AreaPair );
		nameMap.put( "AreaPairProperties", ReportElementType.AreaPairProperties );
		nameMap.put( "AreaProperties", ReportElementType.AreaProperties );
		nameMap.put( "Attribute", ReportElementType.Attribute );

		nameMap.put( "AutomaticScale", ReportElementType.AutomaticScale );
		nameMap.put( "AxisLineColor", ReportElementType.AxisLineColor );
		nameMap.put( "AxisTitle", ReportElementType.AxisTitle );

		nameMap.put( "Background", ReportElementType.Background );
		nameMap.put( "BarMarginPercent", ReportElementType.BarMarginPercent );
		nameMap.put( "BeanProperty", ReportElementType.BeanProperty );

		nameMap.put( "CategoryAxis", ReportElementType.CategoryAxis );
		nameMap.put( "CategoryGroup", ReportElementType.CategoryGroup );
		nameMap.put( "ColorBySeries", ReportElementType.ColorBySeries );
		nameMap.put( "ColorSequence", ReportElementType.ColorSequence );
		nameMap.put( "Column", ReportElementType.Column );
		nameMap.put( "CrosstabSection", ReportElementType.CrosstabSection );

		nameMap.put( "DataAxis", ReportElementType.DataAxis );
		nameMap.put( "DatabaseFields", ReportElementType.DatabaseFields );
		nameMap.put( "Dataset", ReportElementType.Dataset );
		nameMap.put( "Datasource", ReportElementType.Datasource );
		nameMap.put( "DataSourceConfiguration", ReportElementType.DataSourceConfiguration );
		nameMap.put( "DefaultPromptValues", ReportElementType.DefaultPromptValues );
		nameMap.put( "DefaultValue", ReportElementType.DefaultValue );
		nameMap.put( "DefaultValueProvider", ReportElementType.DefaultValueProvider );
		nameMap.put( "DrawConnectedLines", ReportElementType.DrawConnectedLines );
		nameMap.put( "DrawOutOfScale", ReportElementType.DrawOutOfScale );

		nameMap.put( "Element", ReportElementType.Element );
		nameMap.put( "Field", ReportElementType.Field );
		nameMap.put( "FileReference", ReportElementType.FileReference );
		nameMap.put( "Footnote", ReportElementType.Footnote );
		nameMap.put( "Format", ReportElementType.Format );
		nameMap.put( "FormulaFields", ReportElementType.FormulaFields );

		nameMap.put( "GridlineColor", ReportElementType.GridlineColor );
		nameMap.put( "GridLineFormat", ReportElementType.GridLineFormat );
		nameMap.put( "GridLineStyle", ReportElementType.GridLineStyle );
		nameMap.put( "GridlinesVisible", ReportElementType.GridlinesVisible );
		nameMap.put( "GroupNameFields", ReportElementType.GroupNameFields );
		nameMap.put( "Groups", ReportElementType.Groups );

		nameMap.put( "Header", ReportElementType.Header );

		nameMap.put( "ItemLabelGap", ReportElementType.ItemLabelGap );
		nameMap.put( "ItemLabelPosition", ReportElementType.ItemLabelPosition );
		nameMap.put( "ItemShape", ReportElementType.ItemShape );

		nameMap.put( "Join", ReportElementType.Join );

		nameMap.put( "Label", ReportElementType.Label );
		nameMap.put( "Legend", ReportElementType.Legend );
		nameMap.put( "LegendLayout", ReportElementType.LegendLayout );
		nameMap.put( "Link", ReportElementType.Link );

		nameMap.put( "NumberOfDecimalPlaces", ReportElementType.NumberOfDecimalPlaces );
		nameMap.put( "NumberOfDivisions", ReportElementType.NumberOfDivisions );

		nameMap.put( "Orientation", ReportElementType.Orientation );
		nameMap.put( "Outline", ReportElementType.Outline );

		nameMap.put( "Plot", ReportElementType.Plot );
		nameMap.put( "PromptFields", ReportElementType.PromptFields );
		// Lowercase key: only the element name "property" maps here, while "Property" gives
		// Unknown, because HashMap compares keys with String.equals.
		nameMap.put( "property", ReportElementType.property );
		nameMap.put( "PropertyFormula", ReportElementType.PropertyFormula );

		nameMap.put( "QueryChanges", ReportElementType.QueryChanges );
		nameMap.put( "QueryChange", ReportElementType.QueryChange );

		nameMap.put( "RangeNumber", ReportElementType.RangeNumber );
		nameMap.put( "Reference", ReportElementType.Reference );
		nameMap.put( "Report", ReportElementType.Report );
		nameMap.put( "ReportProperties", ReportElementType.ReportProperties );

		nameMap.put( "Section", ReportElementType.Section );
		nameMap.put( "SectionProperties", ReportElementType.SectionProperties );
		nameMap.put( "SeriesAxis", ReportElementType.SeriesAxis );
		nameMap.put( "SeriesGroup", ReportElementType.SeriesGroup );
		nameMap.put( "ShowCumulativeValues", ReportElementType.ShowCumulativeValues );
		nameMap.put( "ShowLabel", ReportElementType.ShowLabel );
		nameMap.put( "ShowValue", ReportElementType.ShowValue );
		nameMap.put( "SortFields", ReportElementType.SortFields );
		nameMap.put( "Sql", ReportElementType.Sql );
		nameMap.put( "SQLFields", ReportElementType.SQLFields );
		nameMap.put( "StepWidth", ReportElementType.StepWidth );
		nameMap.put( "SubreportLink", ReportElementType.SubreportLink );
		nameMap.put( "Subtitle", ReportElementType.Subtitle );
		// SummaryFields and Summaryfields further down are separate keys and separate constants.
		// Only the case of one letter tells them apart, and the two differ in their composite
		// flag.
		nameMap.put( "SummaryFields", ReportElementType.SummaryFields );
		nameMap.put( "Sums", ReportElementType.Sums );

		nameMap.put( "Tablesource", ReportElementType.Tablesource );
		nameMap.put( "TickLabelAdjusting", ReportElementType.TickLabelAdjusting );

		nameMap.put( "ValueRange", ReportElementType.ValueRange );
		nameMap.put( "ValueRangeList", ReportElementType.ValueRangeList );
		nameMap.put( "UserFunction", ReportElementType.UserFunction );
		// UserFunction and UserFunctions are two keys that differ only by the trailing s. They map
		// to two distinct non-composite constants.
		nameMap.put( "UserFunctions", ReportElementType.UserFunctions );

		// Composite types.
		nameMap.put( "Chart2Properties", ReportElementType.Chart2Properties );
		nameMap.put( "CommonProperties", ReportElementType.CommonProperties );
		nameMap.put( "Database", ReportElementType.Database );
		nameMap.put( "GeneralJavaBeanProperties", ReportElementType.GeneralJavaBeanProperties );
		nameMap.put( "JavaBeanProperties", ReportElementType.JavaBeanProperties );
		nameMap.put( "LineProperties", ReportElementType.LineProperties );
		nameMap.put( "BooleanProperties", ReportElementType.BooleanProperties );
		nameMap.put( "BorderProperties", ReportElementType.BorderProperties );
		nameMap.put( "HyperlinkProperties", ReportElementType.HyperlinkProperties );
		nameMap.put( "TextProperties", ReportElementType.TextProperties );
		nameMap.put( "PictureProperties", ReportElementType.PictureProperties );
		nameMap.put( "BoxProperties", ReportElementType.BoxProperties );
		nameMap.put( "SubreportProperties", ReportElementType.SubreportProperties );
		nameMap.put( "SubreportLinks", ReportElementType.SubreportLinks );
		nameMap.put( "FontProperties", ReportElementType.FontProperties );
		nameMap.put( "NumberProperties", ReportElementType.NumberProperties );
		nameMap.put( "DateProperties", ReportElementType.DateProperties );
		nameMap.put( "TimeProperties", ReportElementType.TimeProperties );
		nameMap.put( "DateTimeProperties", ReportElementType.DateTimeProperties );
		nameMap.put( "StringProperties", ReportElementType.StringProperties );

		nameMap.put( "CrossTabProperties", ReportElementType.CrossTabProperties );
		nameMap.put( "CrossTabRowProperties", ReportElementType.CrossTabRowProperties );
		nameMap.put( "CrossTabColumnProperties", ReportElementType.CrossTabColumnProperties );
		nameMap.put( "CrossTabCellProperties", ReportElementType.CrossTabCellProperties );
		nameMap.put( "Summaryfields", ReportElementType.Summaryfields );
		nameMap.put( "GroupBySummary", ReportElementType.GroupBySummary );

		nameMap.put( "SignatureFormProperties", ReportElementType.SignatureFormProperties );
		// Warning is put among the composite entries here, but its constant was declared with
		// false. Its position in the map does not affect the flag.
		nameMap.put( "Warning", ReportElementType.Warning );
		nameMap.put( "Warnings", ReportElementType.Warnings );

	}
	/**
	 * Returns the ReportElementType based on the element-name.
	 * @param name the element-name
	 * @return the ReportElementType for the name, or Unknown if the name is not known
	 */
	public static ReportElementType fromName( String name )
	{
		// HashMap.get returns null both for an absent name and for a null argument, since HashMap
		// accepts null keys. A null name therefore falls through to Unknown without throwing.
		ReportElementType type = nameMap.get( name );
		if( type != null )
		{
			return type;
		}
		// Example: fromName("Chart") finds no entry and returns Unknown, whose isComposite is
		// false. Callers get a non-null value for every input.
		return ReportElementType.Unknown;
	}

}
