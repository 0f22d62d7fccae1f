/*
 * Runs a per-field check over the report's fields and keeps every non-null warning it returns.
 * findErrors reads the bit mask from getFieldType and then walks the formula, summary, SQL
 * expression and prompt fields in that order. Each field of a selected kind goes to createWarning
 * together with the engine. Subclasses supply createWarning and may narrow the mask; the default
 * of -1 selects all four kinds. A thread interrupt stops the scan and yields null rather than a
 * partial list.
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
 * Generic rule for checking fields.
 *
 */
public abstract class AbstractRuleField implements ProblemFinderRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        // A null engine gets this empty list back, so null is returned only after an interrupt.
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            // Each kind below is selected by one mask bit. For example, a mask of 5 has bits 1 and
            // 4 set, so formula and summary fields are checked, while SQL expression fields (2)
            // and prompt fields (8) are skipped.
            Fields fields = engine.getFields();
            // formula fields
            if( ( getFieldType() & 1 ) > 0 ) {
                for( int i = 0; i < fields.getFormulaFieldsCount(); ++i ) {
                    ProblemFinderWarning pfw = createWarning( engine, fields.getFormulaField( i ) );
                    if( pfw != null ) {
                        list.add( pfw );
                    }
                    // Interruption is polled after every field, and returning null discards the
                    // warnings collected so far.
                    if( Thread.currentThread().isInterrupted() ) {
                        return null;
                    }
                }
            }
            // summary fields
            if( ( getFieldType() & 4 ) > 0 ) {
                for( int i = 0; i < fields.getSummaryFieldsCount(); ++i ) {
                    // Internal summary fields are skipped completely, including the interrupt
                    // poll, which runs only after a field that was checked.
                    SummaryField field = fields.getSummaryField( i );
                    // don't check internal fields
                    if( !field.isInternalField() ) {
                        ProblemFinderWarning pfw = createWarning( engine, field );
                        if( pfw != null ) {
                            list.add( pfw );
                        }
                        if( Thread.currentThread().isInterrupted() ) {
                            return null;
                        }
                    }
                }
            }
            // SQL expression fields
            if( ( getFieldType() & 2 ) > 0 ) {
                for( int i = 0; i < fields.getSQLExpressionFieldsCount(); ++i ) {
                    ProblemFinderWarning pfw = createWarning( engine, fields.getSQLExpressionField( i ) );
                    if( pfw != null ) {
                        list.add( pfw );
                    }
                    if( Thread.currentThread().isInterrupted() ) {
                        return null;
                    }
                }
            }
            // prompt fields
            if( ( getFieldType() & 8 ) > 0 ) {
                for( int i = 0; i < fields.getPromptFieldsCount(); ++i ) {
                    ProblemFinderWarning pfw = createWarning( engine, fields.getPromptField( i ) );
                    if( pfw != null ) {
                        list.add( pfw );
                    }
                    if( Thread.currentThread().isInterrupted() ) {
                        return null;
                    }
                }
            }
        } catch( ReportException e ) {
            // A ReportException while reading the fields ends the scan, but the warnings gathered
            // up to that point are still returned.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * Executed the field check.
     * 
     * @param engine the engine.
     * @param field the field to check
     * @return the warning object. Return <code>null</code> when no problem found.
     */
    protected abstract ProblemFinderWarning createWarning( Engine engine, Field field );

    /**
     * Bit mask of the field kinds to check: 1 formula, 2 SQL expression, 4 summary and 8 prompt fields.
     * 
     * @return the bit mask, -1 for all kinds
     */
    public int getFieldType() {
        // -1 has every bit set, so all four masks tested in findErrors match.
        return -1;
    }

}
