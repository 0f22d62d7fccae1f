/*
 * Walks the fields of one report engine and passes each one to the subclass's check, collecting
 * the non-null warnings in a list. The getFieldType bitmask decides which field groups are
 * visited, tested once per group in the order formula, summary, SQL expression, prompt. If the
 * thread is interrupted, the walk returns null and drops whatever was found. A ReportException
 * ends the walk early but still returns the warnings gathered so far.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract rule for {@link Field}s.
 */
public abstract class AbstractRuleField implements ProblemFinderRule {

    /**
     * @see com.inet.problemfinder.rules.ProblemFinderRule#findErrors(com.inet.report.Engine)
     */
    public List<ProblemFinderWarning> findErrors(Engine e) {
        // A null engine yields an empty list, so in this method null means only that the thread
        // was interrupted.
        List<ProblemFinderWarning> r = new LinkedList<ProblemFinderWarning>();
        if (e == null) {
            return r;
        }
        try {
            // check every field
            Fields fields = e.getFields();

            // Each group is selected with a bitwise AND, so a mask of 9 (1 | 8) visits formula and
            // prompt fields and skips summary and SQL expression fields.
            if ((getFieldType() & 1) > 0) {
                for (int i = 0; i < fields.getFormulaFieldsCount(); i++) {
                    ProblemFinderWarning pw = check(e, fields.getFormulaField(i));
                    if (pw != null) {
                        r.add(pw);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                }
            }
            if ((getFieldType() & 4) > 0) {
                for (int i = 0; i < fields.getSummaryFieldsCount(); i++) {
                    SummaryField sf = fields.getSummaryField(i);
                    // Internal summary fields are skipped completely: check never sees them, and
                    // the interrupt test is not reached for them.
                    if (sf.isInternalField()) {
                        continue;
                    }
                    ProblemFinderWarning pw = check(e, sf);
                    if (pw != null) {
                        r.add(pw);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                }
            }
            if ((getFieldType() & 2) > 0) {
                for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
                    ProblemFinderWarning pw = check(e, fields.getSQLExpressionField(i));
                    if (pw != null) {
                        r.add(pw);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                }
            }
            if ((getFieldType() & 8) > 0) {
                for (int i = 0; i < fields.getPromptFieldsCount(); i++) {
                    ProblemFinderWarning pw = check(e, fields.getPromptField(i));
                    if (pw != null) {
                        r.add(pw);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                }
            }
            return r;
        } catch (ReportException ex) {
            // A failed field lookup is logged only in debug mode, and the partial list becomes the
            // result.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            return r;
        }
    }

    /**
     * The field types of interest as bitmask: 1 formula fields, 2 SQL expression fields, 4 summary fields, 8 prompt fields.
     *
     * @return field types of interest
     */
    public int getFieldType() {
        // -1 has every bit set, so by default all four field groups are visited.
        return -1;
    }

    /**
     * Checks the {@link Field}.
     *
     * @param engine
     *            to get problematic areas for fields.
     * @param field
     *            check the field
     * @return {@link ProblemFinderWarning} has detected a problem. Null, if the element has no warnings.
     */
    protected abstract ProblemFinderWarning check(Engine engine, Field field);

}
