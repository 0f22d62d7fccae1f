package com.inet.report.adhoc.server.ai;

import com.inet.field.SelectOption;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataFilter.DataFilterEntry;
import com.inet.report.adhoc.server.api.dataview.DataFilter.Operation;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets or changes the filter of a component.
 */
class ChangeFilterTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  @Nonnull
  private final AdHocAiAssistant report;

  /**
   * @param report the assistant that applies the changes to the report
   */
  ChangeFilterTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_filter";
  }

  @Override
  public @Nonnull String getDescription() {
    return "set or change the filter of a chart, table, or crosstab component";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter,
        idParameter,
        new ParameterDescription("op", "filter operation", ParameterType.string, DataFilter.Operation.values()),
        new ParameterDescription("val", "the value to filter by", ParameterType.string)
    );
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of(
        new ParameterDescription("val2", "the second value for operations with 2 values", ParameterType.string),
        new ParameterDescription("join", "how to combine with existing filter expression", ParameterType.string, new String[]{"and", "or"})
    );
  }

  /**
   * Set the filter of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  @SuppressWarnings("RedundantSuppression")
  public @Nullable String setFilter(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    String id = (String)parameters.get("id");

    // A missing id removes the whole component rather than clearing only its filter.
    if (id == null) {
      report.removeComponent(ref);
    } else {
      applyFilter(report, ref, parameters);
    }
    return null;
  }

  /**
   * Add a filter entry to the data filter.
   *
   * @param report the assistant to apply the filter with
   * @param ref the reference of the component
   * @param parameters properties of filter
   * @throws AIToolException if parameter is unexpected
   */
  @SuppressWarnings("deprecation")
  static void applyFilter(@Nonnull AdHocAiAssistant report, @Nonnull String ref,
                          @Nonnull Map<String, Object> parameters) throws AIToolException {
    String id = (String)parameters.get("id");
    if (id == null) {
      return;
    }
    Operation op;
    try {
      // A null or unknown op throws here and is caught, so every call still produces a filter
      // using equals. Matching is case-insensitive only because the name is lowercased first.
      op = Operation.valueOf(((String)parameters.get("op")).toLowerCase());
    } catch (Throwable th) {
      // fall back to equals for missing or unknown operations
      op = Operation.equals;
    }
    String val = (String)parameters.get("val");
    String val2 = (String)parameters.get("val2");

    String join = (String)parameters.get("join");
    boolean combineWithOr = "or".equalsIgnoreCase(join);

    // A single value such as "2020-01-01/2020-12-31" is split into val and val2 for range
    // operations. This applies only when val2 was not given, and only at the first slash.
    if (val != null && val2 == null && val.contains("/")) {
      String[] split = val.split("/", 2);
      if (split.length == 2) {
        val = split[0].trim();
        val2 = split[1].trim();
      }
    }

    // Only a ColumnSelectOption whose value equals the id is considered. Other matching options
    // are skipped, and the loop ends after the first match.
    var options = report.getFieldOptions(report.resolveComponent(ref));
    for (SelectOption opt : options) {
      if (!id.equals(opt.getValue()) || !(opt instanceof ColumnSelectOption cop)) {
        continue;
      }

      // Only data types 9 and 15 get date conversion; for any other type the loop continues and
      // the values stay as given.
      switch (cop.getDataType()) {
        case 9:
        case 15: {
          // convert date to timestamp
          ZoneId timeZone = report.timeZone.toZoneId();

          try {
            // Three formats are tried in order: an instant with zone, a local date-time in the
            // report time zone, and a plain date at the start of the day in that zone. Example:
            // "2024-01-02" becomes the epoch millis of midnight in the report zone. If none
            // parses, the original text is kept.
            val = String.valueOf(Instant.parse(val).atZone(timeZone).toInstant().toEpochMilli());
          } catch (Throwable ex2) {
            try {
              val = String.valueOf(LocalDateTime.parse(val).atZone(timeZone).toInstant().toEpochMilli());
            } catch (Throwable ex3) {
              try {
                val = String.valueOf(LocalDate.parse(val).atStartOfDay(timeZone).toInstant().toEpochMilli());
              } catch (Throwable ex4) {
                // we cannot parse date
              }
            }
          }
          // The second value goes through the same parsing chain, and only when it is present.
          if (val2 != null) {
            try {
              val2 = String.valueOf(Instant.parse(val2).atZone(timeZone).toInstant().toEpochMilli());
            } catch (Throwable ex2) {
              try {
                val2 = String.valueOf(LocalDateTime.parse(val2).atZone(timeZone).toInstant().toEpochMilli());
              } catch (Throwable ex3) {
                try {
                  val2 = String.valueOf(LocalDate.parse(val2).atStartOfDay(timeZone).toInstant().toEpochMilli());
                } catch (Throwable ex4) {
                  // we cannot parse date
                }
              }
            }
          }
          break;
        }
        default:
          continue;
      }
      break;
    }

    DataFilterEntry dfe = new DataFilterEntry(id, op, val, val2);
    // When join is "or" (case-insensitive), the entry is combined with OR; any other value, or
    // none, combines with AND.
    report.addFilterEntry(ref, dfe, combineWithOr);
  }

  @SuppressWarnings("RedundantSuppression")
  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setFilter(parameters);
  }

}
