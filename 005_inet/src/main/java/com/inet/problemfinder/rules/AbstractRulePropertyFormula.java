package com.inet.problemfinder.rules;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.ProblemFinderWarning;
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
 * This abstract class implements some parts of a rule detecting errors in property formulas.
 */
@PublicApi
public abstract class AbstractRulePropertyFormula implements ProblemFinderRule {

    /**
     * Filled during each run with every formula that was checked; it is cleared at the start of
     * findErrors, so its content reflects only the latest run.
     */
    private Set<FormulaField> processedFormulas = new HashSet<FormulaField>();

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors(final Engine engine) {
        processedFormulas.clear();
        final List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return list;
        }
        try {
            // first check the areas
            ReportComponent area;
            // Areas are walked first, then sort fields, then groups; each area is checked
            // recursively through its sub components.
            for (int i = 0; i < engine.getAreaCount(); i++) {
                area = engine.getArea(i);
                checkComponent(engine, list, area);
            }
            // sortFields
            for (int i = 0; i < engine.getFields().getSortFieldsCount(); i++) {
                List<ProblemFinderWarning> warnings = checkObjectFormulas(engine, engine.getFields().getSortField(i));
                // A null result means the thread was interrupted, and the whole run returns null.
                if (warnings == null) {
                    return null;
                }
                list.addAll(warnings);
            }

            // group fields
            for (int i = 1; i <= engine.getGroupCount(); i++) {
                List<ProblemFinderWarning> warnings = checkObjectFormulas(engine, engine.getGroup(i));
                if (warnings == null) {
                    return null;
                }
                list.addAll(warnings);
            }
            return list;
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            return list;
        }
    }

    /**
     * Check an component for errors.
     * 
     * @param engine the engine
     * @param list a list of errors to fill
     * @param area the component to check
     */
    @SuppressWarnings("unchecked")
    private void checkComponent(final Engine engine, final List<ProblemFinderWarning> list, final ReportComponent area) {
        if (area == null) { // nothing to do
            return;
        }

        // Sub components are checked before the component's own property formulas, so their
        // warnings come first in the list.
        List<ReportComponent> sc = area.getSubComponents();
        if (sc != null) {
            for (ReportComponent comp : sc) {
                checkComponent(engine, list, comp);
            }
        }

        // normal property formulas
        FormulaField[] formulas = area.getPropertyFormulas();
        FormulaField formula;
        for (int i = 0; i < formulas.length; i++) {
            formula = formulas[i];
            try {
                // A formula is only recorded as processed when checkFormula returns without
                // throwing; a failing formula is logged in debug mode and skipped.
                ProblemFinderWarning warning = checkFormula(engine, formula, area);
                processedFormulas.add(formula);
                if (warning != null) {
                    list.add(warning);
                }
            } catch (Exception e) {
                // may be unknown exception
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
        }
    }

    /**
     * All FormulaFields inside the object will be checked
     * 
     * @param engine the engine
     * 
     * @param obj an object
     * @return a list of {@link ProblemFinderWarning} or null if Thread was interrupted.
     */
    private List<ProblemFinderWarning> checkObjectFormulas(final Engine engine, final Object obj) {
        final List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (obj == null) {
            // nothing to do
            return list;
        }
        // Every public getter without parameters that returns a FormulaField and is not marked
        // Deprecated is treated as a formula to check; the order follows getMethods and is not
        // fixed.
        final Method[] methods = obj.getClass().getMethods();
        Method method;
        for (int i = 0; i < methods.length; i++) {
            method = methods[i];
            if (method.getReturnType() == FormulaField.class && method.getParameterTypes().length == 0
                && method.getAnnotation(Deprecated.class) == null) {
                try {
                    FormulaField formulaField = (FormulaField)method.invoke(obj, (Object[])null);
                    if (formulaField != null) {
                        // Here the formula is recorded before checking, so it counts as processed
                        // even if checkFormula throws.
                        processedFormulas.add(formulaField);
                        ProblemFinderWarning warning = checkFormula(engine, formulaField, obj);
                        if (warning != null) {
                            list.add(warning);
                        }
                    }
                } catch (Exception e) {
                    // may be unknown exception 
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(e);
                    }
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        }
        return list;
    }

    /**
     * Runs Problem Finder on a FormulaField.
     * 
     * @param engine the Engine.
     * @param formulaField the formula field to check
     * @param embeddedFormulasObject an object containing the field
     * @return a {@link ProblemFinderWarning} or null if there is no problem detected.
     */
    protected abstract ProblemFinderWarning checkFormula(Engine engine, FormulaField formulaField, Object embeddedFormulasObject);
}
