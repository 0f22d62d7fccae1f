package com.inet.adhoc.base.xml;

/**
 * Tag enumeration
 */
public enum AdHocXmlTag
{

    /**
     * Tags for the basic communication frame
     */
    Request,
    /**
     * Each constant name is used verbatim as an element tag name via name(), so renaming one
     * changes the XML that both sides must agree on.
     */
    Response,
    Command,
    Page,
    Properties,
    EnabledPageType,
    AvailablePageType,
    PageType,
    PageData,
    PageAvailable,
    UserChoices,

    /**
     * Tags for the value object
     */

    ValueObject,
    Category,
    Series,
    SortField,
    ColumnGroup,
    RowGroup,

    //boolean tags
    SuppressIfEmpty,
    SuppressTotals,
    TotalsInHeader,

    // ADHOCPROPERTIES
    FilterExpression,
    FirstField,
    Key,
    SecondField,

    /*
     * XML tags for reportTemplate
     */

    Chart,
    Column,
    CrossTab,
    Datasource,
    DataView,
    Document,
    MailingLabel,

    /*
     * XML tags for data
     */

    Field,
    Filter,
    Expression,
    Operation,
    ExpressionValue,
    FormattedField,
    Layout,
    Group,
    Join,
    JoinList,
    Link,
    Number,
    ReportTypeMap,
    ReportType,
    Sort,
    Sum,
    // Database tags
    TableSource,
    Database,

    /*
     * Further tags
     */

    Columns,
    Rows,
    Sums,
    SumsPageData,
    VOList,
    StringValue,
    BooleanValue,
    IntegerValue,
    LongValue,
    ByteArrayValue,
    PropertiesValue,
    Null,
    Entry,
    Value,
    csvData,
    reportData,
    /**
     * This constant shadows java.lang.String inside this enum's scope, so code in this file must
     * qualify the JDK type.
     */
    String,
    Parameter,
    RefreshResult;

}
