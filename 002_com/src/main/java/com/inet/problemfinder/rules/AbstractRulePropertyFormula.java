/*
 * Finds formulas attached directly to report objects by reflection and hands each one to
 * checkFormulaField. findErrors visits the areas first, then each section followed by its
 * elements, then the sort fields and finally the groups. It passes every object to
 * collectFormulaWarnings. That helper calls each public, parameterless, non-deprecated getter
 * declared to return FormulaField, and checks every non-null result together with the object that
 * owns it. A thread interrupt during any object's scan makes the helper return null, which
 * findErrors passes straight up.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for check formulas defined directly via EngineProperties/SectionProperties/AreaProperties/...
 *
 */
public abstract class AbstractRulePropertyFormula implements ProblemFinderRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            // Areas are indexed from 0, while the groups below are indexed from 1.
            for( int i = 0; i < engine.getAreaCount(); ++i ) {
                List<ProblemFinderWarning> res = collectFormulaWarnings( engine, engine.getArea( i ) );
                if( res == null ) {
                    return null;
                } else {
                    list.addAll( res );
                }
            }
            // A section is scanned before its elements, so the section's own formula warnings come
            // ahead of those of its elements in the list.
            for( Object section : engine.getSections() ) {
                {
                    List<ProblemFinderWarning> res = collectFormulaWarnings( engine, section );
                    if( res == null ) {
                        return null;
                    } else {
                        list.addAll( res );
                    }
                }
                for( Element element : ( (Section)section ).getElements() ) {
                    List<ProblemFinderWarning> res = collectFormulaWarnings( engine, element );
                    if( res == null ) {
                        return null;
                    } else {
                        list.addAll( res );
                    }
                }
            }
            for( int i = 0; i < engine.getFields().getSortFieldsCount(); ++i ) {
                List<ProblemFinderWarning> res = collectFormulaWarnings( engine, engine.getFields().getSortField( i ) );
                if( res == null ) {
                    return null;
                } else {
                    list.addAll( res );
                }
            }
            // Groups are numbered from 1, so the loop includes getGroupCount; with 2 groups it
            // asks for group 1 and group 2.
            for( int i = 1; i <= engine.getGroupCount(); ++i ) {
                List<ProblemFinderWarning> res = collectFormulaWarnings( engine, engine.getGroup( i ) );
                if( res == null ) {
                    return null;
                } else {
                    list.addAll( res );
                }
            }
        } catch( ReportException e ) {
            // A ReportException from the engine stops the walk, and the warnings from the objects
            // already visited are still returned.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * Collects the warnings for all formula getters of one object; a null object gives an empty
     * list and an interrupt gives null.
     */
    private List<ProblemFinderWarning> collectFormulaWarnings( Engine engine, Object object ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( object == null ) {
            return list;
        }
        // getMethods lists public methods only, including inherited ones, so a formula reachable
        // only through a non-public getter is not seen.
        Method[] methods = object.getClass().getMethods();
        for( Method method : methods ) {
            // The declared return type must be exactly FormulaField, so a getter declared with a
            // subtype is not matched. Deprecated getters are skipped, which works because
            // Deprecated is retained at runtime.
            if( method.getReturnType() == FormulaField.class && method.getParameterTypes().length == 0 && method.getAnnotation( Deprecated.class ) == null ) {
                try {
                    FormulaField field = (FormulaField)method.invoke( object, (Object[])null );
                    if( field != null ) {
                        ProblemFinderWarning warning = checkFormulaField( engine, field, object );
                        if( warning != null ) {
                            list.add( warning );
                        }
                    }
                } catch( Exception e ) {
                    // A failing getter or check costs only that one formula, and the loop goes on
                    // with the next method.
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( e );
                    }
                }
            }
            // Interruption is polled after every method, whether or not that method returned a
            // formula.
            if( Thread.currentThread().isInterrupted() ) {
                return null;
            }
        }
        return list;
    }

    /**
     * Check the formula and return the warning or null when no error for this formula is found.
     * 
     * @param engine the engine
     * @param field the formula field to check
     * @param owner is the formula owned by the engine, a section or an element.
     * @return warning when a problem is found otherwise null.
     */
    protected abstract ProblemFinderWarning checkFormulaField( Engine engine, FormulaField field, Object owner );
}
