/*
 * Provides the parts shared by the AI report tools. Static ParameterDescription definitions
 * describe tool arguments, including nested object arrays for columns, sorting, groups and filters
 * whose allowed values come from the matching enums. Lenient parsers turn the loosely typed
 * argument maps into GroupData, ValueFormat and SummaryOperation. They fall back to defaults or
 * null on bad input, except that a missing group id throws. sendResponse pushes an AI message of a
 * given ResponseType to one client session as an "adhoc.ai.response" WebSocket event. Tool classes
 * implement this interface alongside AITool to reuse these definitions directly.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.plugin.ai.api.AITool;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Base tool definitions for report change methods.
 */
interface BaseAITool {

    /**
     * Message provider for AdHoc AI error message.
     */
    @Nonnull
    static I18nMessages messages = new I18nMessages("com.inet.report.adhoc.server.ai.i18n.AI", AdHocServerPlugin.class);

    /**
     * Parameter de definition for a element reference.
     */
    @Nonnull
    static AITool.ParameterDescription refParameter = new AITool.ParameterDescription("ref", "Exact target element from report snapshot",
                                                                                      AITool.ParameterType.string);

    /**
     * Parameter de definition for a page reference.
     */
    @Nonnull
    static AITool.ParameterDescription pageRefParameter = new AITool.ParameterDescription("page_ref", "Page reference from report snapshot (pages contain components)",
                                                                                          AITool.ParameterType.string);

    /**
     * The data source of the report.
     */
    @Nonnull
    static AITool.ParameterDescription datasourceParameter = new AITool.ParameterDescription("datasource", "The datasource for the report",
                                                                                             AITool.ParameterType.string);

    /**
     * The name of the table/main table of the report. Only some data sources have a need for this parameter.
     */
    @Nonnull
    static AITool.ParameterDescription tableNameParameter = new AITool.ParameterDescription("tableName", "The table name from which the columns originate. Required for datasources with flag `needTableParam`.",
                                                                                             AITool.ParameterType.string);

    /**
     * The selected columns.
     */
    @Nonnull
    static AITool.ParameterDescription columnsParameter = new AITool.ParameterDescription("columns",
                                                                                          "The list of columns that should be show in the report",
                                                                                          AITool.ParameterType.objectarray,
                                                                                          List.of(new AITool.ParameterDescription("id",
                                                                                                                                  "the column name",
                                                                                                                                  AITool.ParameterType.string)),
                                                                                          List.of(new AITool.ParameterDescription("format",
                                                                                                                                  "format for non string values",
                                                                                                                                  AITool.ParameterType.string,
                                                                                                                                  AbstractFormatableColumn.ValueFormat.values()),
                                                                                                  new AITool.ParameterDescription("summary",
                                                                                                                                  "summary at end of the table",
                                                                                                                                  AITool.ParameterType.object,
                                                                                                                                  List.of(new AITool.ParameterDescription("sumOp",
                                                                                                                                                                          "summary operation",
                                                                                                                                                                          AITool.ParameterType.string,
                                                                                                                                                                          SummaryField.SummaryOperations.values())),
                                                                                                                                  List.of(new AITool.ParameterDescription("sumNth",
                                                                                                                                                                          "Nth value relevant for some of the summary operations",
                                                                                                                                                                          AITool.ParameterType.integer),
                                                                                                                                          new AITool.ParameterDescription("sum2nd",
                                                                                                                                                                          "second column name relevant for some of the summary operations",
                                                                                                                                                                          AITool.ParameterType.string)))));

    /**
     * List of all columns used for the sorting of the report.
     */
    @Nonnull
    static AITool.ParameterDescription sortingParameter = new AITool.ParameterDescription("sorting",
                                                                                          "The list of columns that should be sort the rows inside a group",
                                                                                          AITool.ParameterType.objectarray,
                                                                                          List.of(new AITool.ParameterDescription("id",
                                                                                                                                  "the column name",
                                                                                                                                  AITool.ParameterType.string)),
                                                                                          List.of(new AITool.ParameterDescription("asc",
                                                                                                                                  "true ascending, false descending",
                                                                                                                                  AITool.ParameterType.bool)));

    /**
     * List of all columns used for group level definitions.
     */
    @Nonnull
    static AITool.ParameterDescription groupsParameter = new AITool.ParameterDescription("groups",
                                                                                         "The list of columns that should be group the rows",
                                                                                         AITool.ParameterType.objectarray,
                                                                                         List.of(new AITool.ParameterDescription("id",
                                                                                                                                 "the column name",
                                                                                                                                 AITool.ParameterType.string)),
                                                                                         List.of(new AITool.ParameterDescription("asc",
                                                                                                                                 "true ascending, false descending",
                                                                                                                                 AITool.ParameterType.bool),
                                                                                                 new AITool.ParameterDescription("timePeriod",
                                                                                                                                 "for date and time",
                                                                                                                                 AITool.ParameterType.string,
                                                                                                                                 GroupData.TimePeriod.values()),
                                                                                                 new AITool.ParameterDescription("format",
                                                                                                                                 "format for non string values",
                                                                                                                                 AITool.ParameterType.string,
                                                                                                                                 AbstractFormatableColumn.ValueFormat.values())));

    /**
     * Definition of filter used by the report.
     */
    @Nonnull
    static AITool.ParameterDescription filterParameter = new AITool.ParameterDescription("filter",
                                                                                         "The row filter. All expressions are conjoined by AND. For date, datetime, and time columns, set val and val2 as integers in milliseconds since Epoch.",
                                                                                         AITool.ParameterType.objectarray,
                                                                                         List.of(new AITool.ParameterDescription("id",
                                                                                                                                 "the column name",
                                                                                                                                 AITool.ParameterType.string),
                                                                                                 new AITool.ParameterDescription("op",
                                                                                                                                 "filter operation",
                                                                                                                                 AITool.ParameterType.string,
                                                                                                                                 DataFilter.Operation.values()),
                                                                                                 new AITool.ParameterDescription("val",
                                                                                                                                 "the value",
                                                                                                                                 AITool.ParameterType.string)),
                                                                                         List.of(new AITool.ParameterDescription("val2",
                                                                                                                                 "second value for operation with 2 values",
                                                                                                                                 AITool.ParameterType.string)));

    /**
     * Parameter defintion for columns ids.
     */
    @Nonnull
    static AITool.ParameterDescription idParameter = new AITool.ParameterDescription("id",
                                                                                     "the column id",
                                                                                     AITool.ParameterType.string);

    /**
     * Parameter defintion for the sort order.
     */
    @Nonnull
    static AITool.ParameterDescription ascParameter = new AITool.ParameterDescription("asc",
                                                                                      "true ascending, false descending",
                                                                                      AITool.ParameterType.bool);

    /**
     * Parameter defintion for the time period.
     */
    @Nonnull
    static AITool.ParameterDescription timePeriodParameter = new AITool.ParameterDescription("timePeriod",
                                                                                             "for date and time",
                                                                                             AITool.ParameterType.string,
                                                                                             GroupData.TimePeriod.values());

    /**
     * Parameter defintion for the report format.
     */
    @Nonnull
    static AITool.ParameterDescription formatParameter = new AITool.ParameterDescription("format",
                                                                                         "format for non string values",
                                                                                         AITool.ParameterType.string,
                                                                                         AbstractFormatableColumn.ValueFormat.values());

    /**
     * Parameter defintion for the numbers format.
     */
    @Nonnull
    static AITool.ParameterDescription numberFormatParameter = new AITool.ParameterDescription("format",
                                                                                               "format for non string values",
                                                                                               AITool.ParameterType.string,
                                                                                               new Object[]{ AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER,
                                                                                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN,
                                                                                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL,
                                                                                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY,
                                                                                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_INTEGER,
                                                                                                             AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_FRACTIONAL });


    /**
     * Parameter defintion for the group summary operation.
     */
    @Nonnull
    static AITool.ParameterDescription summaryParameter = new AITool.ParameterDescription("summary",
                                                                                          "summary at end of the table",
                                                                                          AITool.ParameterType.object,
                                                                                          List.of(new AITool.ParameterDescription("sumOp",
                                                                                                                                  "summary operation",
                                                                                                                                  AITool.ParameterType.string,
                                                                                                                                  SummaryField.SummaryOperations.values())),
                                                                                          List.of(new AITool.ParameterDescription("sumNth",
                                                                                                                                  "Nth value relevant for some of the summary operations",
                                                                                                                                  AITool.ParameterType.integer),
                                                                                                  new AITool.ParameterDescription("sum2nd",
                                                                                                                                  "second column name relevant for some of the summary operations",
                                                                                                                                  AITool.ParameterType.string)));

    /**
     * Helper to parse a boolean.
     * @param value the value to parse, null, String or Boolean
     * @return the boolean value or null is null
     */
    static @Nullable Boolean parseBoolean(@Nullable Object value) {
        // A missing argument stays null, so callers can tell "not given" from false. parseGroup
        // then treats null as ascending.
        if (value == null) {
            return null;
        }
        // A real Boolean, as produced by a JSON parser, is returned unchanged.
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Any other object is compared by its string form, case-insensitively, with "true". For
        // example, "TRUE" gives true, while "yes", "1" and the number 1 all give false.
        return Boolean.valueOf(value.toString());
    }

    /**
     * Parse the value format parameter.
     * @param params the parameters.
     * @return the value format
     */
    static @Nonnull AbstractFormatableColumn.ValueFormat parseFormat(@Nonnull Map<String, Object> params) {
        // The argument must be the exact, case-sensitive enum constant name, such as
        // "NUMBER_FORMAT_INTEGER".
        try {
            return AbstractFormatableColumn.ValueFormat.valueOf((String)params.get("format"));
        } catch (Exception ex) {
            // Several inputs fall back to UNFORMATTED rather than failing the tool call. A missing
            // "format" makes valueOf throw on null. An unknown or lower-case name throws
            // IllegalArgumentException. A non-String value throws ClassCastException.
            return AbstractFormatableColumn.ValueFormat.UNFORMATTED;
        }
    }

    /**
     * Parse the group parameter.
     * @param params the parameters
     * @return the group
     */
    static @Nonnull GroupData parseGroup(@Nonnull Map<String, Object> params) {
        Boolean asc;
        String id;
        GroupData.TimePeriod timePeriod;
        AbstractFormatableColumn.ValueFormat format;

        // Null when "asc" is absent, which is resolved to ascending in the return statement below.
        asc = parseBoolean(params.get("asc"));
        // The id is the only argument that must be present. A missing id throws
        // NullPointerException with "id is null", and a non-String id throws ClassCastException.
        // Neither is caught here, so the exception reaches the calling tool, unlike the other
        // fields.
        id = Objects.requireNonNull((String)params.get("id"), "id is null");
        try {
            // The time period is optional. A missing, unknown or non-String value becomes null
            // instead of an error, so a typo in "timePeriod" silently drops the period.
            timePeriod = GroupData.TimePeriod.valueOf((String)params.get("timePeriod"));
        } catch (Exception ex) {
            timePeriod = null;
        }
        // The same lenient rules as parseFormat apply, so a bad format yields UNFORMATTED.
        format = parseFormat(params);
        // Only an explicit false turns the order to DESCENDING. For example, {"id":"region"} and
        // {"id":"region","asc":"true"} give ASCENDING. {"id":"region","asc":false} and
        // {"id":"region","asc":"no"} give DESCENDING.
        return new GroupData(id,
                (asc == null || asc.booleanValue()) ? SortOrder.ASCENDING : SortOrder.DESCENDING,
                timePeriod, format);
    }

    /**
     * Parse the summary parameter.
     * @param params the parameter
     * @return the summary operation or null
     */
    static @Nullable SummaryOperation parseSummary(@Nonnull Map<String, Object> params) {
        // Any problem with the summary object makes the whole summary null rather than failing the
        // call. A missing "summary" key fails requireNonNull, a non-map value fails the cast, and
        // an unknown sumOp also ends here.
        try {
            Map<String, Object> summary = Objects.requireNonNull((Map<String, Object>)params.get("summary"));
            int sumOp;
            Integer sumNth;
            String sum2nd;

            // The enum name is converted to its ordinal, so SummaryOperation receives the
            // constant's position in SummaryField.SummaryOperations, not its name.
            sumOp = SummaryField.SummaryOperations.valueOf((String)summary.get("sumOp")).ordinal();
            // getOrDefault supplies 0 only when the key is absent. A present null stays null. A
            // present number that is not an Integer, such as a Long, fails the cast and makes the
            // whole summary null.
            sumNth = (Integer)summary.getOrDefault("sumNth", 0);
            // sum2nd may be null; it is only relevant for some summary operations.
            sum2nd = (String)summary.get("sum2nd");
            // For example, {"summary":{"sumOp":"SUM"}} yields SUM's ordinal, sumNth 0 and sum2nd
            // null.
            return new SummaryOperation(sumOp, sumNth, sum2nd);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Send a ai response using a web socket event.
     * @param sessionId the session id of the client
     * @param msg the message
     * @param type the message type
     */
    static void sendResponse(String sessionId, String msg, ResponseType type) {
        // The event is addressed to one session id. The payload is built inside a lambda handed to
        // the handler rather than passed as a ready object.
        WebSocketEventHandler.getInstance().sendEvent(sessionId, () -> {
            // The event name "adhoc.ai.response" is what clients match on. The payload carries the
            // text together with its ResponseType, so receivers can tell text chunks, tool-call
            // notices and the completion signal apart.
            return new WebSocketEventData("adhoc.ai.response", new ResponseEvent( msg, type));
        });
    }

    /**
     * The response type
     */
    enum ResponseType {
        /**
         * A chunk a text message.
         */
        Chunk,
        /**
         * A tool call.
         */
        Tool,
        /**
         * Ai finished
         */
        Complete
    }

    /**
     * ai response event
     * @param msg the message
     * @param type the type
     */
    @JsonData
    record ResponseEvent(String msg, ResponseType type){};

}
