/*
 * Maps element names, as strings, to a fixed set of enum constants, each carrying a boolean
 * container flag set when the constant is declared. The static initializer fills a name lookup
 * table once, when the class is loaded, and fromName resolves a name through that table, falling
 * back to Unknown for any name it does not hold. Callers read the flag through getContainer after
 * the lookup; no state changes after class initialization.
 */
package com.inet.report.parser;

import java.util.HashMap;

/**
 * Each constant's name doubles as the lookup key registered below, so renaming a constant without
 * updating its put call leaves the old key in the table, still pointing at the renamed constant.
 */
public enum ReportElementType {
    /**
     * Constants from here to Unknown mostly pass false for the container flag; DefaultPromptValues
     * is the one exception in this group.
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
    DataAxis(false),
    DatabaseFields(false),
    Dataset(false),
    Datasource(false),
    DataSourceConfiguration(false),
    /**
     * Declared among the non-container constants but passes true, so getContainer returns true for
     * it despite where it sits in the list.
     */
    DefaultPromptValues(true),
    DefaultValue(false),
    DefaultValueProvider(false),
    DrawConnectedLines(false),
    DrawOutOfScale(false),
    Element(false),
    Field(false),
    FileReference(false),
    Footnote(false),
    Format(false),
    FormulaFields(false),
    GridlineColor(false),
    GridLineFormat(false),
    GridLineStyle(false),
    GridlinesVisible(false),
    GroupNameFields(false),
    Groups(false),
    Header(false),
    ItemLabelGap(false),
    ItemLabelPosition(false),
    ItemShape(false),
    Join(false),
    Label(false),
    Legend(false),
    LegendLayout(false),
    Link(false),
    NumberOfDecimalPlaces(false),
    NumberOfDivisions(false),
    Orientation(false),
    Outline(false),
    Plot(false),
    PromptFields(false),
    /**
     * Lower case on purpose as a lookup key: fromName is case-sensitive, so "Property" would not
     * match and would resolve to Unknown.
     */
    property(false),
    PropertyFormula(false),
    QueryChanges(false),
    QueryChange(false),
    RangeNumber(false),
    Reference(false),
    Report(false),
    ReportProperties(false),
    Section(false),
    SectionProperties(false),
    SeriesAxis(false),
    SeriesGroup(false),
    ShowCumulativeValues(false),
    ShowLabel(false),
    ShowValue(false),
    SortFields(false),
    Sql(false),
    SQLFields(false),
    StepWidth(false),
    SubreportLink(false),
    Subtitle(false),
    SummaryFields(false),
    Sums(false),
    Tablesource(false),
    TickLabelAdjusting(false),
    ValueRange(false),
    ValueRangeList(false),
    /**
     * Declared here but registered in the table near the end of the static block, next to
     * Warnings; the order of put calls does not affect lookup.
     */
    Warning(false),
    UserFunction(false),
    UserFunctions(false),
    /**
     * Unknown is the only constant with no entry in the table; fromName still returns it for the
     * name "Unknown" through its fallback, the same as for any unrecognized name.
     */
    Unknown(false),

    /**
     * Constants from here on mostly pass true for the container flag; GroupBySummary is the one
     * exception in this group.
     */
    Chart2Properties(true),
    CommonProperties(true),
    Database(true),
    GeneralJavaBeanProperties(true),
    JavaBeanProperties(true),
    LineProperties(true),
    BooleanProperties(true),
    BorderProperties(true),
    HyperlinkProperties(true),
    TextProperties(true),
    PictureProperties(true),
    BoxProperties(true),
    SubreportProperties(true),
    SubreportLinks(true),
    FontProperties(true),
    NumberProperties(true),
    DateProperties(true),
    TimeProperties(true),
    DateTimeProperties(true),
    StringProperties(true),
    CrossTabProperties(true),
    CrossTabRowProperties(true),
    CrossTabColumnProperties(true),
    CrossTabCellProperties(true),
    /**
     * Differs from SummaryFields only in the case of one letter; both are separate keys in the
     * table, and which constant a name resolves to depends on exact case.
     */
    Summaryfields(true),
    /**
     * Declared among the container constants but passes false, so getContainer returns false for
     * it.
     */
    GroupBySummary(false),
    SignatureFormProperties(true),
    FormFieldProperties(true),
    Warnings(true);

    /**
     * Assigned only by the constructor and never changed afterwards, so each constant's value is
     * fixed at its declaration.
     */
    private boolean container;

    /**
     * Called once per constant during class initialization with the literal passed in that
     * constant's declaration.
     */
    private ReportElementType(boolean container) {
        this.container = container;
    }

    /**
     * Returns the flag given at declaration, for example true for Database and false for Field.
     */
    public boolean getContainer() {
        return container;
    }

    /**
     * Populated only by the static block below; enum constants are created before this field and
     * block run, so each constant referenced there already exists.
     */
    private static HashMap<String, ReportElementType> elementsByName = new HashMap<String, ReportElementType>();
    static {
        // Keys are the exact constant names, so the table matches valueOf for those names but
        // without its exception for names that do not match.
        elementsByName.put("TextData", ReportElementType.TextData);
        elementsByName.put("Area", ReportElementType.Area);
        elementsByName.put("AreaPair", ReportElementType.AreaPair);
        elementsByName.put("AreaPairProperties", ReportElementType.AreaPairProperties);
        elementsByName.put("AreaProperties", ReportElementType.AreaProperties);
        elementsByName.put("Attribute", ReportElementType.Attribute);
        elementsByName.put("AutomaticScale", ReportElementType.AutomaticScale);
        elementsByName.put("AxisLineColor", ReportElementType.AxisLineColor);
        elementsByName.put("AxisTitle", ReportElementType.AxisTitle);
        elementsByName.put("Background", ReportElementType.Background);
        elementsByName.put("BarMarginPercent", ReportElementType.BarMarginPercent);
        elementsByName.put("BeanProperty", ReportElementType.BeanProperty);
        elementsByName.put("CategoryAxis", ReportElementType.CategoryAxis);
        elementsByName.put("CategoryGroup", ReportElementType.CategoryGroup);
        elementsByName.put("ColorBySeries", ReportElementType.ColorBySeries);
        elementsByName.put("ColorSequence", ReportElementType.ColorSequence);
        elementsByName.put("Column", ReportElementType.Column);
        elementsByName.put("CrosstabSection", ReportElementType.CrosstabSection);
        elementsByName.put("DataAxis", ReportElementType.DataAxis);
        elementsByName.put("DatabaseFields", ReportElementType.DatabaseFields);
        elementsByName.put("Dataset", ReportElementType.Dataset);
        elementsByName.put("Datasource", ReportElementType.Datasource);
        elementsByName.put("DataSourceConfiguration", ReportElementType.DataSourceConfiguration);
        elementsByName.put("DefaultPromptValues", ReportElementType.DefaultPromptValues);
        elementsByName.put("DefaultValue", ReportElementType.DefaultValue);
        elementsByName.put("DefaultValueProvider", ReportElementType.DefaultValueProvider);
        elementsByName.put("DrawConnectedLines", ReportElementType.DrawConnectedLines);
        elementsByName.put("DrawOutOfScale", ReportElementType.DrawOutOfScale);
        elementsByName.put("Element", ReportElementType.Element);
        elementsByName.put("Field", ReportElementType.Field);
        elementsByName.put("FileReference", ReportElementType.FileReference);
        elementsByName.put("Footnote", ReportElementType.Footnote);
        elementsByName.put("Format", ReportElementType.Format);
        elementsByName.put("FormulaFields", ReportElementType.FormulaFields);
        elementsByName.put("GridlineColor", ReportElementType.GridlineColor);
        elementsByName.put("GridLineFormat", ReportElementType.GridLineFormat);
        elementsByName.put("GridLineStyle", ReportElementType.GridLineStyle);
        elementsByName.put("GridlinesVisible", ReportElementType.GridlinesVisible);
        elementsByName.put("GroupNameFields", ReportElementType.GroupNameFields);
        elementsByName.put("Groups", ReportElementType.Groups);
        elementsByName.put("Header", ReportElementType.Header);
        elementsByName.put("ItemLabelGap", ReportElementType.ItemLabelGap);
        elementsByName.put("ItemLabelPosition", ReportElementType.ItemLabelPosition);
        elementsByName.put("ItemShape", ReportElementType.ItemShape);
        elementsByName.put("Join", ReportElementType.Join);
        elementsByName.put("Label", ReportElementType.Label);
        elementsByName.put("Legend", ReportElementType.Legend);
        elementsByName.put("LegendLayout", ReportElementType.LegendLayout);
        elementsByName.put("Link", ReportElementType.Link);
        elementsByName.put("NumberOfDecimalPlaces", ReportElementType.NumberOfDecimalPlaces);
        elementsByName.put("NumberOfDivisions", ReportElementType.NumberOfDivisions);
        elementsByName.put("Orientation", ReportElementType.Orientation);
        elementsByName.put("Outline", ReportElementType.Outline);
        elementsByName.put("Plot", ReportElementType.Plot);
        elementsByName.put("PromptFields", ReportElementType.PromptFields);
        elementsByName.put("property", ReportElementType.property);
        elementsByName.put("PropertyFormula", ReportElementType.PropertyFormula);
        elementsByName.put("QueryChanges", ReportElementType.QueryChanges);
        elementsByName.put("QueryChange", ReportElementType.QueryChange);
        elementsByName.put("RangeNumber", ReportElementType.RangeNumber);
        elementsByName.put("Reference", ReportElementType.Reference);
        elementsByName.put("Report", ReportElementType.Report);
        elementsByName.put("ReportProperties", ReportElementType.ReportProperties);
        elementsByName.put("Section", ReportElementType.Section);
        elementsByName.put("SectionProperties", ReportElementType.SectionProperties);
        elementsByName.put("SeriesAxis", ReportElementType.SeriesAxis);
        elementsByName.put("SeriesGroup", ReportElementType.SeriesGroup);
        elementsByName.put("ShowCumulativeValues", ReportElementType.ShowCumulativeValues);
        elementsByName.put("ShowLabel", ReportElementType.ShowLabel);
        elementsByName.put("ShowValue", ReportElementType.ShowValue);
        elementsByName.put("SortFields", ReportElementType.SortFields);
        elementsByName.put("Sql", ReportElementType.Sql);
        elementsByName.put("SQLFields", ReportElementType.SQLFields);
        elementsByName.put("StepWidth", ReportElementType.StepWidth);
        elementsByName.put("SubreportLink", ReportElementType.SubreportLink);
        elementsByName.put("Subtitle", ReportElementType.Subtitle);
        elementsByName.put("SummaryFields", ReportElementType.SummaryFields);
        elementsByName.put("Sums", ReportElementType.Sums);
        elementsByName.put("Tablesource", ReportElementType.Tablesource);
        elementsByName.put("TickLabelAdjusting", ReportElementType.TickLabelAdjusting);
        elementsByName.put("ValueRange", ReportElementType.ValueRange);
        elementsByName.put("ValueRangeList", ReportElementType.ValueRangeList);
        elementsByName.put("UserFunction", ReportElementType.UserFunction);
        elementsByName.put("UserFunctions", ReportElementType.UserFunctions);

        // The second block registers the constants declared after Unknown, in their declaration
        // order, apart from the Warning entry added at the end.
        elementsByName.put("Chart2Properties", ReportElementType.Chart2Properties);
        elementsByName.put("CommonProperties", ReportElementType.CommonProperties);
        elementsByName.put("Database", ReportElementType.Database);
        elementsByName.put("GeneralJavaBeanProperties", ReportElementType.GeneralJavaBeanProperties);
        elementsByName.put("JavaBeanProperties", ReportElementType.JavaBeanProperties);
        elementsByName.put("LineProperties", ReportElementType.LineProperties);
        elementsByName.put("BooleanProperties", ReportElementType.BooleanProperties);
        elementsByName.put("BorderProperties", ReportElementType.BorderProperties);
        elementsByName.put("HyperlinkProperties", ReportElementType.HyperlinkProperties);
        elementsByName.put("TextProperties", ReportElementType.TextProperties);
        elementsByName.put("PictureProperties", ReportElementType.PictureProperties);
        elementsByName.put("BoxProperties", ReportElementType.BoxProperties);
        elementsByName.put("SubreportProperties", ReportElementType.SubreportProperties);
        elementsByName.put("SubreportLinks", ReportElementType.SubreportLinks);
        elementsByName.put("FontProperties", ReportElementType.FontProperties);
        elementsByName.put("NumberProperties", ReportElementType.NumberProperties);
        elementsByName.put("DateProperties", ReportElementType.DateProperties);
        elementsByName.put("TimeProperties", ReportElementType.TimeProperties);
        elementsByName.put("DateTimeProperties", ReportElementType.DateTimeProperties);
        elementsByName.put("StringProperties", ReportElementType.StringProperties);
        elementsByName.put("CrossTabProperties", ReportElementType.CrossTabProperties);
        elementsByName.put("CrossTabRowProperties", ReportElementType.CrossTabRowProperties);
        elementsByName.put("CrossTabColumnProperties", ReportElementType.CrossTabColumnProperties);
        elementsByName.put("CrossTabCellProperties", ReportElementType.CrossTabCellProperties);
        // Registered as its own key alongside "SummaryFields"; a lookup of "summaryfields" in all
        // lower case matches neither and yields Unknown.
        elementsByName.put("Summaryfields", ReportElementType.Summaryfields);
        elementsByName.put("GroupBySummary", ReportElementType.GroupBySummary);
        elementsByName.put("SignatureFormProperties", ReportElementType.SignatureFormProperties);
        elementsByName.put("FormFieldProperties", ReportElementType.FormFieldProperties);
        // Registered after the container group though Warning is declared with the first group;
        // only the key and constant matter for lookup.
        elementsByName.put("Warning", ReportElementType.Warning);
        elementsByName.put("Warnings", ReportElementType.Warnings);
    }

    /**
     * Resolves a name by exact, case-sensitive match and never returns null or throws; for example
     * fromName("Legend") returns Legend, while fromName("legend") returns Unknown.
     */
    public static ReportElementType fromName(String name) {
        // HashMap accepts a null key in get, so a null name finds no entry and ends in the Unknown
        // fallback rather than an exception.
        ReportElementType type = elementsByName.get(name);
        // A non-null result is returned as is; any miss, including an empty, misspelled or wrongly
        // cased name, falls through to Unknown, whose container flag is false.
        if (type != null) {
            return type;
        }

        // default if not found
        return Unknown;
    }
}
