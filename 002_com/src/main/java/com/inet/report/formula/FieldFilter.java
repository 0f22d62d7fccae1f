package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A filter for basic fields.
 *
 */
public class FieldFilter {

    /**
     * A null set means no filtering, and every field is accepted.
     */
    private Set<TableSource> tables;

    /**
     * Creates an instance of {@link FieldFilter} with no filter.
     */
    public FieldFilter() {
        // nothing to do
    }

    /**
     * Creates an instance from a list of {@link TableSource}s.
     * 
     * @param tables database tables, null for no filter
     */
    public FieldFilter(List<TableSource> tables) {
        // The list is copied into a set, so later changes to the caller's list have no effect
        // here.
        this.tables = tables != null ? new HashSet<>(tables) : null;
    }

    /**
     * Creates an instance of {@link FieldFilter} with the tables from the passed {@link Datasource}.
     * 
     * @param datasource datasource, null for no filter
     */
    public FieldFilter(Datasource datasource) {
        if (datasource != null) {
            tables = new HashSet<>();
            // A datasource with no tables yields an empty set, which rejects every DatabaseField.
            for (int i = 0; i < datasource.getTableSourceCount(); i++) {
                tables.add(datasource.getTableSource(i));
            }
        }
    }

    /**
     * Check if the field is accepted by this {@link FieldFilter}.
     *
     * @param basicField the field to checked for
     * @return true if it accepts the field or false if it doesn't accept the field.
     */
    public boolean accepts(Field basicField) {
        // A null field is accepted so that unset summary sub-fields (second, change or reset
        // field) do not reject the summary.
        if (tables == null || basicField == null) {
            return true;
        }
        if (basicField instanceof DatabaseField) {
            return tables.contains(((DatabaseField)basicField).getTableSource());
        }
        // A summary is accepted only if every field it refers to is accepted.
        if (basicField instanceof SummaryField) {
            SummaryField summaryField = (SummaryField)basicField;
            return accepts(summaryField.getField()) && accepts(summaryField.getField2nd())
                    && accepts(summaryField.getChangeField()) && accepts(summaryField.getResetField());
        }
        if (basicField instanceof SQLField) {
            return accepts(((SQLField)basicField).getField());
        }
        // Field types not listed above never depend on tables and always pass.
        return true;
    }

}
