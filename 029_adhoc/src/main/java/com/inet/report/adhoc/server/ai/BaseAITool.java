/*
 * Holds the parameter schemas the ad-hoc AI tools offer to the model, plus static helpers that
 * turn the loosely typed maps of an AI call into renderer objects such as GroupData and DataField.
 * The nested descriptions (columns, sorting, groups, filter, summary) each name their required and
 * optional sub-fields and list enum constants as the allowed choices. The parse helpers are
 * lenient: an unreadable format, time period or summary becomes UNFORMATTED or null instead of
 * failing, while a missing id throws. sendResponse pushes a ResponseEvent to one websocket session
 * under the event name "adhoc.ai.response".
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
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared parameter descriptions and helpers for the AI tools.
 */
interface BaseAITool {

  /**
   * Interface fields are implicitly static and final, so every implementing tool shares this one
   * message bundle.
   */
  @Nonnull
  I18nMessages messages = new I18nMessages("com.inet.report.adhoc.server.ai.i18n.AI", AdHocServerPlugin.class);

  /**
   * Used as an optional parameter by add_component and as a required parameter by change_type,
   * move and remove.
   */
  @Nonnull
  AITool.ParameterDescription refParameter = new AITool.ParameterDescription(
          "ref", "Exact target element from report snapshot",
          AITool.ParameterType.string
  );

  @Nonnull
  AITool.ParameterDescription datasourceParameter = new AITool.ParameterDescription(
          "datasource", "The datasource for the report",
          AITool.ParameterType.string
  );

  /**
   * The description tells the model that this value is needed only for datasources that carry the
   * needTableParam flag.
   */
  @Nonnull
  AITool.ParameterDescription tableNameParameter = new AITool.ParameterDescription(
          "tableName",
          "The table name from which the columns originate. Required for datasources with flag `needTableParam`.",
          AITool.ParameterType.string
  );

  /**
   * Each entry needs an id and may add a format and a nested summary object. These are the same
   * keys parseDataField reads from one entry.
   */
  @Nonnull
  AITool.ParameterDescription columnsParameter = new AITool.ParameterDescription(
          "columns",
          "The list of columns that should be show in the report",
          AITool.ParameterType.objectarray,
          List.of(
                  new AITool.ParameterDescription("id", "the column name", AITool.ParameterType.string)
          ),
          List.of(
                  new AITool.ParameterDescription("format", "format for non string values", AITool.ParameterType.string,
                          AbstractFormatableColumn.ValueFormat.values()),
                  new AITool.ParameterDescription("summary", "summary at end of the table", AITool.ParameterType.object,
                          List.of( // summary required
                                  new AITool.ParameterDescription("sumOp", "summary operation", AITool.ParameterType.string,
                                          (Object[])SummaryField.SummaryOperations.values())
                          ),
                          List.of( // summary optional
                                  new AITool.ParameterDescription("sumNth", "Nth value relevant for some of the summary operations", AITool.ParameterType.integer),
                                  new AITool.ParameterDescription("sum2nd", "second column name relevant for some of the summary operations", AITool.ParameterType.string)
                          ))
          )
  );

  /**
   * Each entry needs an id and may add an asc flag, which has the same meaning as in
   * groupsParameter.
   */
  @Nonnull
  AITool.ParameterDescription sortingParameter = new AITool.ParameterDescription(
          "sorting",
          "The list of columns that should be sort the rows inside a group",
          AITool.ParameterType.objectarray,
          List.of( // sort required
                  new AITool.ParameterDescription("id", "the column name", AITool.ParameterType.string)
          ),
          List.of( // sort optional
                  new AITool.ParameterDescription("asc", "true ascending, false descending", AITool.ParameterType.bool)
          )
  );

  /**
   * The sub-fields id, asc, timePeriod and format are exactly the keys parseGroupData reads from
   * one entry.
   */
  @Nonnull
  AITool.ParameterDescription groupsParameter = new AITool.ParameterDescription(
          "groups",
          "The list of columns that should be group the rows",
          AITool.ParameterType.objectarray,
          List.of( // group required
                  new AITool.ParameterDescription("id", "the column name", AITool.ParameterType.string)
          ),
          List.of( // group optional
                  new AITool.ParameterDescription("asc", "true ascending, false descending", AITool.ParameterType.bool),
                  new AITool.ParameterDescription("timePeriod", "for date and time", AITool.ParameterType.string,
                          GroupData.TimePeriod.values()),
                  new AITool.ParameterDescription("format", "format for non string values", AITool.ParameterType.string,
                          AbstractFormatableColumn.ValueFormat.values())
          )
  );

  /**
   * Each entry needs id, op and val; val2 is needed only for operations that take two values.
   * Dates are passed as epoch milliseconds, even though the type is declared as string.
   */
  @Nonnull
  AITool.ParameterDescription filterParameter = new AITool.ParameterDescription(
          "filter",
          "The row filter. All expressions are conjoined by AND. For date, datetime, and time columns, set val and val2 as integers in milliseconds since Epoch.",
          AITool.ParameterType.objectarray,
          List.of(
                  new AITool.ParameterDescription("id", "the column name", AITool.ParameterType.string),
                  new AITool.ParameterDescription("op", "filter operation", AITool.ParameterType.string,
                          DataFilter.Operation.values()),
                  new AITool.ParameterDescription("val", "the value", AITool.ParameterType.string)
          ),
          List.of(
                  new AITool.ParameterDescription("val2", "second value for operation with 2 values", AITool.ParameterType.string)
          )
  );

  /**
   * Top-level versions of sub-fields that also appear inside the array schemas above.
   */
  @Nonnull
  AITool.ParameterDescription idParameter = new AITool.ParameterDescription(
          "id", "the column id",
          AITool.ParameterType.string
  );

  @Nonnull
  AITool.ParameterDescription ascParameter = new AITool.ParameterDescription(
          "asc", "true ascending, false descending",
          AITool.ParameterType.bool
  );

  @Nonnull
  AITool.ParameterDescription timePeriodParameter = new AITool.ParameterDescription(
          "timePeriod", "for date and time",
          AITool.ParameterType.string,
          GroupData.TimePeriod.values()
  );

  @Nonnull
  AITool.ParameterDescription formatParameter = new AITool.ParameterDescription(
          "format", "format for non string values",
          AITool.ParameterType.string,
          AbstractFormatableColumn.ValueFormat.values()
  );

  /**
   * Uses the same key "format" as formatParameter but offers only the six numeric ValueFormat
   * constants as choices, where formatParameter offers every constant.
   */
  @Nonnull
  AITool.ParameterDescription numberFormatParameter = new AITool.ParameterDescription(
          "format", "format for non string values",
          AITool.ParameterType.string,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_INTEGER,
          AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_FRACTIONAL
  );

  /**
   * Has the same shape as the summary object nested in columnsParameter.
   */
  @Nonnull
  AITool.ParameterDescription summaryParameter = new AITool.ParameterDescription(
          "summary", "summary at end of the table",
          AITool.ParameterType.object,
          List.of( // summary required
                  new AITool.ParameterDescription("sumOp", "summary operation", AITool.ParameterType.string,
                          (Object[])SummaryField.SummaryOperations.values())
          ),
          List.of( // summary optional
                  new AITool.ParameterDescription("sumNth", "Nth value relevant for some of the summary operations", AITool.ParameterType.integer),
                  new AITool.ParameterDescription("sum2nd", "second column name relevant for some of the summary operations", AITool.ParameterType.string)
          )
  );

  /**
   * A Boolean is returned as is and anything else is parsed from its toString. For example, "TRUE"
   * gives true, while "yes" or 1 give false. null stays null, so callers can tell a missing value
   * from an explicit false.
   */
  @Nullable
  static Boolean toBoolean( @Nullable Object b){
    if(b == null){
      return null;
    }
    if(b instanceof Boolean){
      return (Boolean)b;
    }
    return Boolean.valueOf(b.toString());
  }

  /**
   * valueOf throws for a null or unknown name, and a non-String value fails the cast. All of these
   * are caught and become UNFORMATTED, so the result is never null.
   */
  @Nonnull
  static AbstractFormatableColumn.ValueFormat parseValueFormat(@Nonnull Map<String, Object> parameters){
    AbstractFormatableColumn.ValueFormat format;
    try{
      format = AbstractFormatableColumn.ValueFormat.valueOf((String)parameters.get("format"));
    }catch(Exception e){
      format = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
    }
    return format;
  }

  @Nonnull
  static GroupData parseGroupData(@Nonnull Map<String, Object> parameters){
    // A missing asc gives null here, which is treated as ascending below.
    Boolean asc = toBoolean(parameters.get("asc"));
    // id is the one field with no fallback; a missing id throws NullPointerException with the
    // message "id is null".
    String id = Objects.requireNonNull( (String)parameters.get("id"), "id is null");
    GroupData.TimePeriod tp;
    // A missing or unknown timePeriod leaves tp null instead of failing the whole group.
    try{
      tp = GroupData.TimePeriod.valueOf((String)parameters.get("timePeriod"));
    }catch(Exception e){
      tp = null;
    }
    AbstractFormatableColumn.ValueFormat format = parseValueFormat(parameters);
    // Only an explicit false gives DESCENDING. For example, {"id":"x","asc":"false"} is
    // descending, while an entry with no asc is ascending.
    return new GroupData(id
            , asc == null || asc ? SortOrder.ASCENDING : SortOrder.DESCENDING
            , tp
            , format);
  }

  /**
   * Builds one column from a columns entry: id is required, and the summary and format fall back
   * to null and UNFORMATTED.
   */
  @Nonnull
  static DataField parseDataField(@Nonnull Map<String, Object> parameters ){
    String id = Objects.requireNonNull( (String)parameters.get("id"), "id is null");
    SummaryOperation summaryOperation = parseSummaryOperation(parameters);
    AbstractFormatableColumn.ValueFormat format = parseValueFormat(parameters);
    return new DataField(id, summaryOperation, format);
  }

  @Nullable
  static SummaryOperation parseSummaryOperation( @Nonnull Map<String, Object> parameters ){
    SummaryOperation summaryOperation;
    try{
      // Every failure is caught and turned into null, which means no summary. This covers a
      // missing summary map, a missing or unknown sumOp, a sumNth that is not an Integer, and a
      // sum2nd that is not a String.
      Map<String, Object> summaryObj = Objects.requireNonNull((Map<String, Object>)parameters.get("summary"));
      // The operation is passed on by its ordinal position in SummaryField.SummaryOperations, not
      // by its name.
      int ordinal = SummaryField.SummaryOperations.valueOf((String)summaryObj.get("sumOp")).ordinal();
      // getOrDefault supplies 0 only when the key is absent; an explicit null value stays null.
      Integer sumNth = (Integer)summaryObj.getOrDefault("sumNth", 0);
      String sum2nd = (String)summaryObj.get("sum2nd");
      summaryOperation = new SummaryOperation(ordinal, sumNth, sum2nd);
    }catch(Exception e){
      summaryOperation = null;
    }
    return summaryOperation;
  }

  /**
   * Wraps msg and type in a ResponseEvent and hands it to the WebSocketEventHandler singleton for
   * the given session id only.
   */
  static void sendResponse(String sessionId, String msg, ResponseType type) {
    WebSocketEventHandler.getInstance().sendEvent(sessionId, ()-> new WebSocketEventData("adhoc.ai.response",
            new ResponseEvent(msg, type)));
  }

  /**
   * The kind tag carried next to the message text in each ResponseEvent.
   */
  enum ResponseType{
    Chunk,
    Tool,
    Complete
  }

  /**
   * The payload sent by sendResponse, pairing the message with its ResponseType.
   */
  @JsonData
  record ResponseEvent(String msg, ResponseType type){}

}
