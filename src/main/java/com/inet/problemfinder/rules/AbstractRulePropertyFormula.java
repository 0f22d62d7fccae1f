package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class finds all property formulas of the report components and the formulas of sorting and grouping and returns a list of
 * warnings for them.
 */
public abstract class AbstractRulePropertyFormula implements ProblemFinderRule {

    /** all checked fields */
    @SuppressWarnings("javadoc")
    private Set<FormulaField> fields = new HashSet<FormulaField>();

    /**
     * The set of checked fields is instance state, so one instance must not run findErrors on two
     * threads at once.
     */
    public AbstractRulePropertyFormula() {
    }

    /**
     * @see com.inet.problemfinder.rules.ProblemFinderRule#findErrors(com.inet.report.Engine)
     */
    public List<ProblemFinderWarning> findErrors(Engine engine) {
        // get all fields
        fields.clear();
        // fields is cleared before the null check, so a call with a null engine also clears
        // results from the previous run.
        List<ProblemFinderWarning> r = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return r;
        }
        try {
            // find formula field in formulas
            for (int i = 0; i < engine.getAreaCount(); i++) {
                Area area = engine.getArea(i);
                // Property formulas of components are collected first, then sorting, then
                // grouping, and the warnings appear in that order.
                checkContainer(engine, r, area);
            }

            // check the formula fields from sorting
            for (int i = 0; i < engine.getFields().getSortFieldsCount(); i++) {
                List<ProblemFinderWarning> search = findFormulaFields(engine, engine.getFields().getSortField(i));
                if (search == null) {
                    return null;
                }
                r.addAll(search);
            }

            // search for formula fields in grouping
            for (int i = 1; i <= engine.getGroupCount(); i++) {
                List<ProblemFinderWarning> search = findFormulaFields(engine, engine.getGroup(i));
                if (search == null) {
                    return null;
                }
                r.addAll(search);
            }
        } catch (ReportException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
        }

        return r;
    }

    private void checkContainer(Engine engine, List<ProblemFinderWarning> r, ReportComponent rc) {
        if (rc == null) {
            return;
        }
        List<? extends ReportComponent> subents = rc.getSubComponents();
        if (subents != null) {
            // Children are checked before the component's own formulas, so warnings from nested
            // components come first.
            for (ReportComponent subent : subents) {
                checkContainer(engine, r, subent);
            }
        }
        // check the formula fields in elements formulas
        for (FormulaField field : rc.getPropertyFormulas()) {
            try {
                ProblemFinderWarning warn = check(engine, field, rc);
                // A field is recorded only after check returns; if check throws, the field is not
                // added to the set.
                fields.add(field);
                if (warn != null) {
                    r.add(warn);
                }
            } catch (Exception e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
        }
    }

    /**
     * This methode does some reflection to find all grouping and sorting fields
     * 
     * @param owner
     *            search in the object, for getting FormulaField f.e Sort or Group.
     * @return find fields in grouping and sorting
     */
    @SuppressWarnings("deprecation")
    private List<ProblemFinderWarning> findFormulaFields(Engine engine, Object owner) {
        List<ProblemFinderWarning> warnings = new LinkedList<ProblemFinderWarning>();

        if (owner == null) {
            return warnings;
        }
        for (Method method : owner.getClass().getMethods()) {
            // Only public, non-deprecated getters with no arguments that return FormulaField are
            // used, so sort and group formulas are found without a fixed list of getters.
            if (method.getReturnType() == FormulaField.class && method.getParameterTypes().length == 0
                    && method.getAnnotation(Deprecated.class) == null) {
                try {
                    // get the formula of the getter
                    FormulaField field = (FormulaField)method.invoke(owner);
                    if (field != null) {
                        // Unlike checkContainer, the field is recorded before check runs, so it
                        // stays in the set even if check throws.
                        fields.add(field);
                        ProblemFinderWarning pw = check(engine, field, owner);
                        if (pw != null) {
                            warnings.add(pw);
                        }
                    }
                } catch (Exception e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(e);
                    }
                }
            }
            // The interrupt is checked after every public method, not only after the getters that
            // match.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        }

        return warnings;
    }

    /**
     * Checks the {@link FormulaField}.
     * 
     * @param owner
     *            The owner of this formula.
     * @param engine
     *            to get problematic areas for fields.
     * @param field
     *            check the field
     * @return {@link ProblemFinderWarning} has detected a problem. Null, if the element has no warnings.
     */
    protected abstract ProblemFinderWarning check(Engine engine, FormulaField field, Object owner);

}
