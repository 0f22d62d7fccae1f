/*
 * Adds a filter condition on a column to a component for the AI. The parameters ref, id, op and
 * val are read, along with the optional val2 and join. The operation name is lowercased and
 * matched against DataFilter.Operation, with equals as the fallback. The session's column options
 * for the component's data view are then searched for the field. If the column has a date/time
 * type, both values are converted to epoch milliseconds in the session's time zone. The resulting
 * entry is handed to setFilter together with the join mode.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.field.SelectOption;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the filter on a component.
 */
class ChangeFilterTool implements AITool, BaseAITool {

    @Nonnull
    private final AdHocAiSession editor;

    ChangeFilterTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_filter";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set or change the filter of a component";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(
            refParameter,
            idParameter,
            new ParameterDescription("op", "filter operation", ParameterType.string, DataFilter.Operation.values()),
            new ParameterDescription("val", "the value to filter by", ParameterType.string)
        );
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of(new ParameterDescription("val2",
                                                "the second value for operations with 2 values",
                                                ParameterType.string),
                       new ParameterDescription("join",
                                                "how to combine with existing filter expression",
                                                ParameterType.string,
                                                new String[]{"and", "or"}));
    }

    /**
     * Applies a filter.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyFilter(@Nonnull Map<String, Object> parameter) throws AIToolException {
        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");

        String field = (String)parameter.get("id");
        // A missing column id does not filter anything. It removes the component named by ref.
        if (field == null) {
            editor.removeComponent(ref);
            return null;
        }

        DataFilter.Operation op;
        try {
           // valueOf needs the exact lowercase constant name. A missing op fails on toLowerCase
           // and an unknown name fails in valueOf. Both failures are caught and fall back to
           // equals.
           op  = DataFilter.Operation.valueOf(((String)parameter.get("op")).toLowerCase());
        } catch (Throwable e) {
            op = DataFilter.Operation.equals;
        }
        String val = (String)parameter.get("val");
        String val2 = (String)parameter.get("val2");
        // Only "or", in any case, sets join to true. A missing or other value means the new entry
        // is combined with and.
        boolean join = "or".equalsIgnoreCase((String)parameter.get("join"));

        var dataView = editor.resolveDefinition(ref);
        // The options list the columns of the component's data view. Each one is matched against
        // the field only to find out its data type.
        List<SelectOption> options = editor.getDataOptions(dataView);

        // An option counts only if its value equals the field and it is a ColumnSelectOption.
        for (SelectOption option : options) {
            if (field.equals(option.getValue()) && option instanceof ColumnSelectOption) {
                switch (((ColumnSelectOption)option).getDataType()) {
                    // date/time columns: the values are converted to epoch milliseconds
                    case 9:
                    case 15: {
                        ZoneId zone = editor.timeZone.toZoneId();
                        try {
                            // LocalDateTime.parse expects ISO local date-time text. A value that
                            // fails to parse, or is null, keeps its original text because the
                            // exception is swallowed. The two values are converted independently,
                            // so a missing val2 still leaves val converted.
                            val = String.valueOf(LocalDateTime.parse(val).atZone(zone).toInstant().toEpochMilli());
                        } catch (Throwable e) {
                            // ignore
                        }
                        try {
                            val2 = String.valueOf(LocalDateTime.parse(val2).atZone(zone).toInstant().toEpochMilli());
                        } catch (Throwable e) {
                            // ignore
                        }
                        break;
                    }
                    default:
                        // Here continue moves on to the next option, so a matching column of
                        // another type does not end the search. Only the date/time branch reaches
                        // the break after the switch.
                        continue;
                }
                break;
            }
        }

        // val2 stays null for operations that take one value.
        DataFilter.DataFilterEntry entry = new DataFilter.DataFilterEntry(field, op, val, val2);
        editor.setFilter(ref, entry, join);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyFilter(parameter);
    }
}
